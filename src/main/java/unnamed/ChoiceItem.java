package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A drop-down field showing the selected choice, whose list opens in a SearchScreen. It can be
 * built in code or from a tagged stream.
 */
public final class ChoiceItem extends WidgetBase implements PickListener, PacketHandler {
    private static final String[] EMPTY_ITEMS = new String[0];
    public String label;
    private String title;
    public String[] items;
    private String[] itemValues;
    private Image[] itemIcons;
    public int selectedIndex;
    private int textColor;
    private int labelColor;
    private int valueBoxColor;

    public ChoiceItem(ItemListScreen screen, String label, String title, String[] itemLabels, Image[] icons, int selected) {
        super(screen, 3);
        this.textColor = -1;
        this.labelColor = -1;
        this.valueBoxColor = -1;
        this.label = label;
        setTitle(title);
        // A null list becomes an empty array, so length checks elsewhere never meet null.
        this.items = itemLabels == null ? EMPTY_ITEMS : itemLabels;
        // Values and labels share one array until tag 5 replaces both.
        this.itemValues = this.items; // each choice's value is its label
        this.itemIcons = icons;
        this.selectedIndex = selected;
    }

    private void setTitle(String titleOrNull) {
        title = titleOrNull == null ? label : titleOrNull;
    }

    /**
     * Only the upper end is clamped. Index 9 with 4 items becomes 3, and with no items it becomes
     * -1. Negative indices are kept as given.
     */
    public final void setSelectedIndex(int index) {
        selectedIndex = index;
        if (selectedIndex >= items.length) {
            selectedIndex = items.length - 1;
        }
        parent.markBufferDirty();
        parent.refreshDisplay();
    }

    public final String getItemText(int index) {
        return items[index];
    }

    public final int getItemCount() {
        return items.length;
    }

    /**
     * Returns the stored value, not the shown label. The two differ once tag 5 loaded separate
     * values. Out of range gives "".
     */
    public final String getValue() {
        if (selectedIndex >= 0 && selectedIndex < items.length) {
            return itemValues[selectedIndex];
        } else {
            return "";
        }
    }

    public final int getContentHeight() {
        // One icon-high row, plus a second when there is a label, plus 4 pixels of padding. With
        // iconSize 16 and a label this is 36.
        return Icons.iconSize * (StringUtils.isEmpty(label) ? 1 : 2) + 4;
    }

    public final int getContentWidth() {
        return maxWidth;
    }

    public final boolean hasContent() {
        return true;
    }

    private String getSelectedText() {
        if (selectedIndex >= 0 && selectedIndex < items.length) {
            return items[selectedIndex];
        } else {
            return "";
        }
    }

    public final void paintContent(Graphics g, int x, int y, int width, int yOffset, boolean hasFocus) {
        short fullWidth = maxWidth;
        Font font = g.getFont();
        int iconSize = Icons.iconSize;
        int left = x + startX + 4;
        int top = y + yOffset;
        // The value box leaves room for the arrow square and margins. With maxWidth 200 and
        // iconSize 16 this is 174.
        int boxWidth = fullWidth - 8 - iconSize - 2;
        int boxHeight = Icons.iconSize;
        if (!StringUtils.isEmpty(label)) {
            TextCell.drawText(g, label, 0, label.length(), font.stringWidth(label), left, top, labelColor < 0 ? Colors.textColor : labelColor, -1, -1, -1, flags);
            top += font.getHeight();
        }
        int color = Colors.textColor;
        if (hasFocus) {
            color = 0xffffff;
            ArrayUtil.drawBox(g, left, top, boxWidth, boxHeight, Colors.focusFill, Colors.focusBorder, Colors.focusShade, Colors.focusFill < 0 ? Colors.focusShade : Colors.focusFill);
        } else {
            if (textColor >= 0) {
                color = textColor;
            }
            ArrayUtil.drawBox(g, left, top, boxWidth, boxHeight, valueBoxColor < 0 ? 0xffffff : valueBoxColor, 0xcccccc, Colors.frame, 0xffffff);
        }
        left += 2;
        // Kept before the icon shifts left, so the arrow's position does not depend on whether an
        // icon is drawn.
        int boxLeft = left;
        Image image = null;
        if (itemIcons != null && selectedIndex >= 0 && (image = itemIcons[selectedIndex]) != null) {
            g.drawImage(image, left, top + (boxHeight - image.getHeight()) / 2, 0);
            // The text starts 2 pixels past the icon.
            left += image.getWidth() + 2;
        }
        String text;
        if (!StringUtils.isEmpty(text = getSelectedText())) {
            g.setColor(color);
            StringUtils.drawTruncated(text, 0, text.length(), boxWidth - 4, g, left, top, flags);
        }
        // The arrow square starts 2 pixels to the right of the value box.
        int arrowX = boxLeft + (boxWidth + 2);
        GradientBar.drawGradient(g, arrowX, top, iconSize, iconSize, hasFocus ? Colors.selectedBackground : 0xeeeeee);
        g.drawImage(Icons.chevron, arrowX + 1 + (iconSize - Icons.chevron.getWidth()) / 2, top + (iconSize - Icons.chevron.getHeight()) / 2, 0);
        ArrayUtil.drawBox(g, arrowX, top, iconSize, iconSize, -1, -1, 0xcecece, 0x444444);
    }

