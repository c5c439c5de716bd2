/*
 * Serializes and parses packets tagged by a leading type byte: type 3 writes its Integer payload
 * as ints, types 101 to 103 write no body, and on read 101 and 103 build form buttons while 102
 * collects ints until the stream reports no bytes available.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class HomeNotificationPacket extends Message {

	/**
	 * Parsed as hexadecimal, so the default "20" gives 32.
	 */
	public static final int SERVICE_ID = Integer.parseInt(MORANGE.instance.getPropertyOrDefault("NSI", "20"), 16);

	public final void write(OutputStream os) throws IOException {
		os.write(type);

		switch (type) {
			case 3:
				for (int i = 0; i < payload.size(); i++) {
					ArrayUtil.writeInt(os, ((Integer) payload.elementAt(i)).intValue());
				}
				break;
			case 101:
			case 102:
			case 103:
				break;
		}
	}

	public final Message readFrom(InputStream is) throws IOException {
		type = (byte) is.read();
		headers = new Vector();
		switch (type) {
			case 101:
				while (is.available() > 0) {
					headers.addElement(new FormButton(HomePage.getInstance(), is));
				}
				break;
			case 102:
				while (is.available() > 0) {
					headers.addElement(new Integer(ArrayUtil.readInt(is)));
				}
				break;
			case 103:
				while (is.available() > 0) {
					headers.addElement(new FormButton(HomePage.getInstance(), is));
				}
				break;
		}
		return this;
	}

}
