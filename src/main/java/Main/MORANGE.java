/*
 * The MIDlet entry point: the constructor reads descriptor properties into configuration fields
 * and builds the shared display, communicator, notifier and timer, then startApp shows the splash
 * screen and runs run() on a new thread. That thread migrates alert settings, builds a platform
 * description, starts the clock, restores saved credentials and visited URLs, loads the components
 * named in the "C" property and logs in. Components are StatusListeners kept in one Vector and
 * driven by activateComponents, refreshComponents and stopComponents, while Persistable listeners
 * are saved on reset and on destroy. As a StringFilter registered under "$", it turns "$:" keys
 * into display text (resolveSpecialValue) and toggles or opens the matching setting (matches). The
 * constructor stores the single instance in a static field that the static helpers read.
 */
package Main;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.ArrayUtil;
import unnamed.ChoiceItem;
import unnamed.ClockTask;
import unnamed.Communicator;
import unnamed.ComponentEntry;
import unnamed.ConfigStore;
import unnamed.DebugScreen;
import unnamed.HomeScreen;
import unnamed.Icons;
import unnamed.Camera;
import unnamed.WebBrowser;
import unnamed.ItemListScreen;
import unnamed.ItemRegistry;
import unnamed.LoginForm;
import unnamed.MediaPlayerProvider;
import unnamed.Persistable;
import unnamed.RecordCache;
import unnamed.RecordStoreCache;
import unnamed.RecordStoreLister;
import unnamed.RecordStoreWrapper;
import unnamed.RegisterTask;
import unnamed.RegistrationPage;
import unnamed.Screen;
import unnamed.Session;
import unnamed.SettingChangeHandler;
import unnamed.SettingsMenu;
import unnamed.SnapshotSupport;
import unnamed.SplashScreen;
import unnamed.StatusListener;
import unnamed.StringFilter;
import unnamed.StringUtils;
import unnamed.Strings;
import unnamed.TimeUtil;
import unnamed.Tokenizer;
import unnamed.AudioDevice;

public class MORANGE extends MIDlet implements Runnable, StringFilter {
	/**
	 * Set in the constructor; appendDomain dereferences it with no null check, so it must not be
	 * called before the MIDlet is constructed.
	 */
	public static MORANGE instance;
	/**
	 * Created in run(); until then logMessage drops messages, and createComponent reaches it only
	 * through loadComponents, which runs after it exists.
	 */
	public DebugScreen console;
	
	public Communicator connectionManager;
	public String currentUser;
	public String currentPassword;
	// 1 = online
	public int connectionState;
	/**
	 * Lets startApp tell a first launch from a resume after pauseApp, so a resume restores the
	 * display instead of starting a second loading thread.
	 */
	private boolean started;
	public int displayState;
	public Display display;

	/**
	 * Set by activateComponents and cleared by resetSession; while it is false, login first checks
	 * the password against the stored one.
	 */
	public boolean synced;
	public AudioDevice notifier;
	public Timer clockTimer;
	/**
	 * One URL per entry, loaded in run() from the newline-separated "VisitedUrls" record, capped
	 * at 1000 by addVisitedUrl and written back in destroyApp; writers lock on the Vector itself.
	 */
	public Vector visitedUrls = new Vector();
	public long keepAliveInterval;

	// 音量设置
	public static final int[] volumeLevels = { 20, 40, 60, 80, 100 };
	public static final String[] volumeBars = {
			"+----", "++---", "+++--", "++++-", "+++++"
	};
	/**
	 * Starts at 4 (level 100, "+++++") and is replaced in run() by the stored VOLUME value.
	 */
	public int volumeIndex = 4;
	/**
	 * Volatile because run() writes it on the startup thread while UI code reads it through
	 * resolveSpecialValue on another.
	 */
	public volatile String clockText;

	// 任务和组件
	private ClockTask clockTask;
	public long freeMemory;
	/**
	 * Components that have already received log(user) and onHide for lastUser; emptied when the
	 * user changes, so each component is set up once per user.
	 */
	private Vector activeComponents;
	private String lastUser;
	public Session registration;
	/**
	 * Persistable objects saved by saveListeners; addListener keeps out duplicates, and all access
	 * locks on this Vector.
	 */
	private Vector listeners;
	public String defaultUser;
	/**
	 * Every loaded StatusListener, without duplicates, in load order; the splash screen is
	 * appended last.
	 */
	private Vector components;
	/**
	 * Time in milliseconds of the last alert that actually fired; starting at 0 lets the first
	 * alert pass both cooldown checks.
	 */
	private long lastAlertTime;
	
	/**
	 * Shared alert switches, loaded in run() after migrateSettings and flipped and saved by
	 * matches; alert itself does not read them.
	 */
	public static boolean vibrationEnabled;
	public static boolean audioAlertEnabled;
	public static boolean flashBacklightEnabled;
	public static boolean bringToForegroundEnabled;

	// 配置
	public boolean passwordHashed;
	public boolean showPtr;
	public String domain;
	public boolean ptrKeepEmail;
	public boolean supportCamera;
	public String subVersion;
	public String verTag;
	public boolean numericUsername;
	public String bsu;
	public boolean wapOnly;
	public boolean internetOnly;
	public boolean noRegistration;
	public boolean noAutoRegistration;
	public int pageSize;
	public boolean fullScreenSplash;
	public boolean noApps;
	public String platformInfo;
	public boolean noStandby;
	public boolean enableHide;
	public boolean defaultOffline;
	public boolean defaultUseProxy;
	public boolean noImageShadow;
	public boolean noConnectionTypeBeforeLogin;
	public boolean showOnlineSettings;
	public String vipUpgradeUrl;
	public boolean debug;
	public boolean saveImage;

