package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.FileService;
import standin.MailService;
import standin.MorangeServer;

/**
 * The email jobs, as alice works them in the app against the stand-in: open, accounts, check and push mail, read,
 * send, reply, forward, resend, drafts, attachments, compose from a page, delete, settings. Mail to her own
 * address comes back to her; mail to bob waits in bob's mailbox.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EmailTest {
	/**
	 * Mail to ALICE is delivered back to her, and mail to BOB waits in bob's mailbox.
	 */
	static final String ALICE = "alice@brightleaf.example", BOB = "bob@brightleaf.example";
	static MorangeServer server;
	static MailService mail;
	static EmailScreen list;

	@BeforeClass
	public static void logIn() throws Exception {
		server = Phone.standIn();
		mail = MailService.install(server);
		server.register(FileService.TYPE, new FileService(new File("stubs/standin/files")));
		Phone.startOn(server, "alice", "KeepAlive", "1000"); // i_: a dropped connection is noticed within a second
		// logged in, so the start has loaded the components, before the test touches the email classes that it sets up
		Phone.waitUntil("login", 30000, () -> Main.MORANGE.instance != null && Main.MORANGE.instance.isConnectionReady());
		Phone.waitUntil("the account list synced on login", 30000, () -> EmailScreen.instance != null
				&& EmailAccountsList.getInstance().hasItems());
		list = EmailScreen.getInstance();
	}

	static Vector labels(Screen screen) {
		Vector labels = new Vector(), commands = screen.getMenuItems();
		for (int i = 0; commands != null && i < commands.size(); i++)
			labels.addElement(((Command) commands.elementAt(i)).getLabel());
		return labels;
	}

	/** The private field of a screen (its input fields and commands). */
	static Object field(Object screen, String name) throws Exception {
		// getDeclaredField sees only the class itself, so the field must be declared on the
		// screen's own class, not on a superclass.
		Field f = screen.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(screen);
	}

	/** Types text into a field as its edit box's OK does. */
	static void type(Object screen, String name, String text) throws Exception {
		((LabeledTextField) field(screen, name)).put(text, null);
	}

	static ComposeEmailScreen compose(String to, String subject, String body) throws Exception {
		EmailHooks.instance.composeEmail(to, null, subject, body, null, null, true);
		return (ComposeEmailScreen) Phone.waitFor(ComposeEmailScreen.class, 5000);
	}

	static EmailMessage mail(int i) {
		return (EmailMessage) list.items.elementAt(i);
	}

	static void waitForMails(final int n) throws Exception {
		// Waits for the exact count, since each send may add more than one mail.
		Phone.waitUntil(n + " mails", 10000, () -> list.items.size() == n);
	}

	@Test
	public void a_moappMoemailOpensTheEmailMenu() throws Exception {
		ItemListScreen.dispatchUrl("moapp:moemail:");
		EmailMenu menu = (EmailMenu) Phone.waitFor(EmailMenu.class, 5000);
		Phone.waitUntil("Compose Email offered", 5000, () -> menu.items.contains(field(menu, "composeItem")));
	}

	@Test
	public void b_accountListShowsTheSyncedAccountAndItsStatus() throws Exception {
		EmailMenu.showAccounts();
		EmailAccountsList accounts = (EmailAccountsList) Phone.waitFor(EmailAccountsList.class, 5000);
		EmailAccount own = (EmailAccount) accounts.items.elementAt(0);
		assertEquals(ALICE, own.getHint(0));
		assertEquals(EmailAccount.statusMessages[0], own.getHint(1));
	}

	@Test
	public void c_addAnAccountThatNeedsMoreSettingsThenDeleteIt() throws Exception {
		EmailAccountsList accounts = EmailAccountsList.getInstance();
		Phone.choose("New");
		EmailAccountForm form = (EmailAccountForm) Phone.waitFor(EmailAccountForm.class, 5000);
		type(form, "addressField", "alice@mail.example");
		type(form, "passwordField", "pw");
		Phone.choose("Save");
		// The account comes back with status 4, so the form shows again with a panel and the list
		// still holds one account.
		Phone.waitUntil("the form back with status 4", 5000, () -> form.isCurrent() && form.hasPanel());
		assertEquals(1, accounts.items.size());
		Phone.press(Phone.FIRE); // "OK"
		type(form, "serverField", "pop.mail.example");
		Phone.choose("Save");
		Phone.waitUntil("the account added", 5000, () -> accounts.isCurrent() && accounts.items.size() == 2);

		// The first Delete lets the items be checked, the second deletes the checked ones.
		Phone.choose("Delete");
		((Item) accounts.items.elementAt(1)).setChecked(true);
		Phone.choose("Delete");
		Phone.press(Phone.FIRE); // "Yes"
		Phone.waitUntil("the account deleted", 5000, () -> accounts.items.size() == 1 && !accounts.hasPanel());

		Phone.choose("Delete"); // the user's own mailbox: the server keeps it and says the list changed (103)
		final Item own = (Item) accounts.items.elementAt(0);
		own.setChecked(true);
		Phone.choose("Delete");
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the own account back after the sync", 5000,
				() -> accounts.items.size() == 1 && accounts.items.elementAt(0) != own);
		assertEquals(ALICE, ((EmailAccount) accounts.items.elementAt(0)).getHint(0));
		Phone.press(Phone.SOFT_RIGHT); // Back after the saves: the Email menu, as without them
		Phone.waitFor(EmailMenu.class, 3000);
	}

	@Test
	public void d_getEmailsWithPushOffThenPushMail() throws Exception {
		ItemListScreen.dispatchUrl("mohomepage:ShowSettings?module=email"); // the settings page's Email row
		EmailSettingsForm settings = (EmailSettingsForm) Phone.waitFor(EmailSettingsForm.class, 5000);
		// This toggles push mail; it was on, so now it is off.
		settings.handleItemAction((WidgetBase) field(settings, "pushMailItem"));
		assertTrue(!EmailScreen.pushEnabled);
		list.showEmails();
		compose(ALICE, "One", "First mail").commandAction((Command) field(Screen.display.currentScreen, "sendCommand"), null);
		Phone.waitUntil("sent (3)", 5000, () -> list.items.size() == 1 && mail(0).getByte((byte) 0) == 3);
		Phone.waitUntil("Get emails [1]", 5000, () -> labels(list).contains("Get emails [1]"));
		Phone.choose("Get emails [1]");
		// Two mails: the sent copy and the one delivered to her own address.
		waitForMails(2);
		assertEquals(0, mail(0).getByte((byte) 0));
		assertEquals(1, list.unreadCount);

		// Push back on, so the next delivery arrives without Get emails.
		settings.handleItemAction((WidgetBase) field(settings, "pushMailItem"));
		compose(ALICE + "," + BOB, "Two", "Second mail").commandAction((Command) field(Screen.display.currentScreen, "sendCommand"), null);
		HomePage.getInstance().show();
		// Four mails: the second one sent and delivered, added to the two already there; bob's
		// copy waits on the server.
		waitForMails(4);
		assertEquals(1, mail.pendingCount("bob"));
		assertEquals(2, list.unreadCount);
		assertNotNull("the home entry", homeEntry());
		assertTrue("the status bar icon", list.isActive());
		HomePage.getInstance().container.activePage.openLink("moemail:_ShowEmailList");
		assertTrue(list.isCurrent());
		assertTrue(homeEntry() == null && !list.isActive());
	}

	static WidgetBase homeEntry() {
		Vector items = HomePage.getInstance().container.activePage.items;
		for (int i = 0; i < items.size(); i++)
			if ("moemail:_ShowEmailList".equals(((WidgetBase) items.elementAt(i)).getUrl()))
				return (WidgetBase) items.elementAt(i);
		return null;
	}

	@Test
	public void e_openingAnUnreadMailShowsItAndMarksItRead() throws Exception {
		openNewest();
		EmailViewer viewer = (EmailViewer) Phone.waitFor(EmailViewer.class, 5000);
		assertTrue(viewer.items.toString(), text(viewer).indexOf("Second mail") >= 0);
		// Opening changes status 0 to 1, and the unread count drops from 2 to 1.
		assertEquals(1, mail(0).getByte((byte) 0));
		assertEquals(1, list.unreadCount);
		Phone.choose("Reply all");
		ComposeEmailScreen all = (ComposeEmailScreen) Phone.waitFor(ComposeEmailScreen.class, 5000);
		// Reply all takes the sender and every recipient, so alice appears twice.
		assertEquals(ALICE + "," + ALICE + "," + BOB, ((LabeledTextField) field(all, "toField")).getText());
		Phone.press(Phone.SOFT_RIGHT); // nothing typed: no draft question
		assertTrue(viewer.isCurrent());
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(list.isCurrent());
	}

	/** Selects the newest mail and opens it with the centre key, once the list has laid it out as the user sees it. */
	static void openNewest() throws Exception {
		list.selectItem(0);
		Phone.waitUntil("the newest mail laid out", 5000, () -> list.isVisibleItem(0));
		Phone.press(Phone.FIRE);
	}

	/** The text of a screen's rows. */
	static String text(ItemListScreen screen) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < screen.items.size(); i++)
			if (screen.items.elementAt(i) instanceof TextLabel)
				sb.append(((TextLabel) screen.items.elementAt(i)).text).append('\n');
		return sb.toString();
	}

	@Test
	public void f_replyQuotesTheOriginalAndMarksItReplied() throws Exception {
		list.selectItem(0);
		Phone.choose("Reply");
		ComposeEmailScreen reply = (ComposeEmailScreen) Phone.waitFor(ComposeEmailScreen.class, 5000);
		assertEquals(ALICE, ((LabeledTextField) field(reply, "toField")).getText());
		assertEquals("Re: Two", ((LabeledTextField) field(reply, "subjectField")).getText());
		type(reply, "bodyField", "Thanks");
		Phone.choose("Send");
		waitForMails(6);
		// The reply's two mails sit at 0 and 1, so the original is at 2.
		Phone.waitUntil("the original replied (2)", 5000, () -> mail(2).getByte((byte) 0) == 2);
		EmailMessage answer = mail(0);
		answer.beginEdit();
		assertEquals("Thanks\n--- Original Message ---\nSecond mail", answer.body.body);
		answer.endEdit();
	}

	@Test
	public void g_forwardWithARecipientFromTheContactsThenResendAFailedMail() throws Exception {
		list.selectItem(0);
		Phone.choose("Forward");
		ContactsScreen contacts = (ContactsScreen) Phone.waitFor(ContactsScreen.class, 5000); // To is empty
		AddressBookEntry nobody = new AddressBookEntry(-1);
		nobody.setString((byte) 1, "nobody@elsewhere.example");
		contacts.addItem(nobody);
		contacts.onItemOpened(nobody); // the user picks it
		ComposeEmailScreen fw = (ComposeEmailScreen) Phone.waitFor(ComposeEmailScreen.class, 5000);
		assertEquals("nobody@elsewhere.example", ((LabeledTextField) field(fw, "toField")).getText());
		assertEquals("Fw: Re: Two", ((LabeledTextField) field(fw, "subjectField")).getText());
		Phone.choose("Send");
		waitForMails(7);
		// Delivery to elsewhere.example fails and the mail ends with status 7.
		Phone.waitUntil("failed (7)", 5000, () -> mail(0).getByte((byte) 0) == 7);
		list.selectItem(0);
		Phone.choose("Resend");
		assertTrue(list.hasPanel()); // "Email resent."
	}

	@Test
	public void h_draftSavedOnBackThenFinishedAndSent() throws Exception {
		// Dismisses the "Email resent." panel that g_ left on the list.
		Phone.press(Phone.FIRE);
		ComposeEmailScreen c = compose(BOB, "Draft", null);
		type(c, "bodyField", "Later");
		Phone.press(Phone.SOFT_RIGHT); // Back: "Save as draft?"
		assertTrue(c.hasPanel());
		Phone.press(Phone.FIRE); // "Yes"
		waitForMails(8);
		// Status 4 is a draft.
		assertEquals(4, mail(0).getByte((byte) 0));
		list.show();
		openNewest();
		ComposeEmailScreen draft = (ComposeEmailScreen) Phone.waitFor(ComposeEmailScreen.class, 5000);
		assertEquals("Later", ((LabeledTextField) field(draft, "bodyField")).getText());
		Phone.choose("Send");
		// The count stays at 8 because the sent mail takes the draft's place.
		Phone.waitUntil("the draft replaced by the sent mail", 5000,
				() -> list.items.size() == 8 && mail(0).getByte((byte) 0) == 3);
		assertEquals(2, mail.pendingCount("bob"));
	}

	@Test
	public void i_attachmentsOfAFileAskForPremiumUntilCleared() throws Exception {
		Vector file = new Vector(); // as a file's "Send by Email" hands it over: id, name, size
		file.addElement("f1");
		file.addElement("photo.jpg");
		file.addElement(new Integer(1234));
		EmailHooks.instance.composeEmail(BOB, null, "Photo", "See", file, null, true);
		ComposeEmailScreen c = (ComposeEmailScreen) Phone.waitFor(ComposeEmailScreen.class, 5000);
		assertTrue(text(c).indexOf("photo.jpg") >= 0);
		Phone.choose("Send");
		assertTrue("the Premium question", c.isCurrent() && c.hasPanel());
		// DOWN moves from the first button to the second, "Cancel".
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // "Cancel"
		Phone.choose("Clear attachments");
		assertTrue(text(c).indexOf("photo.jpg") < 0);
		Phone.choose("Send");
		Phone.waitUntil("sent", 5000, () -> mail.pendingCount("bob") == 3);

		server.setPremium("alice", true); // a premium account picks an online file in the chooser
		// The dropped connection makes the app log in again, now as a premium account; KeepAlive
		// 1000 notices the drop within a second.
		server.disconnect("alice");
		Phone.waitUntil("the premium login", 60000, () -> Screen.isPremium() && server.isLoggedIn("alice"));
		final ComposeEmailScreen doc = compose(BOB, "Doc", "Here");
		Phone.choose("Add attachment");
		Phone.waitFor(FileBrowser.class, 5000);
		FilesTest.waitForNames("[MoSpace]");
		FilesTest.open("MoSpace");
		Phone.waitUntil("the files", 5000, () -> FilesTest.names().contains("readme.txt"));
		FilesTest.open("readme.txt");
		Phone.waitUntil("the composer", 5000, () -> Screen.display.currentScreen == doc);
		assertTrue(text(doc).indexOf("readme.txt") >= 0);
		Phone.choose("Send");
		Phone.waitUntil("sent with the file", 5000, () -> mail.pendingCount("bob") == 4);
	}

	@Test
	public void j_aMailtoLinkOpensComposeToItsAddress() throws Exception {
		HomePage.getInstance().container.load(null, "mailto:" + BOB, 1, null);
		ComposeEmailScreen c = (ComposeEmailScreen) Phone.waitFor(ComposeEmailScreen.class, 5000);
		assertEquals(BOB, ((LabeledTextField) field(c, "toField")).getText());
		c.goBack();
	}

	@Test
	public void k_deleteSelectedMailsKeepsTheUnreadCount() throws Exception {
		list.showEmails();
		if (list.hasPanel())
			Phone.press(Phone.FIRE); // "You are offline.": i_'s dropped connection stopped the components (onBack)
		int n = list.items.size(), unread = list.unreadCount;
		EmailMessage read = mail(n - 1), unreadMail = null;
		// Scanning from oldest to newest leaves unreadMail on the newest unread mail; read is the
		// oldest.
		for (int i = n - 1; i >= 0; i--)
			if (mail(i).getByte((byte) 0) == 0)
				unreadMail = mail(i);
		Phone.choose("Delete");
		read.setChecked(true);
		unreadMail.setChecked(true);
		Phone.choose("Delete");
		Phone.press(Phone.FIRE); // "Yes"
		waitForMails(n - 2);
		// Deleting one unread mail lowers the count by exactly one.
		assertEquals(unread - 1, list.unreadCount);
	}

	@Test
	public void l_aLongMailIsReadInParts() throws Exception {
		StringBuffer text = new StringBuffer();
		// 100 × "0123456789" = 1000 characters.
		while (text.length() < 1000)
			text.append("0123456789");
		compose(ALICE, "Long", text.toString()).commandAction((Command) field(Screen.display.currentScreen, "sendCommand"), null);
		Phone.waitUntil("the long mail", 5000, () -> "Long".equals(mail(0).getString((byte) 1)) && mail(0).isIncoming());
		list.selectItem(0);
		Phone.choose("Reply"); // the server adds the original: more than the 1000 characters a delivery holds
		ComposeEmailScreen reply = (ComposeEmailScreen) Phone.waitFor(ComposeEmailScreen.class, 5000);
		type(reply, "bodyField", "Yes");
		Phone.choose("Send");
		Phone.waitUntil("the reply", 5000, () -> "Re: Long".equals(mail(0).getString((byte) 1)) && mail(0).isIncoming());
		openNewest();
		EmailViewer viewer = (EmailViewer) Phone.waitFor(EmailViewer.class, 5000);
		String whole = "Yes\n--- Original Message ---\n" + text;
		// The first delivery holds the first 1000 characters of the whole body.
		assertTrue(text(viewer).indexOf(whole.substring(0, 1000) + "\n") >= 0);
		Phone.choose("More");
		Phone.waitUntil("the rest of the body", 5000, () -> text(viewer).indexOf(whole + "\n") >= 0);
		viewer.goBack();
	}

	@Test
	public void m_mailboxSizeTrimsTheList() throws Exception {
		ItemListScreen.dispatchUrl("mohomepage:ShowSettings?module=email");
		EmailSettingsForm settings = (EmailSettingsForm) Phone.waitFor(EmailSettingsForm.class, 5000);
		settings.put("3", field(settings, "mailboxSizeItem"));
		assertEquals(3, EmailScreen.maxEmails);
		compose(ALICE, "Three", "Third").commandAction((Command) field(Screen.display.currentScreen, "sendCommand"), null);
		// With the size at 3, the new unread mail is kept and the oldest ones are dropped.
		Phone.waitUntil("the list trimmed to 3", 5000, () -> list.items.size() == 3 && mail(0).getByte((byte) 0) == 0);
	}
}
