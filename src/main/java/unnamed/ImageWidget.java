package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image widget (stream type 5). Its image may come with the page or be
 * fetched later from imageUrl (the page calls setPrimaryImage); secondaryImage
 * is shown while focused. A grid block may crop it to a cell (setCrop).
 * As a pending upload (data set) it writes url + data as a form field.
 *
 * Stream tags: 1 url, 2 label, 7 image bytes, 8 focused image bytes, 10 value,
 * 29 width, 30 height, 32 image url, 33 focused image url, 38 fixed cell height;
 * others are the common widget tags.
 */
public final class ImageWidget extends WidgetBase implements PacketHandler
{
    public Image image;
    public Image primaryImage;
    public Image secondaryImage;
    public String imageUrl;
    public String secondaryImageUrl;
    public String value;
    public String label;
    public int fixedHeight;
    /** expected image size (before the image is loaded) */
    public int width;
    public int height;
    public byte[] data;
    public Vector subItems;
    /** the image has been loaded */
    public boolean resolved;

    private boolean autoSize = true;
    private int cropX;
    private int cropY;
    /**
     * A crop width or height of -1 means no crop. Any value from 0 up makes the size come from the
     * crop instead of the image.
     */
    private int cropW = -1;
    private int cropH = -1;

    public ImageWidget(ItemListScreen parent, Image image)
    {
        this(parent, image, 3);
    }

    /** style: the widget style bits (0 = inline, 3 = own line) */
    public ImageWidget(ItemListScreen parent, Image image, int style)
    {
        super(parent, style);
        setPrimaryImage(image);
    }

    public ImageWidget(ItemListScreen parent, InputStream stream) throws IOException
    {
        super(parent, 0);
        ArrayUtil.readTags(stream, this);
    }

    public void readTag(byte tag, byte[] d) throws IOException
    {
        switch (tag) {
            case 1:
                setUrl(StringUtils.decodeUtf8(d));
                break;
            case 2:
                label = StringUtils.decodeUtf8(d);
                break;
            case 7:
                setPrimaryImage(ImageCodec.decode(d, 0, d.length));
                break;
            case 8:
                secondaryImage = ImageCodec.decode(d, 0, d.length);
                break;
            case 10:
                value = StringUtils.decodeUtf8(d);
                break;
            case 29:
                width = ArrayUtil.toInt(d);
                break;
            case 30:
                height = ArrayUtil.toInt(d);
                break;
            case 32:
                imageUrl = StringUtils.decodeUtf8(d);
                break;
            case 33:
                secondaryImageUrl = StringUtils.decodeUtf8(d);
                break;
            case 38:
                fixedHeight = ArrayUtil.toInt(d);
                break;
            default:
                super.readTag(tag, d);
        }
    }

    public final void setPrimaryImage(Image img)
    {
        primaryImage = img;
        image = img;
        // Passing null clears resolved but keeps the previous width and height as the expected
        // size.
        resolved = img != null;
        // With autoSize off, the size given by the page (tags 29/30) or by setBounds stays in
        // place after the image arrives.
        if (img != null && autoSize) {
            width = img.getWidth();
            height = img.getHeight();
        }
    }

    public final void setAutoSize(boolean autoSize)
    {
        this.autoSize = autoSize;
    }

    /** Shows only the part (x, y, w, h) of the image; w/h also give the cell size. */
    public final void setCrop(int x, int y, int w, int h)
    {
        cropX = x;
        cropY = y;
        cropW = w;
        cropH = h;
    }

    /** Expected size of the image not loaded yet. */
    public final void setBounds(int x, int y, int w, int h)
    {
        // The x and y offsets are used in painting only once setCrop has set cropW and cropH to 0
        // or more.
        cropX = x;
        cropY = y;
        width = w;
        height = h;
    }

    /** Width of the widget (image plus margin). */
    public final int getWidth()
    {
        return getContentWidth() + 6;
    }

    public int getContentWidth()
    {
        if (cropW >= 0) {
            return cropW + 2;
        }
        int w = image != null ? image.getWidth() : width;
        // The width is clamped to 1 up to the viewport width, plus a 1-pixel border on each side.
        // For example, a 500-pixel image on a 240-pixel viewport gives 242.
        return Math.min(Math.max(w, 1), ItemListScreen.getViewportWidth()) + 2;
    }

    public int getContentHeight()
    {
        if (cropH >= 0) {
            return cropH + 2;
        }
        int h = image != null ? image.getHeight() : height;
        // The height is not clamped to the viewport. It is at least 1 pixel, plus the 2-pixel
        // border.
        return Math.max(h, 1) + 2;
    }

    public void applyLayout(Font font, short x, int y, short indentX, int lineBottom, short maxW, int[] result)
    {
        int w = getContentWidth();
        // Wraps to a new line only when the widget does not fit and is not already at the line
        // start. A widget wider than maxW placed at indentX stays on its line.
        if (x + w > indentX + maxW && x > indentX) {
            x = indentX;
            y = Math.max(y, lineBottom);
        }
        startX = x;
        startY = y;
        // Returns the next x (after a 1-pixel gap), this line's top, and the lowest bottom seen on
        // the line so far.
        result[0] = x + w + 1;
        result[1] = y;
        result[2] = Math.max(lineBottom, y + getContentHeight());
    }

    public void paintContent(Graphics g, int parentX, int parentY, int bottom, int offset, boolean focused)
    {
        int x = parentX + startX + 1;
        int y = parentY + offset + 1;
        Image img = focused && secondaryImage != null ? secondaryImage : image;
        int w = getContentWidth() - 2;
        int h = getContentHeight() - 2;
        // The emptyImage placeholder is not drawn, but the focus border below still is.
        if (img != null && img != Icons.emptyImage) {
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            // clipRect only narrows the clip, so the previous clip is saved first and restored
            // after drawing.
            g.clipRect(x, y, w, h);
            // Shifts the image by the crop offset so that point (cropX, cropY) of the image lands
            // at the cell's corner.
            g.drawImage(img, x - (cropW >= 0 ? cropX : 0), y - (cropH >= 0 ? cropY : 0), Graphics.TOP | Graphics.LEFT);
            g.setClip(cx, cy, cw, ch);
        }
        if (focused && hasContent()) {
            g.setColor(Colors.focusBorder);
            g.drawRect(x - 1, y - 1, w + 1, h + 1);
        }
    }

    /** Writes the control as a form field: name (url), then value (data, else value text). */
    public void writeTo(OutputStream out) throws IOException
    {
        // With neither data nor value set, the widget writes itself the same way as a common
        // widget.
        if (data == null && value == null) {
            super.writeTo(out);
            return;
        }
        ArrayUtil.writeBytes(out, StringUtils.encodeUtf8(StringUtils.nullToEmpty(getUrl())));
        // Data takes precedence over the value text.
        ArrayUtil.writeBytes(out, data != null ? data : StringUtils.encodeUtf8(value));
    }
}
