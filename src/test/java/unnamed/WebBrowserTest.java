package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import standin.MorangeServer;
import standin.WebService;

/**
 * The web browser against the stand-in and a page server on loopback (the pages of src/test/resources/web7; the
 * paths /echo and /search.html answer with the method and the fields they got): the start screen, a typed
 * address, links, Back and Forward, forms, page images and their quality, search, tabs, history.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WebBrowserTest {
	static MorangeServer server;
	static HttpServer pages;
	static String site;
	/**
	 * Concurrent because the page server's handler threads write it while the tests read it. A
	 * path that was never requested has no entry, so get() returns null.
	 */
	static final java.util.Map<String, Integer> hits = new java.util.concurrent.ConcurrentHashMap<String, Integer>();

	@AfterClass
	public static void stop() {
		server.stop();
		// 0 stops the page server without waiting for exchanges still in progress.
		pages.stop(0);
	}

	/** Moves the focus with DOWN/UP to the first item whose text or URL starts with s, and presses FIRE. */
	static void open(ItemListScreen screen, String s) throws Exception {
		int index = -1;
		// Walks from the last item to the first, so the lowest matching index wins.
		for (int i = screen.items.size() - 1; i >= 0; i--) {
			WidgetBase w = (WidgetBase) screen.items.elementAt(i);
			String text = w instanceof TextLabel ? ((TextLabel) w).text : w instanceof LabeledTextField ? ((LabeledTextField) w).getText()
					: w instanceof MenuItem ? w.getValue() : null;
			if ((text != null && text.startsWith(s)) || (w.getUrl() != null && w.getUrl().startsWith(s)) || s.equals(w.getCaption()))
				index = i;
		}
		assertTrue("no item " + s, index >= 0);
		focus(screen, index);
		Phone.press(Phone.FIRE);
	}

	static void focus(ItemListScreen screen, int index) throws Exception {
		// Capped at 40 presses, so an index the keys can't reach fails at the assert instead of
		// looping forever.
		for (int n = 0; n < 40 && screen.selectedIndex != index; n++)
			Phone.press(screen.selectedIndex < index ? Phone.DOWN : Phone.UP);
		assertEquals(index, screen.selectedIndex);
	}

	/** The index of the n-th text field. */
	static int field(ItemListScreen screen, int n) {
		for (int i = 0; i < screen.items.size(); i++)
			if (screen.items.elementAt(i) instanceof LabeledTextField && n-- == 0)
				return i;
		return -1;
	}

	static String[] engines(BrowserScreen web) {
		for (int i = 0; i < web.items.size(); i++)
			if (web.items.elementAt(i) instanceof ChoiceItem && ((ChoiceItem) web.items.elementAt(i)).items.length > 0)
				return ((ChoiceItem) web.items.elementAt(i)).items;
		return null;
	}

	static String echoed() {
		return ((TextLabel) Phone.page().items.elementAt(0)).text;
	}

	@Test
	public void a_startScreenListsTheEnginesAndHotLinksOfTheStandIn() throws Exception {
		pages = Phone.pageServer(x -> {
			String path = x.getRequestURI().getPath();
			hits.merge(path, 1, Integer::sum);
			byte[] body;
			if (path.equals("/echo") || path.equals("/search.html")) {
				// A POST echoes its body and a GET its raw query, so the echo shows the encoding
				// exactly as the app sent it.
				String got = x.getRequestMethod().equals("POST") ? new String(ArrayUtil.readAll(x.getRequestBody()), "UTF-8")
						: x.getRequestURI().getRawQuery();
				body = ("<title>Echo</title><p>" + x.getRequestMethod() + " " + got + "</p>").getBytes("UTF-8");
			} else
				body = Phone.resource("web7", path);
			Phone.reply(x, path.endsWith(".png") ? "image/png" : "text/html; charset=UTF-8", body);
		});
		site = Phone.site(pages);
		// Set before the app starts, so the engines and hot links it serves point at this page
		// server.
		WebService.setPageServer(site);
		server = Phone.standIn();
		Phone.startOn(server, "alice", "KeepAlive", "1000"); // a dropped connection is noticed within a second
		Phone.waitFor(WebPageCanvas.class, 30000);
		// The home page must be the active page and have its items before its links can be found.
		Phone.waitUntil("the home page", 30000, () -> Phone.page() == HomePage.getInstance().container.activePage
				&& Phone.page().items.size() > 3);
		open(Phone.page(), "moweb:ShowHome");
		final BrowserScreen web = (BrowserScreen) Phone.waitFor(BrowserScreen.class, 5000);
		Phone.waitUntil("the engines and the hot links", 10000, () -> engines(web) != null && web.items.size() > 5);
		assertEquals("Local search, Local index", String.join(", ", engines(web)));
		open(web, "Start page"); // the hot link
		Phone.waitForPage("Start page");
		Phone.press(Phone.SOFT_RIGHT); // Back: the tab closes, the start screen again
		Phone.waitUntil("the start screen", 5000, () -> Screen.display.currentScreen == web && web.tabs.isEmpty());
	}

	@Test
	public void b_typedAddressGetsHttpAndShowsThePageWithItsImage() throws Exception {
		BrowserScreen web = BrowserScreen.getInstance();
		focus(web, field(web, 0)); // the address field
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the text box", 3000, () -> Main.MORANGE.instance.display.getCurrent() instanceof EditTextBox);
		EditTextBox box = (EditTextBox) Main.MORANGE.instance.display.getCurrent();
		box.setString(site.substring(7) + "/index.html");
		box.commandAction(box.okCommand, box);
		Phone.waitForPage("Start page");
		assertEquals(site + "/index.html", Phone.page().getUrl());
		FormButton img = null;
		for (int i = 0; i < Phone.page().items.size(); i++)
			if (Phone.page().items.elementAt(i) instanceof FormButton)
				img = (FormButton) Phone.page().items.elementAt(i);
		final FormButton image = img;
		assertEquals(site + "/pic.png", image.imageUrl);
		// Waits for the decoded image, 32 pixels wide, not just its URL.
		Phone.waitUntil("the image", 10000, () -> image.getPrimaryImage() != null && image.getPrimaryImage().getWidth() == 32);
		assertEquals("the quality byte of the default setting", 85, WebService.lastQuality);
	}

	@Test
	public void c_linkBackAndForward() throws Exception {
		open(Phone.page(), "second page");
		Phone.waitForPage("Second page");
		assertTrue(Main.MORANGE.instance.isVisitedUrl(site + "/page2.html"));
		Phone.press(Phone.SOFT_RIGHT); // Back
		Phone.waitForPage("Start page");
		Phone.choose("More", "Go forward");
		Phone.waitForPage("Second page");
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForPage("Start page");
	}

	@Test
	public void d_formSendsItsFieldsToThePageServer() throws Exception {
		open(Phone.page(), "A form");
		Phone.waitForPage("Form page");
		open(Phone.page(), "who");
		Phone.waitUntil("the text box", 3000, () -> Main.MORANGE.instance.display.getCurrent() instanceof EditTextBox);
		EditTextBox box = (EditTextBox) Main.MORANGE.instance.display.getCurrent();
		box.setString("Zed Z");
		box.commandAction(box.okCommand, box);
		Phone.waitUntil("the canvas", 3000, () -> Main.MORANGE.instance.display.getCurrent() == Screen.display);
		open(Phone.page(), "Send");
		Phone.waitForPage("Echo");
		// Form fields are sent as a POST with spaces encoded as '+', and hidden and preset fields
		// included in page order.
		assertEquals("POST who=Zed+Z&pw=&secret=42&color=g&news=yes&go=Send", echoed());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForPage("Form page");
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForPage("Start page");
	}

	@Test
	public void e_searchOpensTheQueryWithTheChosenEngineInANewTab() throws Exception {
		Phone.press(Phone.SOFT_RIGHT); // Back from the tab's first page: the tab closes, the start screen again
		BrowserScreen web = (BrowserScreen) Phone.waitFor(BrowserScreen.class, 5000);
		focus(web, field(web, 1)); // the search field
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the text box", 3000, () -> Main.MORANGE.instance.display.getCurrent() instanceof EditTextBox);
		EditTextBox box = (EditTextBox) Main.MORANGE.instance.display.getCurrent();
		box.setString("cats & dogs");
		box.commandAction(box.okCommand, box);
		Phone.waitForPage("Echo");
		// A search encodes spaces as %20 and '&' as %26, unlike the form's '+'.
		assertEquals("GET q=cats%20%26%20dogs", echoed());
		assertEquals(1, web.tabs.size());
	}

	@Test
	public void f_historyHoldsEveryPageNewestFirst() throws Exception {
		RecordList history = HistoryList.getInstance();
		String urls = "";
		for (int i = 0; i < history.items.size(); i++)
			urls += ((WebBookmark) history.items.elementAt(i)).url.replace(site, "") + " ";
		// Each URL is listed once, with the last page visited first.
		assertEquals("/search.html?q=cats%20%26%20dogs /echo /form.html /page2.html /index.html ", urls);
	}

	@Test
	public void g_linkActions() throws Exception {
		Phone.choose("More", "Enter address");
		Phone.waitUntil("the text box", 3000, () -> Main.MORANGE.instance.display.getCurrent() instanceof EditTextBox);
		EditTextBox box = (EditTextBox) Main.MORANGE.instance.display.getCurrent();
		// The address box opens holding the current page's URL.
		assertEquals(site + "/search.html?q=cats%20%26%20dogs", box.getString());
		box.setString(site + "/index.html");
		box.commandAction(box.okCommand, box);
		Phone.waitForPage("Start page");
		open(Phone.page(), "To the bottom"); // #bottom
		Phone.waitUntil("the scroll to the anchor", 3000, () -> Phone.page().scrollOffset > 0);
		open(Phone.page(), "Say hello"); // showMsgBox?msg=
		Phone.waitUntil("the message", 3000, () -> Phone.page().hasPanel());
		// FIRE dismisses the message.
		Phone.press(Phone.FIRE);
		open(Phone.page(), "Mail Bob"); // mailto:
		Phone.waitFor(ComposeEmailScreen.class, 5000);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForPage("Start page");
		open(Phone.page(), "View the picture"); // viewImage?url=
		final ImageView view = (ImageView) Phone.waitFor(ImageView.class, 5000);
		Phone.waitUntil("the image", 5000, () -> "pic.png".equals(view.imageName));
		Phone.press(Phone.FIRE);
		Phone.waitForPage("Start page");
		open(Phone.page(), "Quick input"); // quickinput?url=
		Phone.waitUntil("the text box", 3000, () -> Main.MORANGE.instance.display.getCurrent() instanceof EditTextBox);
		box = (EditTextBox) Main.MORANGE.instance.display.getCurrent();
		box.setString("hi there");
		box.commandAction(box.okCommand, box);
		Phone.waitForPage("Echo");
		assertEquals("GET text=hi%20there", echoed());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForPage("Start page");
		int rows = 0; // index.html, visited again: its one row moved up, not a second one
		for (int i = 0; i < HistoryList.getInstance().items.size(); i++)
			rows += ((WebBookmark) HistoryList.getInstance().items.elementAt(i)).url.equals(site + "/index.html") ? 1 : 0;
		assertEquals(1, rows);
	}

	@Test
	public void h_tabsOpenSwitchAndClose() throws Exception {
		BrowserScreen web = BrowserScreen.getInstance();
		open(Phone.page(), "Page 2 in a new tab"); // openUrl?url=
		Phone.waitForPage("Second page");
		assertEquals(2, web.tabs.size());
		Phone.choose("Tabs", "Start page");
		Phone.waitForPage("Start page");
		open(Phone.page(), "Close"); // .close()
		Phone.waitForPage("Second page");
		assertEquals(1, web.tabs.size());
	}

	@Test
	public void i_bookmarkAddedFromAPagePinnedOnTheStartScreenAndOpened() throws Exception {
		Phone.choose("More", "Add bookmark");
		BookmarkEditForm form = (BookmarkEditForm) Phone.waitFor(BookmarkEditForm.class, 3000);
		// Row 2 is "Show in homepage"; FIRE checks it.
		focus(form, 2); // "Show in homepage"
		Phone.press(Phone.FIRE);
		Phone.choose("OK");
		Phone.waitForPage("Second page");
		Phone.press(Phone.SOFT_RIGHT); // the tab's first page: the start screen
		final BrowserScreen web = (BrowserScreen) Phone.waitFor(BrowserScreen.class, 5000);
		Phone.waitUntil("the pinned bookmark", 3000, () -> pinned(web) >= 0);
		Phone.choose("Bookmarks");
		BookmarkList list = (BookmarkList) Phone.waitFor(BookmarkList.class, 3000);
		assertEquals(1, list.items.size());
		assertEquals("Second page", ((WebBookmark) list.items.elementAt(0)).title);
		focus(list, 0);
		Phone.choose("Edit"); // saved again under a new name: the same bookmark, not a copy
		BookmarkEditForm edit = (BookmarkEditForm) Phone.waitFor(BookmarkEditForm.class, 3000);
		((LabeledTextField) edit.items.elementAt(field(edit, 0))).setText("Second page 2");
		Phone.choose("OK");
		Phone.waitUntil("the list again", 3000, () -> Screen.display.currentScreen == list);
		assertEquals(1, list.items.size());
		Field lines = OptionItem.class.getDeclaredField("lines");
		lines.setAccessible(true);
		// "lines" stays null until the row is laid out again.
		Phone.waitUntil("the row laid out with the new name", 3000, () -> lines.get(list.items.elementAt(0)) != null);
		Vector cells = (Vector) lines.get(list.items.elementAt(0));
		// The last cell ends at the new name's length, so the row shows the new title.
		assertEquals("Second page 2".length(), ((TextCell) cells.lastElement()).right);
		focus(list, 0);
		Phone.press(Phone.FIRE);
		Phone.waitForPage("Second page");
	}

	@Test
	public void j_refreshOnlyForAPremiumAccount() throws Exception {
		// page2 was fetched in earlier tests, so the count exists. A missing count would make this
		// unboxing throw.
		int before = hits.get("/page2.html");
		Phone.choose("Refresh");
		// Gives a free account's Refresh time to reach the page server if it were sent.
		Thread.sleep(1500);
		assertEquals("a free account's Refresh does nothing", before, (int) hits.get("/page2.html"));
		server.setPremium("alice", true);
		server.disconnect("alice"); // the app logs in again and learns the account is premium
		Phone.waitUntil("the premium login", 60000, () -> Screen.isPremium() && server.isLoggedIn("alice"));
		Phone.choose("Refresh");
		// Exactly one more request: a premium Refresh fetches the page once.
		Phone.waitUntil("the page fetched again", 5000, () -> hits.get("/page2.html") == before + 1);
		Phone.waitForPage("Second page");
	}

	static void enterAddress(String url) throws Exception {
		Phone.choose("More", "Enter address");
		Phone.waitUntil("the text box", 3000, () -> Main.MORANGE.instance.display.getCurrent() instanceof EditTextBox);
		EditTextBox box = (EditTextBox) Main.MORANGE.instance.display.getCurrent();
		box.setString(url);
		box.commandAction(box.okCommand, box);
	}

	@Test
	public void k_pushToAListeningTabListedAndOpened() throws Exception {
		enterAddress(site + "/news.html");
		Phone.waitForPage("News");
		open(Phone.page(), "Second page");
		Phone.waitForPage("Second page");
		final PushNotifications push = PushNotifications.getInstance();
		// With the news page open in a tab, one push is expected to be counted.
		assertEquals(1, WebService.pushNotification(server, "alice", "news", "Breaking", site + "/page2.html?pushed"));
		Phone.waitUntil("the push entry", 5000, () -> push.items.size() == 1);
		assertEquals("the row's text", "Breaking", ((MessageEntry) push.items.elementAt(0)).getName());
		push.show();
		focus(push, 0);
		Phone.press(Phone.FIRE); // loads the message's address in the tab
		Phone.waitForPage("Second page");
		// Opening the entry removes it from the list.
		assertTrue(push.items.isEmpty());
		assertEquals(site + "/page2.html?pushed", Phone.page().getUrl());
	}

	static boolean hasText(WebPageCanvas p, String text) {
		for (int i = 0; p != null && i < p.items.size(); i++)
			if (p.items.elementAt(i) instanceof TextLabel && text.equals(((TextLabel) p.items.elementAt(i)).text))
				return true;
		return false;
	}

	@Test
	public void n_includeAndFrames() throws Exception {
		enterAddress(site + "/frames.html"); // not yet cached: shown when the server's answer comes
		Phone.waitForPage("Second page"); // the first frame
		assertEquals(2, Phone.page().page.parentFrame.frames.size());
		Phone.press(Phone.SOFT_RIGHT); // Back: the page before the frame set
		// In name order mb_ runs just before, so its script page is the one before the frame set.
		Phone.waitForPage("Script");
		enterAddress(site + "/include.html");
		Phone.waitForPage("Include");
		Phone.waitUntil("the included page's items", 5000, () -> hasText(Phone.page(), "Second"));
	}

	@Test
	public void na_backFromAFrameLeavesTheFrameSet() throws Exception {
		Phone.choose("Close"); // the tab, on the include's page
		BrowserScreen web = (BrowserScreen) Phone.waitFor(BrowserScreen.class, 5000);
		focus(web, field(web, 0)); // the address field: a new tab
		Phone.press(Phone.FIRE);
		Phone.type(site.substring(7) + "/frames.html");
		Phone.waitForPage("Second page"); // the first frame
		// RIGHT moves to the frame set's other frame, which shows "News".
		Phone.press(Phone.RIGHT);
		Phone.waitForPage("News");
		Phone.press(Phone.SOFT_RIGHT); // Back: the frame has no history of its own
		Phone.waitUntil("the start screen", 5000, () -> Screen.display.currentScreen == web);
	}

	@Test
	public void nb_settingsPageLeftByBackIsNotShownAgainFromWeb() throws Exception {
		BrowserScreen web = BrowserScreen.getInstance();
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForPage("Home");
		Phone.choose("Settings"); // the online settings page, in a tab of the browser
		Phone.waitForPage("Settings");
		Phone.press(Phone.SOFT_RIGHT); // Back: the tab closes, home again
		Phone.waitForPage("Home");
		open(Phone.page(), "moweb:ShowHome");
		Phone.waitUntil("the start screen, not the closed settings tab", 5000, () -> Screen.display.currentScreen == web);
	}

	@Test
	public void l_imagesOffFetchedOnDemandWithTheChosenQuality() throws Exception {
		Phone.page().openLink("$:IMAGE_QUALITY"); // the settings entry
		ItemListScreen picker = (ItemListScreen) Phone.waitFor(SearchScreen.class, 3000);
		focus(picker, 2); // High
		Phone.press(Phone.FIRE);
		// Index 2 is High, kept as imageQuality 2.
		Phone.waitUntil("the quality", 3000, () -> BrowserScreen.imageQuality == 2);
		Phone.choose("More", "Images: On");
		enterAddress(site + "/images.html");
		Phone.waitForPage("Images");
		// Leaves time for any automatic image fetch. A count that is still null means the image
		// was never requested.
		Thread.sleep(1000);
		assertEquals(null, hits.get("/pic2.png"));
		Phone.choose("More", "Fetch images");
		Phone.waitUntil("the image", 5000, () -> hits.get("/pic2.png") != null);
		assertEquals("the quality byte of High", 95, WebService.lastQuality);
	}

	@Test
	public void m_shareCopiesTheAddressAndOpensTheEmailComposer() throws Exception {
		Phone.choose("Share", "Copy page URL");
		assertEquals(site + "/images.html", EditTextBox.clipboard);
		Phone.choose("Share", "Email"); // the email composer, which asks for the recipient first
		Phone.waitFor(ContactsScreen.class, 5000);
		// At most three Backs, until a web page is current again.
		for (int i = 0; i < 3 && Phone.page() == null; i++)
			Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForPage("Images");
	}

	static boolean saved(String url) {
		// A page counts as saved only if the cache index holds its URL as a key.
		java.util.Vector v = PageCacheIndex.getInstance().entries;
		for (int i = 0; i < v.size(); i++)
			if (url.equals(((CacheEntry) v.elementAt(i)).key))
				return true;
		return false;
	}

	@Test
	public void mb_pageScriptSetsATextOnLoadAndTakesAKey() throws Exception {
		enterAddress(site + "/script.html"); // its <script type="text/x-morange"> comes as widget 109, run by PageScript
		Phone.waitForPage("Script");
		Phone.waitUntil("the text the script sets on load", 5000, () -> hasText(Phone.page(), "Loaded"));
		Phone.press('5'); // the key hook the script registered (setListener kind 1) takes the 5 key
		Phone.waitUntil("the text the key hook sets", 3000, () -> hasText(Phone.page(), "Key 5"));
	}

	@Test
	public void o_savedPageOpensWithoutAConnection() throws Exception {
		ItemListScreen.dispatchUrl(site + "/saved.html"); // an http link from outside a page: a new tab
		Phone.waitForPage("Saved page");
		assertTrue(saved(site + "/saved.html"));
		assertTrue("a plain page is not a saved page", !saved(site + "/page2.html"));
		server.stop();
		// Any connection state other than 1 is taken as offline here.
		Phone.waitUntil("offline", 10000, () -> Main.MORANGE.instance.connectionManager.state != 1);
		int before = hits.get("/saved.html");
		ItemListScreen.dispatchUrl(site + "/saved.html");
		Phone.waitForPage("Saved page");
		// No new request reached the page server, so the page came from the cache.
		assertEquals(before, (int) hits.get("/saved.html"));
	}

	static int pinned(BrowserScreen web) {
		for (int i = 0; i < web.items.size(); i++)
			if (web.items.elementAt(i) instanceof WebBookmark && (site + "/page2.html").equals(((WebBookmark) web.items.elementAt(i)).url))
				return i;
		return -1;
	}
}
