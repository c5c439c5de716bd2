/*
 * Email contact with two string slots, 0 for the address and 1 for the display name. They are
 * serialized as two length-prefixed UTF-8 fields in that order. writeEmptyBytes writes the same
 * two fields with null contents, to stand for no contact.
 */
package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.OutputStream;

public final class EmailContact extends PreferenceBase {

	public final byte getProtocolType() { return 2; }

	public final byte getStringCount() { return 2; }

	public EmailContact() {
		
	}

	public EmailContact(final String email, final String displayName) {
		putString((byte) 0, email);
		putString((byte) 1, displayName);
	}

	public EmailContact(final InputStream is) {
		fromBytes(is);
	}

	public String toDisplayString() {
		StringBuffer sb = new StringBuffer();

		final String displayName = getString((byte) 1);
		// An empty name is left out. Address "a@b" alone gives "<a@b>"; with name "Name" it gives
		// "Name<a@b>".
		if (!StringUtils.isEmpty(displayName)) {
			sb.append(getString((byte) 1));
		}
		final String email = getString((byte) 0);
		sb.append('<').append(email).append('>');
		return sb.toString();
	}

	/**
	 * The contact is empty when it has no address; a name alone does not count.
	 */
	public boolean isEmpty() {
		return StringUtils.isEmpty(getString((byte) 0));
	}

	private void fromBytes(InputStream is) {
		try {
			putString((byte) 0, StringUtils.decodeUtf8(ArrayUtil.readBytes(is)));
			putString((byte) 1, StringUtils.decodeUtf8(ArrayUtil.readBytes(is)));
		} catch (Exception ex) {
			MORANGE.instance.console.logLine("EmailContact.fromBytes: " + ex);
		}
	}

	public static void writeEmptyBytes(OutputStream os) {
		try {
			ArrayUtil.writeBytes(os, null);
			ArrayUtil.writeBytes(os, null);
		 } catch (Exception ex) {
			MORANGE.instance.console.logLine("EmailContact.emptyToBytes: " + ex);
		 }
	}

	public void toBytes(OutputStream os) {
		try {
			ArrayUtil.writeBytes(os, StringUtils.encodeUtf8(getString((byte) 0)));
			ArrayUtil.writeBytes(os, StringUtils.encodeUtf8(getString((byte) 1)));
		} catch (Exception ex) {
			MORANGE.instance.console.logLine("EmailContact.toBytes: " + ex);
		 }
	}
}
