/*
 * Shows one browser page as a list of widgets and drives its menus, form submissions, image
 * loading and tab strip. loadDocument buffers the page bytes, and parseStream reads a tag section
 * and then one widget after another into the item list, or into the child list of a hidden button.
 * After that, any embedded script starts on its own thread. Images come back in name/value pairs
 * through addImages, which matches them to widgets by resolved URL. The Share, More and Tabs
 * submenus, the split-view flag and the dispatcher are static, so every canvas shares them. The
 * submit fields that handleItemAction records are read and cleared by writeRequest.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each canvas is bound to the PageView given to its constructor, and most methods use that page
 * without a null check. Much of the behaviour depends on page.isActive: an inactive page gets the
 * tab menus, a white background and the tab strip.
 */
public final class WebPageCanvas extends ItemListScreen implements KeyValueSink, DispatchListener {
    public static final Command openInTabCommand = new Command(Strings.get("Open in tab"), Command.SCREEN, 0);
    public static final Command refreshCommand = new Command(Strings.get("Refresh"), Command.SCREEN, 1);
    public static final Command stopCommand = new Command(Strings.get("Stop"), Command.SCREEN, 1);
    public static final Command closeCommand = new Command(Strings.get("Close"), Command.SCREEN, 2);
    /**
     * Priorities are derived from backCommand: the home-screen entry is one below the separator,
     * and Share, Tabs and More sit at separator+1, +2 and +3.
     */
    public static final Command homeScreenCommand = new Command(Strings.get("Home screen"), Command.SCREEN, backCommand.getPriority() - 101);
    public static final Command homepageCommand = new Command(Strings.get("Homepage"), Command.SCREEN, 3);
    public static final Command separatorCommand = new Command("-", Command.SCREEN, backCommand.getPriority() - 100);
    public static final MenuCommand shareMenu = new MenuCommand(0, Strings.get("Share"), Command.SCREEN, separatorCommand.getPriority() + 1, null);
    public static final Command emailCommand = new Command(Strings.get("Email"), Command.SCREEN, 10);
    public static final Command copyUrlCommand = new Command(Strings.get("Copy page URL"), Command.SCREEN, 20);
    public static final MenuCommand tabsMenu = new MenuCommand(0, Strings.get("Tabs"), Command.SCREEN, separatorCommand.getPriority() + 2, null);
    public static final MenuCommand moreMenu = new MenuCommand(0, Strings.get("More"), Command.SCREEN, separatorCommand.getPriority() + 3, null);
    public static final Command addBookmarkCommand = new Command(Strings.get("Add bookmark"), Command.SCREEN, 0);
    public static final Command goForwardCommand = new Command(Strings.get("Go forward"), Command.SCREEN, 10);
    public static final Command enterAddressCommand = new Command(Strings.get("Enter address"), Command.SCREEN, 20);
    /**
     * Uses the Command constructor that takes a long label, passing an empty one.
     */
    public static final Command fetchImagesCommand = new Command(Strings.get("Fetch images"), "", Command.SCREEN, 30);

    /**
     * Both toggles start with empty labels, which updateImagesLabel and updateOpenInTabLabel fill
     * in. handleCommand refreshes a label after each toggle.
     */
    public static final MenuCommand imagesToggle = new MenuCommand(0, "", Command.SCREEN, 40, null);
    public static final MenuCommand openInTabToggle = new MenuCommand(0, "", Command.SCREEN, 41, null);
    /**
     * The owning tab. Its isActive, isLoading and parentFrame values steer menus, painting and key
     * handling.
     */
    public PageView page;
    public String requestKey;
    /**
     * While true, getLayoutProgress reports 0 instead of the inherited progress.
     */
    public boolean suppressOptions = false;
    /**
     * A single dispatcher shared by all canvases. runDispatched acts only on work that came
     * through this instance and passes anything else to the superclass.
     */
    private static final ActionDispatcher actionHandler = new ActionDispatcher();
    /**
     * Static, so setting it draws the new-tab icon centred on whichever canvas paints next.
     */
    public static boolean loadingShown = false;
    /**
     * Serialises goBack only; goForward does not take it.
     */
    private final Object lock = new Object();
    /**
     * Cleared by setup for home containers, so onResume then neither marks the page for reload nor
     * saves its scroll state.
     */
    public boolean active = true;
    /** Home container page: right soft key shows "Apps"/"Hide" (set by setup). */
    public boolean isHomeContainer = false;
    /**
     * Set by markLeaving and cleared only after a load that parsed widgets. onUpdate reloads the
     * page while it is set and the list is empty.
     */
    private boolean backPending = false;
    /**
     * Shared zero-length default, so widgets that need no image add nothing in collectResources.
     */
    private static final ListEntry[] emptyItems = new ListEntry[0];
    /**
     * submitTarget, submitUrl, submitMethod, targetKey and submitItem are recorded together by
     * handleItemAction for a direct-action source. writeRequest consumes them and sets them back
     * to null.
     */
    public String submitTarget;
    /**
     * When set, writeRequest sends this widget's own serialisation as the body instead of the form
     * fields, then drops it.
     */
    public ImageWidget pendingForm;
    /**
     * binaryName and binaryData must both be present for writeRequest to send the "mobinary:"
     * body. They are cleared once written.
     */
    public String binaryName;
    public byte[] binaryData;
    /**
     * A substring searched for in each widget's hint. With an empty key, every hint matches,
     * because indexOf("") is 0.
     */
    public String targetKey;
    public String submitUrl;
    public String submitMethod;
    public WidgetBase submitItem;
    /**
     * Static, so pressing key 0 on one tab hides or shows the strip for all tabs.
     */
    private static boolean splitEnabled = true;
    private static final String loadingText = Strings.get("Loading");

    /**
     * The title starts empty; getTitle supplies a fallback when it stays empty.
     */
    public WebPageCanvas(PageView ownerView) {
        super("", null, false);
        this.page = ownerView;
    }

    /**
     * False when there is no page or the page is active.
     */
    public final boolean hasWeightedItems() {
        return page != null && !page.isActive;
    }

    /**
     * Rebuilds the shared Tabs submenu under its own lock. Each entry uses its index as priority
     * and carries its PageView as tag, and handleCommand dispatches such tags so that
     * runDispatched moves to that tab.
     */
    public static void refreshTabsMenu() {
        synchronized (tabsMenu) {
            tabsMenu.clearSubCommands();

            Vector allTabs = BrowserScreen.getInstance().visibleTabs;

            for (int i = 0; i < allTabs.size(); i++) {
                PageView page2 = (PageView) allTabs.elementAt(i);
                // The label is the title of the tab's current page canvas.
                String title = page2.activePage.getTitle();
                tabsMenu.addSubCommand(new MenuCommand(0, title, Command.SCREEN, i, page2));
            }
        }
    }

