/*
 * Checks the admin history: records made when access data are saved, kept in history.timeSorted
 * under ModifierRecord keys and read back by a new Host on the same folder. texts flattens it into
 * "userID: record" strings in key order for comparison. newHost adds a type named Order with id 5
 * to the meta model before starting, so rules with key 5 print as Order. The last test writes a
 * history stream by hand through RepositoryPersistor to check how older records are read.
 */
package de.evbenia.admin.history.process;

import de.evbenia.admin.access.entities.AccessGroup;
import de.evbenia.admin.access.entities.AccessRule;
import de.evbenia.admin.access.entities.Role;
import de.evbenia.admin.access.process.CurrentUserManager;
import de.evbenia.admin.access.process.Host;
import de.evbenia.core.accessControl.IAdminHistoryDataRecord;
import de.evbenia.core.accessControl.ModifierRecord;
import de.evbenia.environment.Environment;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.persistence.repository.RepositoryPersistor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestAdminHistory {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Walks the keys in keyList order and, under each, its records in stored order.
	 */
	private static String texts(Host host) {
		List<String> texts = new ArrayList<String>();
		for (ModifierRecord key : host.history.timeSorted.keyList())
			for (IAdminHistoryDataRecord record : host.history.timeSorted.get(key))
				texts.add(key.userID + ": " + record);
		return texts.toString();
	}

	@Test
	public void testSavedChangesAreKeptAndReadBack() throws Exception {
		File folder = tmp.newFolder();
		Host host = new Host(folder).start();
		Role role = new Role();
		role.name = "Editors";
		host.acm.getStore().add(role);
		host.acm.setDirty();
		host.pers.saveData();
		// The history records the lowercased operating-system user as modifier.
		String user = System.getProperty("user.name").toLowerCase();
		Assert.assertEquals("[" + user + ": New role Editors]", texts(host));
		host.close();

		host = new Host(folder).start();
		Assert.assertEquals("[" + user + ": New role Editors]", texts(host));
		host.close();
	}

	@Test
	public void testRuleRecordsKeepTheirPrivilege() throws Exception {
		File folder = tmp.newFolder();
		Host host = newHost(folder);
		host.cum.setLoginMode(CurrentUserManager.MODE_CURRENT_OS_USER);
		AccessGroup group = new AccessGroup();
		group.name = "Orders";
		AccessRule rule = new AccessRule();
		rule.type = AccessRule.TYPE;
		rule.key = 5;
		rule.privilege = AccessRule.READ_WRITE;
		group.rules.add(rule);
		host.acm.getStore().add(group);
		host.acm.setDirty();
		host.pers.saveData();
		// each save's records keep the privilege of their time
		for (int privilege = AccessRule.DELETE; privilege >= AccessRule.READ_ONLY; privilege -= 2) {
			rule.privilege = privilege;
			host.acm.setDirty();
			host.pers.saveData();
		}
		String user = System.getProperty("user.name").toLowerCase();
		String kept = "[" + user + ": New group Orders, " + user + ": New rule for Order in group Orders: readWrite, "
				+ user + ": Rule for Order set to delete, " + user + ": Rule for Order set to readOnly]";
		Assert.assertEquals(kept, texts(host));
		host.close();
		host = newHost(folder);
		// The records keep each save's privilege after a reload, even though the rule now holds
		// only the last one.
		Assert.assertEquals(kept, texts(host));
		host.close();
	}

	@Test
	public void testOldKeyNumbersAndUnresolvableRules() throws Exception {
		// A hand-written stream holding the modifier "old", a long and the record count 4, then
		// four records, each led by AdminDataRecord.TYPE and a key byte.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeUTF("old");
		out.writeLong(1000);
		out.writeInt(4);
		// records written before the version marker use the old key numbers
		out.writeByte(AdminDataRecord.TYPE);
		out.writeByte(2);
		out.writeUTF("Admins");
		out.writeByte(AdminDataRecord.TYPE);
		out.writeByte(18);
		out.writeUTF("bob");
		out.writeUTF("Admins");
		out.writeByte(AdminDataRecord.TYPE);
		out.writeByte(15);
		out.writeUTF("G");
		out.write(new byte[] { 0, 5, 2, 3 }); // a rule for the type 5, readWrite
		out.writeByte(AdminDataRecord.TYPE);
		out.writeByte(17);
		out.writeUTF("G");
		out.write(new byte[] { 0, 77, 2, 3 }); // a rule for a type that is not in the model
		File folder = tmp.newFolder();
		// A bare Environment and RepositoryPersistor, without a Host, store the bytes as the
		// folder's history so the next Host loads them.
		Environment env = new Environment(folder);
		RepositoryPersistor pers = new RepositoryPersistor();
		pers.initialize(env);
		pers.setAdminHistory(bos.toByteArray());
		pers.saveData();

		Host host = newHost(folder);
		// Only three records come back: the rule for a type missing from the model is dropped, and
		// the rule for type 5 prints as Order.
		String kept = "[old: New role Admins, old: User bob given role Admins, old: New rule for Order in group G: readWrite]";
		Assert.assertEquals(kept, texts(host));
		// the history without the dropped record is written on the next save
		Assert.assertTrue(host.history.finalDirty);
		host.pers.saveData();
		host.close();
		host = newHost(folder);
		Assert.assertEquals(kept, texts(host));
		// Once the reduced history has been saved, reading it again finds nothing to drop, so the
		// history is not marked for another write.
		Assert.assertFalse(host.history.finalDirty);
		host.close();
	}

	private static Host newHost(File folder) throws Exception {
		// The type must be in the meta model before start, since rule records are resolved against
		// it while the history loads.
		Host host = new Host(folder);
		TypeDefinition td = new TypeDefinition();
		td.setName("Order");
		td.id = 5;
		host.mmm.getMetaModel().addType(td);
		return host.start();
	}
}
