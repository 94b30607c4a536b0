// Stand-in for the host framework's UserNameHelper.
package de.evbenia.core.accessControl;

public class UserNameHelper {

	/** @return the operating system's login name */
	public static String getUserName() {
		return System.getProperty("user.name");
	}
}
