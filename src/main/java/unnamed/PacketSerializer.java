/*
 * Turns typed packets into bytes and back. readFrom reads a leading type byte and fills a new
 * headers vector with fields laid out by that type. write sends the type byte, then fields taken
 * from payload or built from the application's version data. A type with no branch carries no
 * fields on either side.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

// Message that reads and writes typed packets.
public final class PacketSerializer extends Message
{
	public final Message readFrom(InputStream inputStream) throws IOException
	{
		type = (byte) inputStream.read();
		// A fresh vector on each call, so fields from an earlier packet never carry over; an
		// unhandled type returns with it empty.
		headers = new Vector();
		
		switch (type) 
		{
			case 4 :
			{
				headers.addElement(StringUtils.decodeUtf8(ArrayUtil.readShortBytes(inputStream)));
				headers.addElement(StringUtils.decodeUtf8(ArrayUtil.readShortBytes(inputStream)));
				// The third field of type 4 is one raw byte, kept boxed.
				headers.addElement(new Byte((byte) inputStream.read()));
				break;
			}
			case 5 :
			{
				headers.addElement(StringUtils.decodeUtf8(ArrayUtil.readShortBytes(inputStream)));
				byte[] fileData = ArrayUtil.readBytes(inputStream);

                headers.addElement(StringUtils.decodeUtf8(fileData));
                break;
            }
            case 7 :
            {       
	            // Type 7 takes every byte left in the stream as one UTF-8 string, so nothing can
	            // follow it.
	            byte[] version = ArrayUtil.readAll(inputStream);
	            headers.addElement(StringUtils.decodeUtf8(version));
	            break;
	        }
            default :
            {
                break;
            }
        }

        return this;
	} // readFrom()

	public final void write(OutputStream outputStream) throws IOException
	{
		outputStream.write(type);

		switch (type) 
		{
			case 7 :
			{
				ArrayUtil.writeShortBytes(outputStream,
										  StringUtils.encodeUtf8((String) payload.elementAt(0)));
				
				ArrayUtil.writeRest(outputStream, (byte[]) payload.elementAt(1));
				break;
			}
			case 3 :
		    {
				// A fixed byte 1 comes before the three strings.
				outputStream.write(1);

				// Joined as midletVersion.subVersion.verTag, with a null part written as empty, so
				// the string ends in two dots when both parts are null.
				ArrayUtil.writeShortBytes(outputStream, 
						StringUtils.encodeUtf8(Strings.midletVersion + "." + 
										   (StringUtils.nullToEmpty(MORANGE.instance.subVersion)) + "." + 
								   			(StringUtils.nullToEmpty(MORANGE.instance.verTag))));
				ArrayUtil.writeShortBytes(outputStream, StringUtils.encodeUtf8(StringUtils.language));
				ArrayUtil.writeShortBytes(outputStream, StringUtils.encodeUtf8(MORANGE.instance.platformInfo));
				break;
			}
		}
	} // write()
	
} // class PacketSerializer
