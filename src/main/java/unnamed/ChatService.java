package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The "ChatInterface" host and the handler of moim: URLs. Community chats and
 * chat rooms are drawn in the IM chat windows: a handle is the ChatSession of a
 * ChatContact whose owner is the ChatUser or ChatRoom.
 */
public final class ChatService implements ChatInterface, StringFilter {

	/**
	 * Single instance; start and stop do nothing when already in that state.
	 */
	public static ChatService instance;

	/**
	 * Registers as a chat interface and as handler of moim: URLs; stop undoes both.
	 */
	public static void start() {
		if (instance != null) {
			return;
		}
		instance = new ChatService();
		ItemRegistry.register(instance);
		ItemListScreen.registerHandler("moim", instance);
	}

	public static void stop() {
		if (instance == null) {
			return;
		}
		ItemRegistry.unregister(instance);
		ItemListScreen.unregisterHandler("moim", instance);
		instance = null;
	}

	public final String getName() {
		return "ChatInterface";
	}

	/** moim:ShowChatScreen (home-page notification), else the account list (moapp:moim:AddAccount is a server page). */
	public final boolean matches(String url) {
		// Prefix test ignores case; any moim: URL is claimed by returning true.
		if (!StringUtils.startsWithIgnoreCase(url, "moim:")) {
			return false;
		}
		String command = url.substring("moim:".length());
		if (StringUtils.startsWithIgnoreCase(command, "ShowChatScreen")) {
			ChatNotifier.getInstance().openLatestChat();
		} else {
			ChatAccountsScreen.getInstance().show();
		}
		return true;
	}

	/**
	 * chatData becomes the contact's owner; the contact is added to the chat list and its session
	 * is the handle.
	 */
	public final Object createChatHandle(String userId, String title, boolean online, Object chatData) {
		ChatContact contact = new ChatContact();
		contact.owner = chatData;
		contact.setString((byte) 0, userId);
		contact.setString((byte) 3, title);
		contact.setByte((byte) 1, (byte) (online ? 1 : 0));
		ChatSession session = new ChatSession(contact);
		ChatListScreen.getInstance().addItem(contact);
		return session;
	}

	/** Creates the window of a chat room. */
	public final Object createRoomHandle(String roomName, Object room) {
		// The room name serves as both id and title, and a room is always shown online.
		return createChatHandle(roomName, roomName, true, room);
	}

	/**
	 * Every handle must be a ChatSession from createChatHandle, or the cast throws
	 * ClassCastException.
	 */
	public final void show(Object chatHandle) {
		((ChatSession) chatHandle).showChat();
	}

	public final void open(Object chatHandle) {
		((ChatSession) chatHandle).onStarted();
	}

	public final void setActive(Object chatHandle, boolean active) {
		((ChatSession) chatHandle).setActive(active);
	}

	/** A room message " name > text". */
	public final void addRoomMessage(Object chatHandle, String name, String text) {
		((ChatSession) chatHandle).addRoomMessage(name, text);
	}

	/** An incoming 1:1 line. */
	public final void addIncomingLine(Object chatHandle, String text) {
		((ChatSession) chatHandle).addIncomingLine(text);
	}

	public final void appendLine(Object chatHandle, String text, int color) {
		((ChatSession) chatHandle).addStatus(text, color);
	}

	public final void addPicture(Object chatHandle, Image image, byte[] bytes, boolean notify) {
		((ChatSession) chatHandle).addPicture(image, notify);
	}

	public final Image getIcon(Object chatHandle) {
		return ((ChatSession) chatHandle).getIcon();
	}

	/** The room's server-defined menu (MenuCommands). */
	public final void setRoomMenu(Object chatHandle, Vector menu) {
		((ChatSession) chatHandle).chatView.setRoomMenu(menu);
	}

	/** My nickname in the room. */
	public final void setNickname(Object chatHandle, String nickname) {
		((ChatSession) chatHandle).setNickname(nickname);
	}

	/** The room could not be entered: its window is left when closed. */
	public final void setEnabled(Object chatHandle, boolean enabled) {
		((ChatSession) chatHandle).chatView.closeRequested = enabled;
	}
}
