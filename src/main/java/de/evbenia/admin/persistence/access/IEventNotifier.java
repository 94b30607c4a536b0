/*
 * Declares listener registration and firing keyed by integer event ids, including removal by id
 * and source, and a check of whether an event id has fired.
 */
package de.evbenia.admin.persistence.access;

import de.evbenia.core.notification.Event;
import de.evbenia.core.notification.Listener;

public interface IEventNotifier {
	
	public Event addListener(Listener listener); 
	
	public void addAndRunListener(Listener listener);

	public void removeListener(int eventId, Object source);

	public void removeListener(Listener listener);

	public void notifyListeners(int eventId);
	
	public void notifyListeners(int eventId, Event event);
	
	public boolean wasFired(int eventId);
	
}
