// Stand-in for the host framework's class of this name.
package de.evbenia.persistence.changeRecords;

import java.util.List;

/** The change items of one save, with who saved them and when. */
public class ChangeRecord {

	public String userId;
	public long date;

	private final List<IChangeItem> entries;

	public ChangeRecord(String userId, long date, List<IChangeItem> entries) {
		this.userId = userId;
		this.date = date;
		this.entries = entries;
	}

	public List<IChangeItem> getEntries() {
		return entries;
	}
}