	public MORANGE() {
		lastAlertTime = 0;
		lastUser = null;
		activeComponents = new Vector();
		listeners = new Vector();
		
		// Defaults that hold until the descriptor is read below; fields taken straight from
		// getAppProperty (domain, verTag, bsu, vipUpgradeUrl) become null when the property is
		// absent.
		passwordHashed = true;
		showPtr = true;
		domain = null;
		ptrKeepEmail = false;
		supportCamera = true;
		subVersion = null;
		verTag = null;
		numericUsername = false;
		bsu = null;
		wapOnly = false;
		internetOnly = false;
		noRegistration = false;
		noAutoRegistration = false;
		pageSize = 400;
		fullScreenSplash = false;
		noApps = false;
		platformInfo = null;
		noStandby = false;
		enableHide = false;
		defaultOffline = false;
		defaultUseProxy = true;
		noImageShadow = false;
		noConnectionTypeBeforeLogin = false;
		showOnlineSettings = true;
		vipUpgradeUrl = null;
		debug = false;
		saveImage = true;

		MORANGE.instance = this;
		synced = false;
		this.currentUser = "";
		this.currentPassword = "";
		this.started = false;

		// Only the exact value "0" turns hashing off; an absent property keeps passwordHashed
		// true.
		this.passwordHashed = !StringUtils.isEqual(MORANGE.instance
				.getAppProperty("HashedPassword"), "0");
		this.domain = this.getAppProperty("Domain");
		// The configured domain is kept with a leading '@', e.g. "example.org" becomes
		// "@example.org", so later code can append or strip it as a plain suffix.
		if (!StringUtils.isEmpty(this.domain)) {
			this.domain = '@' + this.domain;
		}
		// Written as "1".equals(...) so a missing property simply yields false.
		this.ptrKeepEmail = "1".equals(this.getAppProperty("PtrKeepEmail"));
		// getPropertyOrDefault treats an empty value like a missing one, so both an empty and an
		// absent ShowPtr give "1" and showPtr true.
		final String ptr = this.getPropertyOrDefault("ShowPtr", "1");
		this.showPtr = ptr.equals("1");
		this.keepAliveInterval = StringUtils.parseIntOr(super
				.getAppProperty("KeepAlive"), 10, 840000);
		this.getAppProperty("WAPPortalUrl");
		this.getAppProperty("WAPPortalText");
		this.getPropertyOrDefault("AddCredit", "0").equals("1");
		this.getPropertyOrDefault("ShowExp", "0").equals("1");
		this.getPropertyOrDefault("ShowStartHelp", "0").equals("1");
		this.getPropertyOrDefault("ShowStartRegLater", "1").equals("1");
		this.supportCamera = this.getPropertyOrDefault("SupportCamera", "1")
				.equals("1");
		this.verTag = this.getAppProperty("VerTag");
		this.subVersion = this.getPropertyOrDefault("SubV", "");
		this.getPropertyOrDefault("UpgradeAccount", "1").equals("1");
		this.numericUsername = this.getPropertyOrDefault("NumericU", "0")
				.equals("1");
		this.getPropertyOrDefault("Recommend", "1").equals("1");
		this.bsu = this.getAppProperty("BSU");
		this.wapOnly = this.getPropertyOrDefault("WapOnly", "0").equals("1");
		this.internetOnly = this.getPropertyOrDefault("InternetOnly", "0")
				.equals("1");
		this.noRegistration = StringUtils.isEqual(this.getAppProperty("NoReg"), "1");
		this.noAutoRegistration = StringUtils.isEqual(this.getAppProperty("NoAutoReg"), "1");
		this.fullScreenSplash = this.getPropertyOrDefault("FullScreenSplash",
				"0").equals("1");
		this.noApps = this.getPropertyOrDefault("NoApps", "0").equals("1");
		this.getPropertyOrDefault("ForceAlertBanner", "0").equals("1");
		this.getPropertyOrDefault("ShowGoOffline", "0").equals("1");
		this.getPropertyOrDefault("HideDetailedSettings", "0").equals("1");
		this.getPropertyOrDefault("HideCameraSettings", "0").equals("1");
		this.getPropertyOrDefault("HideAudioSettings", "0").equals("1");
		this.noStandby = this.getPropertyOrDefault("NoStandby", "0").equals(
				"1");
		this.enableHide = this.getPropertyOrDefault("EnableHide", "0").equals(
				"1");
		this.defaultOffline = this.getPropertyOrDefault("DefaultOffline", "0")
				.equals("1");
		this.getPropertyOrDefault("DoNotShowOffline", "0").equals("1");
		this.defaultUseProxy = this.getPropertyOrDefault("DefaultUseProxy",
				"1").equals("1");
		this.noImageShadow = this.getPropertyOrDefault("NoImageShadow", "0")
				.equals("1");
		this.getPropertyOrDefault("HideGoOnline", "0").equals("1");
		this.noConnectionTypeBeforeLogin = this.getPropertyOrDefault(
				"NoConnectionTypeBeforeLogin", "0").equals("1");
		this.getPropertyOrDefault("NeedActivate", "0").equals("1");
		this.showOnlineSettings = this.getPropertyOrDefault("ShowOnlineSettings",
				"1").equals("1");
		this.vipUpgradeUrl = this.getAppProperty("VipUpgradeUrl");
		this.debug = this.getPropertyOrDefault("DEBUG", "0").equals("1");
		this.saveImage = this.getPropertyOrDefault("SaveImage", "1").equals("1");
		final String name = this.getClass().getName();
		// Loaded here so the text tables exist before startApp shows the splash screen and run()
		// calls Strings.get("Loading").
		Strings.loadStrings();
	
		final Session registration = new Session();
		registration.init();
		this.display = Display.getDisplay(this);
		this.connectionManager = new Communicator(this);
		this.components = new Vector();
		this.notifier = MediaPlayerProvider.getPlayerFactory();

        // 创建任务对象
		this.clockTask = new ClockTask();
		this.console = null;

        // 创建计时器
		this.clockTimer = new Timer();
		// Registers this object under "$" with ItemListScreen; resolveSpecialValue and matches
		// below handle the "$:" keys.
		ItemListScreen.registerHandler("$", this);
	}

