/*
 * Edits one address book entry through five labeled text fields, for both new and existing
 * contacts. setContact must run before the form is used: it records whether the entry is new,
 * fills the fields from the entry's string slots and shows the screen. The save command copies the
 * fields back into the same slots, adds a new entry to the contacts list and writes it to the
 * store, then returns to the previous screen. A failure is logged and reported, and the form stays
 * open.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class ContactEditForm extends ItemListScreen
{
    private LabeledTextField nameField, emailField, mobileField, officeField, homeField;
    private AddressBookEntry contact;
    private boolean isNew;
    public ContactEditForm() {
        super("", null, false);
        String[] labels = {Strings.get("Name"), Strings.get("Email"),
          Strings.get("Mobile"), Strings.get("Office Tel."),
          Strings.get("Home Tel.")};
        // The widest label's width goes to every field so that all inputs start in one column.
        int tItems = StringUtils.maxWidth(labels, screenFont);
        nameField = new LabeledTextField(this, Strings.get("Name"), null, null,
          100, 0, true, tItems);
        emailField = new LabeledTextField(this, Strings.get("Email"), null, null,
          100, 1, true, tItems);
        mobileField = new LabeledTextField(this, Strings.get("Mobile"), null, null,
          100, 3, true, tItems);
        officeField = new LabeledTextField(this, Strings.get("Office Tel."), null,
          null, 100, 3, true, tItems);
        homeField = new LabeledTextField(this, Strings.get("Home Tel."), null, null,
          100, 3, true, tItems);
        addItem(nameField);
        addItem(emailField);
        addItem(mobileField);
        addItem(officeField);
        addItem(homeField);
        insertMarkers();
    }
    public final void setContact(AddressBookEntry contact) {
        setTitle(Strings.get(contact == null ? "New Contact" : "Edit Contact"));
        this.contact = contact;
        // isNew is captured here because save() replaces a null contact with a fresh entry, after
        // which contact can no longer tell a new entry from an old one.
        isNew = contact == null;
        String name = null, email = null, mobile = null, office = null, home = null;
        if (contact != null) {
            // These slot numbers must match the ones save() writes: 2 name, 1 email, 3 mobile, 5
            // office, 4 home.
            name = contact.getString((byte) 2);
            email = contact.getString((byte) 1);
            mobile = contact.getString((byte) 3);
            office = contact.getString((byte) 5);
            home = contact.getString((byte) 4);
        }
        nameField.setText(name);
        emailField.setText(email);
        mobileField.setText(mobile);
        officeField.setText(office);
        homeField.setText(home);
        show();
    }
    private boolean save() {
        try {
            if (contact == null) {
                // A null contact gets a fresh entry here, which the field then holds.
                contact = new AddressBookEntry(-1);
            }
            contact.setString((byte) 2, nameField.getText());
            contact.setString((byte) 1, emailField.getText());
            contact.setString((byte) 3, mobileField.getText());
            contact.setString((byte) 5, officeField.getText());
            contact.setString((byte) 4, homeField.getText());
            // Only a new entry is added to the list, but new and edited entries are both written
            // to the store.
            if (isNew)
                ContactsScreen.getInstance().addItem(contact);
            ContactsScreen.getInstance().addToStore(contact, true);
            ContactsScreen.getInstance();
            return true;
        } catch (Exception e) {
            // Any exception ends the save: it is logged, a message is shown, and false keeps
            // handleCommand from leaving the form.
            MORANGE.instance.console.logLine("SaveContact: " + e);
            showWithFlags(Strings.get("Could not save contact."), 1);
            return false;
        }
    }
    public final void addCommands(Vector commands) {
        addCommandSorted(commands, saveCommand);
    }
    public final boolean handleCommand(Command command) {
        if (command == saveCommand) {
            if (save()) {
                // The contact view is refreshed from the saved entry before going back.
                ContactForm.refreshIfShown(contact);
                goBack();
            }
            // The save command counts as handled even when saving fails; any other command returns
            // false.
            return true;
        } else
            return false;
    }
}
