// Stand-in for the host framework's class of this name.
package de.evbenia.startup;

import de.evbenia.core.logging.I18NMessages;

public class StartUpManager {

	private static final StartUpManager DEFAULT = new StartUpManager();

	public static StartUpManager getDefault() {
		return DEFAULT;
	}

	/** Prints why the start cannot go on and ends the program with status 1. */
	public void emergencyExit(Exception e) {
		NoSuccessfulInitException nsie = e instanceof NoSuccessfulInitException ? (NoSuccessfulInitException) e : null;
		if (nsie != null && nsie.getMsg() == null)
			System.err.println("login cancelled");
		else if (nsie != null && nsie.isShow())
			System.err.println(I18NMessages.getMessage(nsie.getMsg()));
		else
			e.printStackTrace();
		System.exit(1);
	}
}
