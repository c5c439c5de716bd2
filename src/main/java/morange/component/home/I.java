package morange.component.home;

import unnamed.HomePage;
import unnamed.ItemPair;
import unnamed.StatusListener;

/** The home component (JAD C lists "home"): its module and the call that disposes of it. */
public final class I implements ItemPair {
    public final StatusListener getFirst() {
        return HomePage.getInstance();
    }

    public final StatusListener getSecond() {
        return null;
    }
}
