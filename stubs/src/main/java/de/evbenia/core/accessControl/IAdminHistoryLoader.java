// Stand-in for the host framework's IAdminHistoryLoader: reads the history records of one type.
package de.evbenia.core.accessControl;

import java.io.DataInputStream;
import java.io.IOException;

public interface IAdminHistoryLoader {

	int getAdminHistoryRecordType();

	IAdminHistoryDataRecord loadHistoryRecord(DataInputStream in) throws IOException;
}
