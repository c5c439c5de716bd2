/*
 * Draws the splash and about screen: a centered logo, four about lines read from the About0 to
 * About3 app properties, a gray status line at the bottom and, while loading runs, a scrolling
 * strip image under the logo. Once the connection is ready, any key, a drag end or the Back
 * command leaves the screen. The screen also registers as the "general" settings model and as the
 * handler for "native:" links, passing the rest of such a link to openUrl.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Screen implements CommandListener, StatusListener, StringFilter, Checkable {

	public static SplashScreen instance;

	/**
	 * Entries stay empty strings when the matching property is empty, so four lines are always
	 * drawn.
	 */
	private static String[] aboutLines = new String[] {"", "", "", ""};
	static {
		for (int i = 0; i < aboutLines.length; i++) {
			String s;
			if (!StringUtils.isEmpty(s = MORANGE.instance.getAppProperty("About" + i))) {
				aboutLines[i] = s;
			}
		}
	}

	private Command backCommand;

	public SplashScreen() {
		// Set here as well as in getInstance, so a directly constructed screen also becomes the
		// shared instance.
		instance = this;
		backCommand = new Command(Strings.get("Back"), Command.BACK, 1);
		setCommandListener(this);
		SettingsScreen.getInstance().addModel("general", this, Strings.get("General Settings"));
		ItemListScreen.registerHandler("native", this);
	}

	public final boolean isChecked() {
		return isCurrent();
	}

	public static synchronized SplashScreen getInstance() {
		if (instance == null) {
			instance = new SplashScreen();
		}
		return instance;
	}

	public final Vector getItems() {
		Vector commands = new Vector();
		addCommandSorted(commands, backCommand);
		return commands;
	}

	public final boolean canGoBack() {
		return MORANGE.instance.isConnectionReady();
	}

	private static Image loadingImage;
	private LoadingAnimationTask animationTask;
	private int animationOffset = 0;

	// true stops the loading animation, false starts it
	public final synchronized void setLoadingStopped(boolean stopped) {
		// Stopping cancels and drops the task, frees the image and resets the offset, so a later
		// start begins from the left.
		if (stopped) {
			if (animationTask != null) {
				try {
					animationTask.cancel();
				} catch (Exception e) {
				}
				animationTask = null;
			}
			loadingImage = null;
			animationOffset = 0;
			LoadingAnimator.removePending(this);
		} else {
			try {
				animationOffset = 0;
				loadingImage = Image.createImage("/misc/loading.png");
				animationTask = new LoadingAnimationTask();
				MORANGE.instance.clockTimer.schedule(animationTask, 0, 180);
			} catch (Exception e) {
				// If loading the image or scheduling the task fails, the screen is registered with
				// LoadingAnimator instead, and stopping removes that registration.
				LoadingAnimator.addPending(this);
			}
		}
	}

	private String status;
	private String[] lines = aboutLines;

	public final void setMessage(String message) {
		status = message;
		refreshDisplay();
	}

	public final void onShow() {
		MORANGE.instance.connectionManager.sendRequest(null, 18, 0, new PacketSerializer().setTypeAndPayload((byte) 3, null), null);
	}

	public final void onHide() {
	}

	/**
	 * The key is always consumed, even when the connection is not ready and nothing happens.
	 */
	public final boolean handleKey(int keyCode) {
		if (MORANGE.instance.isConnectionReady()) {
			goBack();
		}
		return true;
	}

	public final void onDragEnd(int x, int y) {
		if (MORANGE.instance.isConnectionReady()) {
			goBack();
		}
	}

	public final void commandAction(Command c, Displayable s) {
		if (c == backCommand) {
			goBack();
		}
	}

	public final void goBack() {
		// Restores the about text before leaving.
		lines = aboutLines;
		super.goBack();
	}

	public final void onBack() {
	}

	public final void log(String s) {
	}

	private static Image getLogo() {
		return Icons.get(Icons.LOGO);
	}

	public final void onClose() {
		new SettingsMenu().show();
	}

	public final boolean matches(String url) {
		if (StringUtils.startsWithIgnoreCase(url, "native:")) {
			try {
				openUrl(url.substring("native:".length()));
				display.currentScreen.update(); // a web page that the link cleared loads again
			} catch (Exception e) {
			}
			// Any "native:" link counts as handled, even if opening it fails.
			return true;
		}
		return false;
	}

	public final int getBackgroundColor() {
		// A negative configured color falls back to white.
		return (Colors.background >= 0) ? Colors.background : 0xFFFFFF;
	}

	public final void paintContent(Graphics g) {
		int width = g.getClipWidth();
		int height = g.getClipHeight();
		Image logo = getLogo();
		int x = (width - logo.getWidth()) / 2;
		// Unless the splash is full screen, four font lines are reserved below the logo when it is
		// centered vertically.
		int y = (height - logo.getHeight() - (MORANGE.instance.fullScreenSplash ? 0 : (fontHeight * 4))) / 2;
		int logoY = y;
		g.drawImage(logo, x, y, Graphics.TOP | Graphics.LEFT);
		g.setColor(Colors.labelColor);
		g.setFont(screenFont);
		y += logo.getHeight() + fontHeight / 2;
		if (lines != null) {
			for (int i = 0; i < lines.length; i++) {
				String message = StringUtils.nullToEmpty(lines[i]);
				g.drawString(message, (width - screenFont.stringWidth(message)) / 2, y, Graphics.TOP | Graphics.LEFT);
				y += fontHeight;
			}
		}
		String message;
		if (!StringUtils.isEmpty(message = status)) {
			x = (width - screenFont.stringWidth(message)) / 2;
			// The status sits on the last font line of the clip, centered horizontally.
			y = height - fontHeight;
			g.setColor(0xCCCCCC);
			g.drawString(message, x, y, 0);
		}
		Image loading;
		if ((loading = loadingImage) != null) {
			x = g.getClipX();
			y = g.getClipY();
			width = g.getClipWidth();
			height = g.getClipHeight();
			// The strip moves by a thirteenth of its width on each paint; for a 130-pixel strip
			// that is 10 pixels, cycling the offset through 0 to 120 and back to 0.
			int offset = loading.getWidth() / 13;
			int left = (screenWidth - loading.getWidth()) / 2 + 2;
			int top = logoY + logo.getHeight() + fontHeight;
			// two copies of the strip scroll side by side inside the clip
			g.setClip(left, top, Math.min(width, loading.getWidth()), loading.getHeight());
			g.drawImage(loading, left - loading.getWidth() + animationOffset, top, 0);
			g.drawImage(loading, left + animationOffset, top, 0);
			// The saved clip is restored so that later painting is not confined to the strip.
			g.setClip(x, y, width, height);
			animationOffset = (animationOffset + offset) % loading.getWidth();
		}
	}

}
