package morange.component.contacts;

import unnamed.ContactsScreen;
import unnamed.ItemPair;
import unnamed.StatusListener;

/** The address book component (JAD C lists "contacts"): its module and the call that disposes of it. */
public final class I implements ItemPair {
    public final StatusListener getFirst() {
        return ContactsScreen.getInstance();
    }

    public final StatusListener getSecond() {
        return ContactsScreen.releaseInstance();
    }
}
