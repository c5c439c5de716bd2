/*
 * Singleton hub between chat windows and the messaging managers. It keeps the list of ChatUser
 * conversations, sends user messages through FriendHandler and room messages through
 * ChatRoomManager, and tidies up when a window closes. It registers in ItemRegistry and as the
 * mochat: link handler, whose StartChat command opens a window via openChat.
 */
package unnamed;

import java.util.Vector;

public final class CommunityInterface implements CommunityHost, StringFilter {

	/**
	 * Set by initialize, cleared by unregister; getInstance creates it on demand.
	 */
	public static CommunityInterface instance;

	private Vector chats;

	public CommunityInterface() {
		this.chats = new Vector();
		ItemRegistry.register(this);
		ItemListScreen.registerHandler("mochat", this);
	}

	public static void unregister() {
		ItemRegistry.unregister(instance);
		ItemListScreen.unregisterHandler("mochat", instance);
		instance = null;
	}

	public static void initialize() {
		if (instance != null) {
			return;
		}

		instance = new CommunityInterface();
	}

	public static synchronized CommunityInterface getInstance() {
		if (instance == null) {
			initialize();
		}

		return instance;
	}

	public final String getName() {
		return "CommunityInterface";
	}

	/**
	 * A user chat drops its handle, so the next openChat builds a new window, and its homepage tab
	 * is closed; a room is left through ChatRoomManager.
	 */
	public final void onChatClosed(Object target) {
		ChatUser creator;
		if (target instanceof ChatUser) {
			(creator = (ChatUser) target).chatHandle = null;

			if (creator.webUrlHandle != null) {
				WebBrowser logWriter;
				if ((logWriter = (WebBrowser) ItemRegistry.find("WebInterface")) != null) {
					logWriter.closeTab(creator.webUrlHandle);
				}

				creator.webUrlHandle = null;
			}

		} else if (target instanceof ChatRoom) {
			ChatRoomManager.getInstance().leaveRoom((ChatRoom) target);
		}
	}

	/**
	 * A user receives a frame [userId, opcode, payload] sent through FriendHandler as type 1; a
	 * room gets opcode and payload via ChatRoomManager. Other recipient types send nothing.
	 */
	private static void sendPacket(Object recipient, byte opcode, byte[] payload) {
		if (recipient instanceof ChatUser) {
			Vector frame = new Vector();
			frame.addElement(new Integer(((ChatUser) recipient).userId));
			frame.addElement(new Byte(opcode));
			frame.addElement(payload);
			FriendHandler.getInstance();
			FriendHandler.sendMessage((byte) 1, frame, null, 0);

		} else if (recipient instanceof ChatRoom) {
			ChatRoomManager router;
			router = ChatRoomManager.getInstance();
			router.sendChatMessage(recipient, opcode, payload);
		}
	}

	// Sends the text to the recipient as a UTF-8 encoded message
	public final void sendText(Object recipient, String text) {
		sendPacket(recipient, (byte) 0, StringUtils.encodeUtf8(text));
	}

	// Sends raw data to the recipient
	public final void sendData(Object recipient, byte[] data) {
		sendPacket(recipient, (byte) 2, data);
	}

	public final void showPeerInfo(Object mediaScreen) {
		WebBrowser logWriter;
		if (mediaScreen instanceof ChatUser) {
			ChatUser removedChat;
			// The tab handle is reused and stored so onChatClosed can close the tab later.
			if ((logWriter = (WebBrowser) ItemRegistry.find("WebInterface")) != null) {
				(removedChat = (ChatUser) mediaScreen).webUrlHandle = logWriter.openInTab(removedChat.webUrlHandle, new StringBuffer().append("mochat:ViewFriendHomepage?userId=").append(((ChatUser) mediaScreen).userId).toString());
			}
		}

		if (mediaScreen instanceof ChatRoom) {
			ChatRoomManager.getInstance();
			ChatRoomManager.showRoom((ChatRoom) mediaScreen);
		}
	}

	public final void openMenuUrl(Object mediaScreen, String url) {
		StringFilter router;

		if (mediaScreen instanceof ChatRoom) {
			// URLs claimed by the web handler open in the room's own tab; other URLs go to their
			// registered handler. Non-room targets are ignored.
			if ((router = ItemListScreen.getHandler(url)) == ItemRegistry.find("WebInterface")) {
				WebBrowser logWriter;
				ChatRoom processedRoom;
				if ((logWriter = (WebBrowser) ItemRegistry.find("WebInterface")) != null) {
					processedRoom = (ChatRoom) mediaScreen;
					processedRoom.webUrlHandle = logWriter.openInTab(processedRoom.webUrlHandle, url);
				}

			} else {
				ItemListScreen.dispatchUrl(url);
			}
		}
	}

	/**
	 * Linear scan under the list lock; null when no chat has that userId.
	 */
	public final ChatUser findChat(int userId) {
		synchronized (this.chats) {
			for (int i = 0; i < this.chats.size(); i++) {
				ChatUser chat;
				if ((chat = (ChatUser) this.chats.elementAt(i)).userId == userId) {
					return chat;
				}
			}

			return null;
		}
	}

	public final void addChat(ChatUser newChat) {
		synchronized (this.chats) {
			// Vector.contains uses equals, so an equal chat is not added twice.
			if (!this.chats.contains(newChat)) {
				this.chats.addElement(newChat);
			}

		}
	}

	public final void openChat(ChatUser chat, boolean focus) {
		int index;
		ChatInterface chatRouter;
		if (chat == null) {
			return;
		}

		if ((chatRouter = (ChatInterface) ItemRegistry.find("ChatInterface")) == null) {
			return;
		}

		synchronized (this.chats) {
			// An equal chat already in the list replaces the argument, so the stored object keeps
			// its window handle.
			if ((index = this.chats.indexOf(chat)) < 0) {
				this.chats.addElement(chat);
			} else {
				chat = (ChatUser) this.chats.elementAt(index);
			}
		}

		Object chatHandle;
		// A window is created once per chat; with focus it is shown and marked active by online
		// state before open. An existing window is only shown when focus is set.
		if ((chatHandle = chat.chatHandle) == null) {
			chatHandle = chatRouter.createChatHandle(chat.name, chat.getName(), chat.isOnline(), chat);
			chat.chatHandle = chatHandle;

			if (focus) {
				chatRouter.show(chatHandle);
				chatRouter.setActive(chatHandle, chat.isOnline());
			}

			chatRouter.open(chatHandle);
		} else if (focus) {
			chatRouter.show(chatHandle);
		}
	}

	/**
	 * Claims every mochat: link with a non-empty command and returns true even for unknown
	 * commands.
	 */
	public final boolean matches(String query) {
		if (!StringUtils.startsWithIgnoreCase(query, "mochat:")) {
			return false;
		}

		String command;
		ChatUser chat;
		if (StringUtils.isEmpty(command = query.substring("mochat:".length()))) {
			return false;
		}

		// For "mochat:StartChat?42" the command is "StartChat?42" and ChatUser receives "42".
		if (StringUtils.startsWithIgnoreCase(command, "StartChat") && command.length() > "StartChat?".length()) {
			chat = new ChatUser(command.substring("StartChat?".length()));
			this.openChat(chat, true);
		}

		return true;
	}


}
