/*
 * Shows one chat session as a scrolling list of message lines, lets the user write and send text
 * or pictures, and switches between open sessions. Incoming and outgoing lines both go through
 * showStyledMessage, which picks a prefix and colours, appends to the list through appendLine,
 * records the line in history and mirrors it into any open edit box. The command menu is rebuilt
 * by addCommands from the session state, and handleCommand dispatches on it. Room-specific
 * commands arrive through setRoomMenu and are stored under moreCommand. When several sessions are
 * open, hitTestPeers both draws a strip of their icons and hit-tests taps against it, and taps,
 * drags and keys move to another session through ChatListScreen.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatForm extends ItemListScreen implements KeyValueSink, PickListener, CaptureListener {

    /**
     * Marker sender compared by identity in showStyledMessage: status lines passed with it get the
     * ". " prefix and never trigger markSent.
     */
    public static final Object systemSender = new Object();
    /**
     * The two arrows swap when WidgetBase.rtl is set; showStyledMessage uses outgoingArrow for the
     * local user without a nickname and incomingArrow for everything else.
     */
    public static final String outgoingArrow = WidgetBase.rtl ? " > " : " < ";
    public static final String incomingArrow = WidgetBase.rtl ? " < " : " > ";

    // commands
    private static Command writeCommand = new Command(Strings.get("Write"), Command.SCREEN, 0);
    private static Command openUrlCommand = new Command(Strings.get("Open URL"), Command.SCREEN, 0);
    private static Command sendPictureCommand = new Command(Strings.get("Send a picture"), Command.SCREEN, 1);
    private static Command smileysCommand = new Command(Strings.get("Smileys"), Command.SCREEN, 2);
    private static Command commonPhrasesCommand = new Command(Strings.get("Common phrases"), Command.SCREEN, 3);
    private static Command jumpToBottomCommand = new Command(Strings.get("Jump to bottom"), Command.SCREEN, 4);
    /**
     * Priority is derived from backCommand, so End chat sits one step before Back and the
     * separator one step before End chat; for example, Back at 10 gives End chat 9 and the
     * separator 8.
     */
    private static Command endChatCommand = new Command(Strings.get("End chat"), Command.SCREEN, backCommand.getPriority() - 1);
    private static Command separatorCommand = new Command("-", Command.SCREEN, endChatCommand.getPriority() - 1);
    private static Command historyCommand = new Command(Strings.get("History"), Command.SCREEN, 6);
    private static Command userListCommand = new Command(Strings.get("User(s)"), Command.SCREEN, 7);
    /**
     * Per-instance holder for room commands supplied by setRoomMenu; addCommands adds its
     * sub-commands to the menu one by one rather than as a single submenu.
     */
    private MenuCommand moreCommand = new MenuCommand(0, Strings.get("More"), Command.SCREEN, 60, null);

    private ChatSession session;
    public boolean online = true;
    /**
     * Becomes true once any non-system line is shown. It decides whether End chat is offered and
     * whether goBack keeps the session alive.
     */
    private boolean hasSentMessage = false;

    private static Command cameraSettingsCommand = new MenuCommand(0, Strings.get("Camera settings"), Command.SCREEN, 0, null);
    public String nickname;
    /**
     * When true, goBack tears the session down even if messages were exchanged.
     */
    public boolean closeRequested = false;

    /**
     * Edit box opened by writeMessage, or null. While it is open, each new chat line is copied
     * into its ticker. It is cleared by onUpdate and put.
     */
    private EditTextBox pendingInput;

    /**
     * The session must be assigned before initStatus runs, because initStatus reads it.
     */
    public ChatForm(ChatSession session) {
        super(session.conversation.getDisplayName(), session.getIcon(), true);
        this.session = session;
        initStatus();
    }

    /**
     * Replaces the room sub-commands with v; each element must be a MenuCommand whose tag is a
     * String. If no tag starts with "mochatroom:ShowPeerList", the generic userListCommand is
     * appended so a user list stays reachable. A null v leaves the current menu unchanged. The
     * lock on moreCommand matches the one addCommands takes while reading the list.
     */
    public final synchronized void setRoomMenu(Vector v) {
        if (v == null) {
            return;
        }

        synchronized (moreCommand) {
            moreCommand.clearSubCommands();

            boolean listCommandHandledByBot = true;
            for (int i = 0; i < v.size(); i++) {
                MenuCommand s = (MenuCommand) v.elementAt(i);
                if (((String) s.tag).startsWith("mochatroom:ShowPeerList")) {
                    listCommandHandledByBot = false;
                }
                moreCommand.addSubCommand(s);
            }

            if (listCommandHandledByBot) {
                moreCommand.addSubCommand(userListCommand);
            }
        }
    }

    private void initStatus() {
        // The chat counts as online if the chat list has an item for this conversation or the
        // conversation reports itself as always online.
        if (ChatListScreen.getInstance().findItemIn(session.conversation) != null || session.conversation.isAlwaysOnline()) {
            setOnline();
        } else {
            setOffline();
        }
    }

    /**
     * History is saved while the session is still intact, before it is removed from the chat list
     * and disposed. End chat and goBack both leave a session through here.
     */
    private void leaveSession() {
        session.saveToHistory();
        ChatListScreen.getInstance().removeSession(session);
        session.dispose();
    }

    /**
     * An open panel takes the back action first. Otherwise the screen closes, and the session is
     * also dropped, with its pending queue emptied, when closeRequested is set or a one-to-one
     * chat saw no messages. Rooms and chats with traffic stay in the chat list.
     */
    public final void goBack() {
        if (hasPanel()) {
            closePanel();
            return;
        }
        closeBase();
        if (closeRequested || (!hasSentMessage && !session.conversation.isRoom())) {
            session.pending.removeAllElements();
            leaveSession();
        }
    }

    private void markSent() {
        if (hasSentMessage) {
            return;
        }

        hasSentMessage = true;
    }

    /**
     * Coming back to this screen forgets any edit box and marks the session as read before the
     * base refresh.
     */
    public final void onUpdate() {
        pendingInput = null;
        session.setUnread(false);

        super.onUpdate();
    }

    public final void onOffline() {
        showMessage(systemSender, session.conversation.getDisplayName() + " " + Strings.get("is offline."));
        setOffline();
    }

    public final void onOnline() {
        showMessage(systemSender, session.conversation.getDisplayName() + " " + Strings.get("is online."));
        setOnline();
    }

    /**
     * The title is kept but the icon is fetched again from the session so the header reflects the
     * new state; setOnline does the same.
     */
    private void setOffline() {
        online = false;
        setTitleAndIcon(getTitle(), session.getIcon());
        refreshDisplay();
    }

    private void setOnline() {
        online = true;
        setTitleAndIcon(getTitle(), session.getIcon());
        refreshDisplay();
    }

    /**
     * Inserts under the items lock after awaitUnlocked, with the busy flag lowered only during
     * insertion. It returns the label that TextItem.addTextItems hands back.
     */
    public final TextLabel addStyledTextItem(String s, int color, int selectedColor, int style, int selectedStyle, int borderColor) {
        synchronized (items) {
            awaitUnlocked();

            setBusy(false);
            TextLabel ti = TextItem.addTextItems(this, items, s, color, selectedColor, style, selectedStyle, borderColor, null, true);
            setBusy(true);

            return ti;
        }
    }

    /**
     * Static so any ItemListScreen can use it. It adds an optional sender label (skipped when
     * empty) and the text with links. It then trims from the front until at most 300 items remain;
     * for example, 302 items lose the oldest two.
     */
    public static void appendLine(ItemListScreen form, String sender, String text, int senderColor, int textColor) {
        form.setBusy(false);

        if (!StringUtils.isEmpty(sender)) {
            form.addStyledTextItem(sender, -1, -1, 1, senderColor, -1);
        }
        form.addTextWithLinks(text, 0, textColor, -1);

        Vector items = form.items;
        synchronized (items) {
            form.awaitUnlocked();
            while (items.size() > 300) {
                items.removeElementAt(0);
            }
        }
        form.setBusy(true);
        form.refreshDisplay();
    }

    public final void showMessage(Object sender, String text) {
        showStyledMessage(sender, text, 0);
    }

    /**
     * A type of zero or less means default colours chosen by sender kind; a positive type is used
     * as both the sender and the text colour. For example, sender "peer1" with type 0 gives prefix
     * "peer1", sender colour 0x9900 and text colour 0x3366FF. A null sender gets an empty prefix,
     * and both colours equal type.
     */
    public final void showStyledMessage(Object sender, String message_text, int type) {
        int senderColor = type;
        int textColor = type;
        String prefix = "";
        if (sender != null) {
            if (sender == systemSender) {
                prefix = ". ";
                if (type < 0 || type == 0) {
                    senderColor = 0x8800;
                    textColor = 0x8800;
                }
            } else if (sender == "") {
                prefix = outgoingArrow;
                if (type < 0 || type == 0) {
                    senderColor = 0x0000;
                    textColor = 0x0000;
                }
                if (!StringUtils.isEmpty(nickname)) {
                    // With a nickname set, the local prefix becomes the nickname joined to
                    // incomingArrow, with the arrow placed on the side that matches the layout
                    // direction.
                    prefix = WidgetBase.rtl
                            ? incomingArrow + nickname + " "
                            : " " + nickname + incomingArrow;
                }
            } else {
                prefix = incomingArrow;
                if (type < 0 || type == 0) {
                    textColor = 0x3366FF;
                }
                if (sender instanceof String) {
                    prefix = (String) sender;
                    if (type < 0 || type == 0) {
                        senderColor = 0x9900;
                        textColor = 0x3366FF;
                    }
                }
            }
        }
        appendLine(this, prefix, message_text, senderColor, textColor);
        // History and the edit box ticker get the prefixed line, not just the text.
        String newMessage = prefix + message_text;

        HistoryManager.getInstance().append(session, newMessage);
        if (pendingInput != null) {
            pendingInput.setTickerText(newMessage);
        }

        // Incoming lines count too, so receiving a message also enables End chat and keeps the
        // session on back.
        if ((sender != null) && (sender != systemSender)) {
            markSent();
        }
    }

    /**
     * Any open panel is closed before dispatch. It returns true for every command listed here, and
     * for a MenuCommand only when this is a room and its tag is a String; anything else returns
     * false so the caller can handle it.
     */
    public final boolean handleCommand(Command s) {
        boolean commandHandled = false;
        closePanel();
        if (s == writeCommand) {
            writeMessage();
            commandHandled = true;
        } else if (s == openUrlCommand) {
            WidgetBase item = getSelectedItem();
            if (item != null && !StringUtils.isEmpty(item.getUrl())) {
                super.openLink(item.getUrl());
            }
            commandHandled = true;
        } else if (s == endChatCommand) {
            // The index is read before leaveSession removes the session. It then selects the
            // session at that index, or closes the screen when none remain. super.goBack skips
            // this class's goBack, so the session is not left a second time.
            int index = ChatListScreen.getInstance().indexOfSession(session);
            leaveSession();
            session = null;
            if (ChatListScreen.getInstance().getSessionCount() > 0) {
                ChatListScreen.getInstance().selectSession(index, this, 1);
            } else {
                super.goBack();
            }

            commandHandled = true;
        } else if (s == historyCommand) {
            // History records are looked up by the conversation's string field 0, the same key
            // addCommands uses to decide whether History is offered.
            ChatRecord rec = HistoryManager.getInstance().findRecord(session.conversation.getString((byte) 0));
            if (rec != null) {
                HistoryManager.getInstance().openRecord(rec);
            }
            commandHandled = true;
        } else if (s == smileysCommand) {
            TextItem.showSmileys(this);
            commandHandled = true;
        } else if (s == commonPhrasesCommand) {
            ChatPhrases.showPhrases(this);
            commandHandled = true;
        } else if (s == sendPictureCommand) {
            SnapshotService.takeSnapshot(this);
            commandHandled = true;
        } else if (s == jumpToBottomCommand) {
            scrollToBottom();
            commandHandled = true;
        } else if (s == userListCommand) {
            if ((session != null) && (session.conversation != null) && (session.conversation.owner != null)) {
                ((CommunityHost) ItemRegistry.find("CommunityInterface")).showPeerInfo(session.conversation.owner);
            }
            commandHandled = true;
        } else if (s instanceof MenuCommand) {
            if (session != null) {
                if ((session.conversation != null) && (session.conversation.isRoom())) {
                    MenuCommand mc = (MenuCommand) s;
                    if (mc.tag instanceof String) {
                        String cmdText = (String) mc.tag;
                        // A picture command from the room menu starts the camera and is still
                        // forwarded as a menu URL, like every other room tag.
                        if (StringUtils.startsWithIgnoreCase(cmdText, "mochatroom:SendPicture")) {
                            SnapshotService.takeSnapshot(this);
                        }

                        ((CommunityHost) ItemRegistry.find("CommunityInterface")).openMenuUrl(session.conversation.owner, cmdText);
                        commandHandled = true;
                    }
                }
            }
        }
        return commandHandled;
    }

    private void writeMessage() {
        // Does nothing until the connection is ready. A conversation without an IM account may
        // always write; otherwise the account's statusCode must be 2. The edit box reports back to
        // put through the listener set here.
        if (MORANGE.instance.isConnectionReady()) {
            if ((session != null)
                    && (session.conversation != null)
                    && ((session.conversation.imAccount == null)
                    || (session.conversation.imAccount.statusCode == 2))) {
                EditTextBox input = new EditTextBox(Strings.get("Write to") + " " + session.conversation.getDisplayName(), null, 500);
                pendingInput = input.showExtraCommands(true);
                pendingInput.setListener(this);
            } else {
                showWithFlags(Strings.get("You are offline."), 1);
            }

        }
    }

    /**
     * Rebuilt from current state each time the menu is needed. Send picture appears only in
     * one-to-one chats with a camera; History only when a record exists; Open URL only when the
     * selected item has a URL; Jump only when not at the end. End chat appears after traffic or in
     * rooms, Smileys only if the smiley icon loaded, and the separator only outside rooms.
     */
    public final void addCommands(Vector cmds) {
        if (SnapshotService.isAvailable()) {
            if (!session.conversation.isRoom()) {
                addCommandSorted(cmds, sendPictureCommand);
            }
        }

        ChatRecord rec = HistoryManager.getInstance().findRecord(session.conversation.getString((byte) 0));
        if (rec != null) {
            addCommandSorted(cmds, historyCommand);
        }

        addCommandSorted(cmds, currentCommand);

        WidgetBase item = getSelectedItem();
        if ((item != null) && !StringUtils.isEmpty(item.getUrl())) {
            addCommandSorted(cmds, openUrlCommand);
        }

        if (!isAtEnd()) {
            addCommandSorted(cmds, jumpToBottomCommand);
        }

        if ((hasSentMessage) || (session.conversation.isRoom())) {
            addCommandSorted(cmds, endChatCommand);
        }
        addCommandSorted(cmds, writeCommand);

        if (Icons.get(Icons.SMILEY) != Icons.emptyImage) {
            addCommandSorted(cmds, smileysCommand);
        }

        if (ChatPhrases.hasPhrases()) {
            addCommandSorted(cmds, commonPhrasesCommand);
        }

        if (!session.conversation.isRoom()) {
            addCommandSorted(cmds, separatorCommand);
        }

        // The generic user list is offered only when no room menu was supplied, the community
        // interface is registered and the conversation has an owner.
        if (!moreCommand.hasSubCommands() && ItemRegistry.find("CommunityInterface") != null
                && (session.conversation.owner != null)) {
            addCommandSorted(cmds, userListCommand);
        }

        Vector v = moreCommand.subCommands;
        if (v != null) {
            synchronized (moreCommand) {
                for (int i = 0; i < v.size(); i++) {
                    Command cmd = (Command) v.elementAt(i);
                    addCommandSorted(cmds, cmd);
                }
            }
        }
    }

    /**
     * Both the bytes and the decoded image are required. Anything over 800000 bytes (say 900000)
     * is not sent; instead a dialog offers camera settings or cancel.
     */
    public final void onCaptured(byte[] body, Image i) {
        if (body != null && i != null) {
            if (body.length > 800000) {
                Vector commands = new Vector();
                commands.addElement(cameraSettingsCommand);
                commands.addElement(MenuCommand.cancelCommand);
                String text = Strings.get("Picture is too big. Please change camera setting.");
                showWithCommands(text, null, commands, 0);
                return;
            }
            session.sendPicture(body, i);
        }
    }

    /**
     * The picture is sent only when the bytes decode to an image and are at most 800000 long;
     * otherwise the method returns quietly or shows a "too big" notice.
     */
    public final void writeBytes(String fileName, byte[] body) {
        Image image = ImageCodec.decode(body);
        if ((body == null) || (image == null)) {
            return;
        }

        if (body.length > 800000) {
            showWithFlags(Strings.get("Picture is too big."), 1);
            return;
        }

        session.sendPicture(body, image);
    }

    /**
     * This form never supplies bytes to a reader.
     */
    public final byte[] readBytes(int maxW, int maxH) {
        return null;
    }

    /**
     * Calling the hit test without Graphics only computes the index. A switch happens only with
     * more than one session, and the direction argument is 2 when the target lies before the
     * current session and 1 otherwise.
     */
    private void selectPeerAt(int x, int y) {
        int selection = hitTestPeers(null, x, y);
        if ((selection >= 0)
                && (ChatListScreen.getInstance().getSessionCount() > 1)) {
            ChatListScreen.getInstance().selectSession(selection, this,
                    ChatListScreen.getInstance().indexOfSession(session) > selection ? 2 : 1);
        }
    }

    /**
     * The peer strip is checked before the base class handles the tap, and the same holds for
     * drags below.
     */
    public final void onTap(int x, int y) {
        selectPeerAt(x, y);
        super.onTap(x, y);
    }

    public final void onDragMove(int x, int y) {
        selectPeerAt(x, y);
        super.onDragMove(x, y);
    }

    /**
     * Moves the selection by inc relative to this session. It returns false with a single session
     * so the key falls through to the base handler.
     */
    private boolean scrollPeers(int inc) {
        if (ChatListScreen.getInstance().getSessionCount() > 1) {
            ChatListScreen.getInstance().selectSession(
                    ChatListScreen.getInstance().indexOfSession(session) + inc, this, inc < 0 ? 2 : 1);
            return true;
        }

        return false;
    }

    /**
     * Action code 8 opens the writer, and codes 2 and 5 step to the previous or next session; if a
     * step is not possible, the key goes to the base handler.
     */
    public final boolean handleKey(int key) {
        int action = keyToAction(key);
        if (action == 8) {
            writeMessage();
            return true;
        } else if (action == 2) {
            if (scrollPeers(-1)) {
                return true;
            }
        } else if (action == 5) {
            if (scrollPeers(1)) {
                return true;
            }
        }
        return super.handleKey(key);
    }

    /**
     * The callback for finished edit-box text and for picks. Empty text is dropped. The line is
     * echoed as the local user (empty sender) before it is sent.
     */
    public final void put(String s, Object context) {
        pendingInput = null;
        if (StringUtils.isEmpty(s)) {
            return;
        }

        markSent();

        showMessage("", s);
        session.sendMessage(s);
    }

    /**
     * Sends the text of the first picked element, which must be a TextItem; an empty pick does
     * nothing.
     */
    public final void onPicked(Vector elements) {
        if (elements.isEmpty()) {
            return;
        }

        TextItem ti = (TextItem) elements.elementAt(0);
        put(ti.text, null);
    }

    /** The style of the pictures shown in a chat. */
    public static int defaultStyle() {
        return WidgetBase.rtlStyle;
    }

    public final boolean isWrapAround() {
        return true;
    }

    /**
     * The strip is drawn after the content so it appears on top.
     */
    public final void paintContent(Graphics g) {
        super.paintContent(g);
        hitTestPeers(g, -1, -1);
    }

    /**
     * One routine both draws the strip (g set) and hit-tests (g null, coordinates given), so the
     * two layouts always match. Every slot uses this session's icon size plus 2 pixels of padding,
     * centred above the title bar icons, then shifted so the selected icon stays on screen.
     * Example: width 176, icon 16, 12 sessions gives offset (176 − 216) / 2 = −20. Selection 0 is
     * at −20, so offset becomes 2; selection 11 would start at 178, past 158, so offset becomes
     * −40.
     */
    private int hitTestPeers(Graphics g, int x, int y) {
        if (session == null) {
            return -1;
        }

        ChatListScreen chatList = ChatListScreen.getInstance();
        int peerCount = chatList.getSessionCount();
        if (peerCount <= 1) {
            return -1;
        }
        int sel = chatList.indexOfSession(session);

        int screenWidth = ChatForm.screenWidth;
        int screenHeight = ChatForm.screenHeight;
        Image icon = session.getIcon();
        int iconWidth = icon.getWidth();
        int iconHeight = icon.getHeight();
        int padding = 2;

        int offset = (screenWidth - (iconWidth + padding) * peerCount) / 2;
        int top = screenHeight - iconHeight - TitleBarIcons.getHeight()
                - padding;
        int x1 = offset + sel * (iconWidth + padding);
        if (x1 < padding) {
            offset += padding - x1;
        }
        if (x1 > screenWidth - padding - iconWidth) {
            offset -= x1 - (screenWidth - padding - iconWidth);
        }
        int hitIndex = -1;
        for (int i = 0; i < peerCount; i++) {
            Image peerIcon = chatList.getSession(i).getIcon();

            // When drawing, the Graphics translation is subtracted so icons land at fixed screen
            // positions; hit tests use raw screen coordinates.
            int iconLeft = offset + i * (iconWidth + padding)
                    - (g == null ? 0 : g.getTranslateX());
            // A later match overwrites an earlier one, so if slots overlap the last one wins.
            if (ArrayUtil.contains(x, y, iconLeft, top, iconWidth, iconHeight)) {
                hitIndex = i;
            }
            if (g != null) {
                g.drawImage(peerIcon, iconLeft, top, 0);
                if (i == sel) {
                    g.setColor(Colors.focusBorder);
                    // The focus border sits one pixel outside the selected icon on every side.
                    g.drawRect(iconLeft - 1, top - 1, iconWidth + 1,
                            iconHeight + 1);
                }
            }
        }
        return hitIndex;
    }
}
