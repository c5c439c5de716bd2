package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Widget managing multiple {@link PageView} tabs and painting them as a row of icons
 */
public final class TabBar extends WidgetBase implements PacketHandler, FloatingItem {
    /** Placeholder used while no tab has been selected */
    private final static PageView EMPTY_PAGE = new PageView();
    /** Index of the current tab in {@link #tabs} */
    public int selectedIndex = 0;
    /** The selected {@link PageView} being displayed */
    public PageView selected = EMPTY_PAGE;
    /** List of all open {@link PageView}s */
    public Vector tabs = new Vector();
    /**
     * Filled only from tag 1 in readTag.
     */
    public Vector frames = new Vector();

    private TabBar(ItemListScreen parent) {
        super(parent, 0);
    }

    /**
     * @return the selected {@link PageView}, or the placeholder when there are no tabs
     */
    public final PageView getSelected() {
        // The placeholder is replaced by the tab at selectedIndex once tabs exist. selectedIndex
        // must then be a valid index.
        if ((this.tabs.size() > 0) && (this.selected == EMPTY_PAGE))
            this.selected = (PageView)this.tabs.elementAt(this.selectedIndex);
        return this.selected;
    }

    /**
     * Linear search of the tabs by title
     *
     * @param openPage - the title to look for
     * @return the matching tab, or null if none is found
     */
    public final PageView findTab(String openPage) {
        if (!StringUtils.isEmpty(openPage)) {
            // Holds the tabs lock for the whole scan, so other code that also locks tabs cannot
            // change the list during the search.
            synchronized (this.tabs) {
                for (int i = 0; i < this.tabs.size(); i++) {
                    PageView tab = (PageView)this.tabs.elementAt(i);
                    if (StringUtils.equalsCaseSensitive(tab.title, openPage))
                        return tab;
                }
                return null;
            }
        }
        return null;
    }

    /** Closes and removes all tabs, then returns from the parent canvas's current tab */
    public final void ensureProps() {
        synchronized (this.tabs) {
            for (int i = 0; i < this.tabs.size(); i++) {
                PageView tab = (PageView)this.tabs.elementAt(i);
                // Each tab is closed and removed from BrowserScreen before the list itself is
                // cleared.
                tab.closeView(false);
                BrowserScreen.getInstance().removeTab(tab);
            }
            this.tabs.removeAllElements();
        }
        PageView selected;
        // Only a WebPageCanvas parent that has a page gets navigated back.
        if ((this.parent != null) && (this.parent instanceof WebPageCanvas) && ((selected = ((WebPageCanvas)this.parent).page) != null)) {
            Screen.display.navigateTo(selected.activePage, 0);
            selected.navigateBack(false);
        }
    }

    public final void notifyParent() {
    	if (this.tabs.isEmpty())
            return;
        PageView selected;
        if ((selected = this.getSelected()) != EMPTY_PAGE)
            selected.goBack();
    }

    /**
     * Selects the tab whose icon was clicked
     *
     * @return true when the click hit a tab icon or the bottom bar
     */
    public final boolean onClick(int absX, int absY) {
        int i;
        // With a null Graphics, paintTabs only does the hit test and draws nothing.
        if ((i = this.paintTabs(null, absX, absY)) >= 0) {
            PageView selected = (PageView)this.tabs.elementAt(i);
            // Direction 2 when moving to a lower index, 1 otherwise, including a click on the
            // current tab.
            Screen.display.navigateTo(((PageView)this.tabs.elementAt(i)).activePage, (this.selectedIndex > i) ? 2 : 1);
            // Clicking the tab that is already selected only navigates; selection and goBack are
            // skipped.
            if (this.selectedIndex != i) {
                selected.goBack();
                this.selectedIndex = i;
                this.selected = selected;
            }
            return true;
        } else if (ArrayUtil.contains(absX, absY, 0, Screen.screenHeight - Screen.display.getFooterHeight(), Screen.screenWidth, Screen.display.getFooterHeight())) {
            return true;
        }
        return false;
    }

