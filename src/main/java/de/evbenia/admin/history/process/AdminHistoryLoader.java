/*
 * Rebuilds the administration history from the stored history file once all other data has loaded.
 * Each block is a modifier (user ID and time), a record count, and records that are each prefixed
 * by a type byte that selects a registered IAdminHistoryLoader. After the end of the stream, rule
 * records are matched to their protected units. Records whose unit cannot be found and that have
 * no deleted-element name are dropped and logged, and finalDirty is set so the saver rewrites the
 * file. Listeners are notified of DATA_HISTORY_CHANGED whether or not reading succeeded.
 */
package de.evbenia.admin.history.process;

import de.evbenia.admin.I18NKeys;
import de.evbenia.admin.access.entities.AccessRule;
import de.evbenia.core.accessControl.IAdminHistoryDataRecord;
import de.evbenia.core.accessControl.IAdminHistoryLoader;
import de.evbenia.core.accessControl.IProtectedHistoryDataRecord;
import de.evbenia.core.accessControl.ModifierRecord;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.history.MMHistoryDataRecord;
import de.evbenia.persistence.changeRecords.IChangeItem;
import de.evbenia.persistence.repository.IDataLoader;
import de.evbenia.persistence.repository.RepositoryPersistor;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdminHistoryLoader implements IDataLoader {
	private RepositoryPersistor pers;
	private AdminHistoryManager mgr;

	
	public  AdminHistoryLoader (AdminHistoryManager mgr) {
		this.mgr = mgr;
	}
	
	@Override
	public void setRepositoryPersistor (RepositoryPersistor pers) {
		this.pers = pers;
	}

	@Override
	public double getPriorityLevel() {
		return 20.0;
	}

	@Override
	public II18nMsg getLoadDescription() {
		return I18NKeys.histLoadTask;
	}

	@Override
	public void dispose() {
		// Removes the listener that loadData registered.
		Notifier.removeListener(ALL_DATA_LOADED);
	}

	private void readAdminHistoryFile() {		
		try {
			Map<Integer,IAdminHistoryLoader> loaderMap = new HashMap<Integer,IAdminHistoryLoader>();
			// Loaders are keyed by the type byte they handle; if two report the same type, the
			// later one wins.
			for (IDataLoader idl: pers.getAllLoaders(IAdminHistoryLoader.class)) loaderMap.put(((IAdminHistoryLoader)idl).getAdminHistoryRecordType(), (IAdminHistoryLoader)idl);
			
			long date = pers.zip.getModificationDate("adminChanges.history");
			long start = 1447023600000L;
			long end = 1449183600000L;
			// The flags depend only on the file's modification time lying inside fixed ranges, and
			// they are set before any record is decoded.
			if (start < date && date < end) AdminDataRecord.bugfix = true;
			end = 1446159600000L;
			if (date < end) MMHistoryDataRecord.bugfix = true;

			// Maps (rule type << 16) + rule key to the name of an element that was deleted, taken
			// from protected records.
			Map<Integer, String> deleted = new HashMap<Integer, String>();
			DataInputStream in = new DataInputStream(pers.getAdminHistory());
			ModifierRecord record;
			try {
				// The loop ends only through EOFException; there is no block count, so the stream
				// is read until it runs out.
				for (;;) {
					record = new ModifierRecord(in.readUTF(), in.readLong());
					List<IAdminHistoryDataRecord> list = null;
					int size = in.readInt();
					for (int i=0;i<size;i++) {
						byte type = in.readByte();
						IAdminHistoryLoader hl = loaderMap.get(new Integer(type));
						// An unknown type ends reading, and the exception is logged by the outer
						// handler.
						if (hl == null) throw new IOException("no loader found for history type: " + type);
						IAdminHistoryDataRecord data = hl.loadHistoryRecord(in);
						if (data != null) {
							if (data instanceof IProtectedHistoryDataRecord) {
								IProtectedHistoryDataRecord data1 = (IProtectedHistoryDataRecord)data;
								if (data1.wasDeleted()) deleted.putAll(data1.getDeletedCandidates());
							}
							// The modifier's list is fetched only for the first non-null record,
							// so a block whose records all load as null leaves timeSorted
							// untouched.
							if (list == null) list = mgr.timeSorted.getList(record);
							list.add(data);
						}
					}
				}
			} catch (final EOFException eof) {
				for (IAdminHistoryDataRecord rec: mgr.timeSorted.getAllElements()) {
					if (rec instanceof AdminDataRecord) {
						AdminDataRecord adr = (AdminDataRecord)rec;
						if (adr.rule != null) {
							mgr.assignProtectedUnit(adr.rule);
							if (adr.rule.unit == null) {
								// For example, rule type 2 with key 5 gives the lookup key 131077.
								Integer key = new Integer((adr.rule.type << 16) + adr.rule.key);
								// if an element of unit was deleted, exchange content of unit field
								// with real unit name
								String candidate = deleted.get(key);
								if (candidate != null) {
									adr.elementName = candidate;
									continue;
								}
								
								String desc = "unknown desc";
								switch(adr.rule.type) {
								case AccessRule.TABLEDESC: desc = "ViewDesc(" + adr.rule.key + ")"; break;
								case AccessRule.TYPE: desc = "Table(" + adr.rule.key + ")"; break;
								// A property key holds the type ID above bit 8 and the property
								// index in the low byte: 0x0305 means type 3, property 5.
								case AccessRule.PROPERTY: int id = adr.rule.key >> 8;
										TypeDefinition td = mgr.getType(id);
										desc = (td != null ? td.getName() : "unknownType(" + id + ")") + ".unknown property(" + (adr.rule.key & 0xFF) + ")";
								}
								ModifierRecord k = mgr.timeSorted.getContainingListKey(adr);
								List<IAdminHistoryDataRecord> list = mgr.timeSorted.get(k);
								list.remove(adr);
								// Removes the modifier entry once it holds no records, so no empty
								// block is saved.
								if (list.isEmpty()) mgr.timeSorted.remove(k);
								Logger.logInternalError(this, k + ": " + adr + ": Unit missing:" + desc, null);
								// Makes the saver rewrite the file without the dropped records.
								mgr.finalDirty = true;
							}
						}
					}
				}
			} finally {
				in.close();
			}
		} catch (final FileNotFoundException fnfe) {
		} catch (final Exception e) {	
			Logger.logInternalError(this, "Cannot read history file.", e);
		}
		
		Notifier.notify(AdminHistoryManager.DATA_HISTORY_CHANGED);
	}

	@Override
	public void loadData() {
		// Reading is deferred until ALL_DATA_LOADED fires, so that units and types can already be
		// resolved.
		Notifier.addListener(new Listener(this, ALL_DATA_LOADED, 6) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				readAdminHistoryFile();	
			}
		});
	}

	@Override
	public void initializeData() {		
	}

	@Override
	public II18nMsg getInitDescription() {
		return I18NKeys.histInitTask;
	}

	@Override
	public IChangeItem readChangeRecordEntry(byte version, DataInputStream in) {
		return null;
	}

	@Override
	public boolean applyChangeItem(IChangeItem changeItem, long time) {
		return false;
	}

	@Override
	public void finalizeChangeRecordReading() {
	}
}
