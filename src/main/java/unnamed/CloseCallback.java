package unnamed;

/** Gets the progress dialog of a screen when it opens (attach(dialog)) and null when it closes. */
public interface CloseCallback {
    public void attach(ProgressListener listener);
}
