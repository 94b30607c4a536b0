// Stand-in for the host framework's TableDescriptionsLoader: plain, only its event kind.
package de.evbenia.tableview.persistence;

import de.evbenia.core.notification.EventType;

public class TableDescriptionsLoader {

	/** Notified with the TableDescriptionsManager as data once the views are loaded. */
	public static final EventType SECTIONFILE_LOADED = new EventType();
}
