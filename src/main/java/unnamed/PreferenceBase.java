/*
 * Base for preference objects whose values live in a FieldBuffer addressed by byte keys. Field
 * counts start at zero; subclasses may override the string, int and boolean counts, while the long
 * and byte counts stay fixed at zero. The get and put methods delegate directly to the store, and
 * the lock hooks do nothing.
 */
package unnamed;

public abstract class PreferenceBase implements ItemState {
    
    /**
     * Built with this object, so each preference instance has its own store.
     */
    public FieldBuffer store = new FieldBuffer(this);

    public final void onFirstLock() {
    }

    public final void onLastUnlock() {
    }

    /**
     * Overridden by subclasses to declare how many string keys they use; the int and boolean
     * counts work the same way.
     */
    public byte getStringCount() {
        return 0;
    }

    public byte getIntCount() {
        return 0;
    }

    public final byte getLongCount() {
        return 0;
    }

    public final byte getByteCount() {
        return 0;
    }

    public byte getBoolCount() {
        return 0;
    }

    public final String getString(byte k) {
        return store.getString(k);
    }

    public final void putString(byte k, String v) {
        store.setString(k, v);
    }

    public final int getInt(byte k) {
        return store.getInt(k);
    }

    public final void putInt(byte k, int v) {
        store.setInt(k, v);
    }

    public final boolean getBoolean(byte k) {
        return store.getBool(k);
    }

    public final void putBoolean(byte k, boolean v) {
        store.setBool(k, v);
    }
}
