package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Properties;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Moving between screens with the keys, as a user does with no account saved: Back from the start screen,
 * the options menu of the home screen, the General Settings list (keys, held keys, pointer), a pick list,
 * and Exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NavigationTest {
	/**
	 * Shared by c_ and d_: d_ checks that the pick list returns to this same list.
	 */
	static ItemListScreen list;

	/** The screen the options menu's item with this label runs, chosen with DOWN and FIRE. */
	static void choose(String label) throws Exception {
		Phone.choose(label);
		// So a choice that opened a sub-menu, or none, fails here.
		assertNull("the menu closes", Screen.display.menu);
	}

	@Test
	public void a_backGoesWhereTheScreenCameFromThenToTheRoot() throws Exception {
		Phone.start(new Properties());
		Screen logo = Phone.waitFor(LogoScreen.class, 30000);
		// The start screen returns to the splash screen it was opened from.
		Screen splash = (Screen) logo.returnTo;
		assertTrue(splash instanceof SplashScreen);
		Phone.press(Phone.SOFT_RIGHT); // "Back"
		assertSame(splash, Screen.display.currentScreen);
		// Back from the splash screen goes to the root, the home web page.
		choose("Back");
		assertSame(Screen.display.getRootScreen(), Screen.display.currentScreen);
		assertTrue(Screen.display.currentScreen instanceof WebPageCanvas);
	}

	@Test
	public void b_optionsMenuIsSortedWithSeparatorsAndOpensSettings() throws Exception {
		Screen home = Screen.display.currentScreen;
		Vector items = home.getMenuItems();
		// The commands come sorted by priority, lowest first, equal priorities allowed.
		for (int i = 1; i < items.size(); i++)
			assertTrue(((Command) items.elementAt(i - 1)).getPriority() <= ((Command) items.elementAt(i)).getPriority());
		Phone.press(Phone.SOFT_LEFT);
		PopupMenu menu = Screen.display.menu;
		// DOWN is pressed once for each row, and the selection must never be on a "-" separator.
		for (int i = 0; i < items.size(); i++) { // DOWN walks every row but the separators
			assertTrue(!"-".equals(Phone.selected(menu)));
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.SOFT_RIGHT); // "Cancel"
		assertNull(Screen.display.menu);
		choose("Settings");
		Screen settings = Phone.waitFor(SettingsScreen.class, 5000);
		Phone.press(Phone.SOFT_RIGHT); // "Back"
		assertSame(home, Screen.display.currentScreen);
		choose("Settings");
		// Settings opens the same screen object again, not a new one.
		assertSame(settings, Screen.display.currentScreen);
	}

	@Test
	public void c_listScrollsWithKeysHeldKeysAndThePointer() throws Exception {
		Phone.press(Phone.FIRE); // "General Settings"
		list = (ItemListScreen) Phone.waitFor(SettingsMenu.class, 5000);
		// The first row is selected only after the list is shown, so the test waits.
		Phone.waitUntil("a selected row", 5000, () -> list.selectedIndex == 0);
		Phone.press(Phone.DOWN);
		assertEquals(1, list.selectedIndex);
		Phone.press(Phone.UP);
		assertEquals(0, list.selectedIndex);
		Phone.hold(Phone.DOWN, 1500); // repeats: 400 ms, then every 400 ms, then every 50 ms
		assertTrue("held DOWN repeats: " + list.selectedIndex, list.selectedIndex >= 4);
		// Back to the top, so the third row's position below is computed with the list scrolled as
		// at the start.
		while (list.selectedIndex > 0)
			Phone.press(Phone.UP);
		WidgetBase third = list.getItem(2);
		// Canvas y of the third row: title height plus the row's start in the list, less the
		// scroll, plus 3 to land inside the row.
		Phone.tap(10, list.getTitleHeight() + third.startY - list.scrollOffset + 3);
		Phone.waitUntil("the tapped row opens its pick list", 3000,
				() -> Screen.display.currentScreen instanceof SearchScreen);
		// The tap also selects the row it opens.
		assertEquals(2, list.selectedIndex);
	}

	@Test
	public void d_pickListGivesTheChoiceBack() throws Exception {
		SearchScreen pick = (SearchScreen) Screen.display.currentScreen; // "Sound volume"
		int before = Main.MORANGE.instance.volumeIndex;
		// Moves one row and stays in range: from 0 down to 1, otherwise up to one less; the assert
		// shows pick list rows follow volumeIndex.
		Phone.press(before == 0 ? Phone.DOWN : Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("back on the list", 3000, () -> Screen.display.currentScreen == list);
		assertEquals(before == 0 ? 1 : before - 1, Main.MORANGE.instance.volumeIndex);
		assertTrue(pick != Screen.display.currentScreen);
	}

	@Test
	public void e_exitAsksThenEndsTheMidlet() throws Exception {
		// Back from each screen until the root is shown.
		while (Screen.display.currentScreen != Screen.display.getRootScreen())
			Phone.press(Phone.SOFT_RIGHT);
		Screen home = Screen.display.currentScreen;
		// The context is there while the MIDlet runs and goes once it ends.
		assertNotNull(org.microemu.MIDletBridge.getMIDletContext(Main.MORANGE.instance));
		choose("Exit");
		assertTrue(home.hasPanel());
		assertEquals(2, home.panel.buttons.size()); // Yes, No
		// DOWN moves to the second button, No.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // No
		assertTrue(!home.hasPanel());
		choose("Exit");
		Phone.press(Phone.FIRE); // Yes
		Phone.waitUntil("the MIDlet ends", 5000,
				() -> org.microemu.MIDletBridge.getMIDletContext(Main.MORANGE.instance) == null);
		// Exit saves the visited URLs before the MIDlet ends.
		assertNotNull("the visited URLs are saved", RecordStoreWrapper.readFirstRecord("VisitedUrls"));
	}
}
