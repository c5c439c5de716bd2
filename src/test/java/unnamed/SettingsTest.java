package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import Main.MORANGE;
import standin.MorangeServer;

/**
 * Settings, logged in as alice: the settings list (mohomepage:ShowSettings), the general settings rows and what
 * each one saves, chat and email settings, the date picker of a page's date field, and native: links.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
	/**
	 * Set in a_ and used again in f_; the tests run in name order and each one starts on the
	 * screen the one before left.
	 */
	static MorangeServer server;

	/** The texts a row shows (its label, its value), as laid out. */
	static String shown(WidgetBase row) throws Exception {
		// The label texts are read through FormButton's private "children" field, so the row must
		// be a FormButton or a subclass of it.
		Field f = FormButton.class.getDeclaredField("children");
		f.setAccessible(true);
		StringBuilder b = new StringBuilder();
		// A row with no children yet gives "", which the "laid out" waits rely on.
		Vector children = (Vector) f.get(row);
		// Each label is followed by '|', for example "WAP|Connection type|".
		for (int i = 0; children != null && i < children.size(); i++)
			if (children.elementAt(i) instanceof TextLabel)
				b.append(((TextLabel) children.elementAt(i)).text).append('|');
		return b.toString();
	}

	static boolean checked(WidgetBase row) {
		// The bit of value 128 in "attributes" is what these tests take as a checkbox row's
		// checked state.
		return (((FormButton) row).getIntProperty("attributes") & 128) != 0;
	}

	/** Selects row i of the current list with the keys and presses FIRE; returns the list. */
	static ItemListScreen fire(int i) throws Exception {
		// The current screen must be an ItemListScreen. Focus moves one key press at a time, as a
		// user would move it.
		ItemListScreen list = (ItemListScreen) Screen.display.currentScreen;
		while (list.selectedIndex < i)
			Phone.press(Phone.DOWN);
		while (list.selectedIndex > i)
			Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		return list;
	}

	static void open(String url) throws Exception {
		((ItemListScreen) Screen.display.currentScreen).openLink(url);
	}

	@Test
	public void a_listHasEveryModuleAndTheVersionAndOpensItsSettings() throws Exception {
		server = Phone.standIn();
		Phone.startOn(server, "alice");
		Phone.waitUntil("online", 30000, () -> MORANGE.instance != null && MORANGE.instance.isConnectionReady());
		Phone.waitFor(WebPageCanvas.class, 10000);
		open("mohomepage:ShowSettings");
		SettingsScreen list = (SettingsScreen) Phone.waitFor(SettingsScreen.class, 5000);
		// Row labels only appear once the list is laid out, so the test waits on the last row it
		// checks before asserting.
		Phone.waitUntil("laid out", 3000, () -> shown(list.getItem(2)).length() > 0);
		assertEquals("General Settings|", shown(list.getItem(0)));
		assertEquals("Chat|", shown(list.getItem(1)));
		assertEquals("Email|", shown(list.getItem(2)));
		// Row 5 is a plain TextLabel, not a FormButton, so it is read directly rather than through
		// shown().
		assertEquals("Version: " + Strings.version, ((TextLabel) list.getItem(5)).text);
		// Row 1 is Chat. The three links below open each module's settings without going through
		// the list.
		fire(1);
		Phone.waitFor(ChatSettingsForm.class, 3000);
		open("mohomepage:ShowSettings?module=email");
		Phone.waitFor(EmailSettingsForm.class, 3000);
		open("mohomepage:ShowSettings?module=general");
		Phone.waitFor(SettingsMenu.class, 3000);
	}

	/** Picks the entry `steps` below (or above) the current one in the pick list that row i opens. */
	static void pick(int i, int steps) throws Exception {
		ItemListScreen list = fire(i);
		// The keys below must reach the pick list, not the settings list behind it, so the test
		// waits for the screen to change first.
		Phone.waitUntil("a pick list", 3000, () -> Screen.display.currentScreen != list);
		for (int k = 0; k < Math.abs(steps); k++)
			Phone.press(steps > 0 ? Phone.DOWN : Phone.UP);
		Phone.press(Phone.FIRE);
		// The next fire() or shown() needs the settings list current again.
		Phone.waitUntil("back on the list", 3000, () -> Screen.display.currentScreen == list);
	}

	@Test
	public void b_generalSettingsShowTheirValueAndSaveWhatTheyChange() throws Exception {
		// Starts on the SettingsMenu that a_ left open.
		ItemListScreen menu = (ItemListScreen) Screen.display.currentScreen;
		Phone.waitUntil("laid out", 3000, () -> shown(menu.getItem(1)).length() > 0);
		assertTrue(checked(menu.getItem(0)));
		fire(0); // Auto login for me: off
		assertTrue(!checked(menu.getItem(0)));
		assertEquals("", ConfigStore.loadConfig("DEFAULT_USER"));
		assertEquals("Internet|Connection type|", shown(menu.getItem(1)));
		fire(1);
		assertEquals("WAP|Connection type|", shown(menu.getItem(1)));
		// "1" is saved, and the connection manager takes it at once.
		assertEquals("1", ConfigStore.loadConfig("CONNECTION_TYPE"));
		assertEquals("the next connection is WAP", 1, MORANGE.instance.connectionManager.getConnectionType());
		// One step up from the current entry. The volume shows as a bar of '+' and '-'.
		pick(2, -1); // Sound volume
		assertEquals("++++-|Sound volume|", shown(menu.getItem(2)));
		assertEquals("3", ConfigStore.loadConfig("VOLUME"));
		// Read before the change, so the row can be checked to no longer show the old clock.
		String clock = MORANGE.instance.clockText;
		pick(3, 1); // Clock: half an hour later
		// 1800000 ms is 30 minutes × 60000 ms, which is one step later.
		assertEquals("1800000", ConfigStore.loadConfig("TIMEZONE_OFFSET"));
		assertTrue(shown(menu.getItem(3)), !shown(menu.getItem(3)).contains(clock));
		// Read before the change; a larger size must give a taller screen font.
		int fontHeight = Screen.screenFont.getHeight();
		pick(4, 1); // Font size
		assertEquals("3 - O|Font size|", shown(menu.getItem(4)));
		assertEquals("2", ConfigStore.loadConfig("FONT_SIZE_IDX"));
		assertTrue(Screen.screenFont.getHeight() > fontHeight);
		pick(5, 1); // Image quality
		assertEquals("High|Image quality|", shown(menu.getItem(5)));
		assertEquals("2", ConfigStore.loadConfig("WEB_IMAGE_QUALITY_IDX"));
		String[] alerts = { "ENABLE_AUDIO_ALERT", "ENABLE_VIBRATION", "FLASH_BACKLIGHT", "BRING_TO_FOREGROUND" };
		// Each alert row flips from whatever it was, and "1" or "0" is saved to match. This means
		// the test does not depend on the alerts' starting values.
		for (int i = 0; i < 4; i++) {
			boolean was = checked(menu.getItem(6 + i));
			fire(6 + i);
			assertEquals(alerts[i], !was, checked(menu.getItem(6 + i)));
			assertEquals(alerts[i], was ? "0" : "1", ConfigStore.loadConfig(alerts[i]));
		}
		// Two steps down gives resolution index 2, shown as its width and height joined by 'x'.
		pick(10, 2); // Camera: picture size
		assertEquals("2", ConfigStore.loadConfig("CAM_DEFAULT_RESOLUTION"));
		assertEquals(CameraCapture.RESOLUTIONS[2][0] + "x" + CameraCapture.RESOLUTIONS[2][1] + "|Camera|", shown(menu.getItem(10)));
	}

	@Test
	public void c_chatAndEmailSettingsSaveWhatTheirModulesRead() throws Exception {
		open("mohomepage:ShowSettings?module=chat");
		ItemListScreen chat = (ItemListScreen) Phone.waitFor(ChatSettingsForm.class, 3000);
		Phone.waitUntil("laid out", 3000, () -> shown(chat.getItem(1)).length() > 0);
		// Both chat rows start unchecked for this user, so one FIRE each turns them on.
		assertTrue(!checked(chat.getItem(0)) && !checked(chat.getItem(1)));
		fire(0);
		fire(1);
		assertTrue(checked(chat.getItem(0)) && checked(chat.getItem(1)));
		// The chat module reads these static flags, so they must change along with the saved
		// values.
		assertTrue(ChatAccountsScreen.autoLogin && ChatAccountsScreen.saveHistory);
		assertEquals("1", ConfigStore.loadConfig("CHAT_AUTO_LOGIN"));
		assertEquals("1", ConfigStore.loadConfig("CHAT_SAVE_HISTORY"));

		open("mohomepage:ShowSettings?module=email");
		ItemListScreen email = (ItemListScreen) Phone.waitFor(EmailSettingsForm.class, 3000);
		Phone.waitUntil("laid out", 3000, () -> shown(email.getItem(2)).length() > 0);
		assertEquals("50|Mailbox Size|", shown(email.getItem(0)));
		assertTrue(checked(email.getItem(1)));
		fire(0);
		// The size is edited in a text box on the MIDlet's Display rather than on the canvas, so
		// the wait watches display.getCurrent().
		Phone.waitUntil("the text box", 3000, () -> MORANGE.instance.display.getCurrent() instanceof EditTextBox);
		EditTextBox box = (EditTextBox) MORANGE.instance.display.getCurrent();
		box.setString("20");
		// OK is sent directly to the box, not by key.
		box.commandAction(box.okCommand, box);
		Phone.waitUntil("the list again", 3000, () -> shown(email.getItem(0)).startsWith("20|"));
		assertEquals(20, EmailScreen.maxEmails);
		assertEquals("20", ConfigStore.loadConfig("MAX_EMAILCOUNT"));
		fire(1);
		assertTrue(!checked(email.getItem(1)) && !EmailScreen.pushEnabled);
		assertEquals("0", ConfigStore.loadConfig("EMAIL_ENABLE_PUSH"));
	}

	@Test
	public void d_aPagesDateFieldOpensThePickerAndShowsTheChosenDate() throws Exception {
		// A request with a query gets an echo page showing that query. Any other request gets a
		// form with one date input and a submit button.
		HttpServer pages = Phone.pageServer(x -> Phone.reply(x, null, (x.getRequestURI().getQuery() != null
				? "<title>Echo</title><p>" + x.getRequestURI().getQuery() + "</p>"
				: "<html><body><form><input type=\"date\" name=\"when\" placeholder=\"Day\"><input type=\"submit\""
						+ " name=\"go\" value=\"Send\"></form></body></html>").getBytes("UTF-8")));
		open(Phone.site(pages) + "/day.html");
		Phone.waitUntil("the page's date field", 10000, () -> Screen.display.currentScreen instanceof WebPageCanvas
				&& ((ItemListScreen) Screen.display.currentScreen).getSelectedItem() instanceof DetailItem);
		ItemListScreen page = (ItemListScreen) Screen.display.currentScreen;
		DetailItem field = (DetailItem) page.getSelectedItem();
		// An empty date field holds "0".
		assertEquals("0", field.getValue());
		// 400 days × 86400000 ms plus 12 × 3600000 ms = 34603200000 ms after the epoch.
		long day = 400 * 86400000L + 12 * 3600000L; // 1971 Feb 5, noon
		DateTimeForm picker = picker();
		((DateField) picker.get(0)).setDate(new Date(day));
		// Back must leave the field's value as it was, even though the picker's date was changed.
		picker.commandAction(DateTimeForm.backCommand, picker); // Back: nothing changes
		// Screen.display is the canvas, so it being current again means the picker has closed.
		Phone.waitUntil("the page again", 3000, () -> MORANGE.instance.display.getCurrent() == Screen.display);
		assertEquals("0", field.getValue());
		picker = picker();
		((DateField) picker.get(0)).setDate(new Date(day));
		picker.commandAction(DateTimeForm.okCommand, picker);
		Phone.waitUntil("the page again", 3000, () -> MORANGE.instance.display.getCurrent() == Screen.display);
		// The field stores the chosen instant as milliseconds in a string.
		assertEquals(String.valueOf(day), field.getValue());
		Field shown = DetailItem.class.getDeclaredField("formattedValue");
		shown.setAccessible(true);
		assertEquals("1971 Feb 5", shown.get(field));
		picker = picker();
		// Reopening the picker starts from the field's current value.
		assertEquals(day, ((DateField) picker.get(0)).getDate().getTime());
		Field today = DateTimeForm.class.getDeclaredField("todayCommand");
		today.setAccessible(true);
		// todayCommand is private, so it is taken by reflection.
		picker.commandAction((Command) today.get(picker), picker);
		picker.commandAction(DateTimeForm.okCommand, picker);
		assertEquals(TimeUtil.formatDateText(System.currentTimeMillis(), true), shown.get(field));
		WebBrowserTest.open(page, "Send"); // the date goes with the form, as the other fields do
		Phone.waitForPage("Echo");
		// The date is sent as the same millisecond string the field holds.
		assertEquals("when=" + field.getValue() + "&go=Send", WebBrowserTest.echoed());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitUntil("the form again", 10000, () -> Screen.display.currentScreen instanceof WebPageCanvas
				&& reloaded((ItemListScreen) Screen.display.currentScreen));
	}

	@Test
	public void e_nativeLinkAsksThePhoneToOpenTheAddressAndThePageStays() throws Exception {
		final Vector asked = new Vector();
		// The emulator reports the phone's request to open a URL through its message listeners,
		// and that is how the test catches it.
		org.microemu.app.ui.Message.addListener((level, title, text, e) -> asked.addElement(text));
		// Runs after d_, on that test's form page.
		ItemListScreen page = (ItemListScreen) Screen.display.currentScreen; // the web page of d_
		open("native:http://127.0.0.1/help.html");
		Phone.waitUntil("the phone's request", 3000, () -> asked.size() > 0);
		assertEquals("MIDlet requests that the device handle the following URL: http://127.0.0.1/help.html",
				asked.elementAt(0));
		// A page counts as shown again once its items include a DetailItem, which is the form's
		// date field.
		Phone.waitUntil("the page again", 10000, () -> reloaded(page));
		boolean vibration = MORANGE.vibrationEnabled;
		// Toggles the setting, whatever it was before.
		open("$:VIBRATION"); // a setting's link on a web page
		assertEquals(!vibration, MORANGE.vibrationEnabled);
		Phone.waitUntil("the page again", 10000, () -> reloaded(page));
		open("mohomepage:ShowSettings?module=web"); // a module without settings: nothing opens
		Phone.waitUntil("the page again", 10000, () -> reloaded(page));
		open("mohomepage:Refresh"); // the home page fetched again, not shown
		Phone.waitUntil("the page again", 10000, () -> reloaded(page));
	}

	@Test
	public void f_theConnectionTypeChosenTakesTheNextLoginToHttpAndBackToASocket() throws Exception {
		// The username and password are separated by a tab. b_ left the connection type on WAP
		// (1), so this login goes over HTTP.
		ItemListScreen.dispatchUrl("mohomepage:DoLogin?username=alice\tpassword=secret"); // logs out, then in again
		Phone.waitUntil("the login over HTTP (ServersWap)", 30000, () -> server.isLoggedIn("alice")
				&& server.sessionsOf("alice").get(0).isHttp() && MORANGE.instance.isConnectionReady());
		open("mohomepage:ShowSettings?module=general");
		Phone.waitFor(SettingsMenu.class, 5000);
		// Row 1 toggles back to Internet.
		fire(1); // Internet, while the HTTP session runs: it ends at its next request, and the app logs in over a socket
		open("mohomepage:Refresh");
		Phone.waitUntil("the login over a socket", 30000, () -> server.isLoggedIn("alice")
				&& !server.sessionsOf("alice").get(0).isHttp() && MORANGE.instance.isConnectionReady());
		// A page load after the switch shows the socket session carries requests.
		HttpServer pages = Phone.pageServer(x -> Phone.reply(x, null, "<title>Still working</title><p>ok</p>".getBytes("UTF-8")));
		open(Phone.site(pages) + "/a.html");
		Phone.waitForPage("Still working");
	}

	/**
	 * True on the first DetailItem found, false for a page without one.
	 */
	static boolean reloaded(ItemListScreen page) {
		for (int i = 0; i < page.items.size(); i++)
			if (page.items.elementAt(i) instanceof DetailItem)
				return true;
		return false;
	}

	/** Presses FIRE on the selected date field: the picker. */
	static DateTimeForm picker() throws Exception {
		// The page's date field must be the selected item.
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the picker", 3000, () -> MORANGE.instance.display.getCurrent() instanceof DateTimeForm);
		return (DateTimeForm) MORANGE.instance.display.getCurrent();
	}
}
