/*
 * Tests how the access tables are saved into a repository in a temporary folder, loaded again, and
 * changed by another session's change item. Most tests start a Host on a folder, change its store,
 * save with host.pers.saveData, close it, then start a fresh Host on the same folder to check what
 * was loaded. writeRepository and the Writer helpers instead put raw table bytes into a
 * repository, so that load errors and older table versions can be checked byte by byte. Order
 * matters: addType must run before host.start() when a loaded rule is expected to bind to the
 * type, as in testSaveAndLoad. testRuleWithoutUnitIsDroppedAndReported leaves addType out to get
 * an orphaned rule.
 */
package de.evbenia.admin.persistence.access;

import de.evbenia.admin.access.entities.AccessControlDataStore;
import de.evbenia.admin.access.entities.AccessGroup;
import de.evbenia.admin.access.entities.AccessRule;
import de.evbenia.admin.access.entities.Role;
import de.evbenia.admin.access.entities.User;
import de.evbenia.admin.access.process.CurrentUserManager;
import de.evbenia.admin.access.process.Host;
import de.evbenia.core.accessControl.IAdminHistoryDataRecord;
import de.evbenia.environment.Environment;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.persistence.changeRecords.IChangeItem;
import de.evbenia.persistence.repository.ILoginModeProvider;
import de.evbenia.persistence.repository.RepositoryPersistor;
import de.evbenia.persistence.process.zip.ZipPersistor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Saving the access tables into the workspace repository, loading them at start-up, and applying
 * another session's change.
 */
public class TestAccessTables {

	/**
	 * JUnit deletes these folders after each test, so no repository is carried from one test into
	 * the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A type of the model with the id 5, as the model's loader would give it. */
	private static TypeDefinition addType(Host host) {
		TypeDefinition td = new TypeDefinition();
		td.setName("Order");
		// The id becomes the rule's key in addEditors, which is why the orphaned-rule texts
		// checked below end in "for 5".
		td.id = 5;
		host.mmm.getMetaModel().addType(td);
		return td;
	}

	/** The administrator switches a new workspace to multi-user and saves it. */
	private static File newMultiUserWorkspace(File folder) throws Exception {
		Host host = new Host(folder).start();
		host.cum.setLoginMode(CurrentUserManager.MODE_CURRENT_OS_USER);
		// Like every test that saves access data, this marks it dirty before saveData and asserts
		// that the save succeeded.
		host.acm.setDirty();
		Assert.assertTrue(host.pers.saveData());
		host.close();
		return folder;
	}

	/** Adds the role Editors with the user anna and the group Orders, which may edit the type. */
	private static void addEditors(AccessControlDataStore store, TypeDefinition td) {
		Role role = new Role();
		role.name = "Editors";
		store.add(role);
		AccessGroup group = new AccessGroup();
		group.name = "Orders";
		store.add(group);
		AccessRule rule = new AccessRule();
		// The rule is keyed by the type's id and also holds the type itself; after a reload only
		// the key is there to bind it again, as testSaveAndLoad checks.
		rule.type = AccessRule.TYPE;
		rule.key = td.id;
		rule.unit = td;
		rule.privilege = AccessRule.READ_WRITE;
		group.rules.add(rule);
		store.relateRoleAndGroup(role, group);
		// After this the store has two users: the current user of the workspace and anna, the
		// count asserted in testSaveAndLoad.
		User anna = store.findOrCreateUser("anna");
		anna.firstName = "Anna";
		store.relateUserAndRole(role, anna);
	}

	@Test
	public void testSaveAndLoad() throws Exception {
		File folder = newMultiUserWorkspace(tmp.newFolder());
		Host host = new Host(folder).start();
		addEditors(host.acm.getStore(), addType(host));
		host.acm.setDirty();
		Assert.assertTrue(host.pers.saveData());
		host.close();

		// The Host is built without being started, so the type can be added first; the loader can
		// then find type 5 and bind the rule to this very td.
		host = new Host(folder);
		TypeDefinition td = addType(host);
		host.start();
		AccessControlDataStore store = host.acm.getStore();
		Assert.assertEquals(CurrentUserManager.MODE_CURRENT_OS_USER, host.cum.getLoginMode());
		// In this login mode the current user's netId is the OS login name in lower case.
		Assert.assertEquals(System.getProperty("user.name").toLowerCase(), host.cum.currentUser.netId);
		Assert.assertTrue(host.cum.isAdminRole());
		User anna = store.getUser("anna");
		Assert.assertEquals("Anna", anna.firstName);
		Role editors = anna.roles.get(0);
		Assert.assertEquals("Editors", editors.name);
		Assert.assertEquals(1, editors.groups.size());
		AccessGroup orders = editors.groups.get(0);
		Assert.assertEquals("Orders", orders.name);
		// the rule is bound to the model's type again
		Assert.assertSame(td, orders.rules.get(0).unit);
		Assert.assertEquals(AccessRule.READ_WRITE, orders.rules.get(0).privilege);
		// Two users: the OS user who switched the workspace to multi-user, and anna.
		Assert.assertEquals(2, store.users.size());
		host.close();
	}

