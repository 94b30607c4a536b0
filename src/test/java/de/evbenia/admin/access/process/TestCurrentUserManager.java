/*
 * Tests CurrentUserManager together with AccessControlManager. The current user is taken from
 * env.policy.userId, a role is chosen, and getCurrentAccessRules merges the rules of all groups of
 * that role into a map keyed by rule key. The persistor, access manager and current-user manager
 * are registered, then initialized in that order, and only after that is the fixture built. Unlike
 * the fixture in TestAccessControlManager, User1 gets no admin role, so its roles are just Role1
 * and Role2.
 */
package de.evbenia.admin.access.process;

import de.evbenia.admin.access.entities.AccessControlDataStore;
import de.evbenia.admin.access.entities.AccessGroup;
import de.evbenia.admin.access.entities.AccessRule;
import de.evbenia.admin.access.entities.Role;
import de.evbenia.admin.access.entities.User;
import de.evbenia.environment.Environment;
import de.evbenia.environment.TestEnvironment;
import de.evbenia.persistence.repository.RepositoryPersistor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class TestCurrentUserManager {
	
	@Test
	public void testCurrentUserManager() throws Exception {
		
		
		Environment env = TestEnvironment.getInstance();
		env.policy.init();
		
		RepositoryPersistor pers = new RepositoryPersistor();
		env.addComponent( pers );
		
		AccessControlManager acm = new AccessControlManager();
		env.addComponent( acm );
		
		
		CurrentUserManager.singleton= null;
		CurrentUserManager cum = new CurrentUserManager();
		env.addComponent( cum );
		
		pers.initialize(env);
		acm.initialize(env);
		cum.initialize(env);
		
		buildUsersWithPrivileges(acm.getStore());
		
		// Taken before initCurrentUser so the next assertion shows the stored user is reused
		// rather than replaced.
		User u1 = acm.getStore().getUsers().get(0);
		
		
		env.policy.userId = "User1";
		cum.initCurrentUser();
		Assert.assertEquals(u1, acm.getStore().getUsers().get(0));
		
		Assert.assertEquals("testName", cum.currentUser.name);
		Assert.assertEquals(2, cum.currentUser.roles.size());
		Assert.assertTrue( cum.currentUser == acm.getStore().getUsers().get(0) );
		
		
		cum.setCurrentRole(cum.currentUser.roles.get(0));
		Assert.assertEquals("Role1", cum.currentRole.name );
		
		// Role1's groups give Generic (keys 1, 2) plus second (key 2), three rules in all, but key
		// 2 appears twice and the map holds one entry per key, so its size is 2.
		Map<Object, AccessRule> rls = acm.getCurrentAccessRules();
		Assert.assertEquals(2, rls.size());
		
		Assert.assertEquals("Rule: Type delete for 1(1)" 		, rls.get(1).toString() );
		Assert.assertEquals("Rule: Property noRead for 2(2)" 	, rls.get(2).toString() );
		
		cum.setCurrentRole(cum.currentUser.roles.get(1));
		Assert.assertEquals("Role2", cum.currentRole.name );
		
		rls = acm.getCurrentAccessRules();
		Assert.assertEquals(2, rls.size());
		Assert.assertEquals("Rule: Property readWrite for 3(3)"			, rls.get(3).toString() );
		Assert.assertEquals("Rule: View description readOnly for 4(4)"	, rls.get(4).toString() );
		
		// Assigning currentUser directly switches user without going through initCurrentUser.
		cum.currentUser = acm.getStore().getUsers().get(1);		
		Assert.assertEquals("Name2", cum.currentUser.name);
		
		cum.setCurrentRole(cum.currentUser.roles.get(0));
		Assert.assertEquals("Role3", cum.currentRole.name );
		
		// Role3 joins Generic (keys 1, 2) and third (keys 3, 4), so all four keys appear.
		rls = acm.getCurrentAccessRules();
		Assert.assertEquals(4, rls.size());
		
		Assert.assertEquals("Rule: Type delete for 1(1)" , rls.get(1).toString() );
		Assert.assertEquals("Rule: Property noRead for 2(2)" , rls.get(2).toString() );
		Assert.assertEquals("Rule: Property readWrite for 3(3)" , rls.get(3).toString() );
		Assert.assertEquals("Rule: View description readOnly for 4(4)" , rls.get(4).toString() );
		
		Assert.assertEquals(false, "guest".equals(cum.currentUser.netId) );;

		// The current role is still Role3 after the user gains the admin role, and isAdminRole is
		// expected to stay false.
		acm.getStore().relateUserAndRole(acm.getAdminRole(), cum.currentUser);
		Assert.assertEquals(false, cum.isAdminRole() );

		// An unknown id is expected to yield a guest with no roles and no password.
		cum.currentUser = acm.initCurrentUser("xxx");
		Assert.assertEquals("guest", cum.currentUser.netId);
		Assert.assertEquals(0, cum.currentUser.roles.size());
		Assert.assertNull(cum.currentUser.password);
		
		// Users are listed in creation order, so index 2 is User3, whose password bytes turn back
		// into "test".
		cum.currentUser = acm.getStore().getUsers().get(2);		
		Assert.assertEquals("User3", cum.currentUser.netId);
		String pw = new String(cum.currentUser.password);
		Assert.assertEquals("test", pw);
		
	}
	
	/**
	 * Same groups, rules and role links as the fixture in TestAccessControlManager, except that
	 * User1 receives no admin role.
	 */
	private static List<AccessRule> buildUsersWithPrivileges(AccessControlDataStore store) {
		
		List<AccessRule> rules = new ArrayList<AccessRule>();
		
		AccessRule ar = getRule("1", 1,2,4);
		AccessRule ar1 = getRule("2", 2,3,1);
		AccessRule ar2 = getRule("3", 3,3,3);
		AccessRule ar3 = getRule("4", 4,1,2);
		
		rules.add(ar);
		rules.add(ar1);
		rules.add(ar2);
		rules.add(ar3);
		
		AccessGroup g1 = new AccessGroup();
		g1.name = "Generic";
		store.add(g1);
		
		AccessGroup g2 = new AccessGroup();
		g2.name = "second";
		store.add(g2);
		
		AccessGroup g3 = new AccessGroup();
		g3.name = "third";
		store.add(g3);
		
		g1.rules.add(ar);
		g1.rules.add(ar1);
		
		g2.rules.add(ar1);
		
		g3.rules.add(ar2);
		g3.rules.add(ar3);
		
		Role r1 = new Role();
		r1.name = "Role1";
		store.add(r1);
		
		Role r2 = new Role();
		r2.name = "Role2";
		store.add(r2);
		
		Role r3 = new Role();
		r3.name = "Role3";
		store.add(r3);
		
		User u1 = store.findOrCreateUser("User1");
		User u2 = store.findOrCreateUser("User2");
		User u3 = store.findOrCreateUser("User3");
		
		u1.name = "testName";
		u2.name = "Name2";
		u3.password = "test".getBytes();
		
		store.relateRoleAndGroup(r1, g1);
		store.relateRoleAndGroup(r1, g2);
		
		store.relateRoleAndGroup(r2, g3);
		
		store.relateRoleAndGroup(r3, g1);
		store.relateRoleAndGroup(r3, g3);
		
		store.relateUserAndRole(r1, u1);
		store.relateUserAndRole(r2, u1);
		
		store.relateUserAndRole(r3, u2);
		
	
		return rules;
	}
	
	/**
	 * Only key, type and privilege are set, with unit copied from the key.
	 */
	private static AccessRule getRule(String counter, int key, int type, int privilege) {
		AccessRule ar = new AccessRule();
		ar.type = type;
		ar.key = key;
		ar.privilege = privilege;
		ar.unit = key;
		
		return ar;
	}
}
