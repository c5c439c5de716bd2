package unnamed;

public interface SettingsStore {
	void storeValue(String subject, String value);
	boolean hasValue(String subject);
}
