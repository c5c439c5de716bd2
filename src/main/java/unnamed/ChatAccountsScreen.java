/*
 * Keeps the list of chat accounts and speaks the chat protocol for it over dispatcher key 5. The
 * singleton is built by getInstance, whose constructor starts the chat service, registers for key
 * 5 and adds a settings model, and disposeInstance undoes those steps. Outgoing requests go
 * through sendPacket with type 4 to connect, 5 to remove, 6 to list, and 11 from storeItem.
 * Replies arrive in putValue, which reconciles the list, updates account status, or forwards
 * contact and message packets to ChatListScreen. An account's status moves to 1 on a connect
 * request, then to 2 or 3 on its reply, and back to 0 on removal.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class ChatAccountsScreen extends RecordList
implements StatusListener, PacketProcessor {

    public static ChatAccountsScreen instance;
    private MORANGE app;
    private Command historyCommand;
    private Command separatorCommand;
    private MenuCommand moreCommand;
    private Command refreshCommand;
    /**
     * Placeholder entry for adding an account; the loops and actions below skip AddAccountItem
     * instances, and onHide puts it back into the list.
     */
    public static final AddAccountItem ADD_ACCOUNT_ITEM = new AddAccountItem();
    public static String alertSound = "/chat/alert.amr";
    public static String autoLoginKey = "CHAT_AUTO_LOGIN";
    public static String saveHistoryKey = "CHAT_SAVE_HISTORY";
    public static int delayMs = 1500;
    /**
     * Read once when the class loads; only the stored string "1" turns it on, and a missing key
     * counts as "0". saveHistory follows the same rule.
     */
    public static boolean autoLogin = ConfigStore.loadConfigWithDefault(autoLoginKey, "0").equals("1");
    public static boolean saveHistory = ConfigStore.loadConfigWithDefault(saveHistoryKey, "0").equals("1");
    /**
     * Accounts that onBack disconnected while at status 2; when autoLogin is off, onShow
     * reconnects these instead of the whole list.
     */
    private Vector offlineAccounts = new Vector();

    /**
     * instance is assigned first, so a getInstance call made while the constructor runs returns
     * this object instead of building another. Menu priorities place History 7 and the separator 6
     * below the back command, with More directly after the separator.
     */
    private ChatAccountsScreen() {
        super(Strings.get("Chat"), -1);
        instance = this;
        this.app = MORANGE.instance;
        super.filter = new ChatFilter();
        super.showCount = false;
        this.addCommand = new Command(Strings.get("Add account"), Command.SCREEN, addCommand.getPriority());
        this.historyCommand = new Command(Strings.get("History"), Command.SCREEN, listBackCommand.getPriority() - 7);
        this.separatorCommand = new Command("-", Command.SCREEN, listBackCommand.getPriority() - 6);
        this.moreCommand = new MenuCommand(0, Strings.get("More"), Command.SCREEN, separatorCommand.getPriority() + 1, null);
        this.refreshCommand = new Command(Strings.get("Refresh list"), Command.SCREEN, 10);
        this.deleteCommand = new Command(Strings.get("Delete"), Command.SCREEN, 20);
        ChatListScreen.getInstance();
        HistoryManager.getInstance();
        ChatService.start();
        // Key 5 is the same key sendPacket passes to sendRequest, and disposeInstance unregisters
        // it.
        this.app.connectionManager.dispatcher.registerProcessor(5, this);
        SettingsScreen.getInstance().addModel("chat", this, this.getName());
    }

    /**
     * Returns the removed instance as a StatusListener, or null when none exists.
     * HistoryManager.getInstance runs before dispose, so dispose acts on a manager that has been
     * created.
     */
    public static StatusListener disposeInstance() {
        if (instance == null) {
            return null;
        }
        ChatListScreen.getInstance().onDispose();
        HistoryManager.getInstance();
        HistoryManager.dispose();
        ChatService.stop();
        instance.app.connectionManager.dispatcher.unregisterProcessor(5, instance);
        SettingsScreen.getInstance().removeModel("chat", instance);
        StatusListener s = instance;
        instance = null;
        return s;
    }

    /**
     * Synchronized so two callers cannot both see null and build two screens; the constructor
     * stores itself in instance.
     */
    public static synchronized ChatAccountsScreen getInstance() {
        if (instance == null) {
            new ChatAccountsScreen();
        }
        return ChatAccountsScreen.instance;
    }

    public final Item loadItem(int index) {
        return new ChatAccount(index);
    }

    /**
     * More's submenu is cleared on each call, so repeated menu builds don't duplicate its entries.
     * With no selectionToken, Delete is moved from the top level into More, next to Refresh.
     */
    public final void addCommands(Vector commands) {
        addCommandSorted(commands, historyCommand);
        addCommandSorted(commands, separatorCommand);
        addCommandSorted(commands, moreCommand);
        moreCommand.clearSubCommands();
        if (selectionToken == null) {
            commands.removeElement(deleteCommand);
            moreCommand.addSubCommand(deleteCommand);
        }
        moreCommand.addSubCommand(refreshCommand);
    }

    /**
     * Add and Delete are swallowed while the connection is not ready; when it is ready they fall
     * through unconsumed. Refresh is consumed even offline but only sends the list request when
     * ready.
     */
    public final boolean handleCommand(Command c) {
        boolean consumed = false;
        if ((c == addCommand || c == deleteCommand) && !MORANGE.instance.isConnectionReady()) {
            consumed = true;
        } else if (c == historyCommand) {
            HistoryManager.getInstance().show();
            consumed = true;
        } else if (c == refreshCommand) {
            if (MORANGE.instance.isConnectionReady()) {
                this.requestAccounts();
            }
            consumed = true;
        }
        return consumed;
    }

    public final void show() {
        super.show();
        // Only a connection state of 1 leads to the automatic add-account step.
        if (MORANGE.instance.connectionManager.state != 1) {
            return;
        }
        // only the add-account placeholder is listed: go straight to adding one
        boolean addOnly = true;
        // An empty selection also leaves addOnly true and opens the add screen.
        synchronized (this.selectedItems) {
            int i = 0;
            while (i < this.selectedItems.size()) {
                Object item = this.selectedItems.elementAt(i);
                if (!(item instanceof AddAccountItem)) {
                    addOnly = false;
                    break;
                }
                ++i;
            }
        }
        if (addOnly) {
            this.openAddAccount();
        }
    }

    /**
     * The filter value is the service type byte; the title falls back to "Chat" when that service
     * has no name, and the icon falls back to the default one.
     */
    public final void selectService(Byte svcType) {
        this.getFilter().setValue(svcType);
        this.reapplyFilter();
        Image svcIcon = ChatAccount.getIcon(svcType);
        if (svcIcon == null) {
            svcIcon = Icons.defaultIcon;
        }
        this.setTitleAndIcon(StringUtils.defaultIfEmpty(ChatAccount.getServiceName(svcType.byteValue()), Strings.get("Chat")), svcIcon);
    }

    public final void showScreen() {
        super.show();
    }

    /**
     * Removes the account from the record store and from the list; with upload it also sends a
     * type 11 packet holding it at priority 1. processAccountList calls it with upload false to
     * drop stale accounts.
     */
    public final void storeItem(Item item, boolean upload) {
        if (item == null || !(item instanceof ChatAccount)) {
            return;
        }
        ChatAccount account = (ChatAccount) item;
        this.removeFromStore(account);
        this.removeItem((WidgetBase) account);
        if (upload) {
            Vector payload = new Vector();
            payload.addElement(item);
            this.sendPacket((byte) 11, payload, null, 1, null);
        }
    }

    /**
     * Offline this returns true. Online it returns false as soon as any account is at status 1
     * (connect sent) or 2 (connect succeeded), so onItemOpened then won't start a second
     * connection.
     */
    public final boolean isActive() {
        if (!this.app.isOnline()) {
            return true;
        }
        synchronized (this.items) {
            int i = 0;
            while (i < this.items.size()) {
                ChatAccount account = (ChatAccount) this.items.elementAt(i);
                if (account.statusCode == 2 || account.statusCode == 1) {
                    return false;
                }
                ++i;
            }
        }
        return true;
    }

    public final void onItemOpened(Item item) {
        if (!(item instanceof ChatAccount)) {
            return;
        }
        if (!MORANGE.instance.isConnectionReady()) {
            return;
        }
        if (item == ADD_ACCOUNT_ITEM) {
            this.openAddAccount();
            return;
        }
        ChatAccount account;
        // Only an idle account (status 0) is connected, and only if no other account is connecting
        // or connected; the chat list switches to it either way.
        if ((account = (ChatAccount) item).statusCode == 0 && this.isActive()) {
            this.connectAccount(account);
        }
        ChatListScreen.getInstance().selectAccount(account);
    }

    public final void onLoad() {
        this.openAddAccount();
    }

    /**
     * A Byte filter is appended in decimal, e.g. filter 3 gives "moapp:moim:AddAccount3"; with any
     * other filter value the bare URL is dispatched.
     */
    public final void openAddAccount() {
        Object svcType = this.filter.value;
        ItemListScreen.dispatchUrl("moapp:moim:AddAccount" + (svcType instanceof Byte ? ((Byte) svcType).toString() : ""));
    }

    /**
     * All chat traffic uses key 5; token may be null, and tag is handed to the connection manager
     * along with the request.
     */
    public final void sendPacket(byte type, Vector payload, String token, int priority, Object tag) {
        this.app.connectionManager.sendRequest(token, 5, priority, new MessagePacket().setTypeAndPayload(type, payload), tag);
    }

    /**
     * Sends a type 5 request and marks the account idle right away, without waiting for a reply,
     * then drops its contacts from the chat list.
     */
    public final void removeAccount(ChatAccount account) {
        if (account == null || account instanceof AddAccountItem) {
            return;
        }
        Vector req = new Vector();
        req.addElement(account);
        this.sendPacket((byte) 5, req, null, 0, null);
        account.setStatus(0);
        account.failureCode = 3;
        ChatListScreen.getInstance().removeAccountContacts(account);
        this.offlineAccounts.removeElement(account);
    }

    /**
     * Sends type 4 with a fresh token and the account as tag, and sets status 1 at once; putValue
     * case 4 later sets 2 or 3.
     */
    public final void connectAccount(ChatAccount account) {
        if (!MORANGE.instance.isConnectionReady() || account instanceof AddAccountItem) {
            return;
        }
        Vector req = new Vector();
        req.addElement(account);
        this.sendPacket((byte) 4, req, ArrayUtil.generateId(), 0, account);
        account.setStatus(1);
        account.failureCode = 3;
        account.showOffline = false;
    }

    /**
     * Rebinds the account list and the history to record stores named "ChatAccount" and "ChatRec"
     * for the current user, clearing old content and unread sessions first.
     */
    public final void log(String source) {
        ChatListScreen.getInstance().unreadSessions.removeAllElements();
        this.clear();
        this.setListener(new DataRecordStore("ChatAccount", this.app.currentUser));
        HistoryManager.getInstance().clear();
        HistoryManager.getInstance().setListener(new DataRecordStore("ChatRec", this.app.currentUser));
    }

    /**
     * The placeholder is added back after the base hide step.
     */
    public final void onHide() {
        super.onHide();
        this.addItem((Item) ADD_ACCOUNT_ITEM);
        HistoryManager.getInstance().onHide();
    }

    /**
     * Reconciles the local list with the server's list in two passes between openStores and
     * commitStores. The first pass drops local accounts whose details are not in the reply, and
     * the second appends reply accounts that are not already listed. On an exception the error is
     * logged and commitStores is skipped.
     */
    private void processAccountList(MessagePacket msg) {
        if (noTitle) {
            return;
        }
        this.clearMessage();
        try {
            this.setBusy(false);
            Vector contacts = msg.headers;
            this.listener.openStores();
            synchronized (this.items) {
                this.awaitUnlocked();
                // drop local accounts the server no longer lists
                int i = 0;
                while (i < this.items.size()) {
                    ChatAccount acct = (ChatAccount) this.items.elementAt(i);
                    if (!(acct instanceof AddAccountItem) && findItem(contacts, acct.details) == null) {
                        // storeItem removes acct from items, so the next account slides into index
                        // i and the decrement makes the loop check it. With [A, B, C] and B stale,
                        // i goes 1, 0, 1 and then checks C.
                        this.storeItem((Item) acct, false);
                        --i;
                    }
                    ++i;
                }
            }
            int i = 0;
            while (i < contacts.size()) {
                ChatContact c = (ChatContact) contacts.elementAt(i);
                ChatAccount acct = new ChatAccount(c);
                if (this.findItemIn((Item) acct) == null) {
                    this.appendItem(acct);
                }
                ++i;
            }
            this.listener.commitStores();
            this.setBusy(true);
            return;
        }
        catch (Exception e) {
            this.app.console.logLine("ChatAccounts.processResponse: " + e);
            return;
        }
    }

    /**
     * The reply arrives in putValue as type 6 and goes to processAccountList.
     */
    public final void requestAccounts() {
        this.showTextWithClose(Strings.get("Loading chat accounts"), MORANGE.instance.connectionManager);
        this.sendPacket((byte) 6, null, null, 0, null);
    }

    private void showAccounts(Vector accts) {
        synchronized (accts) {
            // Online, at most the first account is connected (3 accounts give 1). Offline, every
            // account in the vector is passed on, though connectAccount returns early while the
            // connection isn't ready.
            int size = this.app.isOnline() ? Math.min(1, accts.size()) : accts.size();
            int i = 0;
            while (i < size) {
                this.connectAccount((ChatAccount) accts.elementAt(i));
                ++i;
            }
        }
    }

    /**
     * With autoLogin every listed account is a candidate; otherwise only the accounts parked by
     * onBack are.
     */
    public final void onShow() {
        this.requestAccounts();
        this.showAccounts(autoLogin ? this.items : this.offlineAccounts);
    }

    /**
     * Each connected account (status 2) is removed on the server and parked in offlineAccounts.
     * removeAccount first drops it from that vector, so parking it again doesn't add a second
     * copy.
     */
    public final void onBack() {
        synchronized (this.items) {
            int i = 0;
            while (i < this.items.size()) {
                ChatAccount account = (ChatAccount) this.items.elementAt(i);
                if (account.statusCode == 2) {
                    this.removeAccount(account);
                    this.offlineAccounts.addElement(account);
                }
                ++i;
            }
        }
    }

    public final String getName() {
        return Strings.get("Chat");
    }

    public final void onClose() {
        new ChatSettingsForm().show();
    }

    public final boolean isSelectable() {
        return false;
    }

    /**
     * The key is not used; every message is parsed as a MessagePacket.
     */
    public final Message readValue(int key, InputStream in) throws IOException {
        return new MessagePacket().readFrom(in);
    }

    /**
     * Messages that fail ArrayUtil.isValidFor are ignored. For the rest, the request token is
     * removed before dispatching on the packet type, and any exception while handling is caught
     * and logged.
     */
    public final void putValue(String token, Message message) {
        if (!ArrayUtil.isValidFor(message, this)) {
            return;
        }
        try {
            MessagePacket msg = (MessagePacket) message;
            this.app.connectionManager.removeAttribute(token);
            int n = msg.type;
            switch (n) {
                // headers[0] is the account and headers[1] a Byte. Unknown or idle accounts are
                // ignored; any other account goes to status 4 and its contacts are disabled.
                case 10: {
                    Vector headers = msg.headers;
                    ChatAccount acct = (ChatAccount) headers.elementAt(0);
                    ((Byte) headers.elementAt(1)).byteValue();
                    ChatAccount account = (ChatAccount) this.findItemIn((Item) acct);
                    if (account == null || account.statusCode == 0) {
                        return;
                    }
                    account.setStatus(4);
                    account.failureCode = 3;
                    ChatListScreen.getInstance().disableAccountContacts(account);
                    ChatListScreen.getInstance().refreshContacts();
                    ChatListScreen.getInstance().refreshIfVisible();
                    break;
                }
                // The raw result byte is kept as failureCode: 0 gives status 2 and anything else
                // gives status 3, e.g. result 5 leaves failureCode 5 and status 3.
                case 4: {
                    Vector headers = msg.headers;
                    ChatAccount probe = new ChatAccount((ChatContact) headers.elementAt(0));
                    ChatAccount account = (ChatAccount) this.findItemIn((Item) probe);
                    Byte result = (Byte) headers.elementAt(1);
                    if (account == null) {
                        return;
                    }
                    account.failureCode = result.byteValue();
                    switch (result.intValue()) {
                        case 0: {
                            account.setStatus(2);
                            break;
                        }
                        default: {
                            account.setStatus(3);
                        }
                    }
                    ChatListScreen.getInstance().refreshContacts();
                    this.refreshIfVisible();
                    break;
                }
                case 6: {
                    this.processAccountList(msg);
                    break;
                }
                case 2: 
                case 3: 
                case 7: {
                    ChatListScreen.getInstance().onContactList(msg);
                    break;
                }
                case 1: {
                    ChatListScreen.getInstance().onChatMessage(msg);
                }
            }
        }
        catch (Exception e) {
            MORANGE.instance.console.logLine("processChat: " + e);
        }
    }
}
