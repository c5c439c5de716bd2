/*
 * A selectable row of an ItemListScreen showing an optional checkbox, an icon (whole image or a
 * region of it) with an overlay icon in its corner, then either the wrapped row name or up to
 * maxLines hint lines, and a right-aligned label. applyLayout sets the row height and wraps the
 * name into lines, cached until setRowName, setHints or dataChanged clears them; paintContent
 * draws from that cache. Activation toggles checkable rows and otherwise forwards to the parent's
 * handleItemAction. Rows can be read from a tagged stream through readTag, and writeTo emits a row
 * only when it is checkable and checked.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OptionItem extends WidgetBase implements PacketHandler, Rankable {

    public boolean checked = false;
    public boolean checkable = false;
    /**
     * Row height in text lines and the limit on drawn lines and hints; the parent-only constructor
     * passes -1.
     */
    private byte maxLines = 1;
    private String label;
    private Image icon;
    private Image altIcon;
    private String primaryHint;
    private String secondaryHint;
    private String rowName;
    /**
     * Cached wrapped name; null means applyLayout must wrap again.
     */
    private Vector lines;
    public int itemHeight;
    /**
     * Text area width from the last layout, also reported by getContentWidth.
     */
    private int textOffset;
    /**
     * When set, only the regionX/regionY/regionWidth/regionHeight part of the icon is drawn, and
     * its size replaces the image size in layout and painting.
     */
    private boolean iconIsRegion = false;
    private int regionX;
    private int regionY;
    private int regionWidth;
    private int regionHeight;
    /**
     * Unselected background; setColor turns negatives into white.
     */
    private int color = -1;
    /**
     * Returned by getValue when checked; empty falls back to "on".
     */
    private String value;

    private OptionItem(ItemListScreen parent, String label, int maxLines, Image icon,
            Image altIcon) {
        super(parent, 3);
        this.label = label;
        this.maxLines = (byte) maxLines;
        this.icon = icon;
        this.altIcon = altIcon;
        // Field initializers have already set color to -1 here, so the default background is
        // white.
        setColor(color);
    }

    public OptionItem(ItemListScreen parent) {
        this(parent, null, -1, null, null);
    }

    public OptionItem(ItemListScreen parent, String primaryHint, String secondaryHint,
            String label, int maxLines, Image icon, Image altIcon) {
        this(parent, label, maxLines, icon, altIcon);
        setHints(primaryHint, secondaryHint);
    }

    public final void setIconRegion(boolean iconIsRegion, int regionX, int regionY,
            int regionWidth, int regionHeight) {
        this.iconIsRegion = iconIsRegion;
        this.regionX = regionX;
        this.regionY = regionY;
        this.regionWidth = regionWidth;
        this.regionHeight = regionHeight;
    }

    public final void setColor(int color) {
        this.color = color;
        if (this.color < 0) {
            this.color = 0xffffff;
        }
    }

    /**
     * Returns 1 unless both rows carry Rankable data, in which case the data decides the order.
     */
    public int rank(Rankable other) {
        if (!(other instanceof OptionItem)) {
            return 1;
        }
        final OptionItem b = (OptionItem) other;

        final Object d1 = this.getData();
        final Object d2 = b.getData();

        if (!(d1 instanceof Rankable) || !(d2 instanceof Rankable)) {
            return 1;
        }
        return ((Rankable) d1).rank((Rankable) d2);
    }

    /**
     * Never returns null: a missing icon becomes Icons.emptyImage, which paintContent skips
     * drawing.
     */
    public Image getIcon() {
        return (icon == null) ? Icons.emptyImage : icon;
    }

    public Image getAltIcon() {
        return (altIcon == null) ? Icons.emptyImage : altIcon;
    }

    public String getLabelText() {
        return StringUtils.nullToEmpty(label);
    }

    /**
     * Hint 0 needs maxLines >= 1 and hint 1 needs >= 2; any other index gives "".
     */
    public String getHint(int hint) {
        if (hint == 0 && getMaxLines() >= 1) {
            return StringUtils.nullToEmpty(primaryHint);
        } else if (hint == 1 && getMaxLines() >= 2) {
            return StringUtils.nullToEmpty(secondaryHint);
        }
        return "";
    }

    public String getName() {
        return rowName;
    }

    public byte getMaxLines() {
        return maxLines;
    }

    public boolean isSelectable() {
        return true;
    }

    /**
     * A row name and hints are alternatives: setting the name drops both hints and the cached
     * layout, and setHints clears the name.
     */
    public final void setRowName(String rowName) {
        this.rowName = rowName;
        secondaryHint = null;
        primaryHint = null;
        lines = null;
        itemHeight = 0;
        textOffset = 0;
    }

    // Drops the wrapped text so that the next layout shows the row's new data.
    public final void dataChanged() {
        lines = null;
        itemHeight = 0;
    }

    public final void setHints(String label1, String label2) {
        rowName = null;
        primaryHint = StringUtils.nullToEmpty(label1);
        secondaryHint = StringUtils.nullToEmpty(label2);
        lines = null;
        itemHeight = 0;
        textOffset = 0;
    }

    /**
     * Rows that report not selectable are never checked.
     */
    public final boolean isChecked() {
        return (isSelectable()) ? checked : false;
    }

    public final OptionItem setChecked(boolean checked) {
        this.checked = (isSelectable()) ? checked : false;
        return this;
    }

    /**
     * itemHeight is maxLines font lines plus 4 px, e.g. two lines of a 16 px font give 36. limits
     * receives the parent width and the row's bottom edge twice.
     */
    public final void applyLayout(Font font, short parentX, int StartY, short parentWidth,
            int padding, short textOffset, int[] limits) {
        final int maxLines = getMaxLines();
        this.startX = parentX;
        this.startY = StartY;
        this.itemHeight = font.getHeight() * maxLines + 4;
        limits[1] = limits[2] = this.startY + itemHeight;
        limits[0] = parentWidth;
        this.textOffset = textOffset;
        if (!StringUtils.isEmpty(getName()) && lines == null) {
            lines = new Vector();

            // Room left after the icon or region width, a 3 px gap, 4 px and the label. getIcon
            // never returns null, so the non-region branch always subtracts its width and 3; e.g.
            // textOffset 200, icon 16, label 30 gives 147.
            int width = textOffset - (iconIsRegion ? regionWidth : (getIcon() == null) ? 0
                    : getIcon().getWidth()) - (iconIsRegion
                    || getIcon() != null ? 3 : 0) - 4 - font.stringWidth(getLabelText());
            textLayout.wrapText(getName(), lines, font, width - this.startX, width, maxLines, -1, -1);
            if (!lines.isEmpty() && lines.firstElement() == TextCell.EMPTY) {
                lines.removeElementAt(0);
            } //skip first empty line
            for (int i = 0; i < lines.size(); i++) {
                final TextCell tl = (TextCell) lines.elementAt(i);
                tl.indent = this.startX;
            }
        }
    }

    /**
     * An empty name counts as length 1.
     */
    public final int getNameLength() {
        if (StringUtils.isEmpty(getName())) {
            return 1;
        }
        return getName().length();
    }

    public final int getContentHeight() {
        return itemHeight;
    }

    public final int getContentWidth() {
        return textOffset;
    }

    public final boolean hasContent() {
        return true;
    }

    /**
     * Checkable rows toggle themselves and have the parent redraw its buffer; other rows hand the
     * action to the parent.
     */
    public final void notifyParent() {
        if (checkable) {
            setChecked(!isChecked());
            parent.markBufferDirty();
            parent.refreshDisplay();
        } else {
            parent.handleItemAction(this);
        }
    }

    /**
     * Draws background, checkbox, icon and overlay, text lines, then the right-aligned label; the
     * row top is Y + height.
     */
    public final void paintContent(Graphics g, int X, int Y, int width,
            int height, boolean selected) {
        int x = X + startX;
        final short w = this.maxWidth;
        int h = itemHeight;
        int y = Y + height;
        int textColor = selected ? 0xffffff : Colors.textColor;
        int bgColor = selected ? Colors.selectedBackground : color;

        if (selected) {
            // bgColor is used for both gradient ends, so a non-negative Colors.selectedBackground
            // gives a flat band; the 0x6c94b0/0x537399 pair applies only when it is negative.
            GradientBar.drawGradientBand(g, x, y, w, h - 1, bgColor >= 0 ? bgColor : 0x6c94b0,
                    bgColor >= 0 ? bgColor : 0x537399, false);
            ArrayUtil.fillBox(g, x, y, w, h - 1, -1, -1, Colors.selection);
        } else {
            g.setColor(bgColor);
            g.fillRect(x, y, w, h - 1);
        }

        // h drops by one to match the filled height, and x gets a 2 px left margin.
        h--;
        x += 2;
        if (checkable) {
            Image imageCheck = Icons.get(isChecked() ? Icons.ICON_CHECKED
                    : Icons.ICON_UNCHECKED);
            if (isSelectable()) {
                //make sure that checkbox always occupies the same space, even when it is disabled
                g.drawImage(imageCheck, x, y + ((h - imageCheck.getHeight()) / 2), 0);
            }
            x += imageCheck.getWidth() + 3;
        }
        Image image = getIcon();
        final int imageWidth = iconIsRegion ? regionWidth : image.getWidth();
        final int imageHeight = iconIsRegion ? regionHeight : image.getHeight();
        final int y2 = y + (h - imageHeight) / 2;
        final int imageX = x;

        // Placeholder and empty images are not drawn, though their width still shifts the text.
        if (image != Icons.placeholder && image != Icons.placeholder && image != Icons.emptyImage) {
            if (iconIsRegion) {
                g.drawRegion(image, regionX, regionY, regionWidth, regionHeight, 0, imageX,
                        y2, 0);
            } else {
                g.drawImage(image, imageX, y2, 0);
            }
        }
        Image altImage;
        // The overlay icon is aligned to the bottom-right corner of the main icon's area.
        if ((altImage = getAltIcon()) != null && altImage != Icons.placeholder
                && altImage != Icons.placeholder && altImage != Icons.emptyImage) {
            g.drawImage(altImage, imageX + imageWidth - altImage.getWidth(),
                    y2 + imageHeight - altImage.getHeight(), 0);
        }
        // Text starts 3 px after the icon area.
        final int textX = x + (imageWidth + 3);
        y += 2;

        int limitY = Y + width;
        final int labelWidth = g.getFont().stringWidth(getLabelText());
        final int lineHeight = g.getFont().getHeight();
        // Name mode draws the wrapped lines, up to maxLines and while y stays above limitY;
        // otherwise each line shows getHint(i), truncated to the room left before the label.
        if (!StringUtils.isEmpty(getName()) && lines != null) {
            for (int i = 0, l = Math.min(lines.size(), getMaxLines()); i < l && y < limitY; y += lineHeight, i++) {
                final TextCell tl = (TextCell) lines.elementAt(i);
                tl.draw(g, getName(), textX, y, textColor, -1, -1, -1, flags);
            }
        } else {
            for (int i = 0, l = getMaxLines(); i < l && y < limitY; y += lineHeight, i++) {
                final String text = getHint(i);
                g.setColor(textColor);
                StringUtils.drawTruncated(text, 0, text.length(), w - textX - labelWidth, g, textX, y, flags);
            }
        }

        final String labelText = getLabelText();
        if (!StringUtils.isEmpty(labelText)) {
            g.setColor(textColor);
            // The label is right-aligned 2 px from the row's right edge and vertically centered in
            // the row.
            g.drawString(labelText, startX + X + w - labelWidth - 2,
                    (Y + height) + (h - g.getFont().getHeight()) / 2 + Icons.textOffset,
                    0);
        }
    }

    /**
     * Unchecked rows contribute "", checked rows their value or "on".
     */
    public final String getValue() {
        return isChecked() ? StringUtils.defaultIfEmpty(value, "on") : "";
    }

    /**
     * Only checkable, checked rows are written; otherwise nothing reaches out.
     */
    public final void writeTo(OutputStream out) throws IOException {
        if (!checkable || !isChecked()) {
            return;
        }
        super.writeTo(out);
    }

    public OptionItem(ItemListScreen parent, InputStream input) throws IOException {
        this(parent);
        // rtlStyle is cleared before any tag is read.
        super.removeStyle(WidgetBase.rtlStyle);
        ArrayUtil.readTags(input, this);
    }

    /**
     * Tags 1 to 10 set caption, maxLines, row name, hints, label, icons, checked state and value;
     * other tags go to WidgetBase. Tags 2, 7, 8 and 9 with a null or empty payload are ignored.
     * Tag 3 goes through setRowName, so hints read before it are cleared and tag order matters.
     */
    public final void readTag(byte tag, byte[] value) throws IOException {
        switch (tag) {
            case 1: {
                setCaption(StringUtils.decodeUtf8(value));
                return;
            }
            case 2: {
                if (value != null && value.length > 0) {
                    // maxLines takes the first byte as is.
                    maxLines = value[0];
                    return;
                }
                break;
            }
            case 3: {
                setRowName(StringUtils.decodeUtf8(value));
                return;
            }
            case 4: {
                primaryHint = StringUtils.decodeUtf8(value);
                return;
            }
            case 5: {
                secondaryHint = StringUtils.decodeUtf8(value);
                return;
            }
            case 6: {
                label = StringUtils.decodeUtf8(value);
                return;
            }
            case 7: {
                if (value != null && value.length > 0) {
                    // Tag 7 decodes through ImageCodec, while tag 8 uses Image.createImage on the
                    // raw bytes.
                    icon = ImageCodec.decode(value, 0, value.length);
                    return;
                }
                break;
            }
            case 8: {
                if (value != null && value.length > 0) {
                    altIcon = Image.createImage(value, 0, value.length);
                    return;
                }
                break;
            }
            case 9: {
                if (value != null && value.length > 0) {
                    // Any non-zero first byte means checked; the tag also makes the row checkable.
                    checkable = true;
                    setChecked(value[0] != 0);
                    return;
                }
                break;
            }
            case 10: {
                this.value = StringUtils.decodeUtf8(value);
                return;
            }
            default: {
                super.readTag(tag, value);
                break;
            }
        }
    }
}
