/*
 * A selectable menu button whose text, colour, type, method, confirmation message and attribute
 * bits come from a constructor, from keyed string or int properties, or from tags read off a
 * stream. applyLayout places it in a flowing row and sets the height and text width that
 * getContentHeight, getContentWidth and paintContent rely on, so layout must run before either is
 * used. notifyParent either asks the parent to show a Yes/No prompt or hands the item straight to
 * the parent's handleItemAction. Property changes that alter size request a new layout, and a
 * colour change only refreshes the display.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Selectable button-like item, optionally created from a {@link Command}
 */
public final class MenuItem extends WidgetBase implements PacketHandler, NamedSource {
    /** The command this item was created from, or null */
    public Command command;
    private String text;
    /**
     * A negative value means default: paintContent then draws black text, or white in dark mode.
     */
    private int txtColor;
    /**
     * Zero until applyLayout runs, then the font height plus 4.
     */
    private int height;
    /**
     * The font's width of the text plus 4, set by applyLayout.
     */
    private int textWidth;
    /**
     * Set from tag 3 or the "type" int property; isDirectAction requires 0.
     */
    public byte type;
    private String method;
    /** Optional confirmation message shown before actually running this item's action */
    private String confirmMessage;
    /** bit 0: draw an arrow icon after the text, bit 1: leave out the trailing gap after this item */
    private byte attributes;

    private MenuItem(ItemListScreen parent, byte type, String text, int flags, int txtColor, Command command) {
        super(parent, flags);
        setText(text);
        this.txtColor = txtColor;
        this.type = type;
        this.command = command;
    }

    private MenuItem(ItemListScreen parent, byte type, String text, int flags, int txtColor) {
        this(parent, type, text, flags, txtColor, null);
    }

    private MenuItem(ItemListScreen parent, String text) {
        // The -1 colour makes paintContent fall back to black.
        this(parent, (byte) 0, text, 0, -1/*DEFAULT_COLOR*/);
    }

    /**
     * @param command - the command this item represents, it also gives the item its text
     */
    public MenuItem(ItemListScreen parent, Command command, int flags) {
        // The command gives the label, so a null command throws NullPointerException here.
        this(parent, (byte) 0, command.getLabel(), flags, -1/*DEFAULT_COLOR*/, command);
    }

    private boolean hasIcon() {
        return (attributes & 1) != 0;
    }

    private boolean hasSeparator() {
        return (attributes & 2) != 0;
    }

    public final String getMethod() {
        return method;
    }

    public final boolean isDirectAction() {
        // Also needs a non-empty URL from the superclass.
        return type == 0 && !StringUtils.isEmpty(getUrl());
    }

    /**
     * Set this element's display text and reset {@link #height} and {@link #textWidth}
     *
     * @param text - this element's new text to display (null is allowed)
     */
    private void setText(String text) {
        // Resetting height and width forces callers to lay the item out again before its size is
        // valid.
        this.text = StringUtils.defaultIfEmpty(text, " ");
        this.height = 0;
        this.textWidth = 0;
    }

    private String getDisplayText() {
        return StringUtils.nullToEmpty(text);
    }

    public final String getValue() {
        return getDisplayText();
    }

    /**
     * Flags: right [8], center [4]
     */
    public final void applyLayout(Font font, short startX, int startY, short indentsFromLeft, int nextLineY, short screenWidth, int[] bounds) {
        this.startX = startX;
        bounds[0] = startX;
        this.startY = startY;
        bounds[1] = startY;
        bounds[2] = startY;
        // Flag bit 2 makes the item close its line, so the next widget starts below it.
        int rtlFlag = (flags & 2) != 0 ? 1 : 0;
        int stringWidth = font.stringWidth(StringUtils.nullToEmpty(text));
        // wrap to the next line when the item does not fit
        if (this.startX + 2 + 2 + stringWidth > screenWidth) {
            // For example, with startX 100, text width 130 and screen width 200, 100+4+130 = 234 >
            // 200, so the item moves to the indent on the next line.
            this.startX = indentsFromLeft;
            this.startY = nextLineY;
            bounds[1] = nextLineY;
        }
        this.height = font.getHeight() + 2 + 2;
        this.textWidth = 4 + font.stringWidth(this.text);
        // bounds[0] is where the next item starts: after the text, plus a 2 px gap unless
        // attribute bit 1 is set, plus the arrow's width. It is taken before the alignment shift
        // below.
        bounds[0] = this.startX + 2 + this.textWidth + (this.hasSeparator() ? 0 : 2) + (this.hasIcon() ? Icons.arrowIcon.getWidth() : 0);
        if ((flags & 8) != 0) {
            // Right alignment: with indent 0, screen 200, startX 10 and textWidth 50, startX
            // becomes 0+200-10-50-4 = 136.
            this.startX = (short) (indentsFromLeft + screenWidth - this.startX - this.textWidth - 4);
        } else if ((flags & 4) != 0) {
            // Centring: with indent 0, screen 200 and textWidth 50, startX becomes 75.
            this.startX = (short)(indentsFromLeft + (screenWidth - this.textWidth) / 2);
        }
        bounds[2] = this.startY + this.height;
        if (rtlFlag != 0) {
            // Sends the next item to the indent at this item's bottom.
            bounds[1] = bounds[2];
            bounds[0] = indentsFromLeft;
        }
    }

    /** Must be called after {@link #applyLayout} since that is when the value gets initialized */
    public final int getContentHeight() {
        return this.height;
    }

    /** Same as {@link #getContentHeight} */
    public final int getContentWidth() {
        return this.textWidth;
    }

    public final boolean hasContent() {
        return true;
    }

