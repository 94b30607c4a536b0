/*
 * Reads a repository's access-control data into the manager's store: users, access groups with
 * their rules, and roles that link users to groups. It also merges the same kind of data from
 * change records into the live store. Each of the three blocks starts with a version header and
 * goes to a reader for that format version. Older formats are one flat stream; newer ones are zip
 * archives with one numbered entry per object. Change records are parsed into a fresh store and
 * then synchronized into the current one in four steps: roles, users, groups, and last the role
 * links. These steps share the changed flags and the newRules map as fields and produce history
 * records along the way.
 */
package de.evbenia.admin.persistence.access;

import de.evbenia.admin.I18NKeys;
import de.evbenia.admin.access.entities.AccessControlDataStore;
import de.evbenia.admin.access.entities.AccessGroup;
import de.evbenia.admin.access.entities.AccessRule;
import de.evbenia.admin.access.entities.Role;
import de.evbenia.admin.access.entities.User;
import de.evbenia.admin.access.process.AccessControlManager;
import de.evbenia.admin.access.process.CurrentUserManager;
import de.evbenia.admin.history.process.AdminDataRecord;
import de.evbenia.admin.history.process.AdminDataRecordKey;
import de.evbenia.core.accessControl.IAccessControlEvents;
import de.evbenia.core.accessControl.IAdminHistoryDataRecord;
import de.evbenia.core.accessControl.IAdminHistoryLoader;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.utils.MapOfLists;
import de.evbenia.persistence.changeRecords.ApplyChangeRecordException;
import de.evbenia.persistence.changeRecords.IChangeItem;
import de.evbenia.persistence.process.zip.ZipPersistor;
import de.evbenia.persistence.repository.IDataLoader;
import de.evbenia.persistence.repository.InconsistentDataStructureException;
import de.evbenia.persistence.repository.RepositoryPersistor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipInputStream;

public class AccessControlLoader implements IDataLoader,IAdminHistoryLoader {

	private static final boolean DEBUG_PERSONAL = false;

	/**
	 * Event sent at the end of every loadData call, even when nothing was read; dispose removes
	 * its listeners.
	 */
	public static final EventType ACC_LOADED = new EventType();

	/**
	 * Supplies the repository blocks and the login mode; it must be set through
	 * setRepositoryPersistor before loadData runs.
	 */
	private RepositoryPersistor pers;

	private final AccessControlManager mgr;
	/**
	 * Orders zip entry names by number, so "2" comes before "10" where a plain string sort would
	 * put "10" first. Every entry name must parse as an int, otherwise sorting throws
	 * NumberFormatException.
	 */
	private Comparator<String> comparator = new Comparator<String>() {

		@Override
		public int compare(String o1, String o2) {
			int a = Integer.parseInt(o1);
			int b = Integer.parseInt(o2);

			return a-b;
		}
	};

	/**
	 * Set by dispose. Each reader loop checks it and returns false early, and the dispatching
	 * method then turns that into an "is not complete" exception.
	 */
	private boolean disposed;

	public AccessControlLoader(AccessControlManager mgr) {
		this.mgr = mgr;
	}

	public void setRepositoryPersistor(RepositoryPersistor pers) {
		this.pers=pers;
	}

	@Override
	public double getPriorityLevel() {
		return 2;
	}

	@Override
	public II18nMsg getLoadDescription() {
		return I18NKeys.loadTask;
	}

	@Override
	public II18nMsg getInitDescription() {
		return null;
	}

	@Override
	public void dispose() {
		disposed=true;
		Notifier.removeListener(ACC_LOADED);
	}

	/**
	 * Reads users, then groups, then roles. The order matters because role entries look up their
	 * users and groups in what the store already holds. With no repository file, or with the
	 * no-access-control login mode, nothing is read, but ACC_LOADED is still sent.
	 */
	@Override
	public void loadData() throws IOException {

		if(pers.hasRepositoryFile()){

			byte loginMode = pers.getLoginMode();

			if(loginMode!=CurrentUserManager.MODE_NO_ACCESS_CONTROL){
				DataInputStream in = null;
				try{
					in = new DataInputStream(pers.getUsersData());
				}catch(IOException e){
					// A missing entry shows up as a message starting with "no entry found". Only
					// that case becomes a data inconsistency; any other IOException is rethrown
					// unchanged.
					if(e.getMessage().startsWith("no entry found"))
						throw new InconsistentDataStructureException("Data inconsistency: This repository does not have a user access file.");
					else throw e;
				}
				// A users block exists, so the stored mode must be one the user manager accepts.
				// The stream is closed here because readUsers, which would otherwise close it, is
				// never reached.
				if(!CurrentUserManager.isValidLoginMode(loginMode)){
					in.close();
					throw new InconsistentDataStructureException("Data inconsistency: There is a user access file, but with the wrong login mode.");
				}


				// readUsers closes the stream on every path, so the variable can be reused for the
				// next block.
				readUsers(in, mgr.getStore());

				in = null;
				try{
					in = new DataInputStream(pers.getAccessGroupData());
				}catch(IOException e){
					if(e.getMessage().startsWith("no entry found"))
						throw new InconsistentDataStructureException("Data inconsistency: This repository does not have a user access rule file.");
					else throw e;
				}
				readGroups(in, mgr.getStore());


				in = null;
				try{
					in = new DataInputStream(pers.getRolesData());
				}catch(IOException e){
					if(e.getMessage().startsWith("no entry found"))
						throw new InconsistentDataStructureException("Data inconsistency: This repository does not have a user role file.");
					else throw e;
				}
				readRoles(in, mgr.getStore());
			}
		}

		Notifier.notify(ACC_LOADED);
	}

