/*
 * Checks how AccessControlManager answers view events sent through Notifier, and how it tracks
 * dirty, commit and difference state of the access data. setUp starts a Host on a fresh folder for
 * each test. Helpers then build roles, groups and rules directly in the store, and allowed or sent
 * fire or record events. Many outcomes depend on the login mode, so tests call multiUser before
 * creating the views that should get personal rules. tearDown removes listeners owned by this test
 * object, clears the showPersonalViews property and closes the host.
 */
package de.evbenia.admin.access.process;

import de.evbenia.admin.access.entities.AccessControlDataStore;
import de.evbenia.admin.access.entities.AccessGroup;
import de.evbenia.admin.access.entities.AccessRule;
import de.evbenia.admin.access.entities.Role;
import de.evbenia.admin.access.entities.User;
import de.evbenia.admin.history.process.AdminDataRecord;
import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.tableview.entities.TableDescription;

import static de.evbenia.admin.access.entities.AccessRule.*;
import static de.evbenia.core.explorer.IViewExplorerEvents.*;
import static de.evbenia.tableview.persistence.TableDescriptionsLoader.SECTIONFILE_LOADED;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 6 and 7: the rules and events of views, and the editing state of the access data. */
public class TestViewsAndEditing {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Host host;
	private AccessControlManager acm;
	private AccessControlDataStore store;

	@Before
	public void setUp() throws Exception {
		// start returns the host itself, which allows the chained call.
		host = new Host(folder.newFolder()).start();
		acm = host.acm;
		store = acm.getStore();
	}

	@After
	public void tearDown() {
		// The property is set in testPersonalViews; leaving it set would make later tests show
		// personal views.
		System.clearProperty("evbenia.showPersonalViews");
		Notifier.removeListener(this);
		host.close();
	}

	@Test
	public void testHostAsksForViews() {
		TableDescription old = view();
		// In the default login mode a created view adds no rule, so the access data stay clean.
		Notifier.notify(CONFIG_CREATED, old);
		Assert.assertFalse(acm.isDirty());
		multiUser();
		TableDescription created = view(), common = view(), unruled = view();
		// Once in multi-user mode, the created view gets a personal rule and may be deleted.
		// common is only READ_WRITE through Shared, so it may be edited but not deleted. unruled
		// has no rule and is hidden, while old, created before multi-user mode, is still shown.
		Notifier.notify(CONFIG_CREATED, created);
		rule(restrict(), common, READ_WRITE);
		Assert.assertTrue(allowed(ABOUT_TO_SHOW_VIEW, old));
		Assert.assertTrue(allowed(ABOUT_TO_DELETE_VIEW, created));
		Assert.assertTrue(allowed(ABOUT_TO_EDIT_VIEW, common));
		Assert.assertFalse(allowed(ABOUT_TO_DELETE_VIEW, common));
		Assert.assertFalse(allowed(ABOUT_TO_SHOW_VIEW, unruled));
	}

	@Test
	public void testSectionFileLoaded() {
		TableDescription shared = view(), mine = view();
		AccessGroup group = restrict();
		AccessRule sharedRule = rule(group, shared, READ_ONLY);
		AccessRule typeRule = rule(group, mine, DELETE);
		// Clearing the units leaves the rules bound by key only, as after loading. typeRule is
		// made a TYPE rule, so it no longer refers to a view.
		sharedRule.unit = typeRule.unit = null;
		typeRule.type = TYPE;
		Notifier.notify(SECTIONFILE_LOADED, host.views);
		// Before multi-user mode, loading the section file does not bind the rules to views.
		Assert.assertNull(sharedRule.unit);

		multiUser();
		TableDescription orphan = view();
		Assert.assertTrue(acm.isEditEnabled(shared));
		Assert.assertFalse(acm.finalDirty);
		// Now loading binds the TABLEDESC rule to the view with its key. The TYPE rule stays
		// unbound, and finalDirty is set so the rebuilt rules are written on the next save.
		Notifier.notify(SECTIONFILE_LOADED, host.views);
		Assert.assertSame(shared, sharedRule.unit);
		Assert.assertNull(typeRule.unit);
		// the personal rule of a view that another group covers goes
		AccessGroup personal = group(host.cum.currentUser.netId + "_personal");
		Assert.assertEquals(1, personal.rules.size());
		Assert.assertSame(mine, personal.rules.get(0).unit);
		// Once bound, the READ_ONLY rule of Shared applies: shared can be read but no longer
		// edited.
		Assert.assertFalse(acm.isEditEnabled(shared));
		Assert.assertTrue(acm.isReadEnabled(shared));
		// orphan, created with no rule in any group, lands in the ORPHANED_VIEWS group with DELETE
		// privilege.
		AccessRule orphaned = group(AccessControlManager.ORPHANED_VIEWS).rules.get(0);
		Assert.assertSame(orphan, orphaned.unit);
		Assert.assertEquals(DELETE, orphaned.privilege);
		Assert.assertTrue(acm.finalDirty);
	}

