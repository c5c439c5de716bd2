/*
 * Singleton list screen showing the contacts of one chat account, or of every account through the
 * ALL_CHATS sentinel, narrowed by a ChatFilter that showAccount sets. Incoming packets arrive
 * through onContactList and onChatMessage, which add new ChatContact items or merge into existing
 * ones, and opening a contact creates or reuses its ChatSession. Two session lists are kept:
 * unreadSessions, ordered most-recent-last and used for the title-bar indicator and for jumping to
 * news, and openSessions, an ordered list that chat forms step through by index. Changes for the
 * server go out through ChatAccountsScreen.sendPacket, and addCommands rebuilds the menu from the
 * account state and the selected contact.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class ChatListScreen extends RecordList implements
		KeyValueSink, FrameSource {
	/**
	 * Assigned by the constructor and cleared by onDispose, so the next getInstance call builds a
	 * fresh screen.
	 */
	public static ChatListScreen instance;
	/**
	 * Null until selectAccount runs; may be the ALL_CHATS sentinel, which several branches
	 * exclude.
	 */
	private ChatAccount currentAccount;
	private Command writeEmailCommand;
	private Command propertiesCommand;
	private Command showNicknamesCommand;
	private Command showIdsCommand;
	private Command loginCommand;
	private Command logoutCommand;
	private Command separatorCommand;
	/**
	 * Submenu that holds add, delete, the offline toggle and the nickname/ID toggle; refilled on
	 * every addCommands call.
	 */
	private MenuCommand moreCommand;
	private Command showOfflineCommand;
	private Command hideOfflineCommand;
	public static final ChatAccount ALL_CHATS = new ChatAccount(-1);
	/**
	 * Ordered most-recent-last by bringToFront; openNews and openLastSession take the last
	 * element.
	 */
	public Vector unreadSessions = new Vector();
	/**
	 * Navigation order for selectSession; entries come and go through addOpenSession and
	 * removeOpenSession.
	 */
	private Vector openSessions = new Vector();
	/**
	 * Chooses which toggle the More menu offers: nicknames shown means "Show IDs" is offered, and
	 * the reverse.
	 */
	public boolean showNicknames = true;

	private ChatListScreen() {
		super(Strings.get("Chat"), -1);
		instance = this;
		this.filter = new ChatFilter();
		this.loginCommand = new Command(Strings.get("Login"), 1, 0);
		// Priorities are offsets from the back command's, so with a back priority of 100 the order
		// is write email 91, properties 92, separator 93, More 94, logout 99.
		this.writeEmailCommand = new Command(Strings.get("Write email"), 1,
				listBackCommand.getPriority() - 9);
		this.propertiesCommand = new Command(Strings.get("Properties"), 1,
				listBackCommand.getPriority() - 8);
		this.separatorCommand = new Command("-", 1,
				listBackCommand.getPriority() - 7);
		this.moreCommand = new MenuCommand(0, Strings.get("More"), 1,
				this.separatorCommand.getPriority() + 1, null);
		this.logoutCommand = new Command(Strings.get("Logout"), 1,
				listBackCommand.getPriority() - 1);
		this.addCommand = new Command(Strings.get("Add friend"), 1, 0);
		// Rebuilt with the inherited command's label but a fixed priority of 10.
		this.deleteCommand = new Command(this.deleteCommand.getLabel(), 1, 10);
		this.showNicknamesCommand = new Command(Strings
				.get("Show nicknames"), 1, 20);
		this.showIdsCommand = new Command(Strings.get("Show IDs"), 1, 20);
		this.showOfflineCommand = new Command(Strings
				.get("Show offline contacts"), 1, 30);
		this.hideOfflineCommand = new Command(Strings
				.get("Hide offline contacts"), 1, 30);
		// Paired with unregister in onDispose so the title bar stops polling a disposed screen.
		TitleBarIcons.register(this);
	}

	public final void onDispose() {
		TitleBarIcons.unregister(this);
		instance = null;
	}

	/**
	 * The constructor stores itself in instance, so the new object needs no assignment here; the
	 * class lock keeps two threads from building two screens.
	 */
	public static synchronized ChatListScreen getInstance() {
		if (instance == null)
			new ChatListScreen();
		return instance;
	}

	public final Item loadItem(int index) {
		return null;
	}

	/**
	 * Only the title icon is refreshed, from the current account's icon.
	 */
	public final void refreshContacts() {
		if (this.currentAccount != null)
			setIcon(this.currentAccount.getIcon());
	}

	public final void addCommands(Vector commands) {
		// Add and delete are taken off the main command list and placed under More instead.
		commands.removeElement(this.addCommand);
		commands.removeElement(this.deleteCommand);
		addCommandSorted(commands, this.moreCommand);
		// Cleared first because this runs on every rebuild; otherwise submenu entries would pile
		// up.
		this.moreCommand.clearSubCommands();
		this.moreCommand.addSubCommand(this.addCommand);
		this.moreCommand.addSubCommand(this.deleteCommand);
		if ((this.currentAccount != null) && (this.currentAccount != ALL_CHATS)) {
			// The offline toggle appears only while the account's details are online: "show" when
			// offline contacts are hidden, "hide" when they are shown, and neither when the
			// account is offline.
			if ((!this.currentAccount.showOffline)
					&& (this.currentAccount.details.isOnline()))
				this.moreCommand.addSubCommand(this.showOfflineCommand);
			else if (this.currentAccount.details.isOnline())
				this.moreCommand.addSubCommand(this.hideOfflineCommand);
			// Status codes 1 and 2 get Logout; any other code gets Login.
			if ((this.currentAccount.statusCode == 2)
					|| (this.currentAccount.statusCode == 1))
				addCommandSorted(commands, this.logoutCommand);
			else
				addCommandSorted(commands, this.loginCommand);
		}
		if (getSelectedEntry() != null) {
			ChatContact contact = (ChatContact) getSelectedEntry();
			// Email is offered only when '@' appears after the first character: "a@b" gives index
			// 1 and qualifies, "@b" gives 0 and does not.
			if (contact.getString((byte) 0).indexOf('@') > 0) {
				EmailHost handler;
				if ((handler = (EmailHost) ItemRegistry
						.find("EmailInterface")) != null)
					addCommandSorted(commands, this.writeEmailCommand);
			}
			addCommandSorted(commands, this.propertiesCommand);
		}
		addCommandSorted(commands, this.separatorCommand);
		if (this.showNicknames)
			this.moreCommand.addSubCommand(this.showIdsCommand);
		else
			this.moreCommand.addSubCommand(this.showNicknamesCommand);
	}

	/**
	 * Returns true when the command is consumed here. For add and delete it reports handled only
	 * when the connection is not ready, and returns false when it is.
	 */
	public final boolean handleCommand(Command command) {
		boolean handled = false;
		if (command == this.logoutCommand) {
			// The user's answer comes back as a MenuCommand whose tag is logoutCommand, handled in
			// the last branch.
			showWithData(Strings.get("Confirm to logout?"), 12,
					this.logoutCommand);
			handled = true;
		} else if ((command == this.addCommand)
				|| (command == this.deleteCommand))
			handled = !MORANGE.instance.isConnectionReady();
		else if (command == this.loginCommand) {
			// Consumed even when the connection is not ready, in which case nothing happens.
			if (MORANGE.instance.isConnectionReady()) {
				// A second account is connected only when the accounts screen is active; otherwise
				// the premium prompt is shown.
				if (ChatAccountsScreen.getInstance().isActive())
					ChatAccountsScreen.getInstance().connectAccount(
							this.currentAccount);
				else
					super.requirePremium(Strings
							.get("login to multiple chat accounts."));
			}
			handled = true;
		} else if (command == this.showOfflineCommand) {
			// With no ready connection, handled stays false.
			if (MORANGE.instance.isConnectionReady()) {
				showWithData(Strings.get("Confirm to get offline contacts?"),
						12, this.showOfflineCommand);
				handled = true;
			}
		} else if (command == this.hideOfflineCommand) {
			// Offline contacts are collected first and removed afterwards, because storeItem
			// removes from the list and would disturb the scan; the lock is held only while
			// scanning.
			this.currentAccount.showOffline = false;
			// Offline contacts without an open session are dropped from the list
			Vector offline = new Vector();
			synchronized (this.selectedItems) {
				for (int k = 0; k < this.selectedItems.size(); k++) {
					ChatContact contact;
					if ((!(contact = (ChatContact) this.selectedItems
							.elementAt(k)).isOnline())
							&& (contact.chatSession == null)) {
						offline.addElement(contact);
					}
				}
			}
			// Passing false removes them locally without sending a packet.
			for (int j = 0; j < offline.size(); j++) {
				storeItem((ChatContact) offline.elementAt(j), false);
			}
			handled = true;
		} else if (command == this.writeEmailCommand) {
			emailContact((ChatContact) getSelectedEntry());
			handled = true;
		} else if (command == this.propertiesCommand) {
			showContactInfo((ChatContact) getSelectedEntry());
			handled = true;
		} else if (command == this.showNicknamesCommand) {
			this.showNicknames = true;
			// The buffer is marked dirty before the redraw so names are re-rendered in the new
			// mode.
			super.markBufferDirty();
			refreshDisplay();
		} else if (command == this.showIdsCommand) {
			this.showNicknames = false;
			super.markBufferDirty();
			refreshDisplay();
		} else if ((command instanceof MenuCommand)) {
			MenuCommand menuCommand;
			// Kind 2 commands carry, as tag, the command object that was passed to showWithData,
			// so the tag tells which confirmation was accepted.
			if ((menuCommand = (MenuCommand) command).kind == 2) {
				Object tag;
				if ((tag = menuCommand.tag) == this.logoutCommand) {
					// goBack runs first and may drop this account's contacts before the account
					// itself is removed.
					goBack();
					ChatAccountsScreen.getInstance().removeAccount(
							this.currentAccount);
					handled = true;
				} else if (tag == this.showOfflineCommand) {
					// The flag is set before the request so contacts arriving in the reply pass
					// the offline check in onContactList.
					this.currentAccount.showOffline = true;
					Vector request;
					(request = new Vector()).addElement(this.currentAccount);
					ChatAccountsScreen.getInstance().sendPacket((byte) 3,
							request, null, 0, null);
					handled = true;
				}
			}
		}
		return handled;
	}

	/**
	 * Takes the address from string field 0 and the name from field 3; returns quietly on a null
	 * contact or when no handler is registered under "EmailInterface".
	 */
	private static void emailContact(ChatContact contact) {
		if (contact == null)
			return;
		EmailHost handler;
		if ((handler = (EmailHost) ItemRegistry
				.find("EmailInterface")) == null)
			return;
		handler.composeEmail(contact.getString((byte) 0),
				contact.getString((byte) 3), null, null, null, null,
				true);
	}

	/**
	 * Builds "Name: <field 3>\nID: <field 0>\n" with localized labels and shows it.
	 */
	private void showContactInfo(ChatContact contact) {
		if (contact == null)
			return;
		StringBuffer buffer;
		(buffer = new StringBuffer()).append(
				Strings.get("Name")).append(": ").append(
				contact.getString((byte) 3)).append("\n");
		buffer.append(Strings.get("ID")).append(": ").append(
				contact.getString((byte) 0)).append("\n");
		showWithFlags(buffer.toString(), 1);
	}

	/**
	 * Removes the contact from the list and, if it has a session, saves, closes and disposes it.
	 * Only with notifyServer, a selected account and a non-empty ID is packet type 13 sent with
	 * the account and the ID. The item must be a ChatContact.
	 */
	public final void storeItem(Item item, boolean notifyServer) {
		removeItem((WidgetBase) item);
		ChatContact contact;
		ChatSession session;
		if ((session = (contact = (ChatContact) item).chatSession) != null)
			resetSession(session);
		if ((notifyServer)
				&& (this.currentAccount != null)
				&& (!StringUtils
						.isEmpty(contact.getString((byte) 0)))) {
			Vector request;
			(request = new Vector()).addElement(this.currentAccount);
			request
					.addElement(contact.getString((byte) 0));
			ChatAccountsScreen.getInstance().sendPacket((byte) 13,
					request, null, 0, null);
		}
	}

	/**
	 * Items other than ChatContact are ignored. A contact without a session gets a new one that is
	 * started, shown and marked active according to the contact's online state; an existing
	 * session is only shown.
	 */
	public final void onItemOpened(Item item) {
		if (!(item instanceof ChatContact))
			return;
		ChatContact contact;
		ChatSession session;
		if ((session = (contact = (ChatContact) item).chatSession) == null) {
			(session = new ChatSession(contact)).onStarted();
			session.showChat();
			session.setActive(contact.isOnline());
		} else {
			session.showChat();
		}
	}

	/**
	 * Opens a text box for a new contact's ID; the entered text returns through put, with this
	 * screen as listener.
	 */
	public final void onLoad() {
		new EditTextBox(Strings.get("New Contact"), "",
				500, 524289).setListener(this);
	}

	/**
	 * Acts only when the given form is the screen on display. Out-of-range indexes wrap: with 3
	 * sessions, -1 becomes 2 and 3 becomes 0. Navigation is skipped when the target view is
	 * already the current form.
	 */
	public final void selectSession(int index, ChatForm form, int offset) {
		if (!(display.currentScreen instanceof ChatForm))
			return;
		if (display.currentScreen != form)
			return;
		if (index < 0)
			index = this.openSessions.size() - 1;
		if (index >= this.openSessions.size())
			index = 0;
		ChatForm chatView;
		if ((chatView = ((ChatSession) this.openSessions
				.elementAt(index)).chatView) != form)
			form.navigateTo(chatView, offset);
	}

	/**
	 * Builds a probe contact to look for duplicates, so adding an ID already under this account
	 * shows a message and sends nothing. Otherwise the contact is added, the list is refreshed if
	 * visible, and packet type 12 is sent with the account and the ID.
	 */
	private void addFriend(ChatAccount group, String id) {
		if ((group == null) || (StringUtils.isEmpty(id)))
			return;
		ChatContact contact;
		(contact = new ChatContact()).setAccount(group);
		contact.setString((byte) 0, id);
		if (findItemIn(contact) != null) {
			showWithFlags(Strings.get("This friend is already in your list."),
					1);
			return;
		}
		addItem(contact);
		refreshIfVisible();
		Vector request;
		(request = new Vector()).addElement(group);
		request.addElement(id);
		ChatAccountsScreen.getInstance().sendPacket((byte) 12, request,
				null, 0, null);
	}

	/**
	 * Receives the text from the box opened in onLoad; empty input is ignored and the friend goes
	 * under the current account.
	 */
	public final void put(String text, Object source) {
		if (StringUtils.isEmpty(text))
			return;
		addFriend(this.currentAccount, text);
	}

	/**
	 * Leaving while the account's details are offline drops that account's contacts before the
	 * normal back handling.
	 */
	public final void goBack() {
		if ((this.currentAccount != null)
				&& (this.currentAccount.details != null)
				&& (!this.currentAccount.details
						.isOnline()))
			removeAccountContacts(this.currentAccount);
		super.goBack();
	}

	/**
	 * For a selected account, its status text replaces the default empty-list message.
	 */
	public final String getEmptyText() {
		if (this.currentAccount == null)
			return super.getEmptyText();
		return this.currentAccount.getStatusText();
	}

	/**
	 * History is saved before the chat is closed and the session disposed.
	 */
	private static void resetSession(ChatSession session) {
		session.saveToHistory();
		session.closeChat();
		session.dispose();
	}

	/**
	 * The items lock is held only while reading one element, since storeItem changes the list. The
	 * calls run between setBusy(false) and setBusy(true).
	 */
	public final void removeAccountContacts(ChatAccount group) {
		setBusy(false);
		int i = -1;
		while (true) {
			ChatContact contact;
			synchronized (this.items) {
				i++;
				if (i >= this.items.size())
					break;
				contact = (ChatContact) this.items.elementAt(i);
			}
			// After a removal, i steps back so the element that moved into this slot is read next:
			// with [A(group), B], A is removed, i returns to -1 and the next pass reads B at index
			// 0.
			if (contact.imAccount == group) {
				storeItem(contact, false);
				i--;
			}
		}
		setBusy(true);
	}

	/**
	 * Unlike removeAccountContacts, contacts stay in the list, so the index never steps back; byte
	 * field 1 is zeroed and any session is made inactive.
	 */
	public final void disableAccountContacts(ChatAccount group) {
		setBusy(false);
		int i = -1;
		while (true) {
			ChatContact contact;
			ChatSession session;
			synchronized (this.items) {
				i++;
				if (i >= this.items.size())
					break;
				contact = (ChatContact) this.items.elementAt(i);
			}
			if (contact.imAccount == group) {
				contact.setByte((byte) 1, (byte) 0);
				if ((session = contact.chatSession) != null)
					session.setActive(false);
			}
		}
		setBusy(true);
	}

	/**
	 * pendingOffset is reset only when switching to another account; reselecting the same account
	 * leaves it unchanged.
	 */
	public final void selectAccount(ChatAccount group) {
		if (group != this.currentAccount)
			this.pendingOffset = 0;
		showAccount(group);
		show();
	}

	/**
	 * ALL_CHATS gets a fixed title and no icon; a real account uses details string field 0 and its
	 * icon. The filter is reapplied so the list shows only that group.
	 */
	private void showAccount(ChatAccount group) {
		this.currentAccount = group;
		if (group == ALL_CHATS) {
			setTitle(Strings.get("All Chats"));
			setIcon(null);
		} else {
			setTitle(group.details.getString((byte) 0));
			setIcon(group.getIcon());
		}
		this.filter.setValue(group);
		reapplyFilter();
	}

	/**
	 * Headers hold the sending contact, the account as a contact, and the text, in that order.
	 */
	public final void onChatMessage(MessagePacket packet) {
		Vector params;
		ChatContact contact = (ChatContact) (
				params = packet.headers).elementAt(0);
		ChatContact account = (ChatContact) params
				.elementAt(1);
		String text = (String) params.elementAt(2);
		ChatAccount group;
		// A message for an account unknown to the accounts screen is dropped.
		if ((group = (ChatAccount) ChatAccountsScreen.getInstance()
				.findItemIn(new ChatAccount(account))) == null)
			return;
		contact.setAccount(group);
		ChatContact existing;
		// When the contact is already listed, the listed object is used so the line reaches its
		// existing session.
		if ((existing = (ChatContact) findItemIn(contact)) == null)
			addItem(contact);
		else
			contact = existing;
		ChatSession session;
		if ((session = contact.chatSession) == null)
			session = new ChatSession(contact);
		session.addIncomingLine(text);
	}

	/**
	 * Element 0 of the headers identifies the account and the remaining elements are its contacts.
	 */
	public final void onContactList(MessagePacket packet) {
		Vector params;
		if ((params = packet.headers).size() > 0) {
			ChatContact account = (ChatContact) params
					.elementAt(0);
			ChatAccount group;
			if ((group = (ChatAccount) ChatAccountsScreen
					.getInstance().
					findItemIn(new ChatAccount(
							account))) == null)
				return;
			setBusy(false);
			// The selected item is recorded in pendingItem before the list is rebuilt.
			this.pendingItem = super.getSelectedItem();
			for (int i = 1; i < params.size(); i++) {
				ChatContact member;
				(member = (ChatContact) params
						.elementAt(i)).setAccount(group);
				ChatContact existing;
				if ((existing = (ChatContact) findItemIn(member)) == null) {
					// A new contact is added only when the account shows offline contacts or the
					// contact is online.
					if ((group.showOffline)
							|| (member.isOnline()))
						addItem(member);
				} else {
					ChatSession session;
					// Session activity changes only when the online state flips, but any existing
					// session gets updateStatus.
					if (((session = existing.chatSession) != null)
							&& (existing.isOnline() != member.isOnline()))
						session.setActive(member.isOnline());
					if (session != null)
						session.updateStatus();
					// Fresh fields are merged into the listed contact, which is then removed and
					// re-added through addItem.
					existing.store.mergeFrom(member.store);
					removeItem((WidgetBase) existing);
					addItem(existing);
					// An existing contact that went offline is dropped when offline contacts are
					// hidden and it has no session.
					if ((!group.showOffline)
							&& (!existing.isOnline())
							&& (session == null))
						storeItem(existing, false);
				}
			}
			setBusy(true);
		}
	}

	/**
	 * The indicator icon shows while any unread session exists; otherwise there is no image.
	 */
	public final Image getImage() {
		if (hasOpenSessions())
			return ChatIcons.get(ChatIcons.indicatorIcon);
		return null;
	}

	public final byte getKind() {
		return 2;
	}

	/**
	 * Opens the conversation of the most recent unread session.
	 */
	public final void openNews() {
		if (hasOpenSessions()) {
			ChatSession session = (ChatSession) this.unreadSessions
					.elementAt(this.unreadSessions.size() - 1);
			onItemOpened(session.conversation);
		}
	}

	public final boolean isActive() {
		return hasOpenSessions();
	}

	/**
	 * True when unreadSessions holds any entry.
	 */
	private synchronized boolean hasOpenSessions() {
		if (!this.unreadSessions.isEmpty())
			return true;
		return false;
	}

	/**
	 * Removing before adding keeps one entry per session and moves it to the end: bringing A to
	 * front in [A, B] gives [B, A].
	 */
	public final synchronized void bringToFront(ChatSession session) {
		this.unreadSessions.removeElement(session);
		this.unreadSessions.addElement(session);
		display.repaint();
		ChatNotifier.getInstance().refreshForChat(session);
		markBufferDirty();
	}

	/**
	 * Returns false with nothing unread; otherwise shows the most recent session.
	 */
	public final synchronized boolean openLastSession() {
		if (this.unreadSessions.isEmpty())
			return false;
		((ChatSession) this.unreadSessions.lastElement()).showChat();
		return true;
	}

	public final synchronized void removeSession(ChatSession session) {
		this.unreadSessions.removeElement(session);
		ChatNotifier.getInstance().refreshNotification();
		markBufferDirty();
	}

	/**
	 * A repaint is requested only while a chat form is showing.
	 */
	public final synchronized void addOpenSession(ChatSession session) {
		this.openSessions.addElement(session);
		if ((display.currentScreen instanceof ChatForm))
			display.repaint();
		markBufferDirty();
	}

	public final synchronized void removeOpenSession(
			ChatSession session) {
		this.openSessions.removeElement(session);
		if ((display.currentScreen instanceof ChatForm))
			display.repaint();
		markBufferDirty();
	}

	/**
	 * Vector.indexOf gives -1 for a session that is not open.
	 */
	public final int indexOfSession(ChatSession session) {
		return this.openSessions.indexOf(session);
	}

	public final int getSessionCount() {
		return this.openSessions.size();
	}

	/**
	 * Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0 to size-1.
	 */
	public final ChatSession getSession(int index) {
		return (ChatSession) this.openSessions.elementAt(index);
	}
}
