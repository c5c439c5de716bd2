package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import Main.MORANGE;
import standin.ImService;
import standin.MorangeServer;

/**
 * IM chat (packet type 5) through the stand-in: alice works the app; bob is a second client that logs in to the
 * stand-in and sends and reads packet 5 with the app's own MessagePacket and ChatContact.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ImChatTest {
	/**
	 * Shared by tests that run in name order. Each test starts on the screen that the test before
	 * it left.
	 */
	static MorangeServer server;
	static ImService im;
	static Phone.Peer bob;

	/**
	 * Byte field 0 holds the service number and string field 0 the ID, which is how acct() and
	 * buddy() read them.
	 */
	static ChatContact contact(int service, String id) {
		ChatContact c = new ChatContact();
		c.setByte((byte) 0, (byte) service);
		c.setString((byte) 0, id);
		return c;
	}

	static ChatAccount account(int service, String id) {
		return new ChatAccount(contact(service, id));
	}

	static String panelText() {
		Dialog d = Screen.display.currentScreen.panel;
		return d == null ? null : d.message;
	}

	/** Moves the focus down to the row, then presses the centre key. */
	static void open(ItemListScreen list, Object row) throws Exception {
		// Up to ten DOWN presses, then up to twenty UP, so a row above the focus is also reached.
		// If neither finds it, the assert fails.
		for (int i = 0; i < 30 && list.getSelectedItem() != row; i++)
			Phone.press(i < 10 ? Phone.DOWN : Phone.UP);
		assertTrue("focus on " + row, list.getSelectedItem() == row);
		Phone.press(Phone.FIRE);
	}

	/**
	 * Gives "hint0/hint1;" for each item in selectedItems, in list order. Other items are skipped.
	 */
	static String hints(RecordList list) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < list.items.size(); i++) {
			Item item = (Item) list.items.elementAt(i);
			if (list.selectedItems.contains(item))
				b.append(item.getHint(0)).append('/').append(item.getHint(1)).append(';');
		}
		return b.toString();
	}

	static ChatAccountsScreen accounts() {
		return ChatAccountsScreen.getInstance();
	}

	static ChatAccount acct(String id) {
		for (int i = 0; i < accounts().items.size(); i++) {
			ChatAccount a = (ChatAccount) accounts().items.elementAt(i);
			// Rows without details are skipped.
			if (a.details != null && id.equals(a.details.getString((byte) 0)))
				return a;
		}
		return null;
	}

	@Test
	public void a_openChatListsTheAccountsAndRefreshGetsThemAgain() throws Exception {
		server = Phone.standIn();
		im = ImService.install(server, "stubs/standin/im-accounts.txt");
		Phone.startOn(server, "alice", "KeepAlive", "1000"); // a dropped connection is noticed within a second
		Phone.waitUntil("login", 30000, () -> MORANGE.instance != null && MORANGE.instance.isConnectionReady());
		Phone.waitUntil("the accounts", 10000, () -> acct("alice@gmail.com") != null);
		ItemListScreen.dispatchUrl("moim:"); // the home page's Chat entry
		Phone.waitFor(ChatAccountsScreen.class, 5000);
		// Hint 0 is the account name and hint 1 its status. The Add account row has an empty
		// status.
		assertEquals("Alice/Offline;AliceG/Offline;Add account/;", hints(accounts()));
		accounts().storeItem(acct("alice@gmail.com"), false); // gone from the phone only
		Phone.choose("More", "Refresh list");
		Phone.waitUntil("the list again", 5000, () -> acct("alice@gmail.com") != null);
		assertEquals("Alice/Offline;AliceG/Offline;Add account/;", hints(accounts()));
	}

	@Test
	public void b_addAnAccountOnTheServersPageThenDeleteIt() throws Exception {
		open(accounts(), ChatAccountsScreen.ADD_ACCOUNT_ITEM);
		// Field 1 found and field 2 not: the page is parsed and has exactly two text fields.
		Phone.waitUntil("the add-account page and its two fields", 10000, () -> "Add account".equals(Screen.display.currentScreen.getTitle())
				&& WebBrowserTest.field((ItemListScreen) Screen.display.currentScreen, 1) >= 0
				&& WebBrowserTest.field((ItemListScreen) Screen.display.currentScreen, 2) < 0);
		ItemListScreen page = (ItemListScreen) Screen.display.currentScreen;
		((LabeledTextField) page.items.elementAt(WebBrowserTest.field(page, 0))).setText("carol@hotmail.com");
		((LabeledTextField) page.items.elementAt(WebBrowserTest.field(page, 1))).setText("not carol's");
		// The submit button is the page's last item.
		Object submit = page.items.lastElement();
		open(page, submit);
		Phone.waitFor(ChatAccountsScreen.class, 10000);
		Phone.waitUntil("the new account", 5000, () -> acct("carol@hotmail.com") != null);
		assertTrue(im.accountsOf("alice").contains("1:carol@hotmail.com"));
		Phone.waitUntil("the Save answer followed (its moim: link shows the list again)", 5000, () -> {
			synchronized (BrowserScreen.getInstance().tabs) {
				for (Object tab : BrowserScreen.getInstance().tabs)
					if (((PageView) tab).isLoading())
						return false;
			}
			return true;
		});
		Thread.sleep(300); // the key pressed while the answer's link shows the list again is lost
		open(accounts(), acct("carol@hotmail.com"));
		// The server refuses the password typed above. This test reads statusCode 3 as the failed
		// login.
		Phone.waitUntil("the login to fail", 5000, () -> acct("carol@hotmail.com").statusCode == 3);
		assertEquals("Login failed: wrong password", acct("carol@hotmail.com").getHint(1));
		Phone.press(Phone.SOFT_RIGHT);

		// Deleting takes four steps: Delete in the More menu, FIRE on the row, the second Delete,
		// then FIRE on the confirmation.
		Phone.choose("More", "Delete");
		open(accounts(), acct("carol@hotmail.com"));
		Phone.choose("Delete");
		Phone.waitUntil("the confirmation", 3000, () -> "Confirm to delete?".equals(panelText()));
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the account to go", 5000, () -> !im.accountsOf("alice").contains("1:carol@hotmail.com"));
		assertNull(acct("carol@hotmail.com"));
	}

	static ChatListScreen contacts() {
		return ChatListScreen.getInstance();
	}

	static ChatContact buddy(String id) {
		for (int i = 0; i < contacts().items.size(); i++) {
			ChatContact c = (ChatContact) contacts().items.elementAt(i);
			// A contact counts only while it is shown, so an offline contact gives null while
			// offline contacts are hidden.
			if (id.equals(c.getString((byte) 0)) && contacts().selectedItems.contains(c))
				return c;
		}
		return null;
	}

	@Test
	public void c_logInAndOutAndAFreeAccountHasOneAccountOnline() throws Exception {
		open(accounts(), acct("alice@hotmail.com"));
		Phone.waitFor(ChatListScreen.class, 3000);
		// Opening an account logs it in. This test reads statusCode 2 as Online.
		Phone.waitUntil("Online", 5000, () -> acct("alice@hotmail.com").statusCode == 2);
		assertEquals("alice", im.loggedInBy(1, "alice@hotmail.com"));
		Phone.press(Phone.SOFT_RIGHT); // Back
		open(accounts(), acct("alice@gmail.com"));
		Phone.waitFor(ChatListScreen.class, 3000);
		Phone.choose("Login");
		// With one account already online, a second login is refused on the phone. The account
		// stays at status 0 and the server never sees it.
		assertEquals("Only Premium users can login to multiple chat accounts.", panelText());
		// Waits so the asserts below show that the status stays 0.
		Thread.sleep(500);
		assertEquals(0, acct("alice@gmail.com").statusCode);
		assertNull(im.loggedInBy(2, "alice@gmail.com"));
		Phone.press(Phone.DOWN); // "Cancel", not "Upgrade Now"
		Phone.press(Phone.FIRE);
		Phone.press(Phone.SOFT_RIGHT);
		open(accounts(), acct("alice@hotmail.com"));
		Phone.choose("Logout");
		assertEquals("Confirm to logout?", panelText());
		Phone.press(Phone.FIRE);
		Phone.waitUntil("logged out", 5000, () -> im.loggedInBy(1, "alice@hotmail.com") == null);
		assertEquals("Alice/Offline;AliceG/Offline;Add account/;", hints(accounts()));
	}

	@Test
	public void d_contactsOfflineOnesIdsPropertiesAddAndDeleteAFriend() throws Exception {
		// A second client that takes only packet type 5 and reads it as MessagePacket.
		bob = new Phone.Peer(server, "bob", new int[] { 5 }, new Class[] { MessagePacket.class });
		// bob's account has to be online before alice's contact list shows him.
		bob.send(5, new MessagePacket(), 4, account(1, "bob@hotmail.com"));
		assertEquals(new Byte((byte) 0), bob.await(MessagePacket.class, 4).headers.elementAt(1));
		open(accounts(), acct("alice@hotmail.com"));
		Phone.waitUntil("bob online", 5000, () -> buddy("bob@hotmail.com") != null);
		assertEquals("Bob/;", hints(contacts()));
		Phone.choose("More", "Show offline contacts");
		assertEquals("Confirm to get offline contacts?", panelText());
		Phone.press(Phone.FIRE);
		Phone.waitUntil("carol", 5000, () -> buddy("carol@hotmail.com") != null);
		assertEquals("Bob/;Carol/;", hints(contacts()));
		// carol is listed only while offline contacts are shown.
		assertFalse(buddy("carol@hotmail.com").isOnline());
		Phone.choose("More", "Hide offline contacts");
		assertEquals("Bob/;", hints(contacts()));
		Phone.choose("More", "Show IDs");
		// Show IDs puts the ID in hint 0 in place of the nickname.
		assertEquals("bob@hotmail.com/;", hints(contacts()));
		Phone.choose("More", "Show nicknames");
		open(contacts(), buddy("bob@hotmail.com"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.choose("Properties");
		assertEquals("Name: Bob\nID: bob@hotmail.com\n", panelText());
		Phone.press(Phone.FIRE);

		Phone.choose("More", "Add friend");
		Phone.type("bob@hotmail.com");
		assertEquals("This friend is already in your list.", panelText());
		Phone.press(Phone.FIRE);
		Phone.choose("More", "Add friend");
		Phone.type("dave@hotmail.com");
		// dave is added to the list at once. The server gets him afterwards, hence the wait below.
		assertNotNull(buddy("dave@hotmail.com"));
		Phone.waitUntil("dave on the server", 5000, () -> im.buddiesOf(1, "alice@hotmail.com").contains("dave@hotmail.com"));
		Phone.choose("More", "Delete");
		open(contacts(), buddy("dave@hotmail.com"));
		Phone.choose("Delete");
		Phone.press(Phone.FIRE);
		Phone.waitUntil("dave gone", 5000, () -> !im.buddiesOf(1, "alice@hotmail.com").contains("dave@hotmail.com"));
		assertNull(buddy("dave@hotmail.com"));
	}

	/**
	 * The alert time is private, so it is read by reflection. The tests detect an alert by this
	 * value moving.
	 */
	static long lastAlert() throws Exception {
		java.lang.reflect.Field f = MORANGE.class.getDeclaredField("lastAlertTime");
		f.setAccessible(true);
		return f.getLong(MORANGE.instance);
	}

	@Test
	public void e_sendAndReceiveAnUnknownSenderIsAddedWithTheAlertsThatAreOn() throws Exception {
		open(contacts(), buddy("bob@hotmail.com"));
		ChatForm form = (ChatForm) Phone.waitFor(ChatForm.class, 3000);
		assertEquals("Bob", form.getTitle());
		Phone.press(Phone.FIRE); // Write
		Phone.type("hi bob");
		MessagePacket m = (MessagePacket) bob.await(MessagePacket.class, 1);
		assertEquals("alice@hotmail.com", ((ChatContact) m.headers.elementAt(0)).getString((byte) 0));
		assertEquals("hi bob", m.headers.elementAt(2));
		// Sent lines end with " < text", received ones with " > text".
		assertTrue(Phone.lines(), Phone.lines().endsWith(" < hi bob"));

		// With all three alerts off, the incoming line must leave the alert time as it was.
		MORANGE.vibrationEnabled = MORANGE.audioAlertEnabled = MORANGE.flashBacklightEnabled = false;
		long before = lastAlert();
		bob.send(5, new MessagePacket(), 1, contact(1, "bob@hotmail.com"), contact(1, "alice@hotmail.com"), "hello alice");
		Phone.waitUntil("the answer", 5000, () -> Phone.lines().endsWith(" > hello alice"));
		assertEquals("no alert with vibration, sound and backlight off", before, lastAlert());

		MORANGE.vibrationEnabled = true;
		im.addAccount("bob", 1, "dave@hotmail.com", "davepw");
		bob.send(5, new MessagePacket(), 4, account(1, "dave@hotmail.com"));
		bob.await(MessagePacket.class, 4);
		// dave is online but not in alice's list. His first message adds him.
		assertNull(buddy("dave@hotmail.com"));
		// Alerts pause for 10 s after the last one, so dave's message could not alert before then.
		// The 11 s limit leaves a 1 s margin.
		Phone.waitUntil("the alerts' 10 s pause over", 11000, () -> System.currentTimeMillis() - lastAlert() >= 10000);
		bob.send(5, new MessagePacket(), 1, contact(1, "dave@hotmail.com"), contact(1, "alice@hotmail.com"), "I am Dave");
		Phone.waitUntil("dave in the list", 5000, () -> buddy("dave@hotmail.com") != null);
		assertNotNull(buddy("dave@hotmail.com").chatSession);
		Phone.waitUntil("the vibration", 3000, () -> lastAlert() > before);
		// dave's chat opens in the background; bob's chat stays shown.
		assertSame(form, Screen.display.currentScreen);
	}

	@Test
	public void f_switchChatsEndOnePresenceLines() throws Exception {
		// RIGHT moves to the other open chat, which here is dave's.
		Phone.press(Phone.RIGHT);
		Phone.waitUntil("dave's chat", 3000, () -> "Dave".equals(Screen.display.currentScreen.getTitle()));
		assertTrue(Phone.lines(), Phone.lines().endsWith(" > I am Dave"));
		Phone.choose("End chat");
		Phone.waitUntil("back to bob's chat", 3000, () -> "Bob".equals(Screen.display.currentScreen.getTitle()));
		assertEquals(1, contacts().getSessionCount());
		// Header 5 takes bob's account offline and header 4 brings it back. The open chat shows
		// each change as a line.
		bob.send(5, new MessagePacket(), 5, account(1, "bob@hotmail.com"));
		Phone.waitUntil("offline line", 5000, () -> Phone.lines().endsWith(". Bob is offline."));
		bob.send(5, new MessagePacket(), 4, account(1, "bob@hotmail.com"));
		Phone.waitUntil("online line", 5000, () -> Phone.lines().endsWith(". Bob is online."));
	}

	/** Toggles a row of the chat settings (Settings, Chat; 0 auto login, 1 save history) with the centre key. */
	static void toggleSetting(int row) throws Exception {
		ItemListScreen.dispatchUrl("mohomepage:ShowSettings?module=chat");
		ItemListScreen form = (ItemListScreen) Phone.waitFor(ChatSettingsForm.class, 3000);
		open(form, form.items.elementAt(row));
		// Leaves the settings form.
		Phone.press(Phone.SOFT_RIGHT);
	}

	@Test
	public void g_historyIsSavedWhenTheSettingIsOnListedOpenedAndDeleted() throws Exception {
		// Typed while history saving is still off, so this line must not appear in the saved
		// record.
		Phone.press(Phone.FIRE);
		Phone.type("not saved");
		Phone.choose("End chat");
		assertNull("setting off", HistoryManager.getInstance().findRecord("bob@hotmail.com"));
		toggleSetting(1);
		assertTrue(ChatAccountsScreen.saveHistory);
		// The setting is also stored as "1" in the config store.
		assertEquals("1", ConfigStore.loadConfig(ChatAccountsScreen.saveHistoryKey));
		Phone.waitFor(ChatListScreen.class, 3000);
		open(contacts(), buddy("bob@hotmail.com"));
		Phone.press(Phone.FIRE);
		Phone.type("saved line");
		Phone.choose("End chat");
		Phone.waitFor(ChatListScreen.class, 3000);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.choose("History");
		HistoryManager h = (HistoryManager) Phone.waitFor(HistoryManager.class, 3000);
		// Only one record: the chat ended while saving was off left none.
		assertEquals(1, h.selectedItems.size());
		open(h, h.selectedItems.elementAt(0));
		Phone.waitUntil("the record", 3000, () -> Screen.display.currentScreen.getTitle().startsWith("bob@hotmail.com"));
		assertTrue(Phone.lines(), Phone.lines().endsWith(" < saved line"));
		assertFalse(Phone.lines(), Phone.lines().contains("not saved"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.choose("Delete");
		open(h, h.selectedItems.elementAt(0));
		Phone.choose("Delete");
		Phone.press(Phone.FIRE);
		Phone.waitUntil("no records", 3000, () -> h.items.isEmpty());
		Phone.press(Phone.SOFT_RIGHT);
	}

	/** Picks the first entry of the phrases or smileys list. */
	static void pickFirst() throws Exception {
		// FIRE is pressed only once the list is shown on the canvas display.
		Phone.waitUntil("the list", 3000, () -> MORANGE.instance.display.getCurrent() == Screen.display
				&& Screen.display.currentScreen instanceof SearchScreen);
		Thread.sleep(300);
		Phone.press(Phone.FIRE);
	}

	@Test
	public void h_phrasesAndSmileysSentFromTheChatOrInsertedInTheText() throws Exception {
		open(accounts(), acct("alice@hotmail.com"));
		open(contacts(), buddy("bob@hotmail.com"));
		Phone.waitFor(ChatForm.class, 3000);
		// Drops earlier packets so that each await below gets this test's message.
		bob.got.clear();
		Phone.choose("Common phrases");
		pickFirst();
		assertEquals("Hello!", bob.await(MessagePacket.class, 1).headers.elementAt(2));
		Phone.choose("Smileys");
		pickFirst();
		assertEquals(":)", bob.await(MessagePacket.class, 1).headers.elementAt(2));

		Phone.press(Phone.FIRE); // Write
		Phone.waitUntil("the text box", 3000, () -> MORANGE.instance.display.getCurrent() instanceof EditTextBox);
		EditTextBox box = (EditTextBox) MORANGE.instance.display.getCurrent();
		box.setString("x ");
		box.commandAction(box.phrasesCommand, box);
		pickFirst();
		Phone.waitUntil("the text box again", 3000, () -> MORANGE.instance.display.getCurrent() == box);
		// Choosing a phrase appends it to the text already typed instead of sending it.
		assertEquals("x Hello!", box.getString());
		box.commandAction(box.smileysCommand, box);
		pickFirst();
		Phone.waitUntil("the text box again", 3000, () -> MORANGE.instance.display.getCurrent() == box);
		Phone.type(box.getString());
		assertEquals("x Hello!:)", bob.await(MessagePacket.class, 1).headers.elementAt(2));
	}

	@Test
	public void i_aPictureIsUploadedAndItsNameSentOn() throws Exception {
		ChatForm form = (ChatForm) Phone.waitFor(ChatForm.class, 3000);
		// Begins with the JPEG start-of-image marker. The server must keep exactly these bytes
		// under the name sent to bob.
		byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 };
		form.onCaptured(jpeg, javax.microedition.lcdui.Image.createImage(8, 8)); // what the camera hands on
		// The message carries the uploaded picture's name, not its bytes.
		String name = (String) bob.await(MessagePacket.class, 1).headers.elementAt(2);
		assertTrue(Arrays.equals(jpeg, im.picture(name)));
		Phone.waitUntil("the name in the chat", 3000, () -> Phone.lines().endsWith(name));
	}

	@Test
	public void j_openAUrlInAMessageAndJumpToTheBottom() throws Exception {
		// Twelve lines make the chat long enough for UP to move the view away from the end.
		for (int i = 0; i < 12; i++)
			bob.send(5, new MessagePacket(), 1, contact(1, "bob@hotmail.com"), contact(1, "alice@hotmail.com"), "line " + i);
		bob.send(5, new MessagePacket(), 1, contact(1, "bob@hotmail.com"), contact(1, "alice@hotmail.com"), "see http://127.0.0.1:1/x");
		Phone.waitUntil("the link", 10000, () -> Phone.lines().endsWith("see http://127.0.0.1:1/x"));
		ChatForm form = (ChatForm) Screen.display.currentScreen;
		for (int i = 0; i < 40 && form.isAtEnd(); i++)
			Phone.press(Phone.UP);
		Phone.choose("Jump to bottom");
		assertTrue(form.isAtEnd());
		// UP until a line with a URL is focused. The link is the last line, so it is the first one
		// found.
		for (int i = 0; i < 10 && (form.getSelectedItem() == null || StringUtils.isEmpty(form.getSelectedItem().getUrl())); i++)
			Phone.press(Phone.UP);
		assertEquals("http://127.0.0.1:1/x", form.getSelectedItem().getUrl());
		Phone.choose("Open URL");
		Phone.waitFor(WebPageCanvas.class, 5000);
		Phone.press(Phone.SOFT_RIGHT);
	}

	/** The home page's chat entry and its text. */
	static String homeChatEntry() throws Exception {
		Vector items = HomePage.getInstance().container.activePage.items;
		for (int i = 0; i < items.size(); i++) {
			Object o = items.elementAt(i);
			if (o instanceof FormButton && "moim:ShowChatScreen".equals(((FormButton) o).getUrl())) {
				// The button's text is held only in its private children, as TextLabels joined in
				// order.
				java.lang.reflect.Field f = FormButton.class.getDeclaredField("children"); // its laid-out text
				f.setAccessible(true);
				String text = "";
				Vector v = (Vector) f.get(o);
				for (int j = 0; v != null && j < v.size(); j++)
					if (v.elementAt(j) instanceof TextLabel)
						text += ((TextLabel) v.elementAt(j)).text;
				return text;
			}
		}
		return null;
	}

	@Test
	public void k_openChatsShowOnTheHomePageAndTitleBarAndHashOpensTheLatest() throws Exception {
		ItemListScreen.dispatchUrl("mohomepage:GoHome");
		Phone.waitUntil("home", 5000, () -> Screen.display.currentScreen == HomePage.getInstance().container.activePage);
		// The one open chat, bob's from f_, shows as "You have 1 chat".
		Phone.waitUntil("the chat entry, not " + homeChatEntry(), 3000, () -> homeChatEntry() != null && homeChatEntry().contains("You have 1 chat"));
		// The list's image is the unread mark; null means nothing is unread.
		assertNull("nothing unread", contacts().getImage());
		bob.send(5, new MessagePacket(), 1, contact(1, "bob@hotmail.com"), contact(1, "alice@hotmail.com"), "ping");
		Phone.waitUntil("the unread mark", 5000, () -> contacts().getImage() != null);
		Phone.press(35); // #
		ChatForm form = (ChatForm) Phone.waitFor(ChatForm.class, 3000);
		assertEquals("Bob", form.getTitle());
		assertTrue(Phone.lines().endsWith(" > ping"));
		assertNull(contacts().getImage());
		Phone.choose("End chat");
		// With no open chats, the entry leaves the home page.
		Phone.waitUntil("no chats", 3000, () -> homeChatEntry() == null);
	}

	/** Drops alice's connection; the app logs in again. */
	static void reconnect() throws Exception {
		server.disconnect("alice");
		Phone.waitUntil("the drop", 5000, () -> !MORANGE.instance.isConnectionReady());
		Phone.waitUntil("login again", 20000, () -> server.isLoggedIn("alice") && MORANGE.instance.isConnectionReady());
		// Margin for the work that follows the new login, such as auto login, before the next
		// step.
		Thread.sleep(1500);
	}

	@Test
	public void l_autoLoginLogsInAtConnectAndAnotherLoginDisconnectsTheAccount() throws Exception {
		ItemListScreen.dispatchUrl("moim:");
		open(accounts(), acct("alice@hotmail.com"));
		Phone.choose("Logout");
		Phone.press(Phone.FIRE);
		Phone.waitUntil("logged out", 5000, () -> im.loggedInBy(1, "alice@hotmail.com") == null);
		reconnect();
		// autoLogin is still off, so the reconnect must not log the account in.
		assertNull("auto login off", im.loggedInBy(1, "alice@hotmail.com"));
		toggleSetting(0);
		assertTrue(ChatAccountsScreen.autoLogin);
		reconnect();
		Phone.waitUntil("auto login", 5000, () -> "alice".equals(im.loggedInBy(1, "alice@hotmail.com")));
		// Auto login also puts only one account online for a free user.
		assertNull("a free account: one only", im.loggedInBy(2, "alice@gmail.com"));

		// bob logs in to the same account, and the server drops alice's login of it. Status 4 and
		// the hint show that.
		im.addAccount("bob", 1, "alice@hotmail.com", "alicepw");
		bob.send(5, new MessagePacket(), 4, account(1, "alice@hotmail.com"));
		Phone.waitUntil("disconnected", 5000, () -> acct("alice@hotmail.com").statusCode == 4);
		assertEquals("Alice/Disconnected by server.;AliceG/Offline;Add account/;", hints(accounts()));
	}
}
