// Stand-in for the host framework's UndoService: plain, it only keeps the dontSave flag.
package de.evbenia.core.undo;

public class UndoService {

	private static final UndoService instance = new UndoService();

	public boolean dontSave;

	public static UndoService getDefault() {
		return instance;
	}
}
