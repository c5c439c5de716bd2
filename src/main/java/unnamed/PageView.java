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

public final class PageView implements Checkable, ResultListener {
    public static Hashtable expiries = new Hashtable();
    private static Hashtable urlsByKey = new Hashtable();
    private static Hashtable redirects = new Hashtable();
    private static final ActionDispatcher cacheNotifier = new ActionDispatcher();

    public Stack backStack = new Stack();
    public Stack forwardStack = new Stack();
    public Screen rootFrame;
    public String backUrl;
    public String forwardUrl;
    public String currentUrl;
    public WebPageCanvas activePage;
    public int scrollPosition;
    public int selectedIndex;
    public WebPageCanvas loadingPage;
    public WebPageCanvas pendingPage;
    public int progress;
    public boolean stopped = false;
    public boolean canNotify = true;
    public boolean isActive;
    public boolean offline;
    public boolean enabled = true;
    public DataHandler listener;
    public WebPageCanvas newPage;
    public static Vector activeViews = new Vector();
    public TabBar parentFrame;
    public String title;
    public Vector pendingKeys = new Vector();
    private Vector commands;
    private CommandListener commandListener;
    public boolean showCommands = false;
    private Object pageLock = new Object();
    private Object contentLock = new Object();
    private Object stateLock = new Object();
    private final Object listenerLock = new Object();
    private boolean collecting = false;
    private String pendingData = null;
    private String pendingReferer = null;
    private boolean pendingCache = false;
    private WebPageCanvas pendingPageRef = null;

	// Advances the progress of every loading view once a second.
	static {
	    TimerTask o1 = new TimerTask() {
	        public final void run() {
	            synchronized (PageView.activeViews) {
	                for (int i = 0; i < PageView.activeViews.size(); i++) {
	                    PageView page;
	                    (page = (PageView) PageView.activeViews.elementAt(i)).progress = Math.min(90, page.progress + 1);
	                }
	            }
	        }
	    };
	    MORANGE.instance.clockTimer.schedule(o1, 0L, 1000L);
	}
	
	public PageView() {
	    this.rootFrame = Screen.display.currentScreen;
	    if (this.rootFrame instanceof WebPageCanvas && !((WebPageCanvas)this.rootFrame).page.isActive) {
	        this.rootFrame = BrowserScreen.getInstance();
	    }
	
	    this.activePage = createPage();
	    this.scrollPosition = 0;
	    this.selectedIndex = -1;
	    this.isActive = BrowserScreen.tabsActiveByDefault;
	    this.offline = false;
	}
	
	private void registerCheckable(Checkable checkable) {
	    if (canNotify) {
	        LoadingAnimator.addPending(checkable);
	    }
	}
	
	public final boolean isChecked() {
	    if (Screen.display.currentScreen instanceof WebPageCanvas && (offline || OfflineMode.isOffline() || MORANGE.instance.isConnectionReady())) {
	        return true;
	    } else {
	        return false;
	    }
	}
	
	public static PageView obtainSession(boolean a, boolean b) {
	    return BrowserScreen.getInstance().newTab(a, b);
	}
	
	public final void setTitle(String var1) {
	    this.title = var1;
	    if (StringUtils.isEmpty(this.activePage.getUrl())) {
	        this.activePage.setUrl(var1);
	    }
	}
	
	public final void setStopped(boolean var1) {
	    this.stopped = var1;
	
	    TabBar var3;
	    if ((var3 = this.activePage.getLeadingItem()) != null) {
	        synchronized (var3.tabs) {
	            for (int var2 = 0; var2 < var3.tabs.size(); var2++) {
	                ((PageView) var3.tabs.elementAt(var2)).setStopped(var1);
	            }

	        }
	    }
	}
	
	public final void setCommands(Vector commands, CommandListener listener, boolean var3) {
	    this.commands = commands;
	    this.commandListener = listener;
	    this.showCommands = var3;
	    this.activePage.setup(commands, listener, var3);
	}
	
	public final void setPendingPage(WebPageCanvas newPage) {
	    this.newPage = newPage;
	    if (newPage != null) {
	        this.activePage = newPage;
	    }
	}
	
	public final void reloadCurrent() {
	    if (!this.hasLoadingPage()) {
	        this.loadUrl((String) null, this.activePage.getUrl(), 0, this.scrollPosition, (String) null, this.selectedIndex);
	    }
	}
	
	public final boolean isLoading() {
	    return this.loadingPage != null || this.pendingPage != null;
	}
	
	private boolean hasLoadingPage() {
	    return this.loadingPage != null;
	}
	
	public final WebPageCanvas createPage() {
	   WebPageCanvas page;
	    (page = this.newPage == null ? new WebPageCanvas(this) : this.newPage).setup(commands, commandListener, showCommands);
	    return page;
	}
	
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
	
	public final void setActive(boolean a) {
	    this.isActive = a;
	
	    Vector visible = BrowserScreen.getInstance().visibleTabs;
	    Vector vector = visible;
	    synchronized (visible) {
	        if (a && !vector.contains(this)) {
	            vector.addElement(this);
	        }
	
	        if (!a) {
	            vector.removeElement(this);
	        }
	
	    }
	}
	
	public final void setListener(DataHandler listener) {
	    synchronized (this.listenerLock) {
	        this.listener = listener;
	        if (listener != null) {
	            this.setPendingPage(this.activePage);
	        }
	    }
	}
	
	private static NamedItem pushHistory(Stack stack, WebPageCanvas page, int a, int b) {
	    if (page != null && !StringUtils.isEmpty(page.getUrl())) {
	        NamedItem var3 = new NamedItem(page.getUrl(), a, ((ItemListScreen) page).hint, b);
	        stack.push(var3);
	        return var3;
	    } else {
	        return null;
	    }
	}
	
	private static Object popHistory(Stack stack) {
	    return stack.pop();
	}
	
