// Stand-in for the host framework's MMHistoryDataRecord: plain, only its bugfix flag.
package de.evbenia.model.metamodel.history;

public class MMHistoryDataRecord {

	public static boolean bugfix;
}
