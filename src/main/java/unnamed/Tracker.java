package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The "FilesInterface" other modules use to reach the online file browser
 * (e.g. e-mail picks an attachment with it). Registered while the file browser lives.
 */
public final class Tracker implements ImageHost {

    private static Tracker instance;

    /** Registers the "FilesInterface". */
    public static synchronized void start() {
        if (instance == null) {
            instance = new Tracker();
            ItemRegistry.register(instance);
        }
    }

    /** Unregisters the "FilesInterface". */
    public static synchronized void stop() {
        if (instance != null) {
            ItemRegistry.unregister(instance);
            instance = null;
        }
    }

    public final String getName() {
        return "FilesInterface";
    }

    /** Lets the user pick an online file; the choice goes to the listener. */
    public final void setListener(EventHandler listener) {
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
