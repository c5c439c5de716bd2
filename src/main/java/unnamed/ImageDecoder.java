package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads a picture file from a stream, showing the read progress on a panel,
 * keeps a copy of the bytes read and returns the picture scaled to a width.
 */
public final class ImageDecoder {

    /** Where the read progress (percent of the expected size) is shown; may be null. */
    public Dialog panel;

    /** Expected size in bytes, for the progress (0 = unknown). */
    public int expectedSize;

    /**
     * Reads the whole stream and decodes it.
     * @param in the picture data
     * @param maxWidth the largest width of the returned image
     * @param fullSize true to return the image as decoded, not scaled down
     * @param copy receives the bytes read (may be null)
     * @return the image, or null if it cannot be decoded
     */
    public final Image decode(InputStream in, int maxWidth, boolean fullSize, ByteArrayOutputStream copy) throws java.io.IOException {
        ByteArrayOutputStream data = copy != null ? copy : new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int total = 0;
        int n;
        while ((n = in.read(buffer, 0, buffer.length)) > 0) {
            data.write(buffer, 0, n);
            total += n;
            if (panel != null && expectedSize > 0) {
                panel.setProgress(Math.min(100, (int) ((long) total * 100 / expectedSize)));
            }
        }
        buffer = null;
        byte[] bytes = data.toByteArray();
        Image image;
        try {
            image = Image.createImage(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
        bytes = null;
        if (!fullSize && maxWidth > 0 && image.getWidth() > maxWidth) {
            image = ArrayUtil.scaleImage(image, maxWidth);
        }
        return image;
    }
}
