/*
 * Runs one browser view: the page canvas it shows, its back and forward history stacks, and the
 * requests that fill its pages. Pages come from the record-store cache, straight over HTTP through
 * DirectMode, or through BrowserScreen.sendRequest. loadUrlInternal picks a canvas and tries
 * loadFromCache. Failing that, it calls loadResource, which stamps a generated request key on the
 * canvas, parks the canvas in loadingPage and records the key in currentUrl (moved to backUrl or
 * forwardUrl for inactive views). When data for that key arrives, onDataReceived renders and
 * caches it, chooses the slide direction by matching the key, and clears the loading state through
 * finishLoading. handleActions runs link scripts line by line and holds back page loads until the
 * script ends, while a class-wide timer advances progress for every view in activeViews.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * Serves as a Checkable through isChecked and as a DispatchListener through runDispatched, which
 * reacts to pages sent through cacheNotifier.
 */
public final class PageView implements Checkable, DispatchListener {
    /**
     * Maps a cache URL to an Integer expiry in epoch seconds: the current seconds plus the page's
     * ordinal. loadFromCache treats a value below the current seconds as stale. It is static, so
     * all views share it.
     */
    public static Hashtable expiries = new Hashtable();
    /**
     * Maps each request key from loadResource to the URL it asked for. onDataReceived removes the
     * entry and uses that URL as the cache key.
     */
    private static Hashtable urlsByKey = new Hashtable();
    /**
     * Maps the URL a page ended up at to the URL that was requested, only when the two differ.
     * loadFromCache looks the link up here first, so a later visit to the final URL reads the
     * entry stored under the requested one.
     */
    private static Hashtable redirects = new Hashtable();
    /**
     * Shared by all views: registerPage dispatches pages through it, and runDispatched ignores
     * dispatches from any other dispatcher.
     */
    private static final ActionDispatcher cacheNotifier = new ActionDispatcher();

    /**
     * Receives the shown page as a PageHistoryEntry when a move uses direction 1; navigateBack
     * pops it.
     */
    public Stack backStack = new Stack();
    /**
     * Receives the shown page when a move uses direction 2; goForward pops it.
     */
    public Stack forwardStack = new Stack();
    public Screen rootFrame;
    /**
     * backUrl, forwardUrl and currentUrl hold request keys from ArrayUtil.generateId, not
     * addresses. onDataReceived compares an arriving key with them to slide with direction 1, 2 or
     * 0, and cancelPending sets all three to null.
     */
    public String backUrl;
    public String forwardUrl;
    public String currentUrl;
    /**
     * The canvas that history, scroll saving and reloads act on. onDataReceived replaces it with
     * the canvas that received the data.
     */
    public WebPageCanvas activePage;
    /**
     * scrollPosition and selectedIndex hold the saved offset and selection that reloadCurrent
     * passes on. -1 marks no selection, and a cache load resets them to 0 and -1.
     */
    public int scrollPosition;
    public int selectedIndex;
    /**
     * Canvas waiting on a page request. onDataReceived ignores data for any other canvas.
     */
    public WebPageCanvas loadingPage;
    /**
     * Canvas waiting on the image batch started by downloadFile, stored through setLoadingPage's
     * showPending flag.
     */
    public WebPageCanvas pendingPage;
    /**
     * Set to 0 when a load starts, raised once a second by the static timer up to 90, and set to
     * 90 by finishLoading.
     */
    public int progress;
    /**
     * While true, loadResource and fetchPage return null and the image, audio and download fetches
     * send nothing. setStopped also passes it down to child frames.
     */
    public boolean stopped = false;
    /**
     * Gates registerCheckable: when false, nothing is added to LoadingAnimator.
     */
    public boolean canNotify = true;
    /**
     * Chooses between the LoadingAnimator and the display's busy flag for load feedback. It also
     * decides whether expiries are set and history pruned, and whether pages go to the history
     * list.
     */
    public boolean isActive;
    /**
     * Rewritten by every loadResource call that sends a request; cancelPending, fetchPage,
     * fetchImage, fetchAudio and downloadFile branch on it.
     */
    public boolean direct;
    /**
     * Passed unchanged as the last argument of every sendRequest call.
     */
    public boolean enabled = true;
    public DataHandler listener;
    /**
     * While non-null, createPage returns this canvas instead of building a new one.
     */
    public WebPageCanvas newPage;
    /**
     * Views with a load in flight, added by setLoadingPage and removed by finishLoading; every
     * access locks the Vector itself.
     */
    public static Vector activeViews = new Vector();
    /**
     * The TabBar that holds this view as a child frame, or null. switchTo uses slide 0 for frames,
     * and returnToRoot detaches it.
     */
    public TabBar parentFrame;
    public String title;
    /**
     * Push-notification keys this view listens on; addKey fills it, and closeView empties it and
     * unregisters each key.
     */
    public Vector pendingKeys = new Vector();
    private Vector commands;
    private CommandListener commandListener;
    public boolean showCommands = false;
    /**
     * pageLock guards cancelPending, contentLock serialises cache loads, stateLock guards
     * finishLoading and listenerLock guards the listener field.
     */
    private Object pageLock = new Object();
    private Object contentLock = new Object();
    private Object stateLock = new Object();
    private final Object listenerLock = new Object();
    /**
     * True while handleActions runs a script. An active view then stores loadResource arguments in
     * the four fields below instead of sending.
     */
    private boolean collecting = false;
    /**
     * Holds the deferred URL; handleActions sends it once the script ends, so only the last load a
     * script asks for is kept.
     */
    private String pendingData = null;
    private String pendingReferer = null;
    private boolean pendingCache = false;
    private WebPageCanvas pendingPageRef = null;

	// Advances the progress of every loading view once a second.
	static {
	    TimerTask progressTask = new TimerTask() {
	        public final void run() {
	            synchronized (PageView.activeViews) {
	                for (int i = 0; i < PageView.activeViews.size(); i++) {
	                    PageView page;
	                    (page = (PageView) PageView.activeViews.elementAt(i)).progress = Math.min(90, page.progress + 1);
	                }
	            }
	        }
	    };
	    // First run immediately, then every 1000 ms, on the application's shared clockTimer.
	    MORANGE.instance.clockTimer.schedule(progressTask, 0L, 1000L);
	}
	
	/**
	 * Records the screen shown at creation as rootFrame, the target of returnToRoot.
	 */
	public PageView() {
	    this.rootFrame = Screen.display.currentScreen;
	    // A page canvas belonging to an inactive view is not used as the root; the browser screen
	    // is used instead.
	    if (this.rootFrame instanceof WebPageCanvas && !((WebPageCanvas)this.rootFrame).page.isActive) {
	        this.rootFrame = BrowserScreen.getInstance();
	    }
	
	    // commands and commandListener are still null here, so the first canvas gets no commands
	    // until setCommands runs.
	    this.activePage = createPage();
	    this.scrollPosition = 0;
	    this.selectedIndex = -1;
	    this.isActive = BrowserScreen.tabsActiveByDefault;
	    this.direct = false;
	}
	
	/**
	 * Adds the item to the LoadingAnimator only when canNotify is set.
	 */
	private void registerCheckable(Checkable checkable) {
	    if (canNotify) {
	        LoadingAnimator.addPending(checkable);
	    }
	}
	
	/**
	 * True only when a page canvas is on screen and this view is direct, DirectMode is on, or the
	 * connection reports ready.
	 */
	public final boolean isChecked() {
	    if (Screen.display.currentScreen instanceof WebPageCanvas && (direct || DirectMode.isDirect() || MORANGE.instance.isConnectionReady())) {
	        return true;
	    } else {
	        return false;
	    }
	}
	
	public static PageView createTab(boolean switchToNew, boolean inBackground) {
	    return BrowserScreen.getInstance().newTab(switchToNew, inBackground);
	}
	
	/**
	 * A view whose page has no URL takes the title as its URL. syncChildFrames relies on this by
	 * passing the frame URL, so its next reloadCurrent fetches that frame.
	 */
	public final void setTitle(String pageTitle) {
	    this.title = pageTitle;
	    if (StringUtils.isEmpty(this.activePage.getUrl())) {
	        this.activePage.setUrl(pageTitle);
	    }
	}
	
	/**
	 * Applies the flag to this view, then recursively to every child-frame tab of the active
	 * page's TabBar.
	 */
	public final void setStopped(boolean nowStopped) {
	    this.stopped = nowStopped;
	
	    TabBar frameBar;
	    if ((frameBar = this.activePage.getLeadingItem()) != null) {
	        synchronized (frameBar.tabs) {
	            for (int tabIndex = 0; tabIndex < frameBar.tabs.size(); tabIndex++) {
	                ((PageView) frameBar.tabs.elementAt(tabIndex)).setStopped(nowStopped);
	            }

	        }
	    }
	}
	
	/**
	 * Kept in fields as well so that createPage can give the same commands to canvases built
	 * later.
	 */
	public final void setCommands(Vector commands, CommandListener listener, boolean showsCommands) {
	    this.commands = commands;
	    this.commandListener = listener;
	    this.showCommands = showsCommands;
	    this.activePage.setup(commands, listener, showsCommands);
	}
	
