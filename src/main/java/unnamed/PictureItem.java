package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture shown as one line of a chat. It is drawn on the left, or on the
 * right when the style has the right-to-left bit (WidgetBase.rtlStyle).
 * A non-empty url makes it a link.
 */
public final class PictureItem extends WidgetBase {

    private Image image;
    private int margin;

    public PictureItem(ItemListScreen parent, Image image, int margin, String url, int style) {
        super(parent, style, false);
        this.image = image;
        this.margin = margin;
        if (url != null) {
            setUrl(url);
        }
    }

    public final void applyLayout(Font font, short x, int y, short height, int mode, short width, int[] measuredSize) {
        measuredSize[0] = (this.startX = x);
        this.startY = y;
        measuredSize[1] = (measuredSize[2] = this.startY + getContentHeight());
    }

    public final int getContentWidth() {
        return this.image == null ? 0 : this.image.getWidth() + 2 * this.margin;
    }

    public final int getContentHeight() {
        return this.image == null ? 0 : this.image.getHeight() + 2 * this.margin + 2;
    }

    public final void paintContent(Graphics g, int parentX, int parentY, int bottom, int offset, boolean focused) {
        if (this.image == null) {
            return;
        }
        int left = parentX + this.startX + this.margin;
        if ((this.flags & WidgetBase.rtlStyle) != 0 && this.maxWidth > getContentWidth()) {
            left = parentX + this.startX + this.maxWidth - this.image.getWidth() - this.margin;
        }
        int top = parentY + offset + this.margin + 1;
        g.drawImage(this.image, left, top, Graphics.TOP | Graphics.LEFT);
        if (focused) {
            g.setColor(Colors.focusBorder);
            g.drawRect(left - 1, top - 1, this.image.getWidth() + 1, this.image.getHeight() + 1);
        }
    }
}