    public final String getProperty(String key) {
        if (StringUtils.equalsOptionalCase("text", key, true)) {
            return this.text;
        } else if (StringUtils.equalsOptionalCase("method", key, true)) {
            return this.method;
        } else if (StringUtils.equalsOptionalCase("confirmMessage", key, true)) {
            return this.confirmMessage;
        }
        return super.getProperty(key);
    }

    public final void setProperty(String key, String value) {
    	if (StringUtils.equalsOptionalCase("text", key, true)) {
            setText(value);
            // The text changes the item's size, which setText zeroed, so a new layout is needed.
            this.parent.requestLayout();
        } else if (StringUtils.equalsOptionalCase("method", key, true)) {
            this.method = value;
        } else if (StringUtils.equalsOptionalCase("confirmMessage", key, true)) {
            this.confirmMessage = value;
        } else if (StringUtils.equalsOptionalCase("txtColor", key, true)) {
            // The value is read as base 16; if it cannot be parsed, the current colour is kept.
            this.txtColor = StringUtils.parseIntOr(value, 16, this.txtColor);
            this.parent.refreshDisplay();
        } else {
        	super.setProperty(key, value);
        }
    }

    public final int getIntProperty(String key) {
        if (StringUtils.equalsOptionalCase("type", key, true)) {
            return this.type;
        } else if (StringUtils.equalsOptionalCase("attributes", key, true)) {
            return this.attributes;
        } else {
        	return super.getIntProperty(key);
        }
    }

    public final void setIntProperty(String key, int value) {
        if (StringUtils.equalsOptionalCase("type", key, true)) {
            this.type = (byte)value;
        } else if (StringUtils.equalsOptionalCase("attributes", key, true)){
            this.attributes = (byte)value;
            // The icon and gap bits change the item's width, so the row is laid out again.
            this.parent.requestLayout();
        } else {
        	super.setIntProperty(key, value);
        }
    }

    /**
     * Asks for confirmation first when a confirmation message is set, else hands this item to the parent's action handling
     */
    public final void notifyParent() {
        if (!StringUtils.isEmpty(this.confirmMessage)) {
            Vector vector = new Vector();
            // Only the Yes command carries this item, so the parent can run its action once the
            // user confirms; No carries null.
            MenuCommand yesCommand = new MenuCommand(2, Strings.get("Yes"), Command.SCREEN, 0, this);
            MenuCommand noCommand = new MenuCommand(3, Strings.get("No"), Command.SCREEN, 1, null);
            vector.addElement(yesCommand);
            vector.addElement(noCommand);
            this.parent.showWithCommands(this.confirmMessage, null, vector, 0);
        } else {
            this.parent.handleItemAction(this);
        }
    }

    public final void paintContent(Graphics g, int screenX, int screenY, int w, int contentHeight, boolean darkMode) {
        screenX += 2;
        screenY++;
        // Dark mode always uses white text, whatever colour is set.
        int textColor = darkMode ? 0xFFFFFF : ((this.txtColor >= 0) ? this.txtColor : 0x000000);
        int lightEdge = 0xCECECE, darkEdge = 0x444444;
        int x = this.startX + screenX;
        int y = screenY + contentHeight;
        int height = this.height - 2;
        // Attribute bit 1 adds one pixel and the arrow bit adds the icon width, so the background
        // covers the arrow.
        int width = this.textWidth + (this.hasSeparator() ? 1 : 0) + (this.hasIcon() ? Icons.arrowIcon.getWidth() : 0);
        if (darkMode) {
            GradientBar.drawGradientBand(g, x, y, width, height, 0x6C94B0, 0x537399, false);
        } else {
            GradientBar.drawGradient(g, x, y, width, height, 0xEEEEEE);
        }
        ArrayUtil.drawFrame(g, x - 1, y - 1, width + 1, height + 1, -1, -1, lightEdge, lightEdge, darkEdge, darkEdge);
        if (this.hasIcon()) {
            // The arrow sits just after the text and is centred vertically: a 16 px tall band with
            // an 8 px icon puts it 4 px down.
            g.drawImage(Icons.arrowIcon, x + this.textWidth, y + (height - Icons.arrowIcon.getHeight()) / 2, 0);
        }
        int textY = screenY + contentHeight;
        g.setColor(textColor);
        g.drawString(this.text, screenX + this.startX + 2, textY + 1 + Icons.textOffset, 0);
    }

    public MenuItem(ItemListScreen parent, InputStream stream) throws IOException {
        // The cast picks the text constructor, so the item starts with the placeholder text until
        // tag 2 replaces it.
        this(parent, (String)null);
        // Items built from a stream drop the rtl style, so they do not close their line unless a
        // tag sets it again.
        super.removeStyle(WidgetBase.rtlStyle);
        ArrayUtil.readTags(stream, this);
    }

    /**
     * Variant of {@link WidgetBase#readTag} for this item's own tags
     */
    public final void readTag(byte tag, byte[] data) throws IOException {
        switch (tag) {
            case 1:
                this.setCaption(StringUtils.decodeUtf8(data));
                break;
            case 2:
                this.setText(StringUtils.decodeUtf8(data));
                break;
            case 3:
                // A null payload for tag 3 leaves the current type unchanged.
                if (data != null)
                    this.type = data[0];
                break;
            case 4:
                this.method = StringUtils.decodeUtf8(data);
                break;
            case 5:
                // An empty message is replaced by the localised "Confirm?", so the prompt still
                // appears.
                this.confirmMessage = StringUtils.defaultIfEmpty(StringUtils.decodeUtf8(data), Strings.get("Confirm?"));
                break;
            case 6:
                this.attributes = data[0];
                break;
            case 85:
                this.txtColor = ArrayUtil.toInt(data);
                break;
            default:
                // Any tag not handled here goes to the common widget tags.
                super.readTag(tag, data);
        }
    }
}
