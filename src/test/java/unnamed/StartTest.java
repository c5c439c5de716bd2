package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

/** Start: the splash, then the start screen that the code shows when no user is saved. */
public class StartTest {
	@Test
	public void reachesTheNotLoggedInStartScreen() throws Exception {
		Properties jad = new Properties();
		// Property C names the components to load, separated by ';'. Only home and web are listed,
		// so the email component must be absent.
		jad.setProperty("C", "home;web");
		Phone.start(jad);
		Screen start = Phone.waitFor(LogoScreen.class, 30000);
		// returnTo shows the screen that came before the logo screen.
		assertTrue("the splash came first", start.returnTo instanceof SplashScreen);
		assertTrue("the canvas set the screen size", Screen.screenWidth > 0 && Screen.screenHeight > 0);
		assertTrue("the components the JAD names", ItemRegistry.find("HomeInterface") != null
				&& ItemRegistry.find("WebInterface") != null && ItemRegistry.find("EmailInterface") == null);
	}
}
