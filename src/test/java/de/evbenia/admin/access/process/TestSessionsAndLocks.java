/*
 * Checks the files a multi-user workspace keeps beside its data: session tag files under sessions,
 * the users.log, the workspace-wide maintenance.lock and per-user user-administration locks. Each
 * test builds a workspace in operating-system-user login mode through osWorkspace, then restarts a
 * Host on it with start and inspects the files as it saves, edits and closes. Notifier listeners,
 * the evbenia.multiSession property and the UndoService default instance outlive a single test.
 * tearDown therefore closes any open host and resets all three, so one test's read-only state or
 * listeners never reach the next.
 */
package de.evbenia.admin.access.process;

import de.evbenia.admin.access.entities.Session;
import de.evbenia.admin.access.entities.User;
import de.evbenia.core.accessControl.IAccessControlEvents;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.UndoService;
import de.evbenia.model.metamodel.process.MetaModelManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 10 and 11: the sessions and locks of workspaces in a multi-user login mode, through the
 * host's components on a temporary workspace.
 */
public class TestSessionsAndLocks {

	/**
	 * Lowercased, this is the session name used in tag and lock file names and in log entries. The
	 * tests expect the components to derive the same name.
	 */
	private static final String OS_USER = System.getProperty("user.name").toLowerCase();

	/**
	 * Milliseconds in a day, 24 × 60 × 60 × 1000 = 86,400,000, used as the tolerance window for
	 * lastLogin in testPrepareForBackup.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The open host, or null after close. start overwrites it without closing it, so every test
	 * calls close before starting again on the same folder.
	 */
	private Host host;

	/** the answer to REQUIRE_DOUBLE_LOGIN */
	private boolean replace = true;

	/**
	 * Counts READONLY_SESSION notifications; testSecondLogin expects exactly one after a refused
	 * double login.
	 */
	private int readOnly;

	@After
	public void tearDown() {
		// Closing first ends the session and removes its tag and locks. Only then are the
		// listeners keyed to this test object dropped.
		close();
		Notifier.removeListener(this);
		System.clearProperty("evbenia.multiSession");
		// A refused double login sets this flag on the shared default instance, so it must be
		// reset or later tests could not save.
		UndoService.getDefault().dontSave = false;
	}

	/** Starts as the given user ("" for the operating system's user). */
	private void start(File folder, String userId) throws Exception {
		host = new Host(folder);
		// Set after construction but before start, so the user is already in place when the host
		// starts; "" selects the operating system's user.
		host.env.policy.userId = userId;
		host.start();
	}

	private void close() {
		// Does nothing without an open host, so tearDown can call it after a test has already
		// closed.
		if (host != null)
			host.close();
		host = null;
	}

	/** A workspace in the operating system's user mode, its administrator Ann Admin; other users without roles. */
	private File osWorkspace(String... users) throws Exception {
		// The setup run marks the workspace multi-user, names the current user Ann Admin and adds
		// the given users without roles. It then saves, closes and deletes the log, so each test
		// starts from a workspace with no log entries.
		File folder = tmp.newFolder();
		start(folder, "");
		// In the default login mode no session is started, so no sessions folder exists yet.
		Assert.assertFalse(new File(folder, "sessions").exists());
		host.cum.currentUser.firstName = "Ann";
		host.cum.currentUser.name = "Admin";
		for (String user : users)
			host.acm.getStore().findOrCreateUser(user);
		host.cum.setLoginMode(CurrentUserManager.MODE_CURRENT_OS_USER);
		// Without marking the access data dirty, saveData would not write the new login mode and
		// users.
		host.acm.setDirty();
		Assert.assertTrue(host.pers.saveData());
		close();
		// Removes the setup run's started and closed entries, so count in the tests sees only
		// entries from the test itself.
		new File(folder, "users.log").delete();
		return folder;
	}

	private static String read(File file) throws IOException {
		// null stands for a missing file; count treats it as zero occurrences, and
		// testOtherAndMalformedLocks asserts it to prove no log was written.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
	}

	private static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static int count(String text, String part) {
		// The part is a regular expression. The limit -1 keeps trailing empty pieces, so a match
		// at the very end still counts: "a;b;" split on ";" gives three pieces, hence 2.
		return text == null ? 0 : text.split(part, -1).length - 1;
	}

