package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import Main.MORANGE;
import standin.MorangeServer;

/**
 * Login against the stand-in server, as a user with no saved account works it: the start screen opens the login
 * form; wrong input and refused logins give the code's messages; then log in, the server notice, reconnect after a
 * dropped connection, the kicks, logout, and requests sent while offline.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {
	/**
	 * Shared by every test of the class: they run in name order (a_ to i_) on one app and one
	 * server session, so each test starts on the screen and connection the one before left.
	 */
	static MorangeServer server;
	/** Packet type 99 on the stand-in: the IDs it gets, in order. */
	static final Vector received = new Vector();

	/**
	 * The message of the current screen's panel, or null when no panel is shown.
	 */
	static String panelText() {
		Dialog d = Screen.display.currentScreen.panel;
		return d == null ? null : d.message;
	}

	/**
	 * Matches by prefix, so a message that ends in a changing part, like the countdown of g_,
	 * still matches.
	 */
	static void waitForPanel(final String text, long ms) throws Exception {
		Phone.waitUntil("\"" + text + "\"", ms, () -> panelText() != null && panelText().startsWith(text));
	}

	/** From the start screen: the login form, filled in and sent with its centre key. */
	static void login(String user, String password) throws Exception {
		Phone.waitFor(LogoScreen.class, 10000);
		Phone.press(Phone.FIRE);
		Phone.waitFor(LoginForm.class, 5000);
		// FIRE on the focused user name row opens its edit box; DOWN then moves to the password
		// row.
		Phone.press(Phone.FIRE);
		Phone.type(user);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.type(password);
		Phone.tap(Screen.screenWidth / 2, Screen.screenHeight - 2); // the centre soft key: "Login"
	}

	/**
	 * FIRE presses the panel's focused button; the wait keeps the next step from acting while the
	 * old message still shows.
	 */
	static void dismiss() throws Exception {
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the message to close", 3000, () -> panelText() == null);
	}

	/**
	 * Joins the labels between bars, "|A|B|", so contains("|Stop|") matches a whole label only;
	 * null commands give "|".
	 */
	static String labels(Vector commands) {
		String all = "|";
		for (int i = 0; commands != null && i < commands.size(); i++)
			all += ((Command) commands.elementAt(i)).getLabel() + "|";
		return all;
	}

	/**
	 * The number in the message's closing parentheses: "... soon. (297)" gives 297. The message
	 * must end with ")", and a panel must be shown.
	 */
	static int seconds() {
		String t = panelText();
		return Integer.parseInt(t.substring(t.lastIndexOf('(') + 1, t.length() - 1));
	}

	/**
	 * Packet type 99 is the one the server records in received. As i_ checks, mode 0 is dropped
	 * while offline, 1 is kept and sent after the next login, and 2 is kept and also starts that
	 * login.
	 */
	static void send(String id, int mode) {
		MORANGE.instance.connectionManager.sendRequest(id, 99, mode, new ByteArrayBody(new byte[] { 1 }), null);
	}

	@Test
	public void a_illegalUsernameAndWrongPasswordGiveTheirMessages() throws Exception {
		server = Phone.standIn();
		// Field 0 of each type 99 packet is the request's ID.
		server.register(99, (s, p) -> received.addElement(p.getString((byte) 0)));
		Phone.startOn(server, null, "KeepAlive", "1000");
		Phone.waitFor(LogoScreen.class, 30000);
		MORANGE app = MORANGE.instance;
		app.numericUsername = true; // as the JAD's NumericU: 1
		login("alice", "secret");
		waitForPanel("Illegal username.", 3000);
		dismiss();
		// Off again, so the next login gets past the name check and is refused by the server for
		// its password.
		app.numericUsername = false;
		// Back to the start screen, where login() begins.
		Phone.press(Phone.SOFT_RIGHT);
		login("alice", "wrong");
		waitForPanel("Unable to login. Please check username and password.", 10000);
		// A refused login clears the saved default user, so the next start does not try it again.
		assertEquals("the auto-login is cleared", "", ConfigStore.loadConfig("DEFAULT_USER"));
		dismiss();
	}

	@Test
	public void b_maintenanceTooManyClientsAndDisabledAccountsAreRefused() throws Exception {
		String[][] cases = { { "maint", "Server is under maintenance." }, { "crowded", "Server is under maintenance." },
				{ "banned", "This account has been disabled." } };
		for (int i = 0; i < cases.length; i++) {
			// Each refused login must end first, or the next one would start while it is still
			// under way.
			Phone.waitUntil("the login to end", 5000, () -> MORANGE.instance.connectionManager.isIdle());
			login(cases[i][0], "secret");
			waitForPanel(cases[i][1], 10000);
			dismiss();
		}
	}

	@Test
	public void c_loginRunsOnTheStartScreenThenShowsTheHomeScreenAndKeepsTheAutoLogin() throws Exception {
		Phone.waitUntil("the login to end", 5000, () -> MORANGE.instance.connectionManager.isIdle());
		synchronized (server) { // the stand-in checks the password under this lock: it answers once the test has looked
			login("alice", "secret");
			// "Login in progress..." shows on the screen current as the login starts: the form, if the start screen
			// is not yet shown, which closes it (first-commit order); so the test looks at the login's state
			Phone.waitUntil("the login under way", 3000,
					() -> MORANGE.instance.connectionManager.state == 2 && Screen.display.currentScreen instanceof LogoScreen);
		}
		Phone.waitUntil("the home screen", 10000, () -> Screen.display.currentScreen == HomePage.getInstance().container.activePage);
		assertTrue(server.isLoggedIn("alice"));
		assertEquals(1, MORANGE.instance.connectionManager.state);
		// The saved keys use the name with appendDomain applied, not the name as typed.
		String user = MORANGE.appendDomain("alice");
		assertEquals("the next start logs in by itself", user, ConfigStore.loadConfig("DEFAULT_USER"));
		assertEquals("secret", ConfigStore.loadConfig("PASSWORD_" + user));
	}

	@Test
	public void d_theServerNoticeOpensAScreenWithItsTitleAndText() throws Exception {
		server.sendNotice("alice", "Notice", "The server says hello.");
		Phone.waitUntil("the notice", 5000, () -> "Notice".equals(Screen.display.currentScreen.getTitle()));
		ItemListScreen notice = (ItemListScreen) Screen.display.currentScreen;
		assertEquals("The server says hello.", ((TextLabel) notice.items.elementAt(0)).text);
		Phone.press(Phone.SOFT_RIGHT);
	}

	@Test
	public void e_afterADroppedConnectionTheAppLogsInAgainAndSendsWhatWasQueued() throws Exception {
		server.disconnect("alice");
		// The request is sent only after the drop is seen, so it is queued while there is no
		// connection rather than sent at once.
		Phone.waitUntil("the app to notice", 10000, () -> MORANGE.instance.connectionManager.state != 1);
		send("queued", 1);
		Phone.waitUntil("the new session", 15000, () -> server.isLoggedIn("alice"));
		Phone.waitUntil("the queued request", 10000, () -> received.contains("queued"));
	}

	@Test
	public void f_kickedByAnotherLoginStopsWithItsMessage() throws Exception {
		// The kick must find a live session; e_ may still be logging in.
		Phone.waitUntil("the connection", 10000, () -> MORANGE.instance.connectionManager.state == 1);
		server.kick("alice", MorangeServer.KICK_OTHER_PLACE);
		waitForPanel("Your account is logged in from another place.", 10000);
		// After this kick the app does not log in again: the connection loop goes idle.
		Phone.waitUntil("the loop to stop", 10000, () -> MORANGE.instance.connectionManager.isIdle());
		dismiss();
	}

	@Test
	public void g_kickedForMaintenanceCountsDown() throws Exception {
		((ItemListScreen) Screen.display.currentScreen).openLink("mohomepage:DoLogin?username=alice\tpassword=secret");
		Phone.waitUntil("the login", 15000, () -> MORANGE.instance.connectionManager.state == 1 && server.isLoggedIn("alice"));
		server.kick("alice", MorangeServer.KICK_MAINTENANCE);
		waitForPanel("System is under maintenance. Will automatically login again soon. (", 10000);
		final int left = seconds();
		// The countdown starts at no more than 300 s; the lower bound allows for the time taken
		// until the message is read.
		assertTrue(left > 290 && left <= 300);
		Phone.waitUntil("the countdown", 3000, () -> seconds() < left);
		dismiss();
	}

	@Test
	public void h_logoutEndsTheSessionAndShowsTheStartScreen() throws Exception {
		((ItemListScreen) Screen.display.currentScreen).openLink("mohomepage:DoLogin?username=alice\tpassword=secret");
		Phone.waitUntil("the home screen", 15000, () -> MORANGE.instance.connectionManager.state == 1
				&& Screen.display.currentScreen == HomePage.getInstance().container.activePage);
		// While the page loads its menu holds "Stop"; the test waits for it to go so the menu it
		// walks is the final one.
		Phone.waitUntil("the home page to load", 10000, () -> !labels(Screen.display.currentScreen.getMenuItems()).contains("|Stop|"));
		Phone.press(Phone.SOFT_LEFT);
		PopupMenu menu = Screen.display.menu;
		// Bounded by the item count, so a menu without Logout fails at the assert rather than
		// looping; the assert's message lists every label.
		for (int i = 0; i < menu.items.size() && !"Logout".equals(Phone.selected(menu)); i++)
			Phone.press(Phone.DOWN);
		assertEquals(labels(menu.items), "Logout", Phone.selected(menu));
		Phone.press(Phone.FIRE);
		waitForPanel("Confirm to logout?", 3000);
		Phone.press(Phone.FIRE); // Yes
		Phone.waitFor(LogoScreen.class, 10000);
		Phone.waitUntil("the session to end", 5000, () -> !server.isLoggedIn("alice"));
		// Logout clears synced.
		assertFalse(MORANGE.instance.synced);
	}

	@Test
	public void i_requestsSentOfflineGoOutAfterTheNextLogin() throws Exception {
		// After h_ the app is offline.
		send("dropped", 0);
		send("kept", 1);
		// The kept request is already stored for the user before any login.
		assertTrue(new PendingDataStore(MORANGE.instance.currentUser).hasData());
		send("kept and logs in", 2);
		Phone.waitUntil("the login", 15000, () -> server.isLoggedIn("alice"));
		Phone.waitUntil("both requests", 10000, () -> received.contains("kept") && received.contains("kept and logs in"));
		assertFalse(received.contains("dropped"));
	}

	@AfterClass
	public static void stop() {
		// Null if a_ failed before the server started.
		if (server != null)
			server.stop();
	}
}
