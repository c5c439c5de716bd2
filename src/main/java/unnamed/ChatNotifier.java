/*
 * Keeps one shared list of open chat sessions and shows it as a single chat button on the home
 * screen. Adding or removing a session and the refresh methods all lead into updateNotification.
 * That method builds the button on first use and removes it when the list is empty. Otherwise it
 * fills the button from the given session, or from the last one added. openLatestChat opens that
 * same last session.
 */
package unnamed;

import java.util.Vector;

public final class ChatNotifier {

	private static ChatNotifier instance;
	/**
	 * Creates the single instance on first call; it is synchronized so two threads calling at once
	 * cannot each create one.
	 */
	public static synchronized ChatNotifier getInstance() {
		if (instance == null) {
			instance = new ChatNotifier();
		}
		return instance;
	}

	public Vector/*<ChatSession>*/ chats = new Vector();
	private ChatNotifier() { }


	public synchronized void removeChat(ChatSession chat) {
		chats.removeElement(chat);
		// Passing null makes the button fall back to the last remaining session.
		updateNotification(null);
	}

	public synchronized void addChat(ChatSession chat) {
		if (chat == null) { return; }
		// A duplicate is ignored without a refresh, so each session appears in the list at most
		// once.
		if (chats.contains(chat)) { return; }
		chats.addElement(chat);

		updateNotification(chat);
	}

	public void refreshForChat(ChatSession chat) {
		updateNotification(chat);
	}

	public void refreshNotification() {
		updateNotification(null);
	}

	// Notification

	private FormButton notification;

	private synchronized void updateNotification(ChatSession chat) {
		final HomeScreen hs = (HomeScreen) ItemRegistry.find("HomeInterface");
		// Returns without doing anything until the home screen is registered; the button is then
		// built on a later call.
		if (hs == null) { return; }

		if (notification == null) {
			notification = new FormButton(hs.getForm(),
										  "", "",
										  "", "",
										  2,
										  Icons.get(Icons.CHAT),
										  null);
			// Removing the button relies on this group id, through removeButton(-2000).
			notification.groupId = -2000;
			notification.tag = notification.groupId;
			notification.setUrl("moim:ShowChatScreen");
		}

		if (chats.isEmpty()) {
			hs.removeButton(-2000);
			return;
		}

		if (chat == null) {
			// lastElement is the most recently added session, because addChat appends.
			chat = (ChatSession) chats.lastElement();
		}

		String token = Strings.get("You have %N% chat");
		// With 3 sessions, "%N%" becomes "3" and pluralize receives the count 3.
		token = StringUtils.replaceAll(token, "%N%", String.valueOf(chats.size()));
		notification.setConfirmMessage(StringUtils.pluralize(token, chats.size()));

		notification.setPrimaryImage(Icons.get(Icons.CHAT));
		if (chat != null) {
			notification.setImageUrl(chat.conversation.getDisplayName());
			notification.setSecondaryImageUrl(chat.lastLine);
			notification.setTitle(TimeUtil.formatTime(chat.lastActivity, false));
			notification.setPrimaryImage(chat.getIcon());
		}

		// The button is added only once; after that a visible form is just laid out again.
		if (hs.getForm().items.contains(notification) == false) {
			hs.addButton(notification);
		} else {
			if (hs.getForm().isCurrent()) {
				hs.getForm().requestLayout();
			}
		}
	}

	public synchronized void openLatestChat() {
		if (chats.isEmpty() == false) {
			((ChatSession) chats.lastElement()).showChat();
		}
	}
}
