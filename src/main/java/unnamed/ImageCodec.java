package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Decodes PNG/JPEG/GIF bytes into an Image. On failure (bad data or out of
 * memory, retried once after a gc) it returns Icons.placeholder.
 */
public final class ImageCodec
{
    public static Image decode(byte[] data)
    {
        return data == null ? Icons.placeholder : decode(data, 0, data.length);
    }

    public static Image decode(byte[] data, int offset, int length)
    {
        if (data == null || length <= 0 || offset < 0 || offset + length > data.length) {
            return Icons.placeholder;
        }
        try {
            return Image.createImage(data, offset, length);
        } catch (OutOfMemoryError e) {
            System.gc();
            try {
                return Image.createImage(data, offset, length);
            } catch (Throwable e2) {
                return Icons.placeholder;
            }
        } catch (Throwable e) {
            return Icons.placeholder;
        }
    }

    /** Decodes while a dialog shows progress (0 before, 100 when done). */
    public static Image decode(byte[] data, int offset, int length, Dialog progress)
    {
        if (progress != null) {
            progress.setProgress(0);
        }
        Image img = decode(data, offset, length);
        if (progress != null) {
            progress.setProgress(100);
        }
        return img;
    }
}
