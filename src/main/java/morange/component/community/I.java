package morange.component.community;

import unnamed.FriendHandler;
import unnamed.ComponentEntry;
import unnamed.StatusListener;

/**
 * The community chat component (JAD C lists "community", after "chat"): 1:1 chats
 * between Morange users (mochat:) and chat rooms (mochatroom:). It draws its
 * windows through the chat component's "ChatInterface".
 */
public final class I implements ComponentEntry {
    /**
     * The FriendHandler instance is the module; releaseModule hands back whatever
     * FriendHandler.release() returns.
     */
    public final StatusListener openModule() {
        return FriendHandler.getInstance();
    }

    public final StatusListener releaseModule() {
        return FriendHandler.release();
    }
}
