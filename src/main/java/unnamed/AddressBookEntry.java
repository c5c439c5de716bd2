/*
 * Stores one contact as six string slots (0 to 5) and moves it between two byte formats. The
 * tagged stream format (readFromStream and writeToStream) writes slot 0, then a count byte, then
 * that many fields, each made of a tag byte and a byte block, where tag t holds slot t-1. The
 * header format (setData and getHeaderBytes) holds slots 0 to 5 as DataOutputStream UTF strings
 * followed by sortId as an int. Slots 3 to 5 keep only '+' and digits whenever they are read in,
 * in either format. Sorting, list hints and search use slots 1 and 2, and matchesItem decides
 * whether two entries are the same contact.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public final class AddressBookEntry extends Item
    implements StoredRecord {

    /**
     * Tags in the form writeToStream takes as fieldTypes; because tag t maps to slot t-1, this
     * order covers slots 1, 4, 3, 2, 5.
     */
    public static final byte[] fieldKeys = new byte[] {
        2,
        5,
        4,
        3,
        6
    };

    public int contactId = -1;
    /**
     * Stays -1 until setDataId or a header holding a trailing int sets it; while it is -1,
     * getDataId falls back to contactId.
     */
    private int sortId = -1;

    public final byte getType() {
        return 6;
    }

    public AddressBookEntry(int id) {
        super(ContactsScreen.getInstance());
        contactId = id;
    }

    public AddressBookEntry(InputStream stream) {
        super(ContactsScreen.getInstance());
        readFromStream(stream);
    }

    /**
     * The slots are joined in the order 2, 1, 3, 4, 5 with no separator between them.
     */
    public final String getSearchText() {
        return getString((byte)2)
            + getString((byte)1)
            + getString((byte)3)
            + getString((byte)4)
            + getString((byte)5);
    }

    /**
     * The byte block is read before the switch, so a tag with no case still uses up its payload
     * and the next field starts in the right place. Tags 4 to 6 are filtered, so a stored "+1
     * (555) 010" becomes "+1555010".
     */
    private void readField(InputStream stream) throws Exception {
        byte type = (byte)stream.read();
        byte[] bytes = ArrayUtil.readBytes(stream);
        switch (type) {
            case 2:
                setString((byte)1, StringUtils.decodeUtf8(bytes));
                break;
            case 3:
                setString((byte)2, StringUtils.decodeUtf8(bytes));
                break;
            case 4:
                setString(
                    (byte)3,
                    StringUtils
                        .retainChars(
                            StringUtils
                                .decodeUtf8(bytes),
                            "+0123456789"
                        )
                );
                break;
            case 5:
                setString(
                    (byte)4,
                    StringUtils
                        .retainChars(
                            StringUtils
                                .decodeUtf8(bytes),
                            "+0123456789"
                        )
                );
                break;
            case 6:
                setString(
                    (byte)5,
                    StringUtils
                        .retainChars(
                            StringUtils
                                .decodeUtf8(bytes),
                            "+0123456789"
                        )
                );
                break;
        }
    }

    /**
     * Each case stores slot tag-1 as UTF-8 after the tag byte, matching what readField expects.
     */
    private void writeField(OutputStream stream, byte type) throws Exception {
        stream.write(type);
        byte[] bytes;
        switch (type) {
            case 2:
                bytes = StringUtils.encodeUtf8(getString((byte)1));
                break;
            case 3:
                bytes = StringUtils.encodeUtf8(getString((byte)2));
                break;
            case 4:
                bytes = StringUtils.encodeUtf8(getString((byte)3));
                break;
            case 5:
                bytes = StringUtils.encodeUtf8(getString((byte)4));
                break;
            case 6:
                bytes = StringUtils.encodeUtf8(getString((byte)5));
                break;
            default:
                return;
        }
        ArrayUtil.writeBytes(stream, bytes);
    }

    /**
     * If an exception occurs it is only logged, and any slots already read stay set. If the stream
     * is at its end, read() returns -1, so the field loop runs zero times.
     */
    private void readFromStream(InputStream stream) {
        try {
            byte[] stringBytes = ArrayUtil.readBytes(stream);
            setString(
                (byte)0,
                StringUtils.decodeUtf8(stringBytes)
            );

            int fieldCount = stream.read();
            for (int i = 0; i < fieldCount; i++)
                readField(stream);
        }
        catch (Exception ex) {
            MORANGE.instance.console
                .logLine("Contact.fromBytes: " + ex);
        }
    }

    /**
     * A null fieldTypes writes a count of 0, so only slot 0 is written. Otherwise the fields are
     * written in the order the array gives.
     */
    public final void writeToStream(OutputStream stream, byte[] fieldTypes) {
        try {
            byte[] stringBytes = StringUtils
                .encodeUtf8(getString((byte)0));
            ArrayUtil.writeBytes(stream, stringBytes);

            if (fieldTypes == null) {
                stream.write(0);
            }
            else {
                stream.write(fieldTypes.length);
                for (int i = 0; i < fieldTypes.length; i++)
                    writeField(stream, fieldTypes[i]);
            }
        }
        catch (Exception ex) {
            MORANGE.instance.console
                .logLine("Contact.toBytes: " + ex);
        }
    }

    /**
     * Passes slot 2 to defaultIfEmpty with slot 1 as the fallback. rank, getHint and the prefix
     * check all use this same key.
     */
    private String getSortKey() {
        return StringUtils
            .defaultIfEmpty(getString((byte)2), getString((byte)1));
    }

    public final void setHeaderId(int limit) {
        contactId = limit;
    }

    public final int getHeaderId() {
        return contactId;
    }

    public final void setDataId(int idx) {
        sortId = idx;
    }

    /**
     * Example: when sortId is -1 and contactId is 7, the result is 7. Once setDataId(3) is called,
     * the result is 3.
     */
    public final int getDataId() {
        return sortId == -1 ? contactId : sortId;
    }

    /**
     * Each read is guarded by available(), so a short array fills only the leading slots and
     * leaves the rest unchanged. For example, bytes holding two UTF strings set only slots 0 and
     * 1. A null argument changes nothing.
     */
    public final void setData(byte[] headerBytes) {
        if (headerBytes == null)
            return;

        DataInputStream headerStream = new DataInputStream(
            new ByteArrayInputStream(headerBytes)
        );
        try {
            if (headerStream.available() > 0)
                setString((byte)0, headerStream.readUTF());
            if (headerStream.available() > 0)
                setString((byte)1, headerStream.readUTF());
            if (headerStream.available() > 0)
                setString((byte)2, headerStream.readUTF());
            if (headerStream.available() > 0) {
                setString(
                    (byte)3,
                    StringUtils
                        .retainChars(
                            headerStream.readUTF(),
                            "+0123456789"
                        )
                );
            }
            if (headerStream.available() > 0) {
                setString(
                    (byte)4,
                    StringUtils
                        .retainChars(
                            headerStream.readUTF(),
                            "+0123456789"
                        )
                );
            }
            if (headerStream.available() > 0) {
                setString(
                    (byte)5,
                    StringUtils
                        .retainChars(
                            headerStream.readUTF(),
                            "+0123456789"
                        )
                );
            }
            if (headerStream.available() > 0) {
                sortId = headerStream.readInt();
            }
        }
        catch (Exception ex) {
            MORANGE.instance.console
                .logLine("Contact.setHeaderBytes: " + ex);
        }
    }

    /**
     * Writes the same layout that setData reads. If a write throws, the exception is logged and
     * the bytes written so far are still returned.
     */
    public final byte[] getHeaderBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream headerStream = new DataOutputStream(baos);
        try {
            headerStream.writeUTF(getString((byte)0));
            headerStream.writeUTF(getString((byte)1));
            headerStream.writeUTF(getString((byte)2));
            headerStream.writeUTF(getString((byte)3));
            headerStream.writeUTF(getString((byte)4));
            headerStream.writeUTF(getString((byte)5));
            headerStream.writeInt(sortId);

            headerStream.flush();
            headerStream.close();
        }
        catch (Exception ex) {
            MORANGE.instance.console
                .logLine("Contact.getHeaderBytes: " + ex);
        }

        return baos.toByteArray();
    }

    /**
     * When any data is present, it skips a block the length of StoredRecord.emptyBytes; no slot or
     * id of this entry is changed.
     */
    public final void appendData(byte[] dataBytes) {
        if (dataBytes == null)
            return;

        DataInputStream dataStream = new DataInputStream(
            new ByteArrayInputStream(dataBytes)
        );
        try {
            if (dataStream.available() > 0)
                dataStream.skip(StoredRecord.emptyBytes.length);
        }
        catch (Exception ex) {
            MORANGE.instance.console
                .logLine("Contact.setDataBytes: " + ex);
        }
    }

    /**
     * The result is always exactly the contents of StoredRecord.emptyBytes, which is the block
     * appendData skips.
     */
    public final byte[] readAll() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(baos);
        try {
            dataStream.write(StoredRecord.emptyBytes);

            dataStream.flush();
            dataStream.close();
        }
        catch (Exception ex) {
            MORANGE.instance.console
                .logLine("Contact.getDataBytes: " + ex);
        }

        return baos.toByteArray();
    }

    /**
     * The cast assumes other is also an AddressBookEntry. With no prefix configured, the result is
     * a case-insensitive comparison of the two sort keys.
     */
    public final int rank(Rankable other) {
        AddressBookEntry that = (AddressBookEntry)other;
        String thisName = getSortKey();
        String thatName = that.getSortKey();
        String lang;
        // regionMatches is false when a name is shorter than the prefix. Example: with prefix
        // "an", "Anna" against "Bob" gives -1, while "Anna" against "Andy" both match and fall
        // through to the normal comparison.
        if (!StringUtils
            .isEmpty(
                lang = ContactsScreen
                    .getInstance().sortLanguage
            )) {
            // names starting with the configured prefix sort first
            boolean thisLike = thisName
                .regionMatches(
                    true,
                    0,
                    lang,
                    0,
                    lang.length()
                );
            boolean thatLike = thatName
                .regionMatches(
                    true,
                    0,
                    lang,
                    0,
                    lang.length()
                );
            if (thisLike == thatLike)
                return StringUtils
                    .compareIgnoreCase(thisName, thatName);
            if (thisLike && !thatLike)
                return -1;
            return 1;
        }

        return StringUtils
            .compareIgnoreCase(thisName, thatName);
    }

    public final Image getIcon() {
        return Icons.get(Icons.CONTACT);
    }

    /**
     * Only column 0 shows text; every other column gets an empty string.
     */
    public final String getHint(int col) {
        return col == 0 ? getSortKey() : "";
    }

    public final byte getKind() {
        return 1;
    }

    /**
     * Rules are tried in order. If both slot 0 values are non-empty, they must be equal with case
     * counted. Otherwise, if either entry has slot 1, the slot 1 values are compared ignoring
     * case. Otherwise slot 2 is compared the same way. If all of these are empty, the result is
     * false. Example: one entry has slot 0 "x1", the other has an empty slot 0, and both have slot
     * 1 "ann" and "Ann"; the result is true by the slot 1 rule.
     */
    public final boolean matchesItem(Item other) {
        if (!(other instanceof AddressBookEntry))
            return false;

        AddressBookEntry oc = (AddressBookEntry)other;
        if (!StringUtils.isEmpty(oc.getString((byte)0))
            && !StringUtils.isEmpty(getString((byte)0))) {
            return oc.getString((byte)0).equals(getString((byte)0));
        }
        else if (!StringUtils.isEmpty(oc.getString((byte)1))
            || !StringUtils.isEmpty(getString((byte)1))) {
            return StringUtils.equalsIgnoreCase(
                oc.getString((byte)1),
                getString((byte)1)
            );
        }
        else if (!StringUtils.isEmpty(oc.getString((byte)2))
            || !StringUtils.isEmpty(getString((byte)2))) {
            return StringUtils.equalsIgnoreCase(
                oc.getString((byte)2),
                getString((byte)2)
            );
        }

        return false;
    }

    public final boolean matchesFilter(ChatFilter filter) {
        return super
            .matchesFilter(
                filter,
                true
            );
    }

}
