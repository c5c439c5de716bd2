/*
 * Describes one run of a string laid out on a line: a character range from left to right, an
 * indent and a pixel width, all stored as shorts. draw passes these values to drawText. drawText
 * paints an optional gradient selection or solid background, then the text with an optional white
 * shadow, then an optional dotted underline.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextCell
{
    public static final TextCell EMPTY = new TextCell(0, 0, 0, 0);
    public short left;
    public short right;
    public short indent;
    public short pixelWidth;
    /**
     * Each value is cast to short, so a value outside -32768..32767 wraps.
     */
    public TextCell(int left, int right, int indent, int pixelWidth) {
        this.left = (short) left;
        this.right = (short) right;
        this.indent = (short) indent;
        this.pixelWidth = (short) pixelWidth;
    }
    /**
     * right is exclusive: left 3 and right 8 give 5 characters.
     */
    public final int length() {
        return right - left;
    }
    public final void draw(
      Graphics graphics, String text, int x_pos, int y_pos,
      int default_color, int bg_color, int base, int color, int app_flags)
    {
        drawText(graphics, text, left, length(), this.pixelWidth, x_pos + indent, y_pos,
           default_color, bg_color, base, color, app_flags);
    }
    public static void drawText(
      Graphics graphics, String text, int start, int length, int width,
      int x_pos, int y_pos, int default_color, int bg_color, int base, int color,
      int app_flags)
    {
        Font font = graphics.getFont();
        int font_height = font.getHeight();
        
        // The text offset from Icons is added to y for every string drawn.
        int baseline = Icons.textOffset;
       
        // A range outside the string draws nothing, not even the background. For example, a
        // 5-character text with start 3 and length 3 ends at 6, which is more than 5, so nothing
        // is drawn.
        if (start < 0 || start >= text.length() || length < 0 ||
          start + length > text.length())
           return;
        // A value of -1 turns off the gradient. The gradient and selection box need both base and
        // color non-negative, and bg_color is used only when they are not.
        if (base >= 0 && color >= 0) {
            GradientBar.drawGradientBand(graphics, x_pos, y_pos, width, font_height,
              base, color, base == color);
            ArrayUtil.fillBox(graphics, x_pos, y_pos, width, font_height, -1,
              -1, Colors.selection);
            // no white shadow on a selected background
            app_flags &= ~0x100;
        } else if (bg_color >= 0) {
            graphics.setColor(bg_color);
            graphics.fillRect(x_pos, y_pos, width, font_height);
        }
        if (start == 0 && length == text.length()) {
            // Flag 0x100 draws a white copy one pixel right and down first, which leaves a shadow
            // under the main text.
            if ((app_flags & 0x100) != 0) {
                graphics.setColor(0xFFFFFF);
                graphics.drawString(text, x_pos + 1, y_pos + baseline + 1, 0);
            }
            // A negative default_color keeps the current color, which is white if the shadow was
            // just drawn.
            if (default_color >= 0)
                graphics.setColor(default_color);
            graphics.drawString(text, x_pos, y_pos + baseline, 0);
        } else {
            if ((app_flags & 0x100) != 0) {
                graphics.setColor(0xFFFFFF);
                graphics.drawSubstring(text, start, length, x_pos + 1,
                  y_pos + baseline + 1, 0);
            }
            if (default_color >= 0) {
                graphics.setColor(default_color);
            }
            graphics.drawSubstring(text, start, length, x_pos, y_pos + baseline, 0);
        }
        // dotted underline
        if ((app_flags & 0x40) != 0) {
            graphics.setStrokeStyle(Graphics.DOTTED);
            graphics.drawLine(
              x_pos, y_pos + font_height - 1,
              x_pos + width, y_pos + font_height - 1);
            // Solid stroke is restored so later drawing on the same Graphics is not dotted.
            graphics.setStrokeStyle(Graphics.SOLID);
        }
    }
}
