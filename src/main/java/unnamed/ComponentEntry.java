package unnamed;

/**
 * The entry class of a component (morange.component.<name>.I, loaded by name): its module, and the call that releases it
 */
public interface ComponentEntry {

    /**
     * Both calls return a StatusListener: the module when opened, and when released.
     */
    public StatusListener openModule();
    public StatusListener releaseModule();
}