	/**
	 * A null argument only clears newPage; the active canvas is kept.
	 */
	public final void setPendingPage(WebPageCanvas newPage) {
	    this.newPage = newPage;
	    if (newPage != null) {
	        this.activePage = newPage;
	    }
	}
	
	/**
	 * Skipped while a page request is in flight, because loadUrl would cancel it. Direction 0
	 * reuses activePage, so the saved scroll and selection are restored.
	 */
	public final void reloadCurrent() {
	    if (!this.hasLoadingPage()) {
	        this.loadUrl((String) null, this.activePage.getUrl(), 0, this.scrollPosition, (String) null, this.selectedIndex);
	    }
	}
	
	/**
	 * Counts both slots, whereas hasLoadingPage looks only at page requests and ignores image
	 * batches.
	 */
	public final boolean isLoading() {
	    return this.loadingPage != null || this.pendingPage != null;
	}
	
	private boolean hasLoadingPage() {
	    return this.loadingPage != null;
	}
	
	/**
	 * Each new canvas gets the stored commands, listener and visibility flag; a pinned newPage is
	 * set up again and returned.
	 */
	public final WebPageCanvas createPage() {
	   WebPageCanvas page;
	    (page = this.newPage == null ? new WebPageCanvas(this) : this.newPage).setup(commands, commandListener, showCommands);
	    return page;
	}
	
	/**
	 * Shows the active canvas with the given slide, reloads it, then removes notifications filed
	 * under this view's push keys.
	 */
	public final void navigate(int direction) {
	    Screen.display.navigateTo(activePage, direction);
	    reloadCurrent();
	    synchronized (pendingKeys) {
	        for (int i = 0; i < pendingKeys.size(); i++) {
	            PushNotifications.getInstance().removeById((String) pendingKeys.elementAt(i));
	        }
	    }
	}
	
	public final void goBack() {
	    navigate(1);
	}
	
	/**
	 * Keeps BrowserScreen's visibleTabs in step with the flag: added once when activated, removed
	 * when deactivated.
	 */
	public final void setActive(boolean active) {
	    this.isActive = active;
	
	    Vector visible = BrowserScreen.getInstance().visibleTabs;
	    Vector vector = visible;
	    synchronized (visible) {
	        if (active && !vector.contains(this)) {
	            vector.addElement(this);
	        }
	
	        if (!active) {
	            vector.removeElement(this);
	        }
	
	    }
	}
	
	/**
	 * A non-null listener pins the active canvas through setPendingPage, so later createPage calls
	 * return it instead of a fresh canvas.
	 */
	public final void setListener(DataHandler listener) {
	    synchronized (this.listenerLock) {
	        this.listener = listener;
	        if (listener != null) {
	            this.setPendingPage(this.activePage);
	        }
	    }
	}
	
	/**
	 * Pushes nothing and returns null for a null page or one with an empty URL. The entry's third
	 * slot holds the page's hint, which navigateBack and goForward later pass on as the referer.
	 */
	private static PageHistoryEntry pushHistory(Stack stack, WebPageCanvas page, int scroll, int focus) {
	    if (page != null && !StringUtils.isEmpty(page.getUrl())) {
	        PageHistoryEntry historyEntry = new PageHistoryEntry(page.getUrl(), scroll, ((ItemListScreen) page).hint, focus);
	        stack.push(historyEntry);
	        return historyEntry;
	    } else {
	        return null;
	    }
	}
	
	/**
	 * Stack.pop throws EmptyStackException on an empty stack; navigateBack and goForward test for
	 * emptiness before calling.
	 */
	private static Object popHistory(Stack stack) {
	    return stack.pop();
	}
	
	/**
	 * Acts only when the canvas has items: it saves offset and selection, then clears the canvas.
	 * On an empty canvas the previously saved values stay.
	 */
	public final void saveScrollState() {
	   WebPageCanvas shownPage;
	    if ((shownPage = this.activePage) != null && !((ItemListScreen) shownPage).items.isEmpty()) {
	        this.scrollPosition = ((ItemListScreen) shownPage).scrollOffset;
	        this.selectedIndex = ((ItemListScreen) shownPage).selectedIndex;
	        shownPage.clear();
	    }
	}
	
	/**
	 * Walks both the page slot and the image-batch slot under pageLock.
	 */
	public final void cancelPending() {
	    synchronized (this.pageLock) {
	        WebPageCanvas[] pages = {this.loadingPage, this.pendingPage};
	        for (int i = 0; i < pages.length; i++) {
	            WebPageCanvas loadPage;
	            String requestKey;
	            // Only slots whose canvas still carries a request key are cancelled, since
	            // finishLoading sets the key to null.
	            if ((loadPage = pages[i]) != null && !StringUtils.isEmpty(requestKey = loadPage.requestKey)) {
	                // Lifts the suppression set by downloadFile so runDispatched can start image
	                // loading for this canvas again.
	                loadPage.suppressOptions = false;
	                if (this.direct) {
	                    DirectMode.cancelRequest(requestKey);
	                } else {
	                    // In proxy mode the request is dropped from the connection manager and the
	                    // pending-tab map; a type 3 request carrying the key then goes out unless
	                    // the view is stopped.
	                    MORANGE.instance.connectionManager.removeAttribute(requestKey);
	                    BrowserScreen.getInstance().removePendingTab(requestKey);
	                    Vector requestArgs;
	                    (requestArgs = new Vector()).addElement(requestKey);
	                    this.currentUrl = this.backUrl = this.forwardUrl = null;
	                    if (!this.stopped) {
	                        BrowserScreen.getInstance();
	                        BrowserScreen.sendRequest((String) null, (byte) 3, requestArgs, (String) null, 0, null, this.enabled);
	                    }
	                }

	                // Empties the slot, so loadUrlInternal's later check that loadingPage is null
	                // passes.
	                this.finishLoading(loadPage);
	                this.currentUrl = this.backUrl = this.forwardUrl = null;
	            }
	        }
	    }
	}
	
	/**
	 * Passes -1 for scroll and focus, so the new page keeps no saved position.
	 */
	public final void load(String targetName, String linkUrl, int loadDirection, String refererUrl) {
	    this.loadUrl(targetName, linkUrl, loadDirection, -1, refererUrl, -1);
	}
	
	/**
	 * Does nothing when the canvas is already shown; child frames always slide with 0.
	 */
	private void switchTo( WebPageCanvas targetPage, int slideDirection) {
	    if (Screen.display.currentScreen != targetPage) {
	        Screen.display.navigateTo(targetPage, this.parentFrame == null ? slideDirection : 0);
	    }

	}
	
	/**
	 * Direction 2 pushes the active page, with its live offset and selection, onto forwardStack;
	 * direction 1 pushes it onto backStack; 0 pushes nothing.
	 */
	private void restoreHistory(int direction) {
	    if (direction == 2) {
	        pushHistory(this.forwardStack, this.activePage, ((ItemListScreen) this.activePage).scrollOffset, ((ItemListScreen) this.activePage).selectedIndex);
	    } else if (direction == 1) {
	        pushHistory(this.backStack, this.activePage, ((ItemListScreen) this.activePage).scrollOffset, ((ItemListScreen) this.activePage).selectedIndex);
	    }
	}
	
	/**
	 * contentLock keeps two cache loads from rendering into canvases at the same time.
	 */
	public final boolean loadWithLock(WebPageCanvas page, String targetName, String linkUrl, int direction, int scroll, int focus, String refererUrl, boolean noFetch) {
		boolean loaded;
		synchronized (contentLock) {
			loaded = loadFromCache(page, targetName, linkUrl, direction, scroll, focus, refererUrl, noFetch);
		}
		return loaded;
	}
	
