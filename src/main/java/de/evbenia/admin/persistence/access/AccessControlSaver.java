/*
 * Turns the access control manager's users, roles and groups into byte tables and hands them to
 * the repository persistor. Each table is two header bytes followed by a zip archive with one
 * entry per list element, named by its index. getChangeItems marshals all three tables when the
 * manager commits dirty elements, stores them with timestamp 0 and wraps them in a change item,
 * which writeChangeItem later serialises. setRepositoryPersistor must be called before any method
 * that uses pers.
 */
package de.evbenia.admin.persistence.access;

import de.evbenia.admin.I18NKeys;
import de.evbenia.admin.access.entities.AccessGroup;
import de.evbenia.admin.access.entities.AccessRule;
import de.evbenia.admin.access.entities.Role;
import de.evbenia.admin.access.entities.User;
import de.evbenia.admin.access.process.AccessControlManager;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.persistence.changeRecords.ChangeRecord;
import de.evbenia.persistence.changeRecords.IChangeItem;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.process.zip.ZipPersistor;
import de.evbenia.persistence.repository.IDataSaver;
import de.evbenia.persistence.repository.IInterimFileContributor;
import de.evbenia.persistence.repository.RepositoryPersistor;
import de.evbenia.tableview.persistence.TableDescriptionSaver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * IDataSaver and IInterimFileContributor for the access control tables.
 */
public class AccessControlSaver implements IDataSaver, IInterimFileContributor {

	private final AccessControlManager mgr;
	private RepositoryPersistor pers;
		
	public AccessControlSaver(AccessControlManager mgr) {
		this.mgr = mgr;
	}
	
	public void setRepositoryPersistor(RepositoryPersistor pers) {
		this.pers = pers;
	}
	
	public double getPriorityLevel() {
		return 7d;
	}

	public II18nMsg getDescription() {
		return I18NKeys.saveDesc;
	}
	
	public boolean isDirty() {
		return mgr.isDirty();
	}

	/**
	 * Reads the manager's finalDirty field directly, apart from isDirty; resetFinalDirty clears
	 * that same field.
	 */
	public boolean isFinalDirty() {
		return mgr.finalDirty;
	}
	
	public void resetFinalDirty() {
		mgr.finalDirty = false;
	}

	public List<IChangeItem> getChangeItems() {
		List<IChangeItem> items = new ArrayList<IChangeItem>();
		// Only a successful commit yields a change item; the arrays passed to the persistor are
		// also kept in the item for writeChangeItem and getCheckSum.
		if ( mgr.commitDirtyElements() ) {
			AccessControlChangeItem item = new AccessControlChangeItem();
			pers.setUsersData(item.users = marshalUsers(), 0l);
			pers.setRolesData(item.roles = marshalRoles(), 0l);
			pers.setAccessGroupData(item.groups = marshalAccessGroups(), 0l);
			item.addDataRecords(mgr.getDifferences());
			items.add(item);
		}
		
		// Trigger deletion of description files
		if ( mgr.usersDeleted ) {
			// When users were deleted, the change items of every TableDescriptionSaver registered
			// with the persistor are appended, and the flag is then cleared so this happens once
			// per deletion.
			for ( IDataSaver saver: pers.savers ) {
				if ( saver instanceof TableDescriptionSaver )
					items.addAll(((TableDescriptionSaver) saver).getChangeItems());
			}
			mgr.usersDeleted = false;
			return items;
		} else
			return items;
		
	}
	


	/**
	 * Writes nothing and returns false for any item whose type is not 3, and returns false when
	 * writing fails. Each table is written as an int length followed by its bytes, in the order
	 * users, roles, groups.
	 */
	public boolean writeChangeItem(IChangeItem item, DataOutputStream out) {
		if ( item.getType() != 3 )
			return false;
		AccessControlChangeItem ai = (AccessControlChangeItem) item;
		try {
			out.writeInt(ai.users.length);
			out.write(ai.users);
			out.writeInt(ai.roles.length);
			out.write(ai.roles);
			out.writeInt(ai.groups.length);
			out.write(ai.groups);
		} catch ( IOException io ) {
			return false;
		}
		return true;
	}

	public void commitChanges(ChangeRecord record) {
		
	}

	/**
	 * Unlike getChangeItems, which stores with timestamp 0, this passes the caller's lastModified
	 * through; the roles and groups overloads do the same.
	 */
	public void marshalUsers(long lastModified) {
		pers.setUsersData(marshalUsers(), lastModified);
	}	
	
