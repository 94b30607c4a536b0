package de.evbenia.admin.access.process;

import de.evbenia.admin.I18NKeys;
import de.evbenia.admin.access.entities.Session;
import de.evbenia.admin.access.entities.User;
import de.evbenia.core.accessControl.IAccessControlEvents;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.UndoService;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.environment.Environment;
import de.evbenia.environment.IApplicationComponent;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.process.IBackupSupporter;
import de.evbenia.persistence.repository.IMultiUserHandler;
import de.evbenia.persistence.repository.RepositoryPersistor;
import de.evbenia.startup.NoSuccessfulInitException;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.SystemConfigManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The {@code SessionManager} class implements a {@link IApplicationComponent} that handles access
 * to multiple users. For this purpose the class observes user login sessions and their expiry time.
 * In addition, lock files are created for more sophisticated administrative tasks and prevent other
 * persons from these settings when a someone works on these important properties.
 */
public class SessionManager implements IApplicationComponent, IMultiUserHandler, IBackupSupporter {

	private static final String ADMIN_MAINTENANCE_STRING = "Administrator maintenance";
	private static final String USER_MAINTENANCE_STRING = "User administration running";
	private static final String NO_LOCK = "no lock";

	/**
	 * Notifications of this type are triggered by the {@code SessionManager} when the current
	 * session gets read-only.
	 */
	public static final EventType READONLY_SESSION = new EventType();

	/**
	 * {@code Listeners} handling this event type decide whether the current user may log in a
	 * second time. If so, the existing session of that user is replaced; otherwise the current
	 * session becomes read-only.
	 * 
	 * @see Notifier.Notification
	 */
	public static final EventType REQUIRE_DOUBLE_LOGIN = new EventType();

	private boolean multiSession;
	private Session currentSession;
	private boolean otherLock;
	private Environment env;
	private List<Resource> lockFiles;

	@Override
	public String getId() {
		return "SessionManager";
	}

	@Override
	public double getPriorityLevel() {
		return 4.0;
	}

	@Override
	public void initialize(Environment env) {
		// initialize runs only once. Later calls with another environment are ignored, so the
		// persistor link and the listeners are never registered twice.
		if (this.env != null)
			return; // not more then once
		this.env = env;
		RepositoryPersistor pers = (RepositoryPersistor) env.getComponent("RepositoryPersistor");
		if (pers != null)
			pers.setMultiUserHandler(this);
		hookListeners();
	}

	@Override
	public void start() {
		// not needed
	}

	@Override
	public void dispose() {
		// Locks and the session tag exist only in multi-user mode, so only then are they released.
		if (getCuManager().isHandlingMultipleUsers()) {
			try {
				deleteAdminLock();
				deleteUserAdminLock();
			} catch (IOException e) {
				Logger.logInternalError(this, "Dispose error: Cannot delete admin lock.", e);
			}
			suspendSession();
		}
		Notifier.removeListener(this);
	}

	private CurrentUserManager getCuManager() {
		return (CurrentUserManager) env.getComponent("CurrentUserManager");
	}

	private AccessControlManager getAccManager() {
		return (AccessControlManager) env.getComponent("AccessControlManager");
	}

	private Resource getSessionDir() {
		return env.policy.getOnlineUsersLocation();
	}

	private Resource getAdminLockFile() {
		return env.policy.getAdminLockFile();
	}

	private Resource getUserAdminLockFile() {
		return env.policy.getUserAdminLockFile();
	}

	private Resource getUserslogFile() {
		return env.policy.getUserslogFile();
	}

