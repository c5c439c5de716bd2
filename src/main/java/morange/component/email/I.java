package morange.component.email;

import unnamed.EmailScreen;
import unnamed.ComponentEntry;
import unnamed.StatusListener;

/** The email component (JAD C lists "email"): its module and the call that disposes of it. */
public final class I implements ComponentEntry {
    public final StatusListener openModule() {
        return EmailScreen.getInstance();
    }

    /**
     * Closing the EmailScreen is this component's dispose step.
     */
    public final StatusListener releaseModule() {
        return EmailScreen.close();
    }
}