	@Test
	public void testRuleWithoutUnitIsDroppedAndReported() throws Exception {
		File folder = newMultiUserWorkspace(tmp.newFolder());
		Host host = new Host(folder).start();
		addEditors(host.acm.getStore(), addType(host));
		host.acm.setDirty();
		host.pers.saveData();
		host.close();

		// the type is gone from the model
		host = new Host(folder).start();
		AccessGroup orders = host.acm.getStore().getUser("anna").roles.get(0).groups.get(0);
		Assert.assertTrue(orders.rules.isEmpty());
		// The text holds the rule kind, its privilege and its key, here Type, readWrite and 5.
		Assert.assertTrue(host.acm.orphanedRules.toString().contains("No protected unit found for Rule: Type readWrite for 5"));
		// Dropping the rule leaves the store final-dirty, so the next saveData writes the groups
		// table again.
		Assert.assertTrue(host.acm.saver.isFinalDirty());
		// the report rewrites the groups table without the rule
		host.pers.saveData();
		host.close();
		host = new Host(folder).start();
		// The orphan report is empty on this load because the rewritten table no longer holds the
		// rule.
		Assert.assertEquals("", host.acm.orphanedRules.toString());
		host.close();
	}

	/** Writes a repository with the given login mode and user, roles and groups tables. */
	private static void writeRepository(File folder, final byte mode, byte[] users, byte[] roles, byte[] groups) {
		// The repository is written through RepositoryPersistor without a Host, so the tables hold
		// exactly the given bytes; a null table is left out, which gives a repository missing that
		// file.
		Environment env = new Environment(folder);
		RepositoryPersistor pers = new RepositoryPersistor();
		pers.initialize(env);
		// The stored login mode is whatever the test passes, including values that no Host would
		// write.
		pers.setLoginModeProvider(new ILoginModeProvider() {
			@Override
			public byte getLoginMode() {
				return mode;
			}
		});
		if (users != null)
			pers.setUsersData(users, 0);
		if (roles != null)
			pers.setRolesData(roles, 0);
		if (groups != null)
			pers.setAccessGroupData(groups, 0);
		pers.saveData();
	}

	/**
	 * Returns null when the repository loads and the IOException's message when it fails; other
	 * exceptions still fail the test.
	 */
	private String loadError(byte mode, byte[] users, byte[] roles, byte[] groups) throws Exception {
		File folder = tmp.newFolder();
		writeRepository(folder, mode, users, roles, groups);
		Host host = new Host(folder);
		try {
			host.start();
			return null;
		} catch (IOException e) {
			return e.getMessage();
		} finally {
			// The Host is closed in both cases, including after a failed start.
			host.close();
		}
	}

	@Test
	public void testLoadErrors() throws Exception {
		// The two-byte header that zipped writes, marker 127 then version 11, with no body after
		// it.
		byte[] empty = { 127, 11 };
		Assert.assertEquals("Data inconsistency: This repository does not have a user access file.",
				loadError(CurrentUserManager.MODE_CURRENT_OS_USER, null, null, null));
		Assert.assertEquals("Data inconsistency: There is a user access file, but with the wrong login mode.",
				loadError((byte) 5, empty, null, null));
		// Version 6 is refused, while testOldVersionsAreRead shows that version 7 and later are
		// read.
		Assert.assertEquals("Repository version problem: The repository user file version is not supported.",
				loadError(CurrentUserManager.MODE_CURRENT_OS_USER, new byte[] { 127, 6 }, null, null));
		// A users table is present but the groups table is null, and the loader reports the
		// missing rule file.
		Assert.assertEquals("Data inconsistency: This repository does not have a user access rule file.",
				loadError(CurrentUserManager.MODE_CURRENT_OS_USER, zipped(11, new byte[0][]), null, null));
		// version 7 is a stream of users: one that ends in the middle
		Assert.assertEquals("Data inconsistency: The user access file is not complete.",
				loadError(CurrentUserManager.MODE_CURRENT_OS_USER, new byte[] { 127, 7, 0, 1, 'a', 0 }, null, null));
		// The roles stream of version 1 holds the name "R" (length 0 1, then 'R'), then only two
		// bytes where a four-byte int should follow, so the file ends early.
		Assert.assertEquals("Data inconsistency: The user access roles file is not complete.",
				loadError(CurrentUserManager.MODE_CURRENT_OS_USER, zipped(11, new byte[0][]), new byte[] { 127, 1, 0, 1, 'R', 0, 0 }, zipped(4, new byte[0][])));
	}