	/*
	 * Creates or resumes the current session, writes its entry in the tag files directory and a
	 * started entry in the userslog file.
	 */
	private void createSession() throws NoSuccessfulInitException, IOException {
		multiSession = SystemConfigManager.getDefault().isMultiSession();
		Session session = createCurrentSession(getCuManager().currentUser.netId);
		// This throws if another user holds the admin maintenance lock. That happens before the
		// tag file and the started entry are written.
		checkMaintenanceLock();
		if (session != null) {
			writeSessionFile(session);
			Resource usersLogFile = getUserslogFile();
			if (usersLogFile != null) {
				usersLogFile.append("started: " + getCuManager().currentUser.netId + " "
						+ new Date() + " " + Logger.VERSION
						+ getCuManager().getAdaptedByRepresentation() + "\r\n");
			}
		}
	}

	/*
	 * Removes the session tag file and writes the closed entry to the user-log file.
	 */
	private void suspendSession() {
		if (currentSession == null) {
			return;
		}
		try {
			deleteSessionFile(currentSession);
		} catch (IOException e1) {
			Logger.logInternalError(this, "Can't delete session tag file.", e1);
		}
		Resource usersLogFile = getUserslogFile();
		if (usersLogFile != null) {
			String logfileText = getCuManager().currentUser.netId + " " + new Date() + " "
					+ Logger.VERSION + getCuManager().getAdaptedByRepresentation();
			try {
				usersLogFile.append(" closed: " + logfileText + "\r\n");
			} catch (IOException e1) {
				Logger.logInternalError(this,
						"Can't write user closed information: " + logfileText, null);
			}
		}
		currentSession = null;
	}

	/**
	 * Allows Creating or resuming a manageable Session for the given user in the
	 * {@code SessionManager}.
	 * The {@code Session} keeps various information related to the actual working sessions of a 
	 * {@code User}.
	 * 
	 * @param userId the identifier of the currently logged on (or actualizing) {@code User}.
	 * @return the session that is created or resumed for the current user.
	 * @throws IOException in case of an error operating with the session files. 
	 */
	Session createCurrentSession(String userId) throws IOException {
		List<Session> sessions = readSessions();
		int counter = 0;
		for (Session s : sessions) {
			if (s.equalsUser(userId)) {
				if (multiSession) {
					// In multi-session mode the same user may hold several sessions. The new one
					// takes the next counter after the highest matching session.
					counter = Math.max(counter, s.counter + 1);
				} else {
					// Is a second login allowed?
					Task task = ExecutionEngine.getActualTask();
					II18nMsg oldName = null;
					if (task != null) {
						oldName = task.msg;
						task.setMsg(I18NKeys.doubleLoginDecision);
					}
					// When listeners refuse the second login, this session stays read-only: no
					// session is created, saving is disabled, and null is returned. The task
					// message is restored on both paths.
					if (!Notifier.notify(REQUIRE_DOUBLE_LOGIN, this).doit) {
						currentSession = null;
						Notifier.notify(READONLY_SESSION);
						UndoService.getDefault().dontSave = true;
						if (task != null) {
							task.setMsg(oldName);
						}
						return null;
					} else if (task != null) {
						task.setMsg(oldName);
					}

					// On an accepted second login, the other session's tag file is removed so only
					// this login remains.
					deleteSessionFile(s);
					break;
				}
			}
		}
		// Guests get no session. An existing session is kept with its creation time; only its tag
		// file is removed here so the caller can write it again.
		if (currentSession == null && !getCuManager().isGuest()) {
			currentSession = new Session(userId, new Date().getTime(), counter);
		} else {
			// actualize time
			deleteSessionFile(currentSession);
			if (currentSession != null) {
				currentSession.userId = userId;
			}
		}
		return currentSession;
	}

	public void loginModeChanged() {
		if (!checkSession()) {
			try {
				createSession();
			} catch (Exception e) {
				Logger.logInternalError(this,
						"Problem creating session after login mode changed", e);
			}
		}
	}

