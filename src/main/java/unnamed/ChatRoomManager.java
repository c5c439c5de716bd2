/*
 * Keeps track of the chat rooms the user has joined and acts on both links and network replies
 * about them. A single shared instance registers as the processor for ChatRoomPacket traffic and
 * as the handler for "mochatroom" links. Requests go out through sendRequest as typed
 * ChatRoomPackets; a ChatRoom is passed as the handle so that putValue can recover it from
 * connectionManager when the reply arrives. putValue then dispatches by packet type to the join,
 * member-list, enter/leave, message, notice and menu handlers. Each of these updates the room's
 * chat window through the registered ChatInterface, and updates RoomMemberList when that list is
 * showing the same room. The rooms vector is shared between callers and is locked on itself for
 * every access.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ChatRoomManager extends ItemListScreen implements StringFilter, PacketProcessor {

    public static ChatRoomManager instance;
    /**
     * Rooms opened through openRoom. findRoom, openRoom and leaveRoom all lock on this vector
     * before touching it.
     */
    private Vector rooms = new Vector();

    /**
     * Undoes both registrations made by the constructor, then clears instance so that the next
     * create or getInstance builds a new manager.
     */
    public static void unregister() {
        MORANGE.instance.connectionManager.dispatcher.unregisterProcessor(
            ChatRoomPacket.resourceId,
            instance
        );
        ItemListScreen
            .unregisterHandler("mochatroom", instance);
        instance = null;
    }

    /**
     * Not synchronized itself; getInstance is the synchronized entry point that calls it.
     */
    public static void create() {
        if (instance != null)
            return;
        instance = new ChatRoomManager();
    }

    public ChatRoomManager() {
        MORANGE.instance.connectionManager.dispatcher.registerProcessor(
            ChatRoomPacket.resourceId,
            this
        );
        ItemListScreen.registerHandler("mochatroom",
            this
        );
    }

    public static synchronized ChatRoomManager getInstance() {
        if (instance == null)
            create();
        return instance;
    }

    /**
     * Sends request type 1 with no arguments, no peer and no handle, so no room is tied to its
     * reply.
     */
    public final void sendHello() {
        sendRequest(
            (byte)1,
            null,
            null,
            0,
            null
        );
    }

    /**
     * Returns false only when the "mochatroom:" prefix is missing or nothing follows it. Every
     * other such link returns true, even when no action follows. Both branches cut a fixed length
     * that includes the '?', so "mochatroom:EnterRoom?abc" opens new ChatRoom("abc").
     * "mochatroom:EnterRoom?" has nothing after the '?' and only returns true.
     */
    public final boolean matches(String text) {
        if (!StringUtils.startsWithIgnoreCase(text, "mochatroom:"))
            return false;

        String itemText = text.substring("mochatroom:".length());
        if (StringUtils.isEmpty(itemText)) {
            return false;
        }
        else if (StringUtils
            .startsWithIgnoreCase(itemText, "EnterRoom")) {
            if (itemText.length() > "EnterRoom?".length()) {
                openRoom(
                    new ChatRoom(
                        itemText.substring("EnterRoom?".length())
                    ),
                    true
                );
            }
        }
        else if (StringUtils
            .startsWithIgnoreCase(itemText, "ShowPeerList")
            && itemText.length() > "ShowPeerList?".length()) {
            // The parameters are split on tab characters. A missing roomId passes -1 as the
            // fallback, and findRoom then finds no room unless a room has that id.
            Hashtable params = new Hashtable();
            StringUtils.parseParams(
                itemText.substring("ShowPeerList?".length()),
                params,
                "\t"
            );
            int roomId = StringUtils
                .parseIntOr(
                    (String)params.get("roomId"),
                    10,
                    -1
                );
            ChatRoom room;
            if ((room = findRoom(roomId)) != null) {
                showRoom(room);
            }
        }

        return true;
    }

    /**
     * handle is passed on to connectionManager.sendRequest. putValue later gets an object back for
     * each reply through removeAttribute, and that is how a ChatRoom reaches the type 9, 11 and 47
     * cases.
     */
    public static void sendRequest(byte type, Vector args, String peerId, int relayId, Object handle) {
        MORANGE.instance.connectionManager.sendRequest(peerId,
            ChatRoomPacket.resourceId,
            relayId,
            new ChatRoomPacket().setTypeAndPayload(type, args),
            handle
        );
    }

    /**
     * Linear scan by roomId under the rooms lock; returns null when no room matches.
     */
    private ChatRoom findRoom(int roomId) {
        synchronized (rooms) {
            for (int i = 0; i < rooms.size(); i++) {
                ChatRoom room;
                if ((room = (ChatRoom)rooms
                    .elementAt(i)).roomId == roomId) {
                    return room;
                }
            }
        }
        return null;
    }

    /**
     * Handles that are not a ChatRoom are ignored. The headers are room id, an empty string, byte
     * 0, the message type and the payload, sent as request type 12.
     */
    public final void sendChatMessage(Object handle, byte type, byte[] payload) {
        if (!(handle instanceof ChatRoom))
            return;

        ChatRoom room = (ChatRoom)handle;
        Vector headers = new Vector();
        headers.addElement(new Integer(room.roomId));
        headers.addElement("");
        headers.addElement(new Byte((byte)0));
        headers.addElement(new Byte(type));
        headers.addElement(payload);

        sendRequest(
            (byte)12,
            headers,
            null,
            0,
            null
        );
    }

    /**
     * Does nothing when room is null or no ChatInterface is registered. The window is created and
     * stored right after the join request is sent, before any reply comes back. Because of that, a
     * second call for the same room finds windowHandle set and only shows the window.
     */
    private void openRoom(ChatRoom room, boolean show) {
        if (room == null) {
            return;
        }

        ChatInterface chatIntf;
        if ((chatIntf = (ChatInterface)ItemRegistry
            .find("ChatInterface")) == null) {
            return;
        }

        // reuse the already known instance of this room
        synchronized (rooms) {
            int idx = rooms.indexOf(room);
            if (idx < 0) {
                rooms.addElement(room);
            }
            else {
                room = (ChatRoom)rooms.elementAt(idx);
            }
        }

        Object handle;
        if ((handle = room.windowHandle) == null) {
            Vector headers = new Vector();
            headers.addElement(new Integer(room.roomId));
            // A null password is sent as an empty string. The room goes along as the handle, so
            // the reply reaches putValue case 9 with it.
            headers
                .addElement(StringUtils.nullToEmpty(room.password));
            sendRequest(
                (byte)9,
                headers,
                ArrayUtil.generateId(),
                0,
                room
            );

            handle = chatIntf
                .createRoomHandle(room.roomName, room);
            room.windowHandle = handle;
            chatIntf
                .appendLine(
                    handle,
                    Strings.get("Entered at") + ": "
                        + TimeUtil
                            .formatDateTimeShort(System
                                .currentTimeMillis()),
                    0x7D7D7D
                );
        }

        if (show)
            chatIntf.show(handle);
    }

    /**
     * Clearing windowHandle at the end means a later openRoom sends a new type 9 join and creates
     * a new window. The two web tabs are closed only when a WebInterface is registered.
     */
    public final void leaveRoom(ChatRoom room) {
        WebBrowser wntf;
        if ((wntf = (WebBrowser)ItemRegistry
            .find("WebInterface")) != null) {
            wntf.closeTab(room.chatHandle);
            wntf.closeTab(room.webUrlHandle);
        }

        synchronized (rooms) {
            rooms.removeElement(room);
        }

        Vector headers = new Vector();
        headers.addElement(new Integer(room.roomId));
        sendRequest(
            (byte)10,
            headers,
            null,
            0,
            null
        );
        room.windowHandle = null;
    }

    /**
     * Points the shared RoomMemberList at this room before showing it, so the list shows this
     * room's members.
     */
    public static void showRoom(ChatRoom room) {
        RoomMemberList.getInstance().setRoom(room);
        RoomMemberList.getInstance().show();
    }

    /**
     * Every payload is decoded as a ChatRoomPacket, whatever the key.
     */
    public final Message readValue(int key, InputStream payload)
        throws IOException {
        return new ChatRoomPacket().readFrom(payload);
    }

    /**
     * Header layout: 0 is the room id, 1 is the sender key, 4 is the message type and 5 is the
     * payload. The sender is looked up in the member list with a probe ChatRoomPeer that has an
     * empty second field. Rooms with no open window are also ignored.
     */
    private void handleIncomingMessage(Vector headers) {
        if (headers.isEmpty())
            return;

        ChatRoom room;
        if ((room = findRoom(
            (Integer)headers
                .elementAt(0)
        )) == null) {
            return;
        }

        // messages from unknown members or from the current user are ignored
        ChatRoomPeer peer;
        if (room.windowHandle == null
            || (peer = (ChatRoomPeer)RecordList
                .findItem(
                    room.members,
                    new ChatRoomPeer(
                        (String)headers
                            .elementAt(1),
                        ""
                    )
                )) == null
            || StringUtils.equalsIgnoreCase(
                MORANGE.instance.currentUser,
                peer.getString((byte)0)
            )) {
            return;
        }

        byte msgType = ((Byte)headers
            .elementAt(4))
            .byteValue();
        byte[] payload = (byte[])headers
            .elementAt(5);

        ChatInterface chatIntf;
        if ((chatIntf = (ChatInterface)ItemRegistry
            .find("ChatInterface")) == null) {
            return;
        }

        // Type 0 is UTF-8 text. Type 2 adds a blank line under the sender's name, then the decoded
        // picture. Any other type is dropped.
        if (msgType == 0) {
            String text = StringUtils.decodeUtf8(payload);
            chatIntf.addRoomMessage(room.windowHandle, peer.getName(), text);
        }
        else if (msgType == 2) {
            chatIntf.addRoomMessage(room.windowHandle, peer.getName(), " ");
            Image image = ImageCodec
                .decode(payload, 0, payload.length);
            chatIntf.addPicture(room.windowHandle, image, payload, false);
        }
    }

    /**
     * Header layout: 0 is the room id, 1 is the text colour, 2 is the message type and 3 is the
     * payload. Unlike handleIncomingMessage, there is no sender or member check here.
     */
    private void handleRoomNotice(Vector headers) {
        if (headers.isEmpty())
            return;

        ChatRoom room;
        if ((room = findRoom(
            (Integer)headers
                .elementAt(0)
        )) == null) {
            return;
        }

        if (room.windowHandle == null) {
            return;
        }

        int color = ((Integer)headers
            .elementAt(1)).intValue();
        byte msgType = ((Byte)headers
            .elementAt(2))
            .byteValue();
        byte[] payload = (byte[])headers
            .elementAt(3);

        ChatInterface chatIntf;
        if ((chatIntf = (ChatInterface)ItemRegistry
            .find("ChatInterface")) == null) {
            return;
        }

        if (msgType == 0) {
            String text = StringUtils.decodeUtf8(payload);
            chatIntf.appendLine(room.windowHandle, text, color);
        }
        else if (msgType == 2) {
            chatIntf.appendLine(room.windowHandle, " ", color);
            Image image = ImageCodec
                .decode(payload, 0, payload.length);
            chatIntf.addPicture(room.windowHandle, image, payload, false);
        }
    }

    /**
     * Header 1 already holds a ChatRoomPeer object. It is added to members only if findItem finds
     * no match, so a repeated enter notice does not add a second copy, although the notice line is
     * still shown each time.
     */
    private void handleUserEntered(Vector headers) {
        ChatRoom room;
        if ((room = findRoom(
            (Integer)headers
                .elementAt(0)
        )) == null) {
            return;
        }

        if (room.windowHandle == null) {
            return;
        }

        ChatRoomPeer peer = (ChatRoomPeer)headers
            .elementAt(1);
        if (RecordList.findItem(room.members, peer) == null) {
            room.members.addElement(peer);
        }

        ChatInterface chatIntf;
        if ((chatIntf = (ChatInterface)ItemRegistry
            .find("ChatInterface")) != null) {
            chatIntf
                .appendLine(
                    room.windowHandle,
                    StringUtils
                        .replaceAll(
                            Strings.get("%NAME% has entered."),
                            "%NAME%",
                            peer.getName()
                        ),
                    0x7D7D7D
                );
        }

        // RoomMemberList is updated only when it is showing this room; any other room's list is
        // rebuilt from members when setRoom is called.
        if (RoomMemberList.getInstance().currentRoom == room) {
            RoomMemberList.getInstance().addMember(peer);
        }
    }

    private void handleUserLeft(Vector headers) {
        ChatRoom room;
        if ((room = findRoom(
            (Integer)headers
                .elementAt(0)
        )) == null) {
            return;
        }

        if (room.windowHandle == null) {
            return;
        }

        // The member found in the list is used in preference to the header's peer, so the notice
        // and the removal from RoomMemberList use the stored entry.
        ChatRoomPeer peer = (ChatRoomPeer)headers
            .elementAt(1);
        ChatRoomPeer leftMember;
        if ((leftMember = (ChatRoomPeer)RecordList
            .findItem(room.members, peer)) != null) {
            room.members.removeElement(leftMember);
        } else {
            leftMember = peer; // not in the list: its notice still shows
        }

        ChatInterface chatIntf;
        if ((chatIntf = (ChatInterface)ItemRegistry
            .find("ChatInterface")) != null) {
            chatIntf
                .appendLine(
                    room.windowHandle,
                    StringUtils
                        .replaceAll(
                            Strings.get("%NAME% has left."),
                            "%NAME%",
                            leftMember.getName()
                        ),
                    0x7D7D7D
                );
        }

        if (RoomMemberList.getInstance().currentRoom == room) {
            RoomMemberList.getInstance().removeMember(leftMember);
        }
    }

    /**
     * Removes the room id at index 0 from headers, changing the packet's own vector, so only the
     * menu entries reach setRoomMenu. Nothing happens for an unknown or closed room.
     */
    private static void showRoomMenu(ChatRoom room, Vector headers) {
        if (room == null || room.windowHandle == null) {
            return;
        }

        headers.removeElementAt(0);

        ChatInterface chatIntf;
        if ((chatIntf = (ChatInterface)ItemRegistry
            .find("ChatInterface")) != null) {
            chatIntf.setRoomMenu(room.windowHandle, headers);
        }
    }

    /**
     * removeAttribute runs for every packet type, so any object stored under this handle is
     * removed even when the case does not use it. A failed cast or a missing header element in any
     * handler throws into the catch below, where it is only logged.
     */
    public final void putValue(String handle, Message payload) {
        if (!ArrayUtil.isValidFor(payload, MORANGE.instance.synced))
            return;

        try {
            ChatRoomPacket packet = (ChatRoomPacket)payload;
            Object room = MORANGE.instance.connectionManager
                .removeAttribute(handle);
            Vector headers = packet.headers;

            switch (packet.type) {
                case 47: {
                    showRoomMenu((ChatRoom)room, headers);
                }
                    break;
                // Header 0 is a result code. Code 0 with a known room sends two follow-up
                // requests, 11 with header 1 and 47 with the room id, each with the room as handle
                // so their replies reach cases 11 and 47. Code 3 does nothing. Any other code
                // re-enables the room window.
                case 9: {
                    byte code = ((Byte)headers.elementAt(0))
                        .byteValue();

                    if (code == 0) {
                        if (room != null) {
                            Vector args = new Vector();
                            args
                                .addElement(headers
                                    .elementAt(1));
                            sendRequest(
                                (byte)11,
                                args,
                                ArrayUtil.generateId(),
                                0,
                                room
                            );

                            args = new Vector();
                            args
                                .addElement(new Integer(((ChatRoom)room).roomId));
                            sendRequest(
                                (byte)47,
                                args,
                                ArrayUtil.generateId(),
                                0,
                                room
                            );
                        }
                    }
                    else if (code != 3) {
                        ChatInterface chatIntf;
                        if ((chatIntf = (ChatInterface)ItemRegistry
                            .find("ChatInterface")) != null) {
                            chatIntf
                                .setEnabled(((ChatRoom)room).windowHandle, true);
                        }
                    }
                }
                    break;
                case 11: {
                    ChatRoom chatRoom;
                    if ((chatRoom = (ChatRoom)room) != null) {
                        // Copies every header element into the room's members; each element is
                        // later cast to ChatRoomPeer.
                        ArrayUtil
                            .copyRange(
                                headers,
                                0,
                                headers.size(),
                                chatRoom.members
                            );

                        ChatInterface chatIntf;
                        if (!chatRoom.members.isEmpty()
                            && (chatIntf = (ChatInterface)ItemRegistry
                                .find("ChatInterface")) != null) {
                            String draft = null;
                            for (int i = 0; i < chatRoom.members
                                .size(); i++) {
                                ChatRoomPeer peer = (ChatRoomPeer)chatRoom.members
                                    .elementAt(i);
                                // The first member whose slot 0 equals currentUser (the true flag
                                // is passed to equalsOptionalCase) supplies the nickname for the
                                // window.
                                if (StringUtils
                                    .equalsOptionalCase(
                                        MORANGE.instance.currentUser,
                                        peer.getString((byte)0),
                                        true
                                    )) {
                                    draft = peer.getName();
                                    break;
                                }
                            }

                            if (!StringUtils.isEmpty(draft)) {
                                chatIntf
                                    .setNickname(
                                        chatRoom.windowHandle,
                                        draft
                                    );
                            }

                            StringBuffer sb = new StringBuffer();
                            sb.append(
                                    Strings
                                        .get("Users in this chatroom")
                                )
                                .append(": ");
                            for (int i = 0; i < chatRoom.members
                                .size(); i++) {
                                sb
                                    .append(
                                        ((ChatRoomPeer)chatRoom.members
                                            .elementAt(i))
                                            .getName()
                                    )
                                    .append(", ");
                            }
                            // Removing the last two characters is safe because members is not
                            // empty, so at least one ", " was appended. Example: members Ann and
                            // Bo give "Users in this chatroom: Ann, Bo".
                            sb
                                .delete(
                                    sb.length() - 2,
                                    sb.length()
                                );

                            chatIntf
                                .appendLine(
                                    chatRoom.windowHandle,
                                    sb.toString(),
                                    0x7D7D7D
                                );
                        }

                        // Refreshes RoomMemberList only when it is already showing this room.
                        if (RoomMemberList
                            .getInstance().currentRoom == chatRoom) {
                            RoomMemberList.getInstance().setRoom(
                                chatRoom
                            );
                        }
                    }
                }
                    break;
                case 18: {
                    handleUserEntered(headers);
                }
                    break;
                case 19: {
                    handleUserLeft(headers);
                }
                    break;
                case 17: {
                    handleIncomingMessage(headers);
                }
                    break;
                case 44: {
                    handleRoomNotice(headers);
                }
                    break;
                case 45: {
                    // Header 0 is a string from which the first "EnterRoom?".length() characters
                    // (10) are cut. The room is opened or joined without its window being shown.
                    openRoom(
                        new ChatRoom(
                            ((String)headers.firstElement())
                                .substring("EnterRoom?".length())
                        ),
                        false
                    );
                }
                    break;
                default:
                    break;
            }
        }
        catch (Exception ex) {
            MORANGE.instance.console
                .logLine("processChatRoom: " + ex);
        }
    }

}