	/** A table of the given version whose entries are zipped, as from version 8 on. */
	private static byte[] zipped(int version, byte[][] entries) throws IOException {
		// Entries are named by their index, "0", "1" and so on, in the given order.
		ZipPersistor zip = new ZipPersistor();
		for (int i = 0; i < entries.length; i++)
			zip.setEntry("" + i, entries[i]);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(127);
		// write(int) keeps only the low 8 bits, so the version must fit in one byte.
		bos.write(version);
		bos.write(zip.getBytes());
		return bos.toByteArray();
	}

	private interface Writer {
		void write(DataOutputStream out) throws IOException;
	}

	private static byte[] bytes(Writer writer) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// DataOutputStream keeps no buffer of its own, so the bytes are complete without a flush.
		writer.write(new DataOutputStream(bos));
		return bos.toByteArray();
	}

	@Test
	public void testOldVersionsAreRead() throws Exception {
		// Lower case, like the netId that the current user gets in this login mode.
		final String os = System.getProperty("user.name").toLowerCase();
		// users 7, groups 2, roles 1: streams without ids
		byte[] users = bytes(new Writer() {
			public void write(DataOutputStream out) throws IOException {
				out.write(new byte[] { 127, 7 });
				// Each user is its netId, four strings, a long and a byte; bob.firstName is read
				// from the third string, "First".
				for (String netId : new String[] { os, "bob" }) {
					out.writeUTF(netId);
					out.writeUTF("Name");
					out.writeUTF("First");
					out.writeUTF("Unit");
					out.writeUTF("");
					out.writeLong(1000);
					out.writeByte(0);
				}
			}
		});
		byte[] groups = bytes(new Writer() {
			public void write(DataOutputStream out) throws IOException {
				out.write(new byte[] { 127, 2 });
				out.writeUTF("Everything");
				out.writeInt(1);
				out.writeInt(0);
			}
		});
		byte[] roles = bytes(new Writer() {
			public void write(DataOutputStream out) throws IOException {
				// Each role is a name, a count and that many user positions, then a count and that
				// many group names. "is Admin" holds user position 0 (the OS user) and no groups.
				out.write(new byte[] { 127, 1 });
				out.writeUTF("is Admin");
				out.writeInt(1);
				out.writeInt(0);
				out.writeInt(0);
				out.writeUTF("Readers");
				// Readers lists the user positions 1 (bob, the second user written) and 7.
				out.writeInt(2);
				out.writeInt(1);
				out.writeInt(7); // no such user: skipped in this version
				out.writeInt(2);
				out.writeUTF("Everything");
				// "Others" is in no groups table, yet the assertion below finds it among Readers'
				// groups.
				out.writeUTF("Others");
			}
		});
		File folder = tmp.newFolder();
		writeRepository(folder, CurrentUserManager.MODE_CURRENT_OS_USER, users, roles, groups);
		Host host = new Host(folder).start();
		AccessControlDataStore store = host.acm.getStore();
		Assert.assertTrue(host.cum.isAdminRole());
		User bob = store.getUser("bob");
		Assert.assertEquals("First", bob.firstName);
		Role readers = bob.roles.get(0);
		Assert.assertEquals("Readers", readers.name);
		// The groups keep the order in which the role lists them.
		Assert.assertEquals("[Everything, Others]", names(readers.groups));
		host.close();

		// users 9, groups 3, roles 2: zipped, members by position
		users = zipped(9, new byte[][] { bytes(new Writer() {
			public void write(DataOutputStream out) throws IOException {
				// Version 9 puts the id first: 3, checked as currentUser.id below.
				out.writeInt(3);
				out.writeUTF(os);
				for (int i = 0; i < 4; i++)
					out.writeUTF("x");
				out.writeLong(0);
				// A length byte 2 followed by the two password bytes 9 and 9.
				out.write(new byte[] { 2, 9, 9 });
			}
		}) });
		groups = zipped(3, new byte[][] { bytes(new Writer() {
			public void write(DataOutputStream out) throws IOException {
				out.writeUTF("Keys");
				// One rule, written as a two-byte key, then its kind and its privilege.
				out.writeInt(1);
				out.writeShort(0xFFFF);
				out.write(new byte[] { AccessRule.PROPERTY, AccessRule.NO_READ });
			}
		}) });
		roles = zipped(2, new byte[][] { bytes(new Writer() {
			public void write(DataOutputStream out) throws IOException {
				out.writeUTF("Administrator");
				out.writeInt(1);
				out.writeInt(0);
				out.writeInt(1);
				out.writeInt(1); // the second group: PROTECTED is the first
			}
		}) });
		folder = tmp.newFolder();
		writeRepository(folder, CurrentUserManager.MODE_CURRENT_OS_USER, users, roles, groups);
		host = new Host(folder).start();
		store = host.acm.getStore();
		Assert.assertEquals(3, host.cum.currentUser.id);
		Assert.assertArrayEquals(new byte[] { 9, 9 }, host.cum.currentUser.password);
		Assert.assertTrue(host.cum.isAdminRole());
		// Group position 1 picks Keys, because PROTECTED takes position 0.
		Assert.assertEquals("[Keys]", names(store.adminRole.groups));
		// the key is read as an unsigned short; with no such property the rule is dropped
		Assert.assertTrue(host.acm.orphanedRules.toString().contains("Rule: Property noRead for 65535"));
		host.close();
	}

	private static String names(List<AccessGroup> groups) {
		List<String> names = new ArrayList<String>();
		for (AccessGroup group : groups)
			names.add(group.name);
		// List.toString gives "[a, b]", the form the assertions compare against.
		return names.toString();
	}

	@Test
	public void testApplyChangeOfAnotherSession() throws Exception {
		File folder = newMultiUserWorkspace(tmp.newFolder());
		// another session adds the editors and writes its change item into a change record
		Host other = new Host(folder).start();
		addEditors(other.acm.getStore(), addType(other));
		other.acm.setDirty();
		// All of the session's access changes come as a single change item.
		List<IChangeItem> items = other.acm.saver.getChangeItems();
		Assert.assertEquals(1, items.size());
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		// writeChangeItem returns true only when the item has been written to the stream.
		Assert.assertTrue(other.acm.saver.writeChangeItem(items.get(0), new DataOutputStream(record)));
		// a stream that fails, as on a full disk, is not taken as written
		Assert.assertFalse(other.acm.saver.writeChangeItem(items.get(0), new DataOutputStream(new OutputStream() {
			public void write(int b) throws IOException {
				throw new IOException("disk full");
			}
		})));
		other.close();

		// the administrator runs this session as anna, unknown before the change: a guest
		Host host = new Host(folder);
		// Set before start, so this session runs as anna; the saved tables do not know her yet.
		host.env.policy.userId = "anna";
		// Added before start so that the incoming rule binds to this td.
		TypeDefinition td = addType(host);
		host.start();
		Assert.assertTrue(host.cum.isGuest());
		AccessControlLoader loader = (AccessControlLoader) host.pers.getAllLoaders(AccessControlLoader.class).get(0);
		// Entry type 2 is not read by this loader, and since the stream is null it gives null
		// without reading anything.
		Assert.assertNull(loader.readChangeRecordEntry((byte) 2, null));
		// the record comes in two reads that split its last block
		byte[] bytes = record.toByteArray();
		// The cut falls 2 bytes into the last groups.length bytes of the record. For example, a
		// 300-byte record whose groups part is 120 bytes long gives cut = 182. SequenceInputStream
		// returns no more than the rest of the first stream in one read, so the loader must keep
		// reading until the block is complete.
		int cut = bytes.length - ((AccessControlChangeItem) items.get(0)).groups.length + 2;
		AccessControlChangeItem item = (AccessControlChangeItem) loader.readChangeRecordEntry((byte) 3, new DataInputStream(
				new SequenceInputStream(new ByteArrayInputStream(bytes, 0, cut), new ByteArrayInputStream(bytes, cut, bytes.length - cut))));
		Assert.assertTrue(loader.applyChangeItem(item, 0));

		List<String> texts = new ArrayList<String>();
		for (IAdminHistoryDataRecord r : item.getDataRecords())
			texts.add(r.toString());
		// The records list the new role, user, group and rule first, then the two relations.
		Assert.assertEquals("[New role Editors, New user anna, New group Orders, New rule for Order in group Orders: readWrite,"
				+ " User anna given role Editors, Group Orders given to role Editors]", texts.toString());
		// The applied change leaves the store final-dirty, so the next save writes the tables.
		Assert.assertTrue(host.acm.saver.isFinalDirty());
		// the guest is anna now, with her role and its rule
		Assert.assertEquals("anna", host.cum.currentUser.netId);
		Assert.assertEquals("Editors", host.cum.currentRole.name);
		// READ_WRITE allows edit but not delete on the type.
		Assert.assertTrue(host.acm.isEditEnabled(td));
		Assert.assertFalse(host.acm.isDeleteEnabled(td));
		// the changed tables were marshalled again
		host.pers.saveData();
		host.close();
		host = new Host(folder);
		host.env.policy.userId = "anna";
		// Restarting as anna shows that the applied change was saved with her role.
		host.start();
		Assert.assertEquals("Editors", host.cum.currentRole.name);
		host.close();
	}
}
