package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A picker entry carrying a text to insert (a common phrase, a smiley code),
 * with an icon or a region of an icon sheet. Also the text adder that turns
 * smiley codes inside a text into pictures.
 */
public class TextItem extends OptionItem
{
    /** smiley codes, in the order of the cells of the smiley sheet (Icons.SMILEY) */
    private static final String[] SMILEYS = {
        ":)", ":(", ";)", ":D", ":P", ":O", ":*", "8)", ":|", ":'("
    };

    public String text;

    /** icon: the image, or the sheet; (x, y, w, h): the region of the sheet when w > 0 */
    public TextItem(String text, Image icon, int x, int y, int w, int h)
    {
        super(null, text, "", "", 1, icon, null);
        this.text = text;
        // The region is set only when both sides are positive; otherwise the whole icon is shown.
        if (w > 0 && h > 0) {
            setIconRegion(true, x, y, w, h);
        }
    }

    /** Number of smileys the sheet holds (square cells side by side). */
    private static int smileyCount()
    {
        Image sheet = Icons.get(Icons.SMILEY);
        // A missing sheet or a zero height gives 0 smileys, which also keeps the division below
        // from dividing by zero.
        if (sheet == Icons.emptyImage || sheet.getHeight() <= 0) {
            return 0;
        }
        // Cells are square, so a 160 x 16 sheet holds 10 cells; there are never more than there
        // are codes.
        return Math.min(SMILEYS.length, sheet.getWidth() / sheet.getHeight());
    }

    /** Opens the smiley picker; the picked TextItem goes to target.onPicked. */
    public static void showSmileys(PickListener target)
    {
        Image sheet = Icons.get(Icons.SMILEY);
        int size = sheet.getHeight();
        Vector items = new Vector();
        for (int i = 0; i < smileyCount(); i++) {
            // Cell i starts at x = i * size, so the cell order must match SMILEYS.
            items.addElement(new TextItem(SMILEYS[i], sheet, i * size, 0, size, size));
        }
        new SearchScreen(target, Strings.get("Select a Smiley"), items, false, false).show();
    }

    /**
     * Adds text[start, end) (whole text when start < 0) to target as TextLabel
     * pieces, with each smiley code replaced by its picture. Returns the last
     * text piece (or null when the text is only smileys).
     */
    public static TextLabel addTextItems(ItemListScreen parent, Vector target, String text, int start, int end,
            int flags, int color, int bg, String url, boolean rtl)
    {
        if (text == null) {
            return null;
        }
        // If either bound is negative, the whole text is used.
        if (start < 0 || end < 0) {
            start = 0;
            end = text.length();
        }
        int count = smileyCount();
        TextLabel last = null;
        int from = start;
        int i = start;
        while (i < end) {
            int found = -1;
            // The first code in array order that matches wins, and a code counts only if it fits
            // before end. With an empty sheet, count is 0 and nothing is replaced.
            for (int k = 0; k < count; k++) {
                String code = SMILEYS[k];
                if (i + code.length() <= end && text.startsWith(code, i)) {
                    found = k;
                    break;
                }
            }
            if (found < 0) {
                i++;
                continue;
            }
            // Text before the smiley becomes its own label. Two smileys next to each other add no
            // empty label between them.
            if (i > from) {
                last = new TextLabel(parent, text, from, i, flags, color, bg, url, rtl);
                target.addElement(last);
            }
            Image sheet = Icons.get(Icons.SMILEY);
            int size = sheet.getHeight();
            ImageWidget pic = new ImageWidget(parent, sheet, 0);
            pic.setAutoSize(false);
            pic.setCrop(found * size, 0, size, size);
            target.addElement(pic);
            i += SMILEYS[found].length();
            from = i;
        }
        // The second test covers an empty range: one empty label is still added and returned. A
        // range made only of smileys adds none and returns null.
        if (from < end || last == null && from == start) {
            last = new TextLabel(parent, text, from, end, flags, color, bg, url, rtl);
            target.addElement(last);
        }
        return last;
    }
}
