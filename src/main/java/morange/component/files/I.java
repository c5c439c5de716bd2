package morange.component.files;

import unnamed.FileBrowser;
import unnamed.ComponentEntry;
import unnamed.StatusListener;

/** The files component (JAD C lists "files"): its module and the call that disposes of it. */
public final class I implements ComponentEntry {
    /**
     * Hands out the shared FileBrowser; releaseModule releases that instance again.
     */
    public final StatusListener openModule() {
        return FileBrowser.getInstance();
    }

    public final StatusListener releaseModule() {
        return FileBrowser.releaseInstance();
    }
}
