package morange.component.email;

import unnamed.EmailScreen;
import unnamed.ItemPair;
import unnamed.StatusListener;

/** The email component (JAD C lists "email"): its module and the call that disposes of it. */
public final class I implements ItemPair {
    public final StatusListener getFirst() {
        return EmailScreen.getInstance();
    }

    public final StatusListener getSecond() {
        return EmailScreen.close();
    }
}
