package unnamed;

import Main.MORANGE;

public interface HomeScreen extends BaseHost {
	
	public static final String HOME_URL =
		MORANGE.instance.getPropertyOrDefault("HOME_URL", "mohomepage:ShowHome?embedImages=0");

	void showChat();

	void showAccounts();

	void refreshView();

	void dismiss();

	void addSetting(FormButton button);

	void setSelected(int index);

	ItemListScreen getForm();

	void clearItems();
}
