/*
 * Tests the login at start-up on a temporary workspace. Each test starts a Host whose
 * REQUIRE_CREDENTIALS request is answered with the field answer, changes the access data, switches
 * the login mode and saves. It then closes and starts again on the same folder to see what was
 * kept. Notifier's static listeners, the host field and one system property outlive a start, so
 * close and tearDown reset them.
 */
package de.evbenia.admin.access.process;

import de.evbenia.admin.I18NKeys;
import de.evbenia.admin.access.entities.AccessControlDataStore;
import de.evbenia.admin.access.entities.AccessGroup;
import de.evbenia.admin.access.entities.AccessRule;
import de.evbenia.admin.access.entities.Credentials;
import de.evbenia.admin.access.entities.Role;
import de.evbenia.admin.access.entities.User;
import de.evbenia.core.accessControl.IAccessControlEvents;
import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.startup.NoSuccessfulInitException;
import de.evbenia.tableview.entities.TableDescription;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 3 and 14: the login at start-up through the host's components on a temporary workspace,
 * the current role, the CHECK_* events, the switch to multi-user, and the credentials.
 */
public class TestLogin {

	/**
	 * The tests expect the first user's netId to be the lowercased operating system user name.
	 */
	private static final String OS_USER = System.getProperty("user.name").toLowerCase();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Host host;

	/** what the login dialog answers on REQUIRE_CREDENTIALS */
	private Credentials answer;

	@After
	public void tearDown() {
		// Closes a host left open by a failed test, removes every listener owned by this test, and
		// clears the property testRunAsAnotherUser sets, so none of them reaches the next test.
		close();
		Notifier.removeListener(this);
		System.clearProperty("evbenia.canIgnoreUserAdmin");
	}

	private Host start(File folder) throws Exception {
		host = new Host(folder);
		// Registered before host.start so that the login asked during start is answered. Each
		// start adds another such listener, and each hands back the current value of answer.
		Notifier.addListener(new Listener(this, CurrentUserManager.REQUIRE_CREDENTIALS) {
			@Override
			public void handleEvent(Notifier.Notification n) {
				n.data = answer;
			}
		});
		return host.start();
	}

	private void close() {
		if (host != null)
			host.close();
		host = null;
	}

	/** The administrator switches the running workspace to the login mode, saves it and closes. */
	private void switchAndClose(byte mode) {
		host.cum.setLoginMode(mode);
		// The dirty mark lets saveData write the access data, and the assertion requires saveData
		// to report success.
		host.acm.setDirty();
		Assert.assertTrue(host.pers.saveData());
		close();
	}

	private static Credentials credentials(String id, String password) {
		Credentials c = new Credentials();
		c.setId(id);
		c.setPassword(password);
		return c;
	}

	private static boolean ask(EventType type) {
		return Notifier.notify(type).doit;
	}

	@Test
	public void testStartUpLogin() throws Exception {
		File ws = tmp.newFolder();
		start(ws);
		// no access control: the operating system's user becomes the first user and administrator
		Assert.assertEquals(CurrentUserManager.MODE_NO_ACCESS_CONTROL, host.cum.getLoginMode());
		Assert.assertEquals(OS_USER, host.cum.currentUser.netId);
		Assert.assertTrue(host.cum.currentUser.roles.contains(host.acm.getImportRole()));
		// Administrator rather than Import Manager
		Assert.assertTrue(host.cum.isAdminRole());
		switchAndClose(CurrentUserManager.MODE_CURRENT_OS_USER);

		// The second start on the same folder reads the saved mode and finds the operating system
		// user among the stored users, with policy.userId set to that name.
		start(ws);
		Assert.assertEquals(CurrentUserManager.MODE_CURRENT_OS_USER, host.cum.getLoginMode());
		Assert.assertTrue(host.cum.isHandlingMultipleUsers());
		Assert.assertSame(host.acm.getUser(OS_USER), host.cum.currentUser);
		Assert.assertTrue(host.cum.isAdminRole());
		Assert.assertEquals(OS_USER, host.env.policy.userId);
	}

