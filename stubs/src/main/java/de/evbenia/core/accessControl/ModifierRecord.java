// Stand-in for the host framework's ModifierRecord: who changed something, and when.
package de.evbenia.core.accessControl;

import java.util.Date;

public class ModifierRecord implements Comparable<ModifierRecord> {

	public final String userID;

	public final long time;

	public ModifierRecord(String userID, long time) {
		this.userID = userID;
		this.time = time;
	}

	@Override
	public int compareTo(ModifierRecord o) {
		int c = Long.compare(time, o.time);
		return c != 0 ? c : userID.compareTo(o.userID);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ModifierRecord && compareTo((ModifierRecord) obj) == 0;
	}

	@Override
	public int hashCode() {
		return userID.hashCode() + (int) time;
	}

	@Override
	public String toString() {
		return userID + " " + new Date(time);
	}
}