	public final void saveScrollState() {
	   WebPageCanvas var1;
	    if ((var1 = this.activePage) != null && !((ItemListScreen) var1).items.isEmpty()) {
	        this.scrollPosition = ((ItemListScreen) var1).scrollOffset;
	        this.selectedIndex = ((ItemListScreen) var1).selectedIndex;
	        var1.clear();
	    }
	}
	
	public final void cancelPending() {
	    synchronized (this.pageLock) {
	        WebPageCanvas[] pages = {this.loadingPage, this.pendingPage};
	        for (int i = 0; i < pages.length; i++) {
	            WebPageCanvas var5;
	            String var6;
	            if ((var5 = pages[i]) != null && !StringUtils.isEmpty(var6 = var5.title2)) {
	                var5.suppressOptions = false;
	                if (this.offline) {
	                    OfflineMode.discardUrl(var6);
	                } else {
	                    MORANGE.instance.connectionManager.removeAttribute(var6);
	                    BrowserScreen.getInstance().findItemIndex(var6);
	                    Vector var3;
	                    (var3 = new Vector()).addElement(var6);
	                    this.currentUrl = this.backUrl = this.forwardUrl = null;
	                    if (!this.stopped) {
	                        BrowserScreen.getInstance();
	                        BrowserScreen.sendRequest((String) null, (byte) 3, var3, (String) null, 0, null, this.enabled);
	                    }
	                }

	                this.finishLoading(var5);
	                this.currentUrl = this.backUrl = this.forwardUrl = null;
	            }
	        }
	    }
	}
	
	public final void load(String referer, String url, int var3, String a) {
	    this.loadUrl(referer, url, var3, -1, a, -1);
	}
	
	private void switchTo( WebPageCanvas var1, int var2) {
	    if (Screen.display.currentScreen != var1) {
	        Screen.display.navigateTo(var1, this.parentFrame == null ? var2 : 0);
	    }

	}
	
	private void restoreHistory(int direction) {
	    if (direction == 2) {
	        pushHistory(this.forwardStack, this.activePage, ((ItemListScreen) this.activePage).scrollOffset, ((ItemListScreen) this.activePage).selectedIndex);
	    } else if (direction == 1) {
	        pushHistory(this.backStack, this.activePage, ((ItemListScreen) this.activePage).scrollOffset, ((ItemListScreen) this.activePage).selectedIndex);
	    }
	}
	
	public final boolean loadWithLock(WebPageCanvas page, String url, String referer, int direction, int scroll, int focus, String a, boolean b) {
		boolean var9;
		synchronized (contentLock) {
			var9 = loadFromCache(page, url, referer, direction, scroll, focus, a, b);
		}
		return var9;
	}
	
