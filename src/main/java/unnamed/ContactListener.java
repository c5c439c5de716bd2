package unnamed;

/**
 * Receives the contacts read from the phone's address book, one call per contact.
 */
public interface ContactListener {
    void onContact(String name, String email, String mobile, String work, String home);
}
