package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * The address book: a stored list of contacts (AddressBookEntry), also the "ContactInterface"
 * other modules use (pick a recipient, read or upload the phone's contacts).
 */
public final class ContactsScreen extends RecordList implements ContactInterface, StatusListener, StringFilter {

    private static ContactsScreen instance;

    /** Names starting with this text sort first (none when empty). */
    public String sortLanguage;

    /** Who receives the picked contact (e-mail composer), or null when browsing. */
    private RecipientListener picker;

    /**
     * The constructor stores itself in instance, so the new object is not assigned here. Holding
     * the class lock keeps two callers from building two lists.
     */
    public static synchronized ContactsScreen getInstance() {
        if (instance == null) {
            new ContactsScreen();
        }
        return instance;
    }

    /** Drops the address book (component unloaded); returns it, or null if there was none. */
    public static synchronized ContactsScreen releaseInstance() {
        // This must undo exactly what the constructor registered. Otherwise the registry and the
        // link handlers keep the old list alive.
        ContactsScreen old = instance;
        if (old != null) {
            ItemRegistry.unregister(old);
            ItemListScreen.unregisterHandler("tel", old);
            ItemListScreen.unregisterHandler("sms", old);
            ItemListScreen.unregisterHandler("mocontacts", old);
            instance = null;
        }
        return old;
    }

    private ContactsScreen() {
        super(Strings.get("Contacts"), -1);
        instance = this;
        ItemRegistry.register(this);
        ItemListScreen.registerHandler("tel", this);
        ItemListScreen.registerHandler("sms", this);
        ItemListScreen.registerHandler("mocontacts", this);
    }

    /** Handles the "tel:" (call) and "sms:" (write an SMS) links of the contact view; "mocontacts:" shows the list. */
    public final boolean matches(String url) {
        if (StringUtils.startsWithIgnoreCase(url, "mocontacts:")) {
            show();
            return true;
        } else if (StringUtils.startsWithIgnoreCase(url, "tel:")) {
            return Screen.display.currentScreen.openUrl(url);
        } else if (StringUtils.startsWithIgnoreCase(url, "sms:")) {
            // For example, "sms:123" becomes "sendSMS?to=123".
            new SmsSender(null).parseRequest("sendSMS?to=" + url.substring("sms:".length()));
            return true;
        }
        return false;
    }

    public final String getName() {
        return "ContactInterface";
    }

    public final Item loadItem(int index) {
        return new AddressBookEntry(index);
    }

    /** Deletes the contact. */
    public final void storeItem(Item item, boolean refresh) {
        if (!(item instanceof AddressBookEntry)) {
            return;
        }
        // The entry is removed from the record store first, then from the shown list.
        removeFromStore((AddressBookEntry) item);
        removeItem((WidgetBase) item);
    }

    /** New contact. */
    public final void onLoad() {
        new ContactEditForm().setContact(null);
    }

    public final void onItemOpened(Item item) {
        if (!(item instanceof AddressBookEntry)) {
            return;
        }
        AddressBookEntry contact = (AddressBookEntry) item;
        if (picker != null) {
            // Field 1 holds the e-mail and field 2 the name, as addContact stores them.
            String email = contact.getString((byte) 1);
            if (!picker.acceptsAddress(email)) {
                showWithFlags(Strings.get("This contact has no email address."), 1);
                return;
            }
            // The picker is kept in a local because goBack() clears the field. The recipient is
            // handed over only after the list has been left.
            RecipientListener target = picker;
            picker = null;
            goBack();
            target.addRecipient(email, contact.getString((byte) 2));
            return;
        }
        ContactForm.show(contact);
    }

    public final void goBack() {
        picker = null;
        super.goBack();
    }

    /** Writes an e-mail to the contact. */
    public final void emailContact(AddressBookEntry contact) {
        EmailHost email = (EmailHost) ItemRegistry.find("EmailInterface");
        if (email == null) {
            return;
        }
        email.composeEmail(contact.getString((byte) 1), contact.getString((byte) 2), null, null, null, null, false);
    }

    private AddressBookEntry findByEmail(String email) {
        // This locks items because upload() adds entries from its own thread.
        synchronized (items) {
            for (int i = 0; i < items.size(); ++i) {
                Object o = items.elementAt(i);
                if (o instanceof AddressBookEntry && StringUtils.equalsIgnoreCase(((AddressBookEntry) o).getString((byte) 1), email)) {
                    return (AddressBookEntry) o;
                }
            }
        }
        return null;
    }

    // ---- ContactInterface ----

    /** Opens the address book. */
    public final void showAddressBook() {
        picker = null;
        show();
    }

    /** Whether the address book has a contact with this e-mail address. */
    public final boolean hasContact(String email) {
        return findByEmail(email) != null;
    }

    /** Adds an address used elsewhere (e.g. an e-mail recipient) when no contact has it yet. */
    public final void addContact(String id, String email, String name, String mobile, String work, boolean open) {
        // Empty addresses are never stored. An address already present (case-insensitive) is not
        // added twice.
        if (StringUtils.isEmpty(email) || hasContact(email)) {
            return;
        }
        AddressBookEntry contact = new AddressBookEntry(-1);
        contact.setString((byte) 0, StringUtils.nullToEmpty(id));
        contact.setString((byte) 1, email);
        contact.setString((byte) 2, StringUtils.nullToEmpty(name));
        contact.setString((byte) 3, StringUtils.nullToEmpty(mobile));
        contact.setString((byte) 5, StringUtils.nullToEmpty(work));
        addItem(contact);
        addToStore(contact, true);
        if (open) {
            ContactForm.show(contact);
        }
    }

    /** Lets the user pick a contact; its e-mail and name go to picker.addRecipient. */
    public final boolean chooseContact(RecipientListener picker) {
        this.picker = picker;
        show();
        return true;
    }

    /**
     * Reads the phone's contacts into the listener and notifies the listener when done
     * (also when the phone book cannot be read).
     */
    public final void readPhoneContacts(ContactListener list) {
        // The listener is woken on every path: no reader, a list that cannot be opened, or the
        // reader's own completion.
        PhoneBookReader reader = PimReaderSupport.getReader();
        if (reader == null) {
            notifyLater(list);
            return;
        }
        reader.setListener(list, list);
        if (reader.openContactList()) {
            reader.startReading();
        } else {
            notifyLater(list);
        }
    }

    /** Wakes whoever waits on the lock, once it waits (the caller may hold the lock now). */
    private static void notifyLater(final Object lock) {
        // A separate thread is needed because upload() calls this while holding the lock and has
        // not waited yet. A direct notifyAll would be lost, but this thread blocks until wait()
        // releases the lock.
        new Thread() {
            public final void run() {
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        }.start();
    }

    /**
     * Uploads the phone's contacts (application/mocontacts) through the poster;
     * with import set they are also added to the address book.
     */
    public final void upload(final ByteArrayListener poster, final boolean doImport) {
        // Captured now, so progress and errors go to the screen that started the upload even if
        // the user moves on.
        final Screen screen = Screen.display.currentScreen;
        new Thread() {
            public final void run() {
                if (!PimReaderSupport.isPimSupported()) {
                    screen.showWithFlags(PhoneBookReader.statusMessages[2], 1);
                    return;
                }
                screen.showText(new StringBuffer().append(Strings.get("Reading contacts")).append("...").toString());
                PhoneContactCollector list = new PhoneContactCollector();
                // The read is started inside the lock, so no wake-up can arrive before wait(). An
                // interrupt is treated like completion.
                synchronized (list) {
                    readPhoneContacts(list);
                    try {
                        list.wait();
                    } catch (Exception e) {
                    }
                }
                PhoneBookReader reader = PimReaderSupport.getReader();
                // With no reader the status is 2, which shows the same message as a phone without
                // PIM support. Only 0 counts as success.
                byte status = reader == null ? 2 : reader.getStatus();
                screen.clearMessage();
                if (status != 0) {
                    screen.showWithFlags(PhoneBookReader.statusMessages[status], 1);
                    return;
                }
                Vector contacts = list.contacts;
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The stream format is the contact count as an int, then each entry written
                    // with AddressBookEntry.fieldKeys.
                    ArrayUtil.writeInt(out, contacts.size());
                    for (int i = 0; i < contacts.size(); ++i) {
                        AddressBookEntry contact = (AddressBookEntry) contacts.elementAt(i);
                        contact.writeToStream(out, AddressBookEntry.fieldKeys);
                        // Every contact is uploaded, but import skips those whose e-mail is
                        // already in the address book.
                        if (doImport && !hasContact(contact.getString((byte) 1))) {
                            addItem(contact);
                            addToStore(contact, true);
                        }
                    }
                    // The poster is called only when the whole stream was written. On an error it
                    // is never called, and the error is only logged.
                    poster.onBytes(out.toByteArray());
                } catch (Exception e) {
                    MORANGE.instance.console.logLine("uploadContacts: " + e);
                }
            }
        }.start();
    }

    // ---- StatusListener (component life cycle) ----

    /** A user logged in: use that user's address book. */
    public final void log(String user) {
        // The old user's entries are cleared before switching stores, so they never appear under
        // the new user.
        clear();
        setListener(new DataRecordStore("Contact", user));
    }

    public final void onShow() {
    }

    public final void onClose() {
    }

    public final void onBack() {
        clear();
    }
}
