/*
 * Keeps a shared list of registered FrameSource handlers and draws their images in the title bar,
 * with kind 1 icons packed from the left and kind 2 icons from the right. One layout pass serves
 * both painting and touch hit-testing, so what is drawn and what can be touched stay in step.
 * Touching an icon, or pressing '#' for the first active handler, refreshes the current screen and
 * calls openNews. Touching elsewhere in the top strip opens the home interface instead. Every
 * access to the list is synchronized on the list itself.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleBarIcons {

    /**
     * Registration order is also the drawing order on each side.
     */
    private final static Vector handlers = new Vector();
    private final static Font font = Icons.font;
    
    private final static int fontHeight = font.getHeight();
    
    /**
     * Always returns 0, whatever the handlers or the font.
     */
    public final static int getHeight() {
        return 0;
    }

    /**
     * Icons are checked first, so a touch on an icon inside the top strip opens that handler's
     * news rather than the home interface.
     */
    public final static boolean handleTouch(final int x, final int y) {
        FrameSource h;
        if ((h = processFrames(null, x, y)) != null) {
            ItemListScreen.refreshCurrentScreen();
            h.openNews();
            return true;
        } else if (ArrayUtil.contains(x, y, 0, 0, Screen.screenWidth, fontHeight)) {
            MORANGE.showHomeInterface();
            return true;
        }

        return false;        
    }
    
    /**
     * Returns true for '#' even when no handler is active; only the first active handler, in
     * registration order, is opened.
     */
    public final static boolean handleKey(final int itemID) {
        // 35 is the '#' key
        if (itemID == 35) {
            synchronized (handlers) {
                for (int i = 0; i < handlers.size(); ++i) {
                    final FrameSource h = (FrameSource)handlers.elementAt(i);
                    if (h.isActive()) {
                        ItemListScreen.refreshCurrentScreen();
                        h.openNews();
                        break;
                    }
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Duplicates are ignored, so a handler is listed once however often it registers.
     */
    public final static void register(final FrameSource handler) {
        synchronized (handlers) {
            if (handlers.contains(handler) == false) {
                handlers.addElement(handler);
            }
        }
    }

    /**
     * Holds the class monitor as well as the list's; removing a handler that is not registered
     * does nothing.
     */
    public final synchronized static void unregister(final FrameSource handler) {
        synchronized (handlers) {
            handlers.removeElement(handler);
        }
    }

    // Draws the icons (when g is set) and returns the one containing (x, y), if any
    private final static FrameSource processFrames(final Graphics g, final int x, final int y) {
        synchronized (handlers) {
            FrameSource captured = null;
            // Left icons start at x = 16 and right icons end at screenWidth - 16, each followed by
            // a 1-pixel gap. For example, two 20-pixel kind-1 icons sit at x = 16 and x = 37.
            int leftX = 16;
            int rightX = Screen.screenWidth - 16;
            
            for (int i = 0; i < handlers.size(); ++i) {
                final FrameSource f = (FrameSource)handlers.elementAt(i);
                final Image image = f.getImage();

                if (image != null) {
                    // Centres the image vertically within the current screen's title height, never
                    // above 0: a title of 30 and an image of 20 give y = 5.
                    final int startY = Math.max(0, (Screen.display.currentScreen.getTitleHeight() - image.getHeight()) / 2);
                    if (f.getKind() == 1) {
                        if (g != null) {
                            g.drawImage(image, leftX, startY, 0);
                        }

                        // The hit box starts at y = 0 and is the image's height, not offset by
                        // startY. Handlers of any kind other than 1 or 2 are neither drawn nor
                        // moved past, and when several icons contain the point the last one in the
                        // list wins.
                        if (ArrayUtil.contains(x, y, leftX, 0, image.getWidth(), image.getHeight())) {
                            captured = f;
                        }
                        
                        leftX += image.getWidth() + 1;
                        
                    } else if (f.getKind() == 2) {
                        if (g != null) {
                            g.drawImage(image, rightX - image.getWidth(), startY, 0);
                        }

                        if (ArrayUtil.contains(x, y, rightX - image.getWidth(), 0, image.getWidth(), image.getHeight())) {
                            captured = f;
                        }
                        
                        rightX -= (image.getWidth() + 1);
                    }
                }
            }
            return captured;
        }
    }

    /**
     * Passes -1, -1 as the point and discards the returned handler.
     */
    public final static void paint(final Graphics g) {
        processFrames(g, -1, -1);
    }
}