	private byte[] marshalUsers() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(stream);
		try {
			// Header byte 127 is followed by a table marker, 11 for users; roles use 3 and groups
			// use 4.
			out.writeByte(127);
			out.writeByte(11);
			ZipPersistor zip = new ZipPersistor();
			List<User> users = mgr.getStore().users;
			// Entry i holds the user's fields in exactly this write order, so a reader must follow
			// the same order.
			for ( int i=0; i<users.size(); i++ ) {
				User user = users.get(i);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream entryOut = new DataOutputStream(bos);
				entryOut.writeInt(user.id);
				entryOut.writeUTF(user.netId);
				entryOut.writeUTF(user.name);
				entryOut.writeUTF(user.firstName);
				entryOut.writeUTF(user.businessUnit);
				entryOut.writeUTF(user.adminNotice);
				entryOut.writeBoolean(user.noPersonal);
				entryOut.writeLong(user.activeSince);
				entryOut.writeLong(user.lastLogin);
				byte[] passwd = user.password; 
				// A null password is written as length 0, so it reads back the same as an empty
				// one.
				if ( passwd != null ) {
					entryOut.writeByte((byte) passwd.length);
					entryOut.write(passwd);
				} else
					entryOut.writeByte(0);
				entryOut.close();
				zip.setEntry(i + "", bos.toByteArray());
			}
			out.write(zip.getBytes());
		} catch ( IOException io ) {
			// On an IOException the error is logged and the bytes written so far are returned,
			// which is only the header if the failure came before the zip bytes were written.
			Logger.logInternalError(this, "Problem writing Users", io);
		}
		return stream.toByteArray();
	}

	public void marshalRoles(long lastModified) {
		pers.setRolesData(marshalRoles(), lastModified);
	}	
	
	private byte[] marshalRoles() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			DataOutputStream out = new DataOutputStream(stream);
			out.writeByte(127);
			out.writeByte(3);
			ZipPersistor zip = new ZipPersistor();
			List<Role> roles = mgr.getStore().roles;
			for ( int i=0; i<roles.size(); i++ ) {
				Role role = roles.get(i);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream entryOut = new DataOutputStream(bos);
				entryOut.writeInt(role.id);
				entryOut.writeUTF(role.name);
				// Users and groups are stored as a count followed by their ids, not as full
				// records.
				entryOut.writeInt(role.users.size());
				for ( User user: role.users )
					entryOut.writeInt(user.id);
				entryOut.writeInt(role.groups.size());
				for ( AccessGroup group: role.groups )
					entryOut.writeInt(group.id);
				entryOut.close();
				zip.setEntry(i + "", bos.toByteArray());
			}
			out.write(zip.getBytes());
		} catch ( IOException io ) {
			Logger.logInternalError(this, "Problem writing Roles", io);
		}
		return stream.toByteArray();
	}
	
	public void marshalAccessGroups(long lastModified) {
		pers.setAccessGroupData(marshalAccessGroups(), lastModified);
	}	
	
	private byte[] marshalAccessGroups() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			DataOutputStream out = new DataOutputStream(stream);
			out.writeByte(127);
			out.writeByte(4);
			ZipPersistor zip = new ZipPersistor();
			List<AccessGroup> groups = mgr.getStore().groups;
			for ( int i=0; i<groups.size(); i++ ) {
				AccessGroup group = groups.get(i);
				// Null rules are removed from the group in the store itself, so the count written
				// next matches the rules that follow.
				for ( Iterator<AccessRule> it = group.rules.iterator(); it.hasNext(); )
					if ( it.next() == null )
						it.remove();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream entryOut = new DataOutputStream(bos);
				entryOut.writeInt(group.id);
				entryOut.writeUTF(group.name);
				entryOut.writeInt(group.rules.size());
				for ( AccessRule rule: group.rules ) {
					// Each rule takes four bytes: a short key, a type byte and a privilege byte.
					entryOut.writeShort(rule.getKey());
					entryOut.writeByte(rule.type);
					entryOut.writeByte(rule.privilege);
				}
				entryOut.close();
				zip.setEntry(i + "", bos.toByteArray());
			}
			out.write(zip.getBytes());
		} catch ( IOException io ) {
			Logger.logInternalError(this, "Problem writing AccessGroups", io);
		}
		return stream.toByteArray();
	}
	
	
	public List<Resource> getFilesToCopy() {
		return null;
	}


	public List<Resource> getFilesToDelete() {
		return null;
	}


	
	public void saveData() {
		// Orphaned rules reported by the manager are logged, and the group table is rewritten with
		// timestamp 0; a null or empty report does nothing.
		if ( mgr.orphanedRules != null && mgr.orphanedRules.length() != 0 ) {
			Logger.logInternalError(this, mgr.orphanedRules.toString(), null);
			marshalAccessGroups(0l);
		}
	}

	
}
