package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connection;

/**
 * Buffered output of a connection that counts the bytes written (Communicator.getTotalBytesOut).
 * Bytes go out on flush() (ArrayUtil.writeFully flushes each frame) or when the buffer is full.
 */
public final class BufferedOutput extends OutputStream {

    public int bytesWritten;

    private OutputStream out;
    private final Connection connection; // the connection the stream belongs to
    private final byte[] buffer = new byte[1024];
    private int count;

    public BufferedOutput(OutputStream out, Connection connection) {
        this.out = out;
        this.connection = connection;
    }

    public void write(int b) throws IOException {
        if (count == buffer.length) {
            drain();
        }
        buffer[count++] = (byte) b;
        bytesWritten++;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (len >= buffer.length) {
            drain();
            out.write(b, off, len);
        } else {
            if (len > buffer.length - count) {
                drain();
            }
            System.arraycopy(b, off, buffer, count, len);
            count += len;
        }
        bytesWritten += len;
    }

    private void drain() throws IOException {
        if (count > 0) {
            out.write(buffer, 0, count);
            count = 0;
        }
    }

    public void flush() throws IOException {
        drain();
        out.flush();
    }

    public void close() throws IOException {
        try {
            flush();
        } finally {
            out.close();
        }
    }
}