	/**
	 * Returns false only when nothing is cached and targetName differs from the active page's
	 * name; the caller then fetches itself. Every other path renders, starts a fetch unless
	 * noFetch is set, and returns true.
	 */
	private boolean loadFromCache(WebPageCanvas a, String targetName, String linkUrl, int direction, int scroll, int focus, String refererUrl, boolean noFetch) {
		boolean doneLoading = true;
		boolean cacheHit = false;
		String cacheUrl = linkUrl;
		// The link is swapped for the URL it was stored under, taken from redirects. For example,
		// a request for a that ended at b left redirects[b] = a, so loading b reads a's entry.
		if (!StringUtils.isEmpty(linkUrl)) {
			String redirectedUrl;
			if (!StringUtils.isEmpty(redirectedUrl = (String) redirects.get(linkUrl))) {
				cacheUrl = redirectedUrl;
			}
		}
		// The cache is tried when the canvas shows another URL or has no items. A canvas already
		// showing this URL skips to the refresh at the end.
		if (!StringUtils.equalsCaseSensitive(linkUrl, a.getUrl())
				&& !StringUtils.equalsCaseSensitive(cacheUrl, a.getUrl())
				|| ((ItemListScreen) a).items.isEmpty()) {
			MORANGE.instance.console
					.logLine(new StringBuffer().append("TryToGetFromCache: ")
							.append(cacheUrl).toString());
			// Loading into the shown canvas, or into the target the active page is named for,
			// needs no slide.
			if (a == this.activePage
					|| StringUtils.equalsCaseSensitive(this.activePage.getName(), targetName)) {
				direction = 0;
			}
			if (!RecordStoreCache.hasData(cacheUrl)) {
				MORANGE.instance.console.logLine(new StringBuffer().append("nocache: ")
						.append(cacheUrl).append(" ").append(targetName).append(" ")
						.append(this.activePage.getName()).toString());
				// Same target: the canvas takes the target name and is fetched in place, and true
				// tells the caller not to fetch again.
				if (StringUtils.equalsCaseSensitive(this.activePage.getName(), targetName)) {
					((ItemListScreen) a).name = targetName;
					if (!noFetch) {
						loadResource(linkUrl, null, a, refererUrl, true);
					}
					return true;
				}
				return cacheHit;
			}
			// Slides before the read, so the target canvas is on screen while the record store
			// loads.
			if (direction != 0) {
				switchTo(a, direction);
			}
			boolean dropCache = true;
			boolean refetch = false;

			// An inactive view has no other busy feedback, so the LoadingAnimator shows the read
			// while the canvas is on screen.
			if (!this.isActive && a.isCurrent()) {
				registerCheckable(this);
			}
			byte[] cachedData = RecordStoreCache.loadData(cacheUrl);
			if (!this.isActive && a.isCurrent()) {
				LoadingAnimator.removePending(this);
			}
			// hasData said yes but the read gave nothing, so the page is fetched instead.
			if (cachedData == null) {
				if (!noFetch) {
					loadResource(linkUrl, null, a, refererUrl, true);
				}
				return true;
			}
			Integer expiryTime;
			// Stale when the stored seconds are below now: expiry 1000300 read at second 1000400
			// is stale. A fresh fetch follows only while the connection state is 1, and dropCache
			// false keeps the old copy stored.
			if ((expiryTime = (Integer) expiries.get(cacheUrl)) != null
					&& expiryTime.intValue() < System.currentTimeMillis() / 1000L) {
				refetch = MORANGE.instance.connectionManager.state == 1;
				dropCache = false;
			}
			// History is pushed before activePage changes, so the page being left is what gets
			// saved.
			restoreHistory(direction);
			// Inactive views switch activePage before rendering; active views do it after layout
			// further down.
			if (!this.isActive && this.activePage != a) {
				saveScrollState();
				this.activePage = a;
			}
			// Busy is lowered around the render and raised at 363. A parse failure is ignored and
			// the method goes on as if it had loaded.
			a.setBusy(false);
			if (cachedData != null) {
				try {
					a.loadDocument(cachedData,
							listener != null || a.isCurrent()
									|| this.activePage.isCurrent());
				} catch (Exception loadFailure) {
				}
			}
			// Shows the stale copy now and requests a fresh one into a new canvas, with the cached
			// content as previous data. doneLoading false keeps the LoadingAnimator entry until
			// that response ends.
			if (refetch) {
				registerPage(a);
				WebPageCanvas refreshPage = createPage();
				if (!noFetch) {
					loadResource(linkUrl, ((ItemListScreen) a).data, refreshPage, refererUrl,
							dropCache);
				}
				doneLoading = false;
			} else {
				registerPage(a);
			}
			((ItemListScreen) a).pendingOffset = scroll;
			((ItemListScreen) a).pendingFocus = focus;
			a.setBusy(true);
			if (this.isActive) {
				// With no requested focus on the same target, the selection the user already has
				// is kept.
				if (focus < 0
						&& StringUtils.equalsCaseSensitive(this.activePage.getName(), targetName)) {
					((ItemListScreen) a).pendingFocus = ((ItemListScreen) this.activePage).selectedIndex;
				}
				a.requestLayout();
				if (this.activePage != a) {
					saveScrollState();
					if (direction == 0) {
						switchTo(a, direction);
					}
					this.activePage = a;
				}
				if (doneLoading) {
					LoadingAnimator.removePending(this);
				}
			}
			WebPageCanvas.refreshTabsMenu();
			// Saved position is used up by this load, so it returns to 0 and -1.
			scrollPosition = 0;
			selectedIndex = -1;
			if (this.isActive) {
				// The loaded URL and every entry above it leave backStack, so it does not sit in
				// its own history.
				removeHistoryFrom(linkUrl);
			}
			return true;
		}
		// Refresh path: the canvas already shows this URL. Child frames are synced, the page goes
		// to cacheNotifier, and a request with the current content as previous data keeps the
		// cache entry.
		MORANGE.instance.console.logLine(new StringBuffer().append(
				"Already has content. Skipped: ").append(linkUrl).toString());
		syncChildFrames(a);
		registerPage(a);
		if (!noFetch) {
			loadResource(linkUrl, ((ItemListScreen) a).data, a, refererUrl, false);
		}
		return true;
	}
	
	/**
	 * Ordinary loads always allow fetching; only navigateBack can turn it off.
	 */
	private void loadUrl(String targetName, String linkUrl, int direction, int scroll, String refererUrl, int focus) {
	   loadUrlInternal(targetName, linkUrl, direction, scroll, refererUrl, focus, true);
	}
	
	/**
	 * Synchronised on the view, so loads from several threads run one at a time. Empty URLs are
	 * ignored.
	 */
	private synchronized void loadUrlInternal(String targetName, String linkUrl, int loadDirection, int restoreScroll, String refererUrl, int restoreFocus, boolean allowFetch) {
	    WebPageCanvas targetPage;
	    if (!StringUtils.isEmpty(linkUrl)) {
	        // Scheme prefixes are matched without case; the remainder goes to the current screen's
	        // openUrl.
	        if (StringUtils.startsWithIgnoreCase(linkUrl, "platformRequest://")) {
	            String platformUrl = linkUrl.substring("platformRequest://".length());
	            Screen.display.currentScreen.openUrl(platformUrl);
	        } else if (StringUtils.startsWithIgnoreCase(linkUrl, "mailto:")) {
	            String mailAddress;
	            EmailHost emailHandler;
	            if (!StringUtils.isEmpty(mailAddress = linkUrl.substring("mailto:".length())) && (emailHandler = (EmailHost) ItemRegistry.find("EmailInterface")) != null) {
	                emailHandler.composeEmail(mailAddress, null, null, null, null, null, true);
	            }
	        } else {
	            // Cancelling first empties loadingPage, so a false result below can start a new
	            // fetch.
	            this.cancelPending();
	            PageView thisView = this;
	            // Direction 0 reloads into the shown canvas; any other direction renders into a
	            // new one.
	            targetPage = loadDirection == 0 ? this.activePage : this.createPage();
	            // The shown canvas gets the view's saved scroll and selection; a new canvas gets
	            // the values passed in.
	            if (!thisView.loadWithLock(targetPage, targetName, linkUrl, loadDirection, targetPage == thisView.activePage ? thisView.scrollPosition : restoreScroll, targetPage == thisView.activePage ? thisView.selectedIndex : restoreFocus, refererUrl, !allowFetch) && thisView.loadingPage == null) {
	                // An active view updates history and its shown canvas before the request; an
	                // inactive view waits for onDataReceived to do both.
	                if (thisView.isActive) {
	                    thisView.restoreHistory(loadDirection);
	                    if (thisView.activePage != targetPage) {
	                        thisView.saveScrollState();
	                        thisView.activePage = targetPage;
	                    }

	                    if (loadDirection != 0) {
	                        thisView.switchTo(targetPage, loadDirection);
	                    }
	                }

	                String requestKey = thisView.loadResource(linkUrl, (byte[]) null, targetPage, refererUrl, true);
	                // For an inactive view the key moves from currentUrl to the field for the
	                // slide it needs. Direction 1 stores it in backUrl, so when data arrives
	                // onDataReceived pushes the old page onto backStack and slides with 1.
	                if (!thisView.isActive) {
	                    thisView.currentUrl = null;
	                    if (loadDirection == 1) {
	                        thisView.backUrl = requestKey;
	                    } else if (loadDirection == 2) {
	                        thisView.forwardUrl = requestKey;
	                    } else {
	                        thisView.currentUrl = requestKey;
	                    }
	                }
	            }

	           WebPageCanvas.refreshTabsMenu();
	        } 
	    }
	   
	}
	
	/**
	 * True when forwardStack, the stack goForward pops, has entries.
	 */
	public final boolean hasBackHistory() {
	    return !this.forwardStack.isEmpty();
	}
	
	private boolean isInactive() {
	    return !this.isActive;
	}
	
	/**
	 * Stamps the key used later to cancel or complete the request, resets progress to 0, and adds
	 * the view to activeViews once.
	 */
	private void setLoadingPage(WebPageCanvas pending, String requestKey, boolean showPending) {
	    if (pending != null) {
	        pending.requestKey = requestKey;
	    }

	    if (showPending) {
	        this.pendingPage = pending;
	    } else {
	        this.loadingPage = pending;
	    }

	    Screen.display.currentScreen.refreshDisplay();
	    this.progress = 0;
	    synchronized (activeViews) {
	        if (!activeViews.contains(this)) {
	            activeViews.addElement(this);
	        }
	    }

	    // Active views show progress through the LoadingAnimator; inactive ones set the display
	    // busy instead.
	    if (this.isActive) {
	        this.registerCheckable(this);
	    } else {
	        Screen.display.setBusy(true);
	    }

	}
	
