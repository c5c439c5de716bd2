/*
 * Callback that handles one tagged packet body and may throw IOException.
 */
package unnamed;

import java.io.IOException;

public interface PacketHandler
{
    public void readTag(byte tag, byte[] b) throws IOException;
}