	public final void updateMemoryUsage() {
		// A snapshot only; it changes only when this method is called again.
		this.freeMemory = ArrayUtil.runtime.freeMemory();
	}

	public static void logMessage(final String s) {
		// Safe to call before the constructor runs or before run() creates the console; such
		// messages are dropped.
		if (MORANGE.instance == null || MORANGE.instance.console == null) {
			return;
		}
		MORANGE.instance.console.logLine(s);
	}

	/**
	 * Returns fallback for both null and empty properties, e.g. getPropertyOrDefault("SubV", "")
	 * yields "" when SubV is missing.
	 */
	public final String getPropertyOrDefault(final String name, final String fallback) {
		final String appProperty = this.getAppProperty(name);
		if (!StringUtils.isEmpty(appProperty)) {
			return appProperty;
		}
		return fallback;
	}

	/**
	 * The MIDP lifecycle can call startApp again after pauseApp; only the first call starts
	 * loading, later calls re-show the current screen.
	 */
	public void startApp() {
		if (this.started) {
			this.restoreDisplay();
			return;
		}
		this.started = true;
        startSession();
	}

	private void playAlertSound(final String sound) {
		// notifier comes from MediaPlayerProvider and may be null, in which case no sound plays;
		// the sound name is passed along with the current volume level.
		if (this.notifier != null) {
			this.notifier.showError(sound, getVolumeLevel());
		}
	}

	public final int getVolumeLevel() {
		// Throws ArrayIndexOutOfBoundsException if volumeIndex is outside 0..4, for example after
		// a stored VOLUME value above 4.
		return MORANGE.volumeLevels[this.volumeIndex];
	}

	public final boolean isOnline() {
		return this.connectionState == 1;
	}

	public static boolean isMobileHost(final String s) {
		return !StringUtils.isEmpty(s) && s.startsWith("m.");
	}

	/**
	 * Skips the alert when fewer than minInterval ms have passed since the last one that fired;
	 * e.g. with minInterval 30000 and the last alert 20 s ago nothing happens. alert then applies
	 * its own 10 s cooldown, so the effective gap is the larger of the two.
	 */
	public final void alertIfDue(final int minInterval, final int duration, final boolean toForeground, final boolean vibrate, final boolean flash, final String sound) {
		if (System.currentTimeMillis() - this.lastAlertTime < minInterval) {
			return;
		}
		this.alert(duration, toForeground, vibrate, flash, sound);
	}

	/**
	 * Callers pass vibrate, flash and sound already filtered by the static enable flags. duration
	 * is handed unchanged to Display.vibrate and flashBacklight, both in milliseconds.
	 */
	public final void alert(final int duration, final boolean toForeground, final boolean vibrate, final boolean flash, final String sound) {
		if (!vibrate && StringUtils.isEmpty(sound) && !flash) {
			return;
		}
		// Bringing the app to the front happens before the cooldown check, so a hidden app is
		// still restored when vibration, light and sound are suppressed.
		if (toForeground) {
			final Displayable current = this.display.getCurrent();
			if (current != null && !current.isShown()) {
				this.restoreDisplay();
			}
		}
		if (System.currentTimeMillis() - this.lastAlertTime < 10000L) { // ALERT_COOLDOWN = 10000
			return;
		}
		if (vibrate) {
			this.display.vibrate(duration);
		}
		if (flash) {
			this.display.flashBacklight(duration);
		}
		if (!StringUtils.isEmpty(sound)) {
			this.playAlertSound(sound);
		}
		// Updated only when the outputs fired, so calls dropped by the cooldown do not extend it.
		this.lastAlertTime = System.currentTimeMillis();
	}

	/**
	 * Marks the session synced, then gives each component not yet active for the current user
	 * log(currentUser) followed by onHide. Example: after user A, logging in as B empties
	 * activeComponents, so every component is set up again for B; a second call for B touches
	 * nothing.
	 */
	public final synchronized void activateComponents() {
		synced = true;
		final Vector components = this.components;
		if (!StringUtils.isEqual(lastUser, currentUser)) {
			activeComponents.removeAllElements();
			lastUser = currentUser;
		}
		for (int i = 0; i < components.size(); ++i) {
			final StatusListener statusListener = (StatusListener) components
					.elementAt(i);
			if (!activeComponents.contains(statusListener)) {
				activeComponents.addElement(statusListener);
				statusListener.log(currentUser);
				statusListener.onHide();
			}
		}
	}

	/**
	 * Calls onShow on every loaded component, active or not; loadComponents calls it when the
	 * communicator's state is 1.
	 */
	public final synchronized void refreshComponents() {
		final Vector components = this.components;
		for (int i = 0; i < components.size(); ++i) {
			final StatusListener statusListener = (StatusListener) components
					.elementAt(i);
			statusListener.onShow();
		}
	}

	/**
	 * Calls onBack on every component; unlike the two methods above it does not synchronize on
	 * this object.
	 */
	public final void stopComponents() {
		final Vector components = this.components;
		for (int i = 0; i < components.size(); ++i) {
			((StatusListener) components.elementAt(i)).onBack();
		}
	}

	public static String appendDomain(String string) {
		if (!StringUtils.isEmpty(instance.domain)) {
			string = string + instance.domain;
		} else if (string.indexOf('@') < 0) {
			string = string + Strings.defaultDomain;
		}
		return string;
	}

