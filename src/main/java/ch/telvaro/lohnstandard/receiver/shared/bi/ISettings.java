package ch.telvaro.lohnstandard.receiver.shared.bi;

/**
 * Settings stored in the database.
 */
public interface ISettings {
	/**
	 * @return the value, an empty string for a key without one
	 */
	String findSetting(String key);

	void saveSetting(String key, String value);
}
