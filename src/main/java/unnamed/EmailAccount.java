/*
 * Email account item that is saved as a record and sent inside email packets. Its data sits in the
 * inherited slots: string 0 is the title, and strings 1–3 plus ints 0–1 travel as keyed entries.
 * toBytes writes the title, an entry count and one entry per requested key. fromBytes reads the
 * same layout back. getHeaderBytes and setData wrap these two for storage. Int slot 1 holds a
 * status code, which is turned into the second hint line through statusMessages.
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

public final class EmailAccount
extends Item
implements StoredRecord {

	public int accountId = -1;

	static {
		String[] protocolNames = {
			Strings.get("POP3"),
			Strings.get("IMAP"),
			Strings.get("Secure (SSL) POP3"),
			Strings.get("Secure (SSL) IMAP")
		};
	}

	/**
	 * Indexed by the status code in int slot 1, from 0 (OK) to 4 (settings not detected).
	 */
	public static final String[] statusMessages = {
		Strings.get("Status OK"),
		Strings.get("Email server not reachable.") + " (" + Strings.get("POP3/IMAP not enabled?") + ")",
		Strings.get("Wrong username and/or password") + " (" + Strings.get("POP3/IMAP not enabled?") + ")",
		Strings.get("Waiting for verification"),
		Strings.get("Server cannot detect settings for this Email address. Please fill in more information.")
	};

	public byte getProtocolType() {
		return 4;
	}

	public byte getAccountKind() {
		return 2;
	}

	public EmailAccount(int recordId) {
		super(EmailAccountsList.getInstance());
		accountId = recordId;
	}

	public EmailAccount(InputStream is) {
		super(EmailAccountsList.getInstance());
		fromBytes(is);
	}

	private void readEntry(InputStream is)
	throws Exception {
		// Every entry starts with a one-byte key. Ints are single bytes and strings are
		// length-prefixed UTF-8. For an unknown key, nothing is read past the key byte.
		byte key = (byte) is.read();
		switch (key) {
			case 1:
				// The value passes through a byte cast, so a stored 200 reads back as -56.
				setInt((byte) 0, (byte) is.read());
				break;
			case 2:
				setString((byte) 1, StringUtils.decodeUtf8(ArrayUtil.readBytes(is)));
				break;
			case 3:
				setString((byte) 2, StringUtils.decodeUtf8(ArrayUtil.readBytes(is)));
				break;
			case 4:
				setString((byte) 3, StringUtils.decodeUtf8(ArrayUtil.readBytes(is)));
				break;
			case 5:
				setInt((byte) 1, (byte) is.read());
				break;
			default:
				break;
		}
	}

	private void writeEntry(OutputStream os, byte key)
	throws Exception {
		// Mirrors readEntry: the key byte, then its value in the same encoding that readEntry
		// expects.
		os.write(key);
		switch (key) {
			case 1:
				os.write(getInt((byte) 0));
				break;
			case 2:
				ArrayUtil.writeBytes(os, StringUtils.encodeUtf8(getString((byte) 1)));
				break;
			case 3:
				ArrayUtil.writeBytes(os, StringUtils.encodeUtf8(getString((byte) 2)));
				break;
			case 4:
				ArrayUtil.writeBytes(os, StringUtils.encodeUtf8(getString((byte) 3)));
				break;
		   case 5:
				os.write(getInt((byte) 1));
				break;
			default:
				break;
		}
	}

	private void fromBytes(InputStream is) {
		try {			
			// The layout is the title, an entry-count byte, then that many keyed entries. An
			// exception is logged and ends parsing, and fields already read stay set.
			final String title = StringUtils.decodeUtf8(ArrayUtil.readBytes(is));
			setString((byte) 0, title);
			final byte entries = (byte) is.read();
			for (byte i = 0; i < entries; ++i) {
				this.readEntry(is);
			}
		} catch (Exception ioe) {
			MORANGE.instance.console.logLine("EmailAccount.fromBytes: " + ioe);
		}
	}

	public void toBytes(OutputStream os, byte[] keys) {
		try {
			ArrayUtil.writeBytes(os, StringUtils.encodeUtf8(getString((byte) 0)));
			if (keys == null) {
				os.write(0);
			} else {
				// The count is written as one byte. Null keys write a count of 0, so only the
				// title is stored.
				os.write(keys.length);
				byte k;
				for (int n = 0; n < keys.length; ++n) {
					k = keys[n];
					this.writeEntry(os, k);
				}
			}
		} catch (Exception ioe) {
			MORANGE.instance.console.logLine("EmailAccount.toBytes: " + ioe);
		}
	}

	private String getStatusMessage() {
		int code = getInt((byte) 1);
		return ArrayUtil.getString(statusMessages, code);
	}

	public boolean isUsable() {
		// The account is not usable when ptrKeepEmail is set and its title matches the bare
		// username according to equalsOptionalCase.
		if (MORANGE.instance.ptrKeepEmail
				&& StringUtils.equalsOptionalCase(getString((byte) 0),
												  MORANGE.instance.getBareUsername(),
												  true))
		{
			return false;
		}

		return true;
	}

	public void setHeaderId(int size) {
		accountId = size;
	}

	public int getHeaderId() {
		return accountId;
	}

	public void setDataId(int offset) {
		pendingId = offset;
	}

	private int pendingId = -1;

	public int getDataId() {
		// An id set through setDataId overrides accountId; -1 means no id has been set.
		return (pendingId == -1) ? accountId : pendingId;
	}

	public void setData(byte[] data) {
		if (data == null) { return; }
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis;
		dis = new DataInputStream(bais);
		try {
			// The data is expected in toBytes layout. Null data leaves the account unchanged.
			this.fromBytes(bais);
		} catch (Exception e) {
			MORANGE.instance.console.logLine("EmailAccount.setHeaderBytes: " + e);
		}
	}

	/**
	 * Lists keys 1 to 5, so writing with it includes every keyed entry.
	 */
	public final static byte[] headerMagic = new byte[]{1,2,3,4,5};

	public byte[] getHeaderBytes() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// Writes the title and all five entries into the in-memory buffer that is returned.
			this.toBytes(baos, EmailAccount.headerMagic);
			dos.flush();
			dos.close();
		} catch (Exception e) {
			MORANGE.instance.console.logLine("EmailAccount.getHeaderBytes: " + e);
		}

		return baos.toByteArray();
	}

	public void appendData(byte[] data) {
	}

	public byte[] readAll() {
		return StoredRecord.emptyBytes;
	}

	public int getSortOrder() {
		return 0;
	}

	public Image getIcon() {
		return Icons.placeholder;
	}

	public String getHint(int p) {
		switch (p) {
			case 0: return getString((byte) 0);
			case 1: return getStatusMessage();
			default: return "";
		}
	}

	public byte getType() {
		return 2;
	}

	/**
	 * Sorts by title without regard to case. The cast means the argument must be an EmailAccount.
	 */
	public int rank(final Rankable i) {
		final EmailAccount other = (EmailAccount) i;
		return StringUtils.compareIgnoreCase(getString((byte) 0), other.getString((byte) 0));
	}

	/**
	 * Two accounts match when their titles are equal under equalsOptionalCase.
	 */
	public boolean matchesItem(final Item i) {
		if (!(i instanceof EmailAccount)) { return false; }
		final EmailAccount other = (EmailAccount) i;
		return StringUtils.equalsOptionalCase(other.getString((byte) 0),
											  this.getString((byte) 0),
											  true);
	}
}
