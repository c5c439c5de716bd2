package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Receives a picture: from the camera (onCaptured, with the decoded image) or,
 * through ByteArrayStore.writeBytes(name, data), a picture file picked from the phone.
 */
public interface CaptureListener extends ByteArrayStore {
	void onCaptured(byte[] data, Image image);
}