	/**
	 * Strips the default domain, or, when a domain is configured and showPtr is false, strips the
	 * configured domain instead; both strips start from currentUser, so only one suffix is
	 * removed.
	 */
	public final String getShownUsername() {
		String removeSuffix = StringUtils.removeSuffix(this.currentUser,
				Strings.defaultDomain);
		if (!StringUtils.isEmpty(this.domain) && !instance.showPtr) {
			removeSuffix = StringUtils.removeSuffix(this.currentUser,
					this.domain);
		}
		return removeSuffix;
	}

	/**
	 * Removes the default domain first and then the configured domain, so both can be stripped in
	 * turn from one name.
	 */
	public final String stripDomains(String removeSuffix) {
		removeSuffix = StringUtils.removeSuffix(removeSuffix, Strings.defaultDomain);
		if (!StringUtils.isEmpty(this.domain)) {
			removeSuffix = StringUtils.removeSuffix(removeSuffix, this.domain);
		}
		return removeSuffix;
	}

	public final String getBareUsername() {
		return this.stripDomains(this.currentUser);
	}

	public static void showLoginForm(final String user, final String password) {
		new LoginForm(user, password).show();
	}

	/**
	 * Does nothing once a registration session is held. A non-empty RegInfo descriptor property
	 * opens the registration page; otherwise saved unregistered credentials are loaded and
	 * RegisterTask starts.
	 */
	public final void registerIfNeeded() {
		if (this.registration != null) {
			return;
		}
		final String appProperty = this.getAppProperty("RegInfo");
		if (!StringUtils.isEmpty(appProperty)) {
			new RegistrationPage(
					Strings.get("Registration"), null).setRegistrationInfo(appProperty);
			return;
		}
		loadSavedCredentials();
	}

	/**
	 * When the communicator is idle, stops the home view loading and sends onBack to every
	 * component. Otherwise, if its state is 1, a control packet goes out first, then the loop is
	 * stopped.
	 */
	public final void refreshHome() {
		if (this.connectionManager.isIdle()) {
			refreshHomeView();
			this.stopComponents();
			return;
		}
		if (connectionManager.state == 1) {
			connectionManager.sendControlPacket();
		}
		connectionManager.stopLoop();
	}

	/**
	 * synced is cleared first so the next login goes through the stored-password check; listeners
	 * are saved with the wait message cleared, then the home interface is shown.
	 */
	public final void resetSession() {
		this.synced = false;
		this.refreshHome();
		this.saveListeners(true);
		showHomeInterface();
	}

	/**
	 * Credentials end as null unless both the UNREGISTERED_USERNAME value and its PASSWORD_<user>
	 * entry are non-empty. RegisterTask starts on a new thread in both cases.
	 */
	public final void loadSavedCredentials() {
		this.currentUser = null;
		this.currentPassword = null;
		final String user;
		if (!StringUtils.isEmpty(user = ConfigStore.loadConfig("UNREGISTERED_USERNAME"))) {
			final String password;
			if (!StringUtils.isEmpty(password = ConfigStore.loadConfig("PASSWORD_" + user))) {
				instance.currentUser = user;
				instance.currentPassword = password;
			}
		}
		(new Thread(new RegisterTask())).start();
	}

	/**
	 * Tries the current credentials first, then DEFAULT_USER with its stored PASSWORD_<user>. With
	 * neither, it shows the home page and, when connecting, hands over to registerIfNeeded.
	 */
	public final void loginDefault(final boolean connect) {
		if (!StringUtils.isEmpty(currentUser) && !StringUtils.isEmpty(currentPassword)) {
			login(this.currentUser, this.currentPassword, connect);
			return;
		}
		this.defaultUser = ConfigStore.loadConfig("DEFAULT_USER");
		final String password = ConfigStore.loadConfig("PASSWORD_" + this.defaultUser);
		if (StringUtils.isEmpty(this.defaultUser) || StringUtils.isEmpty(password)) {
			final HomeScreen homeScreen;
			if ((homeScreen = (HomeScreen) ItemRegistry.find("HomeInterface")) != null) {
				homeScreen.showHomePage();
			}
			if (connect && !this.noAutoRegistration) { // no account saved: the automatic registration (NoAutoReg)
				registerIfNeeded();
			}
			return;
		}
		login(this.defaultUser, password, connect);
	}

	/**
	 * Accepts only when the stored PASSWORD_<user> equals the given password; on a mismatch
	 * nothing changes and no component is activated.
	 */
	private void loginWithPassword(final String user, final String password) {
		final String loadConfig = ConfigStore.loadConfig("PASSWORD_" + user);
		if (StringUtils.isEqual(loadConfig, password)) {
			MORANGE.instance.currentUser = user;
			MORANGE.instance.currentPassword = password;
			activateComponents();
			final HomeScreen homeScreen;
			if ((homeScreen = (HomeScreen) ItemRegistry.find("HomeInterface")) != null) {
				homeScreen.showHomePage();
			}
		}
	}

	/**
	 * When connect is true the credentials go to the communicator even if the local check in
	 * loginWithPassword did not match, e.g. for an account with no stored password.
	 */
	public final void login(final String user, final String password, final boolean connect) {
		if (!synced) {
			loginWithPassword(user, password);
		}
		if (connect) {
			connectionManager.setCredentials(user, password);
			connectionManager.start();
		}
	}

	/**
	 * Loads "morange.component." + className by reflection, e.g. "home.I" becomes
	 * morange.component.home.I, and asks it for openModule or releaseModule depending on open. Any
	 * exception, such as a missing class or one that is not a ComponentEntry, is logged and gives
	 * null, which addComponent ignores.
	 */
	private StatusListener createComponent(final String className, final boolean open) {
		try {
			final Class<?> componentClass = Class.forName("morange.component." + className);
			final ComponentEntry componentEntry = (ComponentEntry) componentClass.newInstance();
			if (open) {
				return componentEntry.openModule();
			}
			return componentEntry.releaseModule();
		} catch (Exception ex) {
			console.logLine("[" + className + "] not supported.");
			return null;
		}
	}