	@Test
	public void testPasswordLogin() throws Exception {
		File ws = tmp.newFolder();
		start(ws);
		host.acm.getStore().findOrCreateUser("bob").password = Credentials.encrypt("bobs");
		host.cum.currentUser.password = Credentials.encrypt("secret");
		switchAndClose(CurrentUserManager.MODE_USER_AND_PASSWORD);

		// right credentials with a new password, saved at once
		answer = credentials(OS_USER, "secret");
		// With the old password right and a new one given, the login saves the new password at
		// once, so the access data is no longer dirty afterwards.
		answer.setNewPW("new pw");
		start(ws);
		Assert.assertEquals(CurrentUserManager.MODE_USER_AND_PASSWORD, host.cum.getLoginMode());
		Assert.assertEquals(OS_USER, host.cum.currentUser.netId);
		Assert.assertFalse(host.acm.isDirty());
		close();

		answer = credentials("bob", "bobs");
		start(ws);
		Assert.assertEquals("bob", host.cum.currentUser.netId);
		Assert.assertEquals("", host.cum.adaptedUserId);
		// the login dialog's checks: the new password, typed as it was given
		Assert.assertNull(host.cum.checkCredentials(credentials(OS_USER, "new pw")));
		Assert.assertSame(I18NKeys.passwordNotMatch, host.cum.checkCredentials(credentials(OS_USER, "secret")));
		Assert.assertSame(I18NKeys.userNotFound, host.cum.checkCredentials(credentials("nobody", "bobs")));
		Assert.assertNull(host.cum.checkCredentials(credentials("", "")));
		// the last user id is proposed, with the workspace's name
		Credentials initial = host.cum.getInitialCredentials();
		// The proposal carries the last logged-in id and the workspace folder's name as its
		// message.
		Assert.assertEquals("bob", initial.getId());
		Assert.assertEquals(ws.getName(), initial.getMessage());
		// a cancelled login
		answer = null;
		// A null answer cancels the login: initCurrentUser throws NoSuccessfulInitException with
		// no message key.
		try {
			host.cum.initCurrentUser();
			Assert.fail("login not cancelled");
		} catch (NoSuccessfulInitException e) {
			Assert.assertNull(e.getMsg());
		}
		close();

		// empty credentials: a guest
		answer = credentials("", "");
		// An empty id and password log in a guest, whose adapted id is "guest" and who has no
		// current role.
		start(ws);
		Assert.assertTrue(host.cum.isGuest());
		Assert.assertEquals("guest", host.cum.adaptedUserId);
		Assert.assertNull(host.cum.currentRole);
	}

	@Test
	public void testNewPasswordKeepsTheHistory() throws Exception {
		File ws = tmp.newFolder();
		start(ws);
		Role role = new Role();
		role.name = "Reviewers";
		host.acm.getStore().add(role);
		host.cum.currentUser.password = Credentials.encrypt("secret");
		switchAndClose(CurrentUserManager.MODE_USER_AND_PASSWORD);
		// the history is read before the new password is saved with it
		answer = credentials(OS_USER, "secret");
		answer.setNewPW("new pw");
		// This is the expected first history block. It must be the same after the login that saves
		// the new password and after a restart with that password.
		String block = "[New role Reviewers, Data of user " + OS_USER + " changed]";
		start(ws);
		Assert.assertEquals(block, host.history.timeSorted.firstEntry().getValue().toString());
		close();
		answer = credentials(OS_USER, "new pw");
		start(ws);
		Assert.assertEquals(block, host.history.timeSorted.firstEntry().getValue().toString());
	}