	@Override
	public void initializeData() {
		mgr.resetOriginalState();
	}

	/**
	 * A versioned block starts with the marker byte 127 followed by a version byte; for example
	 * the bytes 127 and 11 select readUsersV11. Any other first byte leaves version at 0, which is
	 * rejected in the same way as an unknown version.
	 */
	private void readUsers(DataInputStream in, AccessControlDataStore store) throws IOException {
		boolean loopComplete=false;

		try{
			byte firstByte = in.readByte();
			int version = 0;

			if(firstByte == 127)
				version = in.readByte();

			if(version == 7)
				loopComplete = readUsersV7(in,store);
			else if(version == 8)
				loopComplete = readUsersV8(in,store);
			else if(version == 9)
				loopComplete = readUsersV9(in,store);
			else if(version == 10)
				loopComplete = readUsersV10(in,store);
			else if(version == 11)
				loopComplete = readUsersV11(in,store);
			else
				throw new InconsistentDataStructureException("Repository version problem: The repository user file version is not supported.");
		}finally{
			// Closing is tried even when a reader throws. A failure to close is ignored so that it
			// cannot replace the reading error.
			try{
				in.close();
			}catch(IOException e){}
		}

		// Also reached when a reader returns false because of disposal, leftover bytes or a
		// truncated record.
		if(!loopComplete)
			throw new InconsistentDataStructureException("Data inconsistency: The user access file is not complete.");
	}

	/**
	 * Version 7 stores users back to back with no count, so the loop runs until EOFException.
	 * loopComplete is cleared after each netId and set again only once the whole record has been
	 * read. An EOF in the middle of a record therefore yields false, while an EOF exactly at a
	 * record boundary yields true. A block with no user at all also yields false.
	 */
	private boolean readUsersV7(DataInputStream in, AccessControlDataStore store) throws IOException{
		boolean loopComplete=false;

		try {
			while(!disposed){
				String netId = in.readUTF();
				loopComplete=false;

				// Users are matched by netId here; from version 9 on a numeric id is used instead.
				User user = store.findOrCreateUser(netId);
				user.name = in.readUTF();
				user.firstName = in.readUTF();
				user.businessUnit = in.readUTF();
				user.adminNotice = in.readUTF();
				user.activeSince = in.readLong();

				// The password is prefixed by a single length byte read as a signed byte.
				byte length = in.readByte();
				byte[] passwd = new byte[length];
				for(int i=0;i<length;i++)
					passwd[i] = in.readByte();

				user.password = passwd;

				loopComplete=true;
			}
		} catch (EOFException e) {
			//EOFException is fine here.
		}

		return loopComplete;
	}

	/**
	 * Version 8 holds one zip entry per user, each named by a number. The rest of the stream is
	 * first copied into a buffer sized by available(), and the archive is read from that buffer.
	 */
	private boolean readUsersV8(DataInputStream stream, AccessControlDataStore store) throws IOException{
		int count = stream.available();
		byte[] buffer = new byte[count];
		stream.readFully(buffer);

		ZipPersistor zip = new ZipPersistor();
		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(buffer));
		zip.populate(zis);

		String[] names = zip.getEntryNames();

		// Entries are applied in numeric name order, which is also the order in which new users
		// are created in the store.
		Arrays.sort(names, comparator);

		for(String name:names){

			if(disposed)
				return false;

			DataInputStream in = new DataInputStream(zip.getAsInputStream(name));
			String netId = in.readUTF();

			User user = store.findOrCreateUser(netId);
			user.name = in.readUTF();
			user.firstName = in.readUTF();
			user.businessUnit = in.readUTF();
			user.adminNotice = in.readUTF();
			user.activeSince = in.readLong();

			byte passwordLength = in.readByte();
			byte[] passwd = new byte[passwordLength];
			for(int j=0;j<passwordLength;j++)
				passwd[j] = in.readByte();

			user.password = passwd;

			// Bytes left over in an entry mean the record layout does not match the version, so
			// the whole block is reported as incomplete.
			if(in.available()!=0)
				return false;
		}

