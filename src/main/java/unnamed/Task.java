package unnamed;

/**
 * A background task.
 */
public interface Task {
    public static String[] statusMessages = {
        Strings.get("Status OK"),
        Strings.get("In progress"),
        Strings.get("Morange has no permission to access local phone book."),
        Strings.get("Memory not enough."),
        Strings.get("Cancelled by user.")
    };
    
    public abstract void onResult(ContactListener clientLStnr, Object cookie);
    
    public abstract boolean isDone();
    
    public abstract void cancel();
    
    /**
     * Retrieves status of this task.
     * @return the status
     */
    public abstract byte getStatus();
    
    public abstract void resetState();
}
