package unnamed;

/** State saved at logout and exit (MORANGE.saveListeners). */
public interface Persistable {
    /**
     * Called on each registered listener when the application state must be written.
     */
    public void save();
}
