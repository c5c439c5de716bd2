package unnamed;

import java.io.InputStream;
import java.util.Vector;

/**
 * Stream helpers that are not wire encoders. Every encoder/decoder is in ArrayUtil (see its table).
 */
public final class StreamUtil {

    private StreamUtil() {
    }

    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    /** Reads a UTF-8 resource of the jar, one element per non-empty line; null if it is missing. */
    public static Vector loadLines(String resource) {
        InputStream in = null;
        try {
            in = StreamUtil.class.getResourceAsStream(resource);
            if (in == null) {
                return null;
            }
            String text = StringUtils.decodeUtf8(ArrayUtil.readAll(in));
            Vector lines = new Vector();
            int start = 0;
            while (start <= text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end);
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                if (line.length() > 0) {
                    lines.addElement(line);
                }
                start = end + 1;
            }
            return lines;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
