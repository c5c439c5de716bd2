/*
 * Shows one address book contact as a list of action items built from its email and phone fields,
 * with edit and delete commands. Only one form is tracked, in the static instance. show reuses it
 * or makes a new one, refreshIfShown rebuilds it when its contact object is the one given, and
 * goBack clears it. Tapping an item opens a tel: or sms: link, starts an email or opens the
 * editor.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * Display contact information.
 *
 */
public final class ContactForm extends ItemListScreen {

    public OptionItem emailItem;
    public OptionItem editItem;
    public OptionItem mobileItem;
    public OptionItem officeItem;
    public OptionItem homeItem;
    public OptionItem smsItem;
    public Command editCommand;
    public Command deleteCommand;
    public AddressBookEntry contact;
    
    /**
     * Set by the constructor and cleared by goBack, so it refers to the form currently in use, if
     * any.
     */
    public static ContactForm instance;

    public static synchronized void show(AddressBookEntry c) {
    	// A new form registers itself as instance in its constructor.
    	ContactForm contactForm = instance != null ? instance : new ContactForm();
    	contactForm.load(c);
    	contactForm.show();
    }
    
    public static void refreshIfShown(Object c) {
    	ContactForm contactForm = ContactForm.instance;
    	// The comparison is by identity: only the very contact object on display triggers a
    	// reload.
    	if (contactForm != null && contactForm.contact == c) {
    		contactForm.reload();
    	}
    }

    public ContactForm() {
        super(Strings.get("Contact"), null, false);
        instance = this;
        editCommand = new Command(Strings.get("Edit"), Command.SCREEN, 1);
        deleteCommand = new Command(Strings.get("Delete"), Command.SCREEN, 2);
        // Built once and appended again at the end of each load, after the contact items.
        editItem = new OptionItem(this, Strings.get("Edit"), "", "", 1, ContactIcons.get(ContactIcons.editRef), null);
    }
    
    private void reload() {
    	load(contact);
    }
    
    public final boolean isExpandable() {
    	return true;
    }
    
    private void load(AddressBookEntry newContact) {
    	// A null contact leaves the current items unchanged.
    	if (newContact == null) {
    		return;
    	}
    	super.clear();
    	// The item fields are reset first, so stale items from a previous contact cannot match in
    	// handleItemAction.
    	this.emailItem = null;
    	this.mobileItem = null;
    	this.smsItem = null;
    	this.officeItem = null;
    	this.homeItem = null;    	
    	this.contact = newContact;
    	super.setIcon(newContact.getIcon());
        super.setTitle(newContact.getHint(0));
        // Field 1 holds the email. Its label depends on whether a registered email interface can
        // send.
        String email = newContact.getString((byte) 1);
        if (!StringUtils.isEmpty(email)) {
        	EmailHost emailInterface = (EmailHost) ItemRegistry.find("EmailInterface");
        	if (emailInterface != null && emailInterface.canSend()) {
        		this.emailItem = new OptionItem(this, Strings.get("Write email"), email, "", 2, ContactIcons.get(ContactIcons.emailRef), null);
        	} else {
        		this.emailItem = new OptionItem(this, Strings.get("Email"), email, "", 2, ContactIcons.get(ContactIcons.emailRef), null);
        	}
        	addItem(emailItem);
        }
        String mobile = newContact.getString((byte) 3);
        if (!StringUtils.isEmpty(mobile)) {
        	this.mobileItem = new OptionItem(this, Strings.get("Call mobile"), mobile, "", 2, ContactIcons.get(ContactIcons.mobileRef), null);
        	// Example: mobile 123 gives the link tel:123, and the SMS item below gets sms:123.
        	this.mobileItem.setUrl(new StringBuffer().append("tel:").append(mobile).toString());
        	addItem(mobileItem);
            // The SMS item is offered only when there is a mobile number and wireless messaging is
            // supported.
            if (WirelessMessaging.isSupported()) {
            	this.smsItem = new OptionItem(this, Strings.get("Send SMS"), mobile, "", 2, ContactIcons.get(ContactIcons.mobileRef), ContactIcons.get(ContactIcons.smsRef));
            	this.smsItem.setUrl(new StringBuffer().append("sms:").append(mobile).toString());
            	addItem(smsItem);
            }
        }
        // Office comes from field 5 and home from field 4; each is added only when it is
        // non-empty.
        String office = newContact.getString((byte) 5);
        if (!StringUtils.isEmpty(office)) {
        	this.officeItem = new OptionItem(this, Strings.get("Call office"), office, "", 2, ContactIcons.get(ContactIcons.officeRef), null);
        	this.officeItem.setUrl(new StringBuffer().append("tel:").append(office).toString());
        	addItem(officeItem);
        }
        String home = newContact.getString((byte) 4);
        if (!StringUtils.isEmpty(home)) {
        	this.homeItem = new OptionItem(this, Strings.get("Call home"), home, "", 2, ContactIcons.get(ContactIcons.phoneRef), null);
        	this.homeItem.setUrl(new StringBuffer().append("tel:").append(home).toString());
        	addItem(homeItem);
        }
        addItem(editItem);
    }
    
    public final void goBack() {
    	// The contact is dropped before leaving and the instance after, so the next show builds a
    	// fresh form.
    	this.contact = null;
    	super.goBack();
    	instance = null;
    }

    public final void addCommands(Vector menu) {
        addCommandSorted(menu, deleteCommand);
        addCommandSorted(menu, editCommand);
    }
    
    private void openEditor() {
        ContactEditForm form = new ContactEditForm();
        form.setContact(contact);
    }
    
    public final boolean handleCommand(Command command) {
        if (command == editCommand) {
            openEditor();
        } else if (command == deleteCommand) {
            // Only asks for confirmation, with flags 12.
            showWithFlags(Strings.get("Confirm to delete?"), 12);
        } else if (command instanceof MenuCommand) {
            MenuCommand mc = (MenuCommand) command;
            switch (mc.kind) {
            // Kind 2 passes the contact to ContactsScreen.storeItem with true and then leaves the
            // form.
            case 2:
                ContactsScreen.getInstance().storeItem(this.contact, true);
                goBack();
                break;
            default:
            	return false;
            }
        } else {
            return false;
        }
        return true;
    }
    
	public final boolean handleItemAction(WidgetBase item) {
		if (item == emailItem) {
			// The email is re-read from the contact and passed on only when it is non-empty; the
			// tap counts as handled either way.
			String email = contact.getString((byte) 1);
			if (!StringUtils.isEmpty(email)) {
				ContactsScreen.getInstance().emailContact(contact);
			}
			return true;
		} else if (item == mobileItem || item == officeItem || item == homeItem) {
			// Phone and SMS items carry the link set in load.
			super.openLink(item.getUrl());
			return true;
		} else if (item == smsItem) {
			super.openLink(item.getUrl());
            return true;
		} else if (item == editItem) {
			openEditor();
			return true;
		}
		return super.handleItemAction(item);
	}

}
