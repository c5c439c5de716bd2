package morange.component.contacts;

import unnamed.ContactsScreen;
import unnamed.ComponentEntry;
import unnamed.StatusListener;

/** The address book component (JAD C lists "contacts"): its module and the call that disposes of it. */
public final class I implements ComponentEntry {
    /**
     * Hands out the shared ContactsScreen; releaseModule releases that instance again.
     */
    public final StatusListener openModule() {
        return ContactsScreen.getInstance();
    }

    public final StatusListener releaseModule() {
        return ContactsScreen.releaseInstance();
    }
}
