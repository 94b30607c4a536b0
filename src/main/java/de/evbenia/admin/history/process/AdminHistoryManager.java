/*
 * Holds the administration history in memory and links it to persistence. initialize registers a
 * loader, a saver and a change-record listener with the RepositoryPersistor. The loader and the
 * saver both work on the shared timeSorted map. Each committed change record adds the data records
 * of its admin change items under a new modifier key and saves the whole history at once. Rule
 * units and user types are resolved through the AccessControlManager and the MetaModelManager.
 */
package de.evbenia.admin.history.process;

import de.evbenia.admin.access.entities.AccessRule;
import de.evbenia.admin.access.process.AccessControlManager;
import de.evbenia.core.accessControl.IAdminChangeItem;
import de.evbenia.core.accessControl.IAdminHistoryDataRecord;
import de.evbenia.core.accessControl.ModifierRecord;
import de.evbenia.core.notification.EventType;
import de.evbenia.core.utils.SortedMapOfLists;
import de.evbenia.environment.Environment;
import de.evbenia.environment.IApplicationComponent;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.persistence.changeRecords.ChangeRecord;
import de.evbenia.persistence.changeRecords.ChangeRecordPersistor;
import de.evbenia.persistence.changeRecords.IChangeItem;
import de.evbenia.persistence.repository.RepositoryPersistor;

import java.util.ArrayList;
import java.util.List;

public class AdminHistoryManager implements IApplicationComponent, ChangeRecordPersistor.ICRListener {
	public static final EventType DATA_HISTORY_CHANGED = new EventType();
	
	private AdminHistorySaver saver;
	private AccessControlManager acm;

	/**
	 * Each user ID and time pair maps to the records made in that change; the loader, the saver
	 * and addChangeList all share this map.
	 */
	public final SortedMapOfLists<ModifierRecord, IAdminHistoryDataRecord> timeSorted =
			new SortedMapOfLists<ModifierRecord, IAdminHistoryDataRecord>();
	/**
	 * Set by the loader after dropping unresolved records; the saver's saveData rewrites the
	 * history while it is true.
	 */
	public boolean finalDirty;
	
	@Override
	public String getId() {
		return this.getClass().getSimpleName();
	}
	
	@Override
	public double getPriorityLevel() {
		return 20.0;
	}
	
	@Override
	public void initialize(Environment env) {
		RepositoryPersistor pers = (RepositoryPersistor)env.getComponent("RepositoryPersistor");
		acm = (AccessControlManager)env.getComponent("AccessControlManager");
		// Without a RepositoryPersistor nothing is registered, and no saver is created.
		if (pers != null) {
			pers.registerDataLoader(new AdminHistoryLoader(this));
			saver = new AdminHistorySaver(this);
			pers.registerDataSaver(saver);
			pers.cPers.registerCRListener(this);
		}
	}
	
	@Override
	public void start() throws Exception {	
	}
	
	@Override
	public void dispose() {
	}

	@Override
	public void addChanges(ChangeRecord changeRecord) {
		List<IAdminHistoryDataRecord> list = new ArrayList<IAdminHistoryDataRecord>();
		// Only items that implement IAdminChangeItem contribute; other entries of the change
		// record are ignored.
		for (IChangeItem item: changeRecord.getEntries())
			if (item instanceof IAdminChangeItem) list.addAll(((IAdminChangeItem)item).getDataRecords());
		addChangeList(list, changeRecord.userId, changeRecord.date);
	}
	
	/**
	 * Adds the given records to the administration history under the given user and date
	 * and saves the history.
	 */
	private void addChangeList(List<IAdminHistoryDataRecord> list, String userId, long date) {
		// An empty list creates no modifier entry and triggers no save.
		if (!list.isEmpty()) {
			ModifierRecord record = new ModifierRecord(userId, date);
			timeSorted.getList(record).addAll(list);

			saveHistory();
		}
	}

	public void saveHistory() {
		saver.saveHistory();
	}
	
	public void assignProtectedUnit (AccessRule rule) {
		acm.assignProtectedUnit(rule);
	}

	/**
	 * Looks up the MetaModelManager through the access control manager's environment on every
	 * call.
	 */
	public TypeDefinition getType (int id) {
		MetaModelManager mmm = (MetaModelManager)acm.env.getComponent("MetaModelManager");
		return mmm.getUserType(id);
	}
}
