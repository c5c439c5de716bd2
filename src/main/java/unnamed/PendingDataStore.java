package unnamed;

public final class PendingDataStore extends RecordStoreWrapper {

    public PendingDataStore(String appendSuffix) {
        super("PendingDataStore");
        appendSuffix(appendSuffix);
    }

}
