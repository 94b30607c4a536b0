package de.evbenia.admin.access.process;

import de.evbenia.admin.access.entities.Credentials;

/**
 * The CurrentUserManager may call a user interface that provides Credentials for further check of
 * user rights.
 *
 */
public interface ICredentialsProviderUI {


	/**
	 * Retrieve credentials
	 * 
	 * @param caller the current user manager
	 * @return Credentials
	 */
	Credentials getCredentials(CurrentUserManager caller);


}
