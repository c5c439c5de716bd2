/*
 * Reads a Message for an int key and stores one under a string key.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public interface PacketProcessor {

	Message readValue(int keyValue, InputStream is) throws IOException;

	void putValue(String keyValue, Message value);

}
