// Stand-in for the host framework's class of this name.
package de.evbenia.persistence.changeRecords;

public interface IChangeItem {

	byte getType();
}