	/**
	 * Clears the canvas's request key in all cases, but changes view state only if the canvas is
	 * in one of the two slots.
	 */
	private void finishLoading(WebPageCanvas page) {
	    synchronized (stateLock) {
	       if (page != null) {
	            page.requestKey = null;
	        }

	        boolean wasLoading = false;
	        if (page == this.loadingPage) {
	            this.loadingPage = null;
	            wasLoading = true;
	        } else if (page == this.pendingPage) {
	            this.pendingPage = null;
	            wasLoading = true;
	        }

	        // Undoes setLoadingPage: progress 90, removal from activeViews, and the matching
	        // LoadingAnimator or busy-flag reset.
	        if (wasLoading) {
	            this.progress = 90;
	            synchronized (activeViews) {
	                activeViews.removeElement(this);
	            }

	            if (this.isActive) {
	                LoadingAnimator.removePending(this);
	            } else {
	                Screen.display.setBusy(false);
	            }
	        }

	    }
	}
	
	/**
	 * Submits the page's form into a new canvas and returns the request key, or null when stopped.
	 */
	public final String fetchPage( WebPageCanvas page) {
	    if (this.stopped) {
	        return null;
	    } else {
	        String targetName = page.submitTarget;
	        String requestKey = ArrayUtil.generateId();
	        WebPageCanvas newPage = createPage();
	        this.setLoadingPage(newPage, requestKey, false);
	        String submitAddress;
	        if (this.direct) {
	            // For GET the encoded fields are added after a "?": submit URL .../s with field
	            // q=x becomes .../s?q=x. POST sends them as a UTF-8 body instead.
	            submitAddress = page.resolveUrl(page.submitUrl);
	            byte[] postData = null;
	            StringBuffer formQuery = new StringBuffer();
	            page.appendFormData(formQuery);
	            if ("POST".equals(page.submitMethod)) {
	                postData = StringUtils.encodeUtf8(formQuery.toString());
	            } else {
	                submitAddress = new StringBuffer().append(submitAddress).append("?").append(formQuery.toString()).toString();
	            }

	            Hashtable requestHeaders;
	            (requestHeaders = new Hashtable()).put("Referer", page.getUrl());
	            // Images are capped at four fifths of the viewport: a width of 240 gives 192.
	            requestHeaders.put("MoMaxImageWidth", String.valueOf(4 * ItemListScreen.getViewportWidth() / 5));
	            requestHeaders.put("MoImageQuality", String.valueOf(BrowserScreen.qualityCodes[BrowserScreen.imageQuality]));
	            requestHeaders.put("User-Agent", MORANGE.instance.platformInfo);
	            // The submit fields are cleared before sending, so the canvas holds no stale form
	            // target.
	            page.submitTarget = null;
	            page.submitMethod = null;
	            page.submitUrl = null;
	            page.submitItem = null;
	            DirectMode.submit(new DirectRequest(this, requestKey, newPage, submitAddress, "GET", requestHeaders, postData, null));
	        } else if (!this.stopped) {
	            Vector requestArgs;
	            (requestArgs = new Vector()).addElement(page);
	            BrowserScreen.getInstance();
	            // Proxy submission: a type 2 request carrying the page. The key is mapped to this
	            // view so the response can find it.
	            BrowserScreen.sendRequest(page.getUrl(), (byte) 2, requestArgs, requestKey, 2, newPage, this.enabled);
	            BrowserScreen.getInstance().putPendingTab(requestKey, this);
	        }

	        // The key goes in currentUrl only when this active view's page is the submit target;
	        // otherwise backUrl, so the result arrives with slide 1 and a history push.
	        if (this.isActive && StringUtils.equalsCaseSensitive(this.activePage.getName(), targetName)) {
	            this.currentUrl = requestKey;
	        } else {
	            this.backUrl = requestKey;
	        }

	        return requestKey;
	    }
	}
	
	/**
	 * Sets the canvas URL first, so a deferred or failed request still leaves the canvas naming
	 * what it was meant to show.
	 */
	public final String loadResource(String url, byte[] previousData, WebPageCanvas page, String referer, boolean dropCache) {
	    if (this.stopped) {
	        return null;
	    } else {
	        page.setUrl(url);
	        // During a script on an active view, only the arguments are stored and null is
	        // returned; handleActions sends the last stored request afterwards.
	        if (this.isActive && this.collecting) {
	            this.pendingData = url;
	            this.pendingPageRef = page;
	            this.pendingReferer = referer;
	            this.pendingCache = dropCache;
	            return null;
	        } else {
	            String requestKey = ArrayUtil.generateId();
	            // Dropping the entry before sending stops a later cache read from finding the old
	            // data.
	            if (dropCache) {
	                RecordStoreCache.removeData(url);
	            }

	            this.setLoadingPage(page, requestKey, false);
	            Hashtable requestHeaders;
	            // direct is recomputed here for every request: true only when DirectMode is on and
	            // the URL starts with "http" in any case, which includes https.
	            if (this.direct = DirectMode.isDirect() && StringUtils.startsWithIgnoreCase(url, "http")) {
	                requestHeaders = new Hashtable();
	                if (!StringUtils.isEmpty(referer)) {
	                    requestHeaders.put("Referer", referer);
	                }
	                requestHeaders.put("MoMaxImageWidth", String.valueOf(4 * ItemListScreen.getViewportWidth() / 5));
	                requestHeaders.put("MoImageQuality", String.valueOf(BrowserScreen.qualityCodes[BrowserScreen.imageQuality]));
	                requestHeaders.put("User-Agent", MORANGE.instance.platformInfo);
	                DirectMode.submit(new DirectRequest(this, requestKey, page, url, "GET", requestHeaders, (byte[]) null, null));
	            } else if (!this.stopped) {
					Vector requestArgs;
					(requestArgs = new Vector()).addElement(url);
					requestArgs.addElement(referer);
					// The proxy request carries URL, referer, a cache-drop flag byte and the
					// previous content, in that order.
					requestArgs.addElement(new Byte(dropCache ? (byte) 1 : (byte) 0));
					requestArgs.addElement(previousData);
					BrowserScreen.getInstance();
					BrowserScreen.sendRequest(url, (byte) 1, requestArgs, requestKey, dropCache ? 2 : 0, page,
							this.enabled);
					BrowserScreen.getInstance().putPendingTab(requestKey, this);
				}

				// Both paths record the key: currentUrl for slide matching, urlsByKey for the
				// cache key used in onDataReceived.
				this.currentUrl = requestKey;
				urlsByKey.put(requestKey, url);
	            return requestKey;
	        }
	    }
	}
	
	/**
	 * Sent through the proxy only. Callers pass the page URL first and the image URL as referer;
	 * an empty referer sends nothing.
	 */
	private void fetchImage(String url, String referer, ImageView imageView) {
	    if (!this.stopped) {
	        if (!this.direct) {
	            if (StringUtils.isEmpty(referer)) {
	                return;
	            }

	            Vector requestArgs;
	            String requestKey = ArrayUtil.generateId();
	            if (this.isActive) {
	                // An active view shows the image view in the LoadingAnimator; onImageLoaded
	                // removes it.
	                this.registerCheckable(imageView);
	            }
	            (requestArgs = new Vector()).addElement(url);
	            requestArgs.addElement(referer);
	            MORANGE.instance.console.logLine(new StringBuffer().append("FOI: ").append(referer).toString());
	            if (!this.stopped) {
	                BrowserScreen.getInstance();
	                BrowserScreen.sendRequest(url, (byte) 5, requestArgs, requestKey, 2, imageView, this.enabled);
	                BrowserScreen.getInstance().putPendingTab(requestKey, this);
	            }
	        }
	    }
	}
	
	/**
	 * Also proxy-only. The referer argument, which callers fill with the resource URL, is what
	 * sendRequest receives as the URL.
	 */
	private void fetchAudio(String url, String referer, Screen targetScreen) {
	    if (!this.stopped) {
	        if (!this.direct) {
	            if (StringUtils.isEmpty(referer)) {
	                return;
	            }

	            String requestKey = ArrayUtil.generateId();
	            if (this.isActive) {
	                this.registerCheckable(this);
	            }

	            Vector requestArgs;
	            (requestArgs = new Vector()).addElement(url);
	            requestArgs.addElement(referer);
	            MORANGE.instance.console.logLine(new StringBuffer().append("FB: ").append(referer).toString());
	            if (!this.stopped) {
	                BrowserScreen.getInstance();
	                BrowserScreen.sendRequest(referer, (byte) 10, requestArgs, requestKey, 2, targetScreen, this.enabled);
	                BrowserScreen.getInstance().putPendingTab(requestKey, this);
	            }
	        }
	    }
	}
	
