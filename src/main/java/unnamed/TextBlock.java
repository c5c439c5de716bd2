package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Start (type 1) or end (type 2) marker of a block of widgets. A start marker
 * may carry a heading; the items up to the end marker are indented by getPadding(),
 * framed (spanHeight = start to end, set by the layout) and can be collapsed
 * when the block is collapsible. A grid block lays its images out in columns.
 *
 * Stream tags (type 104): 1 title, 2 type, 3 colour, 4 flags (bit 0 collapsed,
 * bit 1 collapsible, bit 2 grid, bit 3 fit images, bit 4 centred, bit 5 heading),
 * 5 padding; others are the common widget tags.
 */
public final class TextBlock extends WidgetBase implements PacketHandler
{
    public byte type;
    /** height from this start marker to its end marker */
    public int spanHeight;
    public int styleId;

    private String title;
    private int color;
    private boolean expanded;
    private boolean collapsible;
    private boolean grid;
    private boolean fit;
    private boolean centered;
    private boolean heading;
    private boolean wrap;
    private int lineLimit = 1;
    private int padding = 4;
    private Vector lines;
    private int height;

    public TextBlock(ItemListScreen parent, String title, int color, boolean expanded, byte type)
    {
        super(parent, 3);
        this.title = title;
        this.color = color;
        this.expanded = expanded;
        this.type = type;
    }

    public TextBlock(ItemListScreen parent, InputStream stream) throws IOException
    {
        this(parent, "", -1, true, (byte) 1);
        ArrayUtil.readTags(stream, this);
    }

    public void readTag(byte tag, byte[] data) throws IOException
    {
        switch (tag) {
            case 1:
                title = StringUtils.decodeUtf8(data);
                break;
            case 2:
                type = data[0];
                break;
            case 3:
                color = ArrayUtil.toInt(data);
                break;
            case 4: {
                int f = ArrayUtil.toInt(data);
                expanded = (f & 0x1) == 0;
                collapsible = (f & 0x2) != 0;
                grid = (f & 0x4) != 0;
                fit = (f & 0x8) != 0;
                centered = (f & 0x10) != 0;
                heading = (f & 0x20) != 0;
                break;
            }
            case 5:
                padding = ArrayUtil.toInt(data);
                break;
            default:
                super.readTag(tag, data);
        }
    }

    public final TextBlock setCentered(boolean centered)
    {
        this.centered = centered;
        return this;
    }

    public final TextBlock setHeading(boolean heading)
    {
        this.heading = heading;
        return this;
    }

    public final TextBlock setWrap(boolean wrap)
    {
        this.wrap = wrap;
        return this;
    }

    public final TextBlock setLineLimit(int lines)
    {
        this.lineLimit = Math.max(1, lines);
        this.wrap = true;
        return this;
    }

    public final void setStyleId(int id)
    {
        this.styleId = id;
    }

    public final int getPadding()
    {
        return padding;
    }

    public final boolean isExpanded()
    {
        return expanded;
    }

    public final boolean isGrid()
    {
        return grid;
    }

    public final boolean fitImages()
    {
        return fit;
    }

    public boolean hasContent()
    {
        return type == 1 && collapsible;
    }

    /** A collapsible heading toggles its block. */
    public void notifyParent()
    {
        if (hasContent()) {
            expanded = !expanded;
            parent.requestLayout();
        } else {
            super.notifyParent();
        }
    }

    public void applyLayout(Font font, short x, int y, short indentX, int lineBottom, short width, int[] result)
    {
        startX = x;
        startY = y;
        lines = new Vector();
        if (type == 1 && !StringUtils.isEmpty(title)) {
            Font f = heading ? Icons.labelFont : font;
            int w = Math.max(8, width - 2 * padding);
            splitLines(title, f, w, wrap ? lineLimit : 1, lines);
            height = lines.size() * f.getHeight() + 4;
        } else {
            height = type == 1 ? 2 : 4;
        }
        result[0] = indentX;
        result[1] = result[2] = startY + height;
    }

    private static void splitLines(String s, Font f, int width, int max, Vector out)
    {
        int start = 0;
        int n = s.length();
        while (start < n && out.size() < max) {
            int end = start;
            int lastSpace = -1;
            while (end < n && s.charAt(end) != '\n' && f.substringWidth(s, start, end - start + 1) <= width) {
                if (s.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            if (end < n && s.charAt(end) != '\n' && lastSpace > start && out.size() + 1 < max) {
                end = lastSpace + 1;
            }
            if (end == start) {
                end = start + 1;
            }
            out.addElement(s.substring(start, end).trim());
            start = end < n && s.charAt(end) == '\n' ? end + 1 : end;
        }
    }

    public int getContentHeight()
    {
        return height;
    }

    public int getContentWidth()
    {
        return maxWidth;
    }

    public void paintContent(Graphics g, int parentX, int parentY, int bottom, int offset, boolean focused)
    {
        int x = parentX + startX;
        int y = parentY + offset;
        if (type == 1 && spanHeight > 0 && (!StringUtils.isEmpty(title) || grid)) {
            g.setColor(Colors.frame);
            g.drawRect(x, y, maxWidth - 1, spanHeight);
        }
        if (type != 1 || lines == null || lines.isEmpty()) {
            return;
        }
        Font f = heading ? Icons.labelFont : g.getFont();
        g.setFont(f);
        int lh = f.getHeight();
        if (heading) {
            GradientBar.drawGradient(g, x, y, maxWidth, height, Colors.headerColor);
        }
        if (focused && hasContent()) {
            g.setColor(Colors.focusBorder);
            g.drawRect(x, y, maxWidth - 1, height - 1);
        }
        g.setColor(color >= 0 ? color : Colors.textColor);
        int ty = y + 2 + Icons.textOffset;
        for (int i = 0; i < lines.size(); i++) {
            String s = (String) lines.elementAt(i);
            int tx = centered ? x + (maxWidth - f.stringWidth(s)) / 2 : x + padding;
            g.drawString(s, tx, ty, Graphics.TOP | Graphics.LEFT);
            ty += lh;
        }
        if (hasContent()) {
            javax.microedition.lcdui.Image a = expanded ? Icons.chevron : Icons.arrowIcon;
            g.drawImage(a, x + maxWidth - a.getWidth() - 3, y + (height - a.getHeight()) / 2, 0);
        }
    }
}
