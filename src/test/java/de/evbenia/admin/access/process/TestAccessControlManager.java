/*
 * JUnit tests of AccessControlManager and its AccessControlDataStore: user lookup and creation,
 * display strings, current-user setup, role, group and user links, and filtering of element ids by
 * the rules of the current role. Most tests create a fresh manager and work on its store directly.
 * testFilter instead registers the manager and CurrentUserManager in the TestEnvironment and
 * initializes them. buildUsersWithPrivileges then adds a MetaModelManager and a ModelKernelManager
 * and builds fixed groups, rules, roles and users. In that fixture User1's roles are, in order,
 * the admin role, Role1 and Role2, so role indexes 0, 1 and 2 select them.
 */
package de.evbenia.admin.access.process;

import de.evbenia.admin.access.entities.AccessControlDataStore;
import de.evbenia.admin.access.entities.AccessGroup;
import de.evbenia.admin.access.entities.AccessRule;
import de.evbenia.admin.access.entities.Role;
import de.evbenia.admin.access.entities.User;
import de.evbenia.environment.Environment;
import de.evbenia.environment.TestEnvironment;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class TestAccessControlManager {
	

	@Test
	public void testFindOrCreateUser() {
		
		// A new manager per test means the only users in its store are the ones this test adds.
		AccessControlDataStore store = new AccessControlManager().getStore();
		
		User user = new User();
		user.netId = "User1";
		store.add(user);
		
		// For a known net id findOrCreateUser must return the stored instance; for an unknown one
		// it returns a new user carrying that id.
		Assert.assertEquals(user, store.findOrCreateUser("User1"));
		
		User user2 = store.findOrCreateUser("User2");
		
		Assert.assertEquals("User2", user2.netId);
		
	}
	
	@Test
	public void testGetUser() {
		
		AccessControlDataStore store = new AccessControlManager().getStore();
		
		User user1 = new User();
		user1.netId = "User1";
		store.add(user1);
		
		User user2 = new User();
		user2.netId = "User2";
		store.add(user2);
		
		Assert.assertEquals(user1, store.getUser("User1"));
		Assert.assertEquals(user2, store.getUser("User2"));
		// An unknown id and a null id are both expected to give null, not an exception.
		Assert.assertEquals(null , store.getUser("User3"));
		Assert.assertEquals(null , store.getUser(null));
		
	}
	
	@Test
	public void testGetUserRepresentation() {
		
		AccessControlManager acm = new AccessControlManager();
		
		User user = new User();
		user.netId = "User1";
		user.firstName = "Heinz";
		user.name = "Mustermann";
		acm.getStore().add(user);
		
		// Expected format is first name, a space, the name, then the net id in parentheses with no
		// space before it.
		Assert.assertEquals("Heinz Mustermann(User1)", acm.getUserRepresentation("User1"));
		// User1_2 is never stored, yet the expected text uses User1's names and keeps the passed
		// id in the parentheses.
		Assert.assertEquals("Heinz Mustermann(User1_2)", acm.getUserRepresentation("User1_2"));
	}
	
	@Test
	public void testInitCurrentUser() {
		
		AccessControlManager acm = new AccessControlManager();
				
		// The first user initialized is stored and receives the admin role.
		User user = acm.initCurrentUser("User1");
		Assert.assertEquals(1, acm.getStore().getUserCount());
		Assert.assertTrue( user.roles.contains(acm.getAdminRole()) );
		
		// Initializing the same id again must return the identical object, checked by reference,
		// and add no user.
		User user2 = acm.initCurrentUser("User1");
		Assert.assertEquals(1, acm.getStore().getUserCount());
		Assert.assertTrue( user == user2 );
		
		// An unknown id after that yields a guest without the admin role, and the count staying at
		// 1 shows the guest is not put in the store.
		User user3 = acm.initCurrentUser("User3");
		Assert.assertEquals(1, acm.getStore().getUserCount());
		Assert.assertFalse( user3.roles.contains(acm.getAdminRole()) );
		Assert.assertEquals("guest", user3.netId);
		
		
	}
	
	@Test
	public void testFilter() {
		
		Environment env = TestEnvironment.getInstance();
		
		AccessControlManager acm = new AccessControlManager();
		env.addComponent(acm);
	
		// The static singleton is cleared before this test's CurrentUserManager is built, and both
		// components are registered before either initialize call.
		CurrentUserManager.singleton = null;
		CurrentUserManager cum = new CurrentUserManager();
		env.addComponent(cum);
		
		acm.initialize(env);
		cum.initialize(env);
		
		buildUsersWithPrivileges(env);
		
		try {
			// The id is placed in env.policy.userId just before initCurrentUser; any exception
			// fails the test.
			env.policy.userId = "User1";
			cum.initCurrentUser();
		} catch (Exception e1) {
			e1.printStackTrace();
			Assert.fail( e1.toString() );
		}
		// Index 1 is Role1, since the admin role sits at index 0; Role1's groups Generic and
		// second carry the rules with keys 1 and 2.
		cum.setCurrentRole(cum.currentUser.roles.get(1));
	
		List<Object> candidates = new ArrayList<Object>();
		candidates.add(new Integer(0) );
		candidates.add(new Integer(1) );
		candidates.add(new Integer(2) );
		candidates.add(new Integer(3) );
		candidates.add(new Integer(4) );
		candidates.add(new Integer(5) );
		
		List<Object> elements = new ArrayList<Object>();
		elements.addAll(candidates);
		
		// With Role1 and argument 2, only element 2 (rule key 2, privilege 1) is expected to be
		// removed, leaving 5 of the 6.
		acm.filter(elements, 2);
		Assert.assertEquals(5, elements.size() );
		Assert.assertFalse( elements.contains(new Integer(2))  );
		
		elements = new ArrayList<Object>();
		elements.addAll(candidates);
		
		// With argument 3, Role1 keeps only element 1, the key of its rule with privilege 4.
		acm.filter(elements, 3);
		Assert.assertEquals(1, elements.size() );
		Assert.assertTrue( elements.contains(new Integer(1))  );
		
		// Role2 takes its rules from group third only, keys 3 and 4, and argument 3 is expected to
		// keep element 3 alone.
		cum.setCurrentRole(cum.currentUser.roles.get(2));
		elements = new ArrayList<Object>();
		elements.addAll(candidates);
		
		acm.filter(elements, 3);
		Assert.assertEquals(1, elements.size() );
		Assert.assertTrue( elements.contains(new Integer(3))  );
		
		// With the admin role current, filtering is expected to leave all six elements.
		cum.setCurrentRole(cum.currentUser.roles.get(0));
		elements = new ArrayList<Object>();
		elements.addAll(candidates);
		
		acm.filter(elements, 3);
		Assert.assertEquals(6, elements.size() );
		
		// Under Role2, key 3 is expected to allow edit and key 4 read; keys 1 and 2 have no Role2
		// rule, and the expectations are read but no delete for 1 and no edit for 2.
		cum.setCurrentRole(cum.currentUser.roles.get(2));
		Assert.assertTrue( acm.isReadEnabled(1) );
		Assert.assertFalse( acm.isDeleteEnabled(1) );
		
		Assert.assertFalse( acm.isEditEnabled(2) );
		Assert.assertTrue( acm.isEditEnabled(3) );
		Assert.assertTrue( acm.isReadEnabled(4) );
		
		// Under Role1, key 1 (privilege 4) is expected to allow delete, while key 3, with no Role1
		// rule, must not allow edit.
		cum.setCurrentRole(cum.currentUser.roles.get(1));
		Assert.assertFalse( acm.isEditEnabled(3) );
		Assert.assertTrue( acm.isDeleteEnabled(1) );
	}

	@Test
	public void testRelateUserAndRole() {
		
		AccessControlDataStore store = new AccessControlManager().getStore();
		
		User u1 = store.findOrCreateUser("01zz01");
		User u2 = store.findOrCreateUser("22aa22");
		
		Role r1 = newRole(store, "global");
		Role r2 = newRole(store, "test");
		
		Assert.assertEquals( 0, u1.roles.size() );
		
		// relateUserAndRole appends to the user's role list in call order, which fixes the indexes
		// 0 and 1 checked here.
		store.relateUserAndRole(r1, u1);
		Assert.assertEquals( 1, u1.roles.size() );
		Assert.assertEquals( "global", u1.roles.get(0).name );
		
		store.relateUserAndRole(r2, u1);
		// One role can be related to several users.
		store.relateUserAndRole(r2, u2);
		Assert.assertEquals( "test", u1.roles.get(1).name );
		Assert.assertEquals( "test", u2.roles.get(0).name );
		
	}
	
	@Test
	public void testRelateRoleAndGroup() {	
		
		AccessControlManager acm = new AccessControlManager();
		
		AccessGroup g1 = newAccessGroup(acm, "Generic");
		newAccessGroup(acm, "GroupA");
		
		Role r1 = newRole(acm.getStore(), "Global");
		acm.getStore().relateRoleAndGroup(r1, g1);
		
		// Both groups are counted, with the built-in PROTECTED group, even though only Generic has
		// a role. Generic follows PROTECTED in getVisibleGroups.
		Assert.assertEquals(3, acm.getStore().getGroupCount() );
		Assert.assertEquals(1, acm.getVisibleGroups().get(1).roles.size() );
		
		
		// relateRoleAndGroup links both sides: the role lists the group and the group lists the
		// role.
		Assert.assertTrue( r1.groups.contains(g1) );
		Assert.assertTrue( g1.roles.contains(r1) );
		
		User u1 = acm.getStore().findOrCreateUser("Schulz");
		
		// User-role links are two-way as well, and the user reached via group, role and users is
		// the same object.
		acm.getStore().relateUserAndRole(r1, u1);
		
		Assert.assertTrue( u1.roles.contains(r1) );
		Assert.assertTrue( r1.users.contains(u1) );
		Assert.assertTrue( g1.roles.get(0).users.contains(u1) );

		
	}
	/**
	 * Besides access data it defines type T1 with a String property pds1 and assigns ids. Rules as
	 * (key, type, privilege) are (1,2,4), (2,3,1), (3,3,3) and (4,1,2), and key 2 sits in both
	 * Generic and second. Role1 links to Generic and second, Role2 to third, Role3 to Generic and
	 * third. User1 gets the admin role, Role1 and Role2; User2 gets Role3; User3 only gets a
	 * password.
	 */
	private static List<AccessRule> buildUsersWithPrivileges(Environment env) {
		
		MetaModelManager mmm = new MetaModelManager();
		env.addComponent( mmm );
		
		ModelKernelManager mgr= new ModelKernelManager();
		env.addComponent( mgr );

		
		// The store is looked up by component name, so the AccessControlManager must be registered
		// before this helper runs.
		AccessControlDataStore store = ((AccessControlManager) env.getComponent("AccessControlManager")).getStore();
	
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		mmm.getMetaModel().addType(td1);
		
		MetaModel mm = mmm.getMetaModel();
		new PropertyDefinition(td1, "pds1", mm.getType("String"));
		
		
		mmm.assignIds();
		
		List<AccessRule> rules = new ArrayList<AccessRule>();
		
		AccessRule ar = getRule(1,2,4);
		AccessRule ar1 = getRule(2,3,1);
		AccessRule ar2 = getRule(3,3,3);
		AccessRule ar3 = getRule(4,1,2);
		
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
		
		// Relating the admin role first places it at index 0 of User1's roles, which testFilter's
		// role indexes depend on.
		store.relateUserAndRole(store.adminRole, u1);
		store.relateUserAndRole(r1, u1);
		store.relateUserAndRole(r2, u1);
		
		store.relateUserAndRole(r3, u2);
	
		return rules;
	}
	
	private static Role newRole(AccessControlDataStore store, String name) {	
		Role r = new Role();
		r.name = name;
		store.add(r);
		return r;
	}
	
	private static AccessGroup newAccessGroup(AccessControlManager acm, String name) {
		AccessGroup g = new AccessGroup();
		g.name = name;
		acm.getStore().add(g);
		return g;
	}
	
	/**
	 * Unit is copied from the key, so every rule's unit equals its key.
	 */
	private static AccessRule getRule(int key, int type, int privilege) {
		AccessRule ar = new AccessRule();
		ar.type = type;
		ar.key = key;
		ar.privilege = privilege;
		ar.unit = key;
		
		return ar;
	}
	
	
	
}
