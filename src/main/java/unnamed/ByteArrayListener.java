package unnamed;

/**
 * Callback that receives one byte array per call.
 */
public interface ByteArrayListener
{ public abstract void onBytes(byte data[]);
}