    /**
     * Builds a label such as "Images: On" from translated parts. It must be called after
     * toggleImages, which does not update the label itself.
     */
    public static void updateImagesLabel() {
        imagesToggle.label =
                Strings.get("Images") + ": " + Strings.get(BrowserScreen.showImages ? "On" : "Off");
    }

    /**
     * Flips the global flag and persists it as "1" or "0", so the choice survives restarts.
     */
    public static void toggleImages() {
        BrowserScreen.showImages = !BrowserScreen.showImages;
        ConfigStore.saveConfig("WEB_SHOW_IMAGES", BrowserScreen.showImages ? "1" : "0");
    }

    /**
     * Same pattern as updateImagesLabel, with the values "Always" and "Normal".
     */
    public static void updateOpenInTabLabel() {
        openInTabToggle.label =
                Strings.get("Open in tab") + ": " + Strings.get(BrowserScreen.alwaysOpenInTab ? "Always" : "Normal");
    }

    /**
     * Persists the new value under its own config key, as "1" or "0".
     */
    public static void toggleOpenInTab() {
        BrowserScreen.alwaysOpenInTab = !BrowserScreen.alwaysOpenInTab;
        ConfigStore.saveConfig("WEB_ALWAYS_OPEN_IN_TAB", BrowserScreen.alwaysOpenInTab ? "1" : "0");
    }

    /**
     * Falls back when the stored title is empty: an inactive page shows its URL, an active page a
     * single space, so a title is never empty.
     */
    public final String getTitle() {
        return StringUtils.defaultIfEmpty(super.getTitle(), page != null && !page.isActive ? getUrl() : " ");
    }

    /**
     * Gives the link target of the selected widget for "Open in tab". It returns null when nothing
     * is selected, for MenuItem entries, for ImageWidgets that carry a hint, and for widgets with
     * no URL.
     */
    private String getCurrentUrl() {
        WidgetBase selected = this.getSelectedItem();
        if (selected == null || selected instanceof MenuItem
                || (selected instanceof ImageWidget && !StringUtils.isEmpty(selected.getHint()))
                || StringUtils.isEmpty(selected.getUrl())) {
            return null;
        } else {
            return selected.getUrl();
        }
    }

    /**
     * The Share and More submenus are static and shared, so they are emptied and refilled on every
     * call. Otherwise entries from a previous page would linger or repeat.
     */
    public final void addCommands(Vector commands) {
        WebPageCanvas.shareMenu.clearSubCommands();
        WebPageCanvas.moreMenu.clearSubCommands();

        // "Go forward" is offered whenever hasBackHistory reports true, on active and inactive
        // pages alike.
        if (this.page.hasBackHistory()) {
            WebPageCanvas.moreMenu.addSubCommand(goForwardCommand);
        }

        // Inactive pages get the full browsing set: open in tab, homepage, Share, More and,
        // further down, Tabs and Close.
        if (!this.page.isActive) {
            if (!StringUtils.isEmpty(this.getCurrentUrl())) {
                addCommandSorted(commands, WebPageCanvas.openInTabCommand);
            }

            WebPageCanvas.addCommandSorted(commands, WebPageCanvas.homepageCommand);
            WebPageCanvas.shareMenu.addSubCommand(WebPageCanvas.copyUrlCommand);

            // Email sharing appears only if an "EmailInterface" item is registered; handleCommand
            // looks up the same name.
            if (ItemRegistry.find("EmailInterface") != null) {
                WebPageCanvas.shareMenu.addSubCommand(WebPageCanvas.emailCommand);
            }

            if (!StringUtils.isEmpty(this.getUrl())) {
                WebPageCanvas.moreMenu.addSubCommand(WebPageCanvas.addBookmarkCommand);
            }

            if (!BrowserScreen.kioskMode) {
                WebPageCanvas.moreMenu.addSubCommand(WebPageCanvas.enterAddressCommand);
            }

            // Manual image fetching is only offered while automatic images are off.
            if (!BrowserScreen.showImages) {
                WebPageCanvas.moreMenu.addSubCommand(WebPageCanvas.fetchImagesCommand);
            }

            WebPageCanvas.moreMenu.addSubCommand(WebPageCanvas.imagesToggle);
            WebPageCanvas.moreMenu.addSubCommand(WebPageCanvas.openInTabToggle);

            WebPageCanvas.addCommandSorted(commands, WebPageCanvas.shareMenu);

            WebPageCanvas.addCommandSorted(commands, WebPageCanvas.moreMenu);
        }

        // Exactly one of Stop or Refresh is shown, chosen from the loading state at the time the
        // menu is built.
        WebPageCanvas.addCommandSorted(
                commands, this.page.isLoading() ? WebPageCanvas.stopCommand : WebPageCanvas.refreshCommand);
        WebPageCanvas.addCommandSorted(commands, WebPageCanvas.separatorCommand);

        if (!this.page.isActive) {
            WebPageCanvas.addCommandSorted(commands, WebPageCanvas.tabsMenu);
        }

        // An active page gets "Home screen" unless noGoHome is set. In that case nothing more is
        // added, and getSoftLabel and handleSelect turn the soft key into Refresh.
        if (this.page.isActive) {
            if (BrowserScreen.noGoHome) {
                return;
            }

            WebPageCanvas.addCommandSorted(commands, WebPageCanvas.homeScreenCommand);
        } else {
            WebPageCanvas.addCommandSorted(commands, WebPageCanvas.closeCommand);
        }
    }

    /**
     * Gives the Refresh label for the soft key only under the same condition that makes
     * handleSelect reload; otherwise null.
     */
    public final String getSoftLabel() {
        return this.page.isActive && BrowserScreen.noGoHome ? WebPageCanvas.refreshCommand.getLabel() : null;
    }