		return true;
	}


	/**
	 * Same as version 8, except each entry begins with an int id used to find or create the user;
	 * the netId then becomes an ordinary field.
	 */
	private boolean readUsersV9(DataInputStream stream, AccessControlDataStore store) throws IOException{
		int count = stream.available();
		byte[] buffer = new byte[count];
		stream.readFully(buffer);

		ZipPersistor zip = new ZipPersistor();
		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(buffer));
		zip.populate(zis);

		String[] names = zip.getEntryNames();

		Arrays.sort(names, comparator);

		for(String name:names){

			if(disposed)
				return false;

			DataInputStream in = new DataInputStream(zip.getAsInputStream(name));

			int id = in.readInt();
			User user = store.findOrCreateUser(id);

			user.netId = in.readUTF();
			user.name = in.readUTF();
			user.firstName = in.readUTF();
			user.businessUnit = in.readUTF();
			user.adminNotice = in.readUTF();
			user.activeSince = in.readLong();

			byte passwordLength = in.readByte();
			byte[] passwd = new byte[passwordLength];
			for(int j=0;j<passwordLength;j++)
				passwd[j] = in.readByte();

			user.password = passwd;

			if(in.available()!=0)
				return false;
		}

		return true;
	}

	/**
	 * Adds the noPersonal flag after adminNotice, and hands the stream to the zip reader directly
	 * instead of buffering it first.
	 */
	private boolean readUsersV10(DataInputStream stream, AccessControlDataStore store) throws IOException{

		ZipPersistor zip = new ZipPersistor();
		ZipInputStream zis = new ZipInputStream(stream);
		zip.populate(zis);

		String[] names = zip.getEntryNames();

		Arrays.sort(names, comparator);

		for(String name:names){

			if(disposed)
				return false;

			DataInputStream in = new DataInputStream(zip.getAsInputStream(name));

			int id = in.readInt();
			User user = store.findOrCreateUser(id);

			user.netId = in.readUTF();
			user.name = in.readUTF();
			user.firstName = in.readUTF();
			user.businessUnit = in.readUTF();
			user.adminNotice = in.readUTF();
			user.noPersonal = in.readBoolean();
			user.activeSince = in.readLong();

			byte passwordLength = in.readByte();
			byte[] passwd = new byte[passwordLength];
			for(int j=0;j<passwordLength;j++)
				passwd[j] = in.readByte();

			user.password = passwd;

			if(in.available()!=0)
				return false;
		}

		return true;
	}


	/**
	 * Adds lastLogin after activeSince; otherwise identical to version 10.
	 */
	private boolean readUsersV11(DataInputStream stream, AccessControlDataStore store) throws IOException{

		ZipPersistor zip = new ZipPersistor();
		ZipInputStream zis = new ZipInputStream(stream);
		zip.populate(zis);

		String[] names = zip.getEntryNames();

		Arrays.sort(names, comparator);

		for(String name:names){

			if(disposed)
				return false;

			DataInputStream in = new DataInputStream(zip.getAsInputStream(name));

			int id = in.readInt();
			User user = store.findOrCreateUser(id);

			user.netId = in.readUTF();
			user.name = in.readUTF();
			user.firstName = in.readUTF();
			user.businessUnit = in.readUTF();
			user.adminNotice = in.readUTF();
			user.noPersonal = in.readBoolean();
			user.activeSince = in.readLong();
			user.lastLogin = in.readLong();

			byte passwordLength = in.readByte();
			byte[] passwd = new byte[passwordLength];
			for(int j=0;j<passwordLength;j++)
				passwd[j] = in.readByte();

			user.password = passwd;

			if(in.available()!=0)
				return false;
		}

		return true;
	}



	/**
	 * Same header scheme as readUsers: the marker 127 followed by group version 2, 3 or 4.
	 */
	private void readGroups(DataInputStream in, AccessControlDataStore store) throws IOException{
		boolean loopComplete=false;

		try{
			byte firstByte = in.readByte();
			int version = 0;

			if(firstByte == 127)
				version = in.readByte();

			if(version == 2)
				loopComplete = readGroupsV2(in,store);
			else if(version == 3)
				loopComplete = readGroupsV3(in,store);
			else if(version == 4)
				loopComplete = readGroupsV4(in,store);
			else
				throw new InconsistentDataStructureException("Repository version problem: The repository user access rule file version is not supported.");
		}finally{
			try{
				in.close();
			}catch(IOException e){}
		}

		if(!loopComplete)
			throw new InconsistentDataStructureException("Data inconsistency: The user access rule file is not complete.");
	}

	/**
	 * Version 2 is an unzipped sequence of groups read until EOFException, with the same
	 * loopComplete rule as readUsersV7. Each group is added as a new AccessGroup. Rule keys are
	 * never assigned in this format; only type and privilege are taken.
	 */
	private boolean readGroupsV2(DataInputStream in, AccessControlDataStore store) throws IOException{
		boolean loopComplete=false;

		try {

			while(!disposed){
				String name = in.readUTF();

				loopComplete=false;

				@SuppressWarnings("unused")
				// not used anymore, keys are used in {@link AccessRule}s instead.
				int ruleVersion = in.readInt();

				AccessGroup group = new AccessGroup();
				group.name = name;
				store.add(group);

				int ruleSize = in.readInt();

				group.rules.clear();
				for(int i=0;i<ruleSize;i++){
					AccessRule rule = new AccessRule();
					@SuppressWarnings("unused")
					// not used anymore, units are looked up individually via their keys.
					String unitName = in.readUTF();
					rule.type = in.readInt();
					rule.privilege = in.readInt();

					group.rules.add(rule);
				}

				loopComplete=true;
			}

		} catch (EOFException e) {
			//EOFException is fine here.
		}

		return loopComplete;
	}

	/**
	 * Version 3 reads groups from a zip with one numbered entry per group. Rule fields shrink to a
	 * short key, a byte type and a byte privilege.
	 */
	private boolean readGroupsV3(DataInputStream stream, AccessControlDataStore store) throws IOException{
		int count = stream.available();
		byte[] buffer = new byte[count];
		stream.readFully(buffer);

		ZipPersistor zip = new ZipPersistor();
		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(buffer));
		zip.populate(zis);

		String[] names = zip.getEntryNames();

		Arrays.sort(names, comparator);

		for(String key:names){
			if(disposed)
				return false;

			DataInputStream in = new DataInputStream(zip.getAsInputStream(key));

			String name = in.readUTF();
			AccessGroup group = new AccessGroup();
			group.name = name;
			store.add(group);

			int ruleSize = in.readInt();

			group.rules.clear();
			for(int j=0;j<ruleSize;j++){
				AccessRule rule = new AccessRule();
				// The key is stored as a signed short and shifted into the unsigned range 0 to
				// 65535. For example, a stored value that reads as -2 becomes -2 + 65536 = 65534.
				rule.key = in.readShort();
				if(rule.key<0)
					rule.key += 65536;
				rule.type = in.readByte();
				rule.privilege = in.readByte();

				group.rules.add(rule);
			}

			if(in.available()!=0)
				return false;
		}

		return true;
	}

	/**
	 * Version 4 adds an int id in front of each group name; the id is used for groups created
	 * here.
	 */
	private boolean readGroupsV4(DataInputStream stream, AccessControlDataStore store) throws IOException{
		ZipPersistor zip = new ZipPersistor();
		ZipInputStream zis = new ZipInputStream(stream);
		zip.populate(zis);

		String[] names = zip.getEntryNames();

		Arrays.sort(names, comparator);

		for(String key:names){
			if(disposed)
				return false;

			DataInputStream in = new DataInputStream(zip.getAsInputStream(key));
			int id = in.readInt();
			String name = in.readUTF();


			final AccessGroup group;
			// The entry named "PROTECTED" does not create a group. Its rules go into the store's
			// existing noReadGroup, whose old rules are cleared first, and the id read from the
			// entry is not applied to it.
			if("PROTECTED".equals(name))
				group = store.noReadGroup;
			else{
				group = new AccessGroup();
				group.id=id;
				group.name = name;
				store.add(group);
			}

			int ruleSize = in.readInt();

			group.rules.clear();
			for(int j=0;j<ruleSize;j++){
				AccessRule rule = new AccessRule();
				rule.key = in.readShort();
				if(rule.key<0)
					rule.key += 65536;
				rule.type = in.readByte();
				rule.privilege = in.readByte();

				group.rules.add(rule);
			}

			if(in.available()!=0)
				return false;
		}

		return true;
	}


	/**
	 * Same header scheme: the marker 127 followed by role version 1, 2 or 3.
	 */
	private void readRoles(DataInputStream in, AccessControlDataStore store) throws IOException{
		boolean loopComplete=false;

		try{
			byte firstByte = in.readByte();
			int version = 0;

			if(firstByte == 127)
				version = in.readByte();

			if(version == 1)
				loopComplete = readRolesV1(in,store);
			else if(version == 2)
				loopComplete = readRolesV2(in,store);
			else if(version == 3)
				loopComplete = readRolesV3(in,store);
			else
				throw new InconsistentDataStructureException("Repository version problem: The repository user roles file version is not supported.");
		}finally{
			try{
				in.close();
			}catch(IOException e){}
		}

		if(!loopComplete)
			throw new InconsistentDataStructureException("Data inconsistency: The user access roles file is not complete.");
	}

	/**
	 * Version 1 reads roles until EOFException, with the same loopComplete rule as readUsersV7.
	 * Users are referenced by their index in the store's user list and groups by name.
	 */
	private boolean readRolesV1(DataInputStream in, AccessControlDataStore store) throws IOException{
		boolean loopComplete=false;

		try {
			while(!disposed){
				String name = in.readUTF();

				// The legacy name is mapped to "Administrator" so that it merges with a role of
				// that name already in the store.
				if("is Admin".equals(name))
					name="Administrator";

				loopComplete=false;

				// An existing role with the same name is reused instead of adding a second one.
				Role role = null;

				for(Role r:store.getRoles())
					if(name.equals(r.name)){
						role=r;
						break;
					}

				if(role==null) {
					role = new Role();
					role.name = name;
					store.add(role);
				}


				int size = in.readInt();
				for(int i=0;i<size;i++){

					int index = in.readInt();

					// An index outside the user list is skipped silently; in version 2 the same
					// case fails the whole block.
					try{
						User user = store.getUsers().get(index);
						store.relateUserAndRole(role, user);
					}catch(IndexOutOfBoundsException e){}
				}

				size = in.readInt();
				for(int i=0;i<size;i++){
					String newGroupName =in.readUTF();

					boolean groupExists = false;
					for(AccessGroup g:store.groups){
						if(g.name.equals(newGroupName)){
							groupExists = true;
							store.relateRoleAndGroup(role, g);
							break;
						}
					}
					// A group name not yet in the store creates an empty group so that the link
					// can still be made.
					if(!groupExists){
						AccessGroup accGroup = new AccessGroup();
						accGroup.name = newGroupName;
						store.add(accGroup);
						store.relateRoleAndGroup(role, accGroup);
					}
				}

				loopComplete=true;
			}
		} catch (EOFException e) {
			//EOFException is fine here.
		}

		return loopComplete;
	}

	/**
	 * Version 2 stores roles as zip entries and refers to users and groups by their position in
	 * the store's lists, so both must be loaded first. An index outside a list ends reading with
	 * false.
	 */
	private boolean readRolesV2(DataInputStream stream, AccessControlDataStore store) throws IOException{
		int count = stream.available();
		byte[] buffer = new byte[count];
		stream.readFully(buffer);

		ZipPersistor zip = new ZipPersistor();
		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(buffer));
		zip.populate(zis);

		String[] names = zip.getEntryNames();

		Arrays.sort(names, comparator);

		for(String key:names){
			DataInputStream in = new DataInputStream(zip.getAsInputStream(key));

			String name = in.readUTF();

			Role role = null;
			// The two built-in role names load into the store's own adminRole and importRole
			// objects rather than into new roles; other names get a new Role.
			if("Administrator".equals(name))
				role = store.adminRole;
			else if("Import Manager".equals(name))
				role = store.importRole;
			else{
				role = new Role();
				role.name = name;
				store.add(role);
			}

			int size = in.readInt();
			for(int i=0;i<size;i++){
				if(disposed)
					return false;

				int index = in.readInt();
				try{
					User user = store.getUsers().get(index);

					store.relateUserAndRole(role, user);
				}catch(IndexOutOfBoundsException e){
					return false;
				}
			}
			size = in.readInt();
			for(int i=0;i<size;i++){
				if(disposed)
					return false;

				int index = in.readInt();

				try{
					AccessGroup group = store.groups.get(index);
					store.relateRoleAndGroup(role, group);
				}catch(IndexOutOfBoundsException e){
					return false;
				}
			}

			if(in.available()!=0)
				return false;
		}

		return true;
	}

	/**
	 * Version 3 refers to users and groups by id through getUser and getGroup instead of by list
	 * position. An IndexOutOfBoundsException from either lookup ends reading with false.
	 */
	private boolean readRolesV3(DataInputStream stream, AccessControlDataStore store) throws IOException{
		ZipPersistor zip = new ZipPersistor();
		ZipInputStream zis = new ZipInputStream(stream);
		zip.populate(zis);

		String[] names = zip.getEntryNames();

		Arrays.sort(names, comparator);

		for(String key:names){
			DataInputStream in = new DataInputStream(zip.getAsInputStream(key));

			int id = in.readInt();
			String name = in.readUTF();

			Role role = null;
			if("Administrator".equals(name))
				role = store.adminRole;
			else if("Import Manager".equals(name))
				role = store.importRole;
			else{
				role = new Role();
				role.id=id;
				role.name = name;
				store.add(role);
			}

			int size = in.readInt();
			for(int i=0;i<size;i++){
				if(disposed)
					return false;

				id = in.readInt();
				try{
					User user = store.getUser(id);

					store.relateUserAndRole(role, user);
				}catch(IndexOutOfBoundsException e){
					return false;
				}
			}
			size = in.readInt();
			for(int i=0;i<size;i++){
				if(disposed)
					return false;

				id = in.readInt();

				try{
					AccessGroup group = store.getGroup(id);
					store.relateRoleAndGroup(role, group);
				}catch(IndexOutOfBoundsException e){
					return false;
				}
			}

			if(in.available()!=0)
				return false;
		}

		return true;
	}

	/**
	 * Only record type 3 belongs to this loader; any other type returns null. The entry holds
	 * three blocks, each prefixed by an int length, in the order users, roles, groups. An
	 * IOException stops reading and leaves the later blocks null, which applyChangeItem then
	 * rejects.
	 */
	@Override
	public IChangeItem readChangeRecordEntry(byte type, DataInputStream in) {
		if(type != 3)
			return null;

		AccessControlChangeItem changeItem = new AccessControlChangeItem();

		try{
			int length = in.readInt();
			changeItem.users = new byte[length];
			in.readFully(changeItem.users);

			length = in.readInt();
			changeItem.roles = new byte[length];
			in.readFully(changeItem.roles);

			length = in.readInt();
			changeItem.groups = new byte[length];
			in.readFully(changeItem.groups);
		}catch(IOException e){}

		return changeItem;
	}

	/**
	 * Change flags set as side effects by the synchronize methods. applyChangeItem reads them to
	 * decide which blocks to write out again and whether the manager is dirty.
	 */
	private boolean groupsChanged;
	private boolean rolesChanged;
	private boolean usersChanged;
	/**
	 * Rules added during the current synchronizeGroups call, keyed by their group. The map is
	 * recreated at the start of that call and filled by synchronizeRules, so synchronizeRules must
	 * only run from there.
	 */
	private  MapOfLists<AccessGroup,AccessRule> newRules;
	/**
	 * Parses the record into a fresh store in the order users, groups, roles, so that role links
	 * can resolve, and then merges it into the manager's store. Any IOException, including an
	 * unsupported version, is wrapped in ApplyChangeRecordException. Items of other types return
	 * false.
	 */
	@Override
	public boolean applyChangeItem(IChangeItem item, long lastModified) throws ApplyChangeRecordException {
		if(item instanceof AccessControlChangeItem){
			AccessControlChangeItem changeItem = (AccessControlChangeItem) item;

			AccessControlDataStore newStore = new AccessControlDataStore();
			// A record cut short leaves the blocks after the cut null: it is incomplete too.
			if(changeItem.users==null || changeItem.roles==null || changeItem.groups==null)
				throw new ApplyChangeRecordException(new EOFException("incomplete change record"));

			try{
				readUsers(new DataInputStream(new ByteArrayInputStream(changeItem.users)), newStore);
				readGroups(new DataInputStream(new ByteArrayInputStream(changeItem.groups)), newStore);
				readRoles(new DataInputStream(new ByteArrayInputStream(changeItem.roles)), newStore);
			}catch(IOException e){
				throw new ApplyChangeRecordException(e);
			}

			// Each flag is reset just before the step that first sets it.
			// synchronizeRolesWithUsersAndGroups can set all three again later, so the final
			// values cover all four steps.
			rolesChanged = false;
			List<AdminDataRecord> records = synchronizeRoles(mgr.getStore(), newStore, true);
			if(!records.isEmpty()){
				changeItem.addDataRecords(records);
				rolesChanged = true;
			}

			usersChanged = false;
			records = synchronizeUsers(mgr.getStore(), newStore, true, true);
			if(!records.isEmpty()){
				changeItem.addDataRecords(records);
				usersChanged = !records.isEmpty();
			}

			groupsChanged = false;
			records = synchronizeGroups(mgr.getStore(), newStore, true);
			if(groupsChanged)
				changeItem.addDataRecords(records);

			// Runs last because it looks up roles, users and groups by id in the store that has
			// just been synchronized.
			records = synchronizeRolesWithUsersAndGroups(mgr.getStore(),newStore,true);
			if(!records.isEmpty()){
				mgr.saver.marshalRoles(lastModified);
				mgr.finalDirty=true;
				changeItem.addDataRecords(records);
			}

			mgr.resetOriginalState();
			mgr.assureCurrentRole();

			if(rolesChanged)
				mgr.saver.marshalRoles(lastModified);
			if(usersChanged)
				mgr.saver.marshalUsers(lastModified);
			if(groupsChanged)
				mgr.saver.marshalAccessGroups(lastModified);


			// Overwrites the value assigned above. Any record from the link step also sets
			// rolesChanged, so a link change still leaves this true.
			mgr.finalDirty = rolesChanged||usersChanged||groupsChanged;

			// A guest session is switched back to its original user once that user exists in the
			// store again after the merge.
			if(mgr.cum.isGuest() && mgr.getUser(mgr.origUserId)!=null){
				mgr.cum.adaptedUserId="";
				mgr.cum.initCurrentUser(mgr.origUserId);
			}

			Notifier.notify(mgr.RULES_UPDATED);
			Notifier.notify(IAccessControlEvents.ROLE_DATA_CHANGED );
			Notifier.notify(mgr.MODIFIED );

			return true;
		}

		return false;
	}

	@Override
	public void finalizeChangeRecordReading() {}

	/**
	 * Merges the given new acs data with the current store.
	 * document indicates whether AdminDataRecords are to be created in the process.
	 * The created records are returned as a list.
	 * 
	 * @param store the current user rules etc
	 * @param newStore the store that was just applied from a change record.
	 * @param document indicates whether or not an AdminDataRecord is to be created.
	 * @param changeInMgr whether users deleted from the store are also removed in the mgr.
	 * @return a list of data records.
	 */
	public List<AdminDataRecord> synchronizeStores(AccessControlDataStore store, AccessControlDataStore newStore,boolean document,boolean changeInMgr){
		// Runs the same four steps in the same order as applyChangeItem. It does not reset the
		// change flags, write any block or send events.
		List<AdminDataRecord> records = synchronizeRoles(store, newStore, document);

		records.addAll( synchronizeUsers(store, newStore, document,changeInMgr));

		records.addAll(synchronizeGroups(store, newStore, document));

		records.addAll(synchronizeRolesWithUsersAndGroups(store,newStore,document));

		return records;
	}



	/**
	 * Makes the store's role list match newStore's list in content and order. Existing Role
	 * objects equal to a new one are kept, with their id and name updated. Roles without a match
	 * are dropped and, when document is set, produce roleRemoved records. New entries are fresh
	 * Role objects, not the instances from newStore.
	 */
	private List<AdminDataRecord> synchronizeRoles(AccessControlDataStore store,
			AccessControlDataStore newStore, boolean document) {
		List<AdminDataRecord> records = new ArrayList<AdminDataRecord>();

		List<Role> newSequence = new ArrayList<Role>();
		List<Role> oldSequence = store.getRoles();

		List<Role> toBeRemoved = store.getRoles();

		for(Role nRole:newStore.roles){
			for(Role tbr:toBeRemoved){
				if(tbr.equals(nRole)){
					toBeRemoved.remove(tbr);
					break;
				}
			}
		}

		// Removed roles are taken out of oldSequence only when documenting, so the position check
		// below compares against the surviving order. Without document no sequence record is made
		// anyway.
		if(document){
			for(Role role:toBeRemoved){
				records.add( AdminDataRecordKey.roleRemoved.createRecord(role.name) );
				oldSequence.remove(role);
			}
		}

		// pointer is the index in the new list; a matched role sitting at a different index in
		// oldSequence marks a reorder. With old A, B, C and new B, A, C, the first match B is
		// compared with old index 0, which holds A, so roleSequence is recorded. Dropping C alone
		// gives no reorder record.
		int pointer=0;
		boolean sequenceChanged = false;
		for(Role nRole:newStore.roles){
			Role role = null;
			for(Role r:oldSequence)
				if(r.equals(nRole)){
					role=r;
					if(document && !sequenceChanged && (pointer>=oldSequence.size() || !oldSequence.get(pointer).equals(role)) )
						sequenceChanged=true;
					break;
				}

			boolean isNew=false;
			if(role==null){
				role = new Role();
				isNew=true;
			}

			// equalsFields decides whether the role needs an update. A new role is filled from
			// nRole and recorded as roleNew; a changed one is recorded as a rename from its old
			// name.
			if(isNew || !role.equalsFields(nRole)){

				role.id = nRole.id;

				if(document){
					AdminDataRecord record = null;
					if(isNew) record = AdminDataRecordKey.roleNew.createRecord(nRole.name);
					else	  record = AdminDataRecordKey.roleNameChange.createRecord(role.name,nRole.name);

					records.add(record);
				}

				role.name = nRole.name;
			}

			newSequence.add(role);

			pointer++;
		}

		if(sequenceChanged)
			records.add(AdminDataRecordKey.roleSequence.createRecord());

		store.setRoles(newSequence);

		return records;
	}


	/**
	 * Uses the same matching and reorder check as synchronizeRoles, but for users. Every field is
	 * copied from the new user whenever equalsFields(nUser,false) reports a difference.
	 */
	private List<AdminDataRecord> synchronizeUsers(AccessControlDataStore store,
			AccessControlDataStore newStore, boolean document,boolean changeInMgr) {

		List<AdminDataRecord> records = new ArrayList<AdminDataRecord>();

		List<User> newSequence = new ArrayList<User>();
		List<User> oldSequence = store.getUsers();

		List<User> toBeRemoved = store.getUsers();

		for(User nUser:newStore.users){
			for(User tbr:toBeRemoved){
				if(tbr.equals(nUser)){
					toBeRemoved.remove(tbr);
					break;
				}
			}
		}

		if(document){
			for(User user:toBeRemoved){
				records.add( AdminDataRecordKey.userRemoved.createRecord(user.netId) );
				oldSequence.remove(user);
			}
		}

		int pointer=0;
		boolean sequenceChanged = false;
		for(User nUser:newStore.users){
			User user = null;
			for(User u:oldSequence)
				if(u.equals(nUser)){
					user=u;
					if(document && !sequenceChanged && (pointer>=oldSequence.size() || !oldSequence.get(pointer).equals(user)) )
						sequenceChanged=true;
					break;
				}

			boolean isNew=false;
			if(user==null){
				user = new User();
				isNew=true;
			}

			if(isNew || !user.equalsFields(nUser,false)){

				if(document){
					AdminDataRecord record = null;
					if(isNew) record = AdminDataRecordKey.userNew.createRecord(nUser.netId);
					else{
						if(user.noPersonal!=nUser.noPersonal)
							record = AdminDataRecordKey.userDataChangeWpers.createRecord(nUser.netId, nUser.noPersonal);
						else if(!user.equalsFields(nUser,true))
							record = AdminDataRecordKey.userDataChange.createRecord(nUser.netId);
					}

					if(record!=null)
						records.add(record);
				}

				user.id = nUser.id;
				user.netId = nUser.netId;
				user.name = nUser.name;
				user.firstName = nUser.firstName;
				user.businessUnit = nUser.businessUnit;
				user.adminNotice = nUser.adminNotice;
				user.activeSince = nUser.activeSince;
				user.lastLogin = nUser.lastLogin;
				user.noPersonal = nUser.noPersonal;
				user.password = nUser.password;
			}

			newSequence.add(user);

			pointer++;
		}

		if(sequenceChanged)
			records.add(AdminDataRecordKey.userSequence.createRecord());

		// setUsers returns the users that fell out of the list; with changeInMgr they are also
		// removed from the manager.
		List<User> deleted = store.setUsers(newSequence);
		if(changeInMgr)
		  mgr.remove(deleted);

		return records;
	}

	/**
	 * Uses the same matching scheme for groups, also setting groupsChanged and merging each
	 * group's rules through synchronizeRules. Groups whose name ends in "_personal" are still
	 * added, renamed and removed, but they get no groupNew or groupRemoved records.
	 */
	@SuppressWarnings("deprecation")
	private List<AdminDataRecord> synchronizeGroups(AccessControlDataStore store,
			AccessControlDataStore newStore,boolean document) {
		List<AdminDataRecord> records = new ArrayList<AdminDataRecord>();

		List<AccessGroup> newSequence = new ArrayList<AccessGroup>();
		List<AccessGroup> oldSequence = store.getGroups();

		List<AccessGroup> toBeRemoved = store.getGroups();

		for(AccessGroup nGroup:newStore.groups){
			for(AccessGroup tbr:toBeRemoved){
				if(tbr.equals(nGroup)){
					toBeRemoved.remove(tbr);
					break;
				}
			}
		}

		if(document){
			for(AccessGroup group:toBeRemoved){
				if(!group.name.endsWith("_personal"))
					records.add(AdminDataRecordKey.groupRemoved.createRecord(group.name));

				oldSequence.remove(group);
			}

			// Assigned directly rather than or-ed in; every later step only ever sets
			// groupsChanged to true.
			groupsChanged = !toBeRemoved.isEmpty();
		}


		newRules = new MapOfLists<AccessGroup, AccessRule>();
		int pointer=0;
		boolean sequenceChanged = false;
		for(AccessGroup nGroup:newStore.groups){
			AccessGroup group = null;
			for(AccessGroup g:oldSequence)
				if(g.equals(nGroup)){
					group=g;

					if(document && !sequenceChanged && (pointer>=oldSequence.size() || !oldSequence.get(pointer).equals(group)) ){
						sequenceChanged=true;
						groupsChanged=true;
					}
					break;
				}


			boolean isNew=false;
			if(group==null){
				group = new AccessGroup();
				isNew=true;
			}

			if(isNew || !group.equalsFields(nGroup)){

				group.id = nGroup.id;

				if(document){
					if(isNew){
						if(!nGroup.name.endsWith("_personal"))
							records.add( AdminDataRecordKey.groupNew.createRecord(nGroup.name) );
					}else
						records.add( AdminDataRecordKey.groupNameChange.createRecord(group.name, nGroup.name) );

					groupsChanged=true;
				}

				group.name = nGroup.name;
			}

			// Rules are merged for every group, new or existing, after the group's name is final,
			// because synchronizeRules reads group.name.
			records.addAll(synchronizeRules(group, nGroup,document));

			newSequence.add(group);

			pointer++;
		}

		if(sequenceChanged)
			records.add(AdminDataRecordKey.groupSequence.createRecord());

		store.setGroups(newSequence);

		// New rules are recorded only after setGroups. A rule without a unit first gets one from
		// the manager, and the record stores a copy of the rule.
		if(document){
			for(AccessGroup group:newRules.keySet()){
				for(AccessRule rule:newRules.getElements(group)){
					if(rule.unit==null)
						mgr.assignProtectedUnit(rule);

					if(!group.name.endsWith("_personal")){
						records.add( AdminDataRecordKey.ruleNew.createRecord( rule.getCopy(), group.name ) );
					}
				}
			}
		}

		return records;
	}

	/**
	 * Matches rules by type and key, keeping existing rule objects and updating their privilege.
	 * Unmatched new rules are copied and registered in newRules. Afterwards group.rules is
	 * replaced with the new order only if the two lists differ element by element.
	 */
	private List<AdminDataRecord> synchronizeRules(AccessGroup group, AccessGroup nGroup,boolean document) {
		List<AdminDataRecord> records = new ArrayList<AdminDataRecord>();

		List<AccessRule> newSequence = new ArrayList<AccessRule>();
		List<AccessRule> oldSequence = new ArrayList<AccessRule>();
		oldSequence.addAll( group.rules);

		List<AccessRule> toBeRemoved = new ArrayList<AccessRule>();
		toBeRemoved.addAll( group.rules);


		for(AccessRule nRule:nGroup.rules){
			AccessRule rule = null;
			for(AccessRule r:toBeRemoved)
				if(r.type==nRule.type && r.key==nRule.key){
					rule=r;
					toBeRemoved.remove(rule);
					break;
				}

			if(rule!=null){
				if(rule.privilege != nRule.privilege){
					rule.privilege = nRule.privilege;
					if(document){

						if(!nGroup.name.endsWith("_personal")){
							records.add( AdminDataRecordKey.rulePrivilegeSet.createRecord(rule.getCopy(), null) );
						}

						groupsChanged=true;
					}
				}
			}else{
				// A new rule sets groupsChanged even when not documenting; privilege changes and
				// removals set it only with document.
				rule = nRule.getCopy();
				newRules.addElement(group, rule);

				groupsChanged=true;
			}

			newSequence.add(rule);
		}

		// Removed rules disappear simply by not being put into newSequence; only the records
		// depend on document.
		if(document && !toBeRemoved.isEmpty()){
			for(AccessRule rule:toBeRemoved){
				if(!group.name.endsWith("_personal"))
					records.add( AdminDataRecordKey.ruleRemoved.createRecord(rule, group.name));
			}
			groupsChanged=true;
		}

		boolean changed = !Arrays.equals(group.rules.toArray(), newSequence.toArray());
		if(changed){

			groupsChanged|=changed;
			group.rules.clear();
			group.rules.addAll(newSequence);
		}


		return records;
	}

	/**
	 * For each role in the store, fetches the role with the same id from newStore and adds or
	 * removes user and group links until they match. It then reorders role.users and role.groups
	 * to newStore's order. Every store role must have a counterpart with its id in newStore, and
	 * linked users and groups are looked up by id in the already synchronized store.
	 */
	private List<AdminDataRecord> synchronizeRolesWithUsersAndGroups(AccessControlDataStore store, AccessControlDataStore newStore, boolean document){
		List<AdminDataRecord> records = new ArrayList<AdminDataRecord>();

		for(Role role:store.roles){
			Role nRole = newStore.getRole(role.id);
			List<User> removedUsers = new ArrayList<User>();
			removedUsers.addAll(role.users);

			for(User nUser:nRole.users){
				boolean userFound=false;
				for(User user:removedUsers){
					if(user.equals(nUser)){
						removedUsers.remove(user);
						userFound=true;
						break;
					}
				}

				if(!userFound){ // assign that user
					final User user = store.getUser(nUser.id);
					store.relateUserAndRole(role, user);

					if(document){
						records.add(AdminDataRecordKey.assignedUserRole.createRecord(user.netId, role.name));
						usersChanged= true;
						rolesChanged=true;
					}
				}
			}

			//removedUsers now contains all removed users which were assigned to this role before the change.
			if(!removedUsers.isEmpty()){
				for(User user:removedUsers){
					store.unrelateUserAndRole(role, user);

					if(document){
						records.add(AdminDataRecordKey.removedUserRole.createRecord(user.netId, role.name));
						usersChanged= true;
						rolesChanged=true;
					}
				}
			}

			// Example: users A and B linked in the store, but B and A in newStore. Membership is
			// unchanged, yet Arrays.equals fails on the order, so the list is rebuilt as B, A from
			// the store's own User objects.
			boolean changed = !Arrays.equals(nRole.users.toArray(),role.users.toArray());
			if(changed){
				rolesChanged=true;

				List<User> newSequence = new ArrayList<User>();
				for(User nUser:nRole.users)
					for(User user:role.users)
						if(user.equals(nUser)){
							newSequence.add(user);
							break;
						}

				role.users.clear();
				role.users.addAll(newSequence);
			}

			List<AccessGroup> removedGroups = new ArrayList<AccessGroup>();
			removedGroups.addAll(role.groups);
			for(AccessGroup nGroup:nRole.groups){
				boolean groupFound=false;
				for(AccessGroup group:removedGroups){
					if(group.equals(nGroup)){
						removedGroups.remove(group);
						groupFound=true;
						break;
					}
				}

				if(!groupFound){ // assign that group
					final AccessGroup group = store.getGroup(nGroup.id);
					store.relateRoleAndGroup(role, group);

					if(document){
						records.add(AdminDataRecordKey.assignedGroupRole.createRecord(group.name, role.name));
						groupsChanged= true;
						rolesChanged = true;
					}
				}
			}

			//removedGroups now contains all removed groups which were assigned to this role before the change.
			if(!removedGroups.isEmpty()){
				for(AccessGroup group:removedGroups){
					store.unrelateRoleAndGroup(role, group);

					if(document){
						records.add(AdminDataRecordKey.removedGroupRole.createRecord(group.name, role.name));
						groupsChanged= true;
						rolesChanged = true;
					}
				}
			}

			// Same reorder step as for users, applied to the role's group links.
			changed = !Arrays.equals(nRole.groups.toArray(),role.groups.toArray());
			if(changed){
				rolesChanged = true;

				List<AccessGroup> newSequence = new ArrayList<AccessGroup>();
				for(AccessGroup nGroup:nRole.groups)
					for(AccessGroup group:role.groups)
						if(group.equals(nGroup)){
							newSequence.add(group);
							break;
						}

				role.groups.clear();
				role.groups.addAll(newSequence);
			}
		}

		return records;
	}

	@Override
	public int getAdminHistoryRecordType() {
		return AdminDataRecord.TYPE;
	}

	@Override
	public IAdminHistoryDataRecord loadHistoryRecord(DataInputStream in) throws IOException {
		return AdminDataRecord.load(in);
	}


}