	public final void addComponent(final StatusListener newElement) {
		if (newElement == null) {
			return;
		}
		if (!components.contains(newElement)) {
			components.addElement(newElement);
		}
	}

	/**
	 * ConfigStore is held open for the whole batch and closed after, so the components' config
	 * reads share one opened store. Each component's load time in ms is logged.
	 */
	private void loadComponents(final Vector vector) {
		ConfigStore.keepOpen();
		for (int i = 0; i < vector.size(); ++i) {
			final String s = (String) vector.elementAt(i);
			final long startTime = System.currentTimeMillis();
			final StatusListener statusListener = this.createComponent(s + ".I", true);
			this.addComponent(statusListener);
			final long endTime = System.currentTimeMillis();
			console.logLine(s + ": " + (endTime - startTime));
			// The "home" and "web" components are set up for the restored user at once and
			// recorded in activeComponents, so a later activateComponents skips them.
			if ("home".equals(s) || "web".equals(s)) {
				final boolean hasUser;
				if (hasUser = !StringUtils.isEmpty(currentUser)) {
					this.lastUser = currentUser;
					statusListener.log(this.currentUser);
					this.activeComponents.addElement(statusListener);
				}
				if (hasUser) {
					statusListener.onHide();
				}
			}
		}
		// The splash screen is marked stopped and joins the component list last, so it receives
		// the same lifecycle calls as the loaded components.
		SplashScreen.getInstance().setLoadingStopped(true);
		this.addComponent(SplashScreen.getInstance());
		ConfigStore.closeStore();
		// If login already synced on another thread while components loaded, the new components
		// are activated now; if the connection is up (state 1) they are also refreshed.
		if (synced) {
			activateComponents();
		}
		if (connectionManager.state == 1) {
			refreshComponents();
		}
	}

	/**
	 * Splits the "C" descriptor property on ';', e.g. "home;web;chat" gives [home, web, chat],
	 * which is also the load order.
	 */
	public final Vector getComponentNames() {
		final Vector vector = new Vector();
		final String appProperty = this.getAppProperty("C");
		final Tokenizer tokenizer = new Tokenizer(appProperty, ";");
		while (tokenizer.hasMoreTokens()) {
			vector.addElement(tokenizer.nextToken());
		}
		return vector;
	}

	public final boolean isConnectionReady() {
		return this.connectionManager != null && this.connectionManager.state == 1;
	}

	public final void updateClock() {
		this.clockText = TimeUtil.formatHourMinute(System.currentTimeMillis());
	}

	/**
	 * Each of these four helpers looks up "HomeInterface" in ItemRegistry and does nothing when it
	 * is not registered.
	 */
	public static void refreshHomeView() {
		final HomeScreen homeScreen;
		if ((homeScreen = (HomeScreen) ItemRegistry.find("HomeInterface")) != null) {
			homeScreen.stopLoading();
		}
	}

	public static void resetHomeInterface() {
		final HomeScreen homeScreen;
		if ((homeScreen = (HomeScreen) ItemRegistry.find("HomeInterface")) != null) {
			homeScreen.startLoading();
		}
	}

	public static void redrawHomeInterface() {
		final HomeScreen homeScreen;
		if ((homeScreen = (HomeScreen) ItemRegistry.find("HomeInterface")) != null) {
			homeScreen.onLoggedIn();
		}
	}

	public static void showHomeInterface() {
		final HomeScreen homeScreen;
		if ((homeScreen = (HomeScreen) ItemRegistry.find("HomeInterface")) != null) {
			homeScreen.showHome();
		}
	}

	// Folds the per-module flags into one setting: on if any of them was on; the old flags are reset to "0".
	private static void migrateSettings(final String setting, final String[] oldSettings) {
		boolean anyOn = false;
		for (int i = 0; i < oldSettings.length; ++i) {
			final String value;
			final boolean on = (value = ConfigStore.loadConfig(oldSettings[i])).equals("1");
			anyOn = anyOn || on;
			// An old flag is rewritten only when it is not already "0". Example: EMAIL on, CHAT
			// off, HOME off sets ENABLE_VIBRATION to "1" and resets EMAIL; with none on, the new
			// setting stays untouched and its default applies.
			if (!"0".equals(value)) {
				ConfigStore.saveConfig(oldSettings[i], "0");
			}
		}
		if (anyOn) {
			ConfigStore.saveConfig(setting, "1");
		}
	}

