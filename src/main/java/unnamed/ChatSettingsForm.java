/*
 * Settings screen with two toggle buttons, auto login and save history, whose state lives in
 * static flags of ChatAccountsScreen. A tap flips the flag, saves it as "1" or "0" under its
 * config key and redraws the buttons; onUpdate re-syncs the buttons with the flags.
 */
package unnamed;

/**
 * Screen with the chat settings.
 *
 */
public final class ChatSettingsForm extends ItemListScreen {

	private FormButton autoLoginItem;
	private FormButton saveHistoryItem;

	public ChatSettingsForm() {
		super(Strings.get("Chat Settings"), null, false);
		autoLoginItem = new FormButton(this, Strings.get("Auto login for me"), null, null, null, (byte) 1, null, null);
		addItem(autoLoginItem);
		autoLoginItem.setUrl("URL");
		autoLoginItem.addAttributes(256);
		saveHistoryItem = new FormButton(this, Strings.get("Save chat history"), null, null, null, (byte) 1, null, null);
		addItem(saveHistoryItem);
		saveHistoryItem.setUrl("URL");
		saveHistoryItem.addAttributes(256);
	}
	
	/**
	 * Apply changes to form.
	 */
	private void updateItems() {
		// Attribute 128 mirrors each flag: it is added when the flag is on and removed when it is
		// off, and then the layout is redone.
		if (ChatAccountsScreen.autoLogin) {
			autoLoginItem.addAttributes(128);
		} else {
			autoLoginItem.removeAttributes(128);
		}
		if (ChatAccountsScreen.saveHistory) {
			saveHistoryItem.addAttributes(128);
		} else {
			saveHistoryItem.removeAttributes(128);
		}
		requestLayout();
	}

	public final void onUpdate() {
		updateItems();
	}

	public final boolean handleItemAction(WidgetBase item) {
		if (item == autoLoginItem) {
			ChatAccountsScreen.autoLogin = !ChatAccountsScreen.autoLogin;
			ConfigStore.saveConfig(ChatAccountsScreen.autoLoginKey, ChatAccountsScreen.autoLogin ? "1" : "0");
			updateItems();
		} else if (item == saveHistoryItem) {
			ChatAccountsScreen.saveHistory = !ChatAccountsScreen.saveHistory;
			ConfigStore.saveConfig(ChatAccountsScreen.saveHistoryKey, ChatAccountsScreen.saveHistory ? "1" : "0");
			updateItems();
		} else {
			// This screen does not handle other items, so returning false lets the caller process
			// them.
			return false;
		}
		return true;
	}

}
