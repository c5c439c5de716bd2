package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A history entry, stored like a {@link WebBookmark} but always attached to {@link HistoryList} and pinned
 * - Equals only returns true for the same object
 */
public final class WebHistory extends WebBookmark {
	/** Name of the record store holding the history */
	public static String getStoreName() {
		return "WebHistory";
	}
	
	public WebHistory(int id) {
		super(id);
		this.parent = HistoryList.getInstance();
		this.pinned = true;
	}
	
	public WebHistory(String url, String name, byte[] iconBytes, Image favIco, long modified, boolean pinned) {
		super(url, name, iconBytes, favIco, modified, pinned);
		this.parent = HistoryList.getInstance();
		// History entries are always pinned, whatever the pinned argument is.
		this.pinned = true;
	}

	@Override
	public final void setData(byte[] iconBytes) {
        super.setData(iconBytes);
		super.dataChanged();
	}
	
	/**
	 * Identity only: two entries with the same URL are still different.
	 */
	public final boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		return false;
	}
}
