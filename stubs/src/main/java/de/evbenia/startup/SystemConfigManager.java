// Stand-in for the host framework's class of this name.
package de.evbenia.startup;

/** System settings, read from Java system properties on each call; false when unset. */
public class SystemConfigManager {

	private static final SystemConfigManager DEFAULT = new SystemConfigManager();

	public static SystemConfigManager getDefault() {
		return DEFAULT;
	}

	public boolean showPersonalViews() {
		return Boolean.getBoolean("evbenia.showPersonalViews");
	}

	public boolean canIgnoreUserAdmin() {
		return Boolean.getBoolean("evbenia.canIgnoreUserAdmin");
	}

	public boolean isMultiSession() {
		return Boolean.getBoolean("evbenia.multiSession");
	}
}