	@Override
	public void prepareForBackup() {
		Resource usersLogFile = getUserslogFile();
		String content = "";
		try {
			// A missing or unreadable log ends the method with nothing changed.
			content = usersLogFile.read();
		} catch (Exception e) {
			return;
		}
		if (content == null) {
			return;
		}
		String[] lines = content.split("\n");
		if (lines.length == 0) {
			return;
		}
		// Other users' lastLogin becomes exactly one day ago: 24*60*60*1000 = 86,400,000 ms before
		// now. The current user gets now.
		long date = new Date().getTime() - 24 * 60 * 60 * 1000;
		for (String line : lines) {
			// A log line such as "started: jdoe Mon ..." splits into "started" and "jdoe Mon ...".
			// The first word of the second part is the id.
			String[] parts = line.split(": ", 3);
			if (parts.length > 1) {
				String netId = parts[1].split(" ", 2)[0];
				User user = getAccManager().getUser(netId);
				if (user == null) {
					continue;
				}
				user.lastLogin = user == getCuManager().currentUser ? new Date().getTime() : date;
			}
		}
		// mark changes
		getAccManager().saver.marshalUsers(0);
		getAccManager().finalDirty = true;
	}

	/*
	 * add user and time information to avoid locks remaining actual
	 */
	private String getMaintenanceLockString() {
		long lockTime = new Date().getTime();
		return ADMIN_MAINTENANCE_STRING + " by " + currentSession.getFileRepresentation() + "__"
				+ lockTime;
	}

	private String getUserAdminLockString() {
		long lockTime = new Date().getTime();
		return USER_MAINTENANCE_STRING + " by " + currentSession.getFileRepresentation() + "__"
				+ lockTime;
	}

