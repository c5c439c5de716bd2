package unnamed;

import Main.MORANGE;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * One-shot banner telling the user that new email has arrived while the
 * email list is not on screen. Enabled by the JAD property ForceAlertBanner=1.
 */
public final class DeviceAlert {

	public static final DeviceAlert instance = new DeviceAlert();

	private DeviceAlert() {
	}

	public final boolean isEnabled() {
		return MORANGE.instance != null
				&& MORANGE.instance.getPropertyOrDefault("ForceAlertBanner", "0").equals("1");
	}

	// Shows a short system alert and then returns to the current screen.
	public final void trigger() {
		try {
			Display display = MORANGE.instance.display;
			Alert alert = new Alert(Strings.get("Email"), Strings.get("You have new email."), null, AlertType.INFO);
			alert.setTimeout(EmailScreen.alertDelay);
			Displayable current = display.getCurrent();
			if (current == null) {
				display.setCurrent(alert);
			} else {
				display.setCurrent(alert, current);
			}
		} catch (Exception e) {
			MORANGE.instance.console.logLine("DeviceAlert.trigger: " + e);
		}
	}
}
