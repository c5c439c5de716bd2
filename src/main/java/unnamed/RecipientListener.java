package unnamed;

/**
 * Collects recipients by address and name, and tells which addresses it takes.
 */
public interface RecipientListener {
	void addRecipient(String address, String name);
	boolean acceptsAddress(String address);
}