	private boolean loadFromCache(WebPageCanvas a, String url, String referer, int direction, int scroll, int focus, String referer2, boolean b) {
		boolean var14 = true;
		boolean var13 = false;
		String var10 = referer;
		if (!StringUtils.isEmpty(referer)) {
			String var11;
			if (!StringUtils.isEmpty(var11 = (String) redirects.get(referer))) {
				var10 = var11;
			}
		}
		if (!StringUtils.equalsCaseSensitive(referer, a.getUrl())
				&& !StringUtils.equalsCaseSensitive(var10, a.getUrl())
				|| ((ItemListScreen) a).items.isEmpty()) {
			MORANGE.instance.console
					.logLine(new StringBuffer().append("TryToGetFromCache: ")
							.append(var10).toString());
			if (a == this.activePage
					|| StringUtils.equalsCaseSensitive(this.activePage.getName(), url)) {
				direction = 0;
			}
			if (!RecordStoreCache.hasData(var10)) {
				MORANGE.instance.console.logLine(new StringBuffer().append("nocache: ")
						.append(var10).append(" ").append(url).append(" ")
						.append(this.activePage.getName()).toString());
				if (StringUtils.equalsCaseSensitive(this.activePage.getName(), url)) {
					((ItemListScreen) a).name = url;
					if (!b) {
						loadResource(referer, null, a, referer2, true);
					}
					return true;
				}
				return var13;
			}
			if (direction != 0) {
				switchTo(a, direction);
			}
			boolean var12 = true;
			boolean var16 = false;

			if (!this.isActive && a.isCurrent()) {
				registerCheckable(this);
			}
			byte[] var15 = RecordStoreCache.loadData(var10);
			if (!this.isActive && a.isCurrent()) {
				LoadingAnimator.removePending(this);
			}
			if (var15 == null) {
				if (!b) {
					loadResource(referer, null, a, referer2, true);
				}
				return true;
			}
			Integer var17;
			if ((var17 = (Integer) expiries.get(var10)) != null
					&& var17.intValue() < System.currentTimeMillis() / 1000L) {
				var16 = MORANGE.instance.connectionManager.state == 1;
				var12 = false;
			}
			restoreHistory(direction);
			if (!this.isActive && this.activePage != a) {
				saveScrollState();
				this.activePage = a;
			}
			a.setBusy(false);
			if (var15 != null) {
				try {
					a.loadDocument(var15,
							listener != null || a.isCurrent()
									|| this.activePage.isCurrent());
				} catch (Exception var8) {
				}
			}
			if (var16) {
				registerPage(a);
				WebPageCanvas var9 = createPage();
				if (!b) {
					loadResource(referer, ((ItemListScreen) a).data, var9, referer2,
							var12);
				}
				var14 = false;
			} else {
				registerPage(a);
			}
			((ItemListScreen) a).pendingOffset = scroll;
			((ItemListScreen) a).pendingFocus = focus;
			a.setBusy(true);
			if (this.isActive) {
				if (focus < 0
						&& StringUtils.equalsCaseSensitive(this.activePage.getName(), url)) {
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
				if (var14) {
					LoadingAnimator.removePending(this);
				}
			}
			WebPageCanvas.refreshTabsMenu();
			scrollPosition = 0;
			selectedIndex = -1;
			if (this.isActive) {
				removeHistoryFrom(referer);
			}
			return true;
		}
		MORANGE.instance.console.logLine(new StringBuffer().append(
				"Already has content. Skipped: ").append(referer).toString());
		syncChildFrames(a);
		registerPage(a);
		if (!b) {
			loadResource(referer, ((ItemListScreen) a).data, a, referer2, false);
		}
		return true;
	}
	
	private void loadUrl(String a, String url, int direction, int scroll, String referer, int focus) {
	   loadUrlInternal(a, url, direction, scroll, referer, focus, true);
	}
	
	private synchronized void loadUrlInternal(String var1, String var2, int var3, int var4, String var5, int var6, boolean var7) {
	    WebPageCanvas var11;
	    if (!StringUtils.isEmpty(var2)) {
	        if (StringUtils.startsWithIgnoreCase(var2, "platformRequest://")) {
	            String var10 = var2.substring("platformRequest://".length());
	            Screen.display.currentScreen.openUrl(var10);
	        } else if (StringUtils.startsWithIgnoreCase(var2, "mailto:")) {
	            String var9;
	            EmailHost var12;
	            if (!StringUtils.isEmpty(var9 = var2.substring("mailto:".length())) && (var12 = (EmailHost) ItemRegistry.find("EmailInterface")) != null) {
	                var12.composeEmail(var9, null, null, null, null, null, true);
	            }
	        } else {
	            this.cancelPending();
	            PageView var8 = this;
	            var11 = var3 == 0 ? this.activePage : this.createPage();
	            if (!var8.loadWithLock(var11, var1, var2, var3, var11 == var8.activePage ? var8.scrollPosition : var4, var11 == var8.activePage ? var8.selectedIndex : var6, var5, !var7) && var8.loadingPage == null) {
	                if (var8.isActive) {
	                    var8.restoreHistory(var3);
	                    if (var8.activePage != var11) {
	                        var8.saveScrollState();
	                        var8.activePage = var11;
	                    }

	                    if (var3 != 0) {
	                        var8.switchTo(var11, var3);
	                    }
	                }

	                String var15 = var8.loadResource(var2, (byte[]) null, var11, var5, true);
	                if (!var8.isActive) {
	                    var8.currentUrl = null;
	                    if (var3 == 1) {
	                        var8.backUrl = var15;
	                    } else if (var3 == 2) {
	                        var8.forwardUrl = var15;
	                    } else {
	                        var8.currentUrl = var15;
	                    }
	                }
	            }

	           WebPageCanvas.refreshTabsMenu();
	        } 
	    }
	   
	}
	
	public final boolean hasBackHistory() {
	    return !this.forwardStack.isEmpty();
	}
	
	private boolean isInactive() {
	    return !this.isActive;
	}
	
	private void setLoadingPage(WebPageCanvas pending, String title, boolean showPending) {
	    if (pending != null) {
	        pending.title2 = title;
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

	    if (this.isActive) {
	        this.registerCheckable(this);
	    } else {
	        Screen.display.setBusy(true);
	    }

	}
	
	private void finishLoading(WebPageCanvas page) {
	    synchronized (stateLock) {
	       if (page != null) {
	            page.title2 = null;
	        }

	        boolean var1 = false;
	        if (page == this.loadingPage) {
	            this.loadingPage = null;
	            var1 = true;
	        } else if (page == this.pendingPage) {
	            this.pendingPage = null;
	            var1 = true;
	        }

	        if (var1) {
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
	
	public final String fetchPage( WebPageCanvas page) {
	    if (this.stopped) {
	        return null;
	    } else {
	        String var2 = page.submitTarget;
	        String var5 = ArrayUtil.generateId();
	        WebPageCanvas newPage = createPage();
	        this.setLoadingPage(newPage, var5, false);
	        String var7;
	        if (this.offline) {
	            var7 = page.resolveUrl(page.submitUrl);
	            byte[] var8 = null;
	            StringBuffer var11 = new StringBuffer();
	            page.appendFormData(var11);
	            if ("POST".equals(page.submitMethod)) {
	                var8 = StringUtils.encodeUtf8(var11.toString());
	            } else {
	                var7 = new StringBuffer().append(var7).append("?").append(var11.toString()).toString();
	            }

	            Hashtable var9;
	            (var9 = new Hashtable()).put("Referer", page.getUrl());
	            var9.put("MoMaxImageWidth", String.valueOf(4 * ItemListScreen.getViewportWidth() / 5));
	            var9.put("MoImageQuality", String.valueOf(BrowserScreen.qualityCodes[BrowserScreen.imageQuality]));
	            var9.put("User-Agent", MORANGE.instance.platformInfo);
	            page.submitTarget = null;
	            page.submitMethod = null;
	            page.submitUrl = null;
	            page.pendingItem2 = null;
	            OfflineMode.submit(new MailEntry(this, var5, newPage, var7, "GET", var9, var8, null));
	        } else if (!this.stopped) {
	            Vector var4;
	            (var4 = new Vector()).addElement(page);
	            BrowserScreen.getInstance();
	            BrowserScreen.sendRequest(page.getUrl(), (byte) 2, var4, var5, 2, newPage, this.enabled);
	            BrowserScreen.getInstance().putPendingTab(var5, this);
	        }

	        if (this.isActive && StringUtils.equalsCaseSensitive(this.activePage.getName(), var2)) {
	            this.currentUrl = var5;
	        } else {
	            this.backUrl = var5;
	        }

	        return var5;
	    }
	}
	
	public final String loadResource(String url, byte[] var2, WebPageCanvas page, String referer, boolean var5) {
	    if (this.stopped) {
	        return null;
	    } else {
	        page.setUrl(url);
	        if (this.isActive && this.collecting) {
	            this.pendingData = url;
	            this.pendingPageRef = page;
	            this.pendingReferer = referer;
	            this.pendingCache = var5;
	            return null;
	        } else {
	            String var10 = ArrayUtil.generateId();
	            if (var5) {
	                RecordStoreCache.removeData(url);
	            }

	            this.setLoadingPage(page, var10, false);
	            Hashtable var11;
	            if (this.offline = OfflineMode.isOffline() && StringUtils.startsWithIgnoreCase(url, "http")) {
	                var11 = new Hashtable();
	                if (!StringUtils.isEmpty(referer)) {
	                    var11.put("Referer", referer);
	                }
	                var11.put("MoMaxImageWidth", String.valueOf(4 * ItemListScreen.getViewportWidth() / 5));
	                var11.put("MoImageQuality", String.valueOf(BrowserScreen.qualityCodes[BrowserScreen.imageQuality]));
	                var11.put("User-Agent", MORANGE.instance.platformInfo);
	                OfflineMode.submit(new MailEntry(this, var10, page, url, "GET", var11, (byte[]) null, null));
	            } else if (!this.stopped) {
					Vector var12;
					(var12 = new Vector()).addElement(url);
					var12.addElement(referer);
					var12.addElement(new Byte(var5 ? (byte) 1 : (byte) 0));
					var12.addElement(var2);
					BrowserScreen.getInstance();
					BrowserScreen.sendRequest(url, (byte) 1, var12, var10, var5 ? 2 : 0, page,
							this.enabled);
					BrowserScreen.getInstance().putPendingTab(var10, this);
				}

				this.currentUrl = var10;
				urlsByKey.put(var10, url);
	            return var10;
	        }
	    }
	}
	
	private void fetchImage(String url, String referer, ImageView var3) {
	    if (!this.stopped) {
	        if (!this.offline) {
	            if (StringUtils.isEmpty(referer)) {
	                return;
	            }

	            Vector var4;
	            String var5 = ArrayUtil.generateId();
	            if (this.isActive) {
	                this.registerCheckable(var3);
	            }
	            (var4 = new Vector()).addElement(url);
	            var4.addElement(referer);
	            MORANGE.instance.console.logLine(new StringBuffer().append("FOI: ").append(referer).toString());
	            if (!this.stopped) {
	                BrowserScreen.getInstance();
	                BrowserScreen.sendRequest(url, (byte) 5, var4, var5, 2, var3, this.enabled);
	                BrowserScreen.getInstance().putPendingTab(var5, this);
	            }
	        }
	    }
	}
	
	private void fetchAudio(String url, String referer, Screen var3) {
	    if (!this.stopped) {
	        if (!this.offline) {
	            if (StringUtils.isEmpty(referer)) {
	                return;
	            }

	            String var5 = ArrayUtil.generateId();
	            if (this.isActive) {
	                this.registerCheckable(this);
	            }

	            Vector var4;
	            (var4 = new Vector()).addElement(url);
	            var4.addElement(referer);
	            MORANGE.instance.console.logLine(new StringBuffer().append("FB: ").append(referer).toString());
	            if (!this.stopped) {
	                BrowserScreen.getInstance();
	                BrowserScreen.sendRequest(referer, (byte) 10, var4, var5, 2, var3, this.enabled);
	                BrowserScreen.getInstance().putPendingTab(var5, this);
	            }
	        }
	    }
	}
	
	public final void downloadFile(WebPageCanvas page) {
	    if (!this.stopped) {
	        if (!this.offline) {
	            String var2 = ArrayUtil.generateId();
	            Vector var3;
	            (var3 = new Vector()).addElement(page.getUrl());
	            var3.addElement(new Byte((byte) (this.isActive ? 10 : 11)));
	            page.collectImageNames(var3);
	            if (var3.size() == 2) {
	                return;
	            }

	            page.suppressOptions = true;
	            this.setLoadingPage(page, var2, true);
	            LoadingAnimator.removePending(this);
	            MORANGE.instance.console.logLine(new StringBuffer().append("FIWSF: ").append(page.getUrl()).toString());
	            if (!this.stopped) {
	                if (page.isInteractive2()) {
	                    RecordMessage.pendingStores.addElement(page.getUrl());
	                }
	                BrowserScreen.getInstance();
	                BrowserScreen.sendRequest(page.getUrl(), (byte) 9, var3, var2, 0, page, this.enabled);
	                BrowserScreen.getInstance().putPendingTab(var2, this);
	            }
	        }
	    }
	}
	
	private void clearBackHistory() {
	    this.forwardStack.removeAllElements();
	}
	
	public final void registerPage( WebPageCanvas a) {
	    cacheNotifier.dispatch(this, a);
	}
	
	private void removeHistoryFrom(String url) {
	    if (this.isActive) {
	        NamedItem var2 = new NamedItem(url, 0, "", -1);
	        int var3;
	        if ((var3 = this.backStack.indexOf(var2)) >= 0) {
	            while (var3 < this.backStack.size()) {
	                this.backStack.removeElementAt(var3);
	            }
	        }
	    }
	}
	
	public final void onPageContent( WebPageCanvas var1, byte[] var2) {
	    synchronized (this.listenerLock) {
	        if (this.listener != null) {
	            this.listener.handleData(this, var1, var2);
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
	
	public final void syncChildFrames(WebPageCanvas a) {
	   TabBar var2;
	    if ((var2 = a.getLeadingItem()) == null) {
	        return;
	    }
	    synchronized (var2.tabs) {
	        Vector var4 = new Vector();
	         PageView var3;
	         GroupMember member;
	         int var5;
	        String var7;
	        for (var5 = 0; var5 < var2.frames.size(); ++var5) {
	            member = (GroupMember) var2.frames.elementAt(var5);
	            var7 = a.resolveUrl(member.getName());
	            if ((var3 = var2.findTab(var7)) == null) {
	                var3 = BrowserScreen.getInstance().newTab(false, true);
	                var3.setStopped(this.stopped);
	                var3.setCommands(this.commands, this.commandListener, this.showCommands);
	                var3.parentFrame = var2;
	                var2.tabs.addElement(var3);
	                var3.activePage.setTitle(member.text);
	                var3.setTitle(var7);
	            }
	            var4.addElement(var3);

	            if (var5 == 0 && a.isCurrent()) {
	                Screen.display.navigateTo(var3.activePage, 0);
	            }

	            var3.reloadCurrent();
	        }

	        for (var5 = 0; var5 < var2.tabs.size(); ++var5) {
	            if (!var4.contains(var2.tabs.elementAt(var5))) {
	                var3 = (PageView) var2.tabs.elementAt(var5);
	                BrowserScreen.getInstance().removeTab(var3);
	                var2.tabs.removeElementAt(var5);
	                --var5;
	            }
	        }

	    }
	}
	
	public final synchronized void onDataReceived(String url, byte[] var2, WebPageCanvas page) throws IOException {
	    if (page != null && page == this.loadingPage) {
	        if (var2 != null && var2.length != 0) {
	            String var25 = null;
	            if (!StringUtils.isEmpty(url)) {
	                var25 = (String) urlsByKey.remove(url);
	            }

	            int var5 = 0;
	            if (page != this.activePage && StringUtils.equalsCaseSensitive(this.currentUrl, url)) {
	                var5 = 1;
	                if (StringUtils.equalsCaseSensitive(page.getUrl(), this.activePage.getUrl())) {
	                    ((ItemListScreen) page).pendingOffset = ((ItemListScreen) this.activePage).scrollOffset;
	                }

	                ((ItemListScreen) page).pendingFocus = ((ItemListScreen) this.activePage).selectedIndex;
	            } else {
	                this.saveScrollState();
	            }

	            page.setBusy(false);

	            try {
	                page.loadDocument(var2, this.activePage.isCurrent() || page.isCurrent() || this.listener != null);
	            } catch (OutOfMemoryError var22) {
	                System.gc();
	                MORANGE.instance.console.logLine(new StringBuffer().append("OnOpenUrl: ").append(var22).append(" Mem:").append(ArrayUtil.runtime.freeMemory()).toString());
	            }

	            page.setBusy(true);
	            if (var5 != 0) {
	                page.requestLayout();
	            }

	            SearchRecord var9;
	            if (page.isReadOnly() && !StringUtils.isEmpty(page.getUrl())) {
	                this.finishLoading(page);
	                (var9 = new SearchRecord()).title = page.getUrl();
	                this.handleActions(page, var9, false);
	                return;
	            }

	            if (!page.isLocked()) {
	                String var6 = StringUtils.defaultIfEmpty(var25, page.getUrl());
	                if (!StringUtils.isEmpty(var25) && !StringUtils.isEmpty(page.getUrl())) {
	                    if (var25.equals(page.getUrl())) {
	                        redirects.remove(page.getUrl());
	                    } else {
	                        redirects.put(page.getUrl(), var25);
	                    }
	                }

	                String var7 = "0";
	                String var8 = RecordStoreCache.store(var7, var6, var2);
	                if (page.isEditable()) {
	                    RecordStoreCache.touchEntry(var7, var6, var8);
	                    ContactCache.getInstance().addEntry(new CacheEntry(var7, var6, var8));
	                }

	                if (this.isActive) {
	                    expiries.put(var6, new Integer((int) (System.currentTimeMillis() / 1000L + (long) ((ItemListScreen) page).ordinal)));
	                }

	                RecordStoreCache.trimGroup(var7);
	                MORANGE.instance.console.logLine(new StringBuffer().append("cached: ").append(var6).toString());
	            }

	            if (this.isInactive()) {
	                BookmarkList.saveBookmark(HistoryList.getInstance(),
	                        new WebHistory(page.getUrl(), page.getTitle(), ((ItemListScreen) page).rawData, ((Screen) page).icon, System.currentTimeMillis(), true));
	            }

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

	            if (var5 != 0) {
	                this.saveScrollState();
	            }

	            if (this.isActive) {
	                this.removeHistoryFrom(page.getUrl());
	            }

	            this.finishLoading(page);
	            this.activePage = page;
	            WebPageCanvas.refreshTabsMenu();
	            BrowserScreen.getInstance().refreshTabs();
	            if (this.activePage.isCurrent() && ((ItemListScreen) this.activePage).items.isEmpty()) {
	                MORANGE.instance.console.logLine(new StringBuffer().append("PL: ").append(this.activePage.getUrl()).toString());
	                this.reloadCurrent();
	            }
	            this.registerPage(page);
	        } else {
	            expiries.put(page.getUrl(), new Integer((int) (System.currentTimeMillis() / 1000L + (long) ((ItemListScreen) page).ordinal)));
	            this.finishLoading(page);
	            this.registerPage(page);
	            this.onPageContent((WebPageCanvas) null, (byte[]) null);
	        }

	    }
	}
	
	public final void onImageLoaded(Vector var1, ImageView var2) {
	    if (this.isActive) {
	        LoadingAnimator.removePending(var2);
	    }

	    if (var2 != null && var2.hasData()) {
	        String var3 = (String) var1.elementAt(1);
	        int var4;
	        if (!StringUtils.isEmpty(var3) && (var4 = var3.lastIndexOf(47)) > 0 && var4 < var3.length() - 1) {
	            var3 = var3.substring(var4 + 1);
	        }

	        byte[] var5;
	        Image var6 = ImageCodec.decode(var5 = (byte[]) var1.elementAt(2), 0, var5.length);
	        var2.imageName = var3;
	        var2.imageBytes = var5;
	        var2.setImage(var6);
	    }
	}
	
	public final void onContactsDownloaded(Vector var1, Screen var2) {
	    if (this.isActive) {
	        LoadingAnimator.removePending(this);
	    }

	    if (var2 != null && var2.isCurrent() && !var2.noTitle) {
	        Dialog var3 = var2.panel;
	        SearchRecord var4 = (SearchRecord) (var3 == null ? null : var3.userData);
	        var2.clearMessage();
	        String var5 = (String) var1.elementAt(2);
	        byte[] var6 = (byte[]) var1.elementAt(3);
	        if (StringUtils.startsWithIgnoreCase(var5, "audio")) {
	            if (var6 != null && !StringUtils.isEmpty(var5)) {
	                VoiceRecorder.getInstance().play(new ByteArrayInputStream(var6), var5, MORANGE.instance.getVolumeLevel());
	            } else {
	                var2.showWithFlags(Strings.get("Invalid audio clip."), 1);
	            }
	        } else if (StringUtils.startsWithIgnoreCase(var5, "application/mocontacts")) {
	            if (!PimWriterSupport.isPimSupported()) {
	                Screen.display.currentScreen.showWithFlags(Strings.get("Writing to contact list is not supported by the phone."), 1);
	                return;
	            }

	            var2.showText(new StringBuffer().append(Strings.get("Looking for duplicates")).append("...").toString());
	            MessageHandler var8 = (MessageHandler) ItemRegistry.find("ContactInterface");
	            PhoneContactCollector var7 = new PhoneContactCollector();
	            synchronized (var7) {
	                var8.attach(var7);

	                try {
	                    var7.wait();
	                } catch (Exception var25) {
	                }
	            }

	            Hashtable var9 = new Hashtable();
	            if (var7.contacts != null) {
	                for (int var10 = 0; var10 < var7.contacts.size(); ++var10) {
	                    AddressBookEntry var11;
	                    String var12 = (var11 = (AddressBookEntry) var7.contacts.elementAt(var10)).getSearchText();
	                    var9.put(var12, var11);
	                }
	            }

	            Vector var19 = new Vector();
	            ByteArrayInputStream var21 = new ByteArrayInputStream(var6);

	            try {
	                for (int var11 = ArrayUtil.readInt(var21), var15 = 0; var15 < var11; ++var15) {
	                    var19.addElement(new AddressBookEntry(var21));
	                }
	            } catch (Exception var24) {
	            }

	            int var26 = var19.size();

	            AddressBookEntry var16;
	            for (int var13 = 0; var13 < var19.size(); ++var13) {
	                var16 = (AddressBookEntry) var19.elementAt(var13);
	                if (var9.containsKey(var16.getSearchText())) {
	                    var19.setElementAt((Object) null, var13);
	                    --var26;
	                }
	            }

	            var2.showText(new StringBuffer().append(Strings.get("Writing to phone")).append("...").toString());
	            byte var27 = PimWriterSupport.getWriter().writeContacts(var19);
	            var2.clearMessage();
	            String var17 = PhoneBookWriter.MESSAGES[var27];
	            if (var27 == 0) {
	                var17 = new StringBuffer().append(var17).append("\n").append(StringUtils.replaceAll(Strings.get("%COUNT% new contacts saved to the phone."), "%COUNT%", String.valueOf(var26))).toString();
	            }

	            var2.showWithFlags(var17, 1);

	            while (var2.panel != null) {
	                try {
	                    Thread.sleep(500L);
	                } catch (Exception var22) {
	                }
	            }

	            this.load(var4.url, var4.title, var4.type, this.activePage.getUrl());
	        }
	    }
	}
	
	public final void completeDownload(Vector var1, WebPageCanvas var2) {
	    if (var2 == null) {
	        return;
	    }
	    var1.removeElementAt(0);
	    var2.addImages(var1);
	    var2.suppressOptions = false;
	    this.finishLoading(var2);
	}
	
	private void returnToRoot() {
	    Screen.display.navigateTo(this.rootFrame, 2);
	    if (this.parentFrame != null) {
	        this.parentFrame.ensureProps();
	        this.parentFrame = null;
	    }

	}
	
	public final boolean navigateBack(boolean a) {
	    NamedItem var2;
	    if (this.backStack.isEmpty()) {
	        BrowserScreen.getInstance().setBusy(false);
	        this.scrollPosition = ((ItemListScreen) this.activePage).scrollOffset;
	        this.selectedIndex = ((ItemListScreen) this.activePage).selectedIndex;
	        this.saveScrollState();
	        BrowserScreen.getInstance().closeTab(this);
	        BrowserScreen.getInstance().setBusy(true);
	        return true;
	    } else if (StringUtils.equalsCaseSensitive((var2 = (NamedItem) popHistory(this.backStack)).text, this.activePage.getUrl())) {
	        this.activePage.scrollTo(var2.id);
	        this.activePage.selectItem(var2.flags);
	        return false;
	    } else {
	        this.loadUrlInternal((String) null, var2.text, 2, var2.id, var2.label, var2.flags, a);
	        return true;
	    }
	}
	
	public final void goForward() {
	    NamedItem var1;
	    if (this.forwardStack.isEmpty()) {
	        Screen.display.navigateTo(BrowserScreen.getInstance(), 2);
	        this.scrollPosition = ((ItemListScreen) this.activePage).scrollOffset;
	        this.selectedIndex = ((ItemListScreen) this.activePage).selectedIndex;
	        this.saveScrollState();
	    } else {
	        var1 = (NamedItem) popHistory(this.forwardStack);
	        this.loadUrl((String) null, var1.text, 1, var1.id, var1.label, var1.flags);
	    }
	}
	
	public final void saveCurrentState() {
	   this.scrollPosition = ((ItemListScreen) this.activePage).scrollOffset;
	    this.selectedIndex = ((ItemListScreen) this.activePage).selectedIndex;
	}
	
	public final Image getPageIcon() {
	    Image var1;
	    if ((var1 = ((Screen) this.activePage).icon) != null && var1 != Icons.placeholder) {
	        return var1;
	    } else {
	        return Icons.get(Icons.DEFAULT_ICON);
	    }
	}
	
	public final void addKey(String key1) {
	    synchronized (this.pendingKeys) {
	        if (!this.pendingKeys.contains(key1)) {
	            this.pendingKeys.addElement(key1);
	        }
	    }

	    PushNotifications.getInstance().listeners.put(key1, this);
	}
	
	public final void close2(boolean var1) {
	   synchronized (this.pendingKeys) {
	       Hashtable var3 = PushNotifications.getInstance().listeners;

	        for (int var2 = 0; var2 < this.pendingKeys.size(); ++var2) {
	            var3.remove(this.pendingKeys.elementAt(var2));
	        }

	        this.pendingKeys.removeAllElements();
	    }

	    CachePool.getInstance().release(this);
	    this.saveScrollState();
	    WebPageCanvas var4;
	    if ((var4 = this.loadingPage) != null) {
	        BrowserScreen.getInstance().findItemIndex(var4.title2);
	    }

	    WebPageCanvas var5;
	    if ((var5 = this.pendingPage) != null) {
	        BrowserScreen.getInstance().findItemIndex(var5.title2);
	    }

	    this.cancelPending();
	    this.backStack.removeAllElements();
	    this.forwardStack.removeAllElements();
	    if (var1 && this.activePage.isCurrent()) {
	        this.returnToRoot();
	    }

	}
	
	private void clearPendingRequest() {
	    pendingReferer = null;
	    pendingData = null;
	    pendingCache = false;
	    pendingPageRef = null;
	}
	
	public final boolean handleActions(WebPageCanvas a, SearchRecord b, boolean var3) {
	    if ( b== null) {
	        return false;
	    } else if (StringUtils.isEmpty( b.title)) {
	        return false;
	    } else {
	        boolean var4 = false;
	       Tokenizer var5 =  new Tokenizer( b.title, "\r\n");
	        this.clearPendingRequest();
	        this.collecting = true;

	        while (var5.hasMoreTokens()) {
	            String var6 = var5.nextToken();
	            if (var3) {
	                if (this.handleDialogAction( a,  b, var6)) {
	                    var4 = true;
	                }
	            } else if (this.handleCommand( a,  b, var6)) {
	                var4 = true;
	            }
	        }

	        this.collecting = false;
	        if (!StringUtils.isEmpty(this.pendingData)) {
	            this.loadResource(this.pendingData, ((ItemListScreen) this.pendingPageRef).data, this.pendingPageRef, this.pendingReferer, this.pendingCache);
	        }

	        return var4;
	    }
	}
	
	private boolean handleUrlAction( SearchRecord b, String var2) {
		StringFilter handler;
		if ((handler = ItemListScreen.getHandler(var2)) != null  && !StringUtils.startsWithIgnoreCase(var2, "http:") && !StringUtils.startsWithIgnoreCase(var2, "https:")) {
		    return ItemListScreen.dispatchUrl(var2);
		} else {
		    String var3 = this.activePage.resolveUrl(var2);
		    if (!this.isActive && BrowserScreen.alwaysOpenInTab) {
		       BrowserScreen.getInstance().openUrl(var3, false);
		    } else {
		        this.load(b.url, var3, b.type, this.activePage.getUrl());
		    }

		    MORANGE.instance.addVisitedUrl(var3);
		    this.activePage.markBufferDirty();
		    return true;
		}
	}
	
	private boolean handleCommand(WebPageCanvas a, SearchRecord b, String var3) {
	    if (StringUtils.isEmpty(var3)) {
	        return false;
	    } else {
	        if (StringUtils.endsWithIgnoreCase(var3, ".back()")) {
	            this.navigateBack(true);
	        } else if (StringUtils.endsWithIgnoreCase(var3, ".close()")) {
	            BrowserScreen.getInstance().closeTab(this);
	        } else if (StringUtils.endsWithIgnoreCase(var3, ".reload()")) {
	            this.activePage.reload(true);
	        } else {
	            Hashtable var4;
	            int var5;
	            int var6;
	            String var7;
	            if (StringUtils.startsWithIgnoreCase(var3, "sleep")) {
	                var4 = new Hashtable();
	                StringUtils.parseParams(var3.substring("sleep?".length()), var4, "\t");
	                var6 = StringUtils.parseIntOr((String) var4.get("ms"), 10, 0);

	                try {
	                    Thread.sleep((long) var6);
	                } catch (Exception var18) {
	                }
	            } else {
	                if (!StringUtils.startsWithIgnoreCase(var3, "showMsgBox")) {
	                    return this.handleUrlAction( b, var3);
	                }

	                var4 = new Hashtable();
	                StringUtils.parseParams(var3.substring("showMsgBox?".length()), var4, "\t");
	                var7 = (String) var4.get("msg");
	                var5 = "1".equals((String) var4.get("autoDismiss")) ? 0 : 1;
	                if (!StringUtils.isEmpty(var7)) {
	                    Screen var9 = Screen.display.currentScreen;
	                    var9.showWithFlags(var7, var5);
	                }
	            }
	        }

	        return true;
	    }
	}
	
	private boolean handleDialogAction(WebPageCanvas a, SearchRecord b, String var3) {
	    if (var3.indexOf("#") >= 0 && var3.length() > 1) {
	        pushHistory(backStack, activePage, ((ItemListScreen) activePage).scrollOffset, ((ItemListScreen) activePage).selectedIndex);
	        if (a.scrollToAnchor(var3)) {
	            return true;
	        }

	        popHistory(backStack);
	    }
	    Hashtable var4;
	    String var6;
	    int var7;
	    boolean var8;
	    SearchRecord var9;
	    TextLabel var10;
	    if (StringUtils.startsWithIgnoreCase(var3, "quickinput")) {
	        var4 = new Hashtable();
	        StringUtils.parseParams(var3.substring("quickinput?".length()), var4, "\t");
	        var6 = (String) var4.get("initialText");
	        var7 = 4096;

	        try {
	            String var5;
	            if (!StringUtils.isEmpty(var5 = (String) var4.get("maxSize"))) {
	                var7 = Integer.parseInt(var5);
	            }
	        } catch (Exception var23) {
	        }

	        if (var7 <= 0) {
	            var7 = 4096;
	        }

	        if (!StringUtils.isEmpty(var6)) {
	            if (var6.length() > var7) {
	                var6 = var6.substring(0, var7);
	            }
	        }

	        var8 = "1".equals((String) var4.get("smileys"));
	        (var10 = new TextLabel(a, "temp", 0)).setUrl(var3);
	        var10.setLabel(b.url);
	        new EditTextBox(Strings.get("Please input text"), var6, var7, 0, var10).showExtraCommands(var8).setListener(new HttpPoster(this, var3, a));
	        return true;
	    } else if (StringUtils.startsWithIgnoreCase(var3, "snapshot")) {
	        var4 = new Hashtable();
	        StringUtils.parseParams(var3.substring("snapshot?".length()), var4, "\t");
	        String var13;
	        if (!StringUtils.isEmpty(var13 = a.resolveUrl((String) var4.get("url")))) {
	            SnapshotService.takeSnapshot(new HttpPoster(this, var13));
	        }
	    } else if (StringUtils.startsWithIgnoreCase(var3, "recordAudio")) {
	        var4 = new Hashtable();
	        StringUtils.parseParams(var3.substring("recordAudio?".length()), var4, "\t");
	        String var14;
	        if (!StringUtils.isEmpty(var14 = a.resolveUrl((String) var4.get("url")))) {
	            if (MediaPlayerProvider.isSupported()) {
	                VoiceRecorder.getInstance().startRecording(new HttpPoster(this, var14));
	            } else {
	                Screen.display.currentScreen.showWithFlags(Strings.get("Audio recording not supported by phone."), 1);
	            }
	        }
	    } else {
	        ImageView var15;
	        String var25;
	        if (StringUtils.startsWithIgnoreCase(var3, "viewImage")) {
	            var4 = new Hashtable();
	            StringUtils.parseParams(var3.substring("viewImage?".length()), var4, "\t");
	            var25 = (String) var4.get("url");
	            (var15 = new ImageView()).setCaption(Strings.get("View Image"), Icons.placeholder);
	            fetchImage(this.activePage.getUrl(), var25, var15);
	        } else {
	            Screen var26;
	            if (StringUtils.startsWithIgnoreCase(var3, "playAudio")) {
	                var4 = new Hashtable();
	                StringUtils.parseParams(var3.substring("playAudio?".length()), var4, "\t");
	                var26 = Screen.display.currentScreen;
	                this.fetchAudio(this.activePage.getUrl(), (String) var4.get("url"), var26);
	                var26.showTextWithClose(new StringBuffer().append(Strings.get("Loading")).append("...").toString(), MORANGE.instance.connectionManager);
	            } else if (StringUtils.startsWithIgnoreCase(var3, "openUrl")) {
	                var4 = new Hashtable();
	                StringUtils.parseParams(var3.substring("OpenUrl?".length()), var4, "\t");
	                var25 = (String) var4.get("url");
	                a.markLeaving();
	                BrowserScreen.getInstance().openUrl(var25, true);
	            } else if (StringUtils.startsWithIgnoreCase(var3, "uploadContacts")) {
	                var4 = new Hashtable();
	                StringUtils.parseParams(var3.substring("uploadContacts?".length()), var4, "\t");
	                var25 = a.resolveUrl((String) var4.get("url"));
	                var8 = StringUtils.equalsCaseSensitive("1", (String) var4.get("import"));
	                if (!StringUtils.isEmpty(var25)) {
	                    MessageHandler var28;
	                    (var28 = (MessageHandler) ItemRegistry.find("ContactInterface")).upload(new HttpPoster(this, var25), var8);
	                }
	            } else if (StringUtils.startsWithIgnoreCase(var3, "downloadContacts")) {
	                var4 = new Hashtable();
	                StringUtils.parseParams(var3.substring("downloadContacts?".length()), var4, "\t");
	                var25 = a.resolveUrl((String) var4.get("url"));
	                (var9 = new SearchRecord()).title = a.resolveUrl((String) var4.get("urlAfter"));
	                var9.type = b.type;
	                var9.url = b.url;
	                if (!StringUtils.isEmpty(var25)) {
	                    (var26 = Screen.display.currentScreen).showTextWithCloseData(new StringBuffer().append(Strings.get("Loading")).append("...").toString(), MORANGE.instance.connectionManager, var9);
	                    this.fetchAudio(this.activePage.getUrl(), var25, var26);
	                }
	            } else {
	                if (!StringUtils.startsWithIgnoreCase(var3, "sendSMS")) {
	                    return this.handleCommand(a, b, var3);
	                }

	                (new SmsSender(this)).parseRequest(var3);
	            }
	        }
	    }

	    return true;
	}
	
	public final void onRepaintTask(ActionDispatcher dispatcher, Object o1) {
        if (dispatcher == cacheNotifier) {
           WebPageCanvas var3 = (WebPageCanvas)o1;
            if (!BrowserScreen.showImages && !this.isActive) {
                var3.loadResources();
            } else if (!var3.loadResources() && !var3.suppressOptions) {
                this.downloadFile(var3);
            }
        }
	}
}
