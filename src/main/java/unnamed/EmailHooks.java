package unnamed;

import java.util.Vector;

/**
 * Entry points of the email component for the rest of the application:
 * the "EmailInterface" registered in ItemRegistry (compose from other screens)
 * and the handler of the "moemail:" URL scheme (also as "moapp:moemail:", the
 * address of the email application, HomePageHandler).
 */
public final class EmailHooks implements EmailHost, StringFilter {

	public static EmailHooks instance;

	private EmailHooks() {
	}

	/**
	 * Repeated calls do nothing, so the handlers are registered only once.
	 */
	public static void install() {
		if (instance != null) {
			return;
		}
		instance = new EmailHooks();
		ItemRegistry.register(instance);
		ItemListScreen.registerHandler("moemail", instance);
		ItemListScreen.registerHandler("moapp:moemail", instance);
	}

	public static void uninstall() {
		if (instance == null) {
			return;
		}
		ItemRegistry.unregister(instance);
		ItemListScreen.unregisterHandler("moemail", instance);
		ItemListScreen.unregisterHandler("moapp:moemail", instance);
		// Cleared last, so a later install() registers everything again.
		instance = null;
	}

	public final String getName() {
		return "EmailInterface";
	}

	// True when there is an account to send from.
	public final boolean canSend() {
		return EmailAccountsList.getInstance().hasItems();
	}

	// Opens the composer: recipients, greeting name, subject, body text and
	// attachment triples (file id, file name, Integer size).
	public final void composeEmail(String to, String greeting, String subject,
			String body, Vector attachments, Object unused, boolean showProgress) {
		// The unused argument is ignored, and no reference or cc list is passed.
		new ComposeEmailScreen().open(to, greeting, null, subject, body, attachments, null, showProgress);
	}

	/**
	 * The prefix is compared ignoring case; once it matches, the URL is always consumed.
	 */
	public final boolean matches(String url) {
		if (!StringUtils.startsWithIgnoreCase(url, "moemail:")) {
			return false;
		}
		String action = url.substring("moemail:".length());
		// Only the start of the action is compared, so text after the action name is ignored. Any
		// other action, including an empty one, opens the email menu.
		if (StringUtils.startsWithIgnoreCase(action, "_ShowEmailList")) {
			EmailScreen.getInstance().showEmails();
		} else if (StringUtils.startsWithIgnoreCase(action, "ShowAccountList")) {
			EmailAccountsList.getInstance().show();
		} else {
			EmailMenu.getInstance().show();
		}
		return true;
	}
}
