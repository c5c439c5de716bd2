/*
 * Holds a titled, timestamped chat history and serializes it as two separate byte blobs. The
 * header holds the title and time and is written by getHeaderBytes and read by setData. The body
 * holds the message list and is written by readAll and read by appendData. Header and data ids
 * share the record id unless setDataId overrides the data id. The class also supplies list display
 * details: a chat icon, a date label, the title as hint, and matching of records by title.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ChatRecord extends Item implements StoredRecord {
    public int id = -1;
    /**
     * -1 means no override, in which case getDataId returns id.
     */
    private int overrideId = -1;
    public String title;
    public long time;
    public Vector messages = new Vector();

    public ChatRecord(int recordId) {
        super(HistoryManager.getInstance());
        id = recordId;
    }

    private void addMessage(String text) {
        messages.addElement(text);
    }

    public void clearMessages() {
        messages.removeAllElements();
    }

    public void setHeaderId(int limit) {
        id = limit;
    }

    public int getHeaderId() {
        return id;
    }

    public void setDataId(int position) {
        overrideId = position;
    }

    public int getDataId() {
        if (overrideId == -1) {
            return id;
        }

        return overrideId;
    }

    /**
     * Reads fields in the order getHeaderBytes writes them: a UTF title, then a long time. Each
     * field is read only while bytes remain, so a blob holding just the title leaves time
     * unchanged. Null input leaves both fields untouched, and a read error is logged and keeps
     * whatever was read before it.
     */
    public void setData(byte[] data) {
        if (data == null) {
            return;
        }

        DataInputStream in = new DataInputStream
                (new ByteArrayInputStream(data));

        try {
            if (in.available() > 0) {
                title = in.readUTF();
            }

            if (in.available() > 0) {
                time = in.readLong();
            }

        } catch (Exception e1) {
            MORANGE.instance.console.logLine
                    ("ChatRecord.setHeaderBytes: " + e1);
        }
    }

    /**
     * Nothing is written before the title, so if writeUTF throws (for example on a null title) the
     * error is logged and the returned array is empty.
     */
    public byte[] getHeaderBytes() {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteOut);

        try {
            out.writeUTF(title);
            out.writeLong(time);
            out.flush();
            out.close();

        } catch (Exception e) {
            MORANGE.instance.console.logLine
                    ("ChatRecord.getHeaderBytes: " + e);
        }

        return byteOut.toByteArray();
    }

    /**
     * Replaces the message list rather than adding to it: it clears first, then reads an int count
     * followed by that many UTF strings, the layout readAll produces. An empty array leaves the
     * list empty, and a count of zero or less adds nothing. A truncated stream keeps the messages
     * read before the failure and logs the error.
     */
    public void appendData(byte[] data) {
        if (data == null) {
            return;
        }

        clearMessages();

        DataInputStream in = new DataInputStream
                (new ByteArrayInputStream(data));

        try {
            if (in.available() > 0) {

                for (int count = in.readInt(); count > 0; count--) {
                    addMessage(in.readUTF());
                }
            }

        } catch (Exception e) {
            MORANGE.instance.console.logLine
                    ("ChatRecord.setDataBytes: " + e);
        }
    }

    /**
     * Writes the count, then each element as UTF, so every element must be a String. A failing
     * cast is logged, and the bytes written up to that point are returned.
     */
    public byte[] readAll() {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteOut);

        try {
            out.writeInt(messages.size());
            
            for (int i = 0; i < messages.size(); ++i) {
              out.writeUTF((String) messages.elementAt(i));
            }
            
            out.flush();
            out.close();

        } catch (Exception e) {
            MORANGE.instance.console.logLine
                    ("ChatRecord.getDataBytes: " + e);
        }

        return byteOut.toByteArray();
    }

    public int getKind() {
        return 0;
    }

    public Image getIcon() {
        return Icons.chatIcon;
    }

    public String getHint(int line) {
        switch (line) {
            case 0:
                return title;
            default:
                return "";
        }
    }

    public String getLabelText() {
        return TimeUtil.formatDate(time);
    }

    public byte getStyle() {
        return 1;
    }

    /**
     * Items of any other class never match; two ChatRecords match when
     * StringUtils.equalsOptionalCase accepts their titles with the flag true.
     */
    public boolean matchesItem(Item item) {
        if (!(item instanceof ChatRecord)) {
            return false;
        }

        ChatRecord record = (ChatRecord) item;

        return StringUtils.equalsOptionalCase
               (record.title, title, true);
    }
}
