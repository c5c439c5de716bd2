package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * The application's one Canvas (Screen.display). It paints the current Screen
 * (body, overlay, search bar, loading spinner, soft-key bar, options menu, dialog panel),
 * routes keys (through a KeyRepeater thread), pointer events and soft keys to it,
 * and switches screens. It sets Screen.screenWidth/screenHeight.
 *
 * Soft keys: left = "Options" (the screen's menu), centre = the screen's getSoftLabel()/handleSelect(),
 * right = the screen's getFooter()/isInteractive(), else "Back" (goBack()).
 */
public class Dispatcher extends Canvas
{
    /**
     * Soft-key codes. A second pair, -21/-22, is accepted as well.
     */
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;
    private static final int SOFT_LEFT_ALT = -21;
    private static final int SOFT_RIGHT_ALT = -22;

    /** The screen being shown. */
    public Screen currentScreen;
    /** The root (home) screen that Back returns to when nothing else is known. */
    private static Screen root;

    /** Vertical shift of the menu layer. */
    public static int scrollY = 0;

    /** True while a menu is drawn over the screen (the list must not reuse its buffer). */
    public boolean paintSuspended;

    PopupMenu menu;
    private SearchField searchField;
    private KeyRepeater repeater;
    private int busyCount;
    private final Object panelLock = new Object();

    public Dispatcher()
    {
        // Full-screen mode is required because this canvas draws its own soft-key bar. The size is
        // read again in paint and sizeChanged, since it can change after this call.
        setFullScreenMode(true);
        Screen.screenWidth = getWidth();
        Screen.screenHeight = getHeight();
        repeater = new KeyRepeater(this);
    }

    /** Sets the root screen (the home page). */
    public static void bind(Screen rootScreen)
    {
        root = rootScreen;
    }

    /** The root screen (falls back to the current one). */
    public Screen getRootScreen()
    {
        // With the fallback the current screen counts as root, so it shows no Back label.
        return root != null ? root : currentScreen;
    }

    /**
     * Makes s the current screen. Mode 0 = plain (from another Displayable),
     * 1 = forward, 2 = back.
     */
    public void navigateTo(Screen s, int mode)
    {
        if (s == null) {
            return;
        }
        Screen old = currentScreen;
        // The search bar is closed while currentScreen is still the old screen, so its filter
        // reset goes to the screen being left.
        closeMenu();
        if (searchField != null && old != s) {
            closeSearchBar();
        }
        currentScreen = s;
        if (old != null && old != s) {
            // This is called on the screen being left, after currentScreen already points to s.
            old.onResume();
        }
        s.update();
        if (mode == 1 && old != s && s instanceof ItemListScreen) {
            ((ItemListScreen) s).slideIn();
        }
        synchronized (ItemListScreen.paintLock) {
            ItemListScreen.skipRepaint = true;
        }
        repaint();
    }

    /** Height of the bottom soft-key bar. */
    public int getFooterHeight()
    {
        // For example, a 16-pixel font gives a 20-pixel bar.
        return Icons.font.getHeight() + 4;
    }

    public boolean isBuffered()
    {
        return false;
    }

    /** Canvas shown and sized, with a screen on it. */
    public boolean isReady()
    {
        return isShown() && Screen.screenHeight > 0 && currentScreen != null;
    }

    /** Busy indicator for pages loading in the background. */
    public synchronized void setBusy(boolean busy)
    {
        // This is a counter, not a flag. Extra false calls clamp at 0, so a later true still shows
        // the indicator.
        busyCount += busy ? 1 : -1;
        if (busyCount < 0) {
            busyCount = 0;
        }
        repaint();
    }

    public void beginPanelUpdate()
    {
        synchronized (panelLock) {
            paintSuspended = true;
        }
    }

    public void endPanelUpdate()
    {
        synchronized (panelLock) {
            // Painting stays suspended while a menu is open.
            paintSuspended = menu != null;
        }
        synchronized (ItemListScreen.paintLock) {
            ItemListScreen.skipRepaint = true;
        }
    }

    /* ---------------- search bar ---------------- */

    /** Opens the type-to-filter bar on the current screen. */
    public void openSearchBar()
    {
        // Opening the bar again keeps the existing field and its text.
        if (searchField == null) {
            searchField = new SearchField(null);
        }
        repaint();
    }

    public boolean isSearchBarShown()
    {
        return searchField != null;
    }

    /** Closes the search bar and clears the filter. */
    public void closeSearchBar()
    {
        SearchField f = searchField;
        searchField = null;
        if (f != null) {
            f.cancel();
            Screen cur = currentScreen;
            if (cur != null) {
                cur.onTextChanged("");
            }
        }
        repaint();
    }

    /* ---------------- menu ---------------- */

    private void openMenu(Vector commands)
    {
        PopupMenu m = new PopupMenu(this);
        m.setItems(commands);
        menu = m;
        paintSuspended = true;
        repaint();
    }

    private void closeMenu()
    {
        PopupMenu m = menu;
        menu = null;
        paintSuspended = false;
        if (m != null) {
            m.closeChain();
            synchronized (ItemListScreen.paintLock) {
                ItemListScreen.skipRepaint = true;
            }
            repaint();
        }
    }

    /** A menu closed: drop the root menu when it is no longer open, repaint. */
    public void onMenuClosed()
    {
        PopupMenu m = menu;
        // Only the root menu's own closing drops it. A closing submenu keeps the chain.
        if (m != null && !m.open) {
            menu = null;
            paintSuspended = false;
        }
        synchronized (ItemListScreen.paintLock) {
            ItemListScreen.skipRepaint = true;
        }
        repaint();
    }

    /** Sends a command chosen in the menu to the current screen's listener. */
    public void fireCommand(Command c)
    {
        Screen cur = currentScreen;
        if (cur == null || c == null) {
            return;
        }
        CommandListener l = cur.getCommandListener();
        if (l != null) {
            l.commandAction(c, this);
        }
        repaint();
    }

    private boolean hasMenu(Screen cur)
    {
        Vector v = cur.getMenuItems();
        return v != null && !v.isEmpty();
    }

    /* ---------------- soft keys ---------------- */

    private String leftLabel(Screen cur)
    {
        if (menu != null || cur.hasPanel()) {
            return Strings.get("Select");
        }
        return hasMenu(cur) ? Strings.get("Options") : null;
    }

    private String rightLabel(Screen cur)
    {
        if (menu != null) {
            return Strings.get("Cancel");
        }
        if (cur.hasPanel()) {
            return null;
        }
        String s = cur.getFooter();
        if (s != null) {
            return s;
        }
        // The Back label appears only off the root screen, and only when the screen allows going
        // back.
        return cur != getRootScreen() && cur.canGoBack() ? Strings.get("Back") : null;
    }

    private void leftSoftKey(Screen cur)
    {
        if (menu != null) {
            // Inside a menu the left key acts as FIRE with key code 0.
            menu.handleAction(0, FIRE, null);
        } else if (cur.hasPanel()) {
            // A panel gets FIRE's key code here, and the raw SOFT_RIGHT code from the right key,
            // whichever physical key was pressed.
            cur.onKeyPressed(getKeyCode(FIRE));
        } else if (hasMenu(cur)) {
            openMenu(cur.getMenuItems());
        } else if (cur.getSoftLabel() != null) {
            cur.handleSelect();
        }
    }

    private void rightSoftKey(Screen cur)
    {
        if (menu != null) {
            closeMenu();
        } else if (cur.hasPanel()) {
            cur.onKeyPressed(SOFT_RIGHT);
        } else if (cur.getFooter() != null) {
            // With a footer label the right key calls isInteractive() and ignores its result.
            cur.isInteractive();
        } else if (cur != getRootScreen() && cur.canGoBack()) {
            cur.goBack();
        }
        repaint();
    }

    private void paintSoftKeys(Graphics g, Screen cur)
    {
        int h = getFooterHeight();
        int w = Screen.screenWidth;
        int y = Screen.screenHeight - h;
        GradientBar.drawGradient(g, 0, y, w, h, Colors.headerColor);
        g.setColor(0x888888);
        g.drawLine(0, y, w, y);
        g.setFont(Icons.font);
        g.setColor(Colors.textColor);
        int ty = y + 2 + Icons.textOffset;
        String s = leftLabel(cur);
        if (s != null) {
            g.drawString(s, 3, ty, Graphics.TOP | Graphics.LEFT);
        }
        s = menu == null && !cur.hasPanel() ? cur.getSoftLabel() : null;
        if (s != null) {
            g.drawString(s, w / 2, ty, Graphics.TOP | Graphics.HCENTER);
        }
        s = rightLabel(cur);
        if (s != null) {
            g.drawString(s, w - 3, ty, Graphics.TOP | Graphics.RIGHT);
        }
        if (busyCount > 0) {
            g.setColor(Colors.focusBorder);
            // Three 3-pixel marks 5 pixels apart are drawn around the centre, and the filled one
            // cycles with the frame. For example, w=240 gives x=113, 118 and 123.
            int d = LoadingAnimator.frameIndex % 3;
            for (int i = 0; i < 3; i++) {
                if (i == d) {
                    g.fillRect(w / 2 - 7 + i * 5, y + h - 4, 3, 3);
                } else {
                    g.drawRect(w / 2 - 7 + i * 5, y + h - 4, 2, 2);
                }
            }
        }
    }

    /* ---------------- Canvas ---------------- */

    protected void paint(Graphics g)
    {
        // The size is refreshed on every paint, since the canvas size can change at any time.
        Screen.screenWidth = getWidth();
        Screen.screenHeight = getHeight();
        Screen cur = currentScreen;
        int w = Screen.screenWidth;
        int h = Screen.screenHeight;
        // The clip is reset after each layer because any layer may narrow it.
        g.setClip(0, 0, w, h);
        if (cur == null) {
            g.setColor(Colors.background);
            g.fillRect(0, 0, w, h);
            return;
        }
        try {
            cur.paintBackground(g);
            g.setClip(0, 0, w, h);
            cur.paintOverlay(g);
            g.setClip(0, 0, w, h);
            SearchField f = searchField;
            if (f != null) {
                f.drawSearchBar(g);
                g.setClip(0, 0, w, h);
            }
            LoadingAnimator.paintFrame(g);
            int footer = getFooterHeight();
            Dialog panel = cur.panel;
            if (panel != null) {
                // The panel's clip ends at the top of the soft-key bar.
                g.setClip(0, 0, w, h - footer);
                panel.paint(g);
                g.setClip(0, 0, w, h);
            }
            paintSoftKeys(g, cur);
            PopupMenu m = menu;
            if (m != null) {
                // The menu is drawn last, above everything, anchored at the top of the soft-key
                // bar.
                m.paintAt(g, h - footer);
            }
        } catch (Throwable e) {
            // Paint errors are logged rather than thrown; the frame may be left half drawn.
            if (getConsole() != null) {
                getConsole().logLine("paint: " + e);
            }
        }
    }

    private static DebugScreen getConsole()
    {
        // Null until MORANGE.instance exists, e.g. during early painting.
        return Main.MORANGE.instance == null ? null : Main.MORANGE.instance.console;
    }

    protected void sizeChanged(int w, int h)
    {
        Screen.screenWidth = w;
        Screen.screenHeight = h;
        // The visible height is recomputed before the screen is told about the change.
        ItemListScreen.computeVisibleHeight();
        Screen cur = currentScreen;
        if (cur != null) {
            cur.onLeave();
        }
        repaint();
    }

    protected void showNotify()
    {
        // Every time the canvas is shown is treated as a resize.
        sizeChanged(getWidth(), getHeight());
    }

    protected void keyPressed(int keyCode)
    {
        // Presses and releases go through the KeyRepeater, which handles repeats.
        repeater.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode)
    {
        repeater.keyReleased(keyCode);
    }

    /** Routes one key: menu, soft keys, '#', search bar, '*' (debug console), then the screen. */
    public void dispatchKey(int keyCode)
    {
        Screen cur = currentScreen;
        if (cur == null) {
            return;
        }
        int action = 0;
        try {
            // getGameAction throws for codes that are not valid keys, such as some soft-key codes.
            // The action then stays 0.
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        // Soft keys are checked before the menu, so they work while it is open. Every other key
        // goes to the menu.
        if (keyCode == SOFT_LEFT || keyCode == SOFT_LEFT_ALT) {
            leftSoftKey(cur);
            repaint();
            return;
        }
        if (keyCode == SOFT_RIGHT || keyCode == SOFT_RIGHT_ALT) {
            rightSoftKey(cur);
            // rightSoftKey repaints by itself.
            return;
        }
        PopupMenu m = menu;
        if (m != null) {
            String name = null;
            try {
                name = getKeyName(keyCode);
            } catch (Exception e) {
            }
            m.handleAction(keyCode, action, name);
            repaint();
            return;
        }
        if (TitleBarIcons.handleKey(keyCode)) {
            repaint();
            return;
        }
        SearchField f = searchField;
        // The search bar gets keys only without a panel. Keys it declines fall through to the
        // screen.
        if (f != null && !cur.hasPanel()) {
            if (f.handleKey(keyCode, action)) {
                repaint();
                return;
            }
        }
        DebugScreen console = getConsole();
        // '*' works only in debug mode. On the console it selects tab 1; elsewhere it selects tab
        // 0.
        if (keyCode == '*' && console != null && Main.MORANGE.instance.debug) {
            // the JAD's DEBUG=1: '*' shows the debug console, and on it the custom log
            console.selectTab(cur == console ? 1 : 0);
            return;
        }
        // FIRE from '5' is excluded so the digit reaches onKeyPressed. Otherwise the screen's
        // handleKey comes first, and handleSelect runs only if it declines.
        if (action == FIRE && !cur.hasPanel() && cur.getSoftLabel() != null && keyCode != '5') {
            if (!cur.handleKey(keyCode)) {
                cur.handleSelect();
            }
        } else {
            cur.onKeyPressed(keyCode);
        }
        repaint();
    }

    protected void pointerPressed(int x, int y)
    {
        Screen cur = currentScreen;
        if (cur == null) {
            return;
        }
        // Presses on the soft-key bar do nothing; the bar acts on release.
        int footerTop = Screen.screenHeight - getFooterHeight();
        PopupMenu m = menu;
        if (m != null) {
            // A press above the bar that the menu does not take closes the menu.
            if (y < footerTop && !m.handlePointer(x, y, false)) {
                closeMenu();
            }
            repaint();
            return;
        }
        if (y >= footerTop) {
            return;
        }
        SearchField f = searchField; // drawn over the title strip: it takes the tap first
        // The field gets y measured from below the title strip.
        if (f != null && f.onPointerPressed(x, y - TitleBarIcons.getHeight())) {
            repaint();
            return;
        }
        if (TitleBarIcons.handleTouch(x, y)) {
            repaint();
            return;
        }
        cur.onPointerPressed(x, panelY(cur, y));
        repaint();
    }

    /**
     * The panel is painted above the soft-key bar (its clip ends there) but hit-tests against the
     * whole screen height: a pointer y on a screen with a panel is shifted by the bar's height.
     */
    private int panelY(Screen cur, int y)
    {
        // For example, with a 20-pixel bar a tap at y=100 is passed as 120.
        return cur.hasPanel() ? y + getFooterHeight() : y;
    }

    protected void pointerDragged(int x, int y)
    {
        Screen cur = currentScreen;
        // Drags are ignored while a menu is open or over the soft-key bar.
        if (cur == null || menu != null || y >= Screen.screenHeight - getFooterHeight()) {
            return;
        }
        cur.onPointerDragged(x, panelY(cur, y));
    }

    protected void pointerReleased(int x, int y)
    {
        Screen cur = currentScreen;
        if (cur == null) {
            return;
        }
        int footerTop = Screen.screenHeight - getFooterHeight();
        PopupMenu m = menu;
        if (y >= footerTop) {
            // a tap on the soft-key bar: left, centre or right third
            int w = Screen.screenWidth;
            // For example, with w=240: x<80 is the left key, x>=160 the right key, and the rest is
            // centre.
            if (x < w / 3) {
                leftSoftKey(cur);
            } else if (x >= w - w / 3) {
                rightSoftKey(cur);
            } else if (m == null && !cur.hasPanel() && cur.getSoftLabel() != null) {
                cur.handleSelect();
            }
            repaint();
            return;
        }
        if (m != null) {
            // true marks a release, unlike the press handling in pointerPressed.
            m.handlePointer(x, y, true);
            repaint();
            return;
        }
        cur.onPointerReleased(x, panelY(cur, y));
        repaint();
    }
}
