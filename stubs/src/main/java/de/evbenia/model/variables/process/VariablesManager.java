// Stand-in for the host framework's VariablesManager: plain, only its event kind.
package de.evbenia.model.variables.process;

import de.evbenia.core.notification.EventType;

public class VariablesManager {

	public static final EventType ABOUT_TO_EDIT = new EventType();
}
