package unnamed;

/**
 * ContactsScreen implements this and names itself "ContactInterface" in getName().
 */
public interface ContactInterface extends BaseHost {
  public void showAddressBook();
  public boolean hasContact(String email);
  public void addContact(String id, String email, String name, String mobile, String work, boolean open);
  public boolean chooseContact(RecipientListener picker);
  public void upload(ByteArrayListener poster, boolean doImport);
  public void readPhoneContacts(ContactListener list);
}
