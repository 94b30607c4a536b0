// Stand-in for the host framework's IProtectedHistoryDataRecord: a history entry naming deleted elements.
package de.evbenia.core.accessControl;

import java.util.Map;

public interface IProtectedHistoryDataRecord extends IAdminHistoryDataRecord {

	boolean wasDeleted();

	Map<Integer, String> getDeletedCandidates();
}
