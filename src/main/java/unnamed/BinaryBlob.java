package unnamed;

public final class BinaryBlob {
    /**
     * Holds the caller's array itself; the constructor makes no copy.
     */
    public byte[] data;

    public BinaryBlob(byte[] bytes) {
        data = bytes;
    }
}