	@Test
	public void testRunAsAnotherUser() throws Exception {
		File ws = tmp.newFolder();
		start(ws);
		AccessControlDataStore store = host.acm.getStore();
		User bob = store.findOrCreateUser("bob");
		// Bob becomes the only administrator, and the operating system user keeps neither the
		// admin role nor the import role.
		store.relateUserAndRole(host.acm.getAdminRole(), bob);
		store.unrelateUserAndRole(host.acm.getAdminRole(), host.cum.currentUser);
		store.unrelateUserAndRole(host.acm.getImportRole(), host.cum.currentUser);
		switchAndClose(CurrentUserManager.MODE_CURRENT_OS_USER);

		start(ws);
		Assert.assertNull(host.cum.currentRole);
		Assert.assertFalse(ask(IAccessControlEvents.CHECK_CAN_BE_ADMIN));
		// the operating system's user is no administrator
		host.env.policy.userId = "bob";
		// Setting policy.userId to another name and calling initCurrentUser again asks to run as
		// that user, which a non-administrator is refused.
		try {
			host.cum.initCurrentUser();
			Assert.fail("a non-administrator ran as another user");
		} catch (NoSuccessfulInitException e) {
			Assert.assertSame(I18NKeys.otherUserNotAllowed, e.getMsg());
		}
		// unless the system config allows it
		System.setProperty("evbenia.canIgnoreUserAdmin", "true");
		// With evbenia.canIgnoreUserAdmin set to true, the same request succeeds, and
		// policy.userId takes the form name(real user).
		host.cum.initCurrentUser();
		Assert.assertSame(host.acm.getUser("bob"), host.cum.currentUser);
		Assert.assertTrue(host.cum.isAdminRole());
		Assert.assertEquals("bob", host.cum.adaptedUserId);
		Assert.assertEquals("bob(" + OS_USER + ")", host.env.policy.userId);
		Assert.assertEquals(" adapted by " + OS_USER, host.cum.getAdaptedByRepresentation());
		System.clearProperty("evbenia.canIgnoreUserAdmin");
		close();

		// an administrator may; an unknown user becomes a guest
		start(tmp.newFolder());
		// This is a fresh workspace, where the operating system user is administrator again; an
		// unknown id there yields a guest with no roles.
		host.env.policy.userId = "nobody";
		host.cum.initCurrentUser();
		Assert.assertTrue(host.cum.isGuest());
		Assert.assertEquals("guest", host.cum.adaptedUserId);
		Assert.assertEquals("guest(" + OS_USER + ")", host.env.policy.userId);
		Assert.assertTrue(host.cum.getCurrentUserRoles().isEmpty());
	}

	@Test
	public void testRolesAndChecks() throws Exception {
		File ws = tmp.newFolder();
		start(ws);
		AccessControlDataStore store = host.acm.getStore();
		Role modeller = new Role();
		modeller.name = "Modeller";
		store.add(modeller);
		store.relateUserAndRole(modeller, host.cum.currentUser);
		Role reader = new Role();
		reader.name = "Reader";
		store.add(reader);
		User bob = store.findOrCreateUser("bob");
		bob.noPersonal = true;
		store.relateUserAndRole(reader, bob);
		switchAndClose(CurrentUserManager.MODE_CURRENT_OS_USER);

		// the role remembered on closing, not the last one
		start(ws);
		// The role set just before closing is the one the next start restores.
		Assert.assertTrue(host.cum.isAdminRole());
		host.cum.setCurrentRole(role("Modeller"));
		close();
		start(ws);
		Assert.assertEquals("Modeller", host.cum.currentRole.name);

		// a role that is not the user's leaves the current one
		host.cum.setCurrentRole(role("Reader"));
		// Reader is bob's role, not the current user's, so setCurrentRole ignores it.
		// getCurrentUserRoles omits Import Manager although the user holds that role.
		Assert.assertEquals("Modeller", host.cum.currentRole.name);
		Assert.assertEquals(Arrays.asList("Administrator", "Modeller"), names(host.cum.getCurrentUserRoles()));
		// With Modeller current while the admin and import roles are held, the user is not admin
		// now, can become admin, is an import manager and is not restricted.
		Assert.assertTrue(ask(IAccessControlEvents.CHECK_NOT_ADMIN));
		Assert.assertTrue(ask(IAccessControlEvents.CHECK_CAN_BE_ADMIN));
		Assert.assertFalse(ask(IAccessControlEvents.CHECK_NOT_IMPORT_MANAGER));
		Assert.assertTrue(ask(IAccessControlEvents.CHECK_NOT_RESTRICTED_USER));
		// setAdminForImport makes Administrator current when the user holds it; for bob below it
		// changes nothing.
		host.cum.setAdminForImport();
		Assert.assertTrue(host.cum.isAdminRole());
		Assert.assertFalse(ask(IAccessControlEvents.CHECK_NOT_ADMIN));
		// losing the current role falls back to another of the user's roles
		host.cum.setCurrentRole(role("Modeller"));
		// After the user leaves the current role, assureCurrentRole moves to a role the user still
		// holds.
		host.acm.getStore().unrelateUserAndRole(role("Modeller"), host.cum.currentUser);
		host.cum.assureCurrentRole();
		Assert.assertTrue(host.cum.currentUser.roles.contains(host.cum.currentRole));

		// a user without the admin and import roles, restricted
		host.env.policy.userId = "bob";
		// Bob holds only Reader, so Reader becomes current and he counts as restricted, not as an
		// import manager, and unable to become admin.
		host.cum.initCurrentUser();
		Assert.assertEquals("Reader", host.cum.currentRole.name);
		Assert.assertFalse(ask(IAccessControlEvents.CHECK_CAN_BE_ADMIN));
		Assert.assertTrue(ask(IAccessControlEvents.CHECK_NOT_IMPORT_MANAGER));
		Assert.assertFalse(ask(IAccessControlEvents.CHECK_NOT_RESTRICTED_USER));
		host.cum.setAdminForImport();
		Assert.assertFalse(host.cum.isAdminRole());
	}