	/**
	 * Asks the proxy for a batch of the page's images. The first two list entries are the page URL
	 * and a flag byte, 10 for active views and 11 otherwise.
	 */
	public final void downloadFile(WebPageCanvas page) {
	    if (!this.stopped) {
	        if (!this.direct) {
	            String requestKey = ArrayUtil.generateId();
	            Vector requestArgs;
	            (requestArgs = new Vector()).addElement(page.getUrl());
	            requestArgs.addElement(new Byte((byte) (this.isActive ? 10 : 11)));
	            page.collectImageNames(requestArgs);
	            // Exactly two entries means the page named no images, so nothing is sent.
	            if (requestArgs.size() == 2) {
	                return;
	            }

	            // Stops runDispatched from starting a second download for this canvas;
	            // completeDownload or cancelPending clears it.
	            page.suppressOptions = true;
	            // Uses the pendingPage slot, leaving loadingPage free for page loads, and takes
	            // the view out of the LoadingAnimator.
	            this.setLoadingPage(page, requestKey, true);
	            LoadingAnimator.removePending(this);
	            MORANGE.instance.console.logLine(new StringBuffer().append("FIWSF: ").append(page.getUrl()).toString());
	            if (!this.stopped) {
	                if (page.isInteractive2()) {
	                    BrowserPacket.pendingStores.addElement(page.getUrl());
	                }
	                BrowserScreen.getInstance();
	                BrowserScreen.sendRequest(page.getUrl(), (byte) 9, requestArgs, requestKey, 0, page, this.enabled);
	                BrowserScreen.getInstance().putPendingTab(requestKey, this);
	            }
	        }
	    }
	}
	
	/**
	 * Clears forwardStack; onDataReceived calls it after a page arrives with slide 1.
	 */
	private void clearBackHistory() {
	    this.forwardStack.removeAllElements();
	}
	
	/**
	 * Sends the page through the shared cacheNotifier with this view as the dispatching listener.
	 */
	public final void registerPage( WebPageCanvas page) {
	    cacheNotifier.dispatch(this, page);
	}
	
	/**
	 * Finds the first backStack entry equal to a probe for the URL, as PageHistoryEntry defines
	 * equality, and drops it and everything above it. For the stack [A, B, C, D] with url B, index
	 * 1 is found and [A] remains.
	 */
	private void removeHistoryFrom(String url) {
	    if (this.isActive) {
	        PageHistoryEntry probeEntry = new PageHistoryEntry(url, 0, "", -1);
	        int entryIndex;
	        if ((entryIndex = this.backStack.indexOf(probeEntry)) >= 0) {
	            while (entryIndex < this.backStack.size()) {
	                this.backStack.removeElementAt(entryIndex);
	            }
	        }
	    }
	}
	
	/**
	 * Reads the listener under listenerLock, so setListener cannot swap it in the middle of a
	 * call.
	 */
	public final void onPageContent( WebPageCanvas contentPage, byte[] pageContent) {
	    synchronized (this.listenerLock) {
	        if (this.listener != null) {
	            this.listener.handleData(this, contentPage, pageContent);
	        }
	    }
	}
	
	public final void onPageChanged() {
	    synchronized (this.listenerLock) {
	        if (this.listener != null) {
	            this.listener.requestLayout();
	        }
	    }
	}
	
	/**
	 * Aligns the child-frame tabs of the page's TabBar with its frames; a page without a TabBar is
	 * left alone.
	 */
	public final void syncChildFrames(WebPageCanvas a) {
	   TabBar frameBar;
	    if ((frameBar = a.getLeadingItem()) == null) {
	        return;
	    }
	    synchronized (frameBar.tabs) {
	        Vector keptTabs = new Vector();
	         PageView frameTab;
	         InlineFrame member;
	         int framePos;
	        String frameUrl;
	        // Each frame name is resolved against the page. Frames with no matching tab get a
	        // background tab that copies this view's stopped state and commands, with the frame
	        // URL set as its title.
	        for (framePos = 0; framePos < frameBar.frames.size(); ++framePos) {
	            member = (InlineFrame) frameBar.frames.elementAt(framePos);
	            frameUrl = a.resolveUrl(member.getName());
	            if ((frameTab = frameBar.findTab(frameUrl)) == null) {
	                frameTab = BrowserScreen.getInstance().newTab(false, true);
	                frameTab.setStopped(this.stopped);
	                frameTab.setCommands(this.commands, this.commandListener, this.showCommands);
	                frameTab.parentFrame = frameBar;
	                frameBar.tabs.addElement(frameTab);
	                frameTab.activePage.setTitle(member.text);
	                frameTab.setTitle(frameUrl);
	            }
	            keptTabs.addElement(frameTab);

	            // The first frame is shown only when the frame set's page is on screen.
	            if (framePos == 0 && a.isCurrent()) {
	                Screen.display.navigateTo(frameTab.activePage, 0);
	            }

	            // A tab that is already loading skips this reload.
	            frameTab.reloadCurrent();
	        }

	        // Removes tabs with no frame left; the index steps back after each removal. In [F1, X,
	        // F2] with X unmatched, X goes at index 1 and F2 is then read at index 1.
	        for (framePos = 0; framePos < frameBar.tabs.size(); ++framePos) {
	            if (!keptTabs.contains(frameBar.tabs.elementAt(framePos))) {
	                frameTab = (PageView) frameBar.tabs.elementAt(framePos);
	                BrowserScreen.getInstance().removeTab(frameTab);
	                frameBar.tabs.removeElementAt(framePos);
	                --framePos;
	            }
	        }

	    }
	}
	
	/**
	 * url is the request key the data answers, not an address. Data for any canvas other than
	 * loadingPage is dropped.
	 */
	public final synchronized void onDataReceived(String url, byte[] pageData, WebPageCanvas page) throws IOException {
	    if (page != null && page == this.loadingPage) {
	        if (pageData != null && pageData.length != 0) {
	            String requestedUrl = null;
	            if (!StringUtils.isEmpty(url)) {
	                // Retrieves and forgets the URL originally asked for under this key.
	                requestedUrl = (String) urlsByKey.remove(url);
	            }

	            int replacing = 0;
	            // replacing is set when data for currentUrl lands in a canvas that is not the one
	            // shown. The new canvas takes the shown one's selection, plus its offset when the
	            // URLs match, and the old canvas is cleared later.
	            if (page != this.activePage && StringUtils.equalsCaseSensitive(this.currentUrl, url)) {
	                replacing = 1;
	                if (StringUtils.equalsCaseSensitive(page.getUrl(), this.activePage.getUrl())) {
	                    ((ItemListScreen) page).pendingOffset = ((ItemListScreen) this.activePage).scrollOffset;
	                }

	                ((ItemListScreen) page).pendingFocus = ((ItemListScreen) this.activePage).selectedIndex;
	            } else {
	                // Otherwise the shown canvas saves its position and is cleared now.
	                this.saveScrollState();
	            }

	            page.setBusy(false);

	            try {
	                page.loadDocument(pageData, this.activePage.isCurrent() || page.isCurrent() || this.listener != null);
	            } catch (OutOfMemoryError memoryError) {
	                System.gc();
	                MORANGE.instance.console.logLine(new StringBuffer().append("OnOpenUrl: ").append(memoryError).append(" Mem:").append(ArrayUtil.runtime.freeMemory()).toString());
	            }

	            page.setBusy(true);
	            if (replacing != 0) {
	                page.requestLayout();
	            }

	            WidgetProps actionRecord;
	            // A read-only page with a URL ends the load here; its URL lines run as commands
	            // through handleActions, and nothing is cached.
	            if (page.isReadOnly() && !StringUtils.isEmpty(page.getUrl())) {
	                this.finishLoading(page);
	                (actionRecord = new WidgetProps()).url = page.getUrl();
	                this.handleActions(page, actionRecord, false);
	                return;
	            }

	            // Locked pages are not cached.
	            if (!page.isLocked()) {
	                // Stored under the requested URL when known: asking for a and landing on b
	                // stores under a and records redirects[b] = a. Landing on a itself removes any
	                // mapping for a.
	                String cacheUrl = StringUtils.defaultIfEmpty(requestedUrl, page.getUrl());
	                if (!StringUtils.isEmpty(requestedUrl) && !StringUtils.isEmpty(page.getUrl())) {
	                    if (requestedUrl.equals(page.getUrl())) {
	                        redirects.remove(page.getUrl());
	                    } else {
	                        redirects.put(page.getUrl(), requestedUrl);
	                    }
	                }

	                String cacheGroup = "0";
	                String cacheStore = RecordStoreCache.store(cacheGroup, cacheUrl, pageData);
	                // Editable pages are also touched in the store and listed in PageCacheIndex.
	                if (page.isEditable()) {
	                    RecordStoreCache.touchEntry(cacheGroup, cacheUrl, cacheStore);
	                    PageCacheIndex.getInstance().addEntry(new CacheEntry(cacheGroup, cacheUrl, cacheStore));
	                }

	                // Only active views set an expiry: at second 1000000 with ordinal 300 the
	                // entry expires at 1000300.
	                if (this.isActive) {
	                    expiries.put(cacheUrl, new Integer((int) (System.currentTimeMillis() / 1000L + (long) ((ItemListScreen) page).ordinal)));
	                }

	                // Trimming runs after every store to keep group "0" within its limit.
	                RecordStoreCache.trimGroup(cacheGroup);
	                MORANGE.instance.console.logLine(new StringBuffer().append("cached: ").append(cacheUrl).toString());
	            }

	            // Inactive views record the visit in the history list, including raw data and
	            // icon.
	            if (this.isInactive()) {
	                BookmarkList.saveBookmark(HistoryList.getInstance(),
	                        new WebHistory(page.getUrl(), page.getTitle(), ((ItemListScreen) page).rawData, ((Screen) page).icon, System.currentTimeMillis(), true));
	            }

	            // Runs only when the old page is on screen: a key in backUrl pushes it onto
	            // backStack, slides with 1 and clears forwardStack; one in forwardUrl pushes onto
	            // forwardStack and slides with 2; one in currentUrl slides with 0.
	            if (this.activePage.isCurrent()) {
	                if (StringUtils.equalsCaseSensitive(this.backUrl, url)) {
	                    pushHistory(this.backStack, this.activePage, this.scrollPosition, this.selectedIndex);
	                    if (this.activePage.isCurrent()) {
	                        Screen.display.navigateTo(page, 1);
	                    }

	                    this.clearBackHistory();
	                } else if (StringUtils.equalsCaseSensitive(this.forwardUrl, url)) {
	                    pushHistory(this.forwardStack, this.activePage, this.scrollPosition, this.selectedIndex);
	                    if (this.activePage.isCurrent()) {
	                        Screen.display.navigateTo(page, 2);
	                    }
	                } else if (StringUtils.equalsCaseSensitive(this.currentUrl, url)) {
	                    Screen.display.navigateTo(page, 0);
	                }
	            }

	            if (page.isCurrent()) { // shown only now, after loadDocument: a frame set's first frame too
	                this.syncChildFrames(page);
	            }

	            // activePage still refers to the old canvas here, so this clears it before it is
	            // replaced.
	            if (replacing != 0) {
	                this.saveScrollState();
	            }

	            if (this.isActive) {
	                this.removeHistoryFrom(page.getUrl());
	            }

	            // The slot is cleared before activePage changes, so the reloadCurrent below is not
	            // blocked by hasLoadingPage.
	            this.finishLoading(page);
	            this.activePage = page;
	            WebPageCanvas.refreshTabsMenu();
	            BrowserScreen.getInstance().refreshTabs();
	            // A shown page that rendered no items is requested again at once.
	            if (this.activePage.isCurrent() && ((ItemListScreen) this.activePage).items.isEmpty()) {
	                MORANGE.instance.console.logLine(new StringBuffer().append("PL: ").append(this.activePage.getUrl()).toString());
	                this.reloadCurrent();
	            }
	            this.registerPage(page);
	        } else {
	            // Empty or missing data still sets an expiry for the page URL and ends the load.
	            // It calls the listener with nulls so it can respond.
	            expiries.put(page.getUrl(), new Integer((int) (System.currentTimeMillis() / 1000L + (long) ((ItemListScreen) page).ordinal)));
	            this.finishLoading(page);
	            this.registerPage(page);
	            this.onPageContent((WebPageCanvas) null, (byte[]) null);
	        }

	    }
	}
	
