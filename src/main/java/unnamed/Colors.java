package unnamed;

/**
 * Colour theme of the UI (0xRRGGBB). A negative value means "unset".
 * The int[] entries are rings of a border, outermost first: their length is the border thickness.
 */
public final class Colors
{
    public static int background = 0xFFFFFF;
    public static int textColor = 0x000000;
    public static int headerColor = 0xDDE6EE;

    /* focused field: fill, top/left edge, bottom/right edge */
    public static int focusFill = 0x6C94B0;
    public static int focusBorder = 0x6C94B0;
    public static int focusShade = 0x537399;

    /** frame of an unfocused field / button */
    public static int frame = 0x999999;
    /** fill of the focused row / button */
    public static int selectedBackground = 0x6C94B0;
    public static int DEFAULT_BACKGROUND = 0xF4F4F4;
    public static int DISABLED_BACKGROUND = 0xE0E0E0;
    public static int lockedFill = 0xEEEEEE;

    /* dialog buttons */
    public static int highlightColor = 0x6C94B0;
    public static int buttonTextColor = 0x000000;

    /* search bar */
    public static int titleText = 0x666666;
    public static int highlight = 0x000000;
    public static int cursor = 0x000000;

    public static int countColor = 0x808080;
    public static int labelColor = 0x333333;
    public static int accentColor = 0x000000;

    /** border of a hint box */
    public static int[] outline = {0x888888};
    /** border round a selected row / text line */
    public static int[] selection = {0x537399};
    /** alternating list row backgrounds */
    public static int[] stripes = {0xFFFFFF, 0xF2F5F8};
}
