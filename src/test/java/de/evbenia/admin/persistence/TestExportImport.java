/*
 * Tests that the user, role and access-group mementos turn domain objects into XML and read that
 * XML back. Each export test wraps domain objects in an Imported* root whose list holds one
 * Imported* entry per object, then calls marshal on the memento's getDefault() instance. The
 * output is either compared as text or fed to loadAndInstantiate, and the reloaded fields are
 * checked. The xml field is shared by testExport and testImport.
 */
package de.evbenia.admin.persistence;

import de.evbenia.admin.access.entities.AccessGroup;
import de.evbenia.admin.access.entities.AccessRule;
import de.evbenia.admin.access.entities.ImportedAccessGroup;
import de.evbenia.admin.access.entities.ImportedRole;
import de.evbenia.admin.access.entities.ImportedUser;
import de.evbenia.admin.access.entities.Role;
import de.evbenia.admin.access.entities.User;
import de.evbenia.admin.persistence.access.AccessGroupMemento;
import de.evbenia.admin.persistence.access.RoleMemento;
import de.evbenia.admin.persistence.access.UserMemento;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.junit.Assert;
import org.junit.Test;

/**
 * Round-trip tests for UserMemento. The expected XML pins the exact output, including the CRLF
 * line endings and two-space indentation.
 */
public class TestExportImport {

	/**
	 * This string is both the expected output of testExport and the input of testImport, so any
	 * change to the format must keep both tests passing.
	 */
	private String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"+
						   "<users>\r\n"+
						   "  <user netId=\"id1\" name=\"name1\">\r\n"+
						   "    <role name=\"role11\"/>\r\n"+
						   "  </user>\r\n"+
						   "  <user netId=\"id2\">\r\n"+
						   "    <role name=\"role21\"/>\r\n"+
						   "    <role name=\"role22\"/>\r\n"+
						   "  </user>\r\n"+
						   "</users>\r\n";
	
	@Test
	public void testExport() {
		
		// The outer ImportedUser is the document root; each user goes into its usersList wrapped
		// in its own ImportedUser.
		ImportedUser users = new ImportedUser();
		
		// PREPARE CONTENT
		User user = new User();
		user.netId = "id1";
		user.name = "name1";
		Role role = new Role();
		role.name = "role11";
		user.roles.add(role);
		
		users.usersList.add(new ImportedUser(user));
		
		// The second user has no name, and the expected XML has no name attribute for it.
		user = new User();
		user.netId = "id2";
		role = new Role();
		role.name = "role21";
		user.roles.add(role);
		role = new Role();
		role.name = "role22";
		user.roles.add(role);
		
		users.usersList.add(new ImportedUser(user));
		
		// An exact match fixes the attribute order (netId before name), the self-closing role
		// elements, and the absence of a name attribute for the second user.
		String exported = UserMemento.getDefault().marshal(users);
		
		Assert.assertEquals(xml, exported);
		
	}
	
	@Test
	public void testImport() throws IOException {
		
		Reader reader = new StringReader(xml);
		// The two user elements become two entries in the root's usersList, each carrying its own
		// roles list.
		ImportedUser list = UserMemento.getDefault().loadAndInstantiate(reader);
		
		// Only the first user's fields are checked; the second is only counted.
		Assert.assertEquals(2L, list.usersList.size());
		ImportedUser user = list.usersList.get(0);
		Assert.assertEquals("id1", user.netId);
		Assert.assertEquals("name1", user.name);
		Assert.assertEquals(1L, user.roles.size());
		Assert.assertEquals("role11", user.roles.get(0).name);
		reader.close();
		
	}
	
	@Test
	public void testNoPersonalAndLastLogin() throws IOException {
		// Sets every optional user attribute so that their order and encoding are checked
		// together.
		User user = new User();
		user.netId = "bob";
		user.name = "Brown";
		user.firstName = "Bob";
		user.businessUnit = "Finance";
		user.noPersonal = true;
		user.lastLogin = 1700000000000L;
		ImportedUser users = new ImportedUser();
		users.usersList.add(new ImportedUser(user));
		String exported = UserMemento.getDefault().marshal(users);
		// The check uses contains rather than equals, so only this element is fixed. It is
		// self-closing because the user has no roles, and lastLogin is written as plain decimal
		// digits.
		Assert.assertTrue(exported, exported.contains("<user netId=\"bob\" name=\"Brown\" firstName=\"Bob\" businessUnit=\"Finance\" noPersonal=\"true\" lastLogin=\"1700000000000\"/>"));
		// Reading the output back must turn "true" into the boolean and restore the full long
		// value.
		ImportedUser bob = UserMemento.getDefault().loadAndInstantiate(new StringReader(exported)).usersList.get(0);
		Assert.assertTrue(bob.noPersonal);
		Assert.assertEquals(1700000000000L, bob.lastLogin);
	}

	@Test
	public void testRolesAndGroups() throws IOException {
		Role role = new Role();
		role.name = "Editors";
		AccessGroup group = new AccessGroup();
		group.name = "Orders";
		User user = new User();
		user.netId = "anna";
		// Role and group point at each other. The expected output below writes the partner only as
		// a name reference, so the cycle is not followed while marshalling.
		role.users.add(user);
		role.groups.add(group);
		group.roles.add(role);
		TypeDefinition td = new TypeDefinition();
		td.setName("Order");
		AccessRule rule = new AccessRule();
		rule.type = AccessRule.TYPE;
		rule.privilege = AccessRule.READ_WRITE;
		rule.unit = td;
		// The rule's unit is a TypeDefinition, and its name "Order" is written on the rule element
		// next to the numeric privilege and type values.
		group.rules.add(rule);
		// a rule without a unit is not exported
		group.rules.add(new AccessRule());

		ImportedRole roles = new ImportedRole();
		roles.rolesList.add(new ImportedRole(role));
		String xml = RoleMemento.getDefault().marshal(roles);
		// Inside a role, group references come before user references, each carrying only its
		// identifying attribute.
		Assert.assertTrue(xml, xml.contains("  <role name=\"Editors\">\r\n    <group name=\"Orders\"/>\r\n    <user netId=\"anna\"/>\r\n  </role>"));
		// The reloaded role's group and user entries hold only the name and netId taken from those
		// references.
		ImportedRole role2 = RoleMemento.getDefault().loadAndInstantiate(new StringReader(xml)).rolesList.get(0);
		Assert.assertEquals("Editors", role2.name);
		Assert.assertEquals("Orders", role2.groups.get(0).name);
		Assert.assertEquals("anna", role2.users.get(0).netId);

		ImportedAccessGroup groups = new ImportedAccessGroup();
		groups.groupList.add(new ImportedAccessGroup(group));
		xml = AccessGroupMemento.getDefault().marshal(groups);
		Assert.assertTrue(xml, xml.contains("    <role name=\"Editors\"/>\r\n    <rule privilege=\"3\" type=\"2\" name=\"Order\"/>\r\n  </group>"));
		ImportedAccessGroup group2 = AccessGroupMemento.getDefault().loadAndInstantiate(new StringReader(xml)).groupList.get(0);
		Assert.assertEquals("Orders", group2.name);
		Assert.assertEquals("Editors", group2.roles.get(0).name);
		// Only one rule comes back because the rule without a unit was left out on export. Its
		// name is the unit's name, "Order".
		Assert.assertEquals(1, group2.rules.size());
		Assert.assertEquals("Order", group2.rules.get(0).name);
		Assert.assertEquals(AccessRule.READ_WRITE, group2.rules.get(0).privilege);
	}

}