    /**
     * Reloads with the cache dropped and reports the key as consumed. It returns false in every
     * other case, so the caller handles the key.
     */
    public final boolean handleSelect() {
        if (this.page.isActive && BrowserScreen.noGoHome) {
            this.reload(true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears the list only if navigateBack reports true and the page is inactive, so the new
     * content is rebuilt from scratch.
     */
    public final void goBack() {
        synchronized (this.lock) {
            boolean repaint = this.page.navigateBack(false);

            if (repaint && !this.page.isActive) {
                this.clear();
            }
        }
    }

    /**
     * Unlike goBack, it clears an inactive page whatever goForward did, and it does not take the
     * lock.
     */
    private void goForward() {
        this.page.goForward();

        if (!this.page.isActive) {
            this.clear();
        }
    }

    /**
     * Runs when this screen is left. A still-open inactive tab is recorded as pendingTab while the
     * root screen is current, and its state is saved first.
     */
    public final void onResume() {
        if (!this.page.isActive && display.currentScreen == display.getRootScreen() && BrowserScreen.getInstance().tabs.contains(this.page)) { // a closed tab is not resumed
            this.page.saveCurrentState();
            BrowserScreen.getInstance().pendingTab = this.page;
        }

        if (this.active && !(display.currentScreen instanceof ComposeHost)) {
            if (this.getLeadingItem() == null) { // not a frame set: it is shown again only to go back from its frames (TabBar.ensureProps), and reloaded it would open them again
                this.markLeaving(); // freed while away: reloaded (from the cache) when shown again (onUpdate)
            }
            // The scroll position is saved whenever the page is active and no compose host covers
            // it, including for frame sets.
            this.page.saveScrollState();
        }
    }

    /**
     * Only raises the flag; the reload happens later, in onUpdate.
     */
    public final void markLeaving() {
        this.backPending = true;
    }

    /**
     * Reloads from the cache only when all three hold: no items, not loading, and a pending flag.
     * A parsed load clears the flag, so this does not repeat.
     */
    public final void onUpdate() {
        super.onUpdate();

        if (this.items.isEmpty() && !this.page.isLoading() && this.backPending) {
            this.page.reloadCurrent();
        }
    }

    /**
     * Returns the first item when it is a TabBar; parseStream stops right after adding one. It
     * returns null for an empty list or any other first item.
     */
    public final TabBar getLeadingItem() {
        synchronized (this.items) {
            if (this.items.isEmpty()) {
                return null;
            } else {
                WidgetBase item = (WidgetBase) this.items.firstElement();
                return item instanceof TabBar ? (TabBar) item : null;
            }
        }
    }

    /**
     * Synchronised with loadDocument. It empties the list, then readTags consumes the leading tag
     * section with this canvas as the receiver. With parse false, only that section is read and no
     * widgets are created.
     */
    private synchronized void parseStream(InputStream input, boolean parse) throws IOException {
        this.needsFocusPaint = true;
        ScriptBlock scriptBlock = null;
        this.clear();
        ArrayUtil.readTags(input, this);
        if (!parse) {
            return;
        }

        // The loop runs while bytes remain and dirty stays true, so clearing dirty elsewhere ends
        // parsing early.
        this.dirty = true;
        // Read once, so a change to focusability during parsing does not affect the remaining
        // labels.
        boolean focusable = this.isFocusable();
        // The local children list is non-null while a group opened by a hidden FormButton is being
        // filled. childFocusControls records whether that button is selectable.
        Vector children = null;
        boolean childFocusControls = false;

        while (input.available() > 0 && this.dirty) {
            WidgetBase item;
            // Records that yield no widget are skipped, and the loop moves on to the next record.
            if ((item = WidgetBase.readFrom(this, input)) == null) {
                continue;
            }

            // A TabBar ends parsing: it is added and nothing after it in the stream is read.
            if (item instanceof TabBar) {
                this.addItem(item);
                break;
            }

            if (item instanceof TextLabel) {
                TextLabel text;
                // A negative textColor means none was given. Linked labels take the anchor colour
                // when that is non-negative; other labels fall back to minWidth when that is
                // non-negative.
                if ((text = (TextLabel) item).textColor < 0) {
                    if (this.anchor >= 0 && !StringUtils.isEmpty(item.getUrl())) {
                        text.textColor = this.anchor;
                    } else if (minWidth >= 0) {
                        text.textColor = minWidth;
                    }
                }

                // By operator precedence, a label stays whole when its text is empty, or when the
                // page is not focusable, no confirm is needed and it is not inside a group with
                // focusable controls. Otherwise addTextItems splits it into items appended to the
                // group or the page.
                if (!focusable && !text.confirmRequired && (children == null || !childFocusControls)
                        || StringUtils.isEmpty(text.text)) {
                    if (children == null) {
                        this.addItem(text);
                    } else {
                        children.addElement(text);
                    }
                } else {
                    Vector target = children == null ? this.items : children;
                    TextItem.addTextItems(this, target, text.text, -1, -1, text.flags,
                            text.textColor, text.backgroundColor, text.getUrl(), false);
                }
            } else if (item instanceof FormButton) {
                FormButton button;
                // A hidden button opens a group whose list becomes its extraItems. The following
                // widgets go there until the next visible button, which only closes the group and
                // is not itself added.
                if ((button = (FormButton) item).isHidden()) {
                    childFocusControls = button.isSelectable();
                    children = new Vector();
                    button.extraItems = children;
                    this.addItem(button);
                } else if (children != null) {
                    childFocusControls = false;
                    children = null;
                } else {
                    this.addItem(button);
                }
            } else if (children != null) {
                children.addElement(item);
            } else if (item instanceof ImageWidget) {
                // Sub-images are appended right after their parent image widget, flattening them
                // into the page list.
                this.addItem(item);
                Vector subItems;
                if ((subItems = ((ImageWidget) item).subItems) != null) {
                    for (int i = 0; i < subItems.size(); i++) {
                        this.addItem((ImageWidget) subItems.elementAt(i));
                    }
                }
            } else {
                this.addItem(item);
            }

            // Inline frames start loading at once and are tracked in the children field of this
            // canvas, which is separate from the local group list.
            if (item instanceof InlineFrame) {
                ((InlineFrame) item).loadFrame(false);
                this.children.addElement(item);
            } else if (item instanceof ScriptBlock) {
                // Only the last script block read is kept; earlier ones are replaced.
                scriptBlock = (ScriptBlock) item;
            }
        }

        // The script object is built from the block's bytes here, but it is only started by
        // startLoader at the end of loadDocument.
        if (scriptBlock != null) {
            input = new ByteArrayInputStream(scriptBlock.data);
            this.lifecycleListener = new PageScript(this, input);
            input.close();
        }
    }

    /**
     * Null or empty data leaves the page untouched. Otherwise it parses, post-processes, hands the
     * content to the page and starts any script, in that order.
     */
    public final synchronized void loadDocument(byte[] data, boolean parse) throws IOException {
        if (data != null && data.length != 0) {
            long now = System.currentTimeMillis();
            System.gc();

            // The garbage collector is requested before and after the buffered stream is created,
            // to free memory before parsing.
            InputStream parserStream = ArrayUtil.buffered(new ByteArrayInputStream(data));
            this.setBusy(false);
            System.gc();

            this.parseStream(parserStream, parse);
            parserStream.close();

            // The raw bytes are passed to onPageContent only when the page has a listener;
            // otherwise null is passed.
            if (this.page.listener == null) {
                data = null;
            }

            synchronized (this.items) {
                for (int i = 0; i < items.size(); ++i) {
                    WidgetBase item2;
                    if ((item2 = (WidgetBase) items.elementAt(i)) instanceof TextLabel) {
                        TextLabel textLabel = (TextLabel) item2;
                        // Sets bit 0x20 on each top-level TextLabel. Labels inside a button group
                        // are not visited.
                        textLabel.flags |= 0x20;
                    }
                }
            }

            // A URL containing '#' scrolls to its anchor once the items exist.
            if (StringUtils.nullToEmpty(this.getUrl()).indexOf('#') >= 0) {
                this.scrollToAnchor(this.getUrl());
            }

            // Logs a line such as "120ms. 35 items: " followed by the URL, with timing measured
            // from before parsing.
            MORANGE.instance.console.logLine(new StringBuffer().append(System.currentTimeMillis() - now)
                    .append("ms. ").append(items.size()).append(" items: ").append(getUrl()).toString());
            adjustBusy(true, false);

            super.scheduleLayout();
            this.page.onPageContent(this, data);

            // Only a load that parsed widgets counts as having restored the page, so a tags-only
            // load leaves a pending reload in place.
            if (parse) {
                this.backPending = false;
            }

            this.page.syncChildFrames(this);
            // The script starts last, after layout is scheduled and the page has the content and
            // child frames.
            this.startLoader();
        } else {
            return;
        }
    }

    /**
     * Every call starts a new thread running the same script object.
     */
    private void startLoader() {
        PageScript loader;
        if ((loader = this.lifecycleListener) != null) {
            (new Thread(loader)).start();
        }
    }

    /**
     * The URL, raw data and hint of this canvas are passed back to the page. dropCache chooses
     * whether the cached copy is ignored.
     */
    public final void reload(boolean dropCache) {
        this.page.loadResource(this.getUrl(), super.data, this, this.hint, dropCache);
    }

    /**
     * Returns true for every command it recognises and for every MenuCommand, even if the branch
     * does nothing. It returns false only for other unrecognised commands.
     */
    public final boolean handleCommand(Command command) {
        if (command == refreshCommand) {
            // Refresh is ignored unless the page is direct or isPremium holds, but the command
            // still counts as handled.
            if (page.direct || isPremium()) {
                this.reload(true);
            }
        } else if (command == stopCommand) {
            page.cancelPending();
        } else if (command == openInTabCommand) {
            // The selected link is resolved against the page URL and opened through the browser
            // screen.
            BrowserScreen.getInstance().openUrl(this.resolveUrl(this.getCurrentUrl()), false);
        } else if (command == enterAddressCommand) {
            // Offers the current URL for editing, up to 5000 characters, and sets this canvas as
            // the box's listener.
            new EditTextBox(Strings.get("Please input a URL:"), this.getUrl(), 5000,
                    524292).setListener(this);
        } else if (command == copyUrlCommand) {
            EditTextBox.setClipboard(this.getUrl());
        } else if (command == imagesToggle) {
            WebPageCanvas.toggleImages();
            WebPageCanvas.updateImagesLabel();
        } else if (command == openInTabToggle) {
            WebPageCanvas.toggleOpenInTab();
            WebPageCanvas.updateOpenInTabLabel();
        } else if (command == goForwardCommand) {
            goForward();
        } else if (command == homepageCommand) {
            // The tab state is saved before the browser screen is shown, so the tab can be
            // restored later.
            this.page.saveCurrentState();
            Screen.display.navigateTo(BrowserScreen.getInstance(), 2);
        } else if (command == emailCommand) {
            EmailHost email = (EmailHost) ItemRegistry.find("EmailInterface");
            if (email != null) {
                // The body is the title, then a blank line and the URL. For title T and URL U it
                // is "T\n\nU"; when T equals U exactly, it is just T.
                String shareBody = this.getTitle() + (StringUtils.equalsCaseSensitive(this.getTitle(), this.getUrl()) ? "" : "\n\n" + this.getUrl());
                email.composeEmail(null, null, Strings.get("Check this out"), shareBody, null, null,
                        false);
            }
        } else if (command == WebPageCanvas.addBookmarkCommand) {
            (new BookmarkEditForm()).setBookmark(new WebBookmark(this.getUrl(),
                    this.getTitle(), super.rawData, this.icon, System.currentTimeMillis(), false));
        } else if (command == WebPageCanvas.closeCommand || command == WebPageCanvas.homeScreenCommand) {
            // On an active page the home-screen command also closes the tab.
            BrowserScreen.getInstance().closeTab(this.page);
        } else if (command == WebPageCanvas.fetchImagesCommand) {
            this.page.downloadFile(this);
        } else {
            if (!(command instanceof MenuCommand)) {
                return false;
            }
            MenuCommand menuCommand = (MenuCommand) command;
            // Tab entries carry a PageView and go through the dispatcher. Kind-2 entries with a
            // MenuItem, FormButton or TextLabel run the item action, and any other widget tag is
            // told to notify its parent.
            if (menuCommand.tag instanceof PageView) {
                WebPageCanvas.actionHandler.dispatch(this, menuCommand.tag);
            } else if (menuCommand.kind == 2 && menuCommand.tag instanceof MenuItem) {
                this.handleItemAction((MenuItem) menuCommand.tag);
            } else if (menuCommand.kind == 2 && menuCommand.tag instanceof FormButton) {
                this.handleItemAction((FormButton) menuCommand.tag);
            } else if (menuCommand.kind == 2 && menuCommand.tag instanceof TextLabel) {
                this.handleItemAction((TextLabel) menuCommand.tag);
            } else if (menuCommand.tag instanceof WidgetBase) {
                ((WidgetBase) menuCommand.tag).notifyParent();
            }
        }

        return true;
    }

    /**
     * A direct-action source records a submission with defaults: the page URL if it has none,
     * "GET" as method, and "" as target key when its hint is null. Any recorded submission with a
     * URL and method is then fetched.
     */
    public final boolean handleItemAction(WidgetBase item) {
        if (item instanceof NamedSource && ((NamedSource) item).isDirectAction()) {
            this.submitUrl = StringUtils.defaultIfEmpty(item.getUrl(), this.getUrl());
            this.submitTarget = item.getLabel();
            this.submitMethod = StringUtils.defaultIfEmpty(((NamedSource) item).getMethod(), "GET");
            this.targetKey = StringUtils.nullToEmpty(item.getHint());
            this.submitItem = item;
        }

        // A submission recorded earlier, and still unsent, also takes this path even if the
        // current item is not a direct action.
        if (this.submitItem != null && !StringUtils.isEmpty(this.submitUrl)
                && !StringUtils.isEmpty(this.submitMethod)) {
            MORANGE.instance.console.logLine(this.submitUrl + " " + this.submitMethod);
            this.page.fetchPage(this);
            return true;
        } else {
            return super.handleItemAction(item);
        }
    }

    /**
     * Pending loads are cancelled before the link is handed to the page.
     */
    public final boolean handleLink(WidgetProps link) {
        this.page.cancelPending();
        return this.page.handleActions(this, link, true);
    }

    /**
     * Ignores the hint and connects to the URL for this page on a new thread.
     */
    public final void put(String url, Object hint) {
        (new Thread(new ConnectTask(this.page, url, null))).start();
    }

    /**
     * When the screen is locked, clearing also drops the record-store copy stored under the page
     * URL.
     */
    public final void clear() {
        super.clear();

        if (super.isLocked()) {
            RecordStoreCache.removeData(this.getUrl());
        }
    }

    /**
     * Tries the memory cache first, then the given bytes, or the record store when none are given.
     * It returns null if nothing is found or memory runs out, and the decoded image is cached only
     * when cache is true.
     */
    public static Image loadImage(String url, byte[] imgPack, boolean cache) {
        try {
            Image result;
            if ((result = ImageCache.get(url)) != null) {
                return result;
            } else {
                byte[] packedData = imgPack;
                if (imgPack == null) {
                    packedData = RecordStoreCache.loadData(url);
                }

                if (packedData == null) {
                    return null;
                } else {
                    // the first four bytes of a packed image are a header
                    result = ImageCodec.decode(packedData, 4, packedData.length - 4);
                    if (cache) {
                        ImageCache.put(url, result);
                    }

                    return result;
                }
            }
        } catch (OutOfMemoryError e) {
            MORANGE.logMessage(new StringBuffer().append("DI: ").append(e).toString());
            return null;
        }
    }

    /**
     * Items are matched and updated with busy off, then busy is restored and the page is told it
     * changed. An empty list returns before any of this.
     */
    public final void addImages(Vector rows) {
        if (rows.isEmpty()) {
            return;
        }

        this.setBusy(false);

        // rows hold name/value pairs; an Integer value packs width (high 16 bits) and height (low 16 bits)
        for (int i = 0; i < rows.size(); i += 2) {
            String name = (String) rows.elementAt(i);
            Object value;
            if ((value = rows.elementAt(i + 1)) instanceof Image) {
                setImage(this, this.items, name, (Image) value);
            } else if (value instanceof byte[]) {
                setImage(this, this.items, name, loadImage(name, (byte[]) value, true));
            } else if (value instanceof Integer) {
                int width = ((Integer) value).intValue() >> 16;
                // For example, the value 0x00A00078 gives width 160 and height 120.
                int height = ((Integer) value).intValue() & 65535;
                setImageSize(this, this.items, name, width, height);
            }
        }

        this.setBusy(true);
        this.page.onPageChanged();
    }

    /**
     * Sizes every widget whose resolved imageUrl equals path, recursing into button groups.
     * Secondary URLs are not matched here, and an empty path does nothing.
     */
    private static void setImageSize(WebPageCanvas screen, Vector target, String path, int w, int h) {
        if (target == null || StringUtils.isEmpty(path)) {
            return;
        }
        synchronized (target) {
            // Waits for the screen to be unlocked while holding the list lock, so layout is not
            // changed mid-traversal.
            screen.awaitUnlocked();

            for (int i = 0; i < target.size(); ++i) {
                Object item;
                if ((item = target.elementAt(i)) instanceof ImageWidget) {
                    if (path.equals(screen.resolveUrl(((ImageWidget) item).imageUrl))) {
                        ((ImageWidget) item).setBounds(0, 0, w, h);
                    }
                } else if (item instanceof FormButton) {
                    FormButton button = (FormButton) item;
                    Vector children;
                    if (path.equals(screen.resolveUrl(button.imageUrl))) {
                        button.setWidth((short) w);
                        button.height = (short) h;

                        if ((children = button.extraItems) != null) {
                            setImageSize(screen, children, path, w, h);
                            // The button is activated after its group has been resized.
                            button.onActivate();
                        }
                    }
                }
            }
        }
    }

    /**
     * Assigns the image to each primary and secondary slot whose resolved URL matches. Buttons use
     * a case-sensitive helper, while image widgets call path.equals, so path must not be null.
     */
    private static void setImage(WebPageCanvas screen, Vector target, String path, Image value) {
        if (target == null) {
            return;
        }
        synchronized (target) {
            screen.awaitUnlocked();

            for (int i = 0; i < target.size(); ++i) {
                Object item;
                if ((item = target.elementAt(i)) instanceof FormButton) {
                    FormButton button = (FormButton) item;
                    Vector children;
                    if (StringUtils.equalsCaseSensitive(path, screen.resolveUrl(button.imageUrl))) {
                        button.setPrimaryImage(value);
                    }

                    if (StringUtils.equalsCaseSensitive(path, screen.resolveUrl(button.secondaryImageUrl))) {
                        button.secondaryImage = value;
                    }

                    if ((children = button.extraItems) != null) {
                        // Unlike setImageSize, a button with a group is activated before, and
                        // whatever its URL, the group is searched.
                        button.onActivate();
                        setImage(screen, children, path, value);
                    }
                } else if (item instanceof ImageWidget) {
                    ImageWidget control = (ImageWidget) item;
                    if (path.equals(screen.resolveUrl(((ImageWidget) item).imageUrl))) {
                        control.setPrimaryImage(value);
                    }

                    if (path.equals(screen.resolveUrl(((ImageWidget) item).secondaryImageUrl))) {
                        control.secondaryImage = value;
                    }
                }
            }
        }
    }

    /**
     * The widget goes through the dispatcher, and runDispatched then loads its images from the
     * caches.
     */
    public final void onItemChanged(WidgetBase item) {
        WebPageCanvas.actionHandler.dispatch(this, item);
    }

    // already cached images need no fetching
    private static String nullIfBlank(String key) {
        if (ImageCache.contains(key)) {
            return null;
        } else {
            return key;
        }

    }

    /**
     * Collects ListEntry requests for images not yet cached: the primary with the widget's size,
     * the secondary with 0x0. Buttons with imageChanged and resolved image widgets are skipped,
     * and names are de-duplicated against output.
     */
    private static void collectResources(WebPageCanvas screen, Vector target, Vector output) {
        if (target == null) {
            return;
        }
        synchronized (target) {
            for (int i = 0; i < target.size(); i++) {
                WidgetBase item;
                ListEntry[] options = WebPageCanvas.emptyItems;
                if ((item = (WidgetBase) target.elementAt(i)) instanceof FormButton && !((FormButton) item).imageChanged) {
                    FormButton button = (FormButton) item;
                    options = new ListEntry[]{
                            new ListEntry(nullIfBlank(screen.resolveUrl(button.imageUrl)), button.width, button.height),
                            new ListEntry(nullIfBlank(screen.resolveUrl(button.secondaryImageUrl)), 0, 0)};
                } else if (item instanceof ImageWidget && !((ImageWidget) item).resolved) {
                    ImageWidget control = (ImageWidget) item;
                    options = new ListEntry[]{
                            new ListEntry(nullIfBlank(screen.resolveUrl(control.imageUrl)), control.width, control.height),
                            new ListEntry(nullIfBlank(screen.resolveUrl(control.secondaryImageUrl)), 0, 0)};
                }

                for (int j = 0; j < options.length; j++) {
                    if (StringUtils.isEmpty(options[j].name)) {
                        continue;
                    }

                    if (!ListEntry.containsName(output, options[j].name)) {
                        output.addElement(options[j]);
                    }
                }

                // Button groups are searched even when the button itself was skipped.
                if (item instanceof FormButton) {
                    collectResources(screen, ((FormButton) item).extraItems, output);
                }
            }
        }
    }

    public final void collectImageNames(Vector names) {
        collectResources(this, this.items, names);
    }

    /**
     * collectMissing fills matches with name/image pairs from the caches and misses with unfound
     * names, and the page's RecordCache then fills in what it can. It returns true only when every
     * miss was resolved; for example, 3 misses with 2 found gives false.
     */
    public final boolean loadResources() {
        Vector matches = new Vector();
        Vector misses = new Vector();
        collectMissing(this.items, matches, misses);
        RecordCache.forName(this.getUrl()).readRecords(misses, matches);
        int index = misses.size();

        for (int i = 0; i < misses.size(); ++i) {
            if (matches.contains(misses.elementAt(i))) {
                --index;
            }
        }

        this.addImages(matches);
        if (index == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only empty slots (null or the empty placeholder) with a name not already matched are looked
     * up. A hit appends name then image, keeping the pairs addImages expects.
     */
    private void collectMissing(Vector target, Vector matches, Vector misses) {
        if (target == null) {
            return;
        }

        synchronized (target) {
            for (int i = 0; i < target.size(); ++i) {
                WidgetBase item;
                String[] names = new String[0];
                Image[] values = new Image[0];
                if ((item = (WidgetBase) target.elementAt(i)) instanceof FormButton) {
                    FormButton button = (FormButton) item;
                    names = new String[]{this.resolveUrl(button.imageUrl), this.resolveUrl(
                            button.secondaryImageUrl)};
                    values = new Image[]{button.getPrimaryImage(),
                            button.getSecondaryImage()};
                } else if (item instanceof ImageWidget) {
                    ImageWidget control = (ImageWidget) item;
                    names = new String[]{this.resolveUrl(control.imageUrl), this.resolveUrl(
                            control.secondaryImageUrl)};
                    values = new Image[]{control.primaryImage, control.secondaryImage};
                }

                for (int j = 0; j < names.length; j++) {
                    if ((values[j] == null || values[j] == Icons.emptyImage)
                            && !StringUtils.isEmpty(names[j]) && !matches.contains(names[j])) {
                        Image image;
                        if ((image = loadImage(names[j], null, true)) == null) {
                            // Each missing name is listed once, even if several widgets share it.
                            if (!misses.contains(names[j])) {
                                misses.addElement(names[j]);
                            }
                        } else {
                            matches.addElement(names[j]);
                            matches.addElement(image);
                        }
                    }
                }

                if (item instanceof FormButton) {
                    this.collectMissing(((FormButton) item).extraItems, matches, misses);
                }
            }
        }
    }

    /**
     * A widget is sent when its hint contains targetKey and it is either the submitting source or
     * not a NamedSource. Other sources are left out, so only the one pressed contributes.
     */
    private boolean matchesTarget(WidgetBase item) {
        return StringUtils.nullToEmpty(item.getHint()).indexOf(targetKey) >= 0
                && (item == submitItem
                || !(item instanceof NamedSource));
    }

    /**
     * Produces caption=value pairs, UTF-8 URL-encoded, joined by '&', for example "q=a+b&n=1".
     */
    public final void appendFormData(StringBuffer buffer) {
        this.appendFields(this.items, buffer);
    }

    private void appendFields(Vector source, StringBuffer buffer) {
        synchronized (source) {
            int start = buffer.length();
            for (int i = 0; i < source.size(); ++i) {
                WidgetBase item;
                if (this.matchesTarget(item = (WidgetBase) source.elementAt(i))) {
                    StringUtils.urlEncodeTo(item.getCaption(), "UTF-8", buffer);
                    buffer.append("=");
                    StringUtils.urlEncodeTo(item.getValue(), "UTF-8", buffer);
                    buffer.append("&");
                }
            }

            // start marks where this call began, so only its own trailing '&' is removed and
            // existing buffer content is kept.
            if (buffer.length() > start) {
                buffer.deleteCharAt(buffer.length() - 1); // the last "&"
            }
        }
    }

    /**
     * The binary counterpart of appendFields: each matching widget writes its own serialisation.
     */
    private void writeFields(Vector source, OutputStream output) throws IOException {
        synchronized (source) {
            for (int i = 0; i < source.size(); ++i) {
                if (this.matchesTarget((WidgetBase) source.elementAt(i))) {
                    ((WidgetBase) source.elementAt(i)).writeTo(output);
                }
            }
        }
    }

    /**
     * Writes the resolved URL and method, a count of tagged fields, the tags, then one body. The
     * count is 6, or 7 with a title, matching tags 4, 80, 81, 85, 86 and 87 plus the optional 9.
     */
    public final void writeRequest(OutputStream formData) throws IOException {
        String formUrl = this.resolveUrl(this.submitUrl);
        MORANGE.instance.console.logLine(new StringBuffer().append("Submit: ").append(formUrl).toString());
        ArrayUtil.writeBytes(formData, StringUtils.encodeUtf8(formUrl));
        ArrayUtil.writeBytes(formData, StringUtils.encodeUtf8(this.submitMethod));
        // These are cleared early, but submitItem and targetKey stay set until the body is
        // written, because matchesTarget still reads them.
        this.submitTarget = null;
        this.submitMethod = null;
        this.submitUrl = null;
        // number of tagged fields that follow
        formData.write((StringUtils.isEmpty(this.titleText) ? 0 : 1) + 6);

        if (!StringUtils.isEmpty(this.titleText)) {
            formData.write(9);
            ArrayUtil.writeBytes(formData, StringUtils.encodeUtf8(this.titleText));
        }

        formData.write(4);
        ArrayUtil.writeBytes(formData, StringUtils.encodeUtf8(this.getUrl()));
        formData.write(80);
        // Tag 80 carries four fifths of the viewport width; a 240-pixel width sends 192.
        ArrayUtil.writeBytes(formData, ArrayUtil.shortBytes((short) (4 * ItemListScreen.getViewportWidth() / 5)));
        formData.write(81);
        // Sends one byte: the quality code chosen by the current imageQuality index.
        ArrayUtil.writeBytes(formData, new byte[]{BrowserScreen.qualityCodes[BrowserScreen.imageQuality]});
        formData.write(85);
        ArrayUtil.writeBytes(formData, ArrayUtil.shortBytes((short) ItemListScreen.getViewportWidth()));
        formData.write(86);
        ArrayUtil.writeBytes(formData, StringUtils.encodeUtf8(MORANGE.instance.platformInfo));
        formData.write(87);
        ArrayUtil.writeBytes(formData, ArrayUtil.shortBytes((short) ItemListScreen.getViewportHeight()));

        // Only one body is written: the pending form first, then the form fields when there is no
        // complete binary payload, and otherwise the binary payload.
        if (this.pendingForm != null) {
            this.pendingForm.writeTo(formData);
            this.pendingForm = null;
        } else if (this.binaryData == null || StringUtils.isEmpty(this.binaryName)) {
            this.writeFields(this.items, formData);
        } else {
            ArrayUtil.writeBytes(formData, StringUtils.encodeUtf8(new StringBuffer().append("mobinary:").append(this.binaryName).toString()));
            ArrayUtil.writeBytes(formData, this.binaryData);
            this.binaryData = null;
            this.binaryName = null;
        }
        this.submitItem = null;
    }

    /**
     * Falls back to the logo when the page has no icon or only the empty placeholder.
     */
    public final Image getTabIcon() {
        if (this.icon != null && this.icon != Icons.emptyImage) {
            return this.icon;
        } else {
            return WebIcons.get(WebIcons.iconLogo);
        }
    }

    private static Image getBadgeImage() {
        return null;

    }

    /**
     * The tab strip shows only for inactive pages, and only while the shared flag is on.
     */
    public final boolean isSplitView() {
        return !this.page.isActive && splitEnabled;
    }

    /**
     * Hit-tests the tab strip, and a touch on another tab's icon dispatches a switch to it. It
     * does nothing outside split view.
     */
    private void handlePress(int x, int y) {
        PageView switchedTab = findTabAt(null, x, y);
        if (!isSplitView() || switchedTab == this.page || switchedTab == null) {
            return;
        }
        actionHandler.dispatch(this, switchedTab);
    }

    /**
     * The tab strip is tested first, then the parent frame's tab bar, which consumes the tap when
     * it handles it, and only then the list.
     */
    public final void onTap(int x, int y) {
        this.handlePress(x, y);
        TabBar frame;
        if ((frame = this.page.parentFrame) != null && frame.onClick(x, y)) {
            return;
        }

        super.onTap(x, y);
    }

    /**
     * Drags are hit-tested against the strip too, so sliding over an icon switches to that tab.
     */
    public final void onDragMove(int x, int y) {
        this.handlePress(x, y);
        super.onDragMove(x, y);
    }

    public final void onDragEnd(int x, int y) {
        super.onDragEnd(x, y);
    }

    /**
     * Moves by the given offset from the current tab and wraps at both ends. With 3 tabs, -1 from
     * index 0 gives 2 and +1 from index 2 gives 0. It returns false with fewer than two tabs.
     */
    private boolean switchTab(int index) {
        Vector allTabs = BrowserScreen.getInstance().visibleTabs;
        Vector lockHandle = allTabs;
        synchronized (allTabs) {
            if ((index += lockHandle.indexOf(this.page)) < 0) {
                index = lockHandle.size() - 1;
            }

            if (index >= lockHandle.size()) {
                index = 0;
            }

            if (lockHandle != null && lockHandle.size() > 1) {
                actionHandler.dispatch(this, lockHandle.elementAt(index));
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Key 0 on an inactive page flips split view for every tab and redraws.
     */
    public final boolean handleKey(int keyCode) {
        // key 0 toggles the tab strip
        if (keyCode == Canvas.KEY_NUM0 && !this.page.isActive) {
            splitEnabled = !splitEnabled;
            this.refreshDisplay();
            return true;
        } else {
            // In split view, left and right switch tabs; otherwise a parent frame gets the first
            // chance to navigate. Unhandled keys fall through to the list.
            int action = this.keyToAction(keyCode);
            if (this.isSplitView()) {
                if (action == Canvas.LEFT) {
                    if (this.switchTab(-1)) {
                        return true;
                    }
                } else if (action == Canvas.RIGHT && this.switchTab(1)) {
                    return true;
                }
            } else if (this.page.parentFrame != null
                    && this.page.parentFrame.navigate(action)) {
                return true;
            }

            return super.handleKey(keyCode);
        }
    }

    /**
     * While suppressOptions is set, no layout progress is reported.
     */
    public final int getLayoutProgress() {
        return !this.suppressOptions ? super.getLayoutProgress()
                : 0;
    }

    /**
     * Draws a progress bar above the footer with a 0xCCCCCC rule on top, then the loading text
     * centred on it.
     */
    private void paintItems(Graphics cg) {
        int barY = screenHeight - fontHeight - Screen.display.getFooterHeight();
        cg.setColor(13421772);
        cg.drawLine(0, barY - 1, screenWidth, barY - 1);
        // Any progress other than 90 draws the bar. At 90, the inherited progress painter is tried
        // first, and the bar is drawn only if that returns false.
        boolean isConnecting = this.page.progress != 90;

        if (!isConnecting) {
            isConnecting = !super.paintProgress(cg);
        }

        if (isConnecting) {
            int pad = cg.getClipWidth() / 2;
            // The length scales so that 90 fills half the clip width: with a 240-pixel clip,
            // progress 45 draws 60 pixels.
            ItemListScreen.paintProgressBar(cg, 0, screenWidth, this.page.progress * pad / 90);
        }

        cg.setColor(16777215);
        String text = loadingText;
        cg.setFont(screenFont);
        cg.drawString(text,
                (cg.getClipWidth() - screenFont.stringWidth(text)) / 2,
                barY, 0);
    }

    /**
     * Layers, bottom to top: the list, the loading bar for a loading inactive page, the new-tab
     * icon, the empty-page message, then the tab strip.
     */
    public final void paintContent(Graphics cg) {
        super.paintContent(cg);
        if (this.page != null && !this.page.isActive && this.page.isLoading()) {
            this.paintItems(cg);
        }

        if (loadingShown) {
            Image icon = WebIcons.get(WebIcons.iconNewTab);
            cg.drawImage(icon,
                    (cg.getClipWidth() - icon.getWidth()) / 2,
                    (cg.getClipHeight() - icon.getHeight()) / 2, 0);
        }

        if (this.page.isActive && this.items.isEmpty() && this.page.isLoading()) {
            cg.setFont(Icons.smallFont);
            cg.setColor(13421772);

            // An indirect page with connection state 0 tells the user to press Back instead of
            // showing the loading text.
            String msg = !this.page.direct
                    && MORANGE.instance.connectionManager.state == 0
                    ? Strings.get("Please click on \"Back\".")
                    : loadingText;

            cg.drawString(msg,
                    (WebPageCanvas.screenWidth - cg.getFont().stringWidth(msg)) / 2,
                    (screenHeight - LoadingAnimator.getFrameHeight()) / 2
                            + LoadingAnimator.getFrameHeight() + 2, 0);
        }

        // findTabAt with a Graphics and (-1,-1) only draws the strip, since no icon contains that
        // point.
        if (this.isSplitView()) {
            this.findTabAt(cg, -1, -1);
        }
    }

    /**
     * Inactive pages are always painted on white.
     */
    public final int getBackgroundColor() {
        return this.page.isActive ? super.getBackgroundColor() : 0xFFFFFF;
    }

    /**
     * Wrap-around is on in split view with several tabs, or whenever the page has a parent frame.
     */
    public final boolean isWrapAround() {
        return this.isSplitView() && BrowserScreen.getInstance().visibleTabs.size() > 1 || this.page.parentFrame != null;
    }

    /**
     * Tab work moves this page's tab to the target. Widget work loads the widget's two image URLs
     * from the caches and applies the hits through addImages.
     */
    public final void runDispatched(ActionDispatcher dispatcher, Object data) {
        if (dispatcher == actionHandler) {
            if (data instanceof PageView) {
                BrowserScreen.getInstance().moveTab(this.page, (PageView) data);
            } else if (data instanceof WidgetBase) {
                String[] keys = new String[2];
                if (data instanceof ImageWidget) {
                    keys[0] = ((ImageWidget) data).imageUrl;
                    keys[1] = ((ImageWidget) data).secondaryImageUrl;
                } else if (data instanceof FormButton) {
                    keys[0] = ((FormButton) data).imageUrl;
                    keys[1] = ((FormButton) data).secondaryImageUrl;
                }

                Vector found = new Vector();

                for (int i = 0; i < keys.length; i++) {
                    Image entry;
                    if ((entry = loadImage(this.resolveUrl(keys[i]), null, true)) != null) {
                        found.addElement(this.resolveUrl(keys[i]));
                        found.addElement(entry);
                    }
                }

                this.addImages(found);
            }
        } else {
            super.runDispatched(dispatcher, data);
        }
    }

    /**
     * Lays out one icon per tab and returns the tab whose icon contains (x, y), drawing the icons
     * too when cg is given. Slot size comes from this page's icon.
     */
    private PageView findTabAt(Graphics cg, int x, int y) {
        Vector allTabs = BrowserScreen.getInstance().visibleTabs;
        Vector lockHandle = allTabs;
        synchronized (allTabs) {
            if (lockHandle == null || lockHandle.size() <= 1) {
                return null;
            }

            int tabCount;
            if ((tabCount = lockHandle.size()) <= 1) {
                return null;
            } else {
                int main = lockHandle.indexOf(this.page);
                int viewW = WebPageCanvas.screenWidth;
                int viewH = screenHeight;
                Image icon = this.getTabIcon();
                int iconW = icon.getWidth();
                int iconH = icon.getHeight();
                // Centres the strip, then shifts it so the current tab's icon lies at least 2
                // pixels inside each edge. For example, 20 tabs of 16 pixels on a 240-pixel screen
                // give offsetX -60; if index 0 is current it moves to 2.
                int offsetX = (viewW - (iconW + 2) * tabCount) / 2;
                int offsetY = viewH - iconH - Screen.display.getFooterHeight() - 2;
                int curX;
                if ((curX = offsetX + main * (iconW + 2)) < 2) {
                    offsetX += 2 - curX;
                }

                if (curX > viewW - 2 - iconW) {
                    offsetX -= curX - (viewW - 2 - iconW);
                }

                PageView active = null;

                for (int i = 0; i < tabCount; i++) {
                    PageView page;
                    Image image = (page = (PageView) lockHandle.elementAt(i)).activePage
                            .getTabIcon();
                    // While drawing, the graphics translation is subtracted, so the strip is
                    // placed in screen coordinates.
                    int rectX = offsetX + i * (iconW + 2) - (cg == null ? 0 : cg.getTranslateX());
                    if (ArrayUtil.contains(x, y, rectX, offsetY, iconW, iconH)) {
                        active = page;
                    }

                    if (cg != null) {
                        cg.drawImage(image, rectX, offsetY, 0);
                        Image badge;
                        if ((badge = getBadgeImage()) != null
                                && badge != Icons.placeholder
                                && badge != Icons.placeholder
                                && badge != Icons.emptyImage) {
                            cg.drawImage(badge,
                                    rectX + image.getWidth() - badge.getWidth(),
                                    offsetY + image.getHeight() - badge.getHeight(), 0);
                        }

                        // A focus-coloured border one pixel outside the icon marks the current
                        // tab.
                        if (i == main) {
                            cg.setColor(Colors.focusBorder);
                            cg.drawRect(rectX - 1, offsetY - 1, iconW + 1, iconH + 1);
                        }
                    }
                }

                return active;
            }
        }
    }

    /**
     * A home container labels the right soft key "Apps" while connected (state 1) unless apps are
     * off, else "Hide" if enabled, else a blank. Other pages show the pending action's value, if
     * any.
     */
    public final String getFooter() {
        if (isHomeContainer) {
            if (!MORANGE.instance.noApps && MORANGE.instance.connectionManager.state == 1) {
                return "Apps";
            } else if (MORANGE.instance.enableHide) {
                return "Hide";
            } else {
                return " ";
            }
        } else if (pendingAction != null) {
            return pendingAction.getValue();
        } else {
            return null;
        }
    }

    /**
     * Carries out the same choice that getFooter labels. It returns true for a home container even
     * when neither action is enabled.
     */
    public final boolean isInteractive() {
        if (isHomeContainer) {
            if (!MORANGE.instance.noApps && MORANGE.instance.connectionManager.state == 1) {
                super.openLink("moapp:mohomepage:ShowApps");
            } else if (MORANGE.instance.enableHide) {
                MORANGE.instance.pauseApp();
            }
            return true;
        } else if (pendingAction != null) {
            pendingAction.notifyParent();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The parent frame's tab bar is drawn over the content when there is one.
     */
    public final void paintOverlay(Graphics cg) {
        TabBar frame;
        if ((frame = this.page.parentFrame) != null) {
            frame.paint(cg);
        }

    }

    /**
     * A home container is marked inactive, which stops onResume from marking it for reload, and
     * gets a smooth scroller. A null command list or listener keeps the current one.
     */
    public final void setup(Vector commands, CommandListener listener, boolean homeContainer) {
        this.isHomeContainer = homeContainer;
        this.active = !homeContainer;

        if (commands != null) {
            super.menuCommands = commands;
        }

        if (listener != null) {
            this.setCommandListener(listener);
        }

        if (homeContainer) {
            this.slideAnimator = new SmoothScroller(this);
        } else {
            this.slideAnimator = null;
        }

    }

    /**
     * Empty URLs are ignored; otherwise the URL is stored and also registered with the owning
     * page.
     */
    public final void setHref(String url) {
        if (StringUtils.isEmpty(url)) {
            return;
        }

        super.setHref(url);
        PageView page;
        if ((page = this.page) != null) {
            page.addKey(url);
        }

    }
}
