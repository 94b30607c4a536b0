package de.evbenia.admin.persistence;

import de.evbenia.admin.access.entities.ImportedUser;
import de.evbenia.admin.access.entities.Role;
import de.evbenia.admin.access.entities.User;
import de.evbenia.admin.persistence.access.UserMemento;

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
		
		String exported = UserMemento.getDefault().marshal(users);
		
		Assert.assertEquals(xml, exported);
		
	}
	
	@Test
	public void testImport() throws IOException {
		
		Reader reader = new StringReader(xml);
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
	
}
