// Stand-in for the host framework's class of this name.
package de.evbenia.persistence.repository;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.persistence.changeRecords.ChangeRecord;
import de.evbenia.persistence.changeRecords.IChangeItem;

import java.io.DataOutputStream;
import java.util.List;

public interface IDataSaver {

	void setRepositoryPersistor(RepositoryPersistor pers);

	double getPriorityLevel();

	II18nMsg getDescription();

	boolean isDirty();

	boolean isFinalDirty();

	void resetFinalDirty();

	/** The items of this save; may be null. */
	List<IChangeItem> getChangeItems();

	boolean writeChangeItem(IChangeItem item, DataOutputStream out);

	void commitChanges(ChangeRecord record);

	void saveData();
}
