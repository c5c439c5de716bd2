/*
 * Builds the browser start screen and routes browser traffic. The list holds the address and
 * search fields, icons for open tabs, pinned bookmarks and hot links, and each group sits between
 * two marker items so it can be rebuilt in place. Tabs live in tabs, and visibleTabs holds the
 * listed subset; refreshTabs, closeTab and moveTab keep both in step with the item list. Outgoing
 * requests go through sendRequest, either posted through DirectMode or sent over the connection
 * manager. Replies come back through putValue, which ends any request begun for that handler and
 * passes the data to the waiting tab held in pendingTabs. getInstance creates the one shared
 * screen and takeInstance tears it down.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * readValue and putValue serve the dispatcher registration made in the constructor, and handleData
 * receives hot-link results requested from BackgroundLoader.
 */
public final class BrowserScreen extends ItemListScreen implements StatusListener, PacketProcessor, DataHandler
{

/**
 * Set by getInstance and cleared by takeInstance; it stays null until the screen is first
 * requested.
 */
public static BrowserScreen instance;

/**
 * Read from the WebHomepage property in the constructor; show opens it when no tab exists.
 */
public static String homepage;
public static boolean showImages;
/**
 * These flags are read from application properties in the constructor, and "1" turns each one on.
 * noSearch stops loadHomePage and noHotLinks stops loadHotLinks.
 */
private static boolean noSearch;
private static boolean noHotLinks;
public static boolean noPerfMon = false;
/**
 * In kiosk mode the address field is left out of the list.
 */
public static boolean kioskMode;
public static boolean noGoHome;
/**
 * Parsed as a byte from WEB_IMAGE_QUALITY_IDX, default 1.
 */
public static int imageQuality;

/**
 * Should open webpage links in new tab.
 */
public static boolean alwaysOpenInTab;

/**
 * Initial {@link PageView#isActive} of new views (embedded views and tabs set it themselves).
 */
public static boolean tabsActiveByDefault = false;

private MORANGE appContext;

/**
 * Visible and hidden {@link PageView} instances.
 */
public Vector tabs = new Vector();

/**
 * Visible {@link PageView} instances.
 */
public Vector visibleTabs = new Vector();

/**
 * URL prefixes matched by index to the entries of searchChoice. An entry may begin with :charset:
 * to choose the encoding of the query.
 */
private String[] searchShortcuts;

private LabeledTextField urlField;

private LabeledTextField searchField;

private ChoiceItem searchChoice;

/**
 * Text 'Opened tabs'.
 */
private TextBlock openedTabsHeader;

private TextBlock openedTabsEnd;

private SeparatorItem bookmarksStart;

private SeparatorItem historyStart;

/**
 * Text 'Bookmarks'.
 *
 * @see #refreshBookmarks()
 */
private TextBlock bookmarksHeader;

/**
 * @see #refreshBookmarks()
 */
private TextBlock historyHeader;

/**
 * 'View history' context button.
 */
private Command historyCommand;

/**
 * 'View bookmarks' context button.
 */
private Command bookmarksCommand;

/**
 * 'Address bar focus' context button.
 */
private Command enterAddressCommand;

/**
 * Menu separator.
 */
private Command dashCommand;

/**
 * The tab to return to the next time show runs; show uses it only once.
 */
public PageView pendingTab;

/**
 * Search choice index read from the stored shortcuts record and sent with the code 7 request in
 * loadHomePage.
 */
public static int lastSearchIndex = 0;


/**
 * Handles returned by BackgroundLoader.request and passed back on the next request: onHide uses
 * hotLinksState and loadHotLinks uses hotLinksPending.
 */
private Object hotLinksState;

private Object hotLinksPending;

/**
 * @see #putPendingTab(String, PageView)
 */
private Hashtable pendingTabs = new Hashtable();
/** The handlers of the requests sent with beginRequest, whose replies end them. */
private static Hashtable begunRequests = new Hashtable();


public static final byte[] qualityCodes = {0x32, 0x55, 0x5f};

/**
 * Loads the stored settings once per class load, with the image setting falling back to an
 * application property, then refreshes the menu labels that show them.
 */
static
{
    BrowserScreen.noPerfMon = MORANGE.instance.getPropertyOrDefault("WebNoPerfMon", "0").equals("1");
    BrowserScreen.showImages = ConfigStore.loadConfigWithDefault("WEB_SHOW_IMAGES", MORANGE.instance.getPropertyOrDefault("WebImages", "1")).equals("1");
    BrowserScreen.imageQuality = Byte.parseByte(ConfigStore.loadConfigWithDefault("WEB_IMAGE_QUALITY_IDX", "1"));
    Integer.parseInt(ConfigStore.loadConfigWithDefault("WEB_HISTORY_COUNT", "100"));
    Integer.parseInt(ConfigStore.loadConfigWithDefault("WEB_CACHE_COUNT", "10"));
    alwaysOpenInTab = ConfigStore.loadConfigWithDefault("WEB_ALWAYS_OPEN_IN_TAB", "0").equals("1");

    WebPageCanvas.updateImagesLabel();
    WebPageCanvas.updateOpenInTabLabel();

    BrowserScreen.lastSearchIndex = 0;
}


public BrowserScreen()
{
    super(Strings.get("Web"), null, false);

    this.appContext = MORANGE.instance;
    this.setBusy(false);
    // Priorities sit one to four past the close command's priority, which fixes the order of these
    // entries relative to it.
    this.enterAddressCommand = new Command(Strings.get("Enter address"), Command.SCREEN, 1 + WebPageCanvas.closeCommand.getPriority());
    this.bookmarksCommand = new Command(Strings.get("Bookmarks"), Command.SCREEN, 2 + WebPageCanvas.closeCommand.getPriority());
    this.historyCommand = new Command(Strings.get("History"), Command.SCREEN, 3 + WebPageCanvas.closeCommand.getPriority());
    this.dashCommand = new Command("-", Command.SCREEN, 4 + WebPageCanvas.closeCommand.getPriority());

    BrowserScreen.homepage = this.appContext.getAppProperty("WebHomepage");
    BrowserScreen.kioskMode = this.appContext.getPropertyOrDefault("WebKioskMode", "0").equals("1");
    BrowserScreen.noSearch = this.appContext.getPropertyOrDefault("WebNoSearch", "0").equals("1");
    BrowserScreen.noHotLinks = this.appContext.getPropertyOrDefault("WebNoHotLinks", "0").equals("1");
    BrowserScreen.noGoHome = this.appContext.getPropertyOrDefault("WebNoGoHome", "0").equals("1");

    // Registers for browser packets before any request can be sent; takeInstance removes this
    // registration.
    MORANGE.instance.connectionManager.dispatcher.registerProcessor(BrowserPacket.SERVICE_ID, this);

    ((TextBlock)this.addItem(new TextBlock(this, Strings.get("Input address or search"), -1, true, (byte)1))).setHeading(true);
    // Built even in kiosk mode, where it is kept out of the list, so urlField is never null when
    // notifySelected and handleCommand use it.
    this.urlField = new LabeledTextField(this, "", Strings.get("Enter a URL"), "http://", 4000, TextField.URL, false, -1);
    if (!BrowserScreen.kioskMode)
    {
        this.addItem(this.urlField);
    }

    this.searchField = (LabeledTextField)this.addItem(new LabeledTextField(this, "", Strings.get("Search"), "", 4000, TextField.ANY, false, -1));
    this.searchChoice = (ChoiceItem)this.addItem(new ChoiceItem(this, "", Strings.get("Search"), null, null, -1));

    // The items added below are fixed markers. Tab icons go between openedTabsHeader and
    // openedTabsEnd, pinned bookmarks between bookmarksHeader and historyHeader, and hot links
    // between bookmarksStart and historyStart.
    this.addItem(new TextBlock(this, "", -1, true, (byte)2));
    this.openedTabsHeader = (TextBlock)this.addItem(new TextBlock(this, Strings.get("Opened Tabs"), -1, true, (byte)1));
    this.openedTabsEnd = (TextBlock)this.addItem(new TextBlock(this, "", -1, true, (byte)2));

    // Hidden until refreshTabs finds a tab to list.
    this.openedTabsHeader.setVisible(false);
    this.openedTabsEnd.setVisible(false);

    this.bookmarksHeader = (TextBlock)this.addItem(new TextBlock(this, Strings.get("Bookmarks"), -1, true, (byte)1));
    this.historyHeader = (TextBlock)this.addItem(new TextBlock(this, "", -1, true, (byte)2));
    this.bookmarksStart = this.addHeaderItem();
    this.bookmarksStart.setVisible(false);
    this.historyStart = this.addHeaderItem();
    this.historyStart.setVisible(false);

    BackgroundLoader.ensureStarted();
    PushNotifications.getInstance();
    WebInterface.install();

    this.setBusy(true);
}


/**
 * Close workers and return currently active Web screen from the static memory.
 *
 * @return Closed screen or null if it was not visited.
 */
public static StatusListener takeInstance()
{
    if (BrowserScreen.instance == null)
    {
        return null;
    }

    // Unregisters and releases the background loader before clearing the static, so the next
    // getInstance builds a new screen that registers again.
    BrowserScreen.instance.appContext.connectionManager.dispatcher.unregisterProcessor(BrowserPacket.SERVICE_ID, BrowserScreen.instance);
    BackgroundLoader.release();

    BrowserScreen lastInstance = BrowserScreen.instance;
    BrowserScreen.instance = null;
    return lastInstance;
}


/**
 * Synchronized so that concurrent first calls to getInstance cannot build two screens.
 */
public static synchronized BrowserScreen getInstance()
{
    if (BrowserScreen.instance == null)
    {
        BrowserScreen.instance = new BrowserScreen();
    }
    return BrowserScreen.instance;
}


public final void show()
{
    super.show();
    PageView tab = this.pendingTab;
    // Cleared before goBack runs, so a later show does not return to the same tab again.
    this.pendingTab = null;

    if (tab != null)
    {
        tab.goBack();
    }
    else if (!StringUtils.isEmpty(BrowserScreen.homepage) && this.tabs.isEmpty())
    {
        // The home page opens only while no tab exists, so returning here with tabs open adds no
        // extra tab.
        this.openUrl(BrowserScreen.homepage, true);
    }
}


/**
 * Hands position's page over to tab. Nothing happens if the two are the same or position is not in
 * tabs. direction is 1 when position lies after tab and 2 otherwise; a tab missing from tabs has
 * index -1, so it always gets 1.
 */
public final void moveTab(PageView tab, PageView position)
{
    if (tab == position)
    {
        return;
    }

    int index;

    synchronized (this.tabs)
    {
        if ((index = this.tabs.indexOf(position)) < 0)
        {
            return;
        }

        int direction = (index > this.tabs.indexOf(tab)) ? 1 : 2;
        this.moveTabTo(tab, index, direction);
    }
}


/**
 * index wraps around: with three tabs, -1 becomes 2 and 3 becomes 0. tabTo's page then navigates
 * to the page of the tab at index, tabTo saves its scroll state, and the source tab reloads its
 * current page.
 */
private void moveTabTo(PageView tabTo, int index, int direction)
{
    synchronized (this.tabs)
    {
        if (this.tabs.isEmpty() || tabTo == null) // one tab left: the one a closed tab hands over to
        {
            return;
        }

        if (index < 0)
        {
            index = this.tabs.size() - 1;
        }

        if (index >= this.tabs.size())
        {
            index = 0;
        }

        PageView tabFrom = (PageView)this.tabs.elementAt(index);

        WebPageCanvas toPage = tabTo.activePage;
        WebPageCanvas fromPage = tabFrom.activePage;

        if (fromPage == toPage)
        {
            return;
        }

        toPage.navigateTo(fromPage, direction);
        tabTo.saveScrollState();
        tabFrom.reloadCurrent();
    }
}


/**
 * Drops the tab from both lists without closing it; closeTab calls this before closeView.
 */
public final void removeTab(PageView tab)
{
    this.tabs.removeElement(tab);
    this.visibleTabs.removeElement(tab);
}


public final void closeTab(final PageView tab)
{
    synchronized (this.tabs)
    {
        // Returns before setBusy(false), so the setBusy pair stays balanced.
        if (this.tabs.size() <= 0)
        {
            return;
        }

        this.setBusy(false);

        PageView nextTab = null;
        if (tab != null)
        {
            // find the page to view next
            int visible = this.visibleTabs.indexOf(tab);
            // The position is read before removal so that the tab sliding into it is picked next.
            // With visible A, B, C, closing A picks B at index 0, and closing C clamps to index 1
            // and also picks B.
            this.removeTab(tab);

            if (visible >= 0 && this.visibleTabs.size() > 0)
            {
                nextTab = (PageView)this.visibleTabs.elementAt(Math.min(this.visibleTabs.size() - 1, visible));
            }

            // A successor is kept only when the closed tab's page is current and in split view;
            // otherwise closeView(true) is told that none follows.
            if (!tab.activePage.isCurrent() || !tab.activePage.isSplitView() || nextTab == tab)
            {
                nextTab = null;
            }

            tab.closeView(nextTab == null);

            if (nextTab != null)
            {
                if (display.currentScreen instanceof WebPageCanvas)
                {
                    // The closed tab is already out of tabs, so moveTab uses direction 1, and the
                    // closed tab's page navigates to nextTab's page.
                    this.moveTab(tab, nextTab);
                }
            }
        }
        // Tab icons are rebuilt here only while this screen is the one showing.
        if (display.currentScreen == this)
        {
            this.refreshTabs();
        }

        WebPageCanvas.refreshTabsMenu();
        this.setBusy(true);
    }
}


public final PageView newTab(boolean switchToNew, boolean inBackground)
{
    PageView page = new PageView();
    // inBackground becomes isActive, and only tabs whose isActive is false go into visibleTabs, so
    // a background tab is held in tabs but not listed.
    page.setActive(inBackground);

    synchronized (this.visibleTabs)
    {
        if (!page.isActive)
        {
            this.visibleTabs.addElement(page);
        }
    }

    synchronized (this.tabs)
    {
        this.tabs.addElement(page);
    }

    if (switchToNew)
    {
        display.navigateTo(page.activePage, 1);
    }
    else if (!inBackground && display.currentScreen instanceof WebPageCanvas)
    {
        // briefly show the loading indicator on the current page
        WebPageCanvas.loadingShown = true;
        display.repaint();
        // The indicator is cleared after 1500 ms on the app's clock timer.
        TimerTask task = new TimerTask()
        {

            public final void run()
            {
                WebPageCanvas.loadingShown = false;
                display.repaint();
            }
        };

        BrowserScreen.this.appContext.clockTimer.schedule(task, 1500);
    }

    return page;
}


/**
 * Always opens a foreground tab; fullLoad decides whether the display switches to it.
 */
public final void openUrl(String url, boolean fullLoad)
{
    PageView tab = this.newTab(fullLoad, false);
    tab.load(null, url, 0, null);
}


/**
 * Inserts copies of the pinned bookmarks from source, in order, starting at index, and passes over
 * unpinned ones. max caps how many are inserted, and a negative max means no cap. The copies are
 * reparented to this screen, and the source entries stay where they are.
 */
private void insertItems(Vector source, int index, int max)
{
    synchronized (this.items)
    {
        this.awaitUnlocked();
        int pins = 0;

        for (int i = 0; i < source.size(); ++i)
        {
            if (0 <= max && pins >= max)
            {
                break;
            }

            WebBookmark model = (WebBookmark)source.elementAt(i);

            if (model.pinned)
            {
                WebBookmark item = new WebBookmark(model.recordIndex);
                item.copyFrom(model);
                item.setParent(this);
                this.insertItem(item, index++);
                ++pins;
            }
        }
    }
}


/**
 * Replaces everything between bookmarksHeader and historyHeader with the pinned bookmarks of the
 * bookmark list. Both headers are shown only when the item count changed, that is, when at least
 * one bookmark was inserted.
 */
private void refreshBookmarks()
{
    synchronized (this.items)
    {
        this.awaitUnlocked();
        int index = this.items.indexOf(this.bookmarksHeader) + 1;
        this.removeRange(index, this.items.indexOf(this.historyHeader));
        int count = this.items.size();

        this.insertItems(((ItemListScreen)BookmarkList.getInstance()).items, index, -1);

        this.bookmarksHeader.setVisible(this.items.size() != count);
        this.historyHeader.setVisible(this.items.size() != count);
    }
}


public final void refreshTabs()
{
    synchronized (this.tabs) // first, as closeTab takes it: then the item list, then visibleTabs
    {
        this.refreshTabsLocked();
    }
}


/**
 * The caller must hold tabs. Rebuilds visibleTabs from tabs in the same order, along with the
 * icons between the tab markers. Each icon carries its PageView as data, which handleItemAction
 * uses, and the URLController marker, which addCommands checks.
 */
private void refreshTabsLocked()
{
    this.setBusy(false);

    synchronized (this.items)
    {
        this.awaitUnlocked();

        int index = this.items.indexOf(this.openedTabsHeader) + 1;
        this.removeRange(index, this.items.indexOf(this.openedTabsEnd));

        synchronized (this.visibleTabs)
        {
            this.visibleTabs.removeAllElements();

            synchronized (this.tabs)
            {
                boolean visible = false;

                for (int i = 0; i < this.tabs.size(); ++i)
                {
                    PageView window = (PageView)this.tabs.elementAt(i);

                    if (!window.isActive)
                    {
                        this.visibleTabs.addElement(window);
                        this.insertItem(new ImageWidget(this, window.activePage.getTabIcon(), 0), index++).setData(window).setUrl("URLController").setTooltip(window.activePage.getTitle());
                        visible = true;
                    }
                }

                // Both tab markers are hidden when no tab is listed.
                this.openedTabsHeader.setVisible(visible);
                this.openedTabsEnd.setVisible(visible);
            }
        }
    }

    this.setBusy(true);
}


/**
 * Rebuilds the tab icons first, then the pinned bookmarks.
 */
public final void onUpdate()
{
    this.setBusy(false);
    this.refreshTabs();
    this.refreshBookmarks();
    this.setBusy(true);
}


public final void notifySelected(WidgetBase item)
{
    if (item == this.urlField)
    {
        String url = this.urlField.getText();

        if (!StringUtils.startsWithIgnoreCase(url, "http"))
        {
            url = "http://" + url;
        }

        this.openUrl(url, true);
    }
    else if (item == this.searchField)
    {
        // The shortcut at the selected choice index is the prefix the encoded query is appended
        // to; nothing opens when it is empty.
        String url = (String)ArrayUtil.get((Object[])this.searchShortcuts, this.searchChoice.selectedIndex);

        if (!StringUtils.isEmpty(url))
        {
            String charset = "UTF-8";
            // a shortcut may carry a charset prefix in the form :charset:url
            if (url.startsWith(":"))
            {
                // For a shortcut :ISO-8859-1:rest, index is the second colon, so charset becomes
                // ISO-8859-1 and url becomes rest.
                int index = url.indexOf(':', 1);
                charset = url.substring(1, index);
                url = url.substring(index + 1);
            }

            url += StringUtils.urlEncodeWith(this.searchField.getText(), charset);
            this.openUrl(url, true);
        }
    }
    // The base handler runs for every item, including the two handled above.
    super.notifySelected(item);
}


/**
 * Bookmarks open through the bookmark list and tab icons return to their tab. true means the item
 * was handled; other items go to the base class.
 */
public final boolean handleItemAction(WidgetBase item)
{
    if (item instanceof WebBookmark)
    {
        BookmarkList.getInstance().onItemOpened((WebBookmark)item);
    }
    else if (item.getData() instanceof PageView)
    {
        PageView window = (PageView)item.getData();
        window.goBack();
    }
    else
    {
        return super.handleItemAction(item);
    }
    return true;
}


/**
 * Requests the search shortcut list with a code 7 request carrying lastSearchIndex, or 0 while the
 * choice has no entries. The type 7 reply in putValue stores and parses it.
 */
public final void loadHomePage()
{
    if (BrowserScreen.noSearch)
    {
        return;
    }

    Vector params = new Vector();
    params.addElement(new Integer((this.searchChoice.items.length == 0) ? 0 : BrowserScreen.lastSearchIndex));

    // getInstance makes sure the shared screen exists before the request goes out; its constructor
    // registers the packet processor that receives the reply.
    BrowserScreen.getInstance();
    BrowserScreen.sendRequest(null, (byte)7, params, ArrayUtil.generateId(), 0, null, true);
}


/**
 * Rebuilds the search choice from the shortcuts that putValue saved under WSE.
 */
private void loadSearchShortcuts()
{
    byte[] records = RecordStoreWrapper.readFirstRecord("WSE");
    this.parseShortcuts(records);
}


/**
 * The record holds an int search index, a one-byte entry count, then four length-prefixed blocks
 * per entry: one read and dropped, the shortcut URL, the title shown in the choice, and an encoded
 * icon. Null or empty input, or a count of zero, leaves the current choice in place. A read
 * failure is logged, but lastSearchIndex may already have changed.
 */
private void parseShortcuts(byte[] records)
{
    if (records == null || records.length == 0)
    {
        return;
    }

    try
    {
        ByteArrayInputStream dis = new ByteArrayInputStream(records);

        BrowserScreen.lastSearchIndex = ArrayUtil.readInt(dis);
        int count = dis.read();
        String[] c = new String[count];
        String[] t = new String[count];
        Image[] i = new Image[count];

        for (int j = 0; j < count; ++j)
        {
            ArrayUtil.readBytes(dis);
            c[j] = StringUtils.decodeUtf8(ArrayUtil.readBytes(dis));
            t[j] = StringUtils.decodeUtf8(ArrayUtil.readBytes(dis));
            i[j] = ImageCodec.decode(ArrayUtil.readBytes(dis));
        }

        if (count > 0)
        {
            ChoiceItem choice = new ChoiceItem(this, "", Strings.get("Search"), t, i, 0);
            // The new choice takes the old one's place, so its position among the items stays the
            // same.
            super.replaceItem(this.searchChoice, choice);
            this.searchChoice = choice;
            this.searchShortcuts = c;
        }
    }
    catch (Exception e)
    {
        MORANGE.instance.console.logLine("WBSEFB: " + e);
    }
}


public final void loadHotLinks(boolean force)
{
    if (BrowserScreen.noHotLinks)
    {
        return;
    }

    BackgroundLoader.ensureStarted();
    // force is passed on to BackgroundLoader, and the returned handle replaces hotLinksPending for
    // the next call.
    this.hotLinksPending = BackgroundLoader.request(this.hotLinksPending, "moweb:GetHotLinks", this, force);
}



public final void onShow()
{
    this.loadHomePage();

    // A reload is forced when nothing lies between bookmarksStart and historyStart, meaning no hot
    // links are shown yet.
    boolean refresh = (this.items.indexOf(this.bookmarksStart) + 1) == this.items.indexOf(this.historyStart);
    this.loadHotLinks(refresh);
}



/**
 * Inserts the received items between the hot links separators.
 */
public final void handleData(Object data, ItemListScreen source, byte[] pageData)
{
    // Nothing changes when there is no source, no page data or no items, so earlier hot links
    // stay.
    if (source == null || pageData == null)
    {
        return;
    }

    Vector newItems = source.items;

    if (newItems.isEmpty())
    {
        return;
    }

    // The selection is saved first and handed to pendingFocus at the end, so the cursor position
    // survives the rebuild.
    int selectedIndex = this.selectedIndex;
    this.setBusy(false);

    synchronized (this.items)
    {
        // Clears the old hot links, then inserts the source's items in order just before
        // historyStart; offset grows with each insert.
        this.removeRange(this.items.indexOf(this.bookmarksStart) + 1, this.items.indexOf(this.historyStart));
        int offset = this.items.indexOf(this.historyStart);

        synchronized (newItems)
        {
            for (int i = 0; i < newItems.size(); ++i, ++offset)
            {
                WidgetBase item = (WidgetBase)newItems.elementAt(i);
                // The items are not copied: they are reparented to this screen while source's list
                // still holds them.
                item.setParent(this);
                this.items.insertElementAt(item, offset);
            }
        }
    }

    this.pendingFocus = selectedIndex;
    this.setBusy(true);
}


public final void onBack()
{
}


/**
 * Reset the browser data.
 */
public final void log(String dumpFlags)
{
    // Clears open tabs and pending replies, then empties bookmarks and history and points each at
    // a new record store built with dumpFlags; the page cache index is reset with the same flags.
    this.tabs.removeAllElements();
    this.visibleTabs.removeAllElements();
    this.pendingTabs.clear();
    BookmarkList.getInstance().clear();
    BookmarkList.getInstance().setListener(new DataRecordStore(WebBookmark.getStoreName(), dumpFlags));
    HistoryList.getInstance().clear();
    HistoryList.getInstance().setListener(new DataRecordStore(WebHistory.getStoreName(), dumpFlags));
    PageCacheIndex.getInstance().reset(dumpFlags);
}


public final void onHide()
{
    BookmarkList.getInstance().onHide();
    HistoryList.getInstance().onHide();

    PageCacheIndex.getInstance().load();
    Vector v = PageCacheIndex.getInstance().entries;
    synchronized (v)
    {
        for (int i = 0; i < v.size(); ++i)
        {
            // Each cache entry key gets the current time in seconds as its value in
            // PageView.expiries.
            PageView.expiries.put(((CacheEntry)v.elementAt(i)).key, new Integer((int)(System.currentTimeMillis() / 1000L)));
        }
    }

    // Rebuilds the search choice from stored shortcuts and requests hot links in the background,
    // keeping the handle in hotLinksState.
    this.loadSearchShortcuts();

    BackgroundLoader.ensureStarted();
    this.hotLinksState = BackgroundLoader.request(this.hotLinksState, "moweb:GetHotLinks", this);
}


public final String getName()
{
    return Strings.get("Web");
}


public final void onClose()
{
}


public final void addCommands(Vector container)
{
    super.addCommands(container);

    this.addCommandSorted(container, this.enterAddressCommand);
    this.addCommandSorted(container, this.bookmarksCommand);
    this.addCommandSorted(container, this.historyCommand);
    this.addCommandSorted(container, this.dashCommand);
    this.addCommandSorted(container, WebPageCanvas.imagesToggle);
    this.addCommandSorted(container, WebPageCanvas.openInTabToggle);

    WidgetBase item = super.getSelectedItem();

    if (item != null)
    {
        String formId = item.getUrl();

        // Only tab icons carry the URLController marker set by refreshTabsLocked, so close is
        // offered only while a tab icon is selected.
        if ("URLController".equals(formId))
        {
            this.addCommandSorted(container, WebPageCanvas.closeCommand);
        }
    }
}


public final boolean handleCommand(Command c)
{
    if (c == this.enterAddressCommand)
    {
        this.urlField.notifyParent();
    }
    else if (c == this.bookmarksCommand)
    {
        BookmarkList.getInstance().show();
    }
    else if (c == this.historyCommand)
    {
        HistoryList.getInstance().show();
    }
    else if (c == WebPageCanvas.imagesToggle)
    {
        WebPageCanvas.toggleImages();
        WebPageCanvas.updateImagesLabel();
    }
    else if (c == WebPageCanvas.openInTabToggle)
    {
        WebPageCanvas.toggleOpenInTab();
        WebPageCanvas.updateOpenInTabLabel();
    }
    else if (c == WebPageCanvas.closeCommand)
    {
        // Closes the tab whose icon is selected; any other selection does nothing but still counts
        // as handled.
        WidgetBase item = super.getSelectedItem();

        if (item != null)
        {
            if (item.getData() instanceof PageView)
            {
                PageView window = (PageView)item.getData();
                this.closeTab(window);
            }
        }
    }
    else
    {
        // Unknown commands return false so other handlers can take them.
        return false;
    }
    return true;
}



public final void goBack()
{
    // Leaving the start screen closes it through closeBase.
    this.closeBase();
}



/**
 * When bsu is set and the connection is either synced, of type 1 and holding a cookie, or not
 * synced with state 0, the request goes out through DirectMode; otherwise it goes through the
 * connection manager. Code 3 means cancel on both paths.
 */
public static void sendRequest(String url, byte code, Vector params, String handler, int method, Object session, boolean reportPerf)
{
    long when = System.currentTimeMillis();

    Message request = new BrowserPacket().setTypeAndPayload(code, params);

    if (!StringUtils.isEmpty(MORANGE.instance.bsu) &&
            (
            (MORANGE.instance.synced && MORANGE.instance.connectionManager.getConnectionType() == 1 && !StringUtils.isEmpty(MORANGE.instance.connectionManager.cookie))
            || (!MORANGE.instance.synced && MORANGE.instance.connectionManager.state == 0)
            )
            )
    {
        if (code == 3)
        {
            // On the direct path a cancel is matched by its first parameter.
            DirectMode.cancel((String)params.firstElement());
        }
        else
        {
            String cookie = MORANGE.instance.connectionManager.cookie;
            // The session is stored under the handler so that putValue can take it back with
            // removeAttribute when the reply arrives.
            MORANGE.instance.connectionManager.putAttribute(handler, session);
            try
            {
                Hashtable cookies = new Hashtable();

                // The connection cookie is attached only when one is present.
                if (!StringUtils.isEmpty(cookie))
                {
                    cookies.put("mrgkie", cookie);
                }

                // The packet is wrapped in a TLV value carrying the handler and the service id,
                // then posted to bsu.
                TlvValue encodeData = new TlvValue();
                encodeData.putString((byte)0, handler);
                encodeData.putInt((byte)0, BrowserPacket.SERVICE_ID);
                encodeData.child = request;

                DirectRequest message = new DirectRequest(null, handler, null, MORANGE.instance.bsu, "POST", cookies, new BinaryBlob(encodeData.toBytes()), null);
                DirectMode.queue(message);
            }
            catch (Exception error)
            {
                MORANGE.instance.console.logLine("WS: " + error);

                // A failure here returns before the timing report is sent.
                return;
            }
        }
    }
    else
    {
        if (code == 3)
        {
            // On the connection path a cancel ends a begun request.
            MORANGE.instance.connectionManager.endRequest();
        }
        else if (!StringUtils.isEmpty(handler))
        {
            // Each named request is counted as begun and recorded in begunRequests; putValue ends
            // it when a reply with the same handler arrives.
            MORANGE.instance.connectionManager.beginRequest();
            begunRequests.put(handler, handler);
        }

        MORANGE.instance.connectionManager.sendRequest(handler, BrowserPacket.SERVICE_ID, method, request, session);
    }

    // The timing report (service 42, type 1, with handler, code, url and start time) goes out only
    // for non-cancel requests, when reporting is on and the connection state is not 0; putValue
    // sends the matching type 2 report.
    if (reportPerf && !BrowserScreen.noPerfMon && code != 3)
    {
        if (MORANGE.instance.connectionManager.state != 0)
        {
            Vector statsRequest = new Vector();
            statsRequest.addElement(handler);
            statsRequest.addElement(new Byte((byte)code));
            statsRequest.addElement(url);
            statsRequest.addElement(new Long(when));
            request = new PerfReportPacket().setTypeAndPayload((byte)1, statsRequest);
            MORANGE.instance.connectionManager.sendRequest(null, 42, method, request, null);
        }
    }
}


/**
 * Records which tab waits for the reply keyed by requestKey.
 */
public final void putPendingTab(String requestKey, PageView tab)
{
    synchronized (this.pendingTabs)
    {
        this.pendingTabs.put(requestKey, tab);
    }
}


public final Object removePendingTab(String requestKey)
{
    // An empty key maps to no tab.
    if (StringUtils.isEmpty(requestKey))
    {
        return null;
    }

    synchronized (this.pendingTabs)
    {
        return this.pendingTabs.remove(requestKey);
    }
}


/**
 * Decodes packets only for the browser service; other codes give null.
 */
public final Message readValue(int code, InputStream in) throws IOException
{
    if (code == BrowserPacket.SERVICE_ID)
    {
        return new BrowserPacket().readFrom(in);
    }

    return null;
}


public final void putValue(String handler, Message message)
{
    // Ends a begun request before the screen check below, so a reply dropped there still balances
    // beginRequest.
    if (!StringUtils.isEmpty(handler) && begunRequests.remove(handler) != null)
    {
        MORANGE.instance.connectionManager.endRequest();
    }

    if (!ArrayUtil.isValidFor((Message)message, display.currentScreen))
    {
        return;
    }

    try
    {
        BrowserPacket response = (BrowserPacket)message;
        // The waiting tab is removed for every reply type, so a second reply for the same handler
        // finds none.
        PageView pendingTab = (PageView)this.removePendingTab(handler);

        // A type 2 timing report is sent for every reply except push messages, unless the waiting
        // tab is disabled.
        if (response.type != 50)
        {
            if (pendingTab == null || pendingTab.enabled)
            {
                // browser timings
                if (!BrowserScreen.noPerfMon && MORANGE.instance.connectionManager.state != 0)
                {
                    Vector request = new Vector();
                    request.addElement(handler);
                    request.addElement(new Long(System.currentTimeMillis()));
                    MORANGE.instance.connectionManager.sendRequest(null, 42, 1, new PerfReportPacket().setTypeAndPayload((byte)2, request), null);
                }
            }
        }

        switch (response.type)
        {
            case 1:
            case 2:

                if (pendingTab != null)
                {
                    // The page data is the first header; the canvas stored under the handler is
                    // taken back out of the connection manager.
                    pendingTab.onDataReceived(handler, (byte[])response.headers.firstElement(), (WebPageCanvas)this.appContext.connectionManager.removeAttribute(handler));
                }
                break;
            case 5:

                if (pendingTab != null)
                {
                    pendingTab.onImageLoaded(response.headers, (ImageView)this.appContext.connectionManager.removeAttribute(handler));
                }
                break;
            case 9:

                if (pendingTab != null)
                {
                    pendingTab.completeDownload(response.headers, (WebPageCanvas)this.appContext.connectionManager.removeAttribute(handler));
                }
                break;
            case 7:

                // The shortcut data is saved under WSE first, so loadSearchShortcuts can restore
                // it later, then parsed.
                byte[] data = (byte[])response.headers.firstElement();
                RecordStoreWrapper.replaceAll("WSE", data);
                this.parseShortcuts(data);
                break;

            case 50:

                PushNotifications.getInstance().onMessage(response);
                break;
            case 10:

                if (pendingTab != null)
                {
                    pendingTab.onDownloadReceived(response.headers, (Screen)this.appContext.connectionManager.removeAttribute(handler));
                }
                break;
            default:
                break;
        }
    }
    catch (Exception e)
    {
        // Failed casts and handler errors are logged and not rethrown.
        MORANGE.instance.console.logLine("ProcessWeb: " + e);
    }
}


}
