// Stand-in for the host framework's UndoManager: plain, it only holds the objects with pending transactions.
package de.evbenia.core.undo;

import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Notifier;

import java.util.ArrayList;
import java.util.List;

public class UndoManager {

	public final EventType UNDO_LIST_CHANGED = new EventType();

	private final List<Object> transactions = new ArrayList<Object>();

	public void addTransactionFor(Object obj) {
		transactions.add(obj);
		Notifier.notify(UNDO_LIST_CHANGED, this);
	}

	public void removeTransactionFor(Object obj) {
		transactions.remove(obj);
		Notifier.notify(UNDO_LIST_CHANGED, this);
	}

	public boolean hasUndoTransactions() {
		return !transactions.isEmpty();
	}

	public void clearUndoList() {
		transactions.clear();
		Notifier.notify(UNDO_LIST_CHANGED, this);
	}
}
