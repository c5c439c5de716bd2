package morange.component.chat;

import unnamed.ChatAccountsScreen;
import unnamed.ItemPair;
import unnamed.StatusListener;

/** The chat component (JAD C lists "chat"): its module and the call that disposes of it. */
public final class I implements ItemPair {
    public final StatusListener getFirst() {
        return ChatAccountsScreen.getInstance();
    }

    public final StatusListener getSecond() {
        return ChatAccountsScreen.disposeInstance();
    }
}
