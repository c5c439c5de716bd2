/*
 * Keeps an ordered Vector of widgets for one page, positions them in a layout pass run on a shared
 * ActionDispatcher, paints the part in view through a static off-screen buffer, and turns keys,
 * pointer events, commands and links into selection changes, scrolling or navigation. Methods that
 * change the list (addItem, insertItem, replaceItem, removeItem, clear) wait in awaitUnlocked
 * until no layout or paint pass holds the list, and ask for a new layout only while the screen is
 * current. layoutItems sets each item's startY, rebuilds cachedHeight, then resolves pendingFocus,
 * pendingItem or a default selection and clamps scrollOffset; painting, hit testing and key
 * navigation all read those positions. readTag fills page properties from tagged byte arrays, and
 * setListener attaches script hooks that can take keys, clicks, focus changes and extra painting
 * first.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A screen that lays out a vertical list of items below the title,
// scrolls through them and routes keys, pointer events, commands and
// links to them.
public class ItemListScreen
    extends Screen implements CommandListener, Navigable, PacketHandler, ValueListener, DispatchListener
{
    /**
     * One DragScroller serves every list screen; onTap, onDragMove and onDragEnd point it at this
     * screen before each event, so it acts on whichever screen got the last pointer event.
     */
    private static DragScroller pointerHandler;
    /**
     * Shared runnable whose target handlePointer sets to the tapped item before passing it to
     * callSerially, so the item is activated after the current event has been handled.
     */
    private static TaskRunner selectRunnable;
    public static final Command okCommand;
    public static final Command saveCommand;
    public static final Command backCommand;
    private static final boolean forceShowFocusedItem;
    /**
     * One shared command; handleLink stores the url it offers in tag, and commandAction reads tag
     * back when the user picks the command.
     */
    private static MenuCommand openInBrowserCommand;
    /**
     * Holds WidgetBase objects in layout order. The vector is also the monitor for every list
     * access and for the lockCount wait and notify.
     */
    public Vector items;
    /**
     * Number of layout or paint passes that currently hold the list, guarded by the items monitor;
     * mutators wait until it is 0.
     */
    private int lockCount;
    /**
     * getBackgroundColor returns this value when it is 0 or more; -1 means the inherited
     * background is used. Tag 6 sets it.
     */
    public int preferredWidth;
    public int minWidth;
    public int anchor;
    public String titleText;
    public String hint;
    public int ordinal;
    public int headerX;
    public int headerY;
    public int paddingLeft;
    public int paddingRight;
    public int paddingBottom;
    public int paddingTop;
    /**
     * Static, so it is shared by all list screens: screen height less header and footer, computed
     * by computeVisibleHeight. It starts at 0, and onUpdate computes it when it is still 0 or
     * less.
     */
    public static int visibleHeight;
    /**
     * Index into items, or -1 when nothing is selected.
     */
    public int selectedIndex;
    /**
     * Content y, in pixels, that appears at the top of the item area.
     */
    public int scrollOffset;
    /**
     * One font height, fixed at class load; moveSelection scrolls by this many pixels when it
     * cannot move the selection.
     */
    private static final int defaultOffset;
    /**
     * The back command of this screen. commandAction calls goBack when it fires, and tag 12
     * appends it after the page's own commands.
     */
    public Command currentCommand;
    /**
     * Constructor flag; at the end of a layout pass a page that was scrolled to its end is
     * scrolled to the new end. The overridable isWrapAround method is a separate switch used by
     * findNextSelectable.
     */
    private boolean wrapAround;
    /**
     * While true, moveSelection scrolls one line per key, handlePointer ignores taps, and the
     * selected item is painted without its focus state; action 8 clears it.
     */
    private boolean focusMode;
    /**
     * Shared by every list screen; runDispatched runs a layout pass only when called from this
     * dispatcher.
     */
    private static final ActionDispatcher repaintTask;
    /**
     * Bytes of tag 20, cleared by clear.
     */
    public byte[] data;
    public String name;
    /**
     * Base for resolveUrl and scrollToAnchor; getUrl returns an empty string while it is null.
     */
    private String baseUrl;
    /**
     * Bit flags from tag 5: 0x2 editable, 0x4 read-only, 0x8 locked, 0x10 turns off page scrolling
     * on sideways keys, 0x20 selects paging by fully visible items, 0x40 focusable, 0x100 drops
     * the bottom margin and makes hasMore false, 0x200 clears the selection after each layout,
     * 0x400 makes isInteractive2 true.
     */
    public int style;
    /** hides Back and the screen's own commands from the options menu */
    public boolean commandsHidden;
    public String href;
    /**
     * When null, slideIn and slideOut do nothing; its onChanged callbacks move slideOffset.
     */
    public SmoothScroller slideAnimator;
    /**
     * Commands parsed from tag 12, each list ending with a "-" separator and currentCommand;
     * getItems merges them into the options menu.
     */
    public Vector menuCommands;
    /**
     * Name to item map read by getItemByName and emptied by clear.
     */
    public Hashtable itemsByName;
    /**
     * InlineFrame objects; clear calls clearFrame on each before emptying the list.
     */
    public Vector children;
    // Cached content height: bottom edge of the last visible item plus
    // the bottom margin. Recomputed by computeItemsHeight.
    private int cachedHeight;
    // Requests applied by layoutItems: pendingOffset / pendingSelect
    // while the page is still at the top, pendingFocus / pendingItem
    // once the pass is over.
    public int pendingOffset;
    public int pendingSelect;
    public int pendingFocus;
    public WidgetBase pendingItem;
    // Set by requestLayout and scheduleLayout, cleared by
    // cancelLayout; the layout loop stops as soon as it is false.
    private volatile boolean repainting;
    // The item the layout pass is currently working on, or null
    // between passes.
    private volatile WidgetBase paintingItem;
    // Sum of getWeight() of the items laid out so far in this pass.
    private volatile int partialSum;
    // Sum of getWeight() of all items; 0 means no progress to report.
    private volatile int totalWeight;
    /**
     * Changed only by adjustBusy under busyLock; layout requests are refused while it is below 0.
     */
    private int busyCount;
    // False while busyCount is negative; requestLayout does nothing then.
    private boolean canRepaint;
    /**
     * Guards busyCount and canRepaint.
     */
    private Object busyLock;
    // The focused item whose hint box is shown, and the second at
    // which it was first shown.
    private WidgetBase lastShownItem;
    private int hintShownAt;
    // Off-screen buffer shared by all list screens. bufferOffset is the
    // scroll offset its top row corresponds to; bufferDirty forces a
    // full repaint.
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static int bufferOffset;
    private static boolean bufferDirty;
    /**
     * Under paintLock: when set, the next buffered paint redraws every item even if nothing
     * scrolled, and the flag is then cleared.
     */
    public static boolean skipRepaint;
    /**
     * Guards skipRepaint between the painting thread and whoever sets the flag.
     */
    public static Object paintLock;
    // URL scheme prefix -> handler, used by dispatchUrl.
    public static Hashtable handlers;
    /**
     * Icon bytes from tag 3, also decoded into the screen icon; cleared by clear.
     */
    public byte[] rawData;
    /**
     * MenuItem read from the bytes of tag 19.
     */
    public MenuItem pendingAction;
    public volatile boolean dirty;
    /**
     * When true at the start of a layout pass, cachedHeight is updated item by item as the pass
     * goes, and paintContent shows the progress bar. layoutItems sets it back to false after every
     * pass.
     */
    public boolean needsFocusPaint;
    // Horizontal slide offset in pixels, driven by slideAnimator.
    public int slideOffset;
    // Page listeners, set through setListener by kind byte:
    //   1 -> keyHandler, 2 -> clickHandler, 3 -> selectionFilter,
    //   4 -> focusListener, 5 -> selectionListener, 6 -> overlay
    public PageScript lifecycleListener;
    public PageScript keyHandler;
    public PageScript clickHandler;
    public PageScript selectionFilter;
    public PageScript focusListener;
    public PageScript selectionListener;
    public PageScript overlay;
    static {
        // Static state shared by all list screens is set up once, when the class is loaded.
        pointerHandler = new DragScroller();
        selectRunnable = new TaskRunner();
        okCommand = new Command(Strings.get("OK"), Command.OK, 1);
        new Command(Strings.get("Cancel"), Command.CANCEL, 10);
        saveCommand = new Command(Strings.get("Save"), Command.OK, 1);
        backCommand = new Command(Strings.get("Back"), Command.BACK, 1001);
        // Only the exact value "1" turns the option on; any other value, or a missing one, leaves
        // it off.
        forceShowFocusedItem = MORANGE.instance.getPropertyOrDefault("ForceShowFocusedItem", "0").equals("1");
        openInBrowserCommand = new MenuCommand(0, Strings.get("Open in browser"), Command.SCREEN, 0, null);
        ItemListScreen.visibleHeight = 0;
        // Taken from the font height known when the class loads; later font changes do not alter
        // it.
        defaultOffset = fontHeight;
        repaintTask = new ActionDispatcher();
        // Starts dirty so the first buffered paint fills the whole buffer.
        ItemListScreen.bufferDirty = true;
        ItemListScreen.skipRepaint = false;
        ItemListScreen.paintLock = new Object();
        ItemListScreen.handlers = new Hashtable();
    }
    /**
     * Starts with no selection, offset 0, every padding and header position -1, and the back
     * command as currentCommand; the list is empty until items are added.
     */
    public ItemListScreen(final String title, final Image image, final boolean wrapAround) {
        this.rawData = null;
        this.pendingAction = null;
        this.dirty = false;
        this.needsFocusPaint = false;
        this.itemsByName = new Hashtable();
        this.children = new Vector();
        this.lockCount = 0;
        this.preferredWidth = -1;
        this.minWidth = -1;
        this.anchor = -1;
        this.titleText = null;
        this.hint = null;
        this.ordinal = 0;
        this.headerX = -1;
        this.headerY = -1;
        this.paddingLeft = -1;
        this.paddingRight = -1;
        this.paddingBottom = -1;
        this.paddingTop = -1;
        this.selectedIndex = -1;
        this.scrollOffset = 0;
        this.currentCommand = ItemListScreen.backCommand;
        this.focusMode = false;
        this.slideAnimator = null;
        this.cachedHeight = 0;
        this.pendingOffset = -1;
        this.pendingSelect = -1;
        this.pendingFocus = -1;
        this.repainting = false;
        this.partialSum = 0;
        this.totalWeight = 0;
        this.busyCount = 0;
        this.canRepaint = true;
        this.busyLock = new Object();
        this.lastShownItem = null;
        this.hintShownAt = -1;
        // The super call runs the Screen version directly, so this class's override, which also
        // refreshes the display, is not run while items is still null.
        super.setTitleAndIcon(title, image);
        this.items = new Vector();
        this.wrapAround = wrapAround;
        // The screen is its own command listener, so every command ends up in commandAction.
        this.setCommandListener(this);
        this.scrollOffset = 0;
    }
    public ItemListScreen() {
        this(null, null, false);
    }
    // Waits until no layout or paint pass holds the item list.
    public final void awaitUnlocked() {
        // Called while the caller already holds the items monitor; wait releases it so a layout or
        // paint pass can finish and call unlock, which wakes all waiters once the count is 0.
        synchronized (this.items) {
            while (this.lockCount > 0) {
                try {
                    // Any exception, including an interrupt, is swallowed and the count is checked
                    // again.
                    this.items.wait();
                }
                catch (Exception ex) {}
            }
        }
    }
    /**
     * Paired with unlock in a finally block by layoutItems and paintItems, so an exception in a
     * pass cannot leave the count raised.
     */
    private void lock() {
        synchronized (this.items) {
            ++this.lockCount;
        }
    }
    private void unlock() {
        synchronized (this.items) {
            // The count is clamped at 0, so an extra unlock cannot make the next lock look free
            // while a pass still runs.
            --this.lockCount;
            if (this.lockCount < 0) {
                this.lockCount = 0;
            }
            if (this.lockCount == 0) {
                this.items.notifyAll();
            }
        }
    }
    /**
     * preferredWidth doubles as a background colour here: any value of 0 or more is returned as
     * the colour.
     */
    public int getBackgroundColor() {
        if (this.preferredWidth >= 0) {
            return this.preferredWidth;
        }
        return super.getBackgroundColor();
    }
    /** width of the scroll-bar touch strip at the right edge */
    public static int scrollbarWidth() {
        // Scales with the screen: a 240-pixel-wide screen gives 240 * 6 / 180 = 8 pixels.
        return ItemListScreen.screenWidth * 6 / 180;
    }
    public static void computeVisibleHeight() {
        // For example a 320-pixel screen with a 30-pixel header and a 20-pixel footer gives 270.
        // getViewportHeight also subtracts the title bar icons; this value does not.
        ItemListScreen.visibleHeight = ItemListScreen.screenHeight - getHeaderHeight() - ItemListScreen.display.getFooterHeight();
    }
    public String getName() {
        return this.name;
    }
    public void setHref(final String href) {
        this.href = href;
    }
    public final String getUrl() {
        return StringUtils.nullToEmpty(this.baseUrl);
    }
    public final ItemListScreen setUrl(final String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }
    // Extracts "scheme://host/" from "scheme://host/path...";
    // returns null if there is no "://".
    private static String getHostRoot(final String url) {
        final int index;
        if ((index = url.indexOf("://")) < 0) {
            return null;
        }
        final int index2;
        if ((index2 = url.indexOf(47, index + "://".length())) < 0) {
            return new StringBuffer().append(url).append("/").toString();
        }
        return url.substring(0, index2 + 1);
    }
    // Everything up to and including the last slash of the path, or
    // the whole url plus a slash when there is no path.
    private static String getDirectory(final String url) {
        final int index;
        final int index2;
        if ((index2 = url.lastIndexOf(47)) >= (index = url.indexOf("://")) + "://".length()) {
            return url.substring(0, index2 + 1);
        }
        return new StringBuffer().append(url).append("/").toString();
    }
    public final String resolveUrl(String anUrl) {
        // mailto and platformRequest urls are never resolved against the page, even though they
        // contain no "http".
        if (StringUtils.startsWithIgnoreCase(StringUtils.nullToEmpty(anUrl), "mailto:") || StringUtils.startsWithIgnoreCase(StringUtils.nullToEmpty(anUrl), "platformRequest://")) {
            return anUrl;
        }
        // Empty input and absolute http or https urls are also returned unchanged.
        if (StringUtils.isEmpty(anUrl) || StringUtils.startsWithIgnoreCase(anUrl, "http://") || StringUtils.startsWithIgnoreCase(anUrl, "https://")) {
            return anUrl;
        }
        // Relative url: resolve against the host root or the current directory.
        String s = anUrl;
        if (anUrl.startsWith("/")) {
            anUrl = getHostRoot(this.getUrl());
        }
        else {
            anUrl = getDirectory(this.getUrl());
        }
        // If no base could be found, or the base equals the input, the input is returned as it
        // came.
        if (StringUtils.isEmpty(anUrl) || anUrl.equals(s)) {
            return s;
        }
        if (anUrl.endsWith("/") && s.startsWith("/")) {
            return new StringBuffer().append(anUrl).append(s.substring(1)).toString();
        }
        if (anUrl.endsWith("/")) {
            return new StringBuffer().append(anUrl).append(s).toString();
        }
        return new StringBuffer().append(anUrl).append("/").append(s).toString();
    }
    public final int getItemsHeight() {
        // 0 or less means unknown; clear sets it to 0, and a pass recomputes it, so the scan runs
        // only after a change.
        if (this.cachedHeight <= 0) {
            this.computeItemsHeight();
        }
        return this.cachedHeight;
    }
    private void computeItemsHeight() {
        synchronized (this.items) {
            int bottom = 0;
            // Scans from the end for the last visible item that is not floating, so hidden
            // trailing items and floating items do not add height. getOccupiedWidth is used as the
            // item's height everywhere in this class.
            for (int i = this.items.size() - 1; i >= 0; --i) {
                final WidgetBase item;
                if ((item = (WidgetBase) this.items.elementAt(i)).visible && !(item instanceof FloatingItem)) {
                    bottom = item.startY + item.getOccupiedWidth();
                    break;
                }
            }
            // For example a last item at startY 500 with getOccupiedWidth 40 gives 540 plus
            // Icons.margin, or exactly 540 when style bit 0x100 is set. An empty list gives just
            // the margin.
            this.cachedHeight = bottom + (((this.style & 0x100) == 0x0) ? Icons.margin : 0);
        }
    }
    public final void setScrollOffset(final int scrollOffset) {
        // Unlike scrollTo this does not clamp, so offsets past the content are kept as given.
        this.scrollOffset = scrollOffset;
        this.refreshDisplay();
    }
    // Selects the item at `selectedIndex`; an index out of range or of
    // an item that cannot take focus clears the selection instead.
    public final void selectItem(final int selectedIndex) {
        final PageScript focusListener;
        // The old item gets onBlur even when the new index turns out to be invalid and the
        // selection is only cleared.
        if ((focusListener = this.focusListener) != null) {
            focusListener.onBlur(this.getSelectedItem());
        }
        synchronized (this.items) {
            // Bounds and isActive are checked under the monitor so the list cannot shrink between
            // the check and the read.
            if (selectedIndex < 0 || selectedIndex >= this.items.size() || !this.getItem(selectedIndex).isActive()) {
                this.selectedIndex = -1;
                return;
            }
        }
        this.selectedIndex = selectedIndex;
        final PageScript selectionFilter;
        // Only a successful selection reaches the selectionFilter hook; clearing the selection
        // reports no focus.
        if ((selectionFilter = this.selectionFilter) != null) {
            selectionFilter.onFocus(this.getSelectedItem());
        }
    }
    // Sets the scroll offset, clamped to the content height.
    public final void scrollTo(int scrollOffset) {
        // An unchanged offset returns at once, before any clamping.
        if (scrollOffset == this.scrollOffset) {
            return;
        }
        final int itemsHeight = this.getItemsHeight();
        // Clamps to [0, content height - view height]. With content 1000 and view 300, a request
        // for 900 becomes 700 and -5 becomes 0; content shorter than the view always gives 0.
        if (scrollOffset + ItemListScreen.visibleHeight > itemsHeight) {
            scrollOffset = itemsHeight - ItemListScreen.visibleHeight;
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        if (scrollOffset != this.scrollOffset) {
            this.scrollOffset = scrollOffset;
            this.refreshDisplay();
        }
    }
    public final void scrollToBottom() {
        // Goes through scrollTo, so the result is clamped to 0 when the content is shorter than
        // the view.
        this.scrollTo(this.getItemsHeight() - ItemListScreen.visibleHeight);
    }
    public void clear() {
        this.data = null;
        this.dirty = false;
        // The running pass is stopped first so it does not keep laying out items that are about to
        // be removed.
        this.cancelLayout();
        this.rawData = null;
        for (int i = 0; i < this.children.size(); ++i) {
            ((InlineFrame) this.children.elementAt(i)).clearFrame();
        }
        synchronized (this.items) {
            // Waiting inside the monitor lets a running paint pass finish before the vector is
            // emptied under it.
            this.awaitUnlocked();
            this.items.removeAllElements();
        }
        this.itemsByName.clear();
        this.name = null;
        // Height 0 makes the next getItemsHeight call recompute it from the now empty list.
        this.cachedHeight = 0;
        this.refreshDisplay();
        final PageScript lifecycleListener;
        // lifecycleListener is called last, after the list, names and height have been reset;
        // setListener does not set this hook.
        if ((lifecycleListener = this.lifecycleListener) != null) {
            lifecycleListener.onClear();
        }
    }
    public final SeparatorItem addHeaderItem() {
        // A separator of type 0 appended like any other item, so it triggers a layout if the
        // screen is shown.
        final SeparatorItem separatorItem = new SeparatorItem(this, 0);
        this.addItem(separatorItem);
        return separatorItem;
    }
    public void removeItem(final WidgetBase item) {
        if (item == null) {
            return;
        }
        synchronized (this.items) {
            this.awaitUnlocked();
            this.items.removeElement(item);
            // When the selection now points past the end, it moves to the new last item;
            // selectItem clears it instead if that item cannot take focus or the list is empty.
            if (this.selectedIndex >= this.items.size()) {
                this.selectItem(this.items.size() - 1);
            }
        }
        if (this.isCurrent()) {
            this.requestLayout();
        }
    }
    // Appends `item`; a new layout pass is requested only while this
    // screen is shown.
    public final WidgetBase addItem(final WidgetBase item) {
        synchronized (this.items) {
            this.awaitUnlocked();
            this.items.addElement(item);
        }
        if (this.isCurrent()) {
            this.requestLayout();
        }
        return item;
    }
    public final WidgetBase insertItem(final WidgetBase item, final int index) {
        synchronized (this.items) {
            this.awaitUnlocked();
            // On an empty list the item is appended whatever index was given, so insertElementAt
            // cannot throw for an index above 0. On a non-empty list the index must lie between 0
            // and size.
            if (this.items.isEmpty()) {
                this.items.addElement(item);
            }
            else {
                this.items.insertElementAt(item, index);
            }
        }
        if (this.isCurrent()) {
            this.requestLayout();
        }
        return item;
    }
    public final WidgetBase replaceItem(final WidgetBase replacement, final WidgetBase aReplacement) {
        synchronized (this.items) {
            this.awaitUnlocked();
            final int index;
            // An item that is not in the list leaves the list untouched, yet the replacement is
            // still returned and a layout is still requested.
            if ((index = this.items.indexOf(replacement)) >= 0) {
                this.items.setElementAt(aReplacement, index);
            }
        }
        if (this.isCurrent()) {
            this.requestLayout();
        }
        return aReplacement;
    }
    // Inserts `sized` before the first entry whose size is at least
    // its own; returns false if there is no such entry.
    public final boolean removeEntry(final Sized sized) {
        final int entry;
        // The -1 fallback means a sized entry of size 0, or one larger than every entry, is not
        // inserted.
        if ((entry = this.indexOfEntry(sized, -1)) < 0) {
            return false;
        }
        // An entry that is not a WidgetBase still makes this return true, although nothing is
        // inserted.
        if (sized instanceof WidgetBase) {
            this.insertItem((WidgetBase) sized, entry);
        }
        return true;
    }
    public final int indexOfEntry(final Sized sized, final int fallback) {
        // Entries of size 0 never match, either as the argument or as list items. For list sizes
        // [0, 3, 5] and an argument of size 4 the result is 2.
        if (sized.size() == 0) {
            return fallback;
        }
        synchronized (this.items) {
            for (int i = 0; i < this.items.size(); ++i) {
                final Object elementAt;
                if ((elementAt = this.items.elementAt(i)) instanceof Sized) {
                    final int size2;
                    if ((size2 = ((Sized) elementAt).size()) != 0 && size2 >= sized.size()) {
                        return i;
                    }
                }
            }
            return fallback;
        }
    }
    public final WidgetBase addLinkItem(final String link, final String text, final int start, final int end) {
        // Link items use style 0 and -1 for colour and size, as addStyledTextItem would pass for
        // defaults.
        return this.addItem(new TextLabel(this, text, start, end, 0, -1, -1, link));
    }
    public final TextLabel addTextItem(final String text) {
        return this.addTextItemAt(text, -1, -1);
    }
    public TextLabel addStyledTextItem(final String text, final int start, final int end, final int style, final int color, final int size) {
        return (TextLabel) this.addItem(new TextLabel(this, text, start, end, style, color, size, null));
    }
    public final TextLabel addTextItemAt(final String text, final int x, final int y) {
        return (TextLabel) this.addItem(new TextLabel(this, text, x, y));
    }
    public final TextLabel addTextItemWithStyle(final String text, final int style) {
        return (TextLabel) this.addItem(new TextLabel(this, text, style));
    }
    public final TextLabel addTextItemWithIndent(final String blockStyle, final int style, final int indent, final int width) {
        return (TextLabel) this.addItem(new TextLabel(this, blockStyle, style, indent, width));
    }
    // Splits `text` into plain text items and link items, one link per
    // "http://" url; a url ends at a space, line break or closing bracket.
    public final void addTextWithLinks(final String text, final int style, final int color, final int size) {
        int end = 0;
        // The two lowest style bits are cleared for the plain text runs; link items get style 0.
        final int plainStyle = style & 0xFFFFFFFC;
        int start;
        while ((start = StringUtils.indexOfIgnoreCase(text, "http://", end)) >= 0) {
            if (start > end) {
                this.addStyledTextItem(text, end, start, plainStyle, color, size);
            }
            // A url ends at a space, a line break or one of the closing characters >)}] ; a url at
            // the very end runs to the end of the text.
            for (end = start; end < text.length() && " \n\r>)}]".indexOf(text.charAt(end)) < 0; ++end) {}
            this.addLinkItem(text.substring(start, end), text, start, end);
        }
        // end is still 0 only when no url was found; the whole text then becomes one item with -1,
        // -1 as range. A text ending in a url has end equal to its length and gets no trailing
        // item.
        if (end == 0) {
            this.addStyledTextItem(text, -1, -1, plainStyle, color, size);
        }
        else if (end < text.length()) {
            this.addStyledTextItem(text, end, text.length(), plainStyle, color, size);
        }
        // Every call ends with a one-space item of style 2 after the text.
        this.addTextItemWithStyle(" ", 2);
    }
    public final boolean isAtEnd() {
        // Also true when the content is shorter than the view, because the right-hand side is then
        // negative.
        if (this.scrollOffset >= this.getItemsHeight() - ItemListScreen.visibleHeight) {
            return true;
        }
        return false;
    }
    // For a block start, shows or hides the items up to the block end
    // and returns the index to continue layout from.
    private int skipGroup(final TextBlock textBlock, int index) {
        // Only type 1 blocks, the block starts, own a body; any other block returns the index
        // unchanged.
        if (textBlock.type != 1) {
            return index;
        }
        final int start = index;
        synchronized (this.items) {
            final boolean expanded = textBlock.isExpanded();
            // Walks up to the first following type 2 block, or to the end of the list, setting
            // every item between them visible or hidden as the start block is expanded or not.
            while (index < this.items.size() - 1) {
                ++index;
                final WidgetBase item;
                if ((item = (WidgetBase) this.items.elementAt(index)) instanceof TextBlock && ((TextBlock) item).type == 2) {
                    break;
                }
                item.setVisibleAndRefresh(expanded, false);
            }
            // Returning the index before the end marker lets the caller's ++index land on that
            // marker, so a collapsed or hidden body is skipped while the end marker is still
            // processed. An expanded body returns the start index and is walked normally.
            if (!expanded || !textBlock.visible) {
                return index - 1;
            }
            return start;
        }
    }
    // Same as skipGroup for a run of grouped form buttons.
    private int skipGroupBody(final FormButton formButton, int index) {
        // Only an expandable button starts a group.
        if (!formButton.isExpandable()) {
            return index;
        }
        final int start = index;
        synchronized (this.items) {
            final boolean expanded = formButton.isOpen();
            // The group is the run of FormButtons that directly follows; the first item that is
            // not a FormButton ends it and is not touched.
            while (index < this.items.size() - 1) {
                ++index;
                final WidgetBase item;
                if (!((item = (WidgetBase) this.items.elementAt(index)) instanceof FormButton)) {
                    break;
                }
                item.setVisibleAndRefresh(expanded, false);
            }
            // As in skipGroup, a collapsed or hidden group returns the index before the first item
            // after it, so the caller resumes there.
            if (!expanded || !formButton.visible) {
                return index - 1;
            }
            return start;
        }
    }
    // Arranges the form controls of a grid block in equal columns,
    // sized from the first control's image.
    private void layoutGroupImages(final TextBlock group, int index) {
        // Only grid blocks that start a group are handled; the loop collects the ImageWidget items
        // up to the block end.
        if (group.type == 1 && group.isGrid()) {
            final Vector vector = new Vector();
            synchronized (this.items) {
                while (index < this.items.size() - 1) {
                    ++index;
                    final WidgetBase item;
                    if ((item = (WidgetBase) this.items.elementAt(index)) instanceof TextBlock && ((TextBlock) item).type == 2) {
                        break;
                    }
                    if (item instanceof ImageWidget) {
                        vector.addElement(item);
                    }
                }
            }
            if (vector.isEmpty()) {
                return;
            }
            final ImageWidget formControl = (ImageWidget) vector.elementAt(0);
            final int fixedHeight = formControl.fixedHeight;
            final int cellWidth = formControl.getWidth();
            final Image image = formControl.image;
            final int imageWidth = (image == null) ? 1 : image.getWidth();
            final int imageHeight = (image == null) ? 1 : image.getHeight();
            // For example a 240-pixel viewport with group padding 5 gives 240 - 10 + 3 = 233.
            final int available = getViewportWidth() - group.getPadding() * 2 + 3;
            int columns;
            // With a first cell 50 wide, 233 / 50 = 4 columns; the count is never below 4.
            if ((columns = available / cellWidth) < 4) {
                columns = 4;
            }
            if (image != null) {
                // Columns are added while the unused width still fits one more image: with
                // 40-pixel images, 233 - 4 * 50 = 33 is less than 40, so 4 stays.
                while (available - columns * cellWidth >= imageWidth) {
                    ++columns;
                }
            }
            // Six pixels per column are kept free: 233 / 4 - 6 = 52.
            int columnWidth = available / columns - 6;
            if (group.fitImages()) {
                // fitImages drops columns until a column is at least as wide as the image; 52 is
                // already wide enough for 40.
                while ((columnWidth = available / columns - 6) < imageWidth) {
                    --columns;
                }
            }
            // Without a fixed height the image keeps its aspect ratio at column width: a 40x30
            // image in a 52 column gives rows of 30 * 52 / 40 = 39.
            final int rowHeight = (fixedHeight <= 0) ? (imageHeight * columnWidth / imageWidth) : fixedHeight;
            for (int j = 0; j < vector.size(); ++j) {
                final ImageWidget control;
                (control = (ImageWidget) vector.elementAt(j)).setAutoSize(false);
                // Every control is cropped using the first control's image size. A side smaller
                // than the cell gets offset 0; a larger one is centred, so a 60-pixel width in a
                // 52 column starts at 4.
                final int width = (image == null) ? 1 : image.getWidth();
                final int height = (image == null) ? 1 : image.getHeight();
                control.setCrop((width < columnWidth) ? 0 : ((width - columnWidth) / 2), (height < rowHeight) ? 0 : ((height - rowHeight) / 2), columnWidth, rowHeight);
            }
        }
    }
    public void runDispatched(final ActionDispatcher actionDispatcher, final Object o) {
        // Only the shared layout dispatcher starts a pass; calls from other dispatchers do
        // nothing.
        if (actionDispatcher == ItemListScreen.repaintTask) {
            try {
                this.layoutItems();
                return;
            }
            catch (Throwable t) {
                // A failed pass frees memory and is logged, not rethrown, so the dispatcher keeps
                // running.
                System.gc();
                MORANGE.instance.console.logLine(new StringBuffer().append("TP: ").append(t).toString());
            }
        }
    }
    // Queues a layout pass even while the screen is busy.
    public final void scheduleLayout() {
        // Unlike requestLayout this ignores canRepaint, so a pass runs even while busyCount is
        // negative.
        this.repainting = true;
        ItemListScreen.repaintTask.scheduleForced(this, null, true);
    }
    // Positions every item, then restores or picks the selection and
    // clamps the scroll offset.
    public void layoutItems() {
        // While the pass holds the lock, addItem and the other mutators wait in awaitUnlocked, so
        // items do not move during layout.
        this.lock();
        try {
            this.layoutLockedItems();
        } finally {
            this.unlock();
        }
        this.needsFocusPaint = false;
        // The positions have changed, so the next paint redraws the whole buffer.
        this.markBufferDirty();
    }
    private void layoutLockedItems() {
        this.markBufferDirty();
        // Taken before positions change, so the later scrollToBottom can keep a page that was at
        // its end at the new end.
        final boolean wasAtEnd = this.isAtEnd();
        final WidgetBase selected;
        // A selected item that has been hidden loses the selection before layout.
        if ((selected = this.getSelectedItem()) != null && !selected.visible) {
            this.selectItem(-1);
        }
        try {
            this.totalWeight = 0;
            // Weights are summed only for screens with weighted items; the loop also stops once
            // the pass is cancelled.
            if (this.hasWeightedItems()) {
                synchronized (this.items) {
                    for (int i = 0; i < this.items.size() && this.repainting; ++i) {
                        this.totalWeight += ((WidgetBase) this.items.elementAt(i)).getWeight();
                    }
                }
            }
            this.partialSum = 0;
            // The layout cursor handed to each item: x, line top, line bottom.
            final int[] cursor = new int[3];
            int lineBottom = 0;
            int leftX = 0;
            int rightX = 0;
            int lineTop = 0;
            // The same width getViewportWidth returns.
            final int width = screenWidth - getTopMargin();
            int lastProgress = 0;
            int index = -1;
            int indent = 0;
            // Read once so a change during the pass does not switch height tracking half way.
            final boolean trackHeight = this.needsFocusPaint;
            if (trackHeight) {
                this.cachedHeight = Icons.margin;
            }
            TextBlock openBlock = null;
            FormButton lastButton = null;
            // The widget slot whose row is being filled, if any.
            PercentWidthItem row = null;
            while (this.repainting && ++index < this.items.size()) {
                final WidgetBase item = (WidgetBase) this.items.elementAt(index);
                this.paintingItem = item;
                final int flags = item.flags;
                // Floating and hidden items are skipped entirely and keep their old positions.
                if (item instanceof FloatingItem || !item.visible) {
                    continue;
                }
                // first is true for the first of a run of consecutive FormButtons; hidden items in
                // between do not break the run because they were skipped above.
                if (item instanceof FormButton) {
                    ((FormButton) item).first = lastButton == null;
                    lastButton = (FormButton) item;
                }
                else if (lastButton != null) {
                    lastButton = null;
                }
                // Flag 0x1 starts a new line: both x cursors return to the indent, plus the open
                // row's startX, and the line top moves down to the previous line's bottom.
                if ((flags & 0x1) != 0x0) {
                    leftX = rightX = indent + ((row == null) ? 0 : row.startX);
                    lineTop = lineBottom;
                }
                // Flag 0x8 places the item from the right-hand cursor instead of the left one.
                final boolean alignRight = (flags & 0x8) != 0x0;
                cursor[0] = leftX;
                cursor[1] = lineTop;
                cursor[2] = lineBottom;
                if (item instanceof PercentWidthItem) {
                    final PercentWidthItem slot = (PercentWidthItem) item;
                    // While a row slot is open, the next slot goes right after it: x is the row's
                    // startX plus its content width, the line is reset to the row's startY, and
                    // the slot inherits the row's running bottom in index.
                    if (row != null) {
                        leftX = row.startX + row.getContentWidth();
                        lineBottom = lineTop = row.startY;
                        slot.index = row.index;
                    }
                    // A fixed slot closes the row: the line moves to the row's lowest bottom, the
                    // cursors go back to the indent, and no row is open any more.
                    if (slot.isFixed()) {
                        lineTop = lineBottom = row.index;
                        rightX = indent;
                        leftX = indent;
                        row = null;
                        continue;
                    }
                    item.layout(alignRight ? rightX : leftX, lineTop, ((row == null) ? 0 : row.startX) + indent, lineBottom, width - indent * 2, cursor);
                    row = slot;
                    continue;
                }
                // Items inside an open row are laid out within the row's content width and left
                // edge; other items use the full width less the indent on both sides.
                item.layout(alignRight ? rightX : leftX, lineTop, ((row == null) ? 0 : row.startX) + indent, lineBottom, ((row == null) ? width : row.getContentWidth()) - indent * 2, cursor);
                if (alignRight) {
                    rightX = cursor[0];
                }
                else {
                    leftX = cursor[0];
                }
                lineTop = cursor[1];
                lineBottom = cursor[2];
                // The row's index keeps the lowest line bottom of anything placed in it, so
                // closing the row continues below its tallest item.
                if (row != null && lineBottom > row.index) {
                    row.index = lineBottom;
                }
                if (this.hasWeightedItems()) {
                    this.partialSum += item.getWeight();
                    // Repaint the progress bar every 10 %.
                    final int progress;
                    // The display is refreshed only after a gain of at least 10 percent: with a
                    // total weight of 200, the jump from 40 to 50 laid-out weight moves progress
                    // from 20 to 25 and does not refresh.
                    if ((progress = this.getLayoutProgress()) > lastProgress && progress - lastProgress >= 10) {
                        lastProgress = progress;
                        this.refreshDisplay();
                    }
                }
                // With tracking on, cachedHeight follows the latest item so the content height
                // grows while the pass runs.
                if (trackHeight && item.visible && !(item instanceof FloatingItem)) {
                    this.cachedHeight = item.startY + item.getOccupiedWidth();
                }
                if (item instanceof FormButton && ((FormButton) item).isExpandable()) {
                    // A collapsed button group moves the index past its hidden buttons.
                    index = this.skipGroupBody((FormButton) item, index);
                }
                if (item instanceof TextBlock) {
                    final TextBlock block = (TextBlock) item;
                    final int next = this.skipGroup(block, index);
                    // A block start is remembered; the next block end takes its styleId and sets
                    // the start's spanHeight to the distance between their tops, which paint uses
                    // to tell whether the block reaches into view.
                    if (block.type == 1) {
                        openBlock = block;
                    }
                    else if (openBlock != null) {
                        block.setStyleId(openBlock.styleId);
                        openBlock.spanHeight = block.startY - openBlock.startY;
                        openBlock = null;
                    }
                    // An unchanged index means the block is expanded or is not a start; only then
                    // can grid images be arranged.
                    if (next == index) {
                        this.layoutGroupImages(block, index);
                    }
                    if (block.type == 1) {
                        // A block start adds its padding to the indent until its end subtracts it,
                        // and moves cursors still at 0 to the new indent; a collapsed block still
                        // passes both, so the indent stays balanced.
                        indent += block.getPadding();
                        if (leftX == 0) {
                            leftX = indent;
                        }
                        if (rightX == 0) {
                            rightX = indent;
                        }
                    }
                    else if (block.type == 2) {
                        indent -= block.getPadding();
                    }
                    index = next;
                }
                // Pending requests are applied only while the page is still at offset 0, so a
                // scroll made by the user during the pass is not overridden.
                if (this.scrollOffset == 0) {
                    // pendingSelect scrolls to its item as soon as the pass reaches that index,
                    // and is then cleared.
                    if (this.pendingSelect >= 0 && index == this.pendingSelect) {
                        this.scrollToItem(this.pendingSelect);
                        this.pendingSelect = -1;
                        continue;
                    }
                    // pendingOffset is applied once the laid-out content reaches that depth, so
                    // the target already has content under it.
                    if (this.pendingOffset >= 0 && lineBottom >= this.pendingOffset) {
                        this.setScrollOffset(this.pendingOffset);
                        this.pendingOffset = -1;
                    }
                }
            }
            // Clearing these makes getLayoutProgress report 100 and paintProgress skip the bar
            // until the next pass.
            this.totalWeight = 0;
            this.partialSum = 0;
            this.paintingItem = null;
        }
        catch (Exception ex) {
            // An error ends the item loop but is only logged; selection and scrolling below are
            // still resolved.
            MORANGE.instance.console.logLine(new StringBuffer().append("SV_P: ").append(ex).toString());
        }
        // Selection after the pass: pendingFocus first, then pendingItem, otherwise the first
        // focusable item in view when nothing in view is selected.
        if (this.pendingFocus >= 0) {
            this.selectItem(this.pendingFocus);
            this.pendingFocus = -1;
        }
        else if (this.pendingItem != null) {
            this.selectEntry(this.pendingItem);
            this.pendingItem = null;
        }
        else if (!this.items.isEmpty() && (this.selectedIndex < 0 || !this.isVisibleItem(this.selectedIndex))) {
            this.selectItem(this.findFirstSelectable(true));
        }
        // Style bit 0x200 clears any selection chosen above.
        if ((this.style & 0x200) != 0x0) {
            this.selectItem(-1);
        }
        // Both requests are cleared even when they were not used.
        this.pendingFocus = -1;
        this.pendingItem = null;
        this.computeItemsHeight();
        // When the selection is out of view the page scrolls to it; with nothing selected
        // scrollToSelected does nothing.
        if (!this.isVisibleItem(this.selectedIndex)) {
            this.scrollToSelected();
        }
        // A page that was scrolled to its end stays at the end.
        if (this.wrapAround && wasAtEnd) {
            this.scrollToBottom();
        }
        this.scrollTo(this.scrollOffset);
        // Always refreshed, whether or not the scroll changed.
        this.refreshDisplay();
    }
    public final void setBusy(final boolean b) {
        this.adjustBusy(b, true);
    }
    // Increments or decrements the busy counter; layout requests are
    // accepted only while it is not negative.
    public final void adjustBusy(final boolean b, final boolean b2) {
        // setBusy(true) raises the count and setBusy(false) lowers it. From 0, one false gives -1
        // and layout requests stop; a later true gives 0 and, when b2 is set and the screen is
        // shown, requests a layout at once.
        synchronized (this.busyLock) {
            final ItemListScreen itemListScreen = this;
            final int busyCount;
            if (b) {
                busyCount = itemListScreen.busyCount + 1;
            }
            else {
                busyCount = itemListScreen.busyCount - 1;
            }
            itemListScreen.busyCount = busyCount;
            this.canRepaint = (this.busyCount >= 0);
            if (this.canRepaint && b2 && this.isCurrent()) {
                this.requestLayout();
            }
        }
    }
    public final void requestLayout() {
        if (!this.canRepaint) {
            return;
        }
        // The flag is set before scheduling so that the pass, once it runs, does not stop in its
        // first loop check.
        this.repainting = true;
        ItemListScreen.repaintTask.schedule(this, null);
    }
    // Stops a running layout pass and drops a queued one.
    private void cancelLayout() {
        // Clearing the flag makes a running pass leave its item loop at the next check.
        this.repainting = false;
        ItemListScreen.repaintTask.cancel(this, null);
        final WidgetBase paintingItem;
        if ((paintingItem = this.paintingItem) != null) {
            // Only called when an item is being laid out at this moment.
            WidgetBase.cancelWrap();
        }
    }
    // The layout progress in percent of the total item weight.
    public int getLayoutProgress() {
        final int totalWeight;
        if ((totalWeight = this.totalWeight) == 0) {
            return 100;
        }
        final WidgetBase paintingItem;
        // The item in progress counts in part, by its wrap position. With total weight 200,
        // partial sum 50, an item of weight 20 and wrap position 10: current = 10 * 100 / 20 = 50
        // and the result is (5000 + 50) / 200 = 25.
        final int current = ((paintingItem = this.paintingItem) == null) ? 0 : (WidgetBase.wrapPosition() * 100 / Math.max(paintingItem.getWeight(), 1));
        return (this.partialSum * 100 + current) / totalWeight;
    }
    public final void scrollToItem(final int index) {
        synchronized (this.items) {
            if (index < 0 || index >= this.items.size()) {
                return;
            }
            // Puts the item's top at the top of the view without clamping, then drops a selection
            // that has left the view.
            this.setScrollOffset(((WidgetBase) this.items.elementAt(index)).startY);
            if (!this.isVisibleItem(this.selectedIndex)) {
                this.selectItem(-1);
            }
        }
    }
    public final void scrollToSelected() {
        final WidgetBase selectedItem;
        if ((selectedItem = this.getSelectedItem()) == null) {
            return;
        }
        // Goes through scrollTo, so near the end the item may not reach the top.
        this.scrollTo(selectedItem.startY);
    }
    public final WidgetBase getSelectedItem() {
        final WidgetBase item;
        synchronized (this.items) {
            item = (this.selectedIndex >= 0 && this.selectedIndex < this.items.size()) ? ((WidgetBase) this.items.elementAt(this.selectedIndex)) : null;
        }
        return item;
    }
    /**
     * An item not in the list gives index -1 and clears the selection.
     */
    public final void selectEntry(final WidgetBase item) {
        synchronized (this.items) {
            this.selectItem(this.items.indexOf(item));
        }
        this.refreshDisplay();
    }
    // First visible item, optionally only one that can take focus.
    public final int findFirstSelectable(final boolean focusableOnly) {
        synchronized (this.items) {
            for (int i = 0; i < this.items.size(); ++i) {
                // isVisibleItem requires the item to overlap the view, so only items currently on
                // screen count, not just items with the visible flag.
                if (this.isVisibleItem(i) && (!focusableOnly || this.getItem(i).isActive())) {
                    return i;
                }
            }
            return -1;
        }
    }
    // Last visible item, optionally only one that can take focus.
    public final int findLastSelectable(final boolean focusableOnly) {
        synchronized (this.items) {
            for (int i = this.items.size() - 1; i >= 0; --i) {
                if (this.isVisibleItem(i) && (!focusableOnly || this.getItem(i).isActive())) {
                    return i;
                }
            }
            return -1;
        }
    }
    public final WidgetBase getItemByName(final String itemName) {
        // Empty or null names always give null.
        if (StringUtils.isEmpty(itemName)) {
            return null;
        }
        return (WidgetBase) this.itemsByName.get(itemName);
    }
    public final WidgetBase getItem(final int index) {
        synchronized (this.items) {
            if (index >= 0 && index < this.items.size()) {
                return (WidgetBase) this.items.elementAt(index);
            }
            return null;
        }
    }
    // Content y of the item at `index`, without the scroll offset.
    private int getItemTop(final int index) {
        synchronized (this.items) {
            if (index < 0 || index >= this.items.size()) {
                // Out-of-range indexes give 0 rather than failing.
                return 0;
            }
            return ((WidgetBase) this.items.elementAt(index)).startY;
        }
    }
    // Next focusable visible item from `from` in `direction`. Keys 2
    // and 5 stay on the current line; keys 1 and 6 go to the nearest
    // line and take the item closest in x there.
    private int findNextSelectable(final int from, final int direction) {
        final int selectedY = (this.getSelectedItem() == null) ? -1 : this.getSelectedItem().startY;
        // Actions 6 and 5 search forward in the list, any other action backward.
        final int step = (direction != 6 && direction != 5) ? -1 : 1;
        final boolean sameLine = direction == 2 || direction == 5;
        synchronized (this.items) {
            // In wrap mode the nearest focusable item on screen in list order is taken, whatever
            // its line; with none, the selection stays.
            if (this.isWrapAround()) {
                for (int i = from + step; i >= 0 && i < this.items.size(); i += step) {
                    if (this.isVisibleItem(i) && ((WidgetBase) this.items.elementAt(i)).isActive()) {
                        return i;
                    }
                }
                return from;
            }
            // Only items on the selected item's line qualify; with no selection any line does.
            if (sameLine) {
                for (int i = from + step; i >= 0 && i < this.items.size(); i += step) {
                    final WidgetBase item = (WidgetBase) this.items.elementAt(i);
                    if (this.isVisibleItem(i) && item.isActive() && (selectedY < 0 || item.startY == selectedY)) {
                        return i;
                    }
                }
                return from;
            }
            // For up and down moves, items on the current line are passed over; the first item on
            // another line fixes lineDelta, and the search stops at the first item on any further
            // line. The result is the candidate closest in x, or the current selection when none
            // is found.
            int bestDistance = Integer.MAX_VALUE;
            int best = this.selectedIndex;
            final int selectedX = (this.getSelectedItem() == null) ? 0 : this.getSelectedItem().startX;
            int lineDelta = 0;
            int i = from;
            while (i + step >= 0 && i + step < this.items.size()) {
                i += step;
                final WidgetBase item = (WidgetBase) this.items.elementAt(i);
                // Example: selected item at y 100, x 50; going forward, items at y 130 with x 0,
                // 60 and 120 are compared and the one at y 160 ends the search, so the item at x
                // 60 wins.
                if (this.isVisibleItem(i) && item.isActive() && item.startY != selectedY) {
                    if (lineDelta == 0) {
                        lineDelta = item.startY - selectedY;
                    }
                    else if (item.startY - selectedY != lineDelta) {
                        break;
                    }
                    final int distance;
                    if ((distance = Math.abs(item.startX - selectedX)) < bestDistance) {
                        bestDistance = distance;
                        best = i;
                    }
                }
            }
            return best;
        }
    }
    // Index to select after the navigation key `action`. With no
    // selection, keys 6 and 5 pick the first focusable item and the
    // others the last one.
    private int findSelectionAfterKey(final int action) {
        final int selectedIndex;
        if ((selectedIndex = this.selectedIndex) < 0) {
            if (action != 6 && action != 5) {
                return this.findLastSelectable(true);
            }
            return this.findFirstSelectable(true);
        }
        final WidgetBase current = this.getItem(selectedIndex);
        // Only actions 2 and 5 on a right-aligned item (flag 0x8) take the special path;
        // everything else uses the plain search.
        if ((action != 2 && action != 5) || current == null || (current.flags & 0x8) == 0x0) {
            return this.findNextSelectable(selectedIndex, action);
        }
        // Right-aligned items are placed from the right edge as the index grows, so on such a line
        // action 2 takes the next index and action 5 the previous one while that neighbour is also
        // right-aligned.
        final int previousIndex = this.findNextSelectable(selectedIndex, 2);
        final int nextIndex = this.findNextSelectable(selectedIndex, 5);
        final WidgetBase previous = this.getItem(previousIndex);
        final WidgetBase next = this.getItem(nextIndex);
        if (previous == null && next == null) {
            return this.selectedIndex;
        }
        if (action == 2) {
            if (next == null) {
                return this.selectedIndex;
            }
            if ((next.flags & 0x8) != 0x0 && (next != current || (previous.flags & 0x8) != 0x0)) {
                return nextIndex;
            }
            return previousIndex;
        }
        if (previous == null) {
            return this.selectedIndex;
        }
        if ((previous.flags & 0x8) != 0x0 && (previous != current || (next.flags & 0x8) != 0x0)) {
            return previousIndex;
        }
        return nextIndex;
    }
    // Y of the item at `index` inside the visible area.
    public final int getItemOffset(final int index) {
        // For example startY 400 with offset 300 gives 100; negative values lie above the view.
        return this.getItemTop(index) - this.scrollOffset;
    }
    public final int getItemHeight(final int index) {
        final WidgetBase item;
        if ((item = this.getItem(index)) == null) {
            return 0;
        }
        return item.getOccupiedWidth();
    }
    private static boolean rangesOverlap(final int start, final int length, final int aStart, final int aEnd) {
        // Half-open ranges: an item at -20 with height 20 ends exactly at 0 and does not overlap;
        // one starting at the view height does not either.
        if (start + length <= aStart || start >= aStart + aEnd) {
            return false;
        }
        return true;
    }
    public final boolean isVisibleItem(final int index) {
        synchronized (this.items) {
            if (index < 0 || index >= this.items.size()) {
                return false;
            }
            if (!((WidgetBase) this.items.elementAt(index)).visible) {
                return false;
            }
        }
        // An item is visible here only if its flag is set and it overlaps the area 0 to
        // visibleHeight.
        return rangesOverlap(this.getItemOffset(index), this.getItemHeight(index), 0, ItemListScreen.visibleHeight);
    }
    // Moves the selection for `direction`, letting the selected item
    // scroll its own content first; scrolls by a line when no other
    // item can be selected.
    private void moveSelection(final int direction) {
        final WidgetBase item = this.getItem(this.selectedIndex);
        final int selectedIndex = this.selectedIndex;
        // Pixels to scroll by; a negative value means the selection should move instead of the
        // page.
        int wantFocus;
        if (this.focusMode) {
            wantFocus = ItemListScreen.defaultOffset;
        }
        else if (item == null) {
            wantFocus = -1;
        }
        else {
            // The selected item decides first, for example to scroll through its own tall content.
            wantFocus = item.resolveKeyAction(direction, this.getItemOffset(this.selectedIndex), ItemListScreen.visibleHeight, ItemListScreen.defaultOffset);
        }
        if (wantFocus < 0) {
            this.selectItem(this.findSelectionAfterKey(direction));
            final int itemOffset = this.getItemOffset(this.selectedIndex);
            // A line scroll replaces the move when the new selection is off screen, lies above the
            // view on action 1, reaches the bottom on 6 or 5, or did not change.
            if (!this.isVisibleItem(this.selectedIndex) || (direction == 1 && itemOffset < 0) || ((direction == 6 || direction == 5) && itemOffset + this.getItemHeight(this.selectedIndex) >= ItemListScreen.visibleHeight) || selectedIndex == this.selectedIndex) {
                wantFocus = ItemListScreen.defaultOffset;
            }
        }
        // Positive amounts scroll up for actions 1 and 2 and down for 6 and 5.
        if (wantFocus > 0) {
            this.scrollTo(this.scrollOffset + ((direction != 6 && direction != 5) ? (-wantFocus) : wantFocus));
        }
        else if (selectedIndex != this.selectedIndex) {
            this.refreshDisplay();
        }
        // Optionally scroll a newly focused item that fits the view fully into view.
        WidgetBase item2;
        // Only items shorter than the view are pulled fully into view.
        if (ItemListScreen.forceShowFocusedItem && (item2 = this.getItem(this.selectedIndex)) != null && item2 != item && (wantFocus = item2.getOccupiedWidth()) < ItemListScreen.visibleHeight) {
            int itemOffset;
            int itemBottom;
            ItemListScreen itemListScreen;
            int n2;
            // With a view of 270, an item at offset 250 and 40 tall ends at 290, so the page
            // scrolls down 20; an item at offset -10 scrolls the page up 10.
            if ((itemBottom = (itemOffset = this.getItemOffset(this.selectedIndex)) + wantFocus) > ItemListScreen.visibleHeight) {
                itemListScreen = this;
                n2 = itemListScreen.scrollOffset + itemBottom - ItemListScreen.visibleHeight;
            }
            else {
                if (itemOffset >= 0) {
                    return;
                }
                itemListScreen = this;
                n2 = itemListScreen.scrollOffset + itemOffset;
            }
            itemListScreen.scrollTo(n2);
        }
    }
    // Handles the navigation actions 6, 1, 5 and 2; returns false for
    // any other action.
    public final boolean handleNavigationKey(final int key) {
        if (key == 6) {
            this.moveSelection(6);
        }
        else if (key == 1) {
            this.moveSelection(1);
        }
        else if (key == 5) {
            // In expandable mode the key pages by items: the last item that still fits fully below
            // the selection gets selected.
            if (this.isExpandable()) {
                // Select the last item that still fits fully in view.
                int lastIdx = -1;
                synchronized (this.items) {
                    // Starts at the current selection; with no selection the loop does not run and
                    // lastIdx stays -1.
                    for (int i = this.selectedIndex; i >= 0 && i < this.items.size(); ++i) {
                        if (((WidgetBase) this.items.elementAt(i)).visible) {
                            if (this.getItemOffset(i) + this.getItemHeight(i) > ItemListScreen.visibleHeight) {
                                break;
                            }
                            lastIdx = i;
                        }
                    }
                }
                // When nothing past the selection fits, the page moves on: the selected item is
                // scrolled to the top, or with no selection a whole page is scrolled.
                if (lastIdx == this.selectedIndex) {
                    final WidgetBase selectedItem;
                    if ((selectedItem = this.getSelectedItem()) == null) {
                        this.moveNext();
                    }
                    else {
                        this.scrollTo(selectedItem.startY);
                    }
                }
                // lastIdx was found before any scroll above, so it is selected as found, which may
                // be -1.
                this.selectItem(lastIdx);
                this.refreshDisplay();
            }
            else {
                // Page scrolling applies unless style bit 0x10 is set.
                boolean pageScroll = this.isInlineFocus();
                final WidgetBase current = this.getItem(this.selectedIndex);
                final WidgetBase next = this.getItem(this.findSelectionAfterKey(5));
                // When the next target shares the current item's line, the key moves along the
                // line instead of paging.
                if (current != null && next != null && current != next && current.startY == next.startY) {
                    pageScroll = false;
                    this.moveSelection(5);
                }
                if (pageScroll) {
                    final int oldOffset = this.scrollOffset;
                    this.moveNext();
                    // After a page scroll a selection that left the view is replaced by the item
                    // the key would now pick.
                    if (this.scrollOffset != oldOffset && !this.isVisibleItem(this.selectedIndex)) {
                        this.selectItem(this.findSelectionAfterKey(5));
                        this.refreshDisplay();
                    }
                }
            }
        }
        else {
            if (key != 2) {
                return false;
            }
            if (this.isExpandable()) {
                // Select the first item whose top is still in view.
                int lastIdx = -1;
                synchronized (this.items) {
                    for (int i = this.selectedIndex; i >= 0 && i < this.items.size(); --i) {
                        if (((WidgetBase) this.items.elementAt(i)).visible) {
                            if (this.getItemOffset(i) < 0) {
                                break;
                            }
                            lastIdx = i;
                        }
                    }
                }
                if (lastIdx == this.selectedIndex) {
                    final WidgetBase selectedItem;
                    if ((selectedItem = this.getSelectedItem()) == null) {
                        this.movePrevious();
                    }
                    else {
                        // Scrolls so the selected item's bottom meets the view's bottom: startY
                        // 500, height 40 and view 270 give offset 270.
                        this.scrollTo(selectedItem.startY - ItemListScreen.visibleHeight + selectedItem.getOccupiedWidth());
                    }
                }
                this.selectItem(lastIdx);
                this.refreshDisplay();
            }
            else {
                boolean pageScroll = this.isInlineFocus();
                final WidgetBase current = this.getItem(this.selectedIndex);
                final WidgetBase previous = this.getItem(this.findSelectionAfterKey(2));
                if (current != null && previous != null && current != previous && current.startY == previous.startY) {
                    pageScroll = false;
                    this.moveSelection(2);
                }
                if (pageScroll) {
                    final int oldOffset = this.scrollOffset;
                    this.movePrevious();
                    if (this.scrollOffset != oldOffset && !this.isVisibleItem(this.selectedIndex)) {
                        this.selectItem(this.findSelectionAfterKey(2));
                        this.refreshDisplay();
                    }
                }
            }
        }
        return true;
    }
    public final boolean isInlineFocus() {
        if ((this.style & 0x10) == 0x0) {
            return true;
        }
        return false;
    }
    public final void setTitleAndIcon(final String title, final Image image) {
        super.setTitleAndIcon(title, image);
        this.refreshDisplay();
    }
    // Paints the layout progress bar; returns true if it was drawn.
    public final boolean paintProgress(final Graphics graphics) {
        int filled;
        // The bar fills the whole clip width when no pass runs, and is then not drawn.
        final int width = filled = graphics.getClipWidth();
        if (this.paintingItem != null) {
            // Progress 25 on a 240-pixel clip fills 60 pixels.
            filled = this.getLayoutProgress() * width / 100;
        }
        if (filled < width) {
            paintProgressBar(graphics, 0, width, filled);
            return true;
        }
        return false;
    }
    public static void paintProgressBar(final Graphics graphics, final int x, final int width, final int filledWidth) {
        graphics.setColor(0);
        // The bar is one font height tall and sits directly above the footer; the full width is
        // filled first, then the done part over it.
        graphics.fillRect(x, ItemListScreen.screenHeight - ItemListScreen.fontHeight - ItemListScreen.display.getFooterHeight(), width, ItemListScreen.fontHeight);
        graphics.setColor(8947848);
        graphics.fillRect(x, ItemListScreen.screenHeight - ItemListScreen.fontHeight - ItemListScreen.display.getFooterHeight(), filledWidth, ItemListScreen.fontHeight);
    }
    public static int getViewportHeight() {
        // Unlike visibleHeight this also leaves out the title bar icons.
        return ItemListScreen.screenHeight - getHeaderHeight() - ItemListScreen.display.getFooterHeight() - TitleBarIcons.getHeight();
    }
    public static int getViewportWidth() {
        return ItemListScreen.screenWidth - getTopMargin();
    }
    // Forces the next buffered paint to redraw everything.
    public final void markBufferDirty() {
        if (this.isCurrent()) {
            // Only the shown screen may mark the shared buffer, since the buffer holds that
            // screen's content.
            ItemListScreen.bufferDirty = true;
        }
    }
    // Paints the visible items, through the shared off-screen buffer
    // when possible, then the selected item and its hint box.
    private void paintItems(final Graphics graphics) {
        this.lock();
        try {
            this.paintLockedItems(graphics);
        } finally {
            this.unlock();
        }
    }
    private void paintLockedItems(final Graphics graphics) {
        // The shared buffer is recreated only when it is smaller than the clip; the old image is
        // released and gc runs before the new one is allocated.
        if (ItemListScreen.backBuffer == null || ItemListScreen.backBuffer.getWidth() < graphics.getClipWidth() || ItemListScreen.backBuffer.getHeight() < graphics.getClipHeight()) {
            ItemListScreen.backGraphics = null;
            ItemListScreen.backBuffer = null;
            System.gc();
            ItemListScreen.backBuffer = Image.createImage(graphics.getClipWidth(), graphics.getClipHeight());
            ItemListScreen.backGraphics = ItemListScreen.backBuffer.getGraphics();
        }
        // The buffer is used only for the shown screen, with no slide running and a buffered
        // display; painting straight to the target always redraws every item.
        Graphics target = (this.isCurrent() && this.slideOffset == 0 && ItemListScreen.display.isBuffered()) ? ItemListScreen.backGraphics : graphics;
        final int scrollOffset = this.scrollOffset;
        final int visibleHeight = ItemListScreen.visibleHeight;
        boolean repaintAll = target == graphics;
        if (target != graphics) {
            // The buffer no longer overlaps the view: redraw it all.
            if (!ItemListScreen.bufferDirty) {
                // A buffer whose rows no longer overlap the view is treated as dirty, since
                // shifting it would leave nothing useful.
                ItemListScreen.bufferDirty = (scrollOffset + visibleHeight <= ItemListScreen.bufferOffset || scrollOffset >= ItemListScreen.bufferOffset + target.getClipHeight());
            }
            if (ItemListScreen.bufferDirty) {
                repaintAll = true;
                ItemListScreen.bufferOffset = scrollOffset;
                target.setColor(this.getBackgroundColor());
                target.fillRect(0, 0, target.getClipWidth(), target.getClipHeight());
                ItemListScreen.bufferDirty = false;
            }
            else {
                // Shift the buffer by the scroll delta and clear the uncovered strip.
                int delta;
                // Scrolled down by delta: rows delta and below move to the top and the bottom
                // delta rows are cleared. With buffer offset 100 and offset 130, 30 rows move.
                if (ItemListScreen.bufferOffset < scrollOffset) {
                    delta = scrollOffset - ItemListScreen.bufferOffset;
                    if (delta <= target.getClipHeight()) {
                        target.copyArea(0, delta, target.getClipWidth(), target.getClipHeight() - delta, 0, 0, 20);
                    }
                    ItemListScreen.bufferOffset = scrollOffset;
                    repaintAll = true;
                    target.setColor(this.getBackgroundColor());
                    target.fillRect(0, target.getClipHeight() - delta, target.getClipWidth(), delta);
                }
                else if (ItemListScreen.bufferOffset > scrollOffset) {
                    // Scrolled up: rows move down by delta and the top delta rows are cleared.
                    delta = ItemListScreen.bufferOffset - scrollOffset;
                    if (delta <= target.getClipHeight()) {
                        target.copyArea(0, 0, target.getClipWidth(), target.getClipHeight() - delta, 0, delta, 20);
                    }
                    ItemListScreen.bufferOffset = scrollOffset;
                    repaintAll = true;
                    target.setColor(this.getBackgroundColor());
                    target.fillRect(0, 0, target.getClipWidth(), delta);
                }
            }
            synchronized (ItemListScreen.paintLock) {
                // skipRepaint forces a full redraw, but while the display's painting is suspended
                // no items are drawn and the buffer is shown as it is.
                repaintAll = (ItemListScreen.skipRepaint || repaintAll) && !ItemListScreen.display.paintSuspended;
                ItemListScreen.skipRepaint = false;
            }
        }
        target.setFont(ItemListScreen.screenFont);
        target.getClipX();
        target.getClipY();
        target.getClipWidth();
        final int clipHeight = target.getClipHeight();
        // Items are drawn below the title and the title bar icons.
        final int top = 0 + getTitleHeight() + TitleBarIcons.getHeight();
        final int areaHeight = clipHeight - top;
        final int centerX = ItemListScreen.screenWidth / 2;
        final int centerY = ItemListScreen.screenHeight / 2;
        if (repaintAll) {
            int stripe = 0;
            int index = -1;
            while (true) {
                ++index;
                if (index >= this.items.size()) {
                    break;
                }
                final Object element;
                final WidgetBase item;
                // Non-widgets, hidden items, and items before a still pending pendingSelect are
                // not painted.
                if (!((element = this.items.elementAt(index)) instanceof WidgetBase) || (this.pendingSelect >= 0 && index < this.pendingSelect) || !(item = (WidgetBase) element).visible) {
                    continue;
                }
                // Alternate the background of striped rows.
                if (item instanceof OptionItem) {
                    ((OptionItem) item).setColor(Colors.stripes[stripe % 2]);
                    // The stripe counter moves before the off-screen checks, so an option row
                    // keeps its colour wherever the page is scrolled.
                    ++stripe;
                }
                // Painting stops at the first item starting below the view, which depends on
                // startY growing with the index.
                if (item.startY > scrollOffset + visibleHeight) {
                    break;
                }
                // A block is tested by its spanHeight, so a block whose top is above the view
                // still paints while its body is visible.
                if (item.startY + ((item instanceof TextBlock) ? ((TextBlock) item).spanHeight : item.getOccupiedWidth()) < scrollOffset) {
                    continue;
                }
                final int itemTop = item.startY - scrollOffset;
                // During a slide positions spread out from the screen centre: with centre x 120
                // and slideOffset 120, an item at x 0 is drawn at -120. At slideOffset 0 positions
                // are unchanged.
                item.paint(target, 0 + this.slideOffset * (item.startX - centerX) / centerX, top + this.slideOffset * (itemTop - centerY) / centerY, areaHeight, itemTop, false);
                if (item instanceof TextBlock) {
                    // A collapsed block's body is skipped here as in layout.
                    index = this.skipGroup((TextBlock) item, index);
                }
            }
        }
        if (target != graphics) {
            // The selected item is drawn after the buffer is copied, straight to the screen, so
            // its focus state never ends up in the shared buffer.
            graphics.drawImage(ItemListScreen.backBuffer, 0, 0, 0);
            target = graphics;
        }
        final WidgetBase selectedItem;
        // A new selection resets the hint timer.
        if ((selectedItem = this.getSelectedItem()) != this.lastShownItem) {
            this.lastShownItem = null;
            this.hintShownAt = -1;
        }
        if (selectedItem != null && selectedItem.isActive()) {
            final int itemTop = selectedItem.startY - scrollOffset;
            selectedItem.paint(target, 0 + this.slideOffset * (selectedItem.startX - centerX) / centerX, top + this.slideOffset * (itemTop - centerY) / centerY, areaHeight, itemTop, !this.focusMode);
            // Show the item's hint in a box next to it for about five
            // seconds after it gets focus.
            if (selectedItem != this.lastShownItem || (int) (System.currentTimeMillis() / 1000L) - this.hintShownAt <= 5) {
                String s;
                if (!StringUtils.isEmpty(s = selectedItem.getHint())) {
                    target.setFont(Icons.font);
                    final int boxWidth = target.getFont().stringWidth(s) + 4;
                    final int boxHeight = target.getFont().getHeight() + 4;
                    int boxX = selectedItem.startX;
                    int boxY = top + itemTop + selectedItem.getOccupiedWidth();
                    // Keep the box inside the right edge; put it above the
                    // item if it would run past the bottom.
                    if (boxX + boxWidth + Colors.outline.length > getViewportWidth()) {
                        boxX = getViewportWidth() - boxWidth - Colors.outline.length;
                    }
                    // The bottom test subtracts the title height because boxY includes it and
                    // visibleHeight does not.
                    if (boxY + boxHeight - getTitleHeight() > ItemListScreen.visibleHeight) {
                        boxY = top + itemTop - boxHeight - Colors.outline.length;
                    }
                    ArrayUtil.fillBox(target, boxX, boxY, boxWidth, boxHeight, 16777130, -1, Colors.outline);
                    target.setColor(Colors.textColor);
                    target.drawString(s, boxX + 2, boxY + Icons.textOffset + 2, 0);
                }
                // The time is taken on the first show only, and a repaint is scheduled after 7
                // seconds so the box is removed even without input.
                if (this.lastShownItem == null) {
                    this.lastShownItem = selectedItem;
                    this.hintShownAt = (int) (System.currentTimeMillis() / 1000L);
                    final TimerTask task = new TimerTask() {
                        public final void run() {
                            Screen.display.repaint();
                        }
                    };
                    MORANGE.instance.clockTimer.schedule(task, 7000L);
                }
            }
        }
    }
    public void onItemChanged(final WidgetBase item) {
    }
    // Screens whose items report a layout weight return true to get
    // the progress bar.
    public boolean hasWeightedItems() {
        return false;
    }
    public void paintContent(final Graphics graphics) {
        // Items first, then the title over them, the progress bar, and the overlay hook last, on
        // top of everything.
        this.paintItems(graphics);
        this.paintTitle(graphics, 0, graphics.getClipWidth(), this.headerX, this.headerY);
        if (this.hasWeightedItems() && this.needsFocusPaint) {
            this.paintProgress(graphics);
        }
        final PageScript overlay;
        if ((overlay = this.overlay) != null) {
            overlay.paint(graphics);
        }
    }
    // True if `s2` is a character followed by `s`, ignoring case
    // (e.g. "#name" for "name").
    private static boolean matchesScheme(final String s, final String s2) {
        // For example "#Top" matches "top"; an empty name never matches.
        if (!StringUtils.isEmpty(s) && s.length() + 1 == s2.length() && s2.regionMatches(true, 1, s, 0, s2.length() - 1)) {
            return true;
        }
        return false;
    }
    // Index of the item whose id or name matches the anchor, or -1.
    private int findItemIndex(final String anchor) {
        synchronized (this.items) {
            for (int i = 0; i < this.items.size(); ++i) {
                final WidgetBase item;
                // The first item whose label or name matches wins.
                if (matchesScheme((item = (WidgetBase) this.items.elementAt(i)).getLabel(), anchor) || matchesScheme(item.name, anchor)) {
                    return i;
                }
            }
            return -1;
        }
    }
    public static void registerHandler(final String scheme, final StringFilter stringFilter) {
        if (StringUtils.isEmpty(scheme)) {
            return;
        }
        // A scheme registered again replaces the earlier handler; empty schemes are ignored.
        ItemListScreen.handlers.put(scheme, stringFilter);
    }
    // Removes the handler only if it is still the one registered.
    public static void unregisterHandler(final String scheme, final StringFilter stringFilter) {
        if (StringUtils.isEmpty(scheme)) {
            return;
        }
        // Compared by identity, so a handler that was replaced meanwhile cannot remove its
        // successor.
        if (ItemListScreen.handlers.get(scheme) == stringFilter) {
            ItemListScreen.handlers.remove(scheme);
        }
    }
    // The handler registered for the part of `url` before the first
    // colon, or null.
    public static StringFilter getHandler(final String url) {
        int index;
        // A colon at position 0 or no colon gives null; "tel:123" looks up "tel".
        if ((index = url.indexOf(":")) < 1) {
            return null;
        }
        final String substring = url.substring(0, index);
        return (StringFilter) ItemListScreen.handlers.get(substring);
    }
    public static void refreshCurrentScreen() {
        final Screen current;
        // A shown web page saves its scroll position and is marked as being left before a handler
        // takes the url.
        if ((current = ItemListScreen.display.currentScreen) instanceof WebPageCanvas) {
            ((WebPageCanvas) current).page.saveScrollState();
            ((WebPageCanvas) current).markLeaving();
        }
    }
    public static boolean dispatchUrl(final String url) {
        final StringFilter stringFilter;
        if ((stringFilter = getHandler(url)) == null) {
            return false;
        }
        refreshCurrentScreen();
        // The handler's result is ignored; the url counts as handled as soon as a handler exists.
        stringFilter.matches(url);
        return true;
    }
    // Scrolls to the item named by the "#anchor" of `link` when the
    // link points into this page; returns false otherwise.
    public final boolean scrollToAnchor(final String link) {
        String anchor = null;
        final int hash;
        if ((hash = link.indexOf("#")) >= 0 && link.length() > 1) {
            // A link into this page, or a bare "#top" (its empty prefix always matches), gives
            // "#top" as anchor; any other link is used whole. A link without '#' gives no anchor
            // and returns false.
            anchor = StringUtils.startsWithIgnoreCase(this.getUrl(), link.substring(0, hash)) ? link.substring(hash) : link;
        }
        final int index;
        if (!StringUtils.isEmpty(anchor) && (index = this.findItemIndex(anchor)) >= 0) {
            this.scrollToItem(index);
            this.refreshDisplay();
            return true;
        }
        return false;
    }
    public final boolean openLink(final String url) {
        final WidgetProps record;
        (record = new WidgetProps()).url = url;
        return this.handleLink(record);
    }
    public boolean handleLink(final WidgetProps searchRecord) {
        if (searchRecord == null) {
            return false;
        }
        if (StringUtils.isEmpty(searchRecord.url)) {
            return false;
        }
        // In-page anchors come first, then scheme handlers.
        if (this.scrollToAnchor(searchRecord.url)) {
            return true;
        }
        // Links without a scheme are not resolved here and return false.
        if (searchRecord.url.indexOf(":") > 0) {
            if (dispatchUrl(searchRecord.url)) {
                return true;
            }
            // No handler for the scheme: offer to open it in the browser.
            final Vector vector = new Vector();
            // The url is stored on the shared command so commandAction can open it if the user
            // chooses that action.
            ItemListScreen.openInBrowserCommand.tag = searchRecord.url;
            vector.addElement(ItemListScreen.openInBrowserCommand);
            vector.addElement(MenuCommand.cancelCommand);
            showWithCommands(new StringBuffer().append(Strings.get("Select an action")).append("\n[").append(searchRecord.url).append("]").toString(), null, vector, 0);
            return true;
        }
        return false;
    }
    public final boolean handleAction(final MenuItem menuItem) {
        if (menuItem == null) {
            return false;
        }
        // A command is sent to the listener first; type 1 goes back and type 2 follows its url, so
        // a MenuItem with a command never reaches the other checks.
        if (menuItem.command != null) {
            this.getCommandListener().commandAction(menuItem.command, ItemListScreen.display);
            return true;
        }
        if (menuItem.type == 1) {
            this.goBack();
            return true;
        }
        if (menuItem.type == 2 && !StringUtils.isEmpty(menuItem.getUrl())) {
            this.handleLink(menuItem.props);
            return true;
        }
        return false;
    }
    public boolean handleItemAction(final WidgetBase item) {
        final PageScript clickHandler;
        // The click hook can take the item first; returning true stops the default handling.
        if ((clickHandler = this.clickHandler) != null && clickHandler.onClick(item)) {
            return true;
        }
        if (item instanceof MenuItem && this.handleAction((MenuItem) item)) {
            return true;
        }
        return this.handleLink(item.props);
    }
    public void commandAction(final Command command, final Displayable displayable) {
        // Any open panel is closed before the command is handled.
        this.closePanel();
        if (command == ItemListScreen.openInBrowserCommand) {
            openUrl((String) ItemListScreen.openInBrowserCommand.tag);
        }
        else if (command instanceof MenuCommand && ((MenuCommand) command).kind == 7) {
            if (!StringUtils.isEmpty(MORANGE.instance.vipUpgradeUrl)) {
                // The placeholder [USERNAME] in the configured url is replaced by the URL-encoded
                // shown user name; with no url configured nothing opens.
                openUrl(StringUtils.replaceAll(MORANGE.instance.vipUpgradeUrl, "[USERNAME]", StringUtils.urlEncode(MORANGE.instance.getShownUsername())));
            }
        }
        else if (this.handleCommand(command)) {
            return;
        }
        // The two cases above fall through to this check and the switch, where they match nothing.
        if (command == this.currentCommand) {
            this.goBack();
            return;
        }
        if (command instanceof MenuCommand) {
            final MenuCommand menuCommand = (MenuCommand) command;
            switch (menuCommand.kind) {
                case 4: {
                    // Kind 4 clears the message, hides the title, and wakes every thread waiting
                    // on the command's tag object.
                    this.clearMessage();
                    this.noTitle = true;
                    // Wake whoever waits on the command's tag.
                    final Object tag;
                    if ((tag = menuCommand.tag) != null) {
                        synchronized (tag) {
                            tag.notifyAll();
                        }
                        return;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
    public Vector getItems() {
        final Vector vector = new Vector();
        // commandsHidden leaves out the back command and the screen's own commands; page commands
        // from tag 12 are still listed.
        if (!this.commandsHidden) {
            this.addCommandSorted(vector, this.currentCommand);
            this.addCommands(vector);
        }
        final Vector menuCommands;
        if ((menuCommands = this.menuCommands) != null && !menuCommands.isEmpty()) {
            // Page commands already end with currentCommand, so the earlier copy is removed to
            // keep it from appearing twice.
            vector.removeElement(this.currentCommand);
            synchronized (menuCommands) {
                for (int i = 0; i < menuCommands.size(); ++i) {
                    this.addCommandSorted(vector, (Command) menuCommands.elementAt(i));
                }
            }
        }
        return vector;
    }
    public void onUpdate() {
        if (ItemListScreen.visibleHeight <= 0) {
            // The shared view height is computed only while still unknown.
            computeVisibleHeight();
        }
        this.requestLayout();
    }
    public void show() {
        super.show();
        this.requestLayout();
    }
    public void goBack() {
        super.goBack();
        // Going back discards the page: the offset is reset, any pass is stopped and all items are
        // removed.
        this.scrollOffset = 0;
        if (this.repainting) {
            this.cancelLayout();
        }
        this.clear();
    }
    public final void closeBase() {
        // Leaves the screen without the reset and clear done by goBack.
        super.goBack();
    }
    public void onTap(final int x, final int y) {
        this.refreshDisplay();
        ItemListScreen.pointerHandler.setCanvas(this);
        ItemListScreen.pointerHandler.onPress(x, y);
    }
    public void onDragMove(final int x, final int y) {
        ItemListScreen.pointerHandler.setCanvas(this);
        ItemListScreen.pointerHandler.onDrag(x, y);
    }
    public void onDragEnd(final int x, final int y) {
        this.refreshDisplay();
        ItemListScreen.pointerHandler.setCanvas(this);
        ItemListScreen.pointerHandler.onRelease(x, y);
    }
    // Finds the item under the point; `mode` bit 0 selects it, bit 1
    // activates it on the next event-loop pass.
    public final void handlePointer(final int x, final int y, final int mode) {
        if (this.focusMode) {
            return;
        }
        if (y > ItemListScreen.screenHeight - Screen.display.getFooterHeight()) {
            return;
        }
        // Point in content coordinates.
        final int contentY = y + (this.scrollOffset - getTitleHeight() - TitleBarIcons.getHeight());
        synchronized (this.items) {
            for (int i = 0; i < this.items.size(); ++i) {
                final WidgetBase item;
                if ((item = (WidgetBase) this.items.elementAt(i)).visible) {
                    // Items below the view end the search, since later ones start even lower.
                    if (item.startY > this.scrollOffset + ItemListScreen.visibleHeight) {
                        return;
                    }
                    if (item.startY + item.getOccupiedWidth() >= this.scrollOffset && item.hitTest(x, contentY)) {
                        // The first item hit wins; bit 0 selects it only if it can take focus,
                        // while bit 1 activates it regardless.
                        if ((mode & 0x1) != 0x0 && item.isActive()) {
                            this.selectItem(i);
                            this.refreshDisplay();
                        }
                        if ((mode & 0x2) != 0x0) {
                            ItemListScreen.selectRunnable.target = item;
                            this.refreshDisplay();
                            MORANGE.instance.display.callSerially(ItemListScreen.selectRunnable);
                        }
                        return;
                    }
                }
            }
        }
    }
    // The key handler sees the key first; action 8 leaves focus mode
    // or activates the selected item.
    public boolean handleKey(final int key) {
        final int keyToAction = keyToAction(key);
        final PageScript keyHandler;
        // The key hook gets the raw key, its action and its key name, and consumes the key by
        // returning true.
        if ((keyHandler = this.keyHandler) != null && keyHandler.onKey(key, keyToAction, display.getKeyName(key))) {
            return true;
        }
        boolean keyHandled = this.handleNavigationKey(keyToAction);
        if (!keyHandled && keyToAction == 8) {
            if (this.focusMode) {
                this.focusMode = false;
                keyHandled = true;
                this.refreshDisplay();
            }
            else {
                WidgetBase item;
                // Only a selected item that is on screen is activated.
                if ((item = this.getItem(this.selectedIndex)) != null && this.isVisibleItem(this.selectedIndex)) {
                    item.notifyParent();
                    keyHandled = true;
                }
            }
        }
        return keyHandled;
    }
    public final void notifyItemsUpdated() {
        synchronized (this.items) {
            // Each item gets onActivate, in list order.
            for (int i = 0; i < this.items.size(); ++i) {
                ((WidgetBase) this.items.elementAt(i)).onActivate();
            }
        }
    }
    public final void onLeave() {
        // Nothing happens unless this screen is the shown one.
        if (this.isCurrent()) {
            computeVisibleHeight();
            this.notifyItemsUpdated();
            this.requestLayout();
        }
    }
    public boolean isExpandable() {
        if ((this.style & 0x20) != 0x0) {
            return true;
        }
        return false;
    }
    public final boolean hasMore() {
        if ((this.style & 0x100) == 0x0) {
            return true;
        }
        return false;
    }
    public void notifySelected(final WidgetBase item) {
        final PageScript selectionListener;
        if ((selectionListener = this.selectionListener) != null) {
            selectionListener.onSelected(item);
        }
    }
    public boolean handleCommand(final Command command) {
        return false;
    }
    public void addCommands(final Vector vector) {
    }
    public void onLoad() {
    }
    public boolean isWrapAround() {
        return false;
    }
    // Replaces the menu block between the two marker separators with
    // one menu item per menu command.
    public final void insertMarkers() {
        synchronized (this.items) {
            for (int i = this.items.size() - 1; i >= 0; --i) {
                final WidgetBase element;
                // Finds the last start marker, identified by a fixed label, and removes everything
                // from it up to and including the first end marker after it; without an end marker
                // the rest of the list goes.
                if ((element = (WidgetBase) this.items.elementAt(i)) instanceof SeparatorItem && StringUtils.isEqual("DD028407A73542eeB6B79D6641364290", element.getLabel())) {
                    final int j = i;
                    while (j < this.items.size()) {
                        final WidgetBase removed = (WidgetBase) this.items.elementAt(j);
                        this.items.removeElementAt(j);
                        if (StringUtils.isEqual("9A584C354A83493dB036C9E8B8567226", removed.getLabel())) {
                            break;
                        }
                    }
                    break;
                }
            }
        }
        final SeparatorItem startMarker = (SeparatorItem) this.addItem(new SeparatorItem(this, 0));
        startMarker.setLabel("DD028407A73542eeB6B79D6641364290");
        final Vector menuItems;
        if ((menuItems = super.getMenuItems()) != null) {
            for (int k = 0; k < menuItems.size(); ++k) {
                final Command command = (Command) menuItems.elementAt(k);
                // Position code 1 marks the first command and 2 the last, counted over the whole
                // command list including the back command, which is then left out.
                final MenuItem menuItem = new MenuItem(this, command, (k == 0) ? 1 : ((k == menuItems.size() - 1) ? 2 : 0));
                if (command != ItemListScreen.backCommand) {
                    this.addItem(menuItem);
                }
            }
        }
        this.addItem(new SeparatorItem(this, 4)).setLabel("9A584C354A83493dB036C9E8B8567226");
    }
    // Removes the items from `fromIndex` up to, not including, `toIndex`.
    public final void removeRange(final int fromIndex, final int toIndex) {
        // Empty or reversed ranges and negative starts do nothing. For (2, 5) three items are
        // removed, each at index 2; no layout is requested.
        if (toIndex <= fromIndex || fromIndex < 0) {
            return;
        }
        synchronized (this.items) {
            this.awaitUnlocked();
            for (int i = toIndex - fromIndex; i > 0; --i) {
                this.items.removeElementAt(fromIndex);
            }
        }
    }
    public final boolean isReadOnly() {
        if ((this.style & 0x4) != 0x0) {
            return true;
        }
        return false;
    }
    public final boolean isEditable() {
        if ((this.style & 0x2) != 0x0) {
            return true;
        }
        return false;
    }
    public final boolean isLocked() {
        if ((this.style & 0x8) != 0x0) {
            return true;
        }
        return false;
    }
    public final boolean isFocusable() {
        if ((this.style & 0x40) != 0x0) {
            return true;
        }
        return false;
    }
    public final boolean isInteractive2() {
        // True when the editable bit 0x2 or bit 0x400 is set.
        if (!this.isEditable() && (this.style & 0x400) == 0x0) {
            return false;
        }
        return true;
    }
    public final int getCount() {
        // These three report content height, page height and position, all in pixels; moveNext and
        // movePrevious page by getIndex.
        return this.getItemsHeight();
    }
    public final int getIndex() {
        return ItemListScreen.visibleHeight;
    }
    public final int getPosition() {
        return this.scrollOffset;
    }
    public final void moveNext() {
        // Pages by one view height through scrollTo, so the result stays within the content; a
        // selection that left the view is dropped.
        this.scrollTo(this.scrollOffset + this.getIndex());
        if (!this.isVisibleItem(this.selectedIndex)) {
            this.selectItem(-1);
        }
    }
    public final void movePrevious() {
        this.scrollTo(this.scrollOffset - this.getIndex());
        if (!this.isVisibleItem(this.selectedIndex)) {
            this.selectItem(-1);
        }
    }
    public final void setPosition(final int y, final int offset) {
        // Maps a scroll bar position onto the content: y 130, title 30, offset 0, content 1000 and
        // scroll height 200 give (100 * 1000) / 200 = 500.
        this.scrollTo((y - getTitleHeight() - offset) * this.getItemsHeight() / super.getScrollHeight());
    }
    public final void readTag(final byte b, final byte[] array) {
        // The tag byte picks the field; text tags are UTF-8 decoded and numeric tags converted by
        // ArrayUtil.toInt. Unknown tags are ignored.
        switch (b) {
            case 1:
                this.name = StringUtils.decodeUtf8(array);
                return;
            case 2:
                this.setTitle(StringUtils.decodeUtf8(array));
                return;
            case 3:
                this.rawData = array;
                // A null icon array only clears rawData and leaves the icon as it was.
                if (array != null) {
                    this.setIcon(ImageCodec.decode(array, 0, array.length));
                    return;
                }
                break;
            case 4:
                this.setUrl(StringUtils.decodeUtf8(array));
                return;
            case 5:
                this.style = ArrayUtil.toInt(array);
                return;
            case 6:
                this.preferredWidth = ArrayUtil.toInt(array);
                return;
            case 7:
                this.minWidth = ArrayUtil.toInt(array);
                return;
            case 8:
                this.anchor = ArrayUtil.toInt(array);
                return;
            case 9:
                this.titleText = StringUtils.decodeUtf8(array);
                return;
            case 10:
                this.hint = StringUtils.decodeUtf8(array);
                return;
            case 11:
                this.ordinal = ArrayUtil.toInt(array);
                return;
            case 12: {
                final Vector vector = new Vector();
                try {
                    // -1000 is passed to readCommands as is; a parse error is logged and any
                    // commands read before it are still used.
                    MenuCommand.readCommands(this, new ByteArrayInputStream(array), vector, -1000);
                }
                catch (Exception ex) {
                    MORANGE.instance.console.logLine(new StringBuffer().append("SCPC: ").append(ex).toString());
                }
                if (!vector.isEmpty()) {
                    // A "-" separator ranked one after the last page command, then the back
                    // command, close the list; no commands gives null.
                    vector.addElement(new MenuCommand(0, "-", Command.SCREEN, ((MenuCommand) vector.lastElement()).getPriority() + 1, null));
                    vector.addElement(this.currentCommand);
                    this.menuCommands = vector;
                    return;
                }
                this.menuCommands = null;
                return;
            }
            case 13:
                this.headerX = ArrayUtil.toInt(array);
                return;
            case 14:
                this.headerY = ArrayUtil.toInt(array);
                return;
            case 15:
                this.paddingLeft = ArrayUtil.toInt(array);
                return;
            case 16:
                this.paddingRight = ArrayUtil.toInt(array);
                return;
            case 17:
                this.paddingBottom = ArrayUtil.toInt(array);
                return;
            case 18:
                this.paddingTop = ArrayUtil.toInt(array);
                return;
            case 19:
                try {
                    // The bytes must describe a MenuItem; a read error is only logged and leaves
                    // the field as it was.
                    this.pendingAction = (MenuItem) WidgetBase.readFrom(this, new ByteArrayInputStream(array));
                    return;
                }
                catch (Exception ex2) {
                    MORANGE.instance.console.logLine(new StringBuffer().append("TRSK: ").append(ex2).toString());
                    return;
                }
            case 20:
                this.data = array;
                return;
            case 21:
                this.setHref(StringUtils.decodeUtf8(array));
                break;
            default:
                break;
        }
    }
    // Slides the page out to the left.
    public final void slideOut() {
        if (this.slideAnimator == null) {
            return;
        }
        // The slide starts from the resting position.
        this.slideOffset = 0;
        this.slideAnimator.start(-ItemListScreen.screenWidth);
    }
    // Slides the page in from the right.
    public final void slideIn() {
        if (this.slideAnimator == null) {
            return;
        }
        // The page starts one screen width to the right, and onChanged moves it back as the
        // animation runs.
        this.slideOffset = ItemListScreen.screenWidth;
        this.slideAnimator.start(ItemListScreen.screenWidth);
    }
    public final void onChanged(final int delta, final Object o) {
        // Only the slide animator's updates count; each delta is subtracted from slideOffset,
        // which never goes below 0, and the display is refreshed.
        if (o == this.slideAnimator) {
            this.slideOffset -= delta;
            if (this.slideOffset < 0) {
                this.slideOffset = 0;
            }
            this.refreshDisplay();
        }
    }
    // Stores the loader for a listener kind; unknown kinds are ignored.
    public final void setListener(final byte b, final PageScript pageLoader) {
        switch (b) {
            case 1:
                this.keyHandler = pageLoader;
                return;
            case 2:
                this.clickHandler = pageLoader;
                return;
            case 3:
                this.selectionFilter = pageLoader;
                return;
            case 4:
                this.focusListener = pageLoader;
                return;
            case 5:
                this.selectionListener = pageLoader;
                return;
            case 6:
                this.overlay = pageLoader;
                break;
            default:
                break;
        }
    }
}
