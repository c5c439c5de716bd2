/*
 * Drives photo capture through the mobile media API. takePicture opens a camera player, binds its
 * video to a full-screen CameraViewfinder and shows it, remembering the previous display and the
 * listener. The viewfinder later takes the snapshot on its own thread and calls back through the
 * static bridges here to restore the display, close the player and build a preview screen. From
 * the preview, using the photo hands the raw bytes and the decoded image to the listener, while
 * discarding just leaves. The snapshot size comes from a persisted index into a resolution table,
 * where index 0 requests no explicit size.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraCapture implements Camera, CommandListener {
	
	/**
	 * Width and height pairs. Entry 0, {-1, -1}, makes the snapshot request carry no size; the
	 * rest list portrait sizes, then landscape ones.
	 */
	public static final int[][] RESOLUTIONS =
		new int[][]
		{{-1, -1},
		{120, 160}, {240, 320}, {288, 352}, {480, 640},
		{160, 120}, {320, 240}, {352, 288}, {640, 480}};
	/**
	 * Starts at -1 so findResolution loads the stored choice on first use; the value is shared by
	 * every instance.
	 */
	public static int resolutionIndex;
	
	private Command usePhotoCommand;
	private Command discardCommand;
	
	private static String resolutionText;
	
	private Displayable previousDisplay;
	private VideoControl videoControl;
	private Player player;
	private CaptureListener callback;
	
	public byte[] imageData;
	public Image capturedImage;
	public ItemListScreen previewForm;
	
	static {
		resolutionIndex = -1;
	}
	
	public CameraCapture() {
		// Type 1 is Command.SCREEN and type 2 is Command.BACK; commandAction tells the two
		// commands apart by identity.
		usePhotoCommand = new Command(Strings.get("Use photo"), 1, 0);
		discardCommand = new Command(Strings.get("Discard"), 2, 1);
		updateResolutionText();
	}

	public static void updateResolutionText() {
		int[] res = findResolution();
		// Example: index 3 gives {288, 352} and the text 288x352, while index 0 gives an empty
		// string.
		resolutionText = res[0] >= 0 && res[1] >= 0 ? new StringBuffer().append(res[0]).append("x").append(res[1]).toString() : "";
	}
	
	/**
	 * The size is appended only when both sides are positive. With JPEG chosen, 240 by 320 gives
	 * encoding=jpeg&width=240&height=320; otherwise the encoding alone is used.
	 */
	public static String buildSnapshotUrl(int width, int height) {
		if (width > 0 && height > 0) {
			return new StringBuffer().append(SnapshotSupport.snapshotEncoding).append("&width=").append(width).append("&height=").append(height).toString();
		}
		return SnapshotSupport.snapshotEncoding;
	}
	
	public static Player createPlayer(String params) {
		Player p = null;
        try {
	        p = Manager.createPlayer(new StringBuffer().append("capture://image")
	        		.append(StringUtils.isEmpty(params) ? "" : new StringBuffer().append("?").append(params).toString()).toString());
        } catch (Exception e) {
        	// try video format
	        try {
	        	p = Manager.createPlayer(new StringBuffer().append("capture://video")
	        			.append(StringUtils.isEmpty(params) ? "" : new StringBuffer().append("?").append(params).toString()).toString());
	        } catch (Exception e2) {
	        	// no video available
	        }
        }
        return p;
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == discardCommand) {
			previewForm.goBack();
			return;
		}

		if (c == usePhotoCommand) {
			ItemListScreen picView = null;
			// The screen the preview returns to has its busy flag cleared before leaving. The flag
			// is set again only after the listener has received the photo.
			if (previewForm.returnTo instanceof ItemListScreen) {
				picView = (ItemListScreen) previewForm.returnTo;
				picView.setBusy(false);
			}
			previewForm.goBack();
			callback.onCaptured(imageData, capturedImage);
			if (picView != null) {
				picView.setBusy(true);
			}
		}
	}
	
	private void showPreview(byte[] data) {
		this.imageData = data;
		// A null or undecodable capture gives a null image, which shows an error and builds no
		// preview.
		capturedImage = this.imageData == null ? null : ImageCodec.decode(this.imageData, 0, this.imageData.length);
		if (capturedImage == null) {
			Screen.display.currentScreen.showWithFlags(Strings.get("Cannot capture the picture."), 1);
			return;
		}
		Vector menu = new Vector();
		menu.addElement(usePhotoCommand);
		menu.addElement(discardCommand);
		previewForm = new ItemListScreen();
		previewForm.setCommandListener(this);
		previewForm.setTitle(Strings.get("Preview"));
		previewForm.menuCommands = menu;
		TextBlock titleArea = new TextBlock(previewForm, "", -1, true, (byte) 1);
		previewForm.addItem(titleArea.setCentered(true));
		// The image is scaled against the viewport width minus 12.
		previewForm.addItem(new ImageWidget(previewForm, ArrayUtil.scaleImage(capturedImage, ItemListScreen.getViewportWidth() - 12)));
		previewForm.addHeaderItem();
		// information
		previewForm.addTextItem(new StringBuffer().append(Strings.get("Dimension")).append(": ")
				.append(capturedImage.getWidth()).append("x").append(capturedImage.getHeight()).toString());
		int dataSize = this.imageData == null ? 0 : this.imageData.length;
		previewForm.addTextItem(new StringBuffer().append(Strings.get("Data Size")).append(": ").append(dataSize).append(" ").append(Strings.get("Bytes")).toString());
		// buttons
		previewForm.addItem(new MenuItem(previewForm, usePhotoCommand, 1));
		previewForm.addItem(new MenuItem(previewForm, discardCommand, 10));
		TextBlock helpArea = new TextBlock(previewForm, "", -1, true, (byte) 2);
		previewForm.addItem(helpArea);
		previewForm.show();
	}
	
	/**
	 * Runs on the snapshot thread. It returns the display to the screen saved by takePicture and
	 * polls every 200 ms until that screen is current. It then stops and closes the player and
	 * drops the capture state, so a later takePicture starts fresh.
	 */
	private void restoreDisplay() {
		MORANGE.instance.display.setCurrent(previousDisplay);
		while (MORANGE.instance.display.getCurrent() != previousDisplay) {
			try {
				Thread.sleep(200);
			} catch (Exception e) {
				// ignored
			}
		}
		if (player != null) {
			// A failing stop is ignored so that close still runs.
			try {
				player.stop();
			} catch (Exception e) {
				// ignore
			}
			player.close();
		}
		previousDisplay = null;
		videoControl = null;
		player = null;
	}
	
	private Canvas createCanvas() {
		Canvas c = new CameraViewfinder(this);
		c.setFullScreenMode(true);
		return c;
	}
	
	/**
	 * A negative stored value leaves the index negative, so the config is read again next time and
	 * entry 0 is used; an index past the table also falls back to entry 0.
	 */
	private static int[] findResolution() {
		if (resolutionIndex < 0) {
			resolutionIndex = Integer.parseInt(ConfigStore.loadConfigWithDefault("CAM_DEFAULT_RESOLUTION", "0"));
		}
		if (resolutionIndex >= 0 && resolutionIndex < RESOLUTIONS.length) {
			return RESOLUTIONS[resolutionIndex];
		}
		return RESOLUTIONS[0];
	}

	public final void chooseResolution() {
		ResolutionForm dialog = new ResolutionForm();
		dialog.show();
	}

	public final String getResolutionText() {
		return resolutionText;
	}

	/**
	 * Returns true once the viewfinder is live; the photo arrives later through the listener. On
	 * any failure it closes a created player, shows an error and returns false.
	 */
	public final boolean takePicture(CaptureListener callback) {
		try {
			this.callback = callback;
			this.previousDisplay = MORANGE.instance.display.getCurrent();
			this.player = createPlayer(null);
			if (player == null) {
				throw new Exception("Cannot initialize player.");
			}
			// The player has to be realized before getControl can return its VideoControl.
			player.realize();
			videoControl = (VideoControl) player.getControl("VideoControl");
			if (videoControl == null) {
				throw new Exception("VideoControl not initialized.");
			}
			Canvas c = createCanvas();
			// Video is drawn straight onto the viewfinder canvas and sized to fill it before the
			// player starts and the canvas is shown.
			videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, c);
			videoControl.setDisplaySize(c.getWidth(), c.getHeight());
			player.start();
			MORANGE.instance.display.setCurrent(c);
			videoControl.setVisible(true);
			return true;
		} catch (Exception e) {
			MORANGE.instance.console.logLine(new StringBuffer().append("VideoCapture not supported: ").append(e).toString());
			if (player != null) {
				player.close();
			}
			videoControl = null;
			player = null;
		}
		Screen.display.currentScreen.showWithFlags(Strings.get("Cannot capture the picture."), 1);
		this.callback = null;
		return false; // videoCapture not supported
	}
	
    public static int[] getResolution() {
    	return findResolution();
    	}

    /**
     * Static bridges like this one let CameraViewfinder reach the private state and steps of a
     * given capture.
     */
    public static VideoControl getVideoControl(CameraCapture cap) {
    	return cap.videoControl;
    	}
	
    public static void finishCapture(CameraCapture cap) {
    	cap.restoreDisplay();
	}
    
	public static void showPreviewOf(CameraCapture cap, byte[] imageData) {
		cap.showPreview(imageData);
	}
}