	private static boolean ask(EventType type) {
		// Returns the notification's doit flag once all listeners have handled it, which is how
		// components grant or refuse a request.
		return Notifier.notify(type).doit;
	}

	private static String text(II18nMsg msg) {
		return I18NMessages.getMessage(msg);
	}

	private static String since(long time) {
		// Uses the default locale's date-time format, so since(1000) matches the text
		// getLockString builds from a lock time of 1000.
		return " since " + SimpleDateFormat.getDateTimeInstance().format(new Date(time));
	}

	@Test
	public void testSessionFromStartToClose() throws Exception {
		// Covers one full session. Start writes the tag file with the start time in milliseconds
		// and logs "started: <user> ". With no other session, CHECK_FOR_MULTIPLE_USERS is answered
		// false. Close removes the tag and appends one closed line after a CRLF.
		File ws = osWorkspace();
		start(ws, "");
		File tag = new File(ws, "sessions/" + OS_USER + ".tag");
		// The tag must hold a time within the last minute, showing it was written by this start.
		Assert.assertTrue(Long.parseLong(read(tag)) > System.currentTimeMillis() - 60000);
		Assert.assertTrue(read(new File(ws, "users.log")).startsWith("started: " + OS_USER + " "));
		Assert.assertTrue(host.sessions.isSingleUser());
		Assert.assertFalse(ask(IAccessControlEvents.CHECK_FOR_MULTIPLE_USERS));
		Assert.assertTrue(host.sessions.getUnsuspendedSessions().isEmpty());
		Assert.assertTrue(host.pers.saveData());
		close();
		Assert.assertFalse(tag.exists());
		Assert.assertEquals(1, count(read(new File(ws, "users.log")), "\r\n closed: " + OS_USER + " "));
	}

	@Test
	public void testMultiSession() throws Exception {
		File ws = osWorkspace();
		// With multiple sessions per user allowed, four existing tags (plain name, then _1 to _3)
		// each holding 1000 stand for other live sessions of the same user.
		System.setProperty("evbenia.multiSession", "true");
		for (String counter : new String[] { "", "_1", "_2", "_3" })
			write(new File(ws, "sessions/" + OS_USER + counter + ".tag"), "1000");
		start(ws, "");
		// a new counter, no other session's tag file taken
		Assert.assertEquals(5, new File(ws, "sessions").list().length);
		// The free counter _4 is chosen, and its tag holds this start's time, not 1000.
		File tag = new File(ws, "sessions/" + OS_USER + "_4.tag");
		Assert.assertNotEquals("1000", read(tag));
		Assert.assertFalse(host.sessions.isSingleUser());
		Assert.assertTrue(ask(IAccessControlEvents.CHECK_FOR_MULTIPLE_USERS));
		List<Session> others = host.sessions.getUnsuspendedSessions();
		Assert.assertEquals(4, others.size());
		// Deleting the four other sessions leaves the session single-user again and logs one
		// "deleted: … by …" line per session.
		host.sessions.deleteSessions(others);
		Assert.assertTrue(host.sessions.isSingleUser());
		// In the pattern, . does not match line breaks, so each .* stays within one log line and
		// the count is 4, one per deleted session.
		Assert.assertEquals(4, count(read(new File(ws, "users.log")), "deleted: " + OS_USER + " .* by " + OS_USER + "\r\n"));
		// the maintenance lock of a counted session is its own
		File lock = new File(ws, "maintenance.lock");
		Assert.assertTrue(editMetaModel());
		// The lock names the counted session, user_4, followed by "__" and its time.
		Assert.assertTrue(read(lock).startsWith("Administrator maintenance by " + OS_USER + "_4__"));
		// A second request is granted because the lock is already this session's own.
		Assert.assertTrue(editMetaModel());
		Assert.assertTrue(host.pers.saveData());
		close();
		// Closing removes both the lock and the session's own tag.
		Assert.assertFalse(lock.exists());
		Assert.assertFalse(tag.exists());
	}

