/*
 * Animates a loading spinner for items registered as pending. A single instance, created at class
 * load, runs a thread that sleeps until addPending sets running. It then advances the frame about
 * every 100 ms and repaints, and removing the last pending item stops it. drawLoading, reached
 * through paintFrame, draws the centered spinner only while every pending item reports checked.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingAnimator implements Runnable {

	private static Image loadingImage = Icons.spinner;
	private Vector pending;
	private boolean running;
	private long lastFrameTime;
	private static LoadingAnimator instance;
	
	public static int frameIndex;
	
	static {
		if (instance == null) {
			new LoadingAnimator();
		}
	}
	
	private LoadingAnimator() {
		this.pending = new Vector();
		this.running = false;
		this.lastFrameTime = -1L;
		// The instance is published before its thread starts, so the static methods can use it at
		// once.
		instance = this;
		new Thread(this).start();
	}

	private static void advanceFrame() {
		loadingImage = Icons.spinnerFrames[frameIndex % Icons.spinnerFrames.length];
	}
	
	public static void addPending(Checkable item) {
		synchronized (instance.pending) {
			// An item that is already pending is not added twice.
			if (instance.pending.contains(item)) {
				return;
			}
			instance.pending.addElement(item);
		}
		// Locks the instance, which is the object run waits on, so the wake-up reaches it.
		synchronized (instance) {
			instance.running = true;
			instance.notifyAll();
		}
	}
	
	public static void removePending(Checkable item) {
		synchronized (instance.pending) {
			instance.pending.removeElement(item);
			if (instance.pending.isEmpty()) {
				instance.running = false;
			}
		}
	}
	
	public final void run() {
		while (true) {
			synchronized (this) {
				// wait is skipped when there is already work to do.
				if (!running || pending.isEmpty()) {
					try {
						this.wait();
					} catch (Exception e) {
						// ignore
					}
				}
			}
			while (running) {
				advanceFrame();
				long currentTime = System.currentTimeMillis();
				// If less than 100 ms has passed since the last frame, it sleeps and retries
				// without advancing, so frames change at most about ten times a second.
				if (lastFrameTime >= 0L && (currentTime - lastFrameTime) < 100L) {
					try {
						Thread.sleep(100L);
					} catch (Exception e) {
						// ignore
					}
					continue;
				}
				lastFrameTime = currentTime;
				frameIndex = (frameIndex + 1) % Icons.spinnerFrames.length;
				Screen.display.repaint();
			}
			// One last repaint after running goes false lets the screen draw without the spinner.
			Screen.display.repaint();
		}
	}
	
	public static int getFrameHeight() {
		return Icons.spinnerFrames[frameIndex % Icons.spinnerFrames.length].getHeight() - Screen.display.currentScreen.getTitleHeight();
	}
	
	public static void paintFrame(Graphics g) {
		instance.drawLoading(g);
	}
	
	private void drawLoading(Graphics g) {
		if (!running) {
			return;
		}
		if (!pending.isEmpty()) {
			boolean allChecked = true;
			synchronized (pending) {
				for (int i = 0; i < pending.size(); ++i) {
					if (!((Checkable) pending.elementAt(i)).isChecked()) {
						allChecked = false;
						break;
					}
				}
			}
			if (allChecked) {
				int titleHeight = Screen.display.currentScreen.getTitleHeight();
				// Centers the background: a 240 wide screen with a 100 wide image gives x 70. Both
				// images are then lifted by the title height.
				int bgX = (Screen.screenWidth - Icons.background.getWidth()) / 2;
				int bgY = (Screen.screenHeight - Icons.background.getHeight()) / 2;
				g.drawImage(Icons.background, bgX, bgY - titleHeight, 0);
				g.drawImage(loadingImage, (Screen.screenWidth - loadingImage.getWidth()) / 2, (Screen.screenHeight - loadingImage.getHeight()) / 2 - titleHeight, 0);
			}
		}
	}
}
