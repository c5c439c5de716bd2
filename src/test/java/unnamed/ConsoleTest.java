package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

/** The debug console: the JAD's DEBUG=1 lets '*' show it; its GC, Info, Clear and Exit commands. */
public class ConsoleTest {
	@Test
	public void starShowsTheConsoleAndItsCommandsWork() throws Exception {
		Properties jad = new Properties();
		// '*' opens the console only when the JAD sets DEBUG to 1.
		jad.setProperty("DEBUG", "1");
		Phone.start(jad);
		Screen start = Phone.waitFor(LogoScreen.class, 30000);
		DebugScreen console = Main.MORANGE.instance.console;
		Phone.press('*');
		assertSame(console, Screen.display.currentScreen);
		assertTrue("it shows the log", console.items.size() > 0);
		// A second '*' on the console moves on to its custom log, and the right soft key leads
		// back to the console.
		Phone.press('*');
		assertSame("then the custom log", console.logScreen, Screen.display.currentScreen);
		Phone.press(Phone.SOFT_RIGHT);
		assertSame(console, Screen.display.currentScreen);

		NavigationTest.choose("GC");
		assertTrue(Main.MORANGE.instance.freeMemory > 0);
		NavigationTest.choose("Info");
		ItemListScreen info = (ItemListScreen) Screen.display.currentScreen;
		assertTrue(info != console && info.items.size() > 20);
		Phone.press(Phone.SOFT_RIGHT);
		assertSame(console, Screen.display.currentScreen);
		NavigationTest.choose("Clear");
		// Clearing is waited for rather than asserted at once, and the log may still hold one line
		// afterwards.
		Phone.waitUntil("an empty log", 3000, () -> console.items.size() <= 1);
		Phone.press(Phone.SOFT_RIGHT);
		assertSame("Back from the console", start, Screen.display.currentScreen);

		Phone.press('*');
		NavigationTest.choose("Exit");
		// Exit counts as done once the MIDlet has no context left.
		Phone.waitUntil("the MIDlet ends", 5000,
				() -> org.microemu.MIDletBridge.getMIDletContext(Main.MORANGE.instance) == null);
	}
}
