/*
 * Splash screen that draws the logo centred with the app name under it. A key or a tap leaves it,
 * or a key opens the login form when the connection manager is idle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScreen extends Screen {

    public static LogoScreen instance;
    private int gap = 5;

    private LogoScreen() {
        instance = this;
    }

    public static synchronized LogoScreen getInstance() {
        if (instance == null) {
            new LogoScreen();
        }
        return LogoScreen.instance;
    }

    public final boolean handleKey(int key) {
        if (Main.MORANGE.instance.connectionManager.isIdle()) { // not logged in: the login form, as mohomepage:ShowLogin
            Main.MORANGE.showLoginForm(null, null);
            return true;
        }
        this.goBack();
        return true;
    }

    public final void onPointerReleased(int x, int y) {
        this.goBack();
    }

    public final void paintContent(Graphics g) {
        int pw = g.getClipWidth();
        int ph = g.getClipHeight();
        Image logo = Icons.get(Icons.LOGO);
        int logoHeight = logo.getHeight();
        int x = (pw - logo.getWidth()) / 2;
        // The logo is lifted by one font height plus the gap so that logo and name sit around the
        // centre; with a 320-pixel clip, a 50-pixel logo and a 16-pixel font, y is 114. Anchor 20
        // is TOP|LEFT.
        int y = (ph - logoHeight) / 2 - this.fontHeight - this.gap;
        g.drawImage(logo, x, y, 20);
        g.setColor(0xCCCCCC);
        g.setFont(this.screenFont);
        String name = Strings.midletName;
        g.drawString(name, (pw - this.screenFont.stringWidth(name)) / 2, y + logoHeight + this.gap, 20);
    }

    /**
     * A negative Colors.background falls back to white.
     */
    public final int getBackgroundColor() {
        if (Colors.background >= 0) {
            return Colors.background;
        }
        return 0xFFFFFF;
    }
}
