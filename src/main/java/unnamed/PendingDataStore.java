/*
 * Record store named "PendingDataStore", with the given user appended as a suffix.
 */
package unnamed;

public final class PendingDataStore extends RecordStoreWrapper {

    public PendingDataStore(String user) {
        super("PendingDataStore");
        appendSuffix(user);
    }

}
