/*
 * Callback that receives a block of bytes with its content type.
 */
package unnamed;

public interface DataCallback
{
    public void onData(byte[] data, String contentType);
}