	@Test
	public void testSecondLogin() throws Exception {
		// A tag under the same name holding 1000 makes the start see a second login of the same
		// user. The REQUIRE_DOUBLE_LOGIN answer (replace) decides whether the old session is taken
		// over or this one runs read-only.
		File ws = osWorkspace();
		Notifier.addListener(new Listener(this, SessionManager.REQUIRE_DOUBLE_LOGIN) {
			@Override
			public void handleEvent(Notifier.Notification n) {
				n.doit = replace;
			}
		});
		Notifier.addListener(new Listener(this, SessionManager.READONLY_SESSION) {
			@Override
			public void handleEvent(Notifier.Notification n) {
				readOnly++;
			}
		});
		File tag = new File(ws, "sessions/" + OS_USER + ".tag");
		write(tag, "1000");
		// replaced
		start(ws, "");
		// Replacing takes over the tag and writes this start's time into it.
		Assert.assertNotEquals("1000", read(tag));
		Assert.assertTrue(host.pers.saveData());
		close();

		// refused: read-only
		write(tag, "1000");
		replace = false;
		start(ws, "");
		// A refused takeover sends one READONLY_SESSION event and sets dontSave. The other
		// session's tag and the log stay untouched.
		Assert.assertEquals(1, readOnly);
		Assert.assertTrue(UndoService.getDefault().dontSave);
		Assert.assertEquals("1000", read(tag));
		// The single started entry is from the replaced start above; the read-only start logs
		// none.
		Assert.assertEquals(1, count(read(new File(ws, "users.log")), "started: "));
		Assert.assertFalse(host.pers.saveData());
		// Read-only refuses both saving and editing the meta model, and no maintenance lock is
		// written.
		Assert.assertFalse(editMetaModel());
		Assert.assertFalse(new File(ws, "maintenance.lock").exists());
		close();
		// Closing a read-only session leaves the other session's tag in place.
		Assert.assertEquals("1000", read(tag));
	}

	@Test
	public void testSavingRefused() throws Exception {
		File ws = osWorkspace();
		// an expired session
		start(ws, "");
		// Deleting its own tag while running makes the session count as expired, so saving and
		// editing are refused.
		new File(ws, "sessions/" + OS_USER + ".tag").delete();
		Assert.assertFalse(host.pers.saveData());
		Assert.assertFalse(editMetaModel());
		close();
		// a guest has no session and cannot save
		start(ws, "nobody");
		Assert.assertTrue(host.cum.isGuest());
		// The sessions folder remains from the first run but is empty, so the guest started no
		// session, wrote no log entry and cannot save.
		Assert.assertEquals(0, new File(ws, "sessions").list().length);
		Assert.assertEquals(0, count(read(new File(ws, "users.log")), "started: guest"));
		Assert.assertFalse(host.pers.saveData());
	}

	@Test
	public void testPrepareForBackup() throws Exception {
		File ws = osWorkspace("bob", "eve");
		start(ws, "");
		File log = new File(ws, "users.log");
		// Appends started entries for bob, a stored user, and for ghost, who is not one. eve gets
		// no entry.
		write(log, read(log) + "started: bob Mon Jan 01 10:00:00 UTC 2024 1.0\r\nstarted: ghost Mon Jan 01 10:00:00 UTC 2024 1.0\r\n");
		long now = System.currentTimeMillis();
		host.sessions.prepareForBackup();
		Assert.assertTrue(host.cum.currentUser.lastLogin >= now);
		long bobs = host.acm.getUser("bob").lastLogin;
		// With now = T at the call, bob's value must lie in [T − 86,400,000, end − 86,400,000],
		// about one day before the call. eve, with no log entry, keeps 0.
		Assert.assertTrue(bobs >= now - DAY && bobs <= System.currentTimeMillis() - DAY);
		Assert.assertEquals(0, host.acm.getUser("eve").lastLogin);
		// to be kept by the next save
		Assert.assertTrue(host.acm.saver.isFinalDirty());
		Assert.assertTrue(host.pers.saveData());
		close();
		start(ws, "");
		// The value written by the save is read back unchanged after a restart.
		Assert.assertEquals(bobs, host.acm.getUser("bob").lastLogin);
	}

	private static boolean editMetaModel() {
		// Grants or refuses editing the meta model. In these tests a grant also takes or keeps the
		// maintenance lock, and a refusal writes none.
		return ask(MetaModelManager.ABOUT_TO_EDIT);
	}

