// Stand-in for the host framework's class of this name.
package de.evbenia.environment;

/** The one Environment that tests share, on a temporary workspace. */
public final class TestEnvironment {

	private static Environment instance;

	private TestEnvironment() {
	}

	public static synchronized Environment getInstance() {
		if (instance == null) {
			// lets a test act as any user (see SystemConfigManager.canIgnoreUserAdmin)
			System.setProperty("evbenia.canIgnoreUserAdmin", "true");
			instance = new Environment();
		}
		return instance;
	}
}
