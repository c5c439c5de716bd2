package unnamed;

public abstract class PreferenceBase implements ItemState {
    
    public FieldBuffer store = new FieldBuffer(this);

    public final void refresh2() {
    }

    public final void reset2() {
    }

    public byte isSelectedFlag() {
        return 0;
    }

    public byte isVisibleFlag() {
        return 0;
    }

    public final byte isEnabledFlag() {
        return 0;
    }

    public final byte isLockedFlag() {
        return 0;
    }

    public byte isDirtyFlag() {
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
