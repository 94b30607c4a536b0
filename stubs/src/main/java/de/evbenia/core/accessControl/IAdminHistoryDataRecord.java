// Stand-in for the host framework's IAdminHistoryDataRecord: one entry of the administration history.
package de.evbenia.core.accessControl;

import java.io.DataOutputStream;
import java.io.IOException;

public interface IAdminHistoryDataRecord {

	void marshal(DataOutputStream out) throws IOException;

	int getType();

	boolean isPublic();
}