	private boolean isGoodLockStringFormat(String lock) {
		if (lock == null) {
			return false;
		}
		String[] parts = lock.split("__");
		if (parts.length != 2) {
			return false;
		}
		try {
			Long.parseLong(parts[1]);
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns a user-friendly representation of any lock string (user administration lock or admin
	 * maintenance lock).
	 * 
	 * @param lock
	 *            the lock string.
	 * @return a user-friendly representation of the lock string, or a bad lock string message if
	 *         the lock string is not well formed.
	 */
	public II18nMsg getLockStringRepresentation(String lock) {
		if (!isGoodLockStringFormat(lock)) {
			return new I18NMessage(I18NKeys.badLockString, lock);
		}
		String[] parts = lock.split("__");
		long time = Long.parseLong(parts[1]);
		parts = parts[0].split(" by ");
		String user = getAccManager().getUserRepresentation(parts[1]);
		return new I18NMessage(I18NKeys.lockString, parts[0], user,
				SimpleDateFormat.getDateTimeInstance().format(new Date(time)));
	}

	private boolean belongsToCurrentUser(String lock) {
		try {
			String[] parts = lock.split("__");
			parts = parts[0].split(" by ");
			String netId = parts[1];
			// the lock names the session as its file does, with its counter
			if (currentSession != null && netId.equals(currentSession.getFileRepresentation())) {
				return true;
			}
			return false;
		} catch (Exception e) {
			// A lock that cannot be parsed counts as the current user's. It never blocks this user
			// and may be deleted by them.
			return true; // a good suggestion
		}
	}

	/**
	 * Returns the administrative lock found as a user-friendly representation.
	 * 
	 * @return the administrative lock found as a user-friendly representation or {@code null} in
	 *         case of no lock.
	 * @throws IOException
	 *             in case of an error operating with the lock files.
	 */
	public II18nMsg getLockString() throws IOException {
		String oldLock = getAdminLockFile().read();
		if (oldLock != null) {
			return getLockStringRepresentation(oldLock);
		}
		return null;
	}

	private List<Session> readSessions() {
		List<Session> result = new ArrayList<Session>();
		List<Resource> members = null;
		Resource dir = getSessionDir();
		try {
			members = dir.members();
		} catch (IOException e1) {
			Logger.logInternalError(this, "Hint: Cannot read other existing sessions.", e1);
			// If the directory cannot be listed, otherLock is set, so ABOUT_TO_EDIT later denies
			// editing.
			otherLock = true;
			return Collections.emptyList();
		}
		for (Resource candidate : members) {
			String name = candidate.getName();
			if (name.endsWith("tag")) {
				// The name minus "tag" and the character before it, e.g. "abc.tag" gives "abc".
				String id = name.substring(0, name.length() - "tag".length() - 1);
				Resource file = dir.createResource(name);
				result.add(new Session(id, getTime(file)));
			}
		}
		return result;
	}

	void writeSessionFile(Session session) throws IOException {
		Resource sessionFile = env.policy.getSessionTagResource(session.getFileRepresentation());
		// The file holds the creation time in milliseconds, which deleteSessionFile and
		// checkSession compare against.
		sessionFile.write(new Long(session.creationTime).toString());
	}

	private void deleteSessionFile(Session session) throws IOException {
		if (session == null) {
			return;
		}
		Resource sessionFile = env.policy.getSessionTagResource(session.getFileRepresentation());
		// A tag file is removed only while it still holds this session's creation time. A file
		// another login has rewritten for the same name survives. An unreadable file reads as 0.
		if (session.creationTime == getTime(sessionFile)) {
			sessionFile.delete();
		}
	}

	protected List<Resource> readAdminUsers() {
		List<Resource> result = new ArrayList<Resource>();
		List<Resource> members = null;
		Resource dir = getSessionDir();
		try {
			members = dir.members();
		} catch (IOException e1) {
			return Collections.emptyList();
		}
		for (Resource candidate : members) {
			String name = candidate.getName();
			if (name.endsWith("_user_admin.lock")) {
				result.add(dir.createResource(name));
			}
		}
		return result;
	}

	private void hookListeners() {
		Notifier.addListener(new Listener(this, IAccessControlEvents.CURRENTUSERMGR_STARTED, 4) {

			@Override
			public void handleEvent(Notifier.Notification event) {
				try {
					CurrentUserManager cuMgr = getCuManager();
					if (cuMgr.isHandlingMultipleUsers()) {
						createSession();
					}
					// Once a non-guest user is started, this listener removes itself. While the
					// user is a guest it stays, so a later login still creates the session.
					if (!cuMgr.isGuest()) {
						Notifier.removeListener(this);
					}
				} catch (Exception e) {
					// Failing to create the session at startup aborts the application.
					StartUpManager.getDefault().emergencyExit(e);
				}
			}

		});

		Notifier.addListener(new Listener(this, IAccessControlEvents.CHECK_FOR_MULTIPLE_USERS, 4) {

			@Override
			public void handleEvent(Notifier.Notification event) {
				event.doit = !isSingleUser();
			}

		});

		Notifier.addListener(new Listener(this, MetaModelManager.ABOUT_TO_EDIT, 4) {

			@Override
			public void handleEvent(Notifier.Notification event) {
				try {
					createMaintenanceLock();
					// Editing is allowed only without multi-user handling or with a live session,
					// and never while another user holds the lock. If lock creation throws, doit
					// is left unchanged.
					event.doit = (!getCuManager().isHandlingMultipleUsers()
							|| currentSession != null)
							&& !otherLock;
				} catch (Exception e) {
					Logger.showError(this, I18NKeys.problemMaintenanceLock, e);
				}
			}

		});

		Notifier.addListener(new Listener(this, getAccManager().ABOUT_TO_EDIT) {

			@Override
			public void handleEvent(Notifier.Notification event) {
				// A true payload starts user administration and takes the lock. A false payload
				// releases it.
				if ((Boolean) event.data) {
					try {
						if (currentSession != null) {
							createUserAdminLock();
						}
					} catch (Exception e) {
						Logger.logInternalError(this, "Problem creating user admin lock", e);
					}
				} else {
					deleteUserAdminLock();
				}
			}

		});

		Notifier.addListener(new Listener(this, IAccessControlEvents.USER_ROLE_CHANGED) {

			@Override
			public void handleEvent(Notifier.Notification event) {
				try {
					// Losing the Administrator role releases this user's maintenance lock.
					if (!"Administrator".equals(event.data)) {
						deleteAdminLock();
					}
				} catch (IOException e) {
					Logger.logInternalError(this, "UserRoleChange error: Cannot delete admin lock.",
							e);
				}
			}

		});

		Notifier.addListener(new Listener(this, RepositoryPersistor.ABOUT_TO_SAVE, 4) {

			@Override
			public void handleEvent(Notifier.Notification event) {
				CurrentUserManager cuMgr = getCuManager();
				// Guests never save. In multi-user mode, saving also needs a still valid session.
				event.doit = !cuMgr.isGuest()
						&& (!cuMgr.isHandlingMultipleUsers() || checkSession());
				if (!event.doit && !cuMgr.isGuest()) {
					Logger.showMessage(I18NKeys.expired);
				}
			}

		});

	}

	private boolean checkSession() {
		if (currentSession != null) {
			try {
				List<Resource> members = getSessionDir().members();
				for (Resource candidate : members) {
					String name = candidate.getName();
					// The session is valid only while a tag file with its name still holds its
					// exact creation time. If another login replaced the file or deleteSessions
					// removed it, the session is dropped and later saves are refused.
					if (name.endsWith("tag") && currentSession
							.isFileRepresentation(FileUtil.getFileName(name))
							&& currentSession.creationTime == getTime(candidate)) {
						return true;
					}
				}
			} catch (IOException e) {
				Logger.showError(this, I18NKeys.errorReadingSessions, e);
				return false;
			}
		}
		currentSession = null;
		return false;
	}

	/**
	 * Used to determine the existing sessions except the current session.
	 * 
	 * @return list of the known sessions without the current session. 
	 */
	public List<Session> getUnsuspendedSessions() {
		List<Session> sessions = readSessions();
		for (Iterator<Session> it = sessions.iterator(); it.hasNext();) {
			Session session = it.next();
			if (session.equals(currentSession)) {
				it.remove();
			}
		}
		return sessions;
	}

	/**
	 * Used to determine the existing users locks.
	 * 
	 * @return existing user locks as user readable strings.
	 */
	public List<II18nMsg> checkLockFiles() {
		// deleteLock indexes into this list, so checkLockFiles must run first. The own lock and
		// files that fail to read are dropped from it, so it matches the returned texts.
		lockFiles = readAdminUsers();
		List<II18nMsg> strings = new ArrayList<II18nMsg>();
		for (Iterator<Resource> it = lockFiles.iterator(); it.hasNext();) {
			Resource file = it.next();
			String name = file.getName();
			if (name.substring(0, name.length() - "_user_admin.lock".length())
					.equals(env.policy.userId)) {
				it.remove();
			} else {
				try {
					strings.add(getLockStringRepresentation(file.read()));
				} catch (IOException e) {
					it.remove();
				}
			}
		}
		return strings;
	}

	/**
	 * Deletes a set of sessions, which the current user has identified to be suspended or outdated.
	 * 
	 * @param sessions the set of sessions as given from the {@code currentUser}.
	 * @throws IOException
	 *             in case of some error operating with the session files.
	 */
	public void deleteSessions(List<Session> sessions) throws IOException {
		for (Session s : sessions) {
			deleteSessionFile(s);
			Resource usersLogFile = getUserslogFile();
			if (usersLogFile != null) {
				usersLogFile.append("deleted: " + s.userId + " " + new Date() + " "
						+ Logger.VERSION + " by " + getCuManager().currentUser.netId + "\r\n");
			}
		}
	}

	public void deleteLock(int index) {
		Resource file = lockFiles.get(index);
		try {
			file.delete();
		} catch (IOException e) {
			Logger.showError(this, I18NKeys.problemMaintenanceLock, e);
		}
	}

	public boolean isHandlingMultipleUsers() {
		return getCuManager().isHandlingMultipleUsers();
	}

	public boolean isSingleUser() {
		if (!isHandlingMultipleUsers()) {
			return true;
		}
		try {
			int count = 0;
			List<Resource> members = getSessionDir().members();
			Resource tagFile = null;
			for (Resource r : members) {
				if (r.getName().endsWith("tag")) {
					count++;
					tagFile = r;
				}
			}
			// True only when exactly one tag file exists and it is this session's.
			if (count == 1 && currentSession != null && tagFile != null
					&& currentSession.isFileRepresentation(
							FileUtil.getFileName(tagFile.getName()))) {
				return true;
			}
			return false;
		} catch (IOException e) {
			Logger.showError(this, I18NKeys.errorReadingSessions, e);
		}
		return false;
	}

	public boolean isCurrentUserId(String userId) {
		return getCuManager().isCurrentUserId(userId);
	}

	/*
	 * to avoid changes in read-only data
	 */
	private void createMaintenanceLock() throws IOException {
		if (currentSession != null) {
			createLock(getMaintenanceLockString(), getAdminLockFile());
		}
	}

	private void createUserAdminLock() throws IOException {
		if (getCuManager().isHandlingMultipleUsers()) {
			getUserAdminLockFile().write(getUserAdminLockString());
		}
	}

	private void checkMaintenanceLock() throws IOException, NoSuccessfulInitException {
		String lockString = getAdminLockFile().read();
		if (isOtherLock(lockString)) {
			throw new NoSuccessfulInitException(
					new I18NMessage(I18NKeys.isLocked, getLockStringRepresentation(lockString)),
					true);
		}
	}

	private boolean isOtherLock(String lockString) {
		if (lockString != null && lockString.startsWith(ADMIN_MAINTENANCE_STRING)) {
			if (!belongsToCurrentUser(lockString)) {
				return true;
			}
		}
		return false;
	}

	private void deleteAdminLock() throws IOException {
		// When another user holds the lock, the file is left untouched.
		if (otherLock)
			return;
		Resource file = getAdminLockFile();
		String oldLock = file.read();
		if (oldLock != null && belongsToCurrentUser(oldLock)) {
			file.delete();
		}
	}

	private void deleteUserAdminLock() {
		try {
			getUserAdminLockFile().delete();
		} catch (IOException e) {
			// do nothing
		}
	}

	private void createLock(String lockText, Resource lockFile) throws IOException {
		// The flag is reset on every attempt so that it reflects only the current state of the
		// lock file.
		otherLock = false;
		String oldLock = lockFile.read();
		// An own well-formed lock is reused. Another user's lock sets otherLock. A malformed lock
		// is deleted and overwritten.
		if (oldLock != null) {
			if (isGoodLockStringFormat(oldLock)) {
				if (belongsToCurrentUser(oldLock)) {
					return;
				}
				handleOtherExistingLock(oldLock);
				return;
			} else {
				lockFile.delete();
			}
		}
		String readBack = null;
		try {
			lockFile.write(lockText);
			readBack = lockFile.read();
			// A missing read-back is logged and no lock is held. otherLock stays false, so editing
			// is not blocked by this failure.
			if (readBack == null) {
				throw new IOException(NO_LOCK);
			}
		} catch (Exception e) {
			Logger.logInternalError(this, "Network problem during creation of lock file.", e);
			return;
		}
		// A read-back that differs from the text just written means another process wrote the lock
		// at the same time, so it is treated as someone else's lock.
		if (!readBack.equals(lockText)) {
			handleOtherExistingLock(readBack);
		}
	}

	private void handleOtherExistingLock(String lock) {
		otherLock = true;
		Message problems = Message.createCoverMessage(this, I18NKeys.inUse);
		problems.addInfo(getLockStringRepresentation(lock));
		Logger.logMessage(problems);
	}

	private long getTime(Resource file) {
		long time = 0;
		try {
			// Yields 0 for a missing, unreadable or non-numeric file.
			time = Long.parseLong(file.read());
		} catch (Exception e) {
			// TODO log this
		}
		return time;
	}

}
