package morange.component.files;

import unnamed.FileBrowser;
import unnamed.ItemPair;
import unnamed.StatusListener;

/** The files component (JAD C lists "files"): its module and the call that disposes of it. */
public final class I implements ItemPair {
    public final StatusListener getFirst() {
        return FileBrowser.getInstance();
    }

    public final StatusListener getSecond() {
        return FileBrowser.releaseInstance();
    }
}
