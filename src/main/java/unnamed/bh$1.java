package unnamed;

import Main.MORANGE;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.control.VideoControl;

public final class bh$1 extends Canvas {
	
	private final bh videoCapture;
	private boolean snapshotStarted;
	
	public bh$1(bh cap) {
		videoCapture = cap;
	}
	
	private synchronized void startSnapshot() {
		if (snapshotStarted) {
			return; // one snapshot a viewfinder
		}
		snapshotStarted = true;
		Thread snapshot = new Thread() {
			public final void run() {
				byte[] data = null;
				try {
					int[] res = bh.getResolution();
					String encoding = bh.buildSnapshotUrl(res[0], res[1]);
					MORANGE.instance.console.logLine(new StringBuffer().append("Cam: ").append(encoding).toString());
					VideoControl videoControl = bh.getVideoControl(videoCapture);
					data = videoControl.getSnapshot(encoding);
				} catch (Exception e) {
					MORANGE.instance.console.logLine(new StringBuffer().append("Snapshot: ").append(e).toString());
				}
				bh.finishCapture(videoCapture);
				bh.showPreviewOf(videoCapture, data);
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

	public static bh getCapture(bh$1 canvas) {
		return canvas.videoCapture;
	}
}
