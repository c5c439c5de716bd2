/*
 * Handles showing the home screen and the "moapp:" and "mohomepage:" links. The constructor
 * registers this object with ItemRegistry and under both names with ItemListScreen. matches opens
 * app pages, refreshes or reshows the home page, starts logins, and opens the login form or
 * settings. showHome shows the logo screen until the sync flag is set; onLoggedIn later moves from
 * the splash or logo screen to the home page. startLoading and stopLoading add this handler to
 * LoadingAnimator's pending entries and remove it.
 */
package unnamed;

import Main.MORANGE;

import java.util.Hashtable;

public final class HomePageHandler implements HomeScreen, StringFilter, Checkable {
	public static HomePageHandler instance;

	public HomePageHandler() {
		ItemRegistry.register(this);
		ItemListScreen.registerHandler("mohomepage", this);
		ItemListScreen.registerHandler("moapp", this);
	}
	/**
	 * Creates the shared instance once; later calls keep the existing one, so the handlers are not
	 * registered twice.
	 */
	public static void install() {
		if (instance != null) {
			return;
		}
		instance = new HomePageHandler();
	}
	public final String getName() {
		return "HomeInterface";
	}
	/**
	 * Does nothing while the current screen is a WebPageCanvas whose page shows commands.
	 * Otherwise the display navigates to the selected tab's page, or to the home container's page
	 * when the active page has no leading tab bar.
	 */
	public final void showHome() {
		boolean notSynced;
		if (notSynced = !MORANGE.instance.synced) {
			LogoScreen.getInstance().show();
			return;
		}
		Screen screen;
		if (!((screen = Screen.display.currentScreen) instanceof WebPageCanvas) || !((WebPageCanvas) screen).page.showCommands) {
			TabBar tabBar;
			Dispatcher dispatcher;
			PageView page;
			if ((tabBar = HomePage.getInstance().container.activePage.getLeadingItem()) == null) {
				dispatcher = Screen.display;
				page = HomePage.getInstance().container;
			} else {
				dispatcher = Screen.display;
				page = tabBar.getSelected();
			}
			dispatcher.navigateTo(page.activePage, 2);
		}
	}
	/**
	 * True while the home container's active page is the current one.
	 */
	public final boolean isChecked() {
		return HomePage.getInstance().container.activePage.isCurrent();
	}
	
	public final void stopLoading() {
		LoadingAnimator.removePending(this);
	}
	/**
	 * Switches to the home page only from the splash or logo screen, so a login that finishes
	 * elsewhere leaves the current screen in place.
	 */
	public final void onLoggedIn() {
		LoadingAnimator.removePending(this);
		if (SplashScreen.getInstance().isCurrent() || Screen.display.currentScreen instanceof LogoScreen) {
			HomePage.getInstance().show();
		}
	}

	public final void startLoading() {
		LoadingAnimator.addPending(this);
	}

