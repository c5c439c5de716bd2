/*
 * Wraps a byte array as a packet body whose write method sends the whole array to the given
 * stream.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class ByteArrayBody implements PacketBody {

    private byte[] data;
    
    public ByteArrayBody(byte[] data) {
        this.data = data;
    }
    
    public final void write(OutputStream os) throws IOException {
        os.write(data);
    }
}
