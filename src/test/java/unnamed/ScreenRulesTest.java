package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Properties;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the screen jobs rest on, on screens of the framework's own classes inside the running app. */
public class ScreenRulesTest {
	/** A list with commands (one with a sub-menu), a right soft key action and a centre one; it records what ran. */
	static class Page extends ItemListScreen {
		final Vector ran = new Vector();
		/**
		 * Priorities A 1, separator 5, More 6, B and C 10 give the order A, -, More, B, C; equal
		 * priorities keep the order they were added in.
		 */
		final Command a = new Command("A", Command.SCREEN, 1), b = new Command("B", Command.SCREEN, 10);
		final Command c = new Command("C", Command.SCREEN, 10); // as high as B: after it
		final Command x = new Command("X", Command.SCREEN, 1), y = new Command("Y", Command.SCREEN, 2);
		final MenuCommand more = new MenuCommand(0, "More", Command.SCREEN, 6, null);

		Page(int rows) {
			super("Page", null, false);
			more.addSubCommand(x);
			more.addSubCommand(y);
			for (int i = 0; i < rows; i++)
				addTextItem("row " + i);
		}

		public void addCommands(Vector v) {
			addCommandSorted(v, b);
			addCommandSorted(v, c);
			addCommandSorted(v, more);
			// A command labelled "-" is shown as a separator.
			addCommandSorted(v, new Command("-", Command.SCREEN, 5));
			addCommandSorted(v, a);
		}

		public boolean handleCommand(Command c) {
			ran.addElement(c.getLabel());
			return true;
		}

		public String getFooter() {
			return "Extra";
		}

		public boolean isInteractive() {
			ran.addElement("extra");
			return true;
		}

		public String getSoftLabel() {
			return "Go";
		}

		/**
		 * A delay that lets a second key arrive while the centre key's action still runs.
		 */
		int slow; // ms the centre key's action takes

		public boolean handleSelect() {
			try {
				Thread.sleep(slow);
			} catch (InterruptedException e) {
			}
			ran.addElement("go");
			return true;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// One app for the whole class; each test shows a new Page on it.
		Phone.start(new Properties());
		Phone.waitFor(LogoScreen.class, 30000);
	}

	static String labels(Vector commands) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < commands.size(); i++)
			s.append(i == 0 ? "" : ",").append(((Command) commands.elementAt(i)).getLabel());
		return s.toString();
	}

	@Test
	public void menuIsSortedByPriorityWithSeparatorsAndSubMenus() throws Exception {
		Page p = new Page(1);
		p.show();
		// Back is added after the page's own commands.
		assertEquals("A,-,More,B,C,Back", labels(p.getMenuItems()));
		Phone.press(Phone.SOFT_LEFT);
		PopupMenu menu = Screen.display.menu;
		assertEquals(0, menu.selectedIndex);
		// DOWN from row 0 skips the separator at 1 and lands on More at 2.
		Phone.press(Phone.DOWN); // over the separator
		assertEquals(2, menu.selectedIndex);
		Phone.press(Phone.RIGHT);
		assertTrue(menu.focusedItem instanceof SubMenu);
		Phone.press(Phone.LEFT); // closes only the sub-menu
		assertNull(menu.focusedItem);
		assertSame(menu, Screen.display.menu);
		// FIRE on More opens its sub-menu on X; DOWN moves to Y.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // Y
		assertNull(Screen.display.menu);
		assertEquals("[Y]", p.ran.toString());
		Phone.press(Phone.FIRE); // the centre key
		Phone.press(Phone.SOFT_RIGHT);
		// The keys run in the order they were pressed: the centre key's action, then the right
		// soft key's.
		assertEquals("[Y, go, extra]", p.ran.toString());
	}

	@Test
	public void aKeyPressedWhileTheLastOneRunsIsNotLost() throws Exception {
		Page p = new Page(1);
		p.slow = 500;
		p.show();
		Phone.press(Phone.FIRE);
		// press returns after 200 ms while the action sleeps 500 ms; the second key must wait, not
		// be lost.
		Phone.press(Phone.SOFT_RIGHT); // while "go" runs
		Phone.waitUntil("both keys", 2000, () -> p.ran.size() == 2);
		assertEquals("[go, extra]", p.ran.toString());
	}

	@Test
	public void panelButtonsNoticesAndProgress() throws Exception {
		Page p = new Page(1);
		p.show();
		// Four flags give four buttons, shown by priority whatever order the flags are in.
		p.showWithFlags("?", 1 | 2 | 4 | 8);
		assertEquals("OK,Yes,No,Cancel", labels(p.panel.buttons)); // by priority
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // Yes
		assertFalse(p.hasPanel());
		assertEquals("Yes", p.ran.lastElement());
		p.showWithFlags("notice", 0);
		// A panel with no buttons closes itself within four seconds.
		Phone.waitUntil("a plain notice closes by itself", 4000, () -> !p.hasPanel());
		p.showText("Working");
		// A progress panel has an icon and stays until clearMessage, here past 2.5 s.
		assertTrue(p.panel.hasIcon);
		Thread.sleep(2500);
		assertTrue("a progress panel stays", p.hasPanel());
		p.clearMessage();
		assertFalse(p.hasPanel());
	}

	@Test
	public void spinnerTurnsWhileARegisteredLoadRuns() throws Exception {
		// A load that always reports true keeps the spinner turning until it is removed.
		Checkable load = () -> true;
		LoadingAnimator.addPending(load);
		int f = LoadingAnimator.frameIndex;
		Phone.waitUntil("the spinner turns", 2000, () -> LoadingAnimator.frameIndex != f);
		LoadingAnimator.removePending(load);
		// 300 ms to let the last frame change pass, then 500 ms with no change.
		Thread.sleep(300);
		int g = LoadingAnimator.frameIndex;
		Thread.sleep(500);
		assertEquals("and stops", g, LoadingAnimator.frameIndex);
	}
}
