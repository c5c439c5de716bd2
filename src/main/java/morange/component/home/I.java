package morange.component.home;

import unnamed.HomePage;
import unnamed.ComponentEntry;
import unnamed.StatusListener;

/** The home component (JAD C lists "home"): its module and the call that disposes of it. */
public final class I implements ComponentEntry {
    public final StatusListener openModule() {
        return HomePage.getInstance();
    }

    /**
     * Home has no dispose step: null is returned and nothing is released.
     */
    public final StatusListener releaseModule() {
        return null;
    }
}
