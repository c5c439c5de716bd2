/*
 * Decodes and encodes chat room packets whose first byte selects the layout of the rest. readFrom
 * fills the headers vector with typed values, and with ChatRoomPeer or MenuCommand objects, in the
 * order they arrive. write emits the type byte and a zero byte, then fields taken from the payload
 * vector. Types with no matching case read nothing further and write only those two leading bytes.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class ChatRoomPacket extends Message
{
    /**
     * Parsed in base 16, so the default "1F" gives 31.
     */
    public static final int resourceId = Integer.parseInt(MORANGE.instance.getPropertyOrDefault("CRSI", "1F"), 16);
    public final Message readFrom(InputStream stream) throws IOException
    {
        // The type byte is read from the raw stream before it is wrapped, so only the body goes
        // through the buffered stream.
        this.type = (byte)stream.read();
        stream = ArrayUtil.buffered(stream);
        this.headers = new Vector();

        switch (this.type)
        {
            case 9:
                this.headers.addElement(new Byte((byte)stream.read()));
                this.headers.addElement(new Integer(ArrayUtil.readInt(stream)));
                break;

            case 11:
                // This byte is read and discarded.
                stream.read();
                int count = ArrayUtil.readInt(stream);

                for (int i = 0; i < count; ++i)
                {
                    this.headers.addElement(new ChatRoomPeer(stream));
                }

                int secondCount;

                // Entries follow only when the second count matches the first
                if ((secondCount = ArrayUtil.readInt(stream)) == count)
                {
                    // If the counts differ, the peers keep only what their stream constructor read
                    // and no entries are parsed.
                    for (int i = 0; i < count; ++i)
                    {
                        ((ChatRoomPeer)this.headers.elementAt(i)).readEntries(stream);
                    }
                }

                break;

            case 17:
                this.headers.addElement(new Integer(ArrayUtil.readInt(stream)));
                this.headers.addElement(StringUtils.decodeUtf8(ArrayUtil.readBytes(stream)));
                this.headers.addElement(StringUtils.decodeUtf8(ArrayUtil.readBytes(stream)));
                this.headers.addElement(new Byte((byte)stream.read()));
                this.headers.addElement(new Byte((byte)stream.read()));
                this.headers.addElement(ArrayUtil.readBytes(stream));
                break;

            case 18:
                this.headers.addElement(new Integer(ArrayUtil.readInt(stream)));
                ChatRoomPeer peer = new ChatRoomPeer(StringUtils.decodeUtf8(ArrayUtil.readBytes(stream)), StringUtils.decodeUtf8(ArrayUtil.readBytes(stream)));
                this.headers.addElement(peer);

                // Entries are optional here and are parsed only when bytes remain after the two
                // strings.
                if (stream.available() > 0)
                {
                    peer.readEntries(stream);
                }

                break;

            case 19:
                this.headers.addElement(new Integer(ArrayUtil.readInt(stream)));
                // Only one string is sent for this type, so the peer's second field is left empty.
                this.headers.addElement(new ChatRoomPeer(StringUtils.decodeUtf8(ArrayUtil.readBytes(stream)), ""));
                break;

            case 44:
                this.headers.addElement(new Integer(ArrayUtil.readInt(stream)));
                this.headers.addElement(new Integer(ArrayUtil.readInt(stream)));
                this.headers.addElement(new Byte((byte)stream.read()));
                this.headers.addElement(ArrayUtil.readBytes(stream));
                break;

            case 45:
                this.headers.addElement(StringUtils.decodeUtf8(ArrayUtil.readBytes(stream)));
                break;

            case 47:
                this.headers.addElement(new Integer(ArrayUtil.readInt(stream)));
                // The count is a single byte, so at most 255 entries; at end of stream read()
                // returns -1 and the loop does not run.
                int entryCount = stream.read();

                for (int i = 0; i < entryCount; ++i)
                {
                    String label = StringUtils.decodeUtf8(ArrayUtil.readBytes(stream));
                    String value = StringUtils.decodeUtf8(ArrayUtil.readBytes(stream));
                    // Priorities sit just below the back command's priority minus 2 and rise in
                    // list order; with a back priority of 10 and three entries they are 5, 6 and
                    // 7.
                    this.headers.addElement(new MenuCommand(0, label, 1, ItemListScreen.backCommand.getPriority() - 2 - entryCount + i, value));
                }

                break;
        }

        // Returns this packet itself, so callers can chain on the result.
        return this;
    }

    public final void write(OutputStream stream) throws IOException
    {
        stream.write(this.type);
        stream.write(0);

        // Fields come from payload, not from the headers that readFrom fills.
        switch (this.type)
        {
            case 1:
                // Sends the current user, then the shown name, a zero byte, an empty string and
                // two zero bytes.
                ArrayUtil.writeBytes(stream, StringUtils.encodeUtf8(MORANGE.instance.currentUser));
                ArrayUtil.writeBytes(stream, StringUtils.encodeUtf8(MORANGE.instance.getShownUsername()));
                stream.write(0);
                ArrayUtil.writeBytes(stream, StringUtils.encodeUtf8(""));
                ArrayUtil.writeByte(stream, 0);
                ArrayUtil.writeByte(stream, 0);
                break;

            case 9:
                ArrayUtil.writeInt(stream, (Integer)this.payload.elementAt(0));
                ArrayUtil.writeBytes(stream, StringUtils.encodeUtf8((String)this.payload.elementAt(1)));
                break;

            case 10:
            case 11:
            case 47:
                ArrayUtil.writeInt(stream, (Integer)this.payload.elementAt(0));
                break;

            // The layout is an int, a string, two single bytes and a byte array, taken from
            // payload elements 0 to 4.
            case 12:
                ArrayUtil.writeInt(stream, (Integer)this.payload.elementAt(0));
                ArrayUtil.writeBytes(stream, StringUtils.encodeUtf8((String)this.payload.elementAt(1)));
                stream.write((Byte)this.payload.elementAt(2));
                stream.write((Byte)this.payload.elementAt(3));
                ArrayUtil.writeBytes(stream, (byte[])this.payload.elementAt(4));
        }
    }
}