	@Test
	public void testMaintenanceLock() throws Exception {
		File ws = osWorkspace();
		File lock = new File(ws, "maintenance.lock");
		// an own lock left over does not stop the start, and it is taken again
		write(lock, "Administrator maintenance by " + OS_USER + "__1000");
		start(ws, "");
		Assert.assertTrue(editMetaModel());
		// The lock string shows the user's full name with the id in parentheses. It keeps the old
		// time 1000, so taking back an own lock does not rewrite its time.
		Assert.assertEquals("Administrator maintenance by Ann Admin(" + OS_USER + ")" + since(1000), text(host.sessions.getLockString()));
		// leaving the Administrator role releases it
		host.cum.setCurrentRole(host.acm.getImportRole());
		Assert.assertFalse(lock.exists());
		Assert.assertNull(host.sessions.getLockString());
		host.cum.setCurrentRole(host.acm.getAdminRole());
		Assert.assertTrue(editMetaModel());
		String own = read(lock);
		// The lock text has the form "Administrator maintenance by <id>__<millis>", so the piece
		// after "__" is the time it was taken.
		long time = Long.parseLong(own.split("__")[1]);
		Assert.assertEquals("Administrator maintenance by " + OS_USER + "__" + time, own);
		Assert.assertTrue(editMetaModel());
		// A repeated grant leaves the file, and so its time, unchanged.
		Assert.assertEquals(own, read(lock));
		// and closing
		close();
		Assert.assertFalse(lock.exists());
	}

	@Test
	public void testOtherAndMalformedLocks() throws Exception {
		File ws = osWorkspace();
		File lock = new File(ws, "maintenance.lock");
		String bobs = "Administrator maintenance by bob__1000";
		start(ws, "");
		// Another user's lock, written after start, refuses the edit. It is neither changed nor,
		// on leaving the Administrator role, deleted.
		write(lock, bobs);
		Assert.assertFalse(editMetaModel());
		Assert.assertEquals(bobs, read(lock));
		Assert.assertEquals("Administrator maintenance by bob" + since(1000), text(host.sessions.getLockString()));
		host.cum.setCurrentRole(host.acm.getImportRole());
		Assert.assertEquals(bobs, read(lock));
		host.cum.setCurrentRole(host.acm.getAdminRole());
		// a malformed lock is replaced
		write(lock, "garbage");
		// A text not in the lock form is reported as malformed, and the next edit request replaces
		// it with an own lock.
		Assert.assertEquals("Malformed lock: garbage", text(host.sessions.getLockString()));
		Assert.assertTrue(editMetaModel());
		Assert.assertTrue(read(lock).startsWith("Administrator maintenance by " + OS_USER + "__"));
		close();

		// no session while another user holds the lock
		File fresh = tmp.newFolder();
		// Starts in the default login mode on a fresh folder, then switches to multi-user while
		// bob's lock exists. No session is started, no log is written and saving is refused; bob's
		// lock survives the close.
		start(fresh, "");
		write(new File(fresh, "maintenance.lock"), bobs);
		host.cum.setLoginMode(CurrentUserManager.MODE_CURRENT_OS_USER);
		Assert.assertFalse(new File(fresh, "sessions").exists());
		Assert.assertNull(read(new File(fresh, "users.log")));
		Assert.assertFalse(host.pers.saveData());
		close();
		Assert.assertEquals(bobs, read(new File(fresh, "maintenance.lock")));
	}

	@Test
	public void testUserAdministrationLock() throws Exception {
		File ws = osWorkspace();
		start(ws, "");
		File own = new File(ws, "sessions/" + OS_USER + "_user_admin.lock");
		File bobs = new File(ws, "sessions/bob_user_admin.lock");
		write(bobs, "User administration running by bob__1000");
		User user = host.cum.currentUser;
		// Adding an undo transaction for a User writes this user's user-administration lock under
		// sessions.
		host.undo.addTransactionFor(user);
		Assert.assertTrue(read(own).startsWith("User administration running by " + OS_USER + "__"));
		// checkLockFiles lists only other users' locks, here bob's alone. deleteLock takes an
		// index into that list, so 0 deletes bob's file and leaves the own one.
		List<II18nMsg> locks = host.sessions.checkLockFiles();
		Assert.assertEquals(1, locks.size());
		Assert.assertEquals("User administration running by bob" + since(1000), text(locks.get(0)));
		host.sessions.deleteLock(0);
		Assert.assertFalse(bobs.exists());
		Assert.assertTrue(own.exists());
		// Removing the transaction deletes the own lock, and adding one writes it again; closing
		// deletes it too.
		host.undo.removeTransactionFor(user);
		Assert.assertFalse(own.exists());
		host.undo.addTransactionFor(user);
		Assert.assertTrue(own.exists());
		close();
		Assert.assertFalse(own.exists());
	}
}
