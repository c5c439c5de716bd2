package unnamed;

public final class KeyValueBinding {
    public DispatchListener key;
    public Object value;

    public KeyValueBinding(DispatchListener key, Object value) {
        this.key = key;
        this.value = value;
    }

    /**
     * True only when both the key and the value match under ArrayUtil.equal.
     */
    public final boolean matches(DispatchListener listener, Object valueToMatch) {
        return ArrayUtil.equal(key, listener) && ArrayUtil.equal(value, valueToMatch);
    }
}
