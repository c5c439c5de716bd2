package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The wire rules of the packets (protocol.md §2): the frame, the envelope of a request (type, ID with its "-" and
 * "." marks, the body to the end), the system packet, and every Message class read back, by the shared helpers, as
 * the body it wrote; a chat message (MessagePacket 1) also reads back field by field, and a page's choice list with
 * its icons.
 */
public class EncodingTest {
	@BeforeClass
	public static void startTheApp() throws Exception {
		Phone.start(new Properties()); // the encoding helpers read the app's properties (LANG, BSI, NSI)
		Phone.waitFor(LogoScreen.class, 30000); // the start has loaded the components: only then may the test make
		// the app's objects, whose classes the start thread may be setting up
	}

	/**
	 * Builds the payload vector setTypeAndPayload takes, with its items in the order given.
	 */
	static Vector v(Object... items) {
		return new Vector(Arrays.asList(items));
	}

	/** Framed as Communicator writes it, then read as Communicator.readPacket reads it. */
	static TlvValue throughTheWire(TlvValue packet) throws Exception {
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		ArrayUtil.writeFully(wire, packet.toBytes());
		ProgressInputStream in = new ProgressInputStream(new ByteArrayInputStream(wire.toByteArray()));
		assertTrue(in.hasData());
		// Takes off the frame's length: what remains must be exactly the packet's bytes, so the
		// frame adds nothing after the packet.
		in.readLength();
		assertEquals(packet.toBytes().length, in.available());
		return new TlvValue(in);
	}

	@Test
	public void everyMessageIsTheBodyOfItsRequestToThePacketsEnd() throws Exception {
		// The contacts stay empty: only the body bytes are compared, not the fields.
		ChatContact to = new ChatContact(), from = new ChatContact();
		Message[] messages = { new PacketSerializer().setTypeAndPayload((byte) 7, v("ext", new byte[] { 9 })),
				new FriendPacket().setTypeAndPayload((byte) 1, v(new Integer(5), new Byte((byte) 2), new byte[] { 3 })),
				new MessagePacket().setTypeAndPayload((byte) 1, v(to, from, "hi")),
				new ChatRoomPacket().setTypeAndPayload((byte) 10, v(new Integer(7))),
				new EmailPacket().setTypeAndPayload((byte) 4, v("a@b.example", "pw")),
				new BrowserPacket().setTypeAndPayload((byte) 3, v("http://x.example/")),
				new PerfReportPacket().setTypeAndPayload((byte) 2, v("http://x.example/", new Long(12))),
				new HomeNotificationPacket().setTypeAndPayload((byte) 3, v(new Integer(1), new Integer(2))),
				new FileCommand((byte) 1, "ls", v("/")) };
		// Each message's body, written alone, must equal all the request's input that is left
		// after the envelope is read.
		for (int i = 0; i < messages.length; i++) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			messages[i].write(body);
			TlvValue request = new TlvValue();
			// The '-' and '.' marks do not come back in the ID: it reads as "r0", and the '.'
			// reads as the premium flag.
			request.putString((byte) 0, "-r" + i + ".");
			request.putInt((byte) 0, 29);
			// The message is written as the body after the envelope fields.
			request.child = messages[i];
			TlvValue read = throughTheWire(request);
			String what = messages[i].getClass().getSimpleName();
			// Read in the envelope's order: the type, whether there is an ID, the ID, its premium
			// mark, and then the body.
			assertEquals(what, 29, read.getInt((byte) 0));
			assertFalse(what, read.isNull());
			assertEquals(what, "r" + i, read.getString((byte) 0));
			assertTrue(what + ": the '.' asks for premium", read.getBoolean((byte) 0));
			// readAll reads to the end of the input, so no byte may follow the body inside the
			// packet.
			assertArrayEquals(what, body.toByteArray(), ArrayUtil.readAll(read.input));
		}
	}

	@Test
	public void aSystemPacketHasNoIdAndItsTypeInTheSecondInt() throws Exception {
		TlvValue read = throughTheWire(new TlvValue(5, new ByteArrayBody(new byte[] { 0, 0, 0, 2 })));
		// With no ID, the int after the first one is the system packet's own type.
		assertTrue(read.isNull());
		assertEquals(5, read.getIntValue());
		assertEquals(2, ArrayUtil.readInt(read.input));
		assertEquals(13, Communicator.keepAliveData.length); // the smallest packet readPacket accepts
	}

	@Test
	public void aChatMessageReadsBackWhatItWrites() throws Exception {
		ChatContact to = new ChatContact(), from = new ChatContact();
		to.setByte((byte) 0, (byte) 2);
		to.setString((byte) 0, "bob@im.example");
		from.setByte((byte) 0, (byte) 2);
		from.setString((byte) 0, "alice@im.example");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new MessagePacket().setTypeAndPayload((byte) 1, v(to, from, "héllo")).write(out);
		// A fresh packet reads the bytes, so nothing is carried over from the writer object.
		Message read = new MessagePacket().readFrom(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(1, read.type);
		assertEquals("bob@im.example", ((ChatContact) read.headers.elementAt(0)).getString((byte) 0));
		assertEquals(2, ((ChatContact) read.headers.elementAt(1)).getByte((byte) 0));
		assertEquals("alice@im.example", ((ChatContact) read.headers.elementAt(1)).getString((byte) 0));
		// A non-ASCII letter checks that the text round-trips beyond ASCII.
		assertEquals("héllo", read.headers.elementAt(2));
		to.setString((byte) 4, "tag 2"); // a property comes back in the field it was written from
		out.reset();
		to.writeTo(out, new byte[] { 2 });
		ChatContact back = new ChatContact();
		back.readFrom(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("tag 2", back.getString((byte) 4));
	}

	@Test
	public void aChoiceListReadsEachIconToItsLength() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream(), choices = new ByteArrayOutputStream();
		// A real PNG image, so the icon bytes are a whole image and not arbitrary bytes.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		// The count comes first, then for each choice its value, its label and its icon, each
		// written by writeBytes.
		ArrayUtil.writeInt(choices, 2);
		for (String label : new String[] { "Red", "Green" }) {
			ArrayUtil.writeBytes(choices, StringUtils.encodeUtf8(label.toLowerCase()));
			ArrayUtil.writeBytes(choices, StringUtils.encodeUtf8(label));
			ArrayUtil.writeBytes(choices, png.toByteArray());
		}
		ByteArrayOutputStream item = new ByteArrayOutputStream();
		item.write(1); // one tag: 5, the choices
		item.write(5);
		ArrayUtil.writeBytes(item, choices.toByteArray());
		ChoiceItem choice = new ChoiceItem(null, new ByteArrayInputStream(item.toByteArray()));
		// "Green" can be read only if the first choice's icon was skipped to its exact length.
		assertEquals("Green", choice.getItemText(1));
		choice.selectedIndex = 1;
		// getValue gives the choice's value and not its label; the lower case shows which one was
		// returned.
		assertEquals("green", choice.getValue());
	}
}