	/**
	 * Always removes the image view from the LoadingAnimator on an active view, even when nothing
	 * arrived.
	 */
	public final void onImageLoaded(Vector responseArgs, ImageView imageView) {
	    if (this.isActive) {
	        LoadingAnimator.removePending(imageView);
	    }

	    if (imageView != null && imageView.hasData()) {
	        String imageFileName = (String) responseArgs.elementAt(1);
	        int slashIndex;
	        // 47 is the code of '/'. "img/cat.png" becomes "cat.png", while "/cat.png" (slash at
	        // 0) and "dir/" (slash last) stay whole.
	        if (!StringUtils.isEmpty(imageFileName) && (slashIndex = imageFileName.lastIndexOf(47)) > 0 && slashIndex < imageFileName.length() - 1) {
	            imageFileName = imageFileName.substring(slashIndex + 1);
	        }

	        byte[] loadedBytes;
	        // Element 2 holds the image bytes; they are decoded and also kept on the view with the
	        // short name.
	        Image decodedImage = ImageCodec.decode(loadedBytes = (byte[]) responseArgs.elementAt(2), 0, loadedBytes.length);
	        imageView.imageName = imageFileName;
	        imageView.imageBytes = loadedBytes;
	        imageView.setImage(decodedImage);
	    }
	}
	
	/**
	 * Acts only when the requesting screen is still shown and has a title. The data left on its
	 * open dialog at request time supplies the page to load afterwards.
	 */
	public final void onDownloadReceived(Vector responseArgs, Screen requestScreen) {
	    if (this.isActive) {
	        LoadingAnimator.removePending(this);
	    }

	    if (requestScreen != null && requestScreen.isCurrent() && !requestScreen.noTitle) {
	        Dialog openDialog = requestScreen.panel;
	        WidgetProps afterRecord = (WidgetProps) (openDialog == null ? null : openDialog.userData);
	        requestScreen.clearMessage();
	        String bodyType = (String) responseArgs.elementAt(2);
	        byte[] responseBody = (byte[]) responseArgs.elementAt(3);
	        // An "audio" type plays at the device volume; a missing body or type gives an error
	        // message.
	        if (StringUtils.startsWithIgnoreCase(bodyType, "audio")) {
	            if (responseBody != null && !StringUtils.isEmpty(bodyType)) {
	                VoiceRecorder.getInstance().play(new ByteArrayInputStream(responseBody), bodyType, MORANGE.instance.getVolumeLevel());
	            } else {
	                requestScreen.showWithFlags(Strings.get("Invalid audio clip."), 1);
	            }
	        } else if (StringUtils.startsWithIgnoreCase(bodyType, "application/mocontacts")) {
	            if (!PimWriterSupport.isPimSupported()) {
	                Screen.display.currentScreen.showWithFlags(Strings.get("Writing to contact list is not supported by the phone."), 1);
	                return;
	            }

	            requestScreen.showText(new StringBuffer().append(Strings.get("Looking for duplicates")).append("...").toString());
	            ContactInterface contactsModule = (ContactInterface) ItemRegistry.find("ContactInterface");
	            PhoneContactCollector collector = new PhoneContactCollector();
	            // Blocks on the collector's monitor until it is notified; an interrupted wait just
	            // continues with what was collected.
	            synchronized (collector) {
	                contactsModule.readPhoneContacts(collector);

	                try {
	                    collector.wait();
	                } catch (Exception waitError) {
	                }
	            }

	            // Phone contacts are indexed by their search text to spot duplicates.
	            Hashtable phoneEntries = new Hashtable();
	            if (collector.contacts != null) {
	                for (int contactIndex = 0; contactIndex < collector.contacts.size(); ++contactIndex) {
	                    AddressBookEntry phoneEntry;
	                    String searchText = (phoneEntry = (AddressBookEntry) collector.contacts.elementAt(contactIndex)).getSearchText();
	                    phoneEntries.put(searchText, phoneEntry);
	                }
	            }

	            Vector parsedEntries = new Vector();
	            ByteArrayInputStream bodyStream = new ByteArrayInputStream(responseBody);

	            try {
	                // The body starts with a count, then that many entries. A read error stops
	                // parsing and keeps the entries already read.
	                for (int parsedCount = ArrayUtil.readInt(bodyStream), readIndex = 0; readIndex < parsedCount; ++readIndex) {
	                    parsedEntries.addElement(new AddressBookEntry(bodyStream));
	                }
	            } catch (Exception readError) {
	            }

	            int newCount = parsedEntries.size();

	            AddressBookEntry newEntry;
	            // Duplicates become null slots, leaving positions intact. Five parsed with two
	            // already on the phone gives a count of three.
	            for (int checkIndex = 0; checkIndex < parsedEntries.size(); ++checkIndex) {
	                newEntry = (AddressBookEntry) parsedEntries.elementAt(checkIndex);
	                if (phoneEntries.containsKey(newEntry.getSearchText())) {
	                    parsedEntries.setElementAt((Object) null, checkIndex);
	                    --newCount;
	                }
	            }

	            requestScreen.showText(new StringBuffer().append(Strings.get("Writing to phone")).append("...").toString());
	            byte writeResult = PimWriterSupport.getWriter().writeContacts(parsedEntries);
	            requestScreen.clearMessage();
	            // The write result indexes PhoneBookWriter.MESSAGES; only result 0 adds the saved
	            // count.
	            String resultText = PhoneBookWriter.MESSAGES[writeResult];
	            if (writeResult == 0) {
	                resultText = new StringBuffer().append(resultText).append("\n").append(StringUtils.replaceAll(Strings.get("%COUNT% new contacts saved to the phone."), "%COUNT%", String.valueOf(newCount))).toString();
	            }

	            requestScreen.showWithFlags(resultText, 1);

	            // Polls every 500 ms until the user dismisses the result dialog, then loads the
	            // page named in the dialog data.
	            while (requestScreen.panel != null) {
	                try {
	                    Thread.sleep(500L);
	                } catch (Exception sleepError) {
	                }
	            }

	            this.load(afterRecord.label, afterRecord.url, afterRecord.kind, this.activePage.getUrl());
	        }
	    }
	}
	
