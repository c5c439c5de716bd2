// Part of the media stand-in (see Manager): the phone's camera, "capture://image" or "capture://video". It shows no
// viewfinder; getSnapshot gives a picture made for the run (a little landscape with the time and the snapshot's
// number), of the size and encoding asked ("encoding=jpeg|png[&width=W&height=H]", default 160x120 JPEG).
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

final class CameraPlayer extends StandInPlayer implements VideoControl {
	private static int shots;
	private Object canvas;
	private boolean visible;

	CameraPlayer(String locator) {
		super("image/jpeg", "VideoControl");
	}

	void started() {
	}

	void stopped() {
	}

	public Object initDisplayMode(int mode, Object arg) {
		if (mode != USE_DIRECT_VIDEO || arg == null)
			throw new IllegalArgumentException("only USE_DIRECT_VIDEO on a Canvas");
		canvas = arg;
		return null;
	}

	public void setDisplaySize(int width, int height) throws MediaException {
		if (canvas == null)
			throw new IllegalStateException("initDisplayMode first");
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	private static int param(String type, String name, int dflt) {
		int i = type.indexOf(name + "=");
		if (i < 0)
			return dflt;
		int end = type.indexOf('&', i);
		return Integer.parseInt(type.substring(i + name.length() + 1, end < 0 ? type.length() : end));
	}

	public byte[] getSnapshot(String type) throws MediaException {
		if (getState() != STARTED)
			throw new MediaException("the camera is not started");
		type = type == null ? "encoding=jpeg" : type;
		boolean png = type.indexOf("encoding=png") >= 0;
		if (!png && type.indexOf("encoding=jpeg") < 0)
			throw new MediaException("unsupported encoding: " + type);
		int w = param(type, "width", 160), h = param(type, "height", 120);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		for (int y = 0; y < h; y++) {
			g.setColor(y < h * 2 / 3 ? new Color(90, 150, 255 - 120 * y / h) : new Color(60, 140 - 60 * y / h, 40));
			g.drawLine(0, y, w, y);
		}
		g.setColor(Color.YELLOW);
		g.fillOval(w * 2 / 3, h / 8, w / 6, w / 6);
		g.setColor(Color.WHITE);
		g.drawString(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " #" + (++shots), 4, h - 6);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, png ? "png" : "jpg", out);
		} catch (IOException e) {
			throw new MediaException(e.toString());
		}
		return out.toByteArray();
	}
}
