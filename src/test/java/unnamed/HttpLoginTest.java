package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

import Main.MORANGE;
import standin.MorangeServer;

/** The WAP connection type: the login and the requests go as HTTP POSTs that carry the mrgkie cookie. */
public class HttpLoginTest {
	@Test
	public void logsInOverHttpAndGetsPushedPacketsWithItsPolls() throws Exception {
		MorangeServer server = Phone.standIn();
		try {
			Properties jad = new Properties();
			jad.setProperty("ServersWap", "http://127.0.0.1:" + server.getPort() + "/");
			jad.setProperty("ServersApiCenter", "127.0.0.1:" + server.getPort());
			// With WapOnly set, the app connects through the ServersWap URL.
			jad.setProperty("WapOnly", "1");
			jad.setProperty("USERNAME", "alice");
			jad.setProperty("PASSWORD", "secret");
			Phone.start(jad);
			Phone.waitFor(Screen.class, 30000);
			Phone.waitUntil("the login", 20000, () -> MORANGE.instance.connectionManager.state == 1 && server.isLoggedIn("alice"));
			// The app must keep the cookie that the server gave this session, since later POSTs
			// carry it.
			assertEquals(server.sessionsOf("alice").get(0).getCookie(), MORANGE.instance.connectionManager.cookie);
			server.sendNotice("alice", "Notice", "By HTTP.");
			// Without an open request the app does not poll, and the pushed notice would never
			// arrive.
			MORANGE.instance.connectionManager.beginRequest(); // polls every 2 s while a request is open
			Phone.waitUntil("the notice", 10000, () -> "Notice".equals(Screen.display.currentScreen.getTitle()));
		} finally {
			server.stop();
		}
	}
}