	/**
	 * Drops the first response element, gives the rest to the canvas and ends the batch started by
	 * downloadFile.
	 */
	public final void completeDownload(Vector responseArgs, WebPageCanvas targetPage) {
	    if (targetPage == null) {
	        return;
	    }
	    responseArgs.removeElementAt(0);
	    targetPage.addImages(responseArgs);
	    targetPage.suppressOptions = false;
	    this.finishLoading(targetPage);
	}
	
	/**
	 * Slides back to the screen recorded at construction; a child frame lets its TabBar update,
	 * then detaches.
	 */
	private void returnToRoot() {
	    Screen.display.navigateTo(this.rootFrame, 2);
	    if (this.parentFrame != null) {
	        this.parentFrame.ensureProps();
	        this.parentFrame = null;
	    }

	}
	
	/**
	 * Returns true when it closed the tab or started a load, false when the popped entry was the
	 * shown page. An empty backStack closes the tab, with the browser screen's busy flag lowered
	 * during the close.
	 */
	public final boolean navigateBack(boolean allowFetch) {
	    PageHistoryEntry lastEntry;
	    if (this.backStack.isEmpty()) {
	        BrowserScreen.getInstance().setBusy(false);
	        this.scrollPosition = ((ItemListScreen) this.activePage).scrollOffset;
	        this.selectedIndex = ((ItemListScreen) this.activePage).selectedIndex;
	        this.saveScrollState();
	        BrowserScreen.getInstance().closeTab(this);
	        BrowserScreen.getInstance().setBusy(true);
	        return true;
	    } else if (StringUtils.equalsCaseSensitive((lastEntry = (PageHistoryEntry) popHistory(this.backStack)).url, this.activePage.getUrl())) {
	        this.activePage.scrollTo(lastEntry.scroll);
	        this.activePage.selectItem(lastEntry.focus);
	        return false;
	    } else {
	        // Direction 2 pushes the shown page onto forwardStack before the earlier page loads.
	        this.loadUrlInternal((String) null, lastEntry.url, 2, lastEntry.scroll, lastEntry.referer, lastEntry.focus, allowFetch);
	        return true;
	    }
	}
	
	/**
	 * With nothing in forwardStack, it returns to the browser screen and saves, then clears, the
	 * shown canvas. Otherwise the entry loads with direction 1.
	 */
	public final void goForward() {
	    PageHistoryEntry nextEntry;
	    if (this.forwardStack.isEmpty()) {
	        Screen.display.navigateTo(BrowserScreen.getInstance(), 2);
	        this.scrollPosition = ((ItemListScreen) this.activePage).scrollOffset;
	        this.selectedIndex = ((ItemListScreen) this.activePage).selectedIndex;
	        this.saveScrollState();
	    } else {
	        nextEntry = (PageHistoryEntry) popHistory(this.forwardStack);
	        this.loadUrl((String) null, nextEntry.url, 1, nextEntry.scroll, nextEntry.referer, nextEntry.focus);
	    }
	}
	
	/**
	 * Unlike saveScrollState, this copies the position without checking items or clearing the
	 * canvas.
	 */
	public final void saveCurrentState() {
	   this.scrollPosition = ((ItemListScreen) this.activePage).scrollOffset;
	    this.selectedIndex = ((ItemListScreen) this.activePage).selectedIndex;
	}
	
	/**
	 * The placeholder icon counts as none, so the default icon is returned.
	 */
	public final Image getPageIcon() {
	    Image pageIcon;
	    if ((pageIcon = ((Screen) this.activePage).icon) != null && pageIcon != Icons.placeholder) {
	        return pageIcon;
	    } else {
	        return Icons.get(Icons.DEFAULT_ICON);
	    }
	}
	
	/**
	 * Each key is listed once, but PushNotifications maps it to this view on every call.
	 */
	public final void addKey(String pushKey) {
	    synchronized (this.pendingKeys) {
	        if (!this.pendingKeys.contains(pushKey)) {
	            this.pendingKeys.addElement(pushKey);
	        }
	    }

	    PushNotifications.getInstance().listeners.put(pushKey, this);
	}
	
	/**
	 * Unregisters push keys, releases the background loader, saves and clears the canvas, and
	 * cancels both pending requests before emptying history.
	 */
	public final void closeView(boolean backToRoot) {
	   synchronized (this.pendingKeys) {
	       Hashtable pushListeners = PushNotifications.getInstance().listeners;

	        for (int keyIndex = 0; keyIndex < this.pendingKeys.size(); ++keyIndex) {
	            pushListeners.remove(this.pendingKeys.elementAt(keyIndex));
	        }

	        this.pendingKeys.removeAllElements();
	    }

	    BackgroundLoader.getInstance().release(this);
	    this.saveScrollState();
	    WebPageCanvas loadPage;
	    if ((loadPage = this.loadingPage) != null) {
	        BrowserScreen.getInstance().removePendingTab(loadPage.requestKey);
	    }

	    WebPageCanvas waitingPage;
	    if ((waitingPage = this.pendingPage) != null) {
	        BrowserScreen.getInstance().removePendingTab(waitingPage.requestKey);
	    }

	    this.cancelPending();
	    this.backStack.removeAllElements();
	    this.forwardStack.removeAllElements();
	    // Leaves for the root only when asked and when this view's page is the one on screen.
	    if (backToRoot && this.activePage.isCurrent()) {
	        this.returnToRoot();
	    }

	}
	
	private void clearPendingRequest() {
	    pendingReferer = null;
	    pendingData = null;
	    pendingCache = false;
	    pendingPageRef = null;
	}
	
	/**
	 * Splits the link URL on the "\r\n" delimiters and runs each line: dialog actions when
	 * fullActions is set, plain commands otherwise. Returns true if any line was handled.
	 */
	public final boolean handleActions(WebPageCanvas page, WidgetProps link, boolean fullActions) {
	    if ( link== null) {
	        return false;
	    } else if (StringUtils.isEmpty( link.url)) {
	        return false;
	    } else {
	        boolean anyHandled = false;
	       Tokenizer actionLines =  new Tokenizer( link.url, "\r\n");
	        // Old deferred arguments are wiped before collecting starts, so only loads from this
	        // script can be sent afterwards.
	        this.clearPendingRequest();
	        this.collecting = true;

	        while (actionLines.hasMoreTokens()) {
	            String actionText = actionLines.nextToken();
	            if (fullActions) {
	                if (this.handleDialogAction( page,  link, actionText)) {
	                    anyHandled = true;
	                }
	            } else if (this.handleCommand( page,  link, actionText)) {
	                anyHandled = true;
	            }
	        }

	        // Collecting stops before sending, so this loadResource call really sends.
	        this.collecting = false;
	        if (!StringUtils.isEmpty(this.pendingData)) {
	            this.loadResource(this.pendingData, ((ItemListScreen) this.pendingPageRef).data, this.pendingPageRef, this.pendingReferer, this.pendingCache);
	        }

	        return anyHandled;
	    }
	}
	
	private boolean handleUrlAction( WidgetProps link, String actionUrl) {
		StringFilter handler;
		// Registered handlers take the URL unless it is http or https. Those are resolved against
		// the active page and either opened in a new tab (inactive views with alwaysOpenInTab set)
		// or loaded here.
		if ((handler = ItemListScreen.getHandler(actionUrl)) != null  && !StringUtils.startsWithIgnoreCase(actionUrl, "http:") && !StringUtils.startsWithIgnoreCase(actionUrl, "https:")) {
		    return ItemListScreen.dispatchUrl(actionUrl);
		} else {
		    String resolvedUrl = this.activePage.resolveUrl(actionUrl);
		    if (!this.isActive && BrowserScreen.alwaysOpenInTab) {
		       BrowserScreen.getInstance().openUrl(resolvedUrl, false);
		    } else {
		        this.load(link.label, resolvedUrl, link.kind, this.activePage.getUrl());
		    }

		    MORANGE.instance.addVisitedUrl(resolvedUrl);
		    this.activePage.markBufferDirty();
		    return true;
		}
	}
	
