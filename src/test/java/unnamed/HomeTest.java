package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.HomeService;
import standin.MorangeServer;

/**
 * The components and the home page against the stand-in: the home page after login, its entries opening the
 * components, the mohomepage: actions, the home menu and soft key, the home notifications (packet 32) and the
 * components' life cycle per user.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HomeTest {
	/**
	 * Started in a_ and shared by all tests. The name-ascending order makes them one run: alice's
	 * session first, then bob's.
	 */
	static MorangeServer server;

	static WebPageCanvas home() {
		return HomePage.getInstance().container.activePage;
	}

	/** The URLs of the home page's entries, top to bottom. */
	static Vector urls() {
		Vector urls = new Vector();
		Vector items = home().items;
		for (int i = 0; i < items.size(); i++)
			if (items.elementAt(i) instanceof FormButton)
				urls.addElement(((FormButton) items.elementAt(i)).getUrl());
		return urls;
	}

	/** The home page shown, loaded, with its 7 entries. */
	static boolean homeShown() {
		// Seven entries is the page with no notifications. Loading must also be over, or urls()
		// may see a half-built list.
		return Screen.display.currentScreen == home() && !HomePage.getInstance().container.isLoading() && urls().size() == 7;
	}

	/** Waits for the home page, and for its parse to end (a key pressed before that finds it empty on return). */
	static void awaitHome() throws Exception {
		Phone.waitUntil("home", 5000, HomeTest::homeShown);
		// Extra margin after homeShown() turns true, for the parse that follows the load.
		Thread.sleep(500);
	}

	/** Moves the focus to the home page's entry with this URL and presses FIRE. */
	static void open(String url) throws Exception {
		WebPageCanvas page = home();
		// When no entry has the URL, FIRE is pressed on the item that getItem(0) returns.
		int index = page.items.indexOf(page.getItem(0));
		for (int i = 0; i < page.items.size(); i++)
			if (page.items.elementAt(i) instanceof FormButton && url.equals(((FormButton) page.items.elementAt(i)).getUrl()))
				index = i;
		while (page.selectedIndex < index)
			Phone.press(Phone.DOWN);
		while (page.selectedIndex > index)
			Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
	}

	/** Runs the options menu's item with this label, chosen with DOWN and FIRE. */
	static void choose(String label) throws Exception {
		// SOFT_LEFT pressed before the screen has menu items opens no menu.
		Phone.waitUntil("a menu to open", 5000, () -> !Screen.display.currentScreen.getMenuItems().isEmpty());
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitUntil("the menu", 3000, () -> Screen.display.menu != null);
		PopupMenu menu = Screen.display.menu;
		while (!label.equals(((Command) menu.items.elementAt(menu.selectedIndex)).getLabel()))
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the menu closed", 3000, () -> Screen.display.menu == null);
	}

	@AfterClass
	public static void stop() {
		// Runs after the last test, also when one fails.
		server.stop();
	}

	@Test
	public void a_homePageOpensTheComponents() throws Exception {
		server = Phone.standIn();
		Phone.startOn(server, "alice");
		Phone.waitFor(WebPageCanvas.class, 30000);
		// Waits for at least seven entries. The next line then requires exactly these seven, in
		// this order.
		Phone.waitUntil("the home page", 30000, () -> Screen.display.currentScreen == home() && urls().size() > 6);
		assertEquals("[moweb:ShowHome, moim:, moapp:mochatroom:ShowRooms, moemail:, mofiles:, mocontacts:, mohomepage:ShowSettings]", urls().toString());
		// The page is stored in a record per user, "homepage" plus the user name. e_ reads both
		// users' records.
		Phone.waitUntil("kept for the next start", 3000, () -> RecordStoreWrapper.readFirstRecord("homepagealice") != null);
		for (int i = 0; i < urls().size(); i++)
			assertNotNull("registered: " + urls().elementAt(i), ItemListScreen.getHandler((String) urls().elementAt(i)));
		open("mocontacts:");
		Phone.waitFor(ContactsScreen.class, 5000);
		Phone.press(Phone.SOFT_RIGHT); // Back
		Phone.waitUntil("home again", 3000, () -> Screen.display.currentScreen == home());
	}

	@Test
	public void b_notificationsInsertReplaceAndRemoveEntries() throws Exception {
		// 7 and 8 are the ids that replace and remove use. 5 and 1050 are sort keys: 5 goes first,
		// and 1050 goes just before Settings at 1100.
		HomeService.insert(server, "alice", 7, 1050, "Mail from bob", "moemail:_ShowEmailList");
		HomeService.insert(server, "alice", 8, 5, "Chat from carol", "moim:ShowChatScreen");
		Phone.waitUntil("both entries", 5000, () -> urls().size() == 9);
		assertEquals("moim:ShowChatScreen", urls().firstElement()); // sorted by their sort keys
		assertEquals("moemail:_ShowEmailList", urls().elementAt(7)); // before Settings (1100)
		HomeService.replace(server, "alice", 8, 5, "2 chats from carol", "moim:");
		// Replacing id 8 keeps its place (key 5) and the count of 9. Only its text and URL change.
		Phone.waitUntil("replaced", 5000, () -> "moim:".equals(urls().firstElement()) && urls().size() == 9);
		HomeService.remove(server, "alice", 7, 8);
		Phone.waitUntil("removed", 5000, () -> urls().size() == 7);
	}

	/** The URL of the page shown, once it holds more than 5 items. */
	static String shownUrl() {
		Screen s = Screen.display.currentScreen;
		// More than 5 items tells a loaded page from one that is empty or still being built.
		return s instanceof WebPageCanvas && ((WebPageCanvas) s).items.size() > 5 ? ((WebPageCanvas) s).getUrl() : null;
	}

	@Test
	public void c_homeMenuAndAppsKey() throws Exception {
		choose("Settings"); // JAD ShowOnlineSettings is on by default: the server's page
		Phone.waitUntil("online settings", 5000, () -> "moapp:mohomepage:ShowSettings".equals(shownUrl()));
		Phone.press(Phone.SOFT_RIGHT); // Back
		awaitHome();
		Phone.press(Phone.SOFT_RIGHT); // "Apps"
		Phone.waitUntil("apps", 5000, () -> "moapp:mohomepage:ShowApps".equals(shownUrl()));
		Phone.press(Phone.SOFT_RIGHT);
		awaitHome();
		Object first = home().items.firstElement();
		choose("Refresh");
		// A new first object shows the page was built again, not just shown again.
		Phone.waitUntil("a fresh home page", 5000, () -> homeShown() && home().items.firstElement() != first);
		Thread.sleep(500);
	}

	@Test
	public void d_mohomepageActions() throws Exception {
		ItemListScreen.dispatchUrl("mohomepage:ShowSettings");
		Phone.waitFor(SettingsScreen.class, 3000);
		ItemListScreen.dispatchUrl("mohomepage:ShowSettings?module=chat");
		Phone.waitFor(ChatSettingsForm.class, 3000);
		ItemListScreen.dispatchUrl("mohomepage:GoHome");
		awaitHome();
		Object first = home().items.firstElement();
		ItemListScreen.dispatchUrl("mohomepage:Refresh?force=1");
		Phone.waitUntil("a fresh page", 5000, () -> home().items.size() > 0 && home().items.firstElement() != first);
		ItemListScreen.dispatchUrl("mohomepage:ShowLogin?username=bob");
		Phone.waitFor(LoginForm.class, 3000);
		// The fields of the DoLogin query are split by a tab, not '&'.
		ItemListScreen.dispatchUrl("mohomepage:DoLogin?username=bob\tpassword=" + server.getPassword("bob"));
		// A login as bob ends alice's session on the server.
		Phone.waitUntil("bob logged in, alice out", 30000, () -> server.isLoggedIn("bob") && !server.isLoggedIn("alice"));
	}

	static String firstText() {
		Object first = home().items.isEmpty() ? null : home().items.firstElement();
		return first instanceof TextLabel ? ((TextLabel) first).text : null;
	}

	@Test
	public void e_logoutThenEachUserHasOwnSavedHomePage() throws Exception {
		Phone.waitUntil("bob's home page", 30000, () -> Screen.display.currentScreen == home()
				&& "Welcome, bob".equals(firstText()));
		awaitHome();
		choose("Logout"); // the home menu's
		assertTrue("asks first", home().hasPanel());
		Phone.press(Phone.FIRE); // Yes
		Phone.waitFor(LogoScreen.class, 10000);
		Phone.waitUntil("logged out", 10000, () -> !server.isLoggedIn("bob"));
		// Each user's page is in its own record, so bob's login left alice's record in place.
		assertTrue(new String(RecordStoreWrapper.readFirstRecord("homepagebob"), "UTF-8").contains("Welcome, bob"));
		assertTrue(new String(RecordStoreWrapper.readFirstRecord("homepagealice"), "UTF-8").contains("Welcome, alice"));
		// With the server stopped, the home page can only come from alice's saved record.
		server.stop();
		ItemListScreen.dispatchUrl("mohomepage:DoLogin?username=alice\tpassword=secret");
		Phone.waitUntil("the home page, offline", 10000, () -> Screen.display.currentScreen == home());
	}
}
