package de.evbenia.admin.access.entities;

import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class TestAccessControlDataStore {

	private static User user(String netId, int id) {
		User user = new User();
		user.netId = netId;
		user.id = id;
		return user;
	}

	private static Role role(String name, int id) {
		Role role = new Role();
		role.name = name;
		role.id = id;
		return role;
	}

	private static AccessGroup group(String name, int id) {
		AccessGroup group = new AccessGroup();
		group.name = name;
		group.id = id;
		return group;
	}

	@Test
	public void testReplaceSortAndClear() {
		AccessControlDataStore store = new AccessControlDataStore();
		User anna = user("anna", 10), bob = user("bob", 11);
		store.add(anna);
		store.add(bob);
		Role zeta = role("Zeta", 30), alpha = role("Alpha", 31);
		store.add(zeta);
		store.add(alpha);
		store.relateUserAndRole(zeta, bob);
		AccessGroup personal = group("bob_personal", 40), shared = group("Shared", 41);
		store.add(personal);
		store.add(shared);
		store.relateRoleAndGroup(zeta, shared);

		// setUsers answers the users that are gone and unrelates them from their roles
		List<User> removed = store.setUsers(Arrays.asList(user("anna", 10), user("carl", 12)));
		Assert.assertEquals(Arrays.asList(bob), removed);
		Assert.assertNull(store.getUser("bob"));
		Assert.assertEquals("carl", store.getUser(12).netId);
		Assert.assertTrue(zeta.users.isEmpty());

		// setRoles drops the roles that are gone, and their group relations
		store.setRoles(Arrays.asList(store.adminRole, store.importRole, alpha));
		Assert.assertNull(store.getRole(30));
		Assert.assertTrue(shared.roles.isEmpty());

		// setGroups keeps personal groups and the PROTECTED group is found by id 0
		AccessGroup other = group("Other", 42);
		store.setGroups(Arrays.asList(store.noReadGroup, other));
		Assert.assertEquals(Arrays.asList(store.noReadGroup, other, personal), store.getGroups());
		Assert.assertSame(store.noReadGroup, store.getGroup(0));

		// the built-in roles stay first
		store.add(role("Beta", 32));
		store.sortRoles();
		Assert.assertEquals("[Role(1) 'Administrator', Role(2) 'Import Manager', Role(31) 'Alpha', Role(32) 'Beta']",
				store.getRoles().toString());

		// a second group of a known id hands its rules to the first
		AccessGroup again = group("Other", 42);
		again.rules.add(new AccessRule());
		store.add(again);
		Assert.assertEquals(1, other.rules.size());
		Assert.assertEquals(3, store.getGroupCount());
		// so does one in a new group list, and the first keeps its place in the list
		store.setGroups(Arrays.asList(store.noReadGroup, group("Other", 42)));
		Assert.assertEquals(Arrays.asList(store.noReadGroup, other, personal), store.getGroups());

		store.relateUserAndRole(store.adminRole, anna);
		store.unrelateRoleAndGroup(alpha, other);
		store.clear();
		Assert.assertEquals(0, store.getUserCount());
		Assert.assertEquals(Arrays.asList(store.adminRole, store.importRole), store.getRoles());
		Assert.assertEquals(Arrays.asList(store.noReadGroup), store.getGroups());
		Assert.assertTrue(store.adminRole.users.isEmpty());
	}
}
