package unnamed;

/**
 * Gets a picture for a receiver: from the camera when the phone has one,
 * else a picture file chosen from the phone's memory.
 */
public final class SnapshotService {

	/**
	 * File name endings passed to the file chooser.
	 */
	private static final String[] PICTURE_FILES = {".jpg", ".jpeg", ".png", ".gif"};

	/**
	 * Tells whether a picture can be got at all (camera or phone files).
	 */
	public static boolean isAvailable() {
		return SnapshotSupport.isSnapshotSupported() || FileConnectionProvider.getProvider() != null;
	}

	/**
	 * Takes a photo with the camera, or lets the user pick a picture file.
	 * The picture goes to receiver.onCaptured (camera) or receiver.writeBytes (file).
	 */
	public static void takeSnapshot(CaptureListener receiver) {
		// The camera takes priority even when phone files are also available.
		if (SnapshotSupport.isSnapshotSupported()) {
			SnapshotSupport.getVideoCapture().takePicture(receiver);
			return;
		}
		LocalFileChooser files = FileConnectionProvider.getProvider();
		if (files != null) {
			files.chooseFile(receiver, PICTURE_FILES);
			return;
		}
		// Neither a camera nor a file provider is present.
		Screen.display.currentScreen.showWithFlags(Strings.get("Your device does not support this function."), 1);
	}
}
