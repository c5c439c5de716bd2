/*
 * Holds one email attachment as a record with two string slots, file id and file name, and one int
 * slot, its size. The stream form is the two strings as length-prefixed UTF-8 blocks followed by
 * the int; writeFields writes them in the same order readFields reads them.
 */
package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.OutputStream;

public final class EmailAttachment extends PreferenceBase
{

    public final byte getStringCount()
    {
        return 2;
    }


    public final byte getIntCount()
    {
        return 1;
    }


    public EmailAttachment()
    {
        super();
    }


    public EmailAttachment(String fileId, String fileName, int size)
    {
        super();

        this.putString((byte)0, fileId);
        this.putString((byte)1, fileName);
        this.putInt((byte)0, size);
    }


    public EmailAttachment(InputStream dis)
    {
        super();
        this.readFields(dis);
    }


    private void readFields(InputStream dis)
    {
        try
        {
            this.putString((byte)0, StringUtils.decodeUtf8(ArrayUtil.readBytes(dis)));
            this.putString((byte)1, StringUtils.decodeUtf8(ArrayUtil.readBytes(dis)));
            this.putInt((byte)0, ArrayUtil.readInt(dis));
        }
        catch (Exception e)
        {
            // A read failure is logged, and the fields after the failing one stay unset.
            MORANGE.instance.console.logLine("EmailAttachment.fromBytes: " + e);

            return;
        }

    }


    public final void writeFields(OutputStream dos)
    {
        try
        {
            ArrayUtil.writeBytes(dos, StringUtils.encodeUtf8(this.getString((byte)0)));
            ArrayUtil.writeBytes(dos, StringUtils.encodeUtf8(this.getString((byte)1)));
            ArrayUtil.writeInt(dos, this.getInt((byte)0));
        }
        catch (Exception e)
        {
            MORANGE.instance.console.logLine("EmailAttachment.toBytes: " + e);
        }
    }

}
