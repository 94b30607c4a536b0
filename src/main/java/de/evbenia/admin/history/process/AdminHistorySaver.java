/*
 * Writes the whole administration history back to the repository as one byte array, in the layout
 * that AdminHistoryLoader reads. Each modifier key becomes its user ID, its time, a record count
 * and the records, each record preceded by its type byte. Only records whose isPublic is true are
 * written, and a key without any is omitted entirely. Saving happens on every commit and, through
 * saveData, when the manager's finalDirty flag is set.
 */
package de.evbenia.admin.history.process;

import de.evbenia.core.accessControl.IAdminHistoryDataRecord;
import de.evbenia.core.accessControl.ModifierRecord;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.persistence.changeRecords.ChangeRecord;
import de.evbenia.persistence.changeRecords.IChangeItem;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.repository.IDataSaver;
import de.evbenia.persistence.repository.IInterimFileContributor;
import de.evbenia.persistence.repository.RepositoryPersistor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AdminHistorySaver implements IDataSaver, IInterimFileContributor {
	private AdminHistoryManager mgr;
	private RepositoryPersistor pers;
	
	public AdminHistorySaver (AdminHistoryManager mgr) {
		this.mgr = mgr;
	}
	
	@Override
	public void setRepositoryPersistor(RepositoryPersistor pers) {
		this.pers = pers;
	}

	@Override
	public double getPriorityLevel() {
		return 20.0;
	}

	@Override
	public II18nMsg getDescription() {
		return null;
	}

	@Override
	public boolean isDirty() {
		// Always false, so saving is driven by commitChanges and finalDirty rather than by this
		// flag.
		return false;
	}

	@Override
	public boolean isFinalDirty() {
		return mgr.finalDirty;
	}

	@Override
	public void resetFinalDirty() {
	}

	@Override
	public List<Resource> getFilesToCopy() {
		return null;
	}
		
	@Override
	public List<Resource> getFilesToDelete() {
		return null;
	}

	@Override
	public void saveData() {
		// Rewrites the file only after the loader has dropped records.
		if (isFinalDirty()) saveHistory();
	}

	@Override
	public List<IChangeItem> getChangeItems() {
		return null;
	}

	@Override
	public boolean writeChangeItem(IChangeItem item, DataOutputStream out) {
		return false;
	}

	@Override
	public void commitChanges(ChangeRecord changeRecord) {
		// Every committed change record rewrites the full history, not only the new entries.
		saveHistory();
	}
		
	public void saveHistory() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (!mgr.timeSorted.isEmpty()) {
			try {
				DataOutputStream out = new DataOutputStream(bos);
				for (ModifierRecord key: mgr.timeSorted.keyList()) {
					// Each key is buffered separately, so that its header is written only when at
					// least one public record exists.
					ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
					DataOutputStream out2 = new DataOutputStream(bos2);
					List<IAdminHistoryDataRecord> list = mgr.timeSorted.get(key);
					List<IAdminHistoryDataRecord> toWrite = new ArrayList<IAdminHistoryDataRecord>();
					if (!list.isEmpty()) {
						for (IAdminHistoryDataRecord record: list) if (record.isPublic()) toWrite.add(record);
						if (!toWrite.isEmpty()) {
							// The count must precede the records, because the loader reads exactly
							// this many type-byte and record pairs.
							out2.writeInt(toWrite.size());
							for (IAdminHistoryDataRecord record: toWrite) {
								out2.writeByte(record.getType());
								record.marshal(out2);
							}
						}
					}
					if (!toWrite.isEmpty()) {
						out.writeUTF(key.userID);
						out.writeLong(key.time);
						out.write(bos2.toByteArray());
					}
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		// An empty history stores an empty byte array, which the loader reads as an immediate end
		// of stream.
		pers.setAdminHistory(bos.toByteArray());
	}
}
