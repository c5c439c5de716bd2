/*
 * Date and time picker screen. showDate puts the given time into the field, or the current time if
 * it is 0, then switches the display here and remembers the screen it replaced. OK goes back to
 * that screen and then passes the chosen time, in milliseconds, to the listener. Back goes back
 * without calling the listener. Today resets the field to now.
 */
package unnamed;

import Main.MORANGE;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class DateTimeForm
extends Form
implements CommandListener, ComposeHost {

	private DateField dateField;
	private Command todayCommand = new Command(Strings.get("Today"), Command.SCREEN, 2);
	public final static Command okCommand = new Command(Strings.get("OK"), Command.OK, 1);
	public final static Command backCommand = new Command(Strings.get("Back"), Command.BACK, 1000);
	private DateTimeListener listener;
	public Object previousScreen;

	public DateTimeForm(String title, int type) {
		super(title);

		addCommand(todayCommand);
		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);

		// The field has no label, and type is passed to DateField unchanged.
		dateField = new DateField(null, type);
	}

	public void showDate(long time, DateTimeListener listener) {
		append(this.dateField);
		this.listener= listener;
		if (time == 0) {
			dateField.setDate(new Date());
		} else {
			dateField.setDate(new Date(time));
		}
		showForm();
	}

	public void commandAction(Command c, Displayable s) {
		if (c == okCommand) {
			final ItemListScreen p =
				ArrayUtil.asItemListScreen(previousScreen);
			// While the display switches back and the listener runs, the previous list screen is
			// not busy; it is set busy again afterwards.
			if (p != null) { p.setBusy(false); }
			returnToPrevious();
			listener.onTime(dateField.getDate().getTime());
			// The listener is cleared after one call, so OK triggers at most one callback for each
			// showDate.
			listener = null;
			if (p != null) { p.setBusy(true); }
			return;
		}
		if (c == backCommand) {
			returnToPrevious();
			return;
		}
		if (c == this.todayCommand) {
			dateField.setDate(new Date());
		}
	}

	private void showForm() {
		final Display display = MORANGE.instance.display;
		final Displayable current = display.getCurrent();
		// If this form is already current, previousScreen is kept, so the return target is not
		// replaced by this form.
		if (current == this) { return; }
		previousScreen = current;

		display.setCurrent(this);
	}

	private void returnToPrevious() {
		if (previousScreen == null) {
			MORANGE.showHomeInterface();
		} else {
			// A previous screen that is not a Displayable leaves the display as it is, but the
			// reference is still cleared.
			if (previousScreen instanceof Displayable) {
				final Display display = MORANGE.instance.display;
				display.setCurrent((Displayable) previousScreen);
			}
		}
		previousScreen = null;
	}
}