	/**
	 * Handles ".back()", ".close()" and ".reload()" suffixes, "sleep" and "showMsgBox" lines;
	 * anything else is treated as a URL. True unless the line is empty or the URL handler
	 * declines.
	 */
	private boolean handleCommand(WebPageCanvas page, WidgetProps link, String actionText) {
	    if (StringUtils.isEmpty(actionText)) {
	        return false;
	    } else {
	        if (StringUtils.endsWithIgnoreCase(actionText, ".back()")) {
	            this.navigateBack(true);
	        } else if (StringUtils.endsWithIgnoreCase(actionText, ".close()")) {
	            BrowserScreen.getInstance().closeTab(this);
	        } else if (StringUtils.endsWithIgnoreCase(actionText, ".reload()")) {
	            this.activePage.reload(true);
	        } else {
	            Hashtable actionParams;
	            int dismissFlags;
	            int sleepMillis;
	            String msgText;
	            if (StringUtils.startsWithIgnoreCase(actionText, "sleep")) {
	                actionParams = new Hashtable();
	                // Parameters follow the "?" and are separated by tabs; ms is read in base 10,
	                // with 0 when missing or unreadable.
	                StringUtils.parseParams(actionText.substring("sleep?".length()), actionParams, "\t");
	                sleepMillis = StringUtils.parseIntOr((String) actionParams.get("ms"), 10, 0);

	                try {
	                    Thread.sleep((long) sleepMillis);
	                } catch (Exception sleepError) {
	                }
	            } else {
	                if (!StringUtils.startsWithIgnoreCase(actionText, "showMsgBox")) {
	                    return this.handleUrlAction( link, actionText);
	                }

	                actionParams = new Hashtable();
	                StringUtils.parseParams(actionText.substring("showMsgBox?".length()), actionParams, "\t");
	                msgText = (String) actionParams.get("msg");
	                // autoDismiss=1 gives flags 0, any other value 1.
	                dismissFlags = "1".equals((String) actionParams.get("autoDismiss")) ? 0 : 1;
	                if (!StringUtils.isEmpty(msgText)) {
	                    Screen shownScreen = Screen.display.currentScreen;
	                    shownScreen.showWithFlags(msgText, dismissFlags);
	                }
	            }
	        }

	        return true;
	    }
	}
	
	/**
	 * Handles the device actions and falls through to handleCommand for anything else. True for
	 * every matched prefix, even when its url parameter was empty.
	 */
	private boolean handleDialogAction(WebPageCanvas page, WidgetProps link, String actionText) {
	    // Any text with a "#" is tried as an anchor first. The history entry pushed before
	    // scrolling is popped again if the anchor is not found.
	    if (actionText.indexOf("#") >= 0 && actionText.length() > 1) {
	        pushHistory(backStack, activePage, ((ItemListScreen) activePage).scrollOffset, ((ItemListScreen) activePage).selectedIndex);
	        if (page.scrollToAnchor(actionText)) {
	            return true;
	        }

	        popHistory(backStack);
	    }
	    Hashtable actionParams;
	    String startText;
	    int textLimit;
	    boolean optionOn;
	    WidgetProps afterRecord;
	    TextLabel inputLabel;
	    if (StringUtils.startsWithIgnoreCase(actionText, "quickinput")) {
	        actionParams = new Hashtable();
	        StringUtils.parseParams(actionText.substring("quickinput?".length()), actionParams, "\t");
	        startText = (String) actionParams.get("initialText");
	        // maxSize defaults to 4096. A non-numeric or non-positive value also gives 4096, and
	        // longer initial text is cut to the limit.
	        textLimit = 4096;

	        try {
	            String maxSizeText;
	            if (!StringUtils.isEmpty(maxSizeText = (String) actionParams.get("maxSize"))) {
	                textLimit = Integer.parseInt(maxSizeText);
	            }
	        } catch (Exception sizeError) {
	        }

	        if (textLimit <= 0) {
	            textLimit = 4096;
	        }

	        if (!StringUtils.isEmpty(startText)) {
	            if (startText.length() > textLimit) {
	                startText = startText.substring(0, textLimit);
	            }
	        }

	        optionOn = "1".equals((String) actionParams.get("smileys"));
	        (inputLabel = new TextLabel(page, "temp", 0)).setUrl(actionText);
	        inputLabel.setLabel(link.label);
	        new EditTextBox(Strings.get("Please input text"), startText, textLimit, 0, inputLabel).showExtraCommands(optionOn).setListener(new HttpPoster(this, actionText, page));
	        return true;
	    } else if (StringUtils.startsWithIgnoreCase(actionText, "snapshot")) {
	        actionParams = new Hashtable();
	        StringUtils.parseParams(actionText.substring("snapshot?".length()), actionParams, "\t");
	        String snapshotUrl;
	        if (!StringUtils.isEmpty(snapshotUrl = page.resolveUrl((String) actionParams.get("url")))) {
	            SnapshotService.takeSnapshot(new HttpPoster(this, snapshotUrl));
	        }
	    } else if (StringUtils.startsWithIgnoreCase(actionText, "recordAudio")) {
	        actionParams = new Hashtable();
	        StringUtils.parseParams(actionText.substring("recordAudio?".length()), actionParams, "\t");
	        String recordUrl;
	        if (!StringUtils.isEmpty(recordUrl = page.resolveUrl((String) actionParams.get("url")))) {
	            if (MediaPlayerProvider.isSupported()) {
	                VoiceRecorder.getInstance().startRecording(new HttpPoster(this, recordUrl));
	            } else {
	                Screen.display.currentScreen.showWithFlags(Strings.get("Audio recording not supported by phone."), 1);
	            }
	        }
	    } else {
	        ImageView imageView;
	        String linkUrl;
	        if (StringUtils.startsWithIgnoreCase(actionText, "viewImage")) {
	            actionParams = new Hashtable();
	            StringUtils.parseParams(actionText.substring("viewImage?".length()), actionParams, "\t");
	            linkUrl = (String) actionParams.get("url");
	            (imageView = new ImageView()).setCaption(Strings.get("View Image"), Icons.placeholder);
	            fetchImage(this.activePage.getUrl(), linkUrl, imageView);
	        } else {
	            Screen shownScreen;
	            if (StringUtils.startsWithIgnoreCase(actionText, "playAudio")) {
	                actionParams = new Hashtable();
	                StringUtils.parseParams(actionText.substring("playAudio?".length()), actionParams, "\t");
	                shownScreen = Screen.display.currentScreen;
	                this.fetchAudio(this.activePage.getUrl(), (String) actionParams.get("url"), shownScreen);
	                shownScreen.showTextWithClose(new StringBuffer().append(Strings.get("Loading")).append("...").toString(), MORANGE.instance.connectionManager);
	            } else if (StringUtils.startsWithIgnoreCase(actionText, "openUrl")) {
	                actionParams = new Hashtable();
	                // "OpenUrl?" has the same length as the matched "openUrl", so the parameters
	                // are cut at the right place.
	                StringUtils.parseParams(actionText.substring("OpenUrl?".length()), actionParams, "\t");
	                linkUrl = (String) actionParams.get("url");
	                page.markLeaving();
	                BrowserScreen.getInstance().openUrl(linkUrl, true);
	            } else if (StringUtils.startsWithIgnoreCase(actionText, "uploadContacts")) {
	                actionParams = new Hashtable();
	                StringUtils.parseParams(actionText.substring("uploadContacts?".length()), actionParams, "\t");
	                linkUrl = page.resolveUrl((String) actionParams.get("url"));
	                optionOn = StringUtils.equalsCaseSensitive("1", (String) actionParams.get("import"));
	                if (!StringUtils.isEmpty(linkUrl)) {
	                    ContactInterface contactsModule;
	                    (contactsModule = (ContactInterface) ItemRegistry.find("ContactInterface")).upload(new HttpPoster(this, linkUrl), optionOn);
	                }
	            } else if (StringUtils.startsWithIgnoreCase(actionText, "downloadContacts")) {
	                actionParams = new Hashtable();
	                StringUtils.parseParams(actionText.substring("downloadContacts?".length()), actionParams, "\t");
	                // urlAfter is resolved and kept, with the link's kind and label, as data on
	                // the loading message.
	                linkUrl = page.resolveUrl((String) actionParams.get("url"));
	                (afterRecord = new WidgetProps()).url = page.resolveUrl((String) actionParams.get("urlAfter"));
	                afterRecord.kind = link.kind;
	                afterRecord.label = link.label;
	                if (!StringUtils.isEmpty(linkUrl)) {
	                    (shownScreen = Screen.display.currentScreen).showTextWithCloseData(new StringBuffer().append(Strings.get("Loading")).append("...").toString(), MORANGE.instance.connectionManager, afterRecord);
	                    // The contact list is fetched through fetchAudio with the resolved
	                    // contacts URL as its referer argument.
	                    this.fetchAudio(this.activePage.getUrl(), linkUrl, shownScreen);
	                }
	            } else {
	                if (!StringUtils.startsWithIgnoreCase(actionText, "sendSMS")) {
	                    return this.handleCommand(page, link, actionText);
	                }

	                (new SmsSender(this)).parseRequest(actionText);
	            }
	        }
	    }

	    return true;
	}
	
	/**
	 * When images are off and the view is inactive, only the page's own loadResources runs.
	 * Otherwise a false result from it starts downloadFile, unless a download already holds the
	 * canvas.
	 */
	public final void runDispatched(ActionDispatcher dispatcher, Object dispatchedPage) {
        if (dispatcher == cacheNotifier) {
           WebPageCanvas readyPage = (WebPageCanvas)dispatchedPage;
            if (!BrowserScreen.showImages && !this.isActive) {
                readyPage.loadResources();
            } else if (!readyPage.loadResources() && !readyPage.suppressOptions) {
                this.downloadFile(readyPage);
            }
        }
	}
}
