package unnamed;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;

// Reads all contacts and their associated details (name, phone, e-mail, etc.)
// If the Contact API is not supported on the device, an error code is output.
public final class ContactLoader implements PhoneBookReader, Runnable
{
	/**
	 * Starts as STATUS_READING and becomes 0 only after run() finishes without cancel or error.
	 */
	private byte				status;

	// Constant indicating that the contacts are being read.
	private final static byte	STATUS_READING		= 1;

	// Constant to indicate that the Contact API is unsupported.
	private final static byte	STATUS_UNSUPPORTED	= 2;

	// Constant to indicate that the Contact read is cancelled.
	private final static byte	STATUS_CANCELLED	= 4;

	// Constant to indicate that there is insufficient memory to perform the load.
	private final static byte	STATUS_OUT_OF_MEM	= 3;

	private ContactList			contactList;
	private Enumeration			contacts;
	private Object				lock;
	private ContactListener		listener;
	private boolean				cancelled;
	private Thread				thread;

	public ContactLoader()
	{
		status = STATUS_READING;
	}

	// Registers a callback and the object to notify when reading has finished.
	public final void setListener(ContactListener notify, Object syncObject)
	{
		lock = syncObject;
		listener = notify;
		cancelled = false;
	}

	// Returns a string for a given attribute(eg: Contact.ATTR_WORK).
	private static String getContactString(ContactList contactList, PIMItem member, int field,
			int attribute)
	{
		// Multi-valued field: each index may carry its own attribute bits.
		int numValues = member.countValues(field);

		if (attribute == -1) {
			// Return the first non-empty string in any attribute.
			for (int i = 0; i < numValues; i++) {
				String string = member.getString(field, i);
				if (!StringUtils.isEmpty(string)) return string;
			}
		} else if (contactList.isSupportedAttribute(field, attribute)) {
			// Return the first string we can find that matches the given attribute.
			for (int i = 0; i < numValues; i++) {
				// Attributes are a bit set, so a value tagged both mobile and work matches either
				// request.
				if ((member.getAttributes(field, i) & attribute) != 0)
					return member.getString(field, i);
			}
		}

		// Empty string means nothing matched; readContacts leaves null only when the list lacks
		// the whole field.
		return "";
	}

	// Returns one of the above STATUS_* constants, or 0 once the load has finished
	// successfully.
	// Returns STATUS_UNSUPPORTED if the Contact API cannot be opened.
	public final byte getStatus()
	{
		return status;
	}

	public final void cancel()
	{
		cancelled = true;

		if (status == STATUS_READING) {
			try {
				// Waits for the reader to pass its next cancelled check, so at most one more
				// onContact call follows.
				thread.join();
			} catch (Exception e) {
			}
		}
	}

	public final void startReading()
	{
		thread = new Thread(this);
		thread.start();
	}

	// Opens the contact list and loads its items, and returns whether to proceed
	// with reading them.
	public final boolean openContactList()
	{
		PIM pim = PIM.getInstance();

		// Open the Contact list.
		try {
			// An Exception here means the API or list is unavailable; an Error is taken as low
			// memory.
			contactList = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
		} catch (Exception e) {
			status = STATUS_UNSUPPORTED;
			return false;
		} catch (Error e) {
			status = STATUS_OUT_OF_MEM;
			return false;
		}

		// Load all records into memory.
		contacts = null;
		// Collect garbage first, since items() may pull every record into memory at once.
		System.gc();
		try {
			contacts = contactList.items();
		} catch (Throwable e) {
			// The list is already open, so close it before giving up.
			status = e instanceof Error ? STATUS_OUT_OF_MEM : STATUS_UNSUPPORTED;
			try {
				contactList.close();
			} catch (Exception closeException) {
			}
			return false;
		}

		return true;
	}

	// Sends all the records to the listener.
	private void readContacts(ContactList contactList, Enumeration contacts)
	{
		// Cancel is checked once per contact, never part-way through one.
		while (!cancelled && contacts.hasMoreElements()) {
			Contact member = (Contact) contacts.nextElement();
			String display_name = null;
			String email = null;
			String phone = null;
			String work_phone = null;
			String home_phone = null;

			if (contactList.isSupportedField(Contact.NAME)) {
				try {
					String[] name = member.getStringArray(Contact.NAME, 0);
					String family_name = ArrayUtil.getString(name, Contact.NAME_FAMILY);
					String given_name = ArrayUtil.getString(name, Contact.NAME_GIVEN);
					// Given "Ann", family "Lee" gives "Ann Lee"; an empty family name gives just
					// "Ann", with no trailing space.
					display_name = StringUtils.nullToEmpty(given_name)
							+ (StringUtils.isEmpty(family_name) ? "" : " " + StringUtils.nullToEmpty(family_name));
				} catch (Exception e) {
					// A broken name entry still yields "", so the contact is still delivered.
					display_name = "";
				}
			}

			if (contactList.isSupportedField(Contact.EMAIL)) {
				email = getContactString(contactList, member, Contact.EMAIL, -1);
			}

			if (contactList.isSupportedField(Contact.TEL)) {
				// A mobile number is preferred; the any-type lookup runs only when none is found.
				phone = getContactString(contactList, member, Contact.TEL, Contact.ATTR_MOBILE);

				if (StringUtils.isEmpty(phone)) {
					// If no mobile number is found, then get the first non-empty phone number (any type).
					phone = getContactString(contactList, member, Contact.TEL, -1);
				}

				work_phone = getContactString(contactList, member, Contact.TEL, Contact.ATTR_WORK);
				home_phone = getContactString(contactList, member, Contact.TEL, Contact.ATTR_HOME);
			}

			listener.onContact(display_name, email, phone, work_phone, home_phone);
		}
	}

	public final void run()
	{
		status = STATUS_READING;
		System.gc();

		// Read contacts into the listener.
		try {
			readContacts(contactList, contacts);
		} catch (Error e) {
			status = STATUS_OUT_OF_MEM;
			try {
				contactList.close();
			} catch (Exception closeException) {
			}
			// Clear the thread and wake waiters under the lock, so anyone waiting on it sees
			// thread == null.
			synchronized (lock) {
				thread = null;
				lock.notifyAll();
			}
			return;
		}

		try {
			contactList.close();
		} catch (Exception closeException) {
			// Just ignore it, since we don't care.
		}

		// 0 signals normal completion to getStatus() callers.
		status = (cancelled ? STATUS_CANCELLED : 0);
		synchronized (lock) {
			thread = null;
			lock.notifyAll();
		}
	} // run()

} // class ContactLoader
