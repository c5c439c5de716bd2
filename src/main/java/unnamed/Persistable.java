package unnamed;

/** State saved at logout and exit (MORANGE.finishListeners). */
public interface Persistable {
    public void save();
}
