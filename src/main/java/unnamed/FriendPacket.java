package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class FriendPacket extends Message {
    public final Message readFrom(InputStream in) throws IOException {
        // The first byte is the type. The fields are read from the section returned by
        // readSection, not from the raw stream.
        type = (byte) in.read();
        InputStream payloadIn = ArrayUtil.readSection(in);
        headers = new Vector();
        switch (type) {
            case 1: {
                headers.addElement(new Integer(ArrayUtil.readInt(payloadIn)));
                // This int is read and dropped. Type 1 keeps three headers: Integer, Byte, byte[].
                ArrayUtil.readInt(payloadIn);
                headers.addElement(new Byte((byte) payloadIn.read()));
                headers.addElement(ArrayUtil.readBytes(payloadIn));
                break;
            }
            case 9: {
                headers.addElement(new ChatUser(payloadIn));
                break;
            }
        }
        return this;
    }
 

    public final void write(OutputStream out) throws IOException {
        out.write(type);
        out.write(0);
        switch (type) {
            // Outgoing type 1 reads payload, not headers. Elements 0 to 2 must be Integer, Byte
            // and byte[], or the casts throw.
            case 1: {
                ArrayUtil.writeInt(out, 0);
                ArrayUtil.writeInt(out, ((Integer) payload.elementAt(0)).intValue());
                out.write(((Byte) payload.elementAt(1)).byteValue());
                ArrayUtil.writeBytes(out, (byte[]) payload.elementAt(2));
                break;
            }
            // Any other type is sent as the type byte and a zero byte only.
            default:
                break;
        }
    }
}
