/*
 * Contract to write a named byte array and read bytes back by offset and length.
 */
package unnamed;

public interface ByteArrayStore {
	void writeBytes(String name, byte[] data);
	byte[] readBytes(int offset, int length);
}