    /**
     * Opens the picker with one entry per choice. A missing icon array gives every entry the
     * placeholder. A null or empty title falls back to "Select".
     */
    public final void notifyParent() {
        Vector vector = new Vector();
        for (int i = 0; i < items.length; i++) {
            vector.addElement(new OptionItem(parent, items[i], "", "", 1, itemIcons == null ? Icons.placeholder : itemIcons[i], null));
        }
        new SearchScreen(this, StringUtils.defaultIfEmpty(title, Strings.get("Select")), vector, false, false, selectedIndex, false).show();
    }

    /**
     * Only the first picked entry counts. Its text is looked up among the labels, not the values.
     * An empty pick leaves the selection unchanged.
     */
    public final void onPicked(Vector itemWrappers) {
        if (itemWrappers.isEmpty()) {
            return;
        } else {
            setSelectedIndex(ArrayUtil.indexOf(items, ((OptionItem) itemWrappers.elementAt(0)).getHint(0)));
            parent.notifySelected(this);
            return;
        }
    }

    /**
     * Starts from the defaults (no items, selection -1, no title) and drops the right-to-left
     * style before the tags are applied.
     */
    public ChoiceItem(ItemListScreen screen, InputStream in) throws IOException {
        this(screen, null, null, null, null, -1);
        super.removeStyle(WidgetBase.rtlStyle);
        ArrayUtil.readTags(in, this);
    }

    public final void readTag(byte tag, byte[] value) throws IOException {
        switch (tag) {
            case 1: {
                setCaption(StringUtils.decodeUtf8(value));
                return;
            }
            case 2: {
                // Setting the label here does not re-derive the title. The title stays as before
                // unless tag 3 sets it.
                label = StringUtils.decodeUtf8(value);
                return;
            }
            case 3: {
                setTitle(StringUtils.decodeUtf8(value));
                return;
            }
            case 4: {
                // Stored unclamped. The bounds checks in getValue and getSelectedText cover
                // out-of-range values.
                selectedIndex = ArrayUtil.toInt(value);
                return;
            }
            case 5: {
                // Each entry holds a value, then a label, then icon bytes. All three arrays are
                // replaced together, so their lengths stay equal. Empty icon bytes leave that icon
                // null.
                ByteArrayInputStream in = new ByteArrayInputStream(value);
                int n = ArrayUtil.readInt(in);
                itemValues = new String[n];
                items = new String[n];
                itemIcons = new Image[n];
                for (int i = 0; i < n; i++) {
                    itemValues[i] = StringUtils.decodeUtf8(ArrayUtil.readBytes(in));
                    items[i] = StringUtils.decodeUtf8(ArrayUtil.readBytes(in));
                    byte[] icon = ArrayUtil.readBytes(in);
                    if (icon != null && icon.length > 0) {
                        itemIcons[i] = Image.createImage(icon, 0, icon.length);
                    }
                }

                return;
            }
            case 6: {
                labelColor = ArrayUtil.toInt(value);
                return;
            }
            case 7: {
                valueBoxColor = ArrayUtil.toInt(value);
                return;
            }
            case 8: {
                textColor = ArrayUtil.toInt(value);
                return;
            }
        }
        // Tags this class does not handle go to WidgetBase.
        super.readTag(tag, value);
    }
}
