package unnamed;

import java.util.Properties;

import org.junit.Test;

/** Start: the splash, then the start screen that the code shows when no user is saved. */
public class StartTest {
	@Test
	public void reachesTheNotLoggedInStartScreen() throws Exception {
		Phone.start(new Properties());
		Phone.waitFor(LogoScreen.class, 30000);
	}
}
