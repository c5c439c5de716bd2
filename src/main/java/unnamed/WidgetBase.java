/*
 * Base class for items laid out and painted on an ItemListScreen, holding position, visibility,
 * style flags and optional text properties. Url, caption, hint, tooltip, label, data and kind live
 * in a WidgetProps object, created only when a non-empty value is first set. layout records the
 * width and left edge and runs the overridable applyLayout; afterwards an absolute position, when
 * set, replaces the start point. paint does nothing until layout has finished. readFrom builds a
 * subclass chosen by a leading type byte, and readTag applies the common tagged properties,
 * keeping the parent's name map up to date.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class WidgetBase {
    // -32768 marks an unset absolute position
    public short absoluteX;
    public short absoluteY;
    /**
     * Holds 8 when the RTL property is "1" and 0 otherwise. Constructors OR it into flags unless
     * useRtl is false.
     */
    public static int rtlStyle;
    public static boolean rtl;
    /**
     * One text layout shared by all widgets; wrapPosition and cancelWrap act on it.
     */
    public static final TextLayout textLayout;
    public boolean visible;
    /**
     * Style bits. In getFont, 0x80 picks the large font and 0x10 the small font, and the large
     * font wins when both are set.
     */
    public int flags;
    public short maxWidth;
    public short leftEdge;
    public short startX;
    public int startY;
    public ItemListScreen parent;
    public WidgetProps props;
    public String name;
    /**
     * False while applyLayout runs and before the first layout; paint draws nothing while it is
     * false.
     */
    public boolean laidOut;

    static {
        WidgetBase.rtlStyle = 0;
        WidgetBase.rtl = false;
        textLayout = new TextLayout();
        // Runs after the defaults above. Any property value other than exactly "1" keeps
        // left-to-right.
        WidgetBase.rtl = MORANGE.instance.getPropertyOrDefault("RTL", "0").equals("1");
        rtlStyle = (WidgetBase.rtl ? 8 : 0);
    }

    public WidgetBase(final ItemListScreen parent, final int style, final boolean useRtl) {
        // Both coordinates start at the unset marker, so hasPosition stays false until both are
        // given.
        this.absoluteX = -32768;
        this.absoluteY = -32768;
        this.visible = true;
        this.laidOut = false;
        this.parent = parent;
        this.flags = (style | (useRtl ? WidgetBase.rtlStyle : 0));
    }

    public WidgetBase(final ItemListScreen parent, final int style) {
        this(parent, style, true);
    }

    /**
     * Moves the name entry from the old parent's itemsByName to the new parent's before switching,
     * so lookups by name follow the widget. An unnamed widget only changes parent.
     */
    public final void setParent(final ItemListScreen parent) {
        final String name = this.name;
        if (!StringUtils.isEmpty(name)) {
            if (this.parent != null) {
                this.parent.itemsByName.remove(name);
            }
            if (parent != null) {
                parent.itemsByName.put(name, this);
            }
        }
        this.parent = parent;
    }

    public final void setVisible(final boolean visible) {
        this.setVisibleAndRefresh(visible, true);
    }

    /**
     * With refresh false only the flag changes and no layout is requested; readTag uses this form.
     */
    public final void setVisibleAndRefresh(final boolean visible, final boolean refresh) {
        this.visible = visible;
        if (refresh && this.parent != null) {
            this.parent.requestLayout();
        }
    }

    public final void addStyle(final int style) {
        this.flags |= style;
    }

    public final WidgetBase removeStyle(final int style) {
        this.flags &= ~style;
        return this;
    }

    /**
     * Synchronized so that concurrent setters create a single props object.
     */
    private synchronized void ensureProps() {
        if (this.props == null) {
            this.props = new WidgetProps();
        }
    }

    /**
     * Kind 1 alone does not create props. Once props exist, any kind, 1 included, is stored.
     */
    public final void setKind(final byte kind) {
        if (this.props != null || kind != 1) {
            this.ensureProps();
            this.props.kind = kind;
        }
    }

    public final String getUrl() {
        if (this.props == null) {
            return null;
        }
        return this.props.url;
    }

    public final WidgetBase setUrl(final String url) {
        // Same lazy pattern the other setters follow: an empty value creates no props, but once
        // props exist the value is stored as given, so it can be cleared.
        if (this.props != null || !StringUtils.isEmpty(url)) {
            this.ensureProps();
            this.props.url = url;
        }
        return this;
    }

    /**
     * Removes the old name from the parent's map before adding the new one. An empty name leaves
     * the widget out of the map.
     */
    public final void setName(final String name) {
        if (this.parent != null && !StringUtils.isEmpty(this.name)) {
            this.parent.itemsByName.remove(this.name);
        }
        this.name = name;
        final ItemListScreen parent;
        if ((parent = this.parent) != null && !StringUtils.isEmpty(name)) {
            parent.itemsByName.put(name, this);
        }
    }

    public String getValue() {
        return "";
    }

    public final String getCaption() {
        // Returns "" when unset, whereas the other getters here return null.
        return StringUtils.nullToEmpty((this.props == null) ? null : this.props.caption);
    }

    public void setCaption(final String caption) {
        if (this.props != null || !StringUtils.isEmpty(caption)) {
            this.ensureProps();
            this.props.caption = caption;
        }
    }

    public final String getHint() {
        if (this.props == null) {
            return null;
        }
        return this.props.hint;
    }

    public final void setHint(final String hint) {
        if (this.props != null || !StringUtils.isEmpty(hint)) {
            this.ensureProps();
            this.props.hint = hint;
        }
    }

    /**
     * The width limit is the viewport width minus Colors.outline.length minus 4. Only when
     * findFitIndex returns an index short of the full length is the text cut there and "..."
     * appended. The dots are not counted in the limit.
     */
    public final void setTooltip(final String tooltip) {
        if (this.props != null || !StringUtils.isEmpty(tooltip)) {
            this.ensureProps();
            this.props.tooltip = tooltip;
            int ellipsisOffset;
            // shorten the tooltip to the viewport width and append an ellipsis
            if (!StringUtils.isEmpty(tooltip) && (ellipsisOffset = StringUtils.findFitIndex(tooltip, 0, tooltip.length(), Icons.font, ItemListScreen.getViewportWidth() - Colors.outline.length - 4)) < tooltip.length()) {
                this.props.tooltip = new StringBuffer().append(tooltip.substring(0, ellipsisOffset)).append("...").toString();
            }
        }
    }

    public final String getTooltip() {
        if (this.props == null) {
            return null;
        }
        return this.props.tooltip;
    }

    public final String getLabel() {
        if (this.props == null) {
            return null;
        }
        return this.props.label;
    }

    public final void setLabel(final String label) {
        if (this.props != null || !StringUtils.isEmpty(label)) {
            this.ensureProps();
            this.props.label = label;
        }
    }

    public final Object getData() {
        if (this.props == null) {
            return null;
        }
        return this.props.data;
    }

    public final WidgetBase setData(final Object data) {
        if (this.props != null || data != null) {
            this.ensureProps();
            this.props.data = data;
        }
        return this;
    }

    public final Font getFont() {
        if ((this.flags & 0x80) != 0x0) {
            return Icons.largeFont;
        }
        if ((this.flags & 0x10) != 0x0) {
            return Icons.smallFont;
        }
        return Icons.font;
    }

    /**
     * laidOut is false while applyLayout runs, so a paint during layout draws nothing. With an
     * absolute position, the start point is replaced and measuredSize reports the incoming x and
     * y, so the widget takes no room in the flow. For example, x=10 and y=40 with absolute (5,200)
     * start the widget at (5,200) and give measuredSize {10,40,40}.
     */
    public final void layout(final int x, final int y, final int leftEdge, final int lineBottom, final int width, final int[] measuredSize) {
        this.laidOut = false;
        this.maxWidth = (short) width;
        this.leftEdge = (short) leftEdge;
        this.applyLayout(this.getFont(), (short) x, y, (short) leftEdge, lineBottom, (short) width, measuredSize);
        this.laidOut = true;
        if (this.hasPosition()) {
            this.startX = this.absoluteX;
            this.startY = this.absoluteY;
            measuredSize[0] = x;
            measuredSize[1] = (measuredSize[2] = y);
        }
    }

    /**
     * Default: starts at (x, y) and reports x as the next x and y plus content height for both
     * bottom values.
     */
    public void applyLayout(final Font font, final short x, final int y, final short leftEdge, final int lineBottom, final short width, final int[] measuredSize) {
        measuredSize[0] = (this.startX = x);
        this.startY = y;
        measuredSize[1] = (measuredSize[2] = this.startY + this.getContentHeight());
    }

    /**
     * Tests the point against the content rectangle at the start point set by the last layout.
     */
    public boolean hitTest(final int localX, final int localY) {
        return ArrayUtil.contains(localX, localY, this.startX, this.startY, this.getContentWidth(), this.getContentHeight());
    }

    public static int wrapPosition() {
        return WidgetBase.textLayout.getLastIndex();
    }

    public int getWeight() {
        return 100;
    }

    public static void cancelWrap() {
        WidgetBase.textLayout.cancel();
    }

    /**
     * Returns offset when keyTm is 5 or 6 and keyId plus the occupied size goes past maxIndex, or
     * when keyTm is 1 or 2 and keyId is negative. Otherwise returns -1. For example, keyTm 6,
     * keyId 90, size 20 and maxIndex 100 give 110 > 100, so offset is returned.
     */
    public final int resolveKeyAction(final int keyTm, final int keyId, final int maxIndex, final int offset) {
        if (((keyTm == 6 || keyTm == 5) && keyId + this.getOccupiedWidth() > maxIndex) || ((keyTm == 1 || keyTm == 2) && keyId < 0)) {
            return offset;
        }
        return -1;
    }

    public final boolean isActive() {
        return this.visible && this.hasContent();
    }

    /**
     * Returns the content height when visible and 0 when hidden; getOccupiedHeight likewise
     * returns the content width.
     */
    public final int getOccupiedWidth() {
        return this.visible ? this.getContentHeight() : 0;
    }

    public final int getOccupiedHeight() {
        return this.visible ? this.getContentWidth() : 0;
    }

    /**
     * Passes the widget to the parent's action handler only when a url is set; parent must then be
     * non-null.
     */
    public void notifyParent() {
        if (!StringUtils.isEmpty(this.getUrl())) {
            this.parent.handleItemAction(this);
        }
    }

    public final boolean isHitActive(final int localX, final int localY) {
        return this.isActive() && this.hitTest(localX, localY);
    }

    /**
     * Sets the widget's font on the canvas before paintContent, so subclasses draw with getFont's
     * choice.
     */
    public final void paint(final Graphics canvas, final int scrollOffset, final int viewPortWidth, final int viewportHeight, final int worldOffset, final boolean drawSeparators) {
        if (!this.laidOut) {
            return;
        }
        canvas.setFont(this.getFont());
        this.paintContent(canvas, scrollOffset, viewPortWidth, viewportHeight, worldOffset, drawSeparators);
    }

    public void onActivate() {
    }

    public void paintContent(final Graphics canvas, final int scrollOffset, final int viewportWidth, final int viewportHeight, final int worldOffset, final boolean drawSeparators) {
    }

    public int getContentWidth() {
        return 0;
    }

    public int getContentHeight() {
        return 0;
    }

    /**
     * By default a widget has content only when it has a url, so isActive is false for base
     * widgets without one.
     */
    public boolean hasContent() {
        return !StringUtils.isEmpty(this.getUrl());
    }

    public final boolean hasPosition() {
        return this.absoluteX != -32768 && this.absoluteY != -32768;
    }

    /**
     * Key names are compared with equalsOptionalCase; "motip" maps to the tooltip, and unknown
     * keys give "".
     */
    public String getProperty(final String key) {
        if (StringUtils.equalsOptionalCase("motip", key, true)) {
            return this.getTooltip();
        }
        if (StringUtils.equalsOptionalCase("value", key, true)) {
            return this.getValue();
        }
        if (StringUtils.equalsOptionalCase("url", key, true)) {
            return this.getUrl();
        }
        return "";
    }

    public void setProperty(final String key, final String value) {
        // Only "url" and "motip" are handled; other keys are ignored.
        if (StringUtils.equalsOptionalCase("url", key, true)) {
            this.setUrl(value);
        } else if (StringUtils.equalsOptionalCase("motip", key, true)) {
            this.setTooltip(value);
        }
    }

    /**
     * "isVisible" reads as 1 or 0; unknown keys give 0.
     */
    public int getIntProperty(final String key) {
        if (StringUtils.equalsOptionalCase("absoluteX", key, true)) {
            return this.absoluteX;
        }
        if (StringUtils.equalsOptionalCase("absoluteY", key, true)) {
            return this.absoluteY;
        }
        if (StringUtils.equalsOptionalCase("startX", key, true)) {
            return this.startX;
        }
        if (StringUtils.equalsOptionalCase("startY", key, true)) {
            return this.startY;
        }
        if (StringUtils.equalsOptionalCase("isVisible", key, true)) {
            return (this.visible ? 1 : 0);
        }
        if (StringUtils.equalsOptionalCase("style", key, true)) {
            return this.flags;
        }
        return 0;
    }

    /**
     * Coordinates are cut to 16 bits by the short casts. A coordinate or style change then
     * requests layout from the parent, which must be non-null. "isVisible" goes through
     * setVisible, which checks for a null parent, and unknown keys return without any layout.
     */
    public void setIntProperty(final String key, final int value) {
        if (StringUtils.equalsOptionalCase("absoluteX", key, true)) {
            this.absoluteX = (short) value;
        } else if (StringUtils.equalsOptionalCase("absoluteY", key, true)) {
            this.absoluteY = (short) value;
        } else if (StringUtils.equalsOptionalCase("startX", key, true)) {
            this.startX = (short) value;
        } else if (StringUtils.equalsOptionalCase("startY", key, true)) {
            this.startY = (short) value;
        } else if (StringUtils.equalsOptionalCase("isVisible", key, true)) {
            this.setVisible(value == 1);
            return;
        } else {
            if (!StringUtils.equalsOptionalCase("style", key, true)) {
                return;
            }
            this.flags = value;
        }
        this.parent.requestLayout();
    }

    // Reads the type byte and builds the matching widget; unknown types are skipped
    public static WidgetBase readFrom(final ItemListScreen parent, final InputStream stream) {
        WidgetBase item = null;
        try {
            // A null result comes from an unknown type (its tags are skipped by readTags), an
            // image widget with no value, label or url, or an exception, which is swallowed here.
            switch (stream.read()) {
                case 1: {
                    item = new TextLabel(parent, stream);
                    break;
                }
                case 2: {
                    item = new SeparatorItem(parent, stream);
                    break;
                }
                case 5: {
                    final ImageWidget formField;
                    if ((formField = new ImageWidget(parent, stream)).value != null || !StringUtils.isEmpty(formField.label) || !StringUtils.isEmpty(formField.getUrl())) {
                        item = formField;
                        break;
                    }
                    break;
                }
                case 3: {
                    item = new MenuItem(parent, stream);
                    break;
                }
                case 6: {
                    item = new LabeledTextField(parent, stream);
                    break;
                }
                case 4: {
                    item = new BasicItem(parent, stream);
                    break;
                }
                case 7: {
                    item = new ChoiceItem(parent, stream);
                    break;
                }
                case 101: {
                    item = new OptionItem(parent, stream);
                    break;
                }
                case 102: {
                    item = new DetailItem(parent, stream);
                    break;
                }
                case 103: {
                    item = new FormButton(parent, stream);
                    break;
                }
                case 104: {
                    item = new TextBlock(parent, stream);
                    break;
                }
                case 8: {
                    item = new ValueItem(parent, stream);
                    break;
                }
                case 110: {
                    item = new PercentWidthItem(parent, stream);
                    break;
                }
                case 109: {
                    item = new ScriptBlock(parent, stream);
                    break;
                }
                case 106: {
                    item = new TabBar(parent, stream);
                    break;
                }
                case 107: {
                    item = new InlineFrame(parent, stream);
                    break;
                }
                default: {
                    ArrayUtil.readTags(stream, null);
                    break;
                }
            }
        } catch (Exception ex) {}
        return item;
    }

    /**
     * Writes caption and value as two length-prefixed UTF-8 blocks only when the caption is
     * non-empty; otherwise nothing is written.
     */
    public void writeTo(final OutputStream stream) throws IOException {
        if (!StringUtils.isEmpty(this.getCaption())) {
            ArrayUtil.writeBytes(stream, StringUtils.encodeUtf8(this.getCaption()));
            ArrayUtil.writeBytes(stream, StringUtils.encodeUtf8(this.getValue()));
        }
    }

    /**
     * Tags not listed are ignored. Tag 104 carries two 16-bit values, x at offset 0 and y at
     * offset 2, and the one-byte tags read data[0].
     */
    public void readTag(final byte tag, final byte[] data) throws IOException {
        switch (tag) {
            case 86: {
                this.setUrl(StringUtils.decodeUtf8(data));
                break;
            }
            case 105: {
                this.setVisibleAndRefresh(data[0] == 1, false);
                break;
            }
            case 104: {
                this.absoluteX = (short) ArrayUtil.readShort(data, 0);
                this.absoluteY = (short) ArrayUtil.readShort(data, 2);
                break;
            }
            case 106: {
                this.setKind(data[0]);
                break;
            }
            case 87: {
                this.setHint(StringUtils.decodeUtf8(data));
                break;
            }
            case 101: {
                this.setLabel(StringUtils.decodeUtf8(data));
                break;
            }
            case 103: {
                this.setTooltip(StringUtils.decodeUtf8(data));
                break;
            }
            case 80: {
                this.setName(StringUtils.decodeUtf8(data));
                break;
            }
            case 81: {
                // Tags 81, 82 and 83 OR a byte into flags at bit offsets 0, 2 and 4; for example,
                // data[0]=1 under tag 83 sets 0x10, the small-font bit. These tags only add bits
                // and never clear them.
                this.flags |= data[0];
                break;
            }
            case 82: {
                this.flags |= data[0] << 2;
                break;
            }
            case 83: {
                this.flags |= data[0] << 4;
                break;
            }
        }
    }
}
