/*
 * Records a visited page's URL together with its scroll offset, referer and focus index. Entries
 * print as their URL and are equal to another entry when the URLs match case-sensitively.
 */
package unnamed;

public final class PageHistoryEntry {
    public String url;
    public int scroll;
    public String referer;
    public int focus;
    
    public PageHistoryEntry(final String url, final int scroll, final String referer, final int focus) {
        this.url = url;
        this.scroll = scroll;
        this.referer = referer;
        this.focus = focus;
    }
    
    public final String toString() {
        return this.url;
    }
    
    /**
     * Against anything that is not an entry, falls back to Object.equals, which is identity.
     */
    public final boolean equals(final Object o) {
        if (o instanceof PageHistoryEntry) {
            return StringUtils.equalsCaseSensitive(this.url, ((PageHistoryEntry)o).url);
        }
        return super.equals(o);
    }
}
