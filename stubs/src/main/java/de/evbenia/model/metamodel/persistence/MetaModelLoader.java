// Stand-in for the host framework's MetaModelLoader: plain, only its event kind.
package de.evbenia.model.metamodel.persistence;

import de.evbenia.core.notification.EventType;

public class MetaModelLoader {

	/** Notified with the loaded MetaModel as data. */
	public static final EventType MM_DATA_LOADED = new EventType();
}
