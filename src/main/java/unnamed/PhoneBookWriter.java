/*
 * Contract for writing a Vector of entries to the phone book and returning a byte status; MESSAGES
 * holds five localized status texts.
 */
package unnamed;

import java.util.Vector;

public abstract interface PhoneBookWriter {
	public static final String[] MESSAGES = {
			Strings.get("Writing finished."),
			Strings.get("In progress"),
			Strings
					.get("Morange has no permission to access local phone book."),
			Strings.get("Memory not enough."),
			Strings.get("Cancelled by user.") };

	public abstract byte writeContacts(Vector entries);
}
