package unnamed;

import java.util.Vector;

/**
 * Hidden page views that load a page in the background for a DataHandler (the hot links of the
 * Web start screen). request() reuses the view returned by an earlier call, so the handle kept by the
 * caller stays the same; the received page reaches handler.handleData(view, page, bytes).
 */
public final class BackgroundLoader {
    private static BackgroundLoader instance;
    private final Vector views = new Vector();

    private BackgroundLoader() {
    }

    /**
     * Created lazily under the class lock; release() clears it, and the next call starts an empty
     * pool.
     */
    public static synchronized void ensureStarted() {
        if (instance == null) {
            instance = new BackgroundLoader();
        }
    }

    public static synchronized BackgroundLoader getInstance() {
        ensureStarted();
        return instance;
    }

    /** Stops and forgets every hidden view (web component torn down). */
    public static synchronized void release() {
        if (instance == null) {
            return;
        }
        Vector views = instance.views;
        synchronized (views) {
            for (int i = 0; i < views.size(); i++) {
                PageView view = (PageView) views.elementAt(i);
                // The listener is cleared first so a page still arriving reaches no handler after
                // teardown.
                view.setListener(null);
                view.cancelPending();
            }
            views.removeAllElements();
        }
        instance = null;
    }

    /** Forgets a view that is being closed. */
    public final void release(PageView view) {
        synchronized (this.views) {
            this.views.removeElement(view);
        }
    }

    /** Loads url in a hidden view, the cached copy first. */
    public static Object request(Object previous, String url, DataHandler handler) {
        return request(previous, url, handler, false);
    }

    /**
     * Loads url in a hidden view for handler.
     * @param previous the handle returned by an earlier call (or null)
     * @param force true to ask the server for a fresh copy, false to take the cached copy when there is one
     * @return the handle of the hidden view
     */
    public static Object request(Object previous, String url, DataHandler handler, boolean force) {
        BackgroundLoader pool = getInstance();
        PageView view;
        synchronized (pool.views) {
            // An earlier view is reused only while this pool still holds it. After release(), or
            // for an unknown handle, a new view is made, so callers must keep the returned handle.
            if (previous instanceof PageView && pool.views.contains(previous)) {
                view = (PageView) previous;
                // Cancels the earlier load so it cannot deliver after the new request.
                view.cancelPending();
            } else {
                view = new PageView();
                view.setPendingPage(view.activePage);
                view.setActive(true);
                view.canNotify = false;
                view.enabled = false;
                pool.views.addElement(view);
            }
        }
        // Set outside the lock; a reused view gets the new handler before it loads.
        view.setListener(handler);
        if (force) {
            view.loadResource(url, null, view.activePage, null, true);
        } else {
            view.load(null, url, 0, null);
        }
        return view;
    }
}
