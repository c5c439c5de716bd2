package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class ValueRecord extends Message {
    public final Message readFrom(InputStream in) throws IOException {
        type = (byte) in.read();
        InputStream payloadIn = ArrayUtil.readBlock(in);
        payload = new Vector();
        switch (type) {
            case 1: {
                payload.addElement(new Integer(ArrayUtil.readInt(payloadIn)));
                ArrayUtil.readInt(payloadIn);
                payload.addElement(new Byte((byte) payloadIn.read()));
                payload.addElement(ArrayUtil.readByteArray(payloadIn));
                break;
            }
            case 9: {
                payload.addElement(new ParsedRecord(payloadIn));
                break;
            }
        }
        return this;
    }
 

    public final void write(OutputStream out) throws IOException {
        out.write(type);
        out.write(0);
        switch (type) {
            case 1: {
                ArrayUtil.writeInt(out, 0);
                ArrayUtil.writeInt(out, ((Integer) (Integer) values.elementAt(0)).intValue());
                out.write(((Byte) (Byte) values.elementAt(1)).byteValue());
                ArrayUtil.writeByteArray(out, (byte[]) (byte[]) values.elementAt(2));
                break;
            }
            default:
                break;
        }
    }
}
