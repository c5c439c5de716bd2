package unnamed;

public interface ByteArrayStore {
	void writeBytes(String key, byte[] value);
	byte[] readBytes(int length, int offset);
}
