package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One email message: a row of the email list, a pair of RMS records and the
 * structure exchanged with the server (requests 1/2, response 101).
 *
 * Slots of the Item field store: string 0 uid, 1 subject, 2 reference (uid of
 * the mail replied to or forwarded), 3 account (mailbox address); byte 0 status
 * (0 unread, 1 read, 2 replied, 3 sent, 4 draft, 5 sending, 6 delivered,
 * 7 failed), byte 1 flags; long 0 time (ms).
 *
 * Wire form (ArrayUtil encodings: bytes = int length + data, long = 8 bytes BE):
 * <pre>
 *  bytes uid; bytes subject; bytes reference; bytes account;
 *  byte status; byte flags (bit 0: incoming, the server holds the original); long time;
 *  EmailContact from;
 *  int nTo, nTo x EmailContact; int nCc, ...; int nBcc, ...
 *  EmailBody body; int nAtt, nAtt x EmailAttachment
 * </pre>
 * RMS: the header record is everything up to the Bcc list followed by the int
 * id of the data record; the data record holds the body and the attachments,
 * which are loaded only between beginEdit() and endEdit() (the store's lock).
 */
public final class EmailMessage extends Item implements StoredRecord {

	private EmailContact from;
	private Vector to;
	private Vector cc;
	private Vector bcc;

	public EmailBody body;
	public Vector attachments;

	private int headerId = -1;
	private int dataId = -1;

	private boolean loaded;
	private boolean saved;
	private boolean deleted;

	// A new outgoing mail.
	public EmailMessage() {
		// Starts locked and loaded: its body and attachments exist only in memory.
		super(EmailScreen.getInstance());
		store.lock();
		loaded = true;
	}

	// A stored mail; its header is read next through the record store.
	public EmailMessage(int recordId) {
		super(EmailScreen.getInstance());
		// Saved but not loaded: the body and attachments are read only on the first lock.
		headerId = recordId;
		saved = true;
	}

	// A mail received from the server.
	public EmailMessage(InputStream is) {
		super(EmailScreen.getInstance());
		store.lock();
		loaded = true;
		try {
			readHead(is);
			readBody(is);
		} catch (Exception e) {
			MORANGE.instance.console.logLine("EmailMessage.fromBytes: " + e);
		}
	}

	public final void toBytes(OutputStream os) throws IOException {
		writeHead(os);
		writeBody(os);
	}

	// ---------------------------------------------------------------- encoding

	private static String readString(InputStream is) throws IOException {
		// A null decode becomes "", so string slots read from the wire are never null.
		return StringUtils.nullToEmpty(StringUtils.decodeUtf8(ArrayUtil.readBytes(is)));
	}

	private static void writeString(OutputStream os, String s) throws IOException {
		// Null is written as an empty string, so null and "" both read back as "".
		ArrayUtil.writeBytes(os, StringUtils.encodeUtf8(StringUtils.nullToEmpty(s)));
	}

	private static Vector readContacts(InputStream is) throws IOException {
		Vector contacts = new Vector();
		// A count of zero or less yields an empty list, never null.
		for (int n = ArrayUtil.readInt(is); n > 0; n--) {
			contacts.addElement(new EmailContact(is));
		}
		return contacts;
	}

	private static void writeContacts(OutputStream os, Vector contacts) throws IOException {
		// A null list is written as count 0 and comes back as an empty Vector.
		int n = contacts == null ? 0 : contacts.size();
		ArrayUtil.writeInt(os, n);
		for (int i = 0; i < n; i++) {
			((EmailContact) contacts.elementAt(i)).toBytes(os);
		}
	}

	private void readHead(InputStream is) throws IOException {
		for (byte i = 0; i < 4; i++) {
			setString(i, readString(is));
		}
		// At end of stream read() gives -1, which is stored as byte -1 without an error.
		setByte((byte) 0, (byte) is.read());
		setByte((byte) 1, (byte) is.read());
		// Big-endian, matching the 8 bytes that ArrayUtil.writeLong writes.
		setLong((byte) 0, new DataInputStream(is).readLong());
		from = new EmailContact(is);
		to = readContacts(is);
		cc = readContacts(is);
		bcc = readContacts(is);
	}

	private void writeHead(OutputStream os) throws IOException {
		for (byte i = 0; i < 4; i++) {
			writeString(os, getString(i));
		}
		// write(int) keeps only the low 8 bits of each byte slot.
		os.write(getByte((byte) 0));
		os.write(getByte((byte) 1));
		ArrayUtil.writeLong(os, getLong((byte) 0));
		// A missing sender is written as an empty contact, because the reader always expects one.
		if (from == null) {
			EmailContact.writeEmptyBytes(os);
		} else {
			from.toBytes(os);
		}
		writeContacts(os, to);
		writeContacts(os, cc);
		writeContacts(os, bcc);
	}

	private void readBody(InputStream is) throws IOException {
		body = new EmailBody(is);
		attachments = new Vector();
		for (int n = ArrayUtil.readInt(is); n > 0; n--) {
			attachments.addElement(new EmailAttachment(is));
		}
		loaded = true;
	}

	private void writeBody(OutputStream os) throws IOException {
		if (body == null) {
			EmailBody.writeEmpty(os);
		} else {
			body.writeTo(os);
		}
		int n = attachments == null ? 0 : attachments.size();
		ArrayUtil.writeInt(os, n);
		for (int i = 0; i < n; i++) {
			((EmailAttachment) attachments.elementAt(i)).writeFields(os);
		}
	}

	// ---------------------------------------------------------------- StoredRecord (RMS)

	public final void setHeaderId(int id) {
		headerId = id;
	}

	public final int getHeaderId() {
		return headerId;
	}

	public final void setDataId(int id) {
		dataId = id;
	}

	public final int getDataId() {
		return dataId;
	}

	/**
	 * The header record must stay in the same order that setData reads: the head first, then the
	 * data record id.
	 */
	public final byte[] getHeaderBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			writeHead(out);
			// -1 while the data record has not been written yet.
			ArrayUtil.writeInt(out, dataId);
		} catch (Exception e) {
			MORANGE.instance.console.logLine("EmailMessage.getHeaderBytes: " + e);
		}
		return out.toByteArray();
	}

	public final void setData(byte[] data) {
		if (data == null) {
			return;
		}
		try {
			InputStream in = new ByteArrayInputStream(data);
			readHead(in);
			// The id must come after the Bcc list, matching getHeaderBytes.
			dataId = ArrayUtil.readInt(in);
		} catch (Exception e) {
			MORANGE.instance.console.logLine("EmailMessage.setHeaderBytes: " + e);
		}
	}

	public final byte[] readAll() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			writeBody(out);
		} catch (Exception e) {
			MORANGE.instance.console.logLine("EmailMessage.getDataBytes: " + e);
		}
		return out.toByteArray();
	}

	/**
	 * Replaces the body and attachments rather than adding to them, and marks the mail as loaded.
	 */
	public final void appendData(byte[] data) {
		if (data == null) {
			return;
		}
		try {
			readBody(new ByteArrayInputStream(data));
		} catch (Exception e) {
			MORANGE.instance.console.logLine("EmailMessage.setDataBytes: " + e);
		}
	}

	// Keeps the body and attachments loaded until the matching endEdit().
	public final void beginEdit() {
		store.lockAndNotify();
	}

	public final void endEdit() {
		store.unlock();
	}

	// First lock: load the body and attachments from the record store.
	public final void onFirstLock() {
		// Only when nothing is loaded and a data record exists; a new mail has dataId -1 and is
		// skipped.
		if (!loaded && dataId > 0) {
			DataRecordStore records = EmailScreen.getInstance().listener;
			if (records != null) {
				records.loadRecordData(this);
			}
		}
	}

	// Last unlock: release them again once they are safely stored.
	public final void onLastUnlock() {
		// Only saved mails that have a header record drop their data; any other mail would lose a
		// body that is stored nowhere else.
		if (saved && headerId > 0) {
			body = null;
			attachments = null;
			loaded = false;
		}
	}

	// Field store sizes: 4 strings, 2 bytes, 1 long.
	public final byte getStringCount() {
		return 4;
	}

	public final byte getIntCount() {
		return 0;
	}

	public final byte getLongCount() {
		return 1;
	}

	public final byte getByteCount() {
		return 2;
	}

	public final byte getBoolCount() {
		return 0;
	}

	// Called once the record has been written to the store.
	public final void markSaved() {
		saved = true;
	}

	public final void markRemoved() {
		// Resetting the ids makes isPending false and stops onLastUnlock from dropping data.
		deleted = true;
		headerId = -1;
		dataId = -1;
	}

	public final boolean isDeleted() {
		return deleted;
	}

	// ---------------------------------------------------------------- fields

	public final long getLong(byte slot) {
		return store.getLong(slot);
	}

	public final void setLong(byte slot, long value) {
		store.setLong(slot, value);
	}

	public final String getReference() {
		return getString((byte) 2);
	}

	public final void setReference(String reference) {
		setString((byte) 2, reference);
	}

	public final String getSender() {
		return from == null ? "" : from.getString((byte) 0);
	}

	public final String getReplyAddress() {
		return getSender();
	}

	public final String getFromName() {
		return from == null || from.isEmpty() ? "" : from.toDisplayString();
	}

	private static String joinAddresses(Vector contacts) {
		if (contacts == null || contacts.isEmpty()) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < contacts.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			// Addresses only, joined by a comma with no space.
			sb.append(((EmailContact) contacts.elementAt(i)).getString((byte) 0));
		}
		return sb.toString();
	}

	public final String getTo() {
		return joinAddresses(to);
	}

	public final String getCc() {
		return joinAddresses(cc);
	}

	public final String getBcc() {
		return joinAddresses(bcc);
	}

	public final void setRecipients(Vector contacts) {
		to = contacts;
	}

	public final void setCc(Vector contacts) {
		cc = contacts;
	}

	public final void setBcc(Vector contacts) {
		bcc = contacts;
	}

	// An incoming mail: the server holds its original, so it can be replied to
	// and forwarded by reference.
	public final boolean isIncoming() {
		// Bit 0 of byte 1; the other flag bits are ignored here.
		return (getByte((byte) 1) & 1) != 0;
	}

	public final boolean canResend() {
		byte status = getByte((byte) 0);
		// Only sending (5) and failed (7) mails can be sent again.
		return status == 5 || status == 7;
	}

	// The mail is still kept in the list's store.
	public final boolean isPending() {
		return headerId > 0 && !deleted;
	}

	// ---------------------------------------------------------------- list row

	public final String getHint(int line) {
		switch (line) {
			case 0:
				if (isIncoming()) {
					// Contact string 1 is shown for incoming mail; when it is empty, the sender
					// address is shown instead.
					String name = from == null ? "" : from.getString((byte) 1);
					return StringUtils.isEmpty(name) ? getSender() : name;
				}
				return Strings.get("To") + ": " + getTo();
			case 1:
				return getString((byte) 1);
			default:
				return "";
		}
	}

	public final String getTimeText() {
		return TimeUtil.formatDateTimeShort(getLong((byte) 0));
	}

	public final Image getIcon() {
		Object key;
		switch (getByte((byte) 0)) {
			case 1: key = MailIconSet.readIcon; break;
			case 2: key = MailIconSet.repliedIcon; break;
			case 3: key = MailIconSet.sentIcon; break;
			// Draft (4) and sending (5) share one icon.
			case 4: case 5: key = MailIconSet.draftIcon; break;
			case 6: key = MailIconSet.deliveredIcon; break;
			case 7: key = MailIconSet.failedIcon; break;
			default: key = MailIconSet.defaultIcon; break;
		}
		return MailIconSet.get(key);
	}
}
