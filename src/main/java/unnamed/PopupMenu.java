package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The pop-up options menu drawn by the Dispatcher over the current screen.
 * A list of Commands ("-" labels are separators); a MenuCommand with sub-commands
 * opens a SubMenu to its right. Position: the box's bottom edge is at
 * top - 8 + Dispatcher.scrollY (see paintAt).
 */
public class PopupMenu
{
    public Dispatcher owner;
    public Vector items = new Vector();
    /** the open sub-menu (a PopupMenu), or null */
    public Object focusedItem;
    public int left;
    public int top;
    public int width;
    public int height;
    public int selectedIndex = -1;
    public boolean open;
    public boolean scrollable;

    /** first row shown when the menu is taller than the screen */
    private int firstRow;
    /**
     * Rows that fit above the footer; at least 1.
     */
    private int visibleRows;

    public PopupMenu(Dispatcher owner)
    {
        this.owner = owner;
        this.left = 0;
        this.open = true;
    }

    public static int getRowHeight()
    {
        // Four pixels taller than a text line. Text is drawn 2 px below the row top.
        return Icons.lineHeight + 4;
    }

    public synchronized void setItems(Vector commands)
    {
        // Copied into a new Vector, so later changes to the caller's vector do not change the
        // menu.
        items = new Vector();
        if (commands != null) {
            for (int i = 0; i < commands.size(); i++) {
                items.addElement(commands.elementAt(i));
            }
        }
        int w = 0;
        // Room for the sub-menu arrow plus a 4 px gap, added only to items with children.
        int arrow = Icons.arrowIcon.getWidth() + 4;
        for (int i = 0; i < items.size(); i++) {
            Command c = (Command) items.elementAt(i);
            int cw = Icons.font.stringWidth(labelOf(c)) + (MenuCommand.hasChildren(c) ? arrow : 0);
            if (c instanceof MenuCommand && ((MenuCommand) c).icon != null) {
                cw += ((MenuCommand) c).icon.getWidth() + 2;
            }
            w = Math.max(w, cw);
        }
        // Widest label plus 12 px of padding, capped at screen width minus 4. A widest label of
        // 100 px gives 112.
        width = Math.min(w + 12, Screen.screenWidth - 4);
        // Rows that fit between the screen top and the footer, less an 8 px margin. Screen 320,
        // footer 40 and row 20 give (320-40-8)/20 = 13.
        int maxRows = Math.max(1, (Screen.screenHeight - Screen.display.getFooterHeight() - 8) / getRowHeight());
        visibleRows = Math.min(items.size(), maxRows);
        scrollable = items.size() > visibleRows;
        // The extra 4 px is the 2 px padding above and below the rows.
        height = visibleRows * getRowHeight() + 4;
        firstRow = 0;
        // The first non-separator, or -1 when the list is empty or holds only separators.
        selectedIndex = nextSelectable(-1, 1);
    }

    private static String labelOf(Command c)
    {
        String s = c.getLabel();
        return s == null ? "" : s;
    }

