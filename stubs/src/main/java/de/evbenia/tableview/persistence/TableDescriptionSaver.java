// Stand-in for the host framework's TableDescriptionSaver: plain; no view files are kept here, so it has no change items.
package de.evbenia.tableview.persistence;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.persistence.changeRecords.ChangeRecord;
import de.evbenia.persistence.changeRecords.IChangeItem;
import de.evbenia.persistence.repository.IDataSaver;
import de.evbenia.persistence.repository.RepositoryPersistor;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

public class TableDescriptionSaver implements IDataSaver {

	@Override
	public void setRepositoryPersistor(RepositoryPersistor pers) {
	}

	@Override
	public double getPriorityLevel() {
		return 5;
	}

	@Override
	public II18nMsg getDescription() {
		return null;
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isFinalDirty() {
		return false;
	}

	@Override
	public void resetFinalDirty() {
	}

	@Override
	public List<IChangeItem> getChangeItems() {
		return new ArrayList<IChangeItem>();
	}

	@Override
	public boolean writeChangeItem(IChangeItem item, DataOutputStream out) {
		return false;
	}

	@Override
	public void commitChanges(ChangeRecord record) {
	}

	@Override
	public void saveData() {
	}
}
