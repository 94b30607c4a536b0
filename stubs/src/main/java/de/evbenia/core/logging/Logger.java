// Stand-in for the host framework's Logger: writes messages and errors to standard error.
package de.evbenia.core.logging;

public class Logger {

	public static final String VERSION = "1.0";

	public static void logInternalError(Object source, String text, Throwable t) {
		System.err.println("Internal error in " + source + ": " + text);
		if (t != null)
			t.printStackTrace();
	}

	public static void showError(Object source, II18nMsg msg, Throwable t) {
		logInternalError(source, I18NMessages.getMessage(msg), t);
	}

	public static void showMessage(II18nMsg msg) {
		System.err.println(I18NMessages.getMessage(msg));
	}

	public static void logMessage(Message m) {
		showMessage(m.cover);
		for (II18nMsg info : m.infos)
			System.err.println("  " + I18NMessages.getMessage(info));
	}
}
