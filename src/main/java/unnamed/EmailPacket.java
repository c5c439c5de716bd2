/*
 * Email protocol packet. readFrom decodes an incoming packet into headers, based on its first type
 * byte. write encodes an outgoing packet from payload after that same type byte. The same code has
 * different layouts in the two directions. Read type 3 carries two strings and a body, while
 * written type 3 carries two strings and two ints.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class EmailPacket
extends Message {

	public Message readFrom(InputStream is) throws IOException {
		type = (byte) is.read();
		headers = new Vector();
		// An unknown type leaves headers empty and still returns this packet.
		switch (type) {
			case 1:
			case 2:
				headers.addElement(new Byte((byte) is.read()));
				break;
			case 3:
				is = ArrayUtil.readSection(is);
				headers.addElement(StringUtils.decodeUtf8(ArrayUtil.readBytes(is)));
				headers.addElement(StringUtils.decodeUtf8(ArrayUtil.readBytes(is)));
				headers.addElement(new EmailBody(is));
				break;
			case 6:
			case 8:
				// Accounts are read until the stream reports no bytes available, so the stream
				// must hold nothing after this list.
				while (is.available() > 0) {
					headers.addElement(new EmailAccount(is));
				}
				break;
			case 101:
				is = ArrayUtil.readSection(is);
				headers.addElement(new EmailMessage(is));
				break;
			case 104:
				headers.addElement(new Integer(ArrayUtil.readInt(is)));
				break;
		}
		return this;
	}

	public void write(OutputStream os)
	throws IOException {
		os.write(type);
		switch (type) {
			case 1:
				((EmailMessage) payload.elementAt(0)).toBytes(os);
				break;
			case 2:
				ArrayUtil.writeBytes(os, StringUtils
						.encodeUtf8((String) payload.elementAt(0)));
				((EmailMessage) payload.elementAt(1)).toBytes(os);
				break;
			case 3:
				ArrayUtil.writeBytes(os, StringUtils
							.encodeUtf8((String) payload.elementAt(0)));
				ArrayUtil.writeBytes(os, StringUtils
							.encodeUtf8((String) payload.elementAt(1)));
				ArrayUtil.writeInt(os, ((Integer) payload.elementAt(2)).intValue());
				ArrayUtil.writeInt(os, ((Integer) payload.elementAt(3)).intValue());
				break;
			case 4:
				ArrayUtil.writeBytes(os, StringUtils
							.encodeUtf8((String) payload.elementAt(0)));
				ArrayUtil.writeBytes(os, StringUtils
							.encodeUtf8((String) payload.elementAt(1)));
				break;
			case 8:
				ArrayUtil.writeBytes(os, StringUtils
							.encodeUtf8((String) payload.elementAt(0)));
				break;
			case 6:
				EmailAccount p = (EmailAccount) payload.elementAt(0);
				// Type 6 sends all five keyed fields; type 7 sends only the title with an entry
				// count of 0.
				p.toBytes(os, EmailAccount.headerMagic);
				break;
			case 7:
				p = (EmailAccount) payload.elementAt(0);
				p.toBytes(os, null);
				break;
			case 11:
				ArrayUtil.writeInt(os, ((Integer) payload.elementAt(0)).intValue());
				ArrayUtil.writeInt(os, ((Integer) payload.elementAt(1)).intValue());
				break;
		}
	}
}
