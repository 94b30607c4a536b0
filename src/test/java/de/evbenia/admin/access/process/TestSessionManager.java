/*
 * Checks that SessionManager can create a session for the current user and write it to a session
 * file without throwing, after the persistor, access manager, current-user manager and session
 * manager are registered and then initialized in that order.
 */
package de.evbenia.admin.access.process;

import de.evbenia.admin.access.entities.Session;
import de.evbenia.admin.access.entities.User;
import de.evbenia.environment.Environment;
import de.evbenia.environment.TestEnvironment;
import de.evbenia.persistence.repository.RepositoryPersistor;

import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

public class TestSessionManager {
	
	@Test
	public void testSession() throws IOException {
		
		Environment env = TestEnvironment.getInstance();	
		env.policy.init();
		
		RepositoryPersistor pers = new RepositoryPersistor();
		env.addComponent( pers );
		
		AccessControlManager acm = new AccessControlManager();
		env.addComponent( acm );
		
		CurrentUserManager cum = new CurrentUserManager();
		env.addComponent( cum );		
				
		SessionManager sem = new SessionManager();
		env.addComponent( sem );
		
		pers.initialize(env);
		acm.initialize(env);
		cum.initialize(env);
		sem.initialize(env);
		
		User u1 = acm.getStore().findOrCreateUser("User1");
		u1.name = "test";

		// The current user and adaptedUserId are set by hand instead of through initCurrentUser,
		// both naming User1.
		cum.adaptedUserId	= u1.netId;
		cum.currentUser		= u1;
		
		try {	
            // Session creation uses the current user's net id; an exception from creating or
            // writing the session fails the test.
            Session s = sem.createCurrentSession(cum.currentUser.netId);         								
			sem.writeSessionFile(s);
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail( e.toString()  );
		}	
	}
}
