package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A record list (the browser's Bookmarks, of a saved user who starts offline): type to search, then the
 * two-step Delete with check boxes, Select all/none and the confirmation.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordListTest {
	/**
	 * Shared by a_ and b_: b_ works on the three bookmarks a_ saved.
	 */
	static BookmarkList list;

	static int checked() {
		return list.countChecked();
	}

	@Test
	public void a_typedKeysFilterTheList() throws Exception {
		Properties jad = new Properties();
		jad.setProperty("USERNAME", "alice");
		jad.setProperty("PASSWORD", "secret");
		jad.setProperty("DefaultOffline", "1");
		// Nothing listens on port 1, so the connection fails; the app stays offline and shows a
		// notice with one button.
		jad.setProperty("ServersInternet", "socket://127.0.0.1:1"); // no server
		Phone.start(jad);
		final Screen home = Phone.waitFor(WebPageCanvas.class, 30000);
		Phone.waitUntil("the notice that there is no server", 10000, () -> home.hasPanel() && home.panel.buttons.size() == 1);
		Phone.press(Phone.FIRE); // OK
		((ItemListScreen) home).openLink("moweb:ShowHome");
		Phone.waitFor(BrowserScreen.class, 5000);
		NavigationTest.choose("Bookmarks");
		list = (BookmarkList) Phone.waitFor(BookmarkList.class, 5000);
		String[] names = { "Alpha", "Kilo", "Lima" };
		// Saved straight into the list and store, as position i, without the form.
		for (int i = 0; i < names.length; i++) // as the Edit Bookmark form saves one
			BookmarkList.saveBookmark(list, new WebBookmark("http://" + i + ".example/", names[i], null, null, i, false));
		assertEquals(3, list.getIndices().length);

		NavigationTest.choose("Search");
		assertTrue(Screen.display.isSearchBarShown());
		Phone.press('5'); // j
		assertEquals(0, list.getSelectedIndex());
		Phone.press('5'); // at once again: k
		assertEquals("Kilo", 1, list.getSelectedIndex());
		assertSame(list.items.elementAt(1), list.selectedItems.elementAt(0));
		Phone.tap(5, 5); // the bar, over the title: a text box
		Phone.waitUntil("the text box", 3000, () -> Main.MORANGE.instance.display.getCurrent() instanceof EditTextBox);
		EditTextBox box = (EditTextBox) Main.MORANGE.instance.display.getCurrent();
		box.setString("li");
		box.commandAction(box.okCommand, box);
		assertEquals("Lima", 1, list.getSelectedIndex());
		Phone.waitUntil("the list", 3000, () -> Screen.display.isShown());
		Phone.press(Phone.LEFT); // deletes the letter
		assertEquals(3, list.getSelectedIndex());
		Phone.press(Phone.LEFT);
		Phone.press('5'); // j
		Phone.press(Phone.LEFT);
		Phone.press('5'); // at once again, after the text was emptied: j again, not the next letter
		// The search bar's text is read from the display's private field.
		SearchField bar = (SearchField) EmailTest.field(Screen.display, "searchField");
		// A second quick '5' after the text was emptied starts a new letter instead of cycling the
		// last one.
		assertEquals("j", new String(bar.buffer, 0, bar.length));
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT); // closes the bar
		assertFalse(Screen.display.isSearchBarShown());
	}

	@Test
	public void b_deleteChecksConfirmsAndRemovesFromListAndStore() throws Exception {
		NavigationTest.choose("Delete");
		assertTrue("check boxes", ((Item) list.items.elementAt(0)).checkable);
		NavigationTest.choose("Select all");
		assertEquals(3, checked());
		NavigationTest.choose("Select none");
		assertEquals(0, checked());
		// Row 0 is checked, then row 1, leaving the third row unchecked.
		while (list.selectedIndex > 0)
			Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(2, checked());
		// The unchecked row, which must be the one row left after the delete.
		Item kept = (Item) list.items.elementAt(2);
		NavigationTest.choose("Delete");
		assertTrue("asks to confirm", list.hasPanel());
		Phone.press(Phone.FIRE); // Yes
		Phone.waitUntil("the checked rows deleted", 5000, () -> list.items.size() == 1 && !list.hasPanel());
		assertSame(kept, list.items.elementAt(0));
		// getIndices counts what the store holds, so the rows are gone from the store as well as
		// the screen.
		assertEquals(1, list.getIndices().length);
		assertFalse("check boxes gone", kept.checkable);
	}
}