	public void run() {
		// Polls every 100 ms until Screen.screenHeight is non-zero, so none of the loading below
		// runs before that value exists.
		while (Screen.screenHeight == 0) {
			try {
				Thread.sleep(100L);
			} catch (Exception ex) {
			}
		}
		RecordCache.loadStoreNames();
		ConfigStore.keepOpen();
		Communicator.loadServerLists();

		migrateSettings("ENABLE_VIBRATION", new String[] {
			"EMAIL_ENABLE_VIBRATION",
			"CHAT_ENABLE_VIBRATION",
			"HOME_ENABLE_VIBRATION"
		});
		// Vibration, audio alert and bring-to-foreground default to on, backlight flashing to off.
		MORANGE.vibrationEnabled = ConfigStore.loadConfigWithDefault("ENABLE_VIBRATION", "1").equals("1");

		migrateSettings("ENABLE_AUDIO_ALERT", new String[] {
			"EMAIL_ENABLE_AUDIO_ALERT",
			"CHAT_ENABLE_AUDIO_ALERT",
			"HOME_ENABLE_AUDIO_ALERT"
		});
		MORANGE.audioAlertEnabled = ConfigStore.loadConfigWithDefault("ENABLE_AUDIO_ALERT", "1").equals("1");

		migrateSettings("FLASH_BACKLIGHT", new String[] {
			"EMAIL_ENABLE_BACKLIGHT",
			"CHAT_ENABLE_BACKLIGHT",
			"HOME_ENABLE_BACKLIGHT"
		});
		MORANGE.flashBacklightEnabled = ConfigStore.loadConfigWithDefault("FLASH_BACKLIGHT", "0").equals("1");

		migrateSettings("BRING_TO_FOREGROUND", new String[] {
			"EMAIL_BRING_TO_FOREGROUND",
			"CHAT_BRING_TO_FOREGROUND",
			"HOME_BRING_TO_FOREGROUND"
		});
		MORANGE.bringToForegroundEnabled = ConfigStore.loadConfigWithDefault("BRING_TO_FOREGROUND", "1").equals("1");

		ConfigStore.closeStore();
		// The first non-empty of these four system properties names the platform, else "Unknown
		// Platform"; missing CLDC/MIDP properties become "Unknown" and verTag, when set, is
		// appended to the version after a dot.
		final String[] platformNames = new String[] {
				System.getProperty("microedition.platform"),
				System.getProperty("device.model"),
				System.getProperty("device.name"),
				System.getProperty("software.version")
		};
		final StringBuffer sb = new StringBuffer();
		String s = "Unknown Platform";
		for (int i = 0; i < platformNames.length; ++i) {
			if (!StringUtils.isEmpty(platformNames[i])) {
				s = platformNames[i];
				break;
			}
		}
		sb.append(s);
		sb.append(' ').append("Configuration/" + StringUtils.defaultIfEmpty(System.getProperty("microedition.configuration"), "Unknown"));
		sb.append(' ').append("Profiles/" + StringUtils.defaultIfEmpty(System.getProperty("microedition.profiles"), "Unknown"));
		sb.append(' ').append("Encoding/" + StringUtils.defaultIfEmpty(System.getProperty("microedition.encoding"), "Unknown"));
		sb.append(' ').append("Locale/" + StringUtils.defaultIfEmpty(System.getProperty("microedition.locale"), "Unknown"));
		sb.append(' ').append("Morange/" + Strings.version);
		if (!StringUtils.isEmpty(this.verTag)) {
			sb.append('.').append(this.verTag);
		}
		this.platformInfo = sb.toString();

        // clockText is set before the timer starts so a read before the first tick does not see
        // null.
        this.clockText = TimeUtil.formatHourMinute(System.currentTimeMillis());
        this.clockTimer.schedule(this.clockTask, 0L, 1000L);
        refreshHomeView();
        
		if (console == null) {
			console = new DebugScreen();
		}
		
		// A missing VOLUME gives "4", index 4, level 100.
		final String loadConfigWithDefault = ConfigStore.loadConfigWithDefault("VOLUME", "4");
		this.volumeIndex = StringUtils.parseIntOr(loadConfigWithDefault, 10, 4);
		MORANGE.instance.console.logLine("Started at " + TimeUtil.formatDateTimeShort(System.currentTimeMillis()));
		MORANGE.instance.console.logLine("Version: " + Strings.midletVersion);

		SplashScreen.getInstance().setMessage(Strings.get("Loading"));
		// The default user's credentials are restored before components load, so loadComponents
		// can set up "home" and "web" for that user.
		this.defaultUser = ConfigStore.loadConfig("DEFAULT_USER");
		final String loadConfig = ConfigStore.loadConfig("PASSWORD_" + defaultUser);
		if (!StringUtils.isEmpty(defaultUser) && !StringUtils.isEmpty(loadConfig)) {
			MORANGE.instance.currentUser = defaultUser;
			MORANGE.instance.currentPassword = loadConfig;
		}
		final byte[] firstRecord;
		// The record holds the URLs as UTF-8 text, one per line, the format destroyApp writes.
		if ((firstRecord = RecordStoreWrapper.readFirstRecord("VisitedUrls")) != null) {
			final Tokenizer tokenizer = new Tokenizer(StringUtils.decodeUtf8(firstRecord), "\n");
			while (tokenizer.hasMoreTokens()) {
				this.visitedUrls.addElement(tokenizer.nextToken());
			}
		}
		loadComponents(this.getComponentNames());
		// Only while no LAST_USER is stored: USERNAME and PASSWORD descriptor properties, when
		// both are non-empty, become the credentials and are saved as default and last user.
		if (StringUtils.isEmpty(ConfigStore.loadConfig("LAST_USER"))) {
			final String user = StringUtils.nullToEmpty(MORANGE.instance.getAppProperty("USERNAME"));
			final String password = StringUtils.nullToEmpty(MORANGE.instance.getAppProperty("PASSWORD"));
			if (!StringUtils.isEmpty(user) && !StringUtils.isEmpty(password)) {
				this.currentUser = user;
				this.currentPassword = password;
				ConfigStore.saveConfig("DEFAULT_USER", user);
				ConfigStore.saveConfig("LAST_USER", user);
				ConfigStore.saveConfig("PASSWORD_" + user, password);
			}
		}
		// Logs in and connects unless DefaultOffline is set, in which case only the local password
		// check runs.
		this.loginDefault(!this.defaultOffline);
		SplashScreen.getInstance().setMessage(null);
		final RecordStoreLister recordStoreLister;
		// The monitor is taken before the lister thread starts, so a notify the lister issues on
		// itself while synchronized cannot come before wait() releases the monitor; run() ends
		// once woken.
		synchronized (recordStoreLister = new RecordStoreLister()) {
			new Thread(recordStoreLister).start();
			try {
				recordStoreLister.wait();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Ignores empty input and duplicates; a repeated URL keeps its old position. Past 1000 entries
	 * the oldest, at index 0, is dropped, e.g. adding a new URL to 1000 entries removes the first.
	 */
	public final void addVisitedUrl(final String s) {
		if (StringUtils.isEmpty(s)) {
			return;
		}
		synchronized (this.visitedUrls) {
			if (!this.visitedUrls.contains(s)) {
				this.visitedUrls.addElement(s);
			}
			while (this.visitedUrls.size() > 1000) { // MAX_VISITED_URLS
				this.visitedUrls.removeElementAt(0);
			}
		}
	}

	/**
	 * Not synchronized on the list; it relies on Vector.contains locking the Vector itself.
	 */
	public final boolean isVisitedUrl(final String s) {
		return !StringUtils.isEmpty(s) && this.visitedUrls.contains(s);
	}

	/**
	 * The splash screen is shown before the loading thread starts, and run() clears its message
	 * when loading ends.
	 */
	private void startSession() {
		SplashScreen.getInstance().setLoadingStopped(false);
		SplashScreen.getInstance().show();
		new Thread(this).start();
	}

	public void pauseApp() {
		// Passing null to setCurrent asks the platform to move the app to the background before
		// reporting the pause.
		this.display.setCurrent(null);
		this.notifyPaused();
	}

	public final void restoreDisplay() {
		// Setting the current displayable again asks the platform to bring the app back to the
		// foreground.
		this.display.setCurrent(this.display.getCurrent());
	}

	public final void addListener(final Persistable persistable) {
		synchronized (listeners) {
			if (!listeners.contains(persistable)) {
				listeners.addElement(persistable);
			}
		}
	}

	/**
	 * Shows "Please wait..." on the current screen and saves every listener under the list lock;
	 * with clearMessage false, as in destroyApp, the message stays up.
	 */
	public final void saveListeners(final boolean clearMessage) {
		Screen.display.currentScreen.showMessage(Strings.get("Please wait") + "...");
		synchronized (this.listeners) {
			for (int i = 0; i < this.listeners.size(); ++i) {
				((Persistable) this.listeners.elementAt(i)).save();
			}
		}
		if (clearMessage) {
			Screen.display.currentScreen.clearMessage();
		}
	}

	/**
	 * Listeners are saved first, then the visited URLs are written as one UTF-8 record of
	 * newline-terminated lines; notifyDestroyed comes last, after record stores are handed to
	 * RecordStoreCache.deleteStores.
	 */
	public void destroyApp(final boolean b) {
		this.saveListeners(false);
		synchronized (this.visitedUrls) {
			final StringBuffer sb = new StringBuffer();
			for (int i = 0; i < this.visitedUrls.size(); ++i) {
				sb.append((String) this.visitedUrls.elementAt(i)).append("\n");
			}
			RecordStoreWrapper.replaceAll("VisitedUrls", StringUtils.encodeUtf8(sb.toString()));
		}
		RecordStoreCache.deleteStores(RecordStore.listRecordStores(), false);
		this.notifyDestroyed();
	}

	/**
	 * Strings not starting with "$:" (any case) and unknown "$:" keys come back unchanged; the key
	 * comparisons are case-sensitive, so "$:ver" is returned as is. On/off settings show a check
	 * mark when on and "" when off.
	 */
	public final String resolveSpecialValue(final String s) {
		if (!StringUtils.startsWithIgnoreCase(s, "$:")) {
			return s;
		}
		if ("$:VER".equals(s)) {
			return Strings.version;
		}
		if ("$:AUTO_LOGIN".equals(s)) {
			// The check mark means the current user is the one saved as DEFAULT_USER, i.e. logged
			// in automatically at start.
			return StringUtils.isEqual(ConfigStore.loadConfig("DEFAULT_USER"), currentUser) ? "\u2713" : "";
		}
		if ("$:CONNECTION".equals(s)) {
			return this.connectionManager.currentTypeName;
		}
		if ("$:PHONE_MODEL".equals(s)) {
			return StringUtils.nullToEmpty(System.getProperty("microedition.platform"));
		}
		if ("$:CLOCK".equals(s)) {
			return this.clockText;
		}
		if ("$:VOLUME".equals(s)) {
			return MORANGE.volumeBars[this.volumeIndex];
		}
		if ("$:VIBRATION".equals(s)) {
			return MORANGE.vibrationEnabled ? "\u2713" : "";
		}
		if ("$:AUDIO_ALERT".equals(s)) {
			return MORANGE.audioAlertEnabled ? "\u2713" : "";
		}
		if ("$:FLASH_BACKLIGHT".equals(s)) {
			return MORANGE.flashBacklightEnabled ? "\u2713" : "";
		}
		if ("$:BRING_TO_FOREGROUND".equals(s)) {
			return MORANGE.bringToForegroundEnabled ? "\u2713" : "";
		}
		if ("$:CAMERA_RESOLUTION".equals(s)) {
			final Camera videoCapture;
			if ((videoCapture = SnapshotSupport.getVideoCapture()) != null) {
				return videoCapture.getResolutionText();
			}
			return "";
		} else if ("$:FONT_SIZE".equals(s)) {
			return SettingsMenu.fontSizeNames[Icons.fontSizeIndex];
		} else if ("$:IMAGE_QUALITY".equals(s)) {
			final WebBrowser itemContainer;
			if ((itemContainer = (WebBrowser) ItemRegistry.find("WebInterface")) != null) {
				// getName() is the registry key; the label is the selected entry of the quality choice
				final ChoiceItem quality = itemContainer.getImageQualityChooser();
				// Math.max turns a selectedIndex of -1 (nothing chosen) into 0, so the first
				// entry's text is shown.
				return quality.getItemText(Math.max(0, quality.selectedIndex));
			}
			return "";
		}
		return s;
	}

	/**
	 * Returns false only for strings without the "$:" prefix; any "$:" string returns true,
	 * including "$:VER", "$:PHONE_MODEL" and unknown keys, which change nothing. The current
	 * screen is captured first so it can be refreshed after the change.
	 */
	public final boolean matches(final String s) {
		if (!StringUtils.startsWithIgnoreCase(s, "$:")) {
			return false;
		}
		final ItemListScreen itemListScreen;
		if (Screen.display.currentScreen instanceof ItemListScreen) {
			itemListScreen = (ItemListScreen) Screen.display.currentScreen;
		} else {
			itemListScreen = null;
		}
		if ("$:VER".equals(s)) {
			// nothing to change for the version entry
		} else {
			if ("$:AUTO_LOGIN".equals(s)) {
				// Toggles auto-login: when the current user is the default user, DEFAULT_USER is
				// cleared to ""; otherwise the current user becomes the default.
				this.defaultUser = (StringUtils.isEqual(ConfigStore.loadConfig("DEFAULT_USER"), this.currentUser) ? "" : this.currentUser);
				ConfigStore.saveConfig("DEFAULT_USER", this.defaultUser);
			} else if ("$:CONNECTION".equals(s)) {
				// Flips between two types: a current name equal to CONNECTION_TYPE_NAMES[1] stores
				// type 2 with name [0]; any other name stores type 1 with name [1].
				final int connectionTypeIndex = (this.connectionManager.currentTypeName.equals(Communicator.CONNECTION_TYPE_NAMES[1]) ? 2 : 1);
				ConfigStore.saveConfig("CONNECTION_TYPE", String.valueOf(connectionTypeIndex));
				this.connectionManager.connectionType = (byte) connectionTypeIndex;
				this.connectionManager.currentTypeName = Communicator.CONNECTION_TYPE_NAMES[(connectionTypeIndex == 1) ? 1 : 0];
			} else if (!"$:PHONE_MODEL".equals(s)) {
				ChoiceItem detailScreen;
				// Choice-based settings get their key as data and SettingChangeHandler as parent;
				// notifyParent below hands the built chooser to that handler.
				if ("$:CLOCK".equals(s)) {
					final ChoiceItem choiceItem;
					(choiceItem = SettingsMenu.clockChoice()).setData("$:CLOCK");
					choiceItem.setParent(SettingChangeHandler.instance);
					detailScreen = choiceItem;
				} else if ("$:VOLUME".equals(s)) {
					final ChoiceItem choiceItem2;
					(choiceItem2 = SettingsMenu.volumeChoice()).setData("$:VOLUME");
					choiceItem2.setParent(SettingChangeHandler.instance);
					detailScreen = choiceItem2;
				} else if ("$:VIBRATION".equals(s)) {
					MORANGE.vibrationEnabled = !MORANGE.vibrationEnabled;
					ConfigStore.saveConfig("ENABLE_VIBRATION", MORANGE.vibrationEnabled ? "1" : "0");
					detailScreen = null;
				} else if ("$:AUDIO_ALERT".equals(s)) {
					MORANGE.audioAlertEnabled = !MORANGE.audioAlertEnabled;
					ConfigStore.saveConfig("ENABLE_AUDIO_ALERT", MORANGE.audioAlertEnabled ? "1" : "0");
					detailScreen = null;
				} else if ("$:FLASH_BACKLIGHT".equals(s)) {
					MORANGE.flashBacklightEnabled = !MORANGE.flashBacklightEnabled;
					ConfigStore.saveConfig("FLASH_BACKLIGHT", MORANGE.flashBacklightEnabled ? "1" : "0");
					detailScreen = null;
				} else if ("$:BRING_TO_FOREGROUND".equals(s)) {
					MORANGE.bringToForegroundEnabled = !MORANGE.bringToForegroundEnabled;
					ConfigStore.saveConfig("BRING_TO_FOREGROUND", MORANGE.bringToForegroundEnabled ? "1" : "0");
					detailScreen = null;
				} else if ("$:CAMERA_RESOLUTION".equals(s)) {
					final Camera videoCapture;
					// Without a capture device the user is told the function is unsupported;
					// otherwise the camera's own resolution chooser opens.
					if ((videoCapture = SnapshotSupport.getVideoCapture()) == null) {
						Screen.display.currentScreen.showWithFlags(Strings.get("Your device does not support this function."), 0);
						detailScreen = null;
					} else if (videoCapture != null) {
						videoCapture.chooseResolution();
						detailScreen = null;
					} else {
						detailScreen = null;
					}
				} else if ("$:FONT_SIZE".equals(s)) {
					final ChoiceItem choiceItem3;
					(choiceItem3 = SettingsMenu.fontSizeChoice()).setData("$:FONT_SIZE");
					choiceItem3.setParent(SettingChangeHandler.instance);
					detailScreen = choiceItem3;
				} else {
					detailScreen = null;
					// detailScreen stays null when no "WebInterface" is registered, so nothing
					// opens.
					if ("$:IMAGE_QUALITY".equals(s)) {
						final WebBrowser itemContainer;
						if ((itemContainer = (WebBrowser) ItemRegistry.find("WebInterface")) != null) {
							final ChoiceItem handler;
							(handler = itemContainer.getImageQualityChooser()).setData("$:IMAGE_QUALITY");
							handler.setParent(SettingChangeHandler.instance);
							detailScreen = handler;
						}
					}
				}
				if (detailScreen != null) {
					detailScreen.notifyParent();
				}
			}
		}
		if (itemListScreen != null) {
			itemListScreen.update(); // lays the list out again; a web page that the link cleared loads again
		}
		return true;
	}
}
