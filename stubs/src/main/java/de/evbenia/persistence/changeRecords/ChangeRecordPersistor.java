// Stand-in for the host framework's class of this name.
package de.evbenia.persistence.changeRecords;

import java.util.ArrayList;
import java.util.List;

/** Tells its listeners of each change record that the repository saves. */
public class ChangeRecordPersistor {

	public interface ICRListener {

		void addChanges(ChangeRecord record);
	}

	private final List<ICRListener> listeners = new ArrayList<ICRListener>();

	public void registerCRListener(ICRListener listener) {
		listeners.add(listener);
	}

	/** Hands the record to every listener (called by RepositoryPersistor.saveData). */
	public void notifyListeners(ChangeRecord record) {
		for (ICRListener listener : listeners)
			listener.addChanges(record);
	}
}
