/*
 * Full-screen canvas that hosts the live camera video. On the first key press or pointer release,
 * it takes one snapshot on a background thread, then hands control back to CameraCapture to
 * restore the display and show the preview.
 */
package unnamed;

import Main.MORANGE;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.control.VideoControl;

public final class CameraViewfinder extends Canvas {
	
	private final CameraCapture videoCapture;
	private boolean snapshotStarted;
	
	public CameraViewfinder(CameraCapture cap) {
		videoCapture = cap;
	}
	
	/**
	 * Synchronized together with the flag, so repeated input starts only a single snapshot per
	 * viewfinder.
	 */
	private synchronized void startSnapshot() {
		if (snapshotStarted) {
			return; // one snapshot a viewfinder
		}
		snapshotStarted = true;
		Thread snapshot = new Thread() {
			public final void run() {
				byte[] data = null;
				try {
					int[] res = CameraCapture.getResolution();
					String encoding = CameraCapture.buildSnapshotUrl(res[0], res[1]);
					MORANGE.instance.console.logLine(new StringBuffer().append("Cam: ").append(encoding).toString());
					VideoControl videoControl = CameraCapture.getVideoControl(videoCapture);
					data = videoControl.getSnapshot(encoding);
				} catch (Exception e) {
					MORANGE.instance.console.logLine(new StringBuffer().append("Snapshot: ").append(e).toString());
				}
				// The display is restored and the player closed before the preview is built; the
				// preview gets null bytes if the snapshot failed.
				CameraCapture.finishCapture(videoCapture);
				CameraCapture.showPreviewOf(videoCapture, data);
			} };
		snapshot.start();
	}

	public final void keyPressed(int keyCode) {
		startSnapshot();
	}

	public final void pointerReleased(int x, int y) {
		startSnapshot();
	}

	public final void paint(Graphics g) {
		// empty
	}

	public static CameraCapture getCapture(CameraViewfinder canvas) {
		return canvas.videoCapture;
	}
}
