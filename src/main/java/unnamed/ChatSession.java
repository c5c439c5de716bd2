/*
 * Ties one contact's conversation to its chat view and the chat list: the constructor registers
 * the session in each place and dispose undoes each registration. Incoming lines, room messages
 * and pictures update the view, the last-activity time and the unread flag, and raise an alert.
 * Outgoing text and pictures take one of two routes, chosen by whether the contact has an owner:
 * through the host registered as "CommunityInterface", or as packets through the account screen
 * and the connection manager. Picture uploads on the packet route finish later, in accept.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ChatSession implements SysInfoHandler {

	public ChatContact conversation;
	public long lastActivity;
	/**
	 * Read by getIcon, where it takes precedence over the stored active flag; only setUnread
	 * changes it.
	 */
	private boolean unread = false;
	public ChatForm chatView;
	public String lastLine;
	public Vector pending = new Vector();

	public ChatSession(ChatContact conversation) {
		this.lastActivity = System.currentTimeMillis();
		this.conversation = conversation;
		this.chatView = new ChatForm(this);
		conversation.chatSession = this;
		ChatListScreen.getInstance().addOpenSession(this);
		ChatNotifier.getInstance().addChat(this);
		// Paired with the endRequest in dispose, which uses the same state test.
		if (MORANGE.instance.connectionManager.state == 1) {
			MORANGE.instance.connectionManager.beginRequest();
		}
	}

	public final void saveToHistory() {
		HistoryManager.getInstance().add(this);
	}

	private void showStartedAt() {
		chatView.showMessage(ChatForm.systemSender, Strings.get("Started at") + ": " + TimeUtil.formatDateTimeShort(System.currentTimeMillis()));
		ItemRegistry.find("CommunityInterface");
	}

	public final void setUnread(boolean enable) {
		// Assigns and tests in one step: true moves the session to the front of the chat list,
		// false takes it out of that list while its open-session registration stays.
		if (unread = enable) {
			ChatListScreen.getInstance().bringToFront(this);
		} else {
			ChatListScreen.getInstance().removeSession(this);
		}
	}

	public final void setNickname(String nickname) {
		chatView.nickname = nickname;
	}

	public final void onStarted() {
		// Byte slot 1 is the flag that setActive writes; a nonzero value shows the start-time
		// line.
		if (conversation.getByte((byte) 1) != 0) {
			showStartedAt();
		}
	}

	public final void dispose() {
		if (MORANGE.instance.connectionManager.state == 1) {
			MORANGE.instance.connectionManager.endRequest();
		}
		ChatNotifier.getInstance().removeChat(this);
		ChatListScreen.getInstance().removeOpenSession(this);
		ChatListScreen.getInstance().removeSession(this);
		chatView.clear();
		// The owner has to be read while conversation is still set, before it is nulled at the end
		// of this method.
		if (conversation != null) {
			if (conversation.owner != null) {
				ChatListScreen.getInstance().removeItem((WidgetBase) conversation);
			}
			conversation.chatSession = null;
		}
		CommunityHost listener;
		// The host is told only for owned contacts, matching the routing in sendMessage.
		if (((listener = (CommunityHost) ItemRegistry.find("CommunityInterface")) != null) && (conversation != null) && (conversation.owner != null)) {
			listener.onChatClosed(conversation.owner);
		}

		// Methods that read conversation, such as updateStatus, sendMessage and sendPicture,
		// expect to run before this point.
		conversation = null;
		pending.removeAllElements();
	}

	public final void closeChat() {
		chatView.goBack();
	}

	public final Image getIcon() {
		// Unread wins over the stored flag: unread gives the pending variant, otherwise a nonzero
		// slot 1 gives the normal icon and zero gives the plain one.
		Object icon = conversation.hasName() ? Icons.named : Icons.anonymous;
		if (unread) {
			return Icons.pending(icon);
		}
		if ((conversation != null) && (conversation.getByte((byte) 1) != 0)) {
			return Icons.get(icon);
		}
		return Icons.plain(icon);
	}

	public final void setActive(boolean active) {
		// The flag is stored only for owned contacts, but the view's online state follows active
		// for every contact and is switched only when it actually changes.
		if ((conversation != null) && (conversation.owner != null)) {
			if (active) {
				conversation.setByte((byte) 1, (byte) 1);
			} else {
				conversation.setByte((byte) 1, (byte) 0);
			}
		}
		if (active && !chatView.online) {
			chatView.onOnline();
		} else if (!active && chatView.online) {
			chatView.onOffline();
		}
	}

	public final void updateStatus() {
		chatView.setTitle(conversation.getDisplayName());
	}

	public final void addRoomMessage(String name, String text) {
		lastActivity = System.currentTimeMillis();
		lastLine = text;
		// The arrow goes before the name in right-to-left layouts and after it otherwise; for the
		// name "Ann" that is arrow + "Ann " or " Ann" + arrow.
		chatView.showMessage((Object) (WidgetBase.rtl ? (ChatForm.incomingArrow + name + " ") : (" " + name + ChatForm.incomingArrow)), text);
		if (!chatView.isCurrent()) {
			setUnread(true);
		}
		// Each preference flag is passed through as is; the sound is null whenever audio alerts
		// are off.
		MORANGE.instance.alert(ChatAccountsScreen.delayMs, MORANGE.bringToForegroundEnabled, MORANGE.vibrationEnabled, MORANGE.flashBacklightEnabled, MORANGE.audioAlertEnabled ? ChatAccountsScreen.alertSound : null);
	}

	public final void addStatus(String text, int color) {
		chatView.showStyledMessage(ChatForm.systemSender, text, color);
	}

	private void addNotice(String sender) {
		chatView.showMessage((Object) "", sender);
	}

	public final void addIncomingLine(String s) {
		lastActivity = System.currentTimeMillis();
		lastLine = s;
		// The start-time line is shown only ahead of the first entry of an empty view.
		if (chatView.items.isEmpty()) {
			showStartedAt();
		}
		chatView.showMessage((Object) ChatForm.incomingArrow, s);
		if (!chatView.isCurrent()) {
			setUnread(true);
		}
		MORANGE.instance.alert(ChatAccountsScreen.delayMs, MORANGE.bringToForegroundEnabled, MORANGE.vibrationEnabled, MORANGE.flashBacklightEnabled, MORANGE.audioAlertEnabled ? ChatAccountsScreen.alertSound : null);
	}

	public final void addPicture(Image image, boolean notify) {
		if (notify) {
			// Going through addIncomingLine also updates the activity time, marks the session
			// unread and raises the alert.
			addIncomingLine(Strings.get("Received picture:"));
		}
		chatView.addItem(new PictureItem(chatView, image, 0, null, ChatForm.defaultStyle()));
	}

	public final void showChat() {
		setUnread(false);
		chatView.show();
	}

	public final void sendMessage(String s) {
		CommunityHost listener;
		Vector parameters;
		// Owned contacts go through the registered host, and nothing is sent if no host is
		// registered; others go as a type-1 packet whose parameters are the account details, the
		// contact and the text, in that order.
		if (conversation.owner != null) {
			if ((listener = (CommunityHost) ItemRegistry.find("CommunityInterface")) != null) {
				listener.sendText(conversation.owner, s);
			}
		} else {
			(parameters = new Vector()).addElement(conversation.imAccount.details);
			parameters.addElement(conversation);
			parameters.addElement(s);
			ChatAccountsScreen.getInstance().sendPacket((byte) 1, parameters, null, 0, null);
		}
	}

	public final void sendPicture(byte[] imageBits, Image image) {
		Vector token;
		if (conversation.owner != null) {
			CommunityHost listener;
			if ((listener = (CommunityHost) ItemRegistry.find("CommunityInterface")) != null) {
				listener.sendData(conversation.owner, imageBits);
			}
			addNotice(Strings.get("Sent picture:"));
			chatView.addItem(new PictureItem(chatView, image, 0, null, ChatForm.defaultStyle()));
		} else {
			// The picture is shown at once; the upload result arrives later in accept.
			addNotice(Strings.get("Sending picture") + "...");
			chatView.addItem(new PictureItem(chatView, image, 0, null, ChatForm.defaultStyle()));
			(token = new Vector()).addElement(SnapshotSupport.getFileExtension());
			token.addElement(imageBits);
			String transactionID = ArrayUtil.generateId();
			// Registering before sendRequest lets the reply under this fresh id reach accept.
			MORANGE.instance.connectionManager.dispatcher.registerSysHandler(transactionID, this);
			MORANGE.instance.connectionManager.sendRequest(transactionID, 18, 0, new PacketSerializer().setTypeAndPayload((byte) 7, token), null);
		}
	}

	public final void accept(PacketSerializer result) {
		// A type-7 reply carries a name in its first header, which is sent to the contact as a
		// message and also shown locally as a notice.
		if (result.type == 7) {
			String name = (String) result.headers.elementAt(0);
			sendMessage(name);
			addNotice(name);
		}
	}

}
