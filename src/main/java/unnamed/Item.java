package unnamed;

/**
 * A row of a record list (RecordList): an OptionItem that can be matched
 * against the list's search filter and compared with another row of the same record.
 * Subclasses (ChatContact, AddressBookEntry, FileItem, ...) hold the record data.
 */
public class Item extends OptionItem implements ItemState
{
    /** The record's fields by slot number and type (sized by the ItemState counts below). */
    public final FieldBuffer store = new FieldBuffer(this);

    public Item(ItemListScreen list)
    {
        super(list);
    }

    // Slot counts of the field store; a record class may override them.
    public byte getStringCount() { return 8; } // strings
    public byte getIntCount() { return 8; }  // ints
    public byte getLongCount() { return 0; }  // longs
    public byte getByteCount() { return 4; }   // bytes
    public byte getBoolCount() { return 2; }    // booleans
    public void onFirstLock() { }
    public void onLastUnlock() { }

    public String getString(byte slot) { return store.getString(slot); }
    public void setString(byte slot, String value) { store.setString(slot, value); }
    public int getInt(byte slot) { return store.getInt(slot); }
    public void setInt(byte slot, int value) { store.setInt(slot, value); }
    public byte getByte(byte slot) { return store.getByte(slot); }
    public void setByte(byte slot, byte value) { store.setByte(slot, value); }
    public boolean getBool(byte slot) { return store.getBool(slot); }
    public void setBool(byte slot, boolean value) { store.setBool(slot, value); }

    /** false for rows that cannot be checked (delete mode) or counted as matches */
    public boolean selectable = true;

    public boolean isSelectable()
    {
        return selectable;
    }

    private boolean measuring;

    /** Rows show one line, or two when the second line has text. */
    public byte getMaxLines()
    {
        // A nested call made while measuring (for example from getHint) gets 2 instead of
        // recursing.
        if (measuring) {
            return 2;
        }
        measuring = true;
        try {
            return (byte) (StringUtils.isEmpty(getHint(1)) ? 1 : 2);
        } finally {
            // The finally block clears the flag even when getHint throws, so later calls measure
            // again.
            measuring = false;
        }
    }

    /** The text the search filter is matched against: the name, else the first line. */
    public String getFilterText()
    {
        String s = getName();
        // An empty name falls back to the first line's text.
        return StringUtils.isEmpty(s) ? getHint(0) : s;
    }

    /** Whether this row passes the filter (a match anywhere in the text). */
    public boolean matchesFilter(ChatFilter filter)
    {
        return matchesFilter(filter, false);
    }

    /** Whether this row passes the filter; atWordStart: the pattern must start a word. */
    public boolean matchesFilter(ChatFilter filter, boolean atWordStart)
    {
        // Null text is matched as an empty string.
        return ChatFilter.matches(filter, StringUtils.nullToEmpty(getFilterText()), atWordStart);
    }

    /** Whether other stands for the same record as this row. */
    public boolean matchesItem(Item other)
    {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        Object d = getData();
        // A row with null data matches only itself. Otherwise the rows match when their data
        // objects are equal.
        return d != null && d.equals(other.getData());
    }
}
