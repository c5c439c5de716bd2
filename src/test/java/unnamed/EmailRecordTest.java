package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The email records read back what they write: a mail (EmailMessage) on the wire, in a 101 and a request 2, and in
 * its two store records; an account (EmailAccount) in its request, list and store forms; the empty contact and
 * body forms; and the server's answers 1, 3 and 104 that EmailPacket reads.
 */
public class EmailRecordTest {

	@BeforeClass
	public static void startApp() throws Exception {
		Phone.start(new Properties()); // the records belong to the app's email screens
		Phone.waitFor(LogoScreen.class, 30000); // the start has loaded the components: only then may the test make
		// the app's objects, whose classes the start thread may be setting up
	}

	static EmailMessage mail() {
		EmailMessage r = new EmailMessage();
		r.setString((byte) 0, "u1");
		r.setString((byte) 1, "Subject é");
		r.setReference("ref9");
		r.setString((byte) 3, "alice@brightleaf.example");
		// Byte 1 set to 1 is what isIncoming() reads back as true in assertSameMail.
		r.setByte((byte) 0, (byte) 5);
		r.setByte((byte) 1, (byte) 1);
		r.setLong((byte) 0, 1234567890123L);
		Vector to = new Vector(), cc = new Vector();
		to.addElement(new EmailContact("bob@brightleaf.example", "Bob"));
		// A recipient with no name.
		to.addElement(new EmailContact("carol@x.example", null));
		cc.addElement(new EmailContact("dan@x.example", "Dan"));
		r.setRecipients(to);
		r.setCc(cc);
		r.body = new EmailBody();
		r.body.body = "Hello\nworld";
		r.body.putInt((byte) 1, 11);
		r.attachments = new Vector();
		r.attachments.addElement(new EmailAttachment("f1", "photo.jpg", 1234));
		return r;
	}

	static void assertSameMail(EmailMessage r) {
		assertEquals("u1", r.getString((byte) 0));
		assertEquals("Subject é", r.getString((byte) 1));
		assertEquals("ref9", r.getReference());
		assertEquals("alice@brightleaf.example", r.getString((byte) 3));
		assertEquals(5, r.getByte((byte) 0));
		assertEquals(true, r.isIncoming());
		assertEquals(1234567890123L, r.getLong((byte) 0));
		// No sender was set, so it reads back as "". The To and Cc lists give only the addresses,
		// joined by commas, without names.
		assertEquals("", r.getSender());
		assertEquals("bob@brightleaf.example,carol@x.example", r.getTo());
		assertEquals("dan@x.example", r.getCc());
		assertEquals("", r.getBcc());
	}

	static void assertSameBody(EmailMessage r) {
		assertEquals("Hello\nworld", r.body.body);
		assertEquals(11, r.body.getInt((byte) 1));
		EmailAttachment a = (EmailAttachment) r.attachments.elementAt(0);
		assertEquals("f1", a.getString((byte) 0));
		assertEquals("photo.jpg", a.getString((byte) 1));
		assertEquals(1234, a.getInt((byte) 0));
	}

