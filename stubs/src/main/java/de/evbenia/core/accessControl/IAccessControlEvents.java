// Stand-in for the host framework's IAccessControlEvents: the access-control event kinds.
package de.evbenia.core.accessControl;

import de.evbenia.core.notification.EventType;

public interface IAccessControlEvents {

	EventType ABOUT_TO_SHOW_ELEMENT = new EventType();
	EventType ABOUT_TO_SHOW_DATA_RECORDS = new EventType();
	EventType ABOUT_TO_CREATE_ELEMENT = new EventType();
	EventType ABOUT_TO_DELETE_ELEMENT = new EventType();
	EventType CURRENTUSERMGR_STARTED = new EventType();
	EventType USER_ROLE_CHANGED = new EventType();
	EventType LOGIN_MODE_CHANGED = new EventType();
	EventType ROLE_DATA_CHANGED = new EventType();
	EventType CHECK_NOT_ADMIN = new EventType();
	EventType CHECK_CAN_BE_ADMIN = new EventType();
	EventType CHECK_NOT_IMPORT_MANAGER = new EventType();
	EventType CHECK_NOT_RESTRICTED_USER = new EventType();
	EventType CHECK_FOR_MULTIPLE_USERS = new EventType();
}
