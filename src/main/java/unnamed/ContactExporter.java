package unnamed;

import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;

public final class ContactExporter implements PhoneBookWriter
{
  /**
   * Builds one phone-book contact from the entry and commits it. A PIMException from any step,
   * including the commit, reaches the caller and ends the whole export.
   */
  private static void addContact(AddressBookEntry global, ContactList contacts) throws PIMException
  {
      Contact target = contacts.createContact();
      if (contacts.isSupportedField(Contact.FORMATTED_NAME))
          target.addString(Contact.FORMATTED_NAME, PIMItem.ATTR_NONE, global.getString((byte) 2));
      String[] name = StringUtils.split(global.getString((byte) 2), " ");
      // The array size comes from the list. Elements the list does not support stay null.
      String[] names = new String[contacts.stringArraySize(Contact.NAME)];
      if (contacts.isSupportedArrayElement(Contact.NAME,
         Contact.NAME_FAMILY))
      {
          names[Contact.NAME_FAMILY] = ArrayUtil.joinFrom(name, 1);
      }
      if (contacts.isSupportedArrayElement(Contact.NAME,
          Contact.NAME_GIVEN))
      {
          names[Contact.NAME_GIVEN] = ArrayUtil.joinFrom(name, 0);
      }
      target.addStringArray(Contact.NAME, PIMItem.ATTR_NONE, names);
      if (contacts.isSupportedField(Contact.TEL)) {
          target.addString(Contact.TEL, Contact.ATTR_HOME, global.getString((byte) 4));
          target.addString(Contact.TEL, Contact.ATTR_WORK, global.getString((byte) 5));
          target.addString(Contact.TEL, Contact.ATTR_MOBILE, global.getString((byte) 3));
      }
      if (contacts.isSupportedField(Contact.EMAIL)) {
          target.addString(Contact.EMAIL, PIMItem.ATTR_NONE, global.getString((byte) 1));
      }
      target.commit();
  }
  /**
   * Returns 0 when every entry was written and 2 or 3 when the contact list could not be opened.
   * It also returns 3 when a contact was refused, and 4 when the current screen's noTitle flag
   * stopped the export.
   */
  public final byte writeContacts(Vector data) {
      Screen controller = Screen.display.currentScreen;
      ContactList contacts;
      PIM pim = PIM.getInstance();
      try {
          contacts = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.WRITE_ONLY);
      } catch (Exception e) {
          return 2;
      } catch (Error e) {
          return 3;
      }
      int status = 0;
      try {
          for (int i = 0; i < data.size(); ++i) {
              AddressBookEntry contact = (AddressBookEntry) data.elementAt(i);
              // Null entries are skipped rather than counted as failures.
              if (contact == null) continue;
              addContact(contact, contacts);
              // Checked after the add, so the contact just written stays in the phone book.
              if (controller.noTitle) {
                  status = 4;
                  break;
              }
          }
      } catch (PIMException e) {
          status = 3; // the phone book refused a contact, e.g. it is full
      } finally {
          // Runs on every path once the list is open, including the break and a refused contact.
          try {
              contacts.close();
          } catch (PIMException ignored) { }
      }
      return (byte) status;
  }
}