	@Test
	public void testCreateAndDeleteUndone() {
		multiUser();
		restrict();
		TableDescription view = view();
		Assert.assertFalse(acm.isDirty());
		Notifier.notify(CONFIG_CREATED, view);
		// The personal group is named after the user's netId plus "_personal" and holds the rule
		// made for the created view.
		AccessGroup personal = group(host.cum.currentUser.netId + "_personal");
		AccessRule rule = personal.rules.get(0);
		Assert.assertTrue(acm.isDirty());

		// Records each RULES_UPDATED notification from here on; undo and redo each send one.
		List<Object> updates = sent(acm.RULES_UPDATED);
		Notifier.notify(CONFIG_CREATE_UNDONE, view);
		Assert.assertTrue(personal.rules.isEmpty());
		Assert.assertFalse(acm.isReadEnabled(view));
		Assert.assertFalse(acm.isDirty());
		Assert.assertEquals(1, updates.size());
		// a redo brings the same rule back
		Notifier.notify(CONFIG_CREATED, view);
		// The redo brings back the very same rule instance, not a copy.
		Assert.assertEquals(Arrays.asList(rule), personal.rules);
		Assert.assertTrue(acm.isDeleteEnabled(view));
		Assert.assertTrue(host.undo.hasUndoTransactions());
		Assert.assertEquals(2, updates.size());

		// Committing first makes the deletion the only change, so the dirty flag after it comes
		// from the delete alone.
		acm.commitDirtyElements();
		Notifier.notify(CONFIG_DELETED, view);
		Assert.assertTrue(acm.isDirty());
		Notifier.notify(CONFIG_DELETE_UNDONE, view);
		Assert.assertEquals(Arrays.asList(rule), personal.rules);
		Assert.assertTrue(acm.isDeleteEnabled(view));
		// After the deletion is undone, the rule is back and no view rules remain cached.
		Assert.assertTrue(acm.cachedViewRules.isEmpty());
	}

	@Test
	public void testExchangedRebinds() {
		multiUser();
		AccessGroup shared = restrict();
		TableDescription view = view(), foreign = view();
		rule(shared, view, READ_ONLY);
		rule(shared, foreign, READ_ONLY);
		rule(newGroup("other_personal"), foreign, DELETE);
		Assert.assertTrue(acm.isReadEnabled(view));
		Assert.assertFalse(allowed(ABOUT_TO_SHOW_VIEW, foreign));

		// New objects with the same ids stand in for views exchanged by the host. Rules follow by
		// id, so view2 stays readable and foreign2, owned by other's personal group, stays hidden.
		TableDescription view2 = new TableDescription(), foreign2 = new TableDescription();
		view2.id = view.id;
		foreign2.id = foreign.id;
		Notifier.notify(EXCHANGED, view2);
		Notifier.notify(EXCHANGED, foreign2);
		Assert.assertTrue(acm.isReadEnabled(view2));
		Assert.assertFalse(allowed(ABOUT_TO_SHOW_VIEW, foreign2));
	}

