package unnamed;

/** A page item that takes named property values. */
public interface ValueProvider {
    /**
     * Takes a property name and its value, as text.
     */
    public void setProperty(String key, String value);
}
