/*
 * Decides whether camera snapshots work and which encoding to request. The encoding is chosen once
 * from the system's advertised snapshot encodings, with JPEG preferred over PNG. The camera object
 * is made lazily by reflection, and only when the media classes load.
 */
package unnamed;

import Main.MORANGE;

public final class SnapshotSupport {

	public static String snapshotEncoding;

	static {
		// prepare encoding
		String encodingList = System.getProperty("video.snapshot.encodings");
		snapshotEncoding = StringUtils.indexOfIgnoreCase(encodingList, "encoding=jpeg", 0) >= 0 ?
				"encoding=jpeg" : StringUtils.indexOfIgnoreCase(encodingList, "encoding=png", 0) >= 0 ? "encoding=png": null;
	}
	
	// check camera
	private static int supportState = -1;

	/**
	 * Get file extension to capture.
	 * @return @c "jpg" or @c "png"
	 */
	public static String getFileExtension() {
		// Anything but PNG, including no known encoding, maps to jpg.
		return snapshotEncoding == null || snapshotEncoding.equals("encoding=jpeg") ? "jpg" : "png";
	}

	/**
	 * Check if image snapshot is supported.
	 * @return @c true or @c false
	 */
	public static boolean isSnapshotSupported() {
		if (!MORANGE.instance.supportCamera) {
			return false;
		}
		if (supportState == -1) {
			String encodingList = System.getProperty("video.snapshot.encodings");
			// Cached after the first check: 1 means encodings are listed and a camera object
			// exists.
			supportState = StringUtils.isEmpty(encodingList) || getVideoCapture() == null ? 0 : 1;
		}
		return supportState == 1;
	}

	private static Camera videoCapture;
	
	public static synchronized Camera getVideoCapture() {
		if (!MORANGE.instance.supportCamera) {
			return null;
		}
        if (videoCapture == null) {
	        try {
	        	// Loading the media classes by name first makes a device without them fail here.
	        	// Any Throwable leaves the camera null, so a later call tries again.
	        	Class.forName("javax.microedition.media.Manager");
	        	Class.forName("javax.microedition.media.control.VideoControl");
	        	videoCapture = (Camera) Class.forName("unnamed.CameraCapture").newInstance();
	        } catch (Throwable e) {
	            videoCapture = null;
	        }
        }
        return videoCapture;
	}
}
