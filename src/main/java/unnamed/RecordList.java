/*
 * Shows a list of items whose visibility follows a text filter, with a selection mode for checking
 * items and a delete flow that removes the checked items on a worker thread. Items added through
 * addItem or replaceItems are inserted at a fixed index and passed to updateSelection, which keeps
 * selectedItems equal to the items that match the filter. paintContent uses that vector for the
 * empty-list text and the count badge. When a DataRecordStore listener is set, items are persisted
 * through it, onHide loads them from its record ids, and bulk removals are wrapped in openStores
 * and commitStores. The delete command first enters selection mode, then asks for confirmation,
 * and the confirmation starts run through runInBackground.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class RecordList extends ItemListScreen implements Runnable {

    /**
     * Shared command instances; each list starts with these in its public command fields, and
     * commandAction compares against those fields by identity, so a subclass can swap in its own
     * command.
     */
    private static final Command OPEN_COMMAND = new Command(Strings.get("Open"), Command.ITEM, 1);
    private static final Command NEW_COMMAND = new Command(Strings.get("New"), Command.SCREEN, 100);
    private static final Command DELETE_COMMAND = new Command(Strings.get("Delete"), Command.SCREEN, 200);
    private static final Command SELECT_ALL_COMMAND = new Command(Strings.get("Select all"), Command.SCREEN, 400);
    private static final Command SELECT_NONE_COMMAND = new Command(Strings.get("Select none"), Command.SCREEN, 500);
    /**
     * The priority is 100 below the inherited back command's priority, so backCommand must already
     * exist when this static initialiser runs.
     */
    private static final Command SEARCH_COMMAND = new Command(Strings.get("Search"), Command.SCREEN, backCommand.getPriority() - 100);
    /**
     * Identity marker used as the tag of the delete confirmation and as the worker argument;
     * deleteChecked only acts when it receives this exact object.
     */
    public static final Object CONFIRM_TOKEN = new Object();

    /**
     * Hand-off slot between runInBackground and run, guarded by lock and cleared by the worker
     * once it has been read.
     */
    public Object pendingArg;
    private Object lock = new Object();

    /**
     * Created lazily by getFilter; updateSelection passes this field directly to matchesFilter, so
     * it may pass null before any search text has been entered.
     */
    public ChatFilter filter = null;
    /**
     * Items that currently match the filter, not the checked items; paintContent shows its size as
     * the count and draws the empty text when it is empty.
     */
    public Vector selectedItems = new Vector();
    public boolean showCount = true;

    /**
     * Position handed to ArrayUtil.insertAt for every item added through addItem.
     */
    private int insertIndex;

    public Command openCommand;
    public Command addCommand;
    public Command searchCommand;
    public Command deleteCommand;
    public Command selectAllCommand;
    public Command selectNoneCommand;
    public Command listBackCommand;
    /**
     * Non-null while selection mode is active and holds the object that started it; getItems
     * compares it with deleteCommand to choose the menu.
     */
    public Object selectionToken;
    /**
     * Backing store; when it is null, the store-related methods do nothing or return -1 or null.
     */
    public DataRecordStore listener;

    public RecordList(String title, int insertIndex) {
        super(title, null, false);
        this.insertIndex = insertIndex;

        openCommand = OPEN_COMMAND;
        addCommand = NEW_COMMAND;
        searchCommand = SEARCH_COMMAND;
        deleteCommand = DELETE_COMMAND;
        selectAllCommand = SELECT_ALL_COMMAND;
        selectNoneCommand = SELECT_NONE_COMMAND;
        listBackCommand = backCommand;
    }

    /**
     * Turns the check box on or off for selectable items and leaves null or unselectable items
     * alone; the items lock is held so concurrent adds or removes cannot shift the indices during
     * the loop.
     */
    private void setItemsCheckable(boolean selected) {
        synchronized (this.items) {
            for (int i = 0; i < this.items.size(); i++) {
                Item item = itemAt(this.items, i);
                if (item == null || !item.isSelectable()) continue;
                item.checkable = selected;
            }
        }

        markBufferDirty();
        refreshDisplay();
    }

    /**
     * Enters selection mode; the token is what getItems and the delete command test later, so
     * passing deleteCommand gives the delete menu.
     */
    public final void beginSelection(Object selectionToken) {
        this.selectionToken = selectionToken;
        setItemsCheckable(true);
        markBufferDirty();
        refreshDisplay();
    }

    /**
     * Leaves selection mode and unchecks every selectable item, so the next selection starts
     * empty.
     */
    public final void endSelection() {
        this.selectionToken = null;
        setItemsCheckable(false);
        selectNone();
        markBufferDirty();
        refreshDisplay();
    }

    /**
     * Dispatches by command identity after closing any open panel; handleCommand is asked first,
     * and if it returns true nothing else runs. A command that matches none of the checks has no
     * effect.
     */
    public void commandAction(Command command, Displayable displayable) {
        closePanel();
        if (handleCommand(command)) {
            return;
        }

        if (command == this.openCommand) {
            Item item = getSelectedEntry();
            if (item != null) {
                onItemOpened(item);
            }
            return;
        }

        if (command == this.deleteCommand) {
            // First press enters selection mode, second press asks to delete the checked items
            if (this.selectionToken == null) {
               beginSelection(this.deleteCommand);
            } else if (countChecked() > 0) {
                // Nothing happens when no item is checked; the dialog carries CONFIRM_TOKEN, and
                // the MenuCommand branch below checks that tag again before deleting.
                showWithData(Strings.get("Confirm to delete?"),
                             12, CONFIRM_TOKEN);
            }
            return;
        } else if (command instanceof MenuCommand) {
            MenuCommand menuCommand = (MenuCommand) command;

            switch (menuCommand.kind) {
                case 2:
                    // Only the delete confirmation is acted on; a kind 2 command with any other
                    // tag is ignored.
                    if (menuCommand.tag == CONFIRM_TOKEN) {
                        confirmDelete();
                    }
                    return;

                case 4:
                    clearMessage();
                    // Setting noTitle makes the deletion loop in deleteChecked stop at its next
                    // check, and makes getEmptyText ignore the message.
                    noTitle = true;
                    // When present, the tag is a monitor that another thread may be waiting on; it
                    // is woken with notifyAll while holding its own lock, as Object.wait and
                    // notify require.
                    Object threadLock = menuCommand.tag;
                    if (threadLock != null) {
                        synchronized (threadLock) {
                            threadLock.notifyAll();
                        }
                    }
                    return;

                case 3:
                    return;
            }

            // Any other MenuCommand kind is consumed here as well, so it never reaches the
            // identity checks below.
            return;
        }

        if (command == this.listBackCommand) {
            goBack();
            return;
        }

        if (command == this.addCommand) {
            onLoad();
            return;
        }

        if (command == this.selectAllCommand) {
            selectAll();
            return;
        }

        if (command == this.selectNoneCommand) {
            selectNone();
            return;
        }

        if (command == this.searchCommand) {
            display.openSearchBar();
        }
    }

    /**
     * Builds the menu for the current mode. In selection mode it adds back, select all and select
     * none; when delete started the mode it also adds delete and returns early. Outside selection
     * mode it adds back, new and search, adds delete only when the list has items, and adds open
     * only when an entry is focused. addCommands then appends to every menu except the
     * early-returned delete menu.
     */
    public final Vector getItems() {
        Vector items = new Vector();
        addCommandSorted(items, this.listBackCommand);

        if (this.selectionToken != null) {
            addCommandSorted(items, this.listBackCommand);
            addCommandSorted(items, this.selectAllCommand);
            addCommandSorted(items, this.selectNoneCommand);

            if (this.selectionToken == this.deleteCommand) {
                addCommandSorted(items, this.deleteCommand);
                return items;
            }
        } else {
            addCommandSorted(items, this.addCommand);
            addCommandSorted(items, this.searchCommand);

            if (!this.items.isEmpty()) {
                addCommandSorted(items, this.searchCommand);
                addCommandSorted(items, this.deleteCommand);
            }

            if (getSelectedEntry() != null) {
                addCommandSorted(items, this.openCommand);
            }
        }

        addCommands(items);
        return items;
    }

    /**
     * Back first leaves selection mode; only a back press outside selection mode closes the
     * screen.
     */
    public void goBack() {
        if (this.selectionToken != null) {
            endSelection();
            return;
        }

        super.closeBase();
    }

    /**
     * Static so that any item vector can be filled with the same insertion rule; returns whatever
     * ArrayUtil.insertAt returns.
     */
    public static int insertItem(Vector items, Item item, int insertAt) {
        return ArrayUtil.insertAt(items, item, insertAt);
    }

    /**
     * Brings one item in line with the filter: a match adds it to selectedItems once (the contains
     * check prevents duplicates), a miss removes it, and the item's visibility is set to the match
     * result.
     */
    private void updateSelection(Item item) {
        if (item == null) {
            return;
        }

        boolean matched = item.matchesFilter(this.filter);
        if (matched) {
            if (!this.selectedItems.contains(item)) {
                this.selectedItems.addElement(item);
            }
        } else {
            this.selectedItems.removeElement(item);
        }

        item.setVisibleAndRefresh(matched, false);
    }

    /**
     * Inserts at insertIndex and then applies the current filter, so a new item is shown only if
     * it matches.
     */
    public final void addItem(Item item) {
        insertItem(this.items, item, this.insertIndex);
        updateSelection(item);
    }

    /**
     * Passes every item to updateSelection under the items lock; the setBusy(false) and
     * setBusy(true) pair brackets the pass, as in replaceItems and in the delete and load loops.
     */
    public final void reapplyFilter() {
        setBusy(false);
        synchronized (this.items) {
            for (int i = 0; i < this.items.size(); i++) {
                updateSelection(itemAt(this.items, i));
            }
        }
        setBusy(true);
    }

    /**
     * Layout is requested only while this screen is the current one.
     */
    public final void refreshIfVisible() { if (isCurrent()) requestLayout(); }

    public void onUpdate() { refreshIfVisible(); }

    /**
     * Empties the match list along with the items, so paintContent's count drops to zero together
     * with the list.
     */
    public final void clear() {
        synchronized (this.selectedItems) {
            this.selectedItems.removeAllElements();
        }
        super.clear();
    }

    /**
     * Also drops the item from the match list so the count stays in step, then lays out again if
     * visible; storeItem, and through it trimToSize and deleteChecked, depend on this removal.
     */
    public final void removeItem(WidgetBase item) {
        synchronized (this.selectedItems) {
            this.selectedItems.removeElement(item);
        }
        super.removeItem(item);
        refreshIfVisible();
    }

    public final void addItems(Vector items) {
        replaceItems(items, true);
    }

    /**
     * With clear set to false, the given items are appended to the existing ones; null entries are
     * skipped, and each item goes through addItem so the filter is applied to it.
     */
    public final void replaceItems(Vector items, boolean clear) {
        if (clear) {
            clear();
        }
        setBusy(false);
        for (int i = 0; i < items.size(); i++) {
            Item item = itemAt(items, i);
            if (item != null) {
                addItem(item);
            }
        }
        setBusy(true);
    }

    public final Item getSelectedEntry() {
        return (Item) super.getSelectedItem();
    }

    private static Item itemAt(Vector items, int i) {
        return (Item) items.elementAt(i);
    }

    /**
     * Returns the same instance when the vector holds it; otherwise it returns the first non-null
     * element whose matchesItem accepts it, or null. Null or empty input gives null.
     */
    public static Item findItem(Vector items, Item itemToMatch) {
        if (itemToMatch == null || items == null || items.isEmpty()) {
            return null;
        }

        if (items.contains(itemToMatch)) {
            return itemToMatch;
        }

        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                Item item = itemAt(items, i);
                if (item != null) {
                    if (item.matchesItem(itemToMatch)) {
                        return item;
                    }
                }
            }

            return null;
        }
    }

    public final Item findItemIn(Item itemToMatch) { return findItem(this.items, itemToMatch); }

    /**
     * Checks or unchecks each selectable item, skipping null or unselectable items in the same way
     * as setItemsCheckable.
     */
    private void setSelectedState(boolean selected) {
        synchronized (this.items) {
            for (int i = 0; i < this.items.size(); i++) {
                Item item = itemAt(this.items, i);
                if (item == null || !item.isSelectable()) {
                    continue;
                }
                item.setChecked(selected);
            }
        }

        markBufferDirty();
        refreshDisplay();
    }

    public final void selectAll() { setSelectedState(true); }

    public final void selectNone() { setSelectedState(false); }

    /**
     * Counts the checked items under the items lock; the delete command uses this count to skip
     * the confirmation when nothing is checked.
     */
    public final int countChecked() {
        int checked = 0;

        synchronized (this.items) {
            for (int i = 0; i < this.items.size(); i++) {
                Item item = itemAt(this.items, i);
                if (item != null && item.isChecked()) {
                    checked++;
                }
            }
        }

        return checked;
    }

    /**
     * Removes items from the end until at most count remain, calling storeItem on the last item
     * each pass, so the loop relies on storeItem removing it. A count of zero or less does
     * nothing. The store is opened once before and committed once after, which batches the
     * removals.
     */
    public final void trimToSize(int count) {
        if (count <= 0) {
            return;
        }

        synchronized (this.items) {
            awaitUnlocked();
            if (this.items.size() > count) {
                if (this.listener != null) {
                    this.listener.openStores();
                }

                while (this.items.size() > count) {
                    Item item = itemAt(this.items, this.items.size() - 1);
                    storeItem(item, true);
                }

                if (this.listener != null) {
                    this.listener.commitStores();
                }
            }
        }
    }

    /**
     * Starts a worker thread on this object and blocks until run has copied pendingArg, so a
     * second call cannot overwrite the argument before the first worker reads it. Because the
     * caller holds lock while starting the thread, the worker cannot enter its synchronized block
     * until wait releases the lock.
     */
    public final void runInBackground(Object arg) {
        synchronized (this.lock) {
            this.pendingArg = arg;
            new Thread(this).start();
            // Wait until the worker thread has taken the argument
            try {
                this.lock.wait();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Worker side of runInBackground: it takes the argument, clears the slot and wakes the waiting
     * caller, then deletes outside the lock so the caller can return at once.
     */
    public void run() {
        Object arg = null;

        synchronized (this.lock) {
            arg = this.pendingArg;
            this.pendingArg = null;
            this.lock.notifyAll();
        }

        deleteChecked(arg);
    }

    public final void confirmDelete() { runInBackground(CONFIRM_TOKEN); }

    /**
     * Runs on the worker thread. The checked items are collected under the items lock first and
     * then removed one by one, so storeItem's removals cannot shift the indices being scanned. The
     * loop stops early once noTitle is true, which the kind 4 menu command sets. Example: three
     * checked items show Deleting (1/3), (2/3) and (3/3).
     */
    public void deleteChecked(Object arg) {
        if (arg == CONFIRM_TOKEN) {
            Vector itemsToDelete = new Vector();
            setBusy(false);
            closePanel();
            showText(Strings.get("Deleting"));

            synchronized (this.items) {
                for (int i = 0; i < this.items.size(); i++) {
                    Item item = itemAt(this.items, i);
                    if (item != null && item.isChecked()) {
                        itemsToDelete.addElement(item);
                    }
                }
            }

            // Opening and committing the store wrap the whole batch, as in trimToSize.
            if (this.listener != null) {
                this.listener.openStores();
            }

            int i = 0;
            while (i < itemsToDelete.size() && !noTitle) {
                storeItem((Item) itemsToDelete.elementAt(i), true);
                setMessage(new StringBuffer().append(Strings.get("Deleting")).append(" (").append(i + 1).append("/").append(itemsToDelete.size()).append(")").toString());
                i++;
            }

            if (this.listener != null) {
                this.listener.commitStores();
            }

            // Afterwards selection mode ends and every remaining check is cleared, even if the
            // loop stopped early.
            clearMessage();
            setBusy(true);
            endSelection();
            closePanel();
        }
    }

    /**
     * Creates the filter on first use, so onTextChanged always has an object to set the pattern
     * on.
     */
    public final ChatFilter getFilter() {
        if (this.filter == null) {
            this.filter = new ChatFilter();
        }
        return this.filter;
    }

    public boolean isScrollable() { return true; }

    /**
     * New search text moves the scroll position and pendingOffset back to the top before filtering
     * again, because the visible set may shrink.
     */
    public final void onTextChanged(String text) {
        getFilter().pattern = text;
        scrollTo(0);
        this.pendingOffset = 0;
        reapplyFilter();
        refreshIfVisible();
    }

    /**
     * Returns the size of selectedItems, that is, the number of items matching the filter.
     */
    public final int getSelectedIndex() { return this.selectedItems.size(); }

    /**
     * Shows the current status message while one is set and noTitle is false; otherwise it returns
     * the fixed empty-list text.
     */
    public String getEmptyText() {
        if (!this.noTitle && !StringUtils.isEmpty(this.message)) {
            return StringUtils.nullToEmpty(this.message);
        }
        return Strings.get("There is no item in this list.");
    }

    /**
     * Commits the previous store before switching, so its pending writes go to that store.
     */
    public final void setListener(DataRecordStore listener) {
        if (this.listener != null) {
            this.listener.commitStores();
        }
        this.listener = listener;
    }

    /**
     * Persists the item first, then shows it; returns the record id from addToStore, or -1 when no
     * listener is set.
     */
    public int appendItem(Item item) {
        int id = addToStore((StoredRecord) item, true);
        addItem(item);
        return id;
    }

    public final void notifyAdded(StoredRecord item) {
        if (this.listener != null) {
            this.listener.loadRecordHeader(item);
        }
    }

    public void notifyChanged(StoredRecord item) {
        if (this.listener != null) {
            this.listener.updateRecordHeader(item);
        }
    }

    /**
     * Record ids from the store, or null when there is no listener; onHide treats null as nothing
     * to load.
     */
    public final int[] getIndices() {
        if (this.listener != null) {
            return this.listener.getRecordIds();
        }
        return null;
    }

    /**
     * Deletes through the listener and returns the item's header id; -1 means no store is
     * attached.
     */
    public int removeFromStore(StoredRecord item) {
        if (this.listener == null) {
            return -1;
        }

        this.listener.deleteRecord(item);
        return item.getHeaderId();
    }

    /**
     * Chooses the store call by header id. An id of zero or less means the item is not yet stored,
     * so it is added; a positive id is updated in full when refresh is true, or only its header
     * otherwise. If the size of items changes during the call, the filter is applied again so new
     * entries get their visibility. Example: header id 0 calls addRecord, and id 5 with refresh
     * false calls updateRecordHeader.
     */
    public int addToStore(StoredRecord item, boolean refresh) {
        if (this.listener == null) {
            return -1;
        }

        int size = this.items.size();

        if (item.getHeaderId() <= 0) {
            this.listener.addRecord(item, this.items);
        } else if (refresh) {
            this.listener.updateRecord(item, this.items);
        } else {
            this.listener.updateRecordHeader(item);
        }

        if (this.items.size() != size) {
            reapplyFilter();
        }

        return item.getHeaderId();
    }

    /**
     * Loads every record id from the store into the list between openHeader and commitHeader.
     * Without a listener nothing happens, and a null id list commits at once. Each record goes
     * through loadItem: null results are skipped, and a record that throws is logged and skipped
     * while the rest still load.
     */
    public void onHide() {
        if (this.listener == null) {
            return;
        }

        this.listener.openHeader();
        int[] indices = getIndices();
        if (indices == null) {
            this.listener.commitHeader();
            return;
        }
        setBusy(false);
        showText(Strings.get("Loading"));

        for (int i = 0; i < indices.length; i++) {
            int index = indices[i];
            try {
                // Progress shows the zero-based index, so three records show Loading (0/3), (1/3)
                // and (2/3) before Done.
                setMessage(new StringBuffer().append(Strings.get("Loading")).append(" (").append(i).append("/").append(indices.length).append(")").toString());
                Item item = loadItem(index);
                if (item != null) {
                    notifyAdded((StoredRecord) item);
                    addItem(item);
                }
            } catch (Exception e) {
                MORANGE.instance.console.logLine(new StringBuffer().append("buildFromStore: ").append(e).toString());
            }
        }

        this.listener.commitHeader();
        setMessage(new StringBuffer().append(Strings.get("Loading")).append(" (").append(Strings.get("Done")).append(")").toString());
        clearMessage();
        setBusy(true);
    }

    /**
     * This version returns no item, so onHide adds nothing unless the method is overridden.
     */
    public Item loadItem(int index) { return null; }

    /**
     * Null is reported as unhandled; anything else counts as handled after onItemSelected, which
     * by default opens the item.
     */
    public final boolean handleItemAction(WidgetBase item) {
        if (item == null) {
            return false;
        }
        onItemSelected((Item) item);
        return true;
    }

    /**
     * Here storing only removes the item from the list under the items lock, and the refresh flag
     * is not used.
     */
    public void storeItem(Item item, boolean refresh) {
        synchronized (this.items) {
            removeItem(item);
        }
    }

    public void onItemOpened(Item item) {}

    public void onItemSelected(Item item) { onItemOpened(item); }

    /**
     * Draws the list, then draws either the grey empty-list text centred when no item matches, or
     * the match count in parentheses at the right edge just below the title bar icons.
     */
    public final void paintContent(Graphics g) {
        super.paintContent(g);
        g.setFont(screenFont);

        if (this.selectedItems.isEmpty()) {
            g.setColor(0xcccccc);
            String emptyText = getEmptyText();
            // The top margin is subtracted before halving; for a 240-pixel clip, 100-pixel text
            // and a 10-pixel margin, x is (240 - 100 - 10) / 2 = 65.
            g.drawString(emptyText, (g.getClipWidth() - screenFont.stringWidth(emptyText) - getTopMargin()) / 2, (g.getClipHeight() - fontHeight) / 2, 0);
        }

        if (this.showCount && !this.selectedItems.isEmpty()) {
            String count = String.valueOf(this.selectedItems.size());
            int countWidth = screenFont.stringWidth(count);
            g.setColor(Colors.countColor);

            // x is placed so that the count and both brackets end at the right edge of the clip;
            // with a clip width of 240, a count width of 12 and a bracket pair width of 8, x is
            // 220.
            int x = g.getClipWidth() - countWidth - screenFont.stringWidth("()");
            int y = TitleBarIcons.getHeight() + fontBaseline;

            g.drawChar('(', x, y, 0);
            x += screenFont.charWidth('(');
            g.drawString(count, x, y, 0);
            x += countWidth;
            g.drawChar(')', x, y, 0);
        }
    }

    public final boolean isExpandable() { return true; }
}
