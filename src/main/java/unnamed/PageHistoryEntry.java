package unnamed;

public final class PageHistoryEntry {
    public String text;
    public int id;
    public String label;
    public int flags;
    
    public PageHistoryEntry(final String text, final int id, final String label, final int flags) {
        this.text = text;
        this.id = id;
        this.label = label;
        this.flags = flags;
    }
    
    public final String toString() {
        return this.text;
    }
    
    public final boolean equals(final Object o) {
        if (o instanceof PageHistoryEntry) {
            return StringUtils.equalsCaseSensitive(this.text, ((PageHistoryEntry)o).text);
        }
        return super.equals(o);
    }
}
