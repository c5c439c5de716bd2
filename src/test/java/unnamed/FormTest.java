package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A form (the login form that the home page's "mohomepage:ShowLogin" link opens): text entry and Clear, soft keys, panel. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormTest {
	/**
	 * Set by a_ and reused by b_. The name-ascending order runs b_ second, so b_ run on its own
	 * finds no form.
	 */
	static LoginForm form;

	static EditTextBox editorOfTheSelectedField() throws Exception {
		// FIRE before the first item is laid out does not open the editor, hence the wait for item
		// 0 to be visible.
		Phone.waitUntil("the form shown and laid out", 3000, () -> Screen.display.isShown() && form.isVisibleItem(0));
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the text box", 3000, () -> Main.MORANGE.instance.display.getCurrent() instanceof EditTextBox);
		return (EditTextBox) Main.MORANGE.instance.display.getCurrent();
	}

	@Test
	public void a_textBoxOkPutsTheTextBackAndBackLeavesIt() throws Exception {
		Phone.start(new Properties());
		Phone.waitFor(LogoScreen.class, 30000);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.SOFT_LEFT);
		Phone.press(Phone.FIRE); // the splash's Back: the home screen
		((ItemListScreen) Screen.display.currentScreen).openLink("mohomepage:ShowLogin");
		form = (LoginForm) Phone.waitFor(LoginForm.class, 5000);
		LabeledTextField user = (LabeledTextField) form.items.elementAt(0); // Username, selected
		EditTextBox box = editorOfTheSelectedField();
		box.setString("alice");
		box.commandAction(box.okCommand, box);
		Phone.waitUntil("the canvas again", 3000, () -> Screen.display.isShown());
		assertSame(form, Screen.display.currentScreen);
		assertEquals("alice", user.getText());
		box = editorOfTheSelectedField();
		assertEquals("alice", box.getString());
		box.commandAction(box.clearCommand, box);
		assertEquals("", box.getString());
		box.setString("bob");
		// Back drops the typed "bob", so the field keeps the value that OK stored earlier.
		box.commandAction(box.backCommand, box);
		assertSame(form, Screen.display.currentScreen);
		assertEquals("alice", user.getText());
	}

	@Test
	public void b_centreKeyRunsTheDefaultActionAndTheNoticeClosesOnItsButton() throws Exception {
		assertEquals("Login", form.getSoftLabel());
		Phone.tap(Screen.screenWidth / 2, Screen.screenHeight - 2); // the centre of the soft-key bar
		assertTrue("no password: a notice", form.hasPanel());
		Dialog panel = form.panel;
		assertEquals(1, panel.buttons.size()); // OK
		// The notice must still be open after 2.5 s: a notice with a button does not close by
		// itself.
		Thread.sleep(2500);
		assertTrue("a notice with a button stays", form.hasPanel());
		int h = Icons.font.getHeight();
		// The OK button sits above the footer: 5 pixels of margin plus half a text line. With a
		// 320-pixel screen, a 20-pixel footer and a 16-pixel font, y = 320 - 20 - 5 - 8 = 287.
		Phone.tap(Screen.screenWidth / 2, Screen.screenHeight - Screen.display.getFooterHeight() - 5 - h / 2);
		assertTrue("tapping its OK closes it", !form.hasPanel());
	}
}
