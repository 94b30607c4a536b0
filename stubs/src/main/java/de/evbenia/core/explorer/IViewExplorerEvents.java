// Stand-in for the host framework's IViewExplorerEvents: the view explorer's event kinds.
package de.evbenia.core.explorer;

import de.evbenia.core.notification.EventType;

public interface IViewExplorerEvents {

	EventType CONFIG_CREATED = new EventType();
	EventType CONFIG_CREATE_UNDONE = new EventType();
	EventType CONFIG_DELETED = new EventType();
	EventType CONFIG_DELETE_UNDONE = new EventType();
	EventType MODIFIED = new EventType();
	EventType UPDATED = new EventType();
	EventType EXCHANGED = new EventType();
	EventType ABOUT_TO_SHOW_VIEW = new EventType();
	EventType ABOUT_TO_EDIT_VIEW = new EventType();
	EventType ABOUT_TO_DELETE_VIEW = new EventType();
	EventType CHECK_ALL_PERSONAL_VIEW = new EventType();
	EventType CHECK_PERSONAL_VIEW = new EventType();
	EventType GET_PERSONAL_USER_ID = new EventType();
}
