package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/** A packet body: TlvValue writes its child with write(out) (Message, ByteArrayBody, TlvValue). */
public interface PacketBody {
    /**
     * Write failures propagate to the caller as IOException.
     */
    public void write(OutputStream out) throws IOException;
}