	/**
	 * Returns the first role of that name in the store's list, or null if there is none.
	 */
	private Role role(String name) {
		for (Role r : host.acm.getStore().getRoles())
			if (r.name.equals(name))
				return r;
		return null;
	}

	private static List<String> names(List<Role> roles) {
		List<String> names = new ArrayList<String>();
		for (Role r : roles)
			names.add(r.name);
		return names;
	}

	@Test
	public void testSetLoginMode() throws Exception {
		File ws = tmp.newFolder();
		start(ws);
		TableDescription v1 = host.views.newTableDescription("f");
		TableDescription v2 = host.views.newTableDescription("f");
		final List<Object> announced = new ArrayList<Object>();
		// Records each LOGIN_MODE_CHANGED payload; the switch to multi-user announces exactly one,
		// true.
		Notifier.addListener(new Listener(this, IAccessControlEvents.LOGIN_MODE_CHANGED) {
			@Override
			public void handleEvent(Notifier.Notification n) {
				announced.add(n.data);
			}
		});
		host.cum.setLoginMode(CurrentUserManager.MODE_CURRENT_OS_USER);
		Assert.assertEquals(Arrays.asList((Object) true), announced);
		Assert.assertTrue(host.cum.isHandlingMultipleUsers());
		// a personal view rule with full privilege for every view
		AccessGroup personal = null;
		// The switch creates the user's personal group, named by the user id plus PERSONAL, with
		// one rule for each existing view in creation order, each with privilege 4.
		for (AccessGroup g : host.acm.getStore().getGroups())
			if (g.name.equals(OS_USER + AccessControlManager.PERSONAL))
				personal = g;
		Assert.assertNotNull(personal);
		List<Object> units = new ArrayList<Object>();
		for (AccessRule r : personal.rules) {
			Assert.assertEquals(4, r.privilege);
			units.add(r.unit);
		}
		Assert.assertEquals(Arrays.asList(v1, v2), units);
		// and a session
		Assert.assertTrue(new File(ws, "sessions/" + OS_USER + ".tag").isFile());
		// The switch also opens a session: a tag file under sessions, and a users.log line
		// starting with "started: " and the user.
		Assert.assertTrue(new String(Files.readAllBytes(new File(ws, "users.log").toPath())).startsWith("started: " + OS_USER + " "));
	}

	@Test
	public void testCredentials() {
		// Id and password are trimmed, and checkPassword accepts either the plain text or its
		// encrypt digest.
		Credentials c = credentials("  ann ", " secret ");
		Assert.assertEquals("ann", c.getId());
		Assert.assertTrue(c.checkPassword("secret"));
		Assert.assertTrue(c.checkPassword(Credentials.encrypt("secret")));
		Assert.assertFalse(c.checkPassword("other"));
		// a digest, not the text
		Assert.assertFalse(Arrays.equals("secret".getBytes(), c.getPassword()));
		// stars leave the password unchanged
		Assert.assertFalse(c.setPassword("*****"));
		Assert.assertTrue(c.checkPassword("secret"));
		// an empty text clears it
		Assert.assertTrue(c.setPassword(" "));
		Assert.assertEquals(0, c.getPassword().length);
		Assert.assertTrue(c.setPassword((String) null));
		Assert.assertEquals(0, c.getPassword().length);
		// a new password: none, a digest, or cleared
		Assert.assertNull(c.getNewPW());
		c.setNewPW("next");
		Assert.assertArrayEquals(Credentials.encrypt("next"), c.getNewPW());
		c.setNewPW("  ");
		Assert.assertEquals(0, c.getNewPW().length);
	}
}
