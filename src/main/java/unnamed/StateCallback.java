package unnamed;

/** Marker of the null object NullCallbacks; it has no caller that needs a member. */
public interface StateCallback {
}
