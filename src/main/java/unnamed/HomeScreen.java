/*
 * Contract for the home screen host: home page, loading state, login notice and buttons.
 */
package unnamed;

import Main.MORANGE;

public interface HomeScreen extends BaseHost {
	
	public static final String HOME_URL =
		MORANGE.instance.getPropertyOrDefault("HOME_URL", "mohomepage:ShowHome?embedImages=0");

	void showHome();

	void stopLoading();

	void onLoggedIn();

	void startLoading();

	void addButton(FormButton button);

	void removeButton(int id);

	ItemListScreen getForm();

	void showHomePage();
}
