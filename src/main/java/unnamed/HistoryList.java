/*
 * Singleton list of web history entries, with no add command. Opening an entry leaves the list if
 * it is on screen and loads the entry's URL in the browser. storeItem removes the entry from both
 * the store and the list instead of saving it, and appendItem trims the list before each add.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class HistoryList extends RecordList
{
    public static HistoryList instance;
    /**
     * The constructor sets instance itself, so getInstance only has to call new.
     */
    private HistoryList() {
        super(Strings.get("History"), 1);
        instance = this;
        addCommand = null;
    }
    public static synchronized HistoryList getInstance() {
        if (instance == null)
            new HistoryList();
        return instance;
    }
    public final Item loadItem(int itemType) {
        return new WebHistory(itemType);
    }
    public final boolean handleCommand(Command command) {
        return false;
    }
    public final void storeItem(Item item, boolean onlyIfDirty) {
        if (item == null || !(item instanceof WebHistory))
            return;
        WebHistory history = (WebHistory) item;
        removeFromStore(history);
        removeItem(history);
    }
    public final void onItemOpened(Item item) {
        if (!(item instanceof WebHistory))
            return;
        if (isCurrent())
            goBack();
        WebBookmark site = (WebBookmark) ((WebHistory) item);
        BrowserScreen.getInstance().openUrl(site.url, true);
    }
    public final void onLoad() { }
    public final int appendItem(Item item) {
        // keep the history at no more than 200 entries
        if (items.size() > 199)
            trimToSize(199);
        return super.appendItem(item);
    }
}
