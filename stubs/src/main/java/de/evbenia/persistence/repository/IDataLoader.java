// Stand-in for the host framework's class of this name.
package de.evbenia.persistence.repository;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.notification.EventType;
import de.evbenia.persistence.changeRecords.ApplyChangeRecordException;
import de.evbenia.persistence.changeRecords.IChangeItem;

import java.io.DataInputStream;
import java.io.IOException;

public interface IDataLoader {

	EventType ALL_DATA_LOADED = new EventType();

	void setRepositoryPersistor(RepositoryPersistor pers);

	double getPriorityLevel();

	II18nMsg getLoadDescription();

	II18nMsg getInitDescription();

	void loadData() throws IOException;

	void initializeData();

	IChangeItem readChangeRecordEntry(byte type, DataInputStream in);

	boolean applyChangeItem(IChangeItem item, long lastModified) throws ApplyChangeRecordException;

	void finalizeChangeRecordReading();

	void dispose();
}