	static InputStream written(Message m) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m.write(out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	static Vector of(Object a, Object b) {
		Vector v = new Vector();
		v.addElement(a);
		// A null b leaves a one-element vector, the form requests 6 and 7 take.
		if (b != null)
			v.addElement(b);
		return v;
	}

	@Test
	public void aMailOnTheWireIn101AndRequest2() throws Exception {
		EmailMessage sent = mail();
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		sent.toBytes(wire);
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		packet.write(101);
		ArrayUtil.writeBytes(packet, wire.toByteArray()); // 101 wraps the mail in a section
		ArrayUtil.writeInt(packet, 77); // and nothing after it is read
		EmailPacket r = (EmailPacket) new EmailPacket().readFrom(new ByteArrayInputStream(packet.toByteArray()));
		EmailMessage received = (EmailMessage) r.headers.elementAt(0);
		assertSameMail(received);
		assertSameBody(received);

		// Request 2 is the type byte, the reference string and then the whole mail.
		InputStream request = written(new EmailPacket().setTypeAndPayload((byte) 2, of("ref9", sent)));
		assertEquals(2, request.read());
		assertEquals("ref9", ArrayUtil.readString(request));
		EmailMessage again = new EmailMessage(request);
		assertSameMail(again);
		assertSameBody(again);
		// Nothing is left after the mail.
		assertEquals(0, request.available());
	}

	@Test
	public void aMailInItsStoreRecordsAndTheEmptyFromAndBody() throws Exception {
		EmailMessage stored = mail();
		stored.setDataId(42); // the data record's id, kept in the header
		EmailMessage loaded = new EmailMessage(7);
		// The header record comes first; the data record appended after it brings the body and
		// attachments.
		loaded.setData(stored.getHeaderBytes());
		assertSameMail(loaded);
		assertEquals(42, loaded.getDataId());
		loaded.appendData(stored.readAll());
		assertSameBody(loaded);

		EmailMessage empty = new EmailMessage(); // no from, no body: their empty forms
		empty.setString((byte) 0, "u2");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		empty.toBytes(out);
		EmailMessage back = new EmailMessage(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("u2", back.getString((byte) 0));
		assertEquals("", back.getFromName());
		assertEquals("", back.body.body);
		assertEquals(0, back.attachments.size());
	}

	static EmailAccount account(String name, int status) {
		EmailAccount a = new EmailAccount(-1);
		a.setString((byte) 0, name);
		a.setString((byte) 1, "pw");
		a.setString((byte) 2, "pop.x.example");
		a.setString((byte) 3, "login");
		a.setInt((byte) 0, 2);
		a.setInt((byte) 1, status);
		return a;
	}

	static void assertSameAccount(EmailAccount a, String name, int status) {
		assertEquals(name, a.getString((byte) 0));
		assertEquals("pw", a.getString((byte) 1));
		assertEquals("pop.x.example", a.getString((byte) 2));
		assertEquals("login", a.getString((byte) 3));
		assertEquals(2, a.getInt((byte) 0));
		assertEquals(status, a.getInt((byte) 1));
	}

	@Test
	public void anAccountInRequests6And7TheListAnswerAndItsStoreRecord() throws Exception {
		InputStream add = written(new EmailPacket().setTypeAndPayload((byte) 6, of(account("a@x.example", 4), null)));
		assertEquals(6, add.read());
		assertSameAccount(new EmailAccount(add), "a@x.example", 4);

		InputStream delete = written(new EmailPacket().setTypeAndPayload((byte) 7, of(account("a@x.example", 4), null)));
		assertEquals(7, delete.read());
		EmailAccount named = new EmailAccount(delete);
		assertEquals("a@x.example", named.getString((byte) 0));
		// Only the name is checked, and nothing follows the account in the request.
		assertEquals(0, delete.available());

		ByteArrayOutputStream list = new ByteArrayOutputStream(); // answer 8: accounts to the end of the frame
		list.write(8);
		account("a@x.example", 0).toBytes(list, EmailAccount.headerMagic);
		account("b@x.example", 3).toBytes(list, EmailAccount.headerMagic);
		Vector accounts = new EmailPacket().readFrom(new ByteArrayInputStream(list.toByteArray())).headers;
		assertEquals(2, accounts.size());
		assertSameAccount((EmailAccount) accounts.elementAt(1), "b@x.example", 3);
		// Hint 1 is the status message picked by the account's status, here 3.
		assertEquals(EmailAccount.statusMessages[3], ((EmailAccount) accounts.elementAt(1)).getHint(1));

		EmailAccount loaded = new EmailAccount(3);
		loaded.setData(account("c@x.example", 1).getHeaderBytes());
		assertSameAccount(loaded, "c@x.example", 1);
	}

	@Test
	public void theAnswersSendResultBodyPartAndWaitingCount() throws Exception {
		// Answer 2 carries one byte, the send result, which is read as a Byte.
		Vector result = new EmailPacket().readFrom(new ByteArrayInputStream(new byte[] {2, 7})).headers;
		assertEquals(new Byte((byte) 7), result.elementAt(0));

		ByteArrayOutputStream section = new ByteArrayOutputStream();
		ArrayUtil.writeBytes(section, StringUtils.encodeUtf8("acc"));
		ArrayUtil.writeBytes(section, StringUtils.encodeUtf8("u1"));
		EmailBody part = new EmailBody();
		part.body = "more text";
		// 1009 − 1000 = 9, the length of "more text".
		part.putInt((byte) 0, 1000);
		part.putInt((byte) 1, 1009);
		part.writeTo(section);
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		packet.write(3);
		// Answer 3 wraps the account, the mail id and the body part in one section.
		ArrayUtil.writeBytes(packet, section.toByteArray());
		Vector body = new EmailPacket().readFrom(new ByteArrayInputStream(packet.toByteArray())).headers;
		assertEquals("acc", body.elementAt(0));
		assertEquals("u1", body.elementAt(1));
		EmailBody read = (EmailBody) body.elementAt(2);
		assertEquals("more text", read.body);
		assertEquals(1000, read.getInt((byte) 0));
		assertEquals(1009, read.getInt((byte) 1));

		// Answer 104, then a four-byte int read high byte first: 0, 0, 1, 2 gives 1 × 256 + 2 =
		// 258.
		Vector waiting = new EmailPacket().readFrom(new ByteArrayInputStream(new byte[] {104, 0, 0, 1, 2})).headers;
		assertEquals(new Integer(258), waiting.elementAt(0));
	}
}
