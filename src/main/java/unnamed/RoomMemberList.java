package unnamed;

import javax.microedition.lcdui.Command;

/**
 * The member list of a chat room ("User(s)", mochatroom:ShowPeerList). Its rows
 * are the room's ChatRoomPeers; opening one offers that member's server-defined
 * actions, whose URLs are dispatched like any link.
 */
public final class RoomMemberList extends RecordList {

    public static RoomMemberList instance;
    public ChatRoom currentRoom;

    /**
     * The constructor stores itself in instance, which getInstance relies on because it drops the
     * result of new.
     */
    private RoomMemberList() {
        super(Strings.get("User(s)"), -1);
        instance = this;
        // Room members offer no New or Delete commands.
        addCommand = null;
        deleteCommand = null;
    }

    public static synchronized RoomMemberList getInstance() {
        if (instance == null)
            new RoomMemberList();
        return instance;
    }

    /** Shows the members of the room. */
    public final void setRoom(ChatRoom room) {
        this.currentRoom = room;
        setTitle(room.roomName);
        replaceItems(room.members, true);
        refreshIfVisible();
    }

    public final void addMember(ChatRoomPeer peer) {
        if (peer != null && findItemIn(peer) == null)
            addItem(peer);
        refreshIfVisible();
    }

    public final void removeMember(ChatRoomPeer peer) {
        if (peer != null)
            removeItem(peer);
    }

    public final boolean handleCommand(Command command) {
        // Menu commands tagged with a String carry a member action URL. Anything else falls
        // through to RecordList handling.
        if (command instanceof MenuCommand && ((MenuCommand) command).tag instanceof String) {
            ItemListScreen.dispatchUrl((String) ((MenuCommand) command).tag);
            return true;
        }
        return false;
    }

    public final void onItemOpened(Item item) {
        if (!(item instanceof ChatRoomPeer))
            return;
        ChatRoomPeer peer = (ChatRoomPeer) item;
        // A member without actions opens nothing.
        if (peer.entries.isEmpty())
            return;
        showWithCommands(peer.getName(), null, peer.entries, 0);
    }

    public final void goBack() {
        // Leaving drops the room reference.
        this.currentRoom = null;
        super.goBack();
    }
}