	@Test
	public void testPersonalViews() {
		TableDescription mine = view();
		multiUser();
		AccessGroup shared = restrict();
		TableDescription common = view(), foreign = view(), unruled = view();
		rule(shared, common, READ_ONLY);
		rule(shared, foreign, READ_ONLY);
		AccessGroup theirs = newGroup("other_personal");
		rule(theirs, foreign, DELETE);
		// asked first, before any other event
		Assert.assertEquals("other", Notifier.notify(GET_PERSONAL_USER_ID, foreign).data);
		Assert.assertNull(Notifier.notify(GET_PERSONAL_USER_ID, mine).data);

		Assert.assertTrue(allowed(ABOUT_TO_SHOW_VIEW, mine));
		Assert.assertTrue(allowed(ABOUT_TO_SHOW_VIEW, common));
		Assert.assertFalse(allowed(ABOUT_TO_SHOW_VIEW, foreign));
		Assert.assertFalse(allowed(ABOUT_TO_SHOW_VIEW, unruled));
		// CHECK_ALL_PERSONAL_VIEW is true only for common, which a shared group rules.
		// CHECK_PERSONAL_VIEW is true for foreign, a personal view of another user.
		Assert.assertFalse(allowed(CHECK_ALL_PERSONAL_VIEW, mine));
		Assert.assertFalse(allowed(CHECK_ALL_PERSONAL_VIEW, foreign));
		Assert.assertTrue(allowed(CHECK_ALL_PERSONAL_VIEW, common));
		Assert.assertFalse(allowed(CHECK_PERSONAL_VIEW, mine));
		Assert.assertTrue(allowed(CHECK_PERSONAL_VIEW, foreign));
		Assert.assertFalse(acm.getVisibleGroups().contains(theirs));

		// The property is read on each request, so setting it mid-test makes foreign and unruled
		// visible, flips CHECK_PERSONAL_VIEW and shows other users' personal groups.
		System.setProperty("evbenia.showPersonalViews", "true");
		Assert.assertTrue(allowed(ABOUT_TO_SHOW_VIEW, foreign));
		Assert.assertTrue(allowed(ABOUT_TO_SHOW_VIEW, unruled));
		Assert.assertFalse(allowed(CHECK_PERSONAL_VIEW, foreign));
		Assert.assertTrue(allowed(CHECK_PERSONAL_VIEW, common));
		Assert.assertTrue(acm.getVisibleGroups().contains(theirs));
	}

	@Test
	public void testUndoListSendsAboutToEditInPairs() {
		List<Object> sent = sent(acm.ABOUT_TO_EDIT);
		// Starting from an empty undo list, the first transaction sends true. A second while one
		// is open sends nothing, and removing a while b is still open sends nothing either.
		host.undo.clearUndoList();
		host.undo.addTransactionFor("a");
		host.undo.addTransactionFor("b");
		host.undo.removeTransactionFor("a");
		Assert.assertEquals(Arrays.<Object>asList(true), sent);
		Assert.assertTrue(acm.isDirty());
		host.undo.removeTransactionFor("b");
		host.undo.clearUndoList();
		host.undo.addTransactionFor("c");
		// false is sent once b's removal and the clear have emptied the list; c then sends a new
		// true.
		Assert.assertEquals(Arrays.<Object>asList(true, false, true), sent);
	}

	@Test
	public void testDirtyAndCommit() {
		List<Object> commits = sent(acm.COMMIT_DIRTY_ELEMENTS);
		Assert.assertFalse(acm.isDirty());
		acm.setDirty();
		Assert.assertTrue(acm.isDirty());
		// commitDirtyElements returns true only when something was dirty and clears the flag.
		// Without undo transactions it sends no COMMIT_DIRTY_ELEMENTS.
		Assert.assertTrue(acm.commitDirtyElements());
		Assert.assertFalse(acm.isDirty());
		Assert.assertFalse(acm.commitDirtyElements());
		Assert.assertTrue(commits.isEmpty());
		host.undo.addTransactionFor("edit");
		// With an open undo transaction the commit sends the event once and empties the undo list.
		Assert.assertTrue(acm.commitDirtyElements());
		Assert.assertEquals(1, commits.size());
		Assert.assertFalse(host.undo.hasUndoTransactions());

		// a commit leaves the administrator role to somebody: another user, or else the current one
		User me = host.cum.currentUser, other = store.findOrCreateUser("other");
		store.unrelateUserAndRole(store.adminRole, me);
		store.relateUserAndRole(store.adminRole, other);
		// While another user holds the Administrator role, the commit leaves the current user
		// without it. Once nobody holds it, the commit gives it back to the current user.
		acm.commitDirtyElements();
		Assert.assertFalse(me.roles.contains(store.adminRole));
		store.unrelateUserAndRole(store.adminRole, other);
		acm.commitDirtyElements();
		Assert.assertTrue(me.roles.contains(store.adminRole));
	}