	public final void showHomePage() {
		HomePage.getInstance().show();
	}
	public final void addButton(FormButton setting) {
		HomePage.addButton(HomePage.getInstance().container.activePage, setting);
	}
	public final void removeButton(int id) {
		HomePage.removeButton(HomePage.getInstance().container.activePage, id);
	}
	public final ItemListScreen getForm() {
		return HomePage.getInstance();
	}
	/**
	 * Returns true when the message was handled here. Example: "moapp:chat:open" has a colon after
	 * the prefix, so it looks up the handler stored as "moapp:chat" and passes it "chat:open";
	 * "moapp:news" has no second colon and opens in the browser.
	 */
	public final boolean matches(String message) {
		// "moapp:<page>": an application page of the server
		if (StringUtils.startsWithIgnoreCase(message, "moapp:")) {
			// a module that registered "moapp:<scheme>" opens its own address itself
			int colon = message.indexOf(':', "moapp:".length());
			StringFilter module = colon < 0 ? null : (StringFilter) ItemListScreen.handlers.get(message.substring(0, colon));
			if (module != null) {
				return module.matches(message.substring("moapp:".length()));
			}
			BrowserScreen.getInstance().openUrl(message, true); // in a tab of its own: the home container keeps (and saves) the home page
			return true;
		}
		if (StringUtils.startsWithIgnoreCase(message, "mohomepage:")) {
			String action;
			// An empty action is not consumed; any other action below, known or not, returns true.
			if (StringUtils.isEmpty(action = message.substring("mohomepage:".length()))) {
				return false;
			}
			if (StringUtils.startsWithIgnoreCase(action, "GoHome")) {
				MORANGE.showHomeInterface();
				// Any text after "GoHome?", as in "GoHome?x", also reruns the home page's onShow.
				if (action.length() > "GoHome?".length()) {
					HomePage.getInstance().onShow();
				}
			} else if (StringUtils.startsWithIgnoreCase(action, "Refresh")) {
				boolean force = false;
				// Parameters follow "Refresh?"; only force=1 forces the reload, and any other or
				// missing value loads normally.
				if (action.length() > "Refresh?".length()) {
					Hashtable params = new Hashtable<>();
					StringUtils.parseParams(action.substring("Refresh?".length()), params, "\t");
					force = "1".equals((String) params.get("force"));
				}
				HomePage.getInstance().loadHome(force);
				Screen.display.currentScreen.update(); // the page that the link cleared loads again
			} else if (StringUtils.startsWithIgnoreCase(action, "DoLogin")) {

				Hashtable params = new Hashtable<>();
				if (action.length() > "DoLogin?".length()) {
					StringUtils.parseParams(action.substring("DoLogin?".length()), params, "\t");
				}
				String username = (String) params.get("username");
				String password = (String) params.get("password");
				// Both fields are needed; without them the link is consumed and nothing happens.
				if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {

					// The login runs on a new thread, so matches returns at once while the thread
					// waits in 100 ms steps for the connection manager to go idle.
					Thread thread;
					(thread = new Thread() {

						private final String user;
						private final String pass;

						{
							this.user = username;
							this.pass = password;
						}

						public final void run() {
							MORANGE.instance.resetSession();
							while (!MORANGE.instance.connectionManager.isIdle()) { // the old session's worker ends first: start() refuses while it runs
								try { Thread.sleep(100); } catch (InterruptedException e) { }
							}
							// Both saved user entries take the new name before the login starts.
							ConfigStore.saveConfig("LAST_USER", user);
							ConfigStore.saveConfig("DEFAULT_USER", user);
							MORANGE.instance.login(user, pass, true);
						}
					}).start();
				}
			} else if (StringUtils.startsWithIgnoreCase(action, "ShowLogin")) {
				Hashtable params = new Hashtable<>();
				Object username;
				Object password;
				if (action.length() > "ShowLogin?".length()) {
					StringUtils.parseParams(action.substring("ShowLogin?".length()), params, "\t");
				}
				username = params.get("username");
				password = params.get("password");
				// Either value is null when the link does not carry it.
				MORANGE.showLoginForm((String)username, (String)password);
			} else if (StringUtils.startsWithIgnoreCase(action, "ShowSettings")) {
				Hashtable params = new Hashtable<>();
				if (action.length() > "ShowSettings?".length()) {
					StringUtils.parseParams(action.substring("ShowSettings?".length()), params, "\t");
				}

				String module;
				// No module, or "all" in any letter case, opens the full settings screen.
				if (StringUtils.isEmpty(module = (String) params.get("module")) || StringUtils.equalsIgnoreCase(module, "all")) {
					SettingsScreen.getInstance().show();
				} else {
					SettingsScreen.getInstance().openModel(module);
					Screen.display.currentScreen.update(); // a module without settings opens nothing: the page loads again
				}
			}
			return true;
		}
		return false;
	}
}
