/*
 * Wraps an input stream with a 5000-byte buffer that is refilled only once fully consumed.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ReadBuffer extends InputStream {
  private byte[] buffer = new byte[5000];
  private InputStream source;
  private int bufferedCount = 0;
  private int position = 0;

  public ReadBuffer(InputStream source) {
    this.source = source;
  }

  /**
   * Counts unread buffered bytes plus whatever the source reports.
   */
  public final int available() throws IOException {
    return (this.bufferedCount - this.position) + this.source.available();
  }

  public final int read() throws IOException {
    // A refill keeps reading until the buffer is full or the source ends, so it can block for up
    // to 5000 bytes; -1 is returned only when nothing at all was read.
    if (bufferedCount == 0 || position == bufferedCount) {
      position = 0;
      bufferedCount = 0;
      int bytesRead = 0;
      while (bufferedCount < buffer.length && (bytesRead = source.read(buffer, bufferedCount, buffer.length - bufferedCount)) >= 0) {
        bufferedCount += bytesRead;
      }
      if (bufferedCount == 0) {
        return -1;
      }
    }
    return StreamUtil.toUnsigned(buffer[position++]);
  }

  public final void close() throws IOException {
    source.close();
    source = null;
  }

}
