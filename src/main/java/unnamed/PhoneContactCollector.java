package unnamed;

import java.util.Vector;

/**
 * Collects the contacts read from the phone's address book.
 * The reader notifies this object (used as the lock) when it is done.
 */
public final class PhoneContactCollector implements ContactListener {

    /** The contacts read, as AddressBookEntry (fields 1 email, 2 name, 3 mobile, 4 home, 5 work). */
    public Vector contacts = new Vector();

    /**
     * The arguments come in a different order from the field numbers: work goes to field 5 and
     * home to field 4. A null becomes an empty string.
     */
    public final void onContact(String name, String email, String mobile, String work, String home) {
        AddressBookEntry contact = new AddressBookEntry(-1);
        contact.setString((byte) 2, StringUtils.nullToEmpty(name));
        contact.setString((byte) 1, StringUtils.nullToEmpty(email));
        contact.setString((byte) 3, StringUtils.nullToEmpty(mobile));
        contact.setString((byte) 5, StringUtils.nullToEmpty(work));
        contact.setString((byte) 4, StringUtils.nullToEmpty(home));
        contacts.addElement(contact);
    }
}
