package unnamed;

public final class KeyValueBinding {
    public ResultListener key;
    public Object value;

    public KeyValueBinding(ResultListener key, Object value) {
        this.key = key;
        this.value = value;
    }

    public final boolean matches(ResultListener listener, Object valueToMatch) {
        return ArrayUtil.equal(key, listener) && ArrayUtil.equal(value, valueToMatch);
    }
}
