package unnamed;

/**
 * Reads the phone book's contacts in the background.
 */
public interface PhoneBookReader {
    /**
     * One user-visible text per status, in order: OK, in progress, no permission, low memory,
     * cancelled. The texts come from Strings.get when the interface is initialized.
     */
    public static String[] statusMessages = {
        Strings.get("Status OK"),
        Strings.get("In progress"),
        Strings.get("Morange has no permission to access local phone book."),
        Strings.get("Memory not enough."),
        Strings.get("Cancelled by user.")
    };
    
    public abstract void setListener(ContactListener listener, Object lock);
    
    public abstract boolean openContactList();
    
    public abstract void startReading();
    
    /**
     * Retrieves status of this task.
     * @return the status
     */
    public abstract byte getStatus();
    
    public abstract void cancel();
}
