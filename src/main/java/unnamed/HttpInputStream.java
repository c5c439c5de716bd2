package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The packets of an HTTP response body (HTTP mode). hasData() is true while body bytes remain: up to the
 * Content-Length, or up to the end of the stream when the length is unknown (-1). The 4-byte frame lengths,
 * which ProgressInputStream.readLength() takes from source, are counted too.
 */
public final class HttpInputStream extends ProgressInputStream {

    public HttpInputStream(InputStream body, int contentLength) {
        super(new Body(body, contentLength));
    }

    public boolean hasData() throws IOException {
        return ((Body) source).hasMore();
    }

    /** Counts the body bytes and can look one byte ahead. */
    private static final class Body extends InputStream {
        private final InputStream in;
        private final int length;
        private int read;
        /**
         * -2 means nothing is peeked. -1 is a peeked end of stream, and 0 to 255 is a peeked byte.
         */
        private int peeked = -2;

        Body(InputStream in, int length) {
            this.in = in;
            this.length = length;
        }

        boolean hasMore() throws IOException {
            // With a known length, the answer comes from the count alone, without touching the
            // stream.
            if (length >= 0) {
                return read < length;
            }
            // With an unknown length, one byte is read ahead and kept for the next read().
            if (peeked == -2) {
                peeked = in.read();
            }
            return peeked >= 0;
        }

        public int read() throws IOException {
            if (length >= 0 && read >= length) {
                return -1;
            }
            int b;
            if (peeked != -2) {
                b = peeked;
                peeked = -2;
            } else {
                b = in.read();
            }
            // End of stream is not counted.
            if (b >= 0) {
                read++;
            }
            return b;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            if (length >= 0) {
                if (read >= length) {
                    return -1;
                }
                // Never reads past Content-Length, e.g. length 10, 8 read, 512 asked gives at most
                // 2.
                len = Math.min(len, length - read);
            }
            if (peeked != -2) {
                // A peeked byte is returned alone as a 1-byte read. The caller reads again for the
                // rest.
                int first = read();
                if (first < 0) {
                    return -1;
                }
                b[off] = (byte) first;
                return 1;
            }
            int n = in.read(b, off, len);
            if (n > 0) {
                read += n;
            }
            return n;
        }

        public int available() throws IOException {
            // A peeked byte counts as available, a peeked -1 does not. Capped by the bytes left
            // when the length is known.
            int n = in.available() + (peeked >= 0 ? 1 : 0);
            return length >= 0 ? Math.min(n, length - read) : n;
        }

        public void close() throws IOException {
            in.close();
        }
    }
}
