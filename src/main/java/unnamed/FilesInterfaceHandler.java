package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The "FilesInterface" other modules use to reach the online file browser
 * (e.g. e-mail picks an attachment with it), and the handler of the "mofiles:" links that open it (the home
 * page's Files entry). Registered while the file browser lives.
 */
public final class FilesInterfaceHandler implements FilesInterface, StringFilter {

    /**
     * Non-null only between start() and stop(). Both methods are synchronized on the class, so
     * this check-then-set cannot run twice at once.
     */
    private static FilesInterfaceHandler instance;

    /** Registers the "FilesInterface". */
    public static synchronized void start() {
        // A second start() does nothing, so the registry and the link handler hold one instance.
        if (instance == null) {
            instance = new FilesInterfaceHandler();
            ItemRegistry.register(instance);
            ItemListScreen.registerHandler("mofiles", instance);
        }
    }

    /** Unregisters the "FilesInterface". */
    public static synchronized void stop() {
        if (instance != null) {
            ItemRegistry.unregister(instance);
            ItemListScreen.unregisterHandler("mofiles", instance);
            // Cleared after both unregisters, so a later start() builds and registers a new
            // handler.
            instance = null;
        }
    }

    /** "mofiles:" shows the file browser. */
    public final boolean matches(String url) {
        // Case is ignored, so "MOFILES:" opens the browser too. Any other URL returns false and is
        // left to other handlers.
        if (!StringUtils.startsWithIgnoreCase(url, "mofiles:")) {
            return false;
        }
        FileBrowser.getInstance().chooser = null; // opened as Files, not as a chooser
        FileBrowser.getInstance().show();
        return true;
    }

    public final String getName() {
        return "FilesInterface";
    }

    /** Lets the user pick an online file; the choice goes to the listener. */
    public final void setListener(FileChooserListener listener) {
        // Unlike a "mofiles:" link, this sets a chooser, so the picked file is reported to the
        // listener.
        FileBrowser.getInstance().setChooser(listener);
    }

    public final void addEntry(String path, String name, int size) {
    }

    public final void updateEntry(String path, String name, int size) {
    }

    /** The icon for a file of this name. */
    public final Image getImage(String name) {
        return FileItem.iconFor(name);
    }
}