    private int nextSelectable(int from, int step)
    {
        int n = items.size();
        for (int k = 1; k <= n; k++) {
            // Wraps at both ends. The second modulo keeps the result non-negative: n=5, from 0,
            // step -1 gives (-1 % 5 + 5) % 5 = 4. With n=0 the loop never runs.
            int i = ((from + step * k) % n + n) % n;
            if (!MenuCommand.isDashSeparator((Command) items.elementAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Top edge of the box on screen. */
    protected final int boxTop()
    {
        // paintAt stores top so that top - 8 + scrollY is the wanted bottom edge, which makes this
        // the box top. The result is then kept above the footer and not above the screen top.
        int y = top - 8 + Dispatcher.scrollY - height;
        if (y + height > Screen.screenHeight - Screen.display.getFooterHeight()) {
            y = Screen.screenHeight - Screen.display.getFooterHeight() - height;
        }
        return Math.max(0, y);
    }

    /** Paints the menu with its bottom edge at y (the root menu: y = top of the soft-key bar). */
    public void paintAt(Graphics g, int y)
    {
        // Inverse of boxTop, so y becomes the bottom edge of the box.
        this.top = y + 8 - Dispatcher.scrollY;
        paintLayout(g);
    }

    public synchronized void paintLayout(Graphics g)
    {
        if (!open) {
            return;
        }
        int rowH = getRowHeight();
        int y0 = boxTop();
        int[] rings = Colors.outline;
        // Ring 0 is the outermost and each later ring is one pixel further in. With two rings,
        // ring 0 spans left-2 to left+width+1.
        for (int i = 0; i < rings.length; i++) {
            g.setColor(rings[i]);
            g.drawRect(left - rings.length + i, y0 - rings.length + i,
                    width + 2 * (rings.length - i) - 1, height + 2 * (rings.length - i) - 1);
        }
        g.setColor(0xFFFFFF);
        g.fillRect(left, y0, width, height);
        g.setFont(Icons.font);
        // firstRow follows the selection during paint so the selected row stays visible.
        if (selectedIndex >= 0) {
            if (selectedIndex < firstRow) {
                firstRow = selectedIndex;
            } else if (selectedIndex >= firstRow + visibleRows) {
                firstRow = selectedIndex - visibleRows + 1;
            }
        }
        // Stays at the box top when nothing is selected. An open sub-menu's bottom edge is placed
        // at the selected row.
        int selY = y0;
        for (int r = 0; r < visibleRows && firstRow + r < items.size(); r++) {
            int i = firstRow + r;
            Command c = (Command) items.elementAt(i);
            int ry = y0 + 2 + r * rowH;
            if (MenuCommand.isDashSeparator(c)) {
                g.setColor(Colors.frame);
                g.drawLine(left + 2, ry + rowH / 2, left + width - 3, ry + rowH / 2);
                continue;
            }
            int color = Colors.textColor;
            if (i == selectedIndex) {
                selY = ry;
                g.setColor(Colors.selectedBackground);
                g.fillRect(left + 1, ry, width - 2, rowH);
                color = 0xFFFFFF;
            }
            int x = left + 4;
            if (c instanceof MenuCommand) {
                Image icon = ((MenuCommand) c).icon;
                if (icon != null) {
                    g.drawImage(icon, x, ry + (rowH - icon.getHeight()) / 2, 0);
                    x += icon.getWidth() + 2;
                }
            }
            g.setColor(color);
            g.drawString(labelOf(c), x, ry + 2 + Icons.textOffset, 0);
            if (MenuCommand.hasChildren(c)) {
                Image a = Icons.arrowIcon;
                g.drawImage(a, left + width - a.getWidth() - 3, ry + (rowH - a.getHeight()) / 2, 0);
            }
        }
        if (scrollable) {
            g.setColor(Colors.frame);
            // Thumb height is proportional to the visible share, at least 4 px. Its offset scales
            // firstRow by the largest possible first row; the max(1, ...) avoids dividing by zero.
            int bh = Math.max(4, height * visibleRows / items.size());
            int by = y0 + (height - bh) * firstRow / Math.max(1, items.size() - visibleRows);
            g.fillRect(left + width - 2, by, 2, bh);
        }
        if (focusedItem instanceof PopupMenu) {
            ((PopupMenu) focusedItem).paintAt(g, selY);
        }
    }

    /** Digit keys 1..9 pick the item with that number. */
    public boolean consumeKey(int keyCode)
    {
        // Key codes are the characters '1'..'9', and separators are not counted. With items A, -,
        // B, key '2' picks B.
        if (keyCode < '1' || keyCode > '9') {
            return false;
        }
        int n = keyCode - '1';
        int k = -1;
        for (int i = 0; i < items.size(); i++) {
            if (!MenuCommand.isDashSeparator((Command) items.elementAt(i)) && ++k == n) {
                selectedIndex = i;
                activate(true);
                return true;
            }
        }
        return false;
    }

    /** Key handling while the menu is open: up/down move, right/fire open or fire, left closes. */
    public boolean handleAction(int keyCode, int gameAction, String keyName)
    {
        if (!open) {
            return false;
        }
        Object child = focusedItem;
        // An open sub-menu gets every key first.
        if (child instanceof PopupMenu && ((PopupMenu) child).open) {
            return ((PopupMenu) child).handleAction(keyCode, gameAction, keyName);
        }
        if (consumeKey(keyCode)) {
            return true;
        }
        switch (gameAction) {
            case 1: // UP
                selectedIndex = nextSelectable(selectedIndex, -1);
                break;
            case 6: // DOWN
                selectedIndex = nextSelectable(selectedIndex, 1);
                break;
            case 5: // RIGHT
                activate(false);
                break;
            case 8: // FIRE
                activate(true);
                break;
            case 2: // LEFT
                closeMenu();
                return true;
            // Other actions are consumed without a repaint.
            default:
                return true;
        }
        owner.repaint();
        return true;
    }

    /** Opens the sub-menu of the selected item, or (fire) sends its command. */
    private void activate(boolean fire)
    {
        if (selectedIndex < 0 || selectedIndex >= items.size()) {
            return;
        }
        Command c = (Command) items.elementAt(selectedIndex);
        // An item with children opens its sub-menu even on fire. For a leaf, the menus close and
        // the owner is told before the command fires.
        if (MenuCommand.hasChildren(c)) {
            focusedItem = new SubMenu(owner, (MenuCommand) c, this);
            owner.repaint();
        } else if (fire) {
            closeChain();
            owner.onMenuClosed();
            owner.fireCommand(c);
        }
    }

    /** Pointer on the menu; returns false when outside every open box. */
    public boolean handlePointer(int x, int y, boolean release)
    {
        if (!open) {
            return false;
        }
        Object child = focusedItem;
        // The sub-menu is tested first because it is drawn over this box.
        if (child instanceof PopupMenu && ((PopupMenu) child).handlePointer(x, y, release)) {
            return true;
        }
        int y0 = boxTop();
        if (x < left || x >= left + width || y < y0 || y >= y0 + height) {
            return false;
        }
        // Row from the pointer offset, less the 2 px top padding, shifted by the scrolled first
        // row.
        int i = firstRow + (y - y0 - 2) / getRowHeight();
        if (i >= 0 && i < items.size() && !MenuCommand.isDashSeparator((Command) items.elementAt(i))) {
            // Moving to another row drops the open sub-menu.
            if (i != selectedIndex) {
                focusedItem = null;
            }
            selectedIndex = i;
            if (release) {
                activate(true);
            }
            owner.repaint();
        }
        return true;
    }

    /** Drops the open sub-menu. */
    public void hide()
    {
        focusedItem = null;
        owner.repaint();
    }

    public void closeMenu()
    {
        open = false;
        focusedItem = null;
        owner.onMenuClosed();
    }

    /** Closes this menu and its sub-menus; false when it was not open. */
    public synchronized boolean closeChain()
    {
        // Only the direct sub-menu is marked closed. Unlike closeMenu, this does not call
        // owner.onMenuClosed.
        if (!open) {
            return false;
        }
        Object child = focusedItem;
        focusedItem = null;
        if (child instanceof PopupMenu) {
            ((PopupMenu) child).open = false;
        }
        open = false;
        return true;
    }
}