		/**
		 * Paints the tab icons above the bottom bar, framing the selected one; with a null {@link Graphics} only the hit test is done
		 *
		 * @return the index of the tab at (absX, absY), or -1
		 */
		private int paintTabs(Graphics g, int absX, int absY) {
			synchronized (tabs) {
				int tabCount;
				// With zero or one tab nothing is drawn and no hit is reported.
				if ((tabCount = this.tabs.size()) <= 1) return -1;
				int activeTab = this.selectedIndex;
				int screenWidth = Screen.screenWidth;
				int screenHeight = Screen.screenHeight;
				int favIcoWidth, favIcoHeight;
				// The selected tab's icon gives the slot size used for all tabs.
				Image tabImg = this.selected.getPageIcon();
				favIcoWidth = tabImg.getWidth();
				favIcoHeight = tabImg.getHeight();
				// Example: screen 240, icon 16, 5 tabs gives (240 - 18 * 5) / 2 = 75 as the first
				// icon's x.
				int centerTabSpaces = (screenWidth - (favIcoWidth + 2) * tabCount) / 2;
				int toolBarTop = screenHeight - Screen.display.getFooterHeight();
				int favIconTop = toolBarTop - favIcoHeight - 1;
				// keep the selected tab's icon inside the screen
				int activeX;
				// With 20 such tabs the start is -60. If tab 0 is active, activeX is -60, so the
				// row shifts right by 62.
				if ((activeX = centerTabSpaces + activeTab * (favIcoWidth + 2)) < 2)
					centerTabSpaces += 2 - activeX;
				if (activeX > screenWidth - 2 - favIcoWidth)
					centerTabSpaces -= activeX - (screenWidth - 2 - favIcoWidth);
				int labelY = -1;
				for (int i = 0; i < tabCount; i++) {
					PageView tab = (PageView)this.tabs.elementAt(i);
					tabImg = tab.getPageIcon();
					// When painting, the translation is taken off so icons land at the same screen
					// positions the hit test uses.
					int favIcoX = centerTabSpaces + i * (favIcoWidth + 2) - (g == null ? 0 : (g.getTranslateX()));
					boolean favIcoVisible = ArrayUtil.contains(absX, absY, favIcoX, favIconTop, favIcoWidth, favIcoHeight);
					if (favIcoVisible) labelY = i;
					if (g != null) {
						g.drawImage(tabImg, favIcoX, favIconTop, 0);
						if (i == activeTab) {
							g.setColor(Colors.focusBorder);
							g.drawRect(favIcoX - 1, favIconTop - 1, favIcoWidth + 1, favIcoHeight + 1);
							g.drawRect(favIcoX, favIconTop, favIcoWidth - 1, favIcoHeight - 1);
						}
					}
				}
				return labelY;
			}
		}

    /**
     * Switches to the previous (2) or next (5) tab, wrapping around
     */
    public final boolean navigate(int direction) {
        // Only directions 2 and 5 are handled; any other value returns false.
        int d = 0;
        if (direction == 2) {
            d = -1;
        } else if (direction == 5) {
            d = 1;
        }
        if (d != 0) {
            if (this.tabs.size() > 1) {
                int i = this.selectedIndex + d;
                if (i < 0) {
                    i = this.tabs.size() - 1;
				}
				else if (i >= this.tabs.size()) i = 0;

                PageView selected;
                if ((selected = (PageView)this.tabs.elementAt(i)) != null) {
                    this.selectedIndex = i;
                    this.selected = selected;
                    // Passes 2 when moving backward and 1 when moving forward, even after
                    // wrapping.
                    selected.navigate((d < 0) ? 2 : 1);
                }
                return true;
            }
            return false;
        }
        return false;
    }

    public final void paint(Graphics g) {
        if (tabs.size() > 1)
            this.paintTabs(g, -1, -1);
    }

    public TabBar(ItemListScreen parent, InputStream stream) throws IOException {
        this(parent);
        ArrayUtil.readTags(stream, this);
    }

    /**
     * Variant of {@link WidgetBase#readTag}; tag 1 holds the frame widgets
     */
    public final void readTag(byte tag, byte[] data) {
        switch (tag) {
            case 1: {
                this.frames.removeAllElements();
                ByteArrayInputStream is;
                // The first byte is the frame count, 0 to 255. On an empty stream read returns -1,
                // so the loop is skipped.
                int count = (is = new ByteArrayInputStream(data)).read();
                synchronized (this.frames) {
                    try {
                        for (int i = 0; i < count; i++) {
                            this.frames.addElement(WidgetBase.readFrom(this.parent, is));
                        }
                    } catch (Exception e) {
                        MORANGE.logMessage(new StringBuffer().append("FrameSet: ").append(e).toString());
                    }
                }
                return;
            }
            default:
                // Other tags are ignored and not passed to WidgetBase.
                return;
        }
    }
}
