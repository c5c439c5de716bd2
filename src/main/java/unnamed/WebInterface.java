package unnamed;

/**
 * The browser as a service for the other modules (registry name "WebInterface") and the handler of
 * http: and https: links opened outside a web page. A handle is the browser tab (PageView) showing a URL.
 * Also owns the image quality setting ($:IMAGE_QUALITY), and the app's own "moweb:" links (the home page's
 * entry "moweb:ShowHome" opens the Web start screen).
 */
public final class WebInterface implements WebBrowser, StringFilter {
    public static WebInterface instance;

    /** Labels of the image qualities, index = BrowserScreen.imageQuality (codes in BrowserScreen.qualityCodes). */
    private static final String[] qualityNames = {"Low", "Medium", "High"};

    /**
     * Registers itself and claims the http, https and moweb link schemes.
     */
    private WebInterface() {
        ItemRegistry.register(this);
        ItemListScreen.registerHandler("http", this);
        ItemListScreen.registerHandler("https", this);
        ItemListScreen.registerHandler("moweb", this);
    }

    public static synchronized void install() {
        // Synchronized, so only one instance ever registers the handlers.
        if (instance == null) {
            instance = new WebInterface();
        }
    }

    public final String getName() {
        return "WebInterface";
    }

    /** Shows url in the tab of handle if it is still open, else in a new tab; returns the tab. */
    public final Object openInTab(Object handle, String url) {
        BrowserScreen browser = BrowserScreen.getInstance();
        PageView tab = null;
        // A handle that is not a PageView, or whose tab is closed, opens a new tab instead. An
        // open tab is brought forward before loading.
        if (handle instanceof PageView && browser.tabs.contains(handle)) {
            tab = (PageView) handle;
            Screen.display.navigateTo(tab.activePage, 1);
        } else {
            tab = browser.newTab(true, false);
        }
        tab.load(null, url, 0, null);
        return tab;
    }

    /** The open tab showing the URL name (equal, or starting with name when startsWith), or null. */
    public final Object findTab(Object handle, String name, boolean exact, boolean startsWith) {
        // An open handle is returned whatever name says.
        if (handle instanceof PageView && BrowserScreen.getInstance().tabs.contains(handle)) {
            return handle;
        }
        if (StringUtils.isEmpty(name)) {
            return null;
        }
        java.util.Vector tabs = BrowserScreen.getInstance().tabs;
        // The tab list is locked for the scan, so it cannot change in the middle of it.
        synchronized (tabs) {
            for (int i = 0; i < tabs.size(); i++) {
                PageView tab = (PageView) tabs.elementAt(i);
                String url = tab.activePage.getUrl();
                // startsWith matches a prefix; otherwise the URL must equal name exactly.
                if (url != null && (startsWith ? url.startsWith(name) : name.equals(url))) {
                    return tab;
                }
            }
        }
        return null;
    }

    /** Closes the tab of handle. */
    public final void closeTab(Object handle) {
        // Uses the existing browser only, never creating one. Nothing happens when there is no
        // browser or the tab is already closed.
        BrowserScreen browser = BrowserScreen.instance;
        if (browser != null && handle instanceof PageView && browser.tabs.contains(handle)) {
            browser.closeTab((PageView) handle);
        }
    }

    /** Number of open tabs. */
    public final int tabCount() {
        BrowserScreen browser = BrowserScreen.instance;
        return browser == null ? 0 : browser.tabs.size();
    }

    /** Chooser of the image quality, the current one selected. */
    public final ChoiceItem getImageQualityChooser() {
        String[] names = new String[qualityNames.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = Strings.get(qualityNames[i]);
        }
        return new ChoiceItem(null, Strings.get("Image quality"), null, names, null, BrowserScreen.imageQuality);
    }

    /** Stores the quality picked in the chooser of getImageQualityChooser(). */
    public final void setImageQuality(ChoiceItem choice) {
        int index = choice.selectedIndex;
        // Out-of-range choices are ignored, so the stored index always has a matching quality
        // code.
        if (index < 0 || index >= BrowserScreen.qualityCodes.length) {
            return;
        }
        BrowserScreen.imageQuality = index;
        ConfigStore.saveConfig("WEB_IMAGE_QUALITY_IDX", String.valueOf(index));
    }

    /** Opens an http(s) link in a new browser tab; a moweb: link shows the Web start screen. */
    public final boolean matches(String url) {
        // The prefix is checked without case, and any moweb: link shows the start screen whatever
        // follows it. Every link counts as handled.
        if (StringUtils.startsWithIgnoreCase(url, "moweb:")) {
            BrowserScreen.getInstance().show();
            return true;
        }
        BrowserScreen.getInstance().openUrl(url, true);
        return true;
    }
}
