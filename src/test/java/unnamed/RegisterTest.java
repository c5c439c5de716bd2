package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import Main.MORANGE;
import standin.MorangeServer;

/** A start with no saved account registers one (RegisterTask), shows it and logs in with it. */
public class RegisterTest {
	@Test
	public void aStartWithNoAccountRegistersShowsTheNewAccountAndLogsIn() throws Exception {
		MorangeServer server = Phone.standIn();
		try {
			// "0" overrides the "1" that Phone.start sets, so this start registers; the API centre
			// is the same server port.
			Phone.startOn(server, null, "ServersApiCenter", "127.0.0.1:" + server.getPort(), "NoAutoReg", "0");
			Phone.waitFor(Screen.class, 30000);
			Phone.waitUntil("the new account", 30000, () -> Screen.display.currentScreen.panel != null
					&& String.valueOf(Screen.display.currentScreen.panel.message).startsWith("Please take note"));
			String user = ConfigStore.loadConfig("UNREGISTERED_USERNAME");
			// A fresh server gives its first new account the name m.1.
			assertEquals("m.1", user);
			// The password comes from the server; the notice and the saved config must both hold
			// it.
			String password = server.getPassword(user);
			assertEquals("Please take note:\nUsername: m.1\nPassword: " + password,
					Screen.display.currentScreen.panel.message);
			assertEquals(password, ConfigStore.loadConfig("PASSWORD_m.1"));
			// Closing the notice lets the login with the new account go on.
			Phone.press(Phone.FIRE);
			Phone.waitUntil("the login", 15000, () -> server.isLoggedIn("m.1"));
			Phone.waitUntil("the home screen", 10000,
					() -> Screen.display.currentScreen == HomePage.getInstance().container.activePage);
			assertTrue(MORANGE.instance.synced);
		} finally {
			server.stop();
		}
	}
}
