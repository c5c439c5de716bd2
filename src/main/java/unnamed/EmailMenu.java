/*
 * Builds the single email main menu, a list screen of buttons for composing, the email list,
 * contacts, accounts and settings, and routes each press to EmailScreen, the contact interface or
 * a URL dispatch. getInstance creates the instance lazily and reuses it. onUpdate keeps the
 * compose button in the list only while EmailAccountsList has accounts, and puts the unread count
 * on the email list button. show opens the account list when there are neither emails nor
 * accounts.
 */
package unnamed;

public final class EmailMenu extends ItemListScreen {
	/**
	 * Created on the first getInstance call; the constructor is private, so this is the only
	 * instance.
	 */
	private static EmailMenu instance;
	private FormButton composeItem;
	private FormButton emailListItem;
	private FormButton contactListItem;
	private FormButton accountsItem;
	private FormButton settingsItem;

	private EmailMenu() {
		setTitle(Strings.get("Email"));
		setBusy(false);

		String label = Strings.get("Please select") + ":";
		addTextItemWithIndent(label, 391, Colors.textColor, -1);

		// Added to the list only while accounts exist (see onUpdate)
		composeItem = new FormButton(this, Strings
				.get("Compose Email"), "", "", "", 2, null,
				null);
		composeItem.setUrl("URL");
		composeItem.addAttributes(2);

		emailListItem = (FormButton) addItem(
				new FormButton(this, Strings.get("Email List"), "", "", "",
						2, null, null)).setUrl("URL");
		emailListItem.addAttributes(2);

		addItem(new SeparatorItem(this, 4));

		contactListItem = (FormButton) addItem(
				new FormButton(this, Strings
						.get("Contact List"), "", "", "",
						2, null, null)).setUrl("URL");
		contactListItem.addAttributes(2);

		accountsItem = (FormButton) addItem(
				new FormButton(this, Strings
						.get("Email Accounts"), "", "", "",
						2, null, null)).setUrl("URL");
		accountsItem.addAttributes(2);

		addItem(new SeparatorItem(this, 4));

		settingsItem = (FormButton) addItem(new FormButton(this, Strings
				.get("Settings"), "", "", "", 2, null,
				null)).setUrl("URL");
		settingsItem.addAttributes(2);

		setBusy(true);
	}

	public final static synchronized EmailMenu getInstance() {
		if (instance == null) {
			instance = new EmailMenu();
		}
		return instance;
	}

	/**
	 * Looks up the contact interface by its registry name; if the lookup gives null, nothing
	 * happens.
	 */
	private static void openContacts() {
		ContactInterface contactInterface = (ContactInterface) ItemRegistry.find("ContactInterface");
		if (contactInterface != null) {
			contactInterface.showAddressBook();
		}
	}

	/**
	 * Opens the account list by dispatching an internal URL through ItemListScreen; also called by
	 * show and by the accounts button.
	 */
	public static void showAccounts() {
		ItemListScreen.dispatchUrl("moapp:moemail:ShowAccountList");
	}

	public final void show() {
		super.show();

		// Applies only when EmailScreen holds no items and no account exists; otherwise the menu
		// stays as shown.
		if (EmailScreen.getInstance().items.isEmpty()
				&& !EmailAccountsList.getInstance().hasItems()) {
			// Open accounts by default
			showAccounts();
		}
	}

	public final void onUpdate () {
		if (EmailAccountsList.getInstance().hasItems()) {
			if (!items.contains(composeItem)) {
				// Inserting at the current index of emailListItem puts compose directly above it;
				// the contains check stops repeated updates from adding it twice.
				insertItem(composeItem, items.indexOf(emailListItem));
			}
		} else {
			removeItem(composeItem);
		}

		EmailScreen emailScreen = EmailScreen.getInstance();
		// With 3 unread, the label becomes the translated "Email List" followed by " (3)"; with 0
		// or fewer, no count is appended.
		int unreadCount = emailScreen.unreadCount;
		emailListItem.setConfirmMessage(
				Strings.get("Email List") +
				((unreadCount > 0) ? " (" + unreadCount + ")" : ""));

		super.onUpdate();
	}

	public final void goBack() {
		super.closeBase();
	}

	/**
	 * Returns true for the five buttons this menu owns; any other item goes to the base handler,
	 * and its result is returned. Compose calls EmailScreen.onLoad and Settings calls
	 * EmailScreen.onClose.
	 */
	public final boolean handleItemAction(WidgetBase item) {

		if (item == composeItem) {
			EmailScreen.getInstance().onLoad();
		}
		else if (item == emailListItem) {
			EmailScreen.getInstance().showEmails();
		}
		else if (item == contactListItem) {
			openContacts();
		}
		else if (item == accountsItem) {
			showAccounts();
		}
		else if (item == settingsItem) {
			EmailScreen.getInstance().onClose();
		}
		else {
			return super.handleItemAction(item);
		}

		return true;
	}
}
