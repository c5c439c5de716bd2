package morange.component.chat;

import unnamed.ChatAccountsScreen;
import unnamed.ComponentEntry;
import unnamed.StatusListener;

/** The chat component (JAD C lists "chat"): its module and the call that disposes of it. */
public final class I implements ComponentEntry {
    /**
     * Hands out the shared ChatAccountsScreen; releaseModule disposes of that same screen.
     */
    public final StatusListener openModule() {
        return ChatAccountsScreen.getInstance();
    }

    public final StatusListener releaseModule() {
        return ChatAccountsScreen.disposeInstance();
    }
}
