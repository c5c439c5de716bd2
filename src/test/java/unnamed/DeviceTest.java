package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

import com.sun.net.httpserver.HttpServer;

import Main.MORANGE;
import standin.MorangeServer;
import standin.WebService;

/**
 * The phone's devices through the stand-ins (camera, microphone, clips, address book, SMS), from the links of a page
 * (src/test/resources/device12/device.html) whose server keeps what is posted to /upload: snapshot and its
 * resolution, voice clip, audio clip and alert at the volume setting, contacts import and export, the address book,
 * SMS; and the application/mocontacts format read back as written.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceTest {
	/**
	 * The tests run in name order (a_ to h_) and share this state: a_ starts both servers and the
	 * phone, and each later test carries on from the page the one before it left.
	 */
	static MorangeServer server;
	static HttpServer pages;
	static String site;
	/** What the page server got posted to /upload: [content type, bytes]. */
	static final Vector posted = new Vector();
	/** What it answers for /contacts.bin. */
	static volatile byte[] contactsFile;

	@AfterClass
	public static void stop() {
		server.stop();
		pages.stop(0);
	}

	/** Opens the link on the devices page (loaded again first if it isn't shown). */
	static void link(String text) throws Exception {
		// If another page is shown, or the devices page is still loading, the devices page is
		// opened again so the link can be found on it.
		if (Phone.page() == null || !"Devices".equals(Phone.page().getTitle()) || Phone.page().page.isLoading())
			deviceAgain();
		WebBrowserTest.open(Phone.page(), text);
	}

	/** Waits for the devices page to show again (a new page, not the one given), or opens it as typed. */
	static void deviceAgain(final WebPageCanvas old) throws Exception {
		// The new page must be a different object from old, so the page shown before the reload
		// cannot satisfy the wait.
		Phone.waitUntil("the devices page", 10000, () -> Phone.page() != old && Phone.page() != null && "Devices".equals(Phone.page().getTitle()));
		Phone.waitForPage("Devices");
	}

	static void deviceAgain() throws Exception {
		// old is taken before openUrl, so that deviceAgain(old) waits for the page that the open
		// brings.
		WebPageCanvas old = Phone.page();
		BrowserScreen.getInstance().openUrl(site + "/device.html", true);
		deviceAgain(old);
	}

	static String panel() {
		// Gives null when no screen is current or the current screen has no panel.
		Dialog d = Screen.display.currentScreen == null ? null : Screen.display.currentScreen.panel;
		return d == null ? null : d.message;
	}

	static void waitForPanel(final String text) throws Exception {
		// The wait's description holds the panel message from when the wait started, for the
		// failure text.
		Phone.waitUntil("\"" + text + "\" (" + panel() + ")", 10000, () -> panel() != null && panel().startsWith(text));
	}

	/** Moves to the panel's button with this label and presses FIRE. */
	static void button(String label) throws Exception {
		Dialog d = Screen.display.currentScreen.panel;
		int i = 0;
		// If no label matches, i ends equal to the button count and the assertion fails.
		while (i < d.buttons.size() && !label.equals(((MenuCommand) d.buttons.elementAt(i)).label))
			i++;
		assertTrue("no button " + label + " in " + d.message, i < d.buttons.size());
		// The selection moves one press at a time toward i; FIRE comes only once it is there.
		while (d.selectedIndex != i)
			Phone.press(d.selectedIndex < i ? Phone.DOWN : Phone.UP);
		Phone.press(Phone.FIRE);
	}

	static byte[] lastPosted(String type) throws Exception {
		// The server answers every upload with the "Uploaded" page, so that title shows the post
		// has arrived; the last element is the newest post.
		Phone.waitUntil("the upload", 10000, () -> Phone.page() != null && "Uploaded".equals(Phone.page().getTitle()));
		Object[] p = (Object[]) posted.lastElement();
		assertEquals(type, p[0]);
		return (byte[]) p[1];
	}

	/** The viewfinder, any key, the preview; returns the preview. */
	static ItemListScreen snapshot() throws Exception {
		link("Take a photo");
		Phone.waitUntil("the viewfinder", 5000, () -> MORANGE.instance.display.getCurrent() instanceof CameraViewfinder);
		((CameraViewfinder) MORANGE.instance.display.getCurrent()).keyPressed(Phone.FIRE); // any key
		Phone.waitUntil("the preview", 5000, () -> Screen.display.currentScreen != null
				&& "Preview".equals(Screen.display.currentScreen.getTitle()));
		return (ItemListScreen) Screen.display.currentScreen;
	}

	@Test
	public void a_snapshotIsPostedToThePage() throws Exception {
		// Must run first: it builds the page server that every later test loads from. An upload is
		// recorded and answered with its byte count, /contacts.bin gives whatever e_ set, and any
		// other path is read from the device12 resources.
		pages = Phone.pageServer(x -> {
			String path = x.getRequestURI().getPath();
			byte[] body;
			if (path.equals("/upload")) {
				byte[] got = ArrayUtil.readAll(x.getRequestBody());
				posted.addElement(new Object[] { x.getRequestHeaders().getFirst("Content-Type"), got });
				body = ("<title>Uploaded</title><p>" + got.length + " bytes</p>").getBytes("UTF-8");
			} else
				body = path.equals("/contacts.bin") ? contactsFile : Phone.resource("device12", path);
			// The content type goes by the path's ending: .wav for clips, .bin for the contacts
			// format, HTML for everything else.
			Phone.reply(x, path.endsWith(".wav") ? "audio/x-wav"
					: path.endsWith(".bin") ? "application/mocontacts" : "text/html; charset=UTF-8", body);
		});
		site = Phone.site(pages);
		WebService.setPageServer(site);
		server = Phone.standIn();
		Phone.startOn(server, "alice");
		Phone.waitFor(WebPageCanvas.class, 30000);
		Phone.waitUntil("online", 30000, () -> MORANGE.instance.isConnectionReady());
		deviceAgain();
		WebBrowserTest.open(snapshot(), "Use photo");
		BufferedImage photo = ImageIO.read(new ByteArrayInputStream(lastPosted("image/jpeg")));
		// 160 × 120 = 19200 pixels; comparing the product also accepts the picture turned on its
		// side.
		assertEquals("the camera's default size", 160 * 120, photo.getWidth() * photo.getHeight());
	}

	@Test
	public void b_resolutionSettingIsUsedForTheNextSnapshot() throws Exception {
		Phone.page().openLink("mohomepage:ShowSettings?module=general");
		SettingsMenu menu = (SettingsMenu) Phone.waitFor(SettingsMenu.class, 5000);
		WebBrowserTest.focus(menu, 10); // Camera
		Phone.press(Phone.FIRE);
		Phone.waitFor(ResolutionForm.class, 3000);
		// Two DOWN presses and FIRE choose 240x320, which is stored under CAM_DEFAULT_RESOLUTION
		// as "2".
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // 240x320
		Phone.waitFor(SettingsMenu.class, 3000);
		assertEquals("2", ConfigStore.loadConfig("CAM_DEFAULT_RESOLUTION"));
		Phone.press(Phone.SOFT_RIGHT);
		ItemListScreen preview = snapshot();
		// Item 3 of the preview holds its dimension line.
		assertEquals("Dimension: 240x320", ((TextLabel) preview.items.elementAt(3)).text);
		// The count before Discard shows that discarding posts nothing.
		int before = posted.size();
		Phone.choose("Discard");
		Phone.waitForPage("Devices");
		assertEquals("nothing posted", before, posted.size());
	}

	@Test
	public void c_voiceClipIsRecordedPlayedAndPosted() throws Exception {
		link("Record a voice clip");
		waitForPanel("Please set phone to non-silent mode.");
		button("Record");
		waitForPanel("Recording...");
		Thread.sleep(500);
		button("Stop");
		// Every message starts with "", so this waits for any panel at all.
		waitForPanel("");
		// The pattern asks for at least two digits without a leading zero, that is 10 bytes or
		// more.
		assertTrue(panel(), panel().matches("[1-9][0-9]+ bytes recorded."));
		button("Play");
		waitForPanel("Please set phone to non-silent mode.\nPlaying...");
		waitForPanel("Stopped."); // at the clip's end
		button("Use");
		byte[] clip = lastPosted("audio/x-wav");
		// A WAV file starts with the four bytes "RIFF"; ISO-8859-1 turns each byte into one
		// character.
		assertEquals("RIFF", new String(clip, 0, 4, "ISO-8859-1"));
	}

	@Test
	public void d_audioClipAndAlertSoundPlayAtTheVolumeSetting() throws Exception {
		Phone.page().openLink("mohomepage:ShowSettings?module=general");
		SettingsMenu menu = (SettingsMenu) Phone.waitFor(SettingsMenu.class, 5000);
		WebBrowserTest.focus(menu, 2); // Sound volume
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the choices", 3000, () -> Screen.display.currentScreen != menu);
		// Two UP presses and FIRE choose the level that reads back as 60.
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitFor(SettingsMenu.class, 3000);
		assertEquals(60, MORANGE.instance.getVolumeLevel());
		Phone.press(Phone.SOFT_RIGHT);
		link("Play a beep");
		waitForPanel("Please set phone to non-silent mode.\nPlaying...");
		// The last element is the newest player, the one the beep made.
		Player beep = (Player) Manager.players.lastElement();
		assertEquals("audio/x-wav", beep.getContentType());
		assertEquals(60, ((VolumeControl) beep.getControl("VolumeControl")).getLevel());
		waitForPanel("Stopped.");
		button("Cancel");
		MORANGE.instance.alert(0, false, false, false, ChatAccountsScreen.alertSound); // as a chat message does
		Player alert = (Player) Manager.players.lastElement();
		// The alert plays as AMR while the beep is WAV, and both follow the same volume setting.
		assertEquals("audio/amr", alert.getContentType());
		assertEquals(60, ((VolumeControl) alert.getControl("VolumeControl")).getLevel());
	}

	static AddressBookEntry contact(String name, String email, String mobile, String home, String office) {
		// Field keys as these parameters set them: 1 email, 2 name, 3 mobile, 4 home, 5 office.
		AddressBookEntry c = new AddressBookEntry(-1);
		c.setString((byte) 2, name);
		c.setString((byte) 1, email);
		c.setString((byte) 3, mobile);
		c.setString((byte) 4, home);
		c.setString((byte) 5, office);
		return c;
	}

	static byte[] mocontacts(AddressBookEntry... contacts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An int count comes first, then the entries; read() loops over the same count.
		ArrayUtil.writeInt(out, contacts.length);
		for (AddressBookEntry c : contacts)
			c.writeToStream(out, AddressBookEntry.fieldKeys);
		return out.toByteArray();
	}

	static String read(byte[] mocontacts) throws Exception {
		ByteArrayInputStream in = new ByteArrayInputStream(mocontacts);
		String s = "";
		for (int i = ArrayUtil.readInt(in); i > 0; i--)
			s += new AddressBookEntry(in).getSearchText() + ";";
		return s;
	}

	@Test
	public void e_contactsImportedWithoutDuplicatesThenExported() throws Exception {
		// Set before the link, so the page server hands this file out for /contacts.bin.
		contactsFile = mocontacts(contact("Ann Lee", "ann@example.com", "+49 111", "", ""),
				contact("Bo Dee", "", "222", "333", "444"));
		link("Import contacts");
		waitForPanel("Writing finished.\n2 new contacts saved to the phone.");
		WebPageCanvas old = Phone.page();
		Phone.press(Phone.FIRE);
		deviceAgain(old); // the page after
		link("Import contacts");
		waitForPanel("Writing finished.\n0 new contacts saved to the phone."); // both are there already
		old = Phone.page();
		Phone.press(Phone.FIRE);
		deviceAgain(old);
		link("Export contacts");
		// Phone numbers keep only + and digits ("+49 111" gives "+49111"), and empty fields add
		// nothing.
		assertEquals("Ann Leeann@example.com+49111;Bo Dee222333444;", read(lastPosted("application/mocontacts")));
	}

	@Test
	public void f_addressBookNewViewSmsEditDelete() throws Exception {
		Phone.page().openLink("mocontacts:");
		ContactsScreen book = (ContactsScreen) Phone.waitFor(ContactsScreen.class, 5000);
		Phone.choose("New");
		ContactEditForm form = (ContactEditForm) Phone.waitFor(ContactEditForm.class, 3000);
		String[] values = { "Cy Moe", "cy@example.com", "+4955" };
		for (int i = 0; i < 3; i++) {
			// Fields 0 to 2 of the new contact's form get the name, the email and the phone.
			WebBrowserTest.focus(form, WebBrowserTest.field(form, i));
			Phone.press(Phone.FIRE);
			Phone.type(values[i]);
		}
		Phone.choose("Save");
		Phone.waitFor(ContactsScreen.class, 3000);
		assertEquals(1, book.items.size());
		WebBrowserTest.focus(book, 0);
		Phone.press(Phone.FIRE);
		ContactForm view = (ContactForm) Phone.waitFor(ContactForm.class, 3000);
		assertEquals("Cy Moe", view.getTitle());
		WebBrowserTest.open(view, "sms:+4955"); // Send SMS
		Phone.waitUntil("the text box", 3000, () -> MORANGE.instance.display.getCurrent() instanceof EditTextBox);
		EditTextBox box = (EditTextBox) MORANGE.instance.display.getCurrent();
		assertEquals("Send SMS to +4955", box.getTitle());
		box.setString("Hello Cy");
		box.commandAction(box.okCommand, box);
		waitForPanel("SMS sent to +4955.");
		// Connection.sent records each SMS as "number: text".
		assertEquals("+4955: Hello Cy", Connection.sent.lastElement());
		Phone.press(Phone.FIRE);
		Phone.choose("Edit");
		form = (ContactEditForm) Phone.waitFor(ContactEditForm.class, 3000);
		WebBrowserTest.focus(form, WebBrowserTest.field(form, 0));
		Phone.press(Phone.FIRE);
		Phone.type("Cy Moeller");
		Phone.choose("Save");
		// Waits for both the view and its new title, because the save returns before the title
		// changes.
		Phone.waitUntil("the contact again", 3000, () -> Screen.display.currentScreen == view && "Cy Moeller".equals(view.getTitle()));
		Phone.choose("Delete");
		button("Yes");
		Phone.waitFor(ContactsScreen.class, 3000);
		assertEquals(0, book.items.size());
	}

	@Test
	public void g_smsFromAPageIsEditedSentOrRefusedThenTheNextPage() throws Exception {
		link("Send an SMS");
		Phone.waitUntil("the text box", 3000, () -> MORANGE.instance.display.getCurrent() instanceof EditTextBox);
		EditTextBox box = (EditTextBox) MORANGE.instance.display.getCurrent();
		assertEquals("Hi there", box.getString());
		box.commandAction(box.okCommand, box);
		waitForPanel("SMS sent to +4912345.");
		assertEquals("+4912345: Hi there - Alice", Connection.sent.lastElement()); // with the signature
		Phone.press(Phone.FIRE);
		Phone.waitForPage("Sent");
		link("SMS to the office"); // no edit: shown to confirm; not a phone number
		Phone.waitUntil("the text to confirm", 3000, () -> MORANGE.instance.display.getCurrent() instanceof EditTextBox);
		box = (EditTextBox) MORANGE.instance.display.getCurrent();
		assertEquals("Hi", box.getString());
		// UNEDITABLE is a flag bit, so it is masked out of the constraints.
		assertEquals(TextField.UNEDITABLE, box.getConstraints() & TextField.UNEDITABLE);
		box.commandAction(box.okCommand, box);
		waitForPanel("Could not send SMS to office.");
		Phone.press(Phone.FIRE);
		Phone.waitForPage("Failed");
	}

	@Test
	public void h_mocontactsReadBackAsWritten() throws Exception {
		// The accented name checks that the UTF-8 strings come back intact.
		AddressBookEntry c = contact("Zoë Ünal", "z@example.com", "+1 (555) 12-34", "0 30", "x9");
		c.setString((byte) 0, "id7");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		c.writeToStream(out, AddressBookEntry.fieldKeys);
		AddressBookEntry back = new AddressBookEntry(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("id7", back.getString((byte) 0));
		// "+1 (555) 12-34" gives "+15551234", "0 30" gives "030" and "x9" gives "9".
		assertEquals("Zoë Ünalz@example.com+15551234030" + "9", back.getSearchText()); // phones keep + and digits
		out.reset(); // a field type the reader doesn't know is skipped, the next one still read
		// By hand: the id, the byte 2, then type 9 holding "?" and type 3 holding "Al"; only "Al"
		// reaches the search text.
		ArrayUtil.writeBytes(out, StringUtils.encodeUtf8("id8"));
		out.write(2);
		out.write(9);
		ArrayUtil.writeBytes(out, StringUtils.encodeUtf8("?"));
		out.write(3);
		ArrayUtil.writeBytes(out, StringUtils.encodeUtf8("Al"));
		assertEquals("Al", new AddressBookEntry(new ByteArrayInputStream(out.toByteArray())).getSearchText());
		out.reset();
		c.writeToStream(out, null); // no fields
		// With no fields written, the id still comes back.
		assertEquals("id7", new AddressBookEntry(new ByteArrayInputStream(out.toByteArray())).getString((byte) 0));
		assertEquals("", new AddressBookEntry(new ByteArrayInputStream(out.toByteArray())).getSearchText());
	}
}