	@Test
	public void testDifferences() {
		AccessGroup shared = restrict();
		TableDescription view = view();
		rule(shared, view, READ_WRITE);
		// The personal view rule made here in the default login mode yields no record among the
		// differences.
		acm.createPersonalViewRule(view);
		List<String> texts = new ArrayList<String>();
		for (AdminDataRecord record : acm.getDifferences())
			texts.add(record.toString());
		String me = host.cum.currentUser.netId;
		Assert.assertEquals(Arrays.asList("New role Viewer", "New group Shared",
				"New rule for " + view + " in group Shared: readWrite", "User " + me + " given role Viewer",
				"Group Shared given to role Viewer"), texts);
		// getDifferences reports changes since its last call, so an immediate second call returns
		// nothing and a rename appears as its own record.
		Assert.assertTrue(acm.getDifferences().isEmpty());
		shared.roles.get(0).name = "Reader";
		Assert.assertEquals("Role Viewer renamed to Reader", acm.getDifferences().get(0).toString());
	}

	@Test
	public void testRemoveUsersDeletesTheirPersonalViews() {
		multiUser();
		TableDescription theirs = view(), kept = view();
		rule(newGroup("other_personal"), theirs, DELETE);
		User other = store.findOrCreateUser("other");
		// Removing a user deletes the views ruled by that user's personal group, empties the
		// group's rules and sets usersDeleted. An empty list resets the flag to false.
		acm.remove(Arrays.asList(other));
		Assert.assertTrue(acm.usersDeleted);
		Assert.assertEquals(Arrays.asList(kept), host.views.explorerEntries.getAllElements());
		Assert.assertTrue(group("other_personal").rules.isEmpty());
		acm.remove(new ArrayList<User>());
		Assert.assertFalse(acm.usersDeleted);
	}

	@Test
	public void testPrintAllPrivileges() {
		AccessGroup shared = restrict();
		TableDescription view = view();
		rule(shared, view, READ_ONLY);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		acm.printAllPrivileges(new PrintStream(out, true));
		// Dropping carriage returns makes the comparison independent of the platform's line
		// separator.
		String text = out.toString().replace("\r", "");
		// Output starts with a line per user followed by indented role lines. Roles get no header
		// line of their own, and the last block is a group with its rules.
		Assert.assertTrue(text.startsWith("------- " + host.cum.currentUser + "\n " + store.adminRole + "\n"));
		Assert.assertFalse(text.contains("------- " + store.adminRole));
		Assert.assertTrue(text.endsWith("------- " + shared + "\n " + shared.rules.get(0) + "\n"));
	}

	/** The current user acts in the role Viewer, which has the group Shared. */
	private AccessGroup restrict() {
		// The current role is switched to Viewer, so later checks use only the Shared group's
		// rules.
		AccessGroup shared = newGroup("Shared");
		Role role = new Role();
		role.name = "Viewer";
		store.add(role);
		store.relateRoleAndGroup(role, shared);
		store.relateUserAndRole(role, host.cum.currentUser);
		host.cum.setCurrentRole(role);
		return shared;
	}

	private void multiUser() {
		host.cum.setLoginMode(CurrentUserManager.MODE_CURRENT_OS_USER);
	}

	private TableDescription view() {
		// Created through the host's views, so the view gets an id and an explorer entry, which
		// testRemoveUsersDeletesTheirPersonalViews checks.
		return host.views.newTableDescription("folder");
	}

	private AccessGroup newGroup(String name) {
		AccessGroup group = new AccessGroup();
		group.name = name;
		store.add(group);
		return group;
	}

	private AccessGroup group(String name) {
		for (AccessGroup group : store.groups)
			if (group.name.equals(name))
				return group;
		// A missing group fails the test with the name that was looked for.
		throw new AssertionError("no group " + name);
	}

	/**
	 * Binds a rule to the view both by key (its id) and by unit, as a loaded and rebound rule
	 * would be.
	 */
	private static AccessRule rule(AccessGroup group, TableDescription view, int privilege) {
		AccessRule rule = new AccessRule();
		rule.type = TABLEDESC;
		rule.key = view.id;
		rule.unit = view;
		rule.privilege = privilege;
		group.rules.add(rule);
		return rule;
	}

	/** @return the data sent with that event from now on */
	private List<Object> sent(EventType type) {
		final List<Object> sent = new ArrayList<Object>();
		// Owned by this test object, so tearDown removes the listener; it records the data of
		// every notification of that type.
		Notifier.addListener(new Listener(this, type) {
			@Override
			public void handleEvent(Notifier.Notification n) {
				sent.add(n.data);
			}
		});
		return sent;
	}

	private static boolean allowed(EventType event, Object data) {
		// The doit flag after all listeners ran tells whether the request was allowed.
		return Notifier.notify(event, data).doit;
	}
}
