// Stand-in for the host framework's IAdminChangeItem: a change item that carries history records.
package de.evbenia.core.accessControl;

import java.util.List;

public interface IAdminChangeItem {

	List<IAdminHistoryDataRecord> getDataRecords();
}
