/*
 * Embeds a second page inside a web page: loadFrame fetches the frame's address into a private
 * PageView, and handleData then splices the loaded page's items into the parent WebPageCanvas
 * directly after this widget. childEntries remembers which items the last load inserted, so that a
 * reload removes exactly those before inserting the new ones. After splicing, an optional
 * PageScript callback set by setCallback is run with this frame's name and position. The frame's
 * fields come from tags read by readTag, and all other tags are handled by WidgetBase.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class InlineFrame extends WidgetBase
    implements PacketHandler, DataHandler {

    /**
     * Set from tag 2.
     */
    public String text;
    /**
     * Set from tag 1; getName falls back to getUrl() when this is empty.
     */
    private String source;

    /**
     * Items this frame inserted into the parent canvas on the last load; handleData uses it to
     * find and remove them on the next load.
     */
    private Vector childEntries = new Vector();
    private PageScript callback;
    private int index;
    /**
     * Created on the first loadFrame call; clearFrame relies on it already existing.
     */
    private PageView menu;

    private InlineFrame(ItemListScreen container) {
        super(container,
            0
        );
    }

    public final boolean hasContent() {
        return false;
    }

    public final void setCallback(PageScript handler, int idx) {
        callback = handler;
        index = idx;
    }

    public final void clearFrame() {
        menu.activePage.clear();
    }

    /**
     * Does nothing unless the parent is a WebPageCanvas. On the first call the PageView is built
     * with this frame as its listener; later calls cancel any pending load before starting a new
     * one. reopen loads the resolved URL into the view's current page through loadResource;
     * otherwise load is used.
     */
    public final void loadFrame(boolean reopen) {
        ItemListScreen container;
        if ((container = parent) != null
            && container instanceof WebPageCanvas) {
            if (menu == null) {
                menu = new PageView();
                menu.setPendingPage(menu.activePage);
                menu.setListener(this);
                menu.setActive(true);
                menu.canNotify = false;
                menu.enabled = false;
            }
            else {
                menu.cancelPending();
            }

            String url = container.resolveUrl(getUrl());
            if (reopen)
                menu.loadResource(
                    url,
                    null,
                    menu.activePage,
                    null,
                    true
                );
            else
                menu.load(null, url, 0, null);
        }
    }

    /**
     * A null page is ignored, as is any parent that is not a WebPageCanvas.
     */
    public final void handleData(Object frameView, ItemListScreen framePage, byte[] frameData) {
        if (framePage == null) {
            return;
        }

        ItemListScreen container;
        if ((container = parent) != null
            && container instanceof WebPageCanvas) {
            WebPageCanvas wnCanvas = (WebPageCanvas)container;
            Vector allItems = wnCanvas.items;

            Vector innerItems = framePage.items;
            synchronized (allItems) {
                // drop the children inserted after this item by the previous load
                int index = allItems.indexOf(this) + 1;
                // Only the run of items directly after this frame that are also in childEntries is
                // removed. i is decremented after each removal so that the next item, which has
                // shifted into slot i, is checked too. Each removed item's name is also dropped
                // from itemsByName.
                for (int i = index;
                    i < allItems.size()
                        && childEntries
                            .contains(allItems.elementAt(i));
                    i++) {
                    WidgetBase oldChild = (WidgetBase)allItems
                        .elementAt(i);
                    wnCanvas.itemsByName
                        .remove(StringUtils.nullToEmpty(oldChild.name));
                    allItems.removeElementAt(i);
                    i--;
                }

                // A trailing SeparatorItem in the loaded page is not copied into the parent.
                if (!innerItems.isEmpty() && innerItems.lastElement() instanceof SeparatorItem)
                    innerItems
                        .removeElementAt(innerItems.size() - 1);

                // Each item is inserted at the same position while walking backwards, so the
                // original order is kept. Example: items [A, B, C] inserted as C, then B, then A
                // at position k end up as A, B, C.
                for (int j = innerItems.size() - 1; j >= 0; j--) {
                    WidgetBase newChild = (WidgetBase)innerItems
                        .elementAt(j);
                    newChild.setParent(wnCanvas);
                    allItems.insertElementAt(newChild, index);
                }
            }

            // The new children are recorded so that the next handleData call can remove them.
            ArrayUtil.copyTo(innerItems, childEntries);
            ((PageView)frameView)
                .registerPage((WebPageCanvas)framePage);
            container.requestLayout();

            if (framePage.lifecycleListener != null) {
                framePage.lifecycleListener.owner = wnCanvas;
            }

            if (callback != null) {
                ScriptFrame args = callback.slots;
                // The local index above went out of scope with the synchronized block, so this is
                // the field set by setCallback. values[0] is this frame's current position in the
                // parent's items.
                args.count = index;
                args.names[0] = name;
                args.values[0] = container.items
                    .indexOf(this);
                callback.run();
            }
        }
    }

    /** Frame address: tag 1, else the link URL (tag 86). */
    public final String getName() {
        return StringUtils.isEmpty(source) ? getUrl() : source;
    }

    public final void requestLayout() {
        if (parent != null) {
            parent.requestLayout();
        }
    }

    public InlineFrame(ItemListScreen container, InputStream stream) throws IOException {
        this(container);
        // Fields are filled as readTags passes each tag to readTag.
        ArrayUtil.readTags(stream, this);
    }

    /**
     * Tags 1 and 2 are handled here; every other tag goes to WidgetBase.
     */
    public final void readTag(byte tagByte, byte[] bytes) throws IOException {
        switch (tagByte) {
            case 1: {
                source = StringUtils.decodeUtf8(bytes);
            }
                break;
            case 2: {
                text = StringUtils.decodeUtf8(bytes);
            }
                break;
            default: {
                super.readTag(tagByte, bytes);
            }
                break;
        }
    }

}
