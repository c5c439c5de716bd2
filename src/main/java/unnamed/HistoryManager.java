package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Chat history: the list of saved conversations (ChatRecord, one per chat
 * partner, stored in the "ChatRec" record stores). The lines shown in a chat
 * are collected in its session's pending list and saved when the chat ends,
 * if the "Save chat history" setting is on.
 */
public final class HistoryManager extends RecordList {

    /**
     * Set by the constructor itself. dispose() clears it, so the next getInstance() builds a new
     * list.
     */
    public static HistoryManager instance;

    private HistoryManager() {
        super(Strings.get("History"), 1);
        instance = this;
        // This list has no Add command. New records are made by add() when a chat ends.
        addCommand = null;
    }

    public static synchronized HistoryManager getInstance() {
        // The constructor assigns instance, so the new object is not stored here.
        if (instance == null)
            new HistoryManager();
        return instance;
    }

    public static void dispose() {
        instance = null;
    }

    public final Item loadItem(int index) {
        return new ChatRecord(index);
    }

    public final boolean handleCommand(Command command) {
        return false;
    }

    public final void onLoad() {
    }

    /**
     * Storing a record here deletes it: it is removed from the store first, then from the list.
     */
    public final void storeItem(Item item, boolean upload) {
        if (!(item instanceof ChatRecord))
            return;
        ChatRecord record = (ChatRecord) item;
        removeFromStore(record);
        removeItem(record);
    }

    public final void onItemOpened(Item item) {
        if (item instanceof ChatRecord)
            openRecord((ChatRecord) item);
    }

    /** Collects one shown line of a chat for its history. */
    public final void append(ChatSession session, String line) {
        if (session != null && line != null)
            session.pending.addElement(line);
    }

    /** Saves the collected lines of a chat that ends, appended to its record. */
    public final void add(ChatSession session) {
        // With no conversation or no lines, it returns early and pending is left untouched.
        if (session == null || session.conversation == null || session.pending.isEmpty())
            return;
        // With saving off, nothing is written, but the lines are still discarded below.
        if (ChatAccountsScreen.saveHistory) {
            String title = session.conversation.getString((byte) 0);
            ChatRecord record = findRecord(title);
            boolean isNew = record == null;
            if (isNew) {
                record = new ChatRecord(-1);
                record.title = title;
            } else if (this.listener != null) {
                // The saved lines of an existing record are loaded first, so the new lines follow
                // them.
                this.listener.loadRecordData(record);
            }
            record.time = System.currentTimeMillis();
            for (int i = 0; i < session.pending.size(); i++)
                record.messages.addElement(session.pending.elementAt(i));
            if (isNew) {
                // A new record is appended to the list. An existing one is rewritten in the store,
                // and the list is redrawn if it is showing.
                appendItem(record);
            } else {
                addToStore(record, true);
                refreshIfVisible();
            }
            // The lines are dropped from memory once saved. openRecord loads them again.
            record.clearMessages();
        }
        session.pending.removeAllElements();
    }

    public final ChatRecord findRecord(String title) {
        // An empty title finds nothing, so that chat always gets a new record.
        if (StringUtils.isEmpty(title))
            return null;
        // A probe with only the title set is matched against the listed records.
        ChatRecord probe = new ChatRecord(-1);
        probe.title = title;
        return (ChatRecord) findItemIn(probe);
    }

    /** Shows the saved lines of a record, read-only. */
    public final void openRecord(ChatRecord record) {
        if (record == null)
            return;
        if (this.listener != null)
            this.listener.loadRecordData(record);
        ItemListScreen view = new ItemListScreen(record.title + " " + record.getLabelText(), record.getIcon(), true);
        for (int i = 0; i < record.messages.size(); i++)
            ChatForm.appendLine(view, null, (String) record.messages.elementAt(i), 0, 0);
        // The lines are copied into the view, then dropped from the record.
        record.clearMessages();
        view.show();
    }
}
