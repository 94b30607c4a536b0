package de.evbenia.admin.access.process;

import de.evbenia.admin.access.entities.AccessControlDataStore;
import de.evbenia.admin.access.entities.AccessGroup;
import de.evbenia.admin.access.entities.AccessRule;
import de.evbenia.admin.access.entities.Role;
import de.evbenia.admin.access.entities.User;
import de.evbenia.admin.history.process.AdminDataRecord;
import de.evbenia.admin.persistence.access.AccessControlLoader;
import de.evbenia.admin.persistence.access.AccessControlSaver;
import de.evbenia.core.accessControl.IAccessControlEvents;
import de.evbenia.core.explorer.IViewExplorerEvents;
import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.utils.MapOfLists;
import de.evbenia.core.utils.MapOfSets;
import de.evbenia.environment.Environment;
import de.evbenia.environment.IApplicationComponent;
import de.evbenia.model.evaluation.entities.filters.SegmentFilter;
import de.evbenia.model.evaluation.entities.functions.IFilterFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.MultiOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.filters.entities.NamedFilterGroup;
import de.evbenia.model.filters.process.ParametricFiltersManager;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.persistence.MetaModelLoader;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.persistence.repository.RepositoryPersistor;
import de.evbenia.startup.SystemConfigManager;
import de.evbenia.tableview.entities.IViewDescription;
import de.evbenia.tableview.persistence.TableDescriptionsLoader;
import de.evbenia.tableview.process.TableDescriptionsManager;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Central class for the management of access {@link de.evbenia.admin.access.entities.Role}s,
 * {@link de.evbenia.admin.access.entities.AccessGroup}s and
 * {@link de.evbenia.admin.access.entities.AccessRule}s.<br><br>
 *
 * They specify which rights a user has with respect to operations on
 * some protected unit (type, property or view).<br><br>
 *
 * The units are received during initialization and updated as soon as
 * received corresponding notifications.<br><br>
 * 
 * All up-to-date {@link de.evbenia.admin.access.entities.AccessControlDataStore} 
 * data is maintained in {@link #store}.
 */
public class AccessControlManager implements IApplicationComponent {

	/** Dummy userId. */
	public static final String GUEST_USERID = "guest";

	/** Name of the group that collects rules for views no other group
	 * refers to. */
	public static final String ORPHANED_VIEWS = "orphaned views";

	/** Corresponding EventType (listeneable via {@link Notifier}). */
	public final EventType ABOUT_TO_EDIT = new EventType();

	/** Corresponding EventType (listeneable via {@link Notifier}). */
	public final EventType COMMIT_DIRTY_ELEMENTS = new EventType();
	
	/** Corresponding EventType (listeneable via {@link Notifier}). */
	public final EventType MODIFIED = new EventType();
	
	/** Corresponding EventType (listeneable via {@link Notifier}). */
	public EventType RULES_UPDATED = new EventType();

	/** Retrieves the user roles from persistent storage when system
	 * starts. */
	private AccessControlLoader loader;

	/** Corresponding saver that persists {@link AccessGroup}s. */
	public AccessControlSaver saver;

	/** Reference to the {@link CurrentUserManager} from which this
	 * component retrieves the current user and role. */
	public CurrentUserManager cum;

	/** Main data storage for access rules. */
	private AccessControlDataStore store = new AccessControlDataStore();

	/** Original state of the access control data, used to determine
	 * differences to the current state.
	 */
	private AccessControlDataStore origStore = new AccessControlDataStore();

	/** Views created or deleted during the current session. */
	private final Set<IViewDescription> changedViews = new HashSet<IViewDescription>();

	/** Rules removed together with their views, kept to be recovered
	 * when the removal is undone.
	 */
	public final Map<IViewDescription,MapOfLists<AccessGroup,AccessRule>> cachedViewRules = new HashMap<IViewDescription,MapOfLists<AccessGroup,AccessRule>>();

	/** Cache of currently valid rules for the current user, mapped by
	 * protected unit.
	 */
	public Map<Object,AccessRule> currentAccessRulesCache;

	/** Records the changes of the current session. */
	public UndoManager undoManager;

	/** Reflects the current dirty state of lists of rules in access groups. */
	private boolean extraDirty;

	/** Indicates whether {@link #ABOUT_TO_EDIT} has been notified with
	 * {@code true} and not yet reset. */
	private boolean lockSet;

	/** Set when rules were removed or orphaned view rules were created
	 * while adapting the loaded rules. */
	public boolean finalDirty;

	/** Cache of all the types protected by the built-in no-read group. */
	private final Set<TypeDefinition> noReadTypes = new HashSet<TypeDefinition>();

	/** Cache of all the properties protected by the built-in no-read group. */
	private final Set<PropertyDefinition> noReadProps = new HashSet<PropertyDefinition>();

	/** Save a reference to the corresponding {@link Environment} to access
	 * other components. */
	public Environment env;

	/** Copies the id passed to {@link #initCurrentUser(String)}. */
	public String origUserId;

	/** Monitors that some users have been deleted. */
	public boolean usersDeleted;

	/** Messages about rules removed because no protected unit was found. */
	public StringBuilder orphanedRules;
	
	
	/**
	 * Rebuilds the caches of types and properties protected by the built-in
	 * no-read group. Must be invoked whenever changes in permissions occur.
	 */
	public void updateNoReads() {
		// Privilege levels depend on these sets, so the rules cache is cleared as well.
		noReadTypes.clear();
		noReadProps.clear();

		for (AccessRule rule: store.noReadGroup.rules) {
			if (rule.unit instanceof TypeDefinition) {
				noReadTypes.add((TypeDefinition) rule.unit);
			} else if (rule.unit instanceof PropertyDefinition){
				noReadProps.add((PropertyDefinition) rule.unit);
			}
		}
		this.clearCurrentAccessRulesCache();
	}

	@Override
	public String getId() {
		return "AccessControlManager";
	}

	@Override
	public double getPriorityLevel() {
		return 1;
	}

	@Override
	public void initialize(Environment env) {
		this.env = env;
		cum = (CurrentUserManager) env.getComponent("CurrentUserManager");

		RepositoryPersistor pers = (RepositoryPersistor) env.getComponent("RepositoryPersistor");
		if (pers != null) {
			// The loader and saver exist only when a RepositoryPersistor component is registered.
			pers.registerDataLoader(loader = new AccessControlLoader(this));
			pers.registerDataSaver(saver = new AccessControlSaver(this));
		}

		hookListeners();
	}

	@Override
	public void start() {
		// intentionally blank
	}

	@Override
	public void dispose() {
		// The listeners were registered with this manager as owner, and others registered on its
		// own event types, so both kinds are removed.
		personal = null;
		Notifier.removeListener(this);
		Notifier.removeListener(COMMIT_DIRTY_ELEMENTS);
		Notifier.removeListener(RULES_UPDATED);
		Notifier.removeListener(MODIFIED);
		Notifier.removeListener(ABOUT_TO_EDIT);
	}

	/**
	 * Sets the {@link UndoManager} to register for any changes in the current
	 * session.
	 * @param undoManager the {@link UndoManager} to be set; also hooks
	 * into it for changes to the state of other components (locking).
	 */
	public void setUndoManager(UndoManager undoManager) {
		this.undoManager = undoManager;
		hookUndoListener();
	}

	/**
	 * @return {@code true} when any changes current user-role 
	 * assignments have been made and need to be saved.
	 */
	public boolean isDirty() {
		// This reads as (undo manager present and has transactions), or views changed, or extra
		// dirty.
		if (undoManager != null  && undoManager.hasUndoTransactions()
				|| !changedViews.isEmpty() || extraDirty) {
			return true;
		}

		return false;
	}

	/** Marks the access rules as modified. */
	public void setDirty() {
		extraDirty = true;
	}

	/** Clears the main cache. */
	public void clear() {
		store.clear();
	}

	/** @return the related {@link AccessControlDataStore}. */
	public AccessControlDataStore getStore() {
		return store;
	}

	/** Synchronizes the original and the current store and adapts the groups. */
	public void resetOriginalState() {
		loader.synchronizeStores(origStore,store,false,false);

		// The personal group, caches and orphaned-rule cleanup depend on the synchronized store,
		// so they are refreshed afterwards.
		adaptGroups();
	}

	/**
	 * Clears the dirty state after changes have been committed.
	 * @return {@code true} when any changes had to be committed.
	 */
	public boolean commitDirtyElements() {
		// The dirty state from undo transactions is read before the undo list is cleared below.
		// COMMIT_DIRTY_ELEMENTS is sent only when such transactions exist.
		boolean dirty = undoManager != null  && undoManager.hasUndoTransactions();

		if (dirty) {
			Notifier.notify(COMMIT_DIRTY_ELEMENTS,this);
		}

		dirty |= !changedViews.isEmpty() || extraDirty;

		// make sure at least one user has the admin role
		boolean hasAdmin = false;
		Iterator<Role> iterator;
		for (User user: store.users) {
			if (user == null) continue;

			iterator = user.roles.iterator(); 
			Role role;
			while (iterator.hasNext()) {
				role = iterator.next();
				if (role == store.adminRole) {
					hasAdmin = true;
					break;
				}
			}
			if (hasAdmin) {
				break;
			}
		}
		// A commit must never leave the admin role without a user. If no user holds it, the
		// current user is given it.
		if (hasAdmin == false) {
			store.relateUserAndRole(store.adminRole,cum.currentUser);
		}

		// The session's change tracking is reset only after the dirty result has been computed.
		changedViews.clear();
		if (undoManager != null) {
			undoManager.clearUndoList();
		}
		extraDirty = false;

		return dirty;
	}

	/**
	 * Compares differences between the original configuration state and the
	 * currently created one.
	 * @return a list of {@link AdminDataRecord}s encapsulating the differences
	 * between the original storage location and the currently held cache.
	 */
	public List<AdminDataRecord> getDifferences() {
		return loader.synchronizeStores(origStore,store,true,false);
	}

	/**
	 * Prints all users, roles and rules, respectively.
	 * @param out the print stream to the output destination.
	 */
	public void printAllPrivileges(PrintStream out) {
		for (User user: store.users) {
			printLine(out,"------- " + user);
			for (Role role: user.roles) {
				printLine(out," " + role);
			}
		}
		printLine(out,"");
		for (Role role: store.roles) {
			if (!isBuiltInRole(role)) {
				printLine(out,"------- " + role);
				for (AccessGroup group: role.groups) {
					printLine(out," " + group);
				}
			}
		}
		printLine(out,"");
		for (AccessGroup group: store.groups) {
			printLine(out,"------- " + group);
			for (AccessRule rule: group.rules) {
				printLine(out," " + rule);
			}
		}
	}

	/**
	 * Prints a single line to the current output destination.
	 * @param out the current {@link PrintStream}.
	 * @param msg the message to be written to the stream in
	 * a single line only.
	 */
	private void printLine(PrintStream out, String msg) {
		out.println(msg);
	}

	/**
	 * Accesses {@link #store} and returns the corresponding instance.
	 * @param netId the unique user id.
	 * @return the corresponding user.
	 */
	public User getUser(String netId) {
		return store.getUser(netId);
	}

	/**
	 * Deletes the personal views of the given users.
	 * @param deleted a list containing the users to be deleted.
	 */
	public void remove(List<User> deleted) {
		// This flag is set on every call, so an empty list resets it to false.
		usersDeleted = deleted.size() > 0;
		AccessGroup personal;
		for (User user: deleted) {
			personal = getPersonalGroup(user.netId);
			if (personal != null) {
				TableDescriptionsManager tmgr = (TableDescriptionsManager) env.getComponent("ViewsManager");
				while (true) {
					try {
						// The list is rebuilt on every attempt. If personal.rules changes during
						// iteration, the pass is simply repeated from the start.
						List<IViewDescription> views = new ArrayList<IViewDescription>();
						for (AccessRule rule: personal.rules) {
							if (rule.unit instanceof IViewDescription) {
								// Views are taken out of the foreign-view cache, where built, as
								// their owners are deleted.
								if (foreignViews != null) foreignViews.remove(rule.unit);
								views.add((IViewDescription) rule.unit);
							}
						}
						tmgr.deleteViewDescriptions(views);
						break;
					} catch (ConcurrentModificationException e) {
						// repeat
					}
				}
			}
		}
	}

	/** @param userId a user id to be represented in the GUI.
	 * @return an extended user id as "first name" "last name"(userId) */
	public String getUserRepresentation(String userId) {
		// Only the part before the first "_" is matched against user ids. For example "abc_2"
		// shows as "First Last(abc_2)". An id with no matching user is returned unchanged.
		String netId = userId.split("_")[0];
		User user;
		Iterator<User> iterator = store.users.iterator();
		while (iterator.hasNext()) {
			user = iterator.next();
			if (user == null) continue;

			if (netId.equals(user.netId)) {
				return user.firstName + " " + user.name + "(" + userId + ")";
			}
		}
		return userId;
	}

	/**
	 * Invoked during system startups in order to get information on permissions assigned
	 * to the user who started the application.
	 * @param userId a valid userId.
	 * @return the {@link User} corresponding to the passed user id.
	 */
	public User initCurrentUser(String userId) {
		origUserId = userId;
		User currentUser = store.initCurrentUser(userId);
		personal = getPersonalGroup(currentUser.netId);
		return currentUser;
	}

	/**
	 * @param role to be tested.
	 * @return {@code true} when passed role is one of the initial roles
	 * defined for this application, i.e. admin or import.
	 */
	public boolean isBuiltInRole(Role role) {
		if (role != null && (role == store.adminRole || role == store.importRole)) {
			return true;
		}
		return false;
	}

	/**
	 * @param group to be tested.
	 * @return {@code true} when passed group is the built-in no-read group.
	 */
	public boolean isBuiltInGroup(AccessGroup group) {
		if (group == store.noReadGroup) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the {@link Role} marked admin for this application.
	 * @return the admin role.
	 */
	public Role getAdminRole() {
		return store.adminRole;
	}

	/**
	 * Returns the {@link Role} marked import for this application.
	 * @return the import role.
	 */
	public Role getImportRole() {
		return store.importRole;
	}

	/**
	 * @return a new list of all access groups, adapted
	 * to the current system setup (see {@link SystemConfigManager#showPersonalViews()}).
	 */
	public List<AccessGroup> getVisibleGroups() {
		boolean special = SystemConfigManager.getDefault().showPersonalViews();
		while (true) {
			try {
				// The list is rebuilt from scratch on each retry, so a
				// ConcurrentModificationException never returns a partial result.
				List<AccessGroup> list = new ArrayList<AccessGroup>();

				for (AccessGroup group: store.groups) {
					// Personal groups, named netId + "_personal", are hidden unless the system
					// configuration shows personal views.
					if (group.name.endsWith("_personal") && !special) {
						continue;
					}
					list.add(group);
				}

				return list;
			} catch (ConcurrentModificationException e) {
				// repeat
			}
		}
	}

	/**
	 * Returns the group with the corresponding id.
	 * @param id the unique group id.
	 * @return the corresponding group.
	 */
	public AccessGroup getGroup(int id) {
		return store.getGroup(id);
	}

	/****************************************************************************
	 **                                                                        **
	 **                 I N I T I A L I Z A T I O N    H E L P E R S           **
	 **                                                                        **
	 ****************************************************************************/

	/** Suffix of the names of personal view groups. */
	public static final String PERSONAL = "_personal";

	/** Personal view group of the current user, if any. */
	private AccessGroup personal;

	/**
	 * Returns the corresponding personal group or {@code null} if none exists.
	 * @param netId the unique user id.
	 * @return the group serving for personal view access management.
	 */
	private AccessGroup getPersonalGroup(String netId) {
		String pName = netId + PERSONAL;
		for (AccessGroup group: store.groups) {
			if (pName.equals(group.name)) {
				return group;
			}
		}

		return null;
	}

	/** Views in the personal groups of other users; computed lazily. */
	private Set<IViewDescription> foreignViews;

	/**
	 * @param data to be tested.
	 * @return {@code true} when the given table view description is a personal
	 * view owned by a different user.
	 */
	private boolean isForeignPersonal(Object data) {
		Set<IViewDescription> views = null;

		// The cache is built on first use and reset to null in adaptGroups and on EXCHANGED. It
		// holds view units from the personal groups of all users other than the current one.
		if (foreignViews == null) {
			views = new HashSet<IViewDescription>();
			for (AccessGroup group: store.groups) {
				if (group != personal && group.name.endsWith(PERSONAL)) {
					for (AccessRule rule: group.rules) {
						if (rule.type == AccessRule.TABLEDESC) {
							views.add((IViewDescription) rule.unit); 
						}
					}
				}
			}
			foreignViews = views;
		}

		views = foreignViews;
		if (views != null && views.contains(data)) {
			return true;
		}

		return false;
	}

	/**
	 * Refreshes the personal group of the current user and the cached
	 * data, and removes all rules without a protected unit.
	 */
	private void adaptGroups() {
		// The personal group and the foreign-view cache are refreshed first, because groups may
		// have been replaced while the stores were synchronized.
		personal = getPersonalGroup(cum.currentUser.netId);
		foreignViews = null;

		updateNoReads();

		// The messages are replaced on every call. finalDirty is set here but never reset.
		orphanedRules = new StringBuilder();
		// removes rules with a null unit
		for (AccessGroup group: store.groups) {
			Iterator<AccessRule> it = group.rules.iterator();
			AccessRule rule;
			while (it.hasNext()) {
				rule = it.next();
				// A rule whose unit could not be resolved after loading is dropped and reported.
				if (rule.unit == null) {
					it.remove();
					orphanedRules.append("\nNo protected unit found for " + rule
							+ " in " + group);
					finalDirty = true;
				}
			}
		}
		Notifier.notify(RULES_UPDATED);
	}

	/**
	 * Removes those rules from the personal group of the current user whose
	 * unit is also covered by a non-personal group, and creates orphaned view
	 * rules for views no group refers to.
	 */
	public void adaptPersonalViewAssignment() {
		boolean changed = false;
		if (personal != null) {
			// remove all personal rules whose unit is already covered by another group
			for (AccessGroup group: store.groups) {
				if (group.name.endsWith(PERSONAL)) continue;

				for (AccessRule rule: group.rules) {
					if (rule == null) continue;
					for (AccessRule pRule: personal.rules) {
						if (pRule == null) continue;
						// Units are compared by identity, so this relies on the units having been
						// assigned from the same loaded objects.
						if (rule.unit == pRule.unit) {
							changed = true;
							// Removing from personal.rules while iterating over it is only safe
							// because the loop breaks right away. At most one personal rule is
							// removed per rule of another group.
							personal.rules.remove(pRule);
							break;
						}
					}
				}
			}
		}

		TableDescriptionsManager tdm = (TableDescriptionsManager) 
				env.getComponent("ViewsManager");

		// make sure that a rule exists for all views
		for (IViewDescription desc: tdm.explorerEntries.getAllElements()) {
			boolean found = false;
			for (AccessGroup group: store.groups) {
				for (AccessRule rule: group.rules) {
					if (rule == null) continue;
					if (rule.unit == desc) {
						found = true;
						break;
					}
				}
				if (found) break;
			}
			// Every view must be covered by some rule. Without one, it would default to level 1
			// and be hidden from everyone except admins.
			if (found == false) {
				createOrphanedViewRule(desc);
				changed = true;
			}
		}

		// Changes are saved at once and marked final-dirty. fireRoleChanged lets listeners pick up
		// the changed rule set.
		if (changed) {
			cum.fireRoleChanged();
			saver.marshalAccessGroups(0);
			finalDirty = true;
		}
	}

	/************************************************************
	 **                                                        **
	 **                      P R I V A T E                     **
	 **           G R O U P   M A N A G E M E N T              **
	 **                                                        **
	 ************************************************************/

	/**
	 * Adds a rule for the given view to the personal group of the current
	 * user, creating that group if needed.
	 * @param desc the view to be protected.
	 */
	public void createPersonalViewRule(IViewDescription desc) {
		// view rule exists for current user only
		if (personal == null) {
			// The personal group is created on first use and named after the current user, for
			// example "abc_personal".
			personal = new AccessGroup();
			personal.name = cum.currentUser.netId + PERSONAL;
			store.add(personal);
		}
		AccessRule aRule = new AccessRule();
		// view rule with full privilege
		aRule.type = AccessRule.TABLEDESC;
		aRule.privilege = AccessRule.DELETE;
		aRule.key = desc.getID();
		aRule.unit = desc;
		personal.rules.add(aRule);
		this.clearCurrentAccessRulesCache();
	}

	/**
	 * Adds a rule for a view that no group refers to, in the group
	 * {@link #ORPHANED_VIEWS}, creating that group if needed.
	 * @param desc not assigned to any rule
	 */
	private void createOrphanedViewRule(IViewDescription desc) {
		AccessGroup group = null;
		for (AccessGroup candidate: store.groups) {
			if (candidate.name.equals(ORPHANED_VIEWS)) {
				group = candidate;
				break;
			}
		}
		if (group == null) {
			group = new AccessGroup();
			group.name = ORPHANED_VIEWS;
			store.add(group);
		}

		// create view rule with full privilege
		AccessRule aRule = new AccessRule();
		// Orphaned views get full privilege (4) so they stay reachable. The group is looked up by
		// name and created only once.
		aRule.type = AccessRule.TABLEDESC;
		aRule.privilege = AccessRule.DELETE;
		aRule.key = desc.getID();
		aRule.unit = desc;
		group.rules.add(aRule);

		this.clearCurrentAccessRulesCache();
	}
	

	/****************************************************************************
	 **                                                                        **
	 **                     V I E W                                            **
	 **                B A S E    M A N I P U L A T E R S                      **
	 **                                                                        **
	 ****************************************************************************/

	/**
	 * Removes those instances whose privilege is smaller than the requested one.
	 * Only applicable for object types that can be directly mapped to a single rule.
	 * @param candidates the candidates to be tested and removed, if applicable.
	 * @param level the required operation's level.
	 */
	public void filter(List<? extends Object> candidates, int level) {
		if (cum.isAdminRole()) return;
		// Candidates to drop are collected first and removed afterwards, so the list is never
		// changed while it is being iterated. Admins always see the full list.
		List<Object> toBeRemoved = new ArrayList<Object>();

		Map<Object,AccessRule> rules = getCurrentAccessRules();

		for (Object candidate: candidates) {
			if (getPrivilegeLevel(candidate,rules) < level) {
				toBeRemoved.add(candidate);
			}
		}

		for (int i = 0; i < toBeRemoved.size(); i++) {
			candidates.remove(toBeRemoved.get(i));
		}
	}

	/**
	 * @param pu a dependent input object.
	 * @return {@code true} when edit operation (not necessarily deletion)
	 * enabled.
	 */
	public boolean isEditEnabled(Object pu) {
		// Level 3 is the lowest level that allows editing; deletion needs 4.
		if (cum.isAdminRole() || getPrivilegeLevel(pu,getCurrentAccessRules()) >= AccessRule.READ_WRITE) {
			return true;
		}
		return false;
	}

	/**
	 * @param pu a dependent input object.
	 * @return {@code true} when deletion enabled.
	 */
	public boolean isDeleteEnabled(Object pu) {
		if (cum.isAdminRole() || getPrivilegeLevel(pu,getCurrentAccessRules()) >= AccessRule.DELETE) {
			return true;
		}
		return false;
	}

	/************************************************************
	 **                                                        **
	 **                      P R I V A T E                     **
	 **           T R A N S A C T I O N   S U P P O R T        **
	 **                                                        **
	 ************************************************************/

	/**
	 * Creates {@link #currentAccessRulesCache} with the currently
	 * valid rules from the groups of the current role (+ personal views).
	 * @return the access cache for the current user that
	 * encapsulates every currently valid rule.
	 */
	public synchronized Map<Object,AccessRule> getCurrentAccessRules() {
		// The cache is built lazily from the current role's groups plus the personal group. Any
		// change to rules, roles or no-read sets must set it back to null, or permission checks
		// will use stale levels.
		if (currentAccessRulesCache == null) {
			currentAccessRulesCache = new HashMap<Object,AccessRule>();
			AccessRule rule2;
			List<AccessGroup> groups = new ArrayList<AccessGroup>();

			if (cum.currentRole != null) {
				for (AccessGroup group: cum.currentRole.groups) {
					if (group != null) {
						groups.add(group);
					}
				}
			}
			if (personal != null) {
				groups.add(personal);
			}

			for (AccessGroup group: groups) {
				for (AccessRule rule: group.rules) {
					if (rule == null) {
						System.out.println("rule is null for " + group + " " + group.rules);
					}
					if (rule == null || rule.unit == null) continue;
					rule2 = currentAccessRulesCache.get(rule.unit);
					// keep the rule with the highest privilege per unit
					if (rule2 == null || rule2.privilege < rule.privilege) {
						currentAccessRulesCache.put(rule.unit,rule);
					}
				}
			}
		}

		return currentAccessRulesCache;
	}

	/**
	 * Must be invoked whenever a user-role assignment or the group-role
	 * assignment changes in order to update {@link #currentAccessRulesCache}.
	 */
	public void clearCurrentAccessRulesCache() {
		currentAccessRulesCache = null;
	}

	/**
	 * @param pu a protected unit not necessarily contained in a rule.
	 * @param rules see {@link #getCurrentAccessRules()}.
	 * @return the effective privilege level of the current user with respect to
	 * the passed unit.
	 */
	private int getPrivilegeLevel(Object pu, Map<Object,AccessRule> rules) {
		if (pu == null)
			// e.g. pu is null when a type does not have a host type
			return AccessRule.NO_READ;

		if (pu instanceof TypeDefinition) {
			return getTypePrivilegeLevel((TypeDefinition) pu,rules);
		} else if (pu instanceof PropertyDefinition) {
			return getPropertyPrivilegeLevel((PropertyDefinition) pu,rules);
		} else {
			int level = getDefaultLevel(pu);
			AccessRule rule = rules.get(pu);
			if (rule != null) {
				level = rule.privilege;
			}
			return level;
		}
	}

	/**
	 * @param td for which to determine the privilege level.
	 * @param rules current privilege cache.
	 * @return the privilege level of the current user for the given
	 * type value.
	 */
	private int getTypePrivilegeLevel(TypeDefinition td, Map<Object,AccessRule> rules) {
		AccessRule rule = rules.get(td);

		if (rule != null) {
			return rule.privilege;
		}

		int level = AccessRule.READ_ONLY;
		if (noReadTypes.contains(td)) {
			level = AccessRule.NO_READ;
		} else if (td.isDependent() && noReadTypes.contains(td.hostType)) {
			level = AccessRule.NO_READ;
		}

		// A dependent type with no rule and no no-read entry takes its level from its host,
		// recursively. For example, if D has no rule and its host H has a rule with privilege 3,
		// then D also gets 3. A no-read entry on the type or its direct host stops the walk at 1.
		if (level != AccessRule.NO_READ && td.isDependent()) {
			return getTypePrivilegeLevel(td.hostType,rules);
		}

		return level;
	}

	/**
	 * @param pd for which to determine the privilege level.
	 * @param rules current privilege cache.
	 * @return the privilege level of the current user for the given
	 * property value.
	 */
	private int getPropertyPrivilegeLevel(PropertyDefinition pd, Map<Object,AccessRule> rules) {
		int pLevel = AccessRule.READ_ONLY;
		if (noReadProps.contains(pd) || noReadProps.contains(pd.reverse)) {
			pLevel = AccessRule.NO_READ;
		}

		int e1Level = getTypePrivilegeLevel(pd.getOwner(),rules);
		int e2Level = getTypePrivilegeLevel(pd.getType(),rules);

		// a rule for the property itself takes precedence over one for
		// its reverse property
		AccessRule rule = rules.get(pd);
		if (rule != null) {
			pLevel = rule.privilege;
		} else if (pd.reverse != null) {
			rule = rules.get(pd.reverse);
			if (rule != null) {
				pLevel = rule.privilege;
			}
		}

		// no read access when neither domain nor range can be read
		if (e1Level <= AccessRule.NO_READ && e2Level <= AccessRule.NO_READ) {
			return AccessRule.NO_READ;
		} else {
			return pLevel;
		}
	}

	/**
	 * @param pu not part of any rule.
	 * @return the default level for the passed unit.
	 */
	public int getDefaultLevel(Object pu) {
		// A view without a rule defaults to no read (level 1). Every other unit defaults to read
		// (level 2).
		if (pu instanceof IViewDescription) {
			return AccessRule.NO_READ;
		} else {
			return AccessRule.READ_ONLY;
		}
	}

	/**
	 * Delegates to {@link CurrentUserManager#assureCurrentRole()}.
	 */
	public void assureCurrentRole() {
		cum.assureCurrentRole();
	}

	/************************************************************
	 **                                                        **
	 **                      P R I V A T E                     **
	 **                L I S T E N E R S                       **
	 **                                                        **
	 ************************************************************/

	/** Hook for UndoManager. */
	private void hookUndoListener() {
		Notifier.addListener(new Listener(this,undoManager.UNDO_LIST_CHANGED,4) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				if (undoManager.hasUndoTransactions()) {
					// ABOUT_TO_EDIT(true) is sent only on the change from no transactions to some
					// transactions. ABOUT_TO_EDIT(false) is sent only if true was sent before, so
					// the two always come in pairs.
					if (lockSet == false) {
						Notifier.notify(ABOUT_TO_EDIT,true);
					}
					lockSet = true;
				} else if (lockSet == true) {
					Notifier.notify(ABOUT_TO_EDIT,false);
					lockSet = false;
				}
			}
		});
	}

	/** Hook for Evbenia Listeners. */
	private void hookListeners() {
		Notifier.addListener(new Listener(this,MetaModelLoader.MM_DATA_LOADED,4) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				MetaModel mm = (MetaModel) event.data;
				if (mm != null) {
					assignProtectedMM(mm);
				}
			}
		});

		// removes all rules referring to the deleted type
		Notifier.addListener(new Listener(this,MetaModelManager.TYPE_DELETED,4) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				boolean dirty = false;
				TypeDefinition td = (TypeDefinition) event.data;
				// Rules are removed through the iterator so that group.rules can be changed while
				// it is being traversed.
				for (AccessGroup group: store.groups) {
					Iterator<AccessRule> it = group.rules.iterator();
					AccessRule rule;
					while (it.hasNext()) {
						rule = it.next();
						if (rule.unit == td) {
							it.remove();
							dirty = true;
						}
					}
				}

				// The cache is cleared and listeners are notified only if at least one rule was
				// removed.
				if (dirty) {
					clearCurrentAccessRulesCache();

					setDirty();
					Notifier.notify(RULES_UPDATED);
				}
			}
		});

		// removes all rules referring to the deleted property
		Notifier.addListener(new Listener(this,MetaModelManager.PROPERTY_DELETED,4) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				boolean dirty = false;
				PropertyDefinition pd = (PropertyDefinition) event.data;
				for (AccessGroup group: store.groups) {
					Iterator<AccessRule> it = group.rules.iterator();
					AccessRule rule;
					while (it.hasNext()) {
						rule = it.next();
						if (rule.unit == pd) {
							it.remove();
							dirty = true;
						}
					}
				}

				if (dirty) {
					clearCurrentAccessRulesCache();

					setDirty();
					Notifier.notify(RULES_UPDATED);
				}
			}
		});

		// Meta model and view changes only trigger listeners to refresh; the rules themselves are
		// not changed here.
		Notifier.addListener(new Listener(this,MetaModelManager.MM_CHANGED) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				Notifier.notify(RULES_UPDATED);
			}
		});

		Notifier.addListener(new Listener(this,VariablesManager.ABOUT_TO_EDIT, 4) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				// Only the admin role may edit variables.
				event.doit = cum.isAdminRole();
			}
		});

		// effective rules for all currently existing views have to be determined
		Notifier.addListener(new Listener(this,TableDescriptionsLoader.SECTIONFILE_LOADED, 4) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				// Rules first get their view objects, then personal and orphaned rules are
				// adjusted, and only then is the rules cache rebuilt from the final state.
				if (cum.isHandlingMultipleUsers()) {
					TableDescriptionsManager tdm = (TableDescriptionsManager) event.data;
					for (IViewDescription desc: tdm.explorerEntries.getAllElements()) {
						assignProtectedView(desc);	
					}
					adaptPersonalViewAssignment();
					clearCurrentAccessRulesCache();
				}
			}
		});

		// UI clients - set event value to false to prevent deleting
		// or editing instances that the current user is not permitted to edit

		Notifier.addListener(new Listener(this,IViewExplorerEvents.ABOUT_TO_SHOW_VIEW, 4) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				if (SystemConfigManager.getDefault().showPersonalViews()) {
					// regardless of read access: show
					event.doit = true;
				} else {
					event.doit = !isForeignPersonal(event.data) 
							&& isReadEnabled(event.data);
				}
			}
		});

		Notifier.addListener(new Listener(this,IViewExplorerEvents.ABOUT_TO_EDIT_VIEW, 4) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				event.doit = isEditEnabled(event.data);
			}
		});

		Notifier.addListener(new Listener(this,IViewExplorerEvents.ABOUT_TO_DELETE_VIEW, 4) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				event.doit = isDeleteEnabled(event.data);
			}
		});

		Notifier.addListener(new Listener(this,IViewExplorerEvents.CHECK_ALL_PERSONAL_VIEW, 4) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				Object desc = event.data;
				// doit becomes false for a view that is in the current user's personal group or in
				// another user's personal group.
				if (personal != null) {
					for (AccessRule rule: personal.rules) {
						if (rule != null && rule.unit == event.data) {
							event.doit = false;
							return;
						}
					}
				}

				if (isForeignPersonal(desc)) {
					event.doit = false;
					return;
				}
			}
		});

		Notifier.addListener(new Listener(this,IViewExplorerEvents.CHECK_PERSONAL_VIEW, 4) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				Object desc = event.data;

				// Foreign personal views are checked only when personal views are shown. The
				// current user's own personal views are always flagged.
				if (SystemConfigManager.getDefault().showPersonalViews()) {
					if (isForeignPersonal(desc)) {
						event.doit = false;
						return;
					}
				}
				if (personal != null) {
					for (AccessRule rule: personal.rules) {
						if (rule != null && rule.unit == event.data) {
							event.doit = false;
							return;
						}
					}
				}
			}
		});

		Notifier.addListener(new Listener(this,IViewExplorerEvents.GET_PERSONAL_USER_ID, 4) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				if (isForeignPersonal(event.data)) {
					for (AccessGroup group: store.groups) {
						if (group.name.endsWith("_personal")) {
							for (AccessRule rule: group.rules) {
								if (rule.unit == event.data) {
									// The suffix is stripped to give the owner's id; for example
									// "abc_personal" gives "abc".
									event.data = group.name.substring(0,group.name.length() - PERSONAL.length());
									return;
								}
							}
						}
					}
				} else {
					event.data = null; // signals that the personal view is local
				}
			}
		});

		Notifier.addListener(new Listener(this,IViewExplorerEvents.EXCHANGED, 4) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				IViewDescription desc = (IViewDescription) event.data;
				for (AccessGroup group: store.groups) {
					// Rules are bound to the exchanged description object, because lookups compare
					// units by identity and by map key.
					for (AccessRule rule: group.rules) {
						if (rule != null && rule.matches(desc)) {
							rule.unit = desc;
						}
					}
				}
				foreignViews = null;
				clearCurrentAccessRulesCache();
			}
		});

		Notifier.addListener(new Listener(this,IViewExplorerEvents.CONFIG_CREATED, 4) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				if (cum.isHandlingMultipleUsers()) {
					IViewDescription desc = (IViewDescription) event.data;
					changedViews.add(desc);

					// If rules were cached when an earlier creation was undone, they are restored,
					// so a redo does not add a second personal rule.
					if (cachedViewRules.containsKey(desc)) {
						recoverViewRules(desc);
					} else {
						createPersonalViewRule(desc);
					}
				}
			}
		});

		Notifier.addListener(new Listener(this,IViewExplorerEvents.CONFIG_CREATE_UNDONE, 4) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				if (cum.isHandlingMultipleUsers()) {
					IViewDescription desc = (IViewDescription) event.data;
					changedViews.remove(desc);

					removeAndCacheViewRules(desc);
				}
			}
		});

		Notifier.addListener(new Listener(this,IViewExplorerEvents.CONFIG_DELETED, 4) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				if (cum.isHandlingMultipleUsers()) {
					IViewDescription desc = (IViewDescription) event.data;
					// This toggles the entry. A view created and then deleted in the same session
					// drops out of changedViews again, while deleting a view that was already
					// there marks it as changed.
					if (changedViews.remove(desc) == false) {
						changedViews.add(desc);
					}

					removeAndCacheViewRules(desc);
				}
			}
		});

		Notifier.addListener(new Listener(this,IViewExplorerEvents.CONFIG_DELETE_UNDONE, 4) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				if (cum.isHandlingMultipleUsers()) {
					IViewDescription desc = (IViewDescription) event.data;
					// The same toggle as on deletion. Undoing the deletion of a pre-existing view
					// removes it from changedViews again.
					if (changedViews.remove(desc) == false) {
						changedViews.add(desc);
					}

					if (cachedViewRules.containsKey(desc)) {
						recoverViewRules(desc);
					}
				}
			}
		});

		Notifier.addListener(new Listener(this,IViewExplorerEvents.MODIFIED) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				Notifier.notify(RULES_UPDATED);
			}
		});
		
		Notifier.addListener(new Listener(this,IViewExplorerEvents.UPDATED) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				Notifier.notify(RULES_UPDATED);
			}
		});

		// generated elements may only be seen when no forbidden element is referenced
		Notifier.addListener(new Listener(this,IAccessControlEvents.ABOUT_TO_SHOW_ELEMENT, 4) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				if (cum.isAdminRole()) return;

				Object pu = event.data;

				// For a property, read access on its owner type is also required.
				if (event.data instanceof TypeDefinition) {
					event.doit = isReadEnabled(pu);
				} else if (event.data instanceof PropertyDefinition) {
					event.doit = isReadEnabled(pu) && isReadEnabled(((PropertyDefinition) pu).getOwner());
				} else if (event.data instanceof Object[]) {
					// For this event the data is a pair: the operand at index 0 and its
					// ValidationContext at index 1.
					Object[] data = (Object[]) event.data;
					boolean doit = checkSegments((IOperand) data[0],(ValidationContext) data[1]);
					// The per-thread visited set must be cleared after each top-level check.
					// Otherwise variables seen in an earlier check would be skipped as already
					// checked.
					alreadyChecking.clear(Thread.currentThread());
					event.doit = doit;
				}
			}
		});

		// data records are only checked when the no-read group contains rules
		Notifier.addListener(new Listener(this,IAccessControlEvents.ABOUT_TO_SHOW_DATA_RECORDS, 4) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				// Data records are filtered only for non-admins, and only when the no-read group
				// has rules. Otherwise every record stays visible.
				if (cum.hasAdminRole() == false && !store.noReadGroup.rules.isEmpty()) {

					// This uses hasAdminRole, while the other checks use isAdminRole.
					Object pu = event.data;

					if (event.data instanceof TypeDefinition) {
						event.doit = isReadEnabled(pu);
					} else if (event.data instanceof PropertyDefinition) {
						event.doit = isReadEnabled(pu) && isReadEnabled(((PropertyDefinition) pu).getOwner());
					}
				}
			}
		});

		Notifier.addListener(new Listener(this,IAccessControlEvents.ABOUT_TO_CREATE_ELEMENT, 4) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				// admin can always create element
				if (cum.isAdminRole()) return;

				if (event.data instanceof TypeDefinition) {
					event.doit = checkEditEnabled((TypeDefinition) event.data);
				} else if (event.data instanceof PropertyDefinition) {
					event.doit = checkEditEnabled((PropertyDefinition) event.data);
				}
			}
		});

		Notifier.addListener(new Listener(this,IAccessControlEvents.ABOUT_TO_DELETE_ELEMENT, 4) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				event.doit = isDeleteEnabled(event.data);
			}
		});
	}

	/****************************************************************************
	 **                                                                        **
	 **                                 P R I V A T E                          **
	 **                   H E L P E R   C O M P O N E N T S                    **
	 **                                                                        **
	 ****************************************************************************/

	/** Restores the rules cached when the given view was removed and
	 * registers an undo transaction for it.
	 *  @param desc the view description whose rules are to be restored. */
	private void recoverViewRules(IViewDescription desc) {
		MapOfLists<AccessGroup, AccessRule> removedRules = cachedViewRules.remove(desc);
		if (removedRules != null) {
			// restore rules and register transaction
			for (AccessGroup group: removedRules.keySet()) {
				for (AccessRule rule: removedRules.getList(group)) {
					group.rules.add(rule);
				}
			}
			// The restored rules count as a pending change again through this undo transaction.
			undoManager.addTransactionFor(desc);
		} else {
			return;
		}
		this.clearCurrentAccessRulesCache();

		Notifier.notify(RULES_UPDATED);
	}

	/**
	 * Backups all rules referencing a view to be deleted.
	 * @param desc a view whose rules to be removed and cached.
	 */
	private void removeAndCacheViewRules(IViewDescription desc) {
		MapOfLists<AccessGroup, AccessRule> removedRules = new MapOfLists<AccessGroup, AccessRule>();

		for (AccessGroup group: store.groups) {
			Iterator<AccessRule> it = group.rules.iterator();
			AccessRule rule;
			while(it.hasNext()) {
				rule = it.next();
				if (rule.unit == desc) {
					it.remove();
					removedRules.addElement(group,rule);
				}
			}
		}
		// The undo transaction for the view is dropped together with its rules. recoverViewRules
		// registers it again when the rules come back.
		if (undoManager.hasUndoTransactions()) {
			undoManager.removeTransactionFor(desc);
		}

		// When no rule referred to the view, nothing is cached, and the rules cache and listeners
		// are left untouched.
		if (removedRules.isEmpty() == false) {
			cachedViewRules.put(desc,removedRules);
		} else {
			return;
		}
		this.clearCurrentAccessRulesCache();

		Notifier.notify(RULES_UPDATED);
	}

	/**
	 * Similar to {@code assignProtected*()}, it makes sure that the given rule
	 * retrieves its corresponding protected unit (view, type or property)
	 * by its key.
	 * @param rule the rule whose inner unit is still {@code null}.
	 */
	public void assignProtectedUnit(AccessRule rule) {
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		TableDescriptionsManager tdm = (TableDescriptionsManager) env.getComponent("ViewsManager");

		switch(rule.type) {
		case AccessRule.TABLEDESC :
			// Views are looked up by key, types by user-type key. Any other rule type leaves the
			// unit unchanged.
			rule.unit = tdm.getViewDescription(rule.key);
			break;
		case AccessRule.TYPE :
			rule.unit = mmm.getUserType(rule.key);
			break;
		case AccessRule.PROPERTY :
			// A property key carries the type key above the lowest 8 bits and the property key in
			// them; for example 0x0305 gives tKey 3 and pKey 5. A tKey of 0 means the owning type
			// is not encoded, so every user type is searched with the full key, which then equals
			// pKey.
			int tKey = rule.key >> 8;
			int pKey = rule.key & 0xFF;
			if (tKey == 0) {
				for (TypeDefinition td: mmm.getUserTypes()) {
					PropertyDefinition pd = td.getPropDef(rule.key);
					if (pd != null) {
						rule.unit = pd;
						break;
					}
				}
			} else {
				TypeDefinition td = mmm.getUserType(tKey);
				if (td != null) {
					rule.unit = td.getPropDef(pKey);
				}
			}
			break;
		}
	}

	/**
	 * Assigns the types and properties of the given meta model to the
	 * rules matching them.
	 * @param mm the meta model whose protectable elements are to be assigned.
	 */
	private void assignProtectedMM(MetaModel mm) {
		for (TypeDefinition type: mm.getUserTypes()) {
			assignProtectedType(type);
			for (PropertyDefinition prop: type.getPropDefs()) {
				assignProtectedProperty(prop);
			}
		}
		// The no-read caches are rebuilt only after all types and properties have been bound to
		// their rules.
		updateNoReads();
	}

	private void assignProtectedType(TypeDefinition td) {
		for (AccessGroup group: store.groups) {
			for (AccessRule rule: group.rules) {
				if (rule != null && rule.matches(td)) {
					rule.unit = td;
				}
			}
		}
	}

	private void assignProtectedProperty(PropertyDefinition pd) {
		for (AccessGroup group: store.groups) {
			for (AccessRule rule: group.rules) {
				if (rule != null && rule.matches(pd)) {
					rule.unit = pd;
				}
			}
		}
	}

	private void assignProtectedView(IViewDescription desc) {
		for (AccessGroup group: store.groups) {
			for (AccessRule rule: group.rules) {
				if (rule.matches(desc)) {
					rule.unit = desc;
				}
			}
		}
	}

	/** Variables currently being checked per thread, to stop recursion. */
	private MapOfSets<Thread,VariableDefinition> alreadyChecking = new MapOfSets<Thread,VariableDefinition>(); 

	/**
	 * @param segment from a compiled expression (assumed valid).
	 * @param ctx the corresponding {@link ValidationContext} to some
	 * data source type and property.
	 * @return {@code true} when the current user may read all elements
	 * referenced in the given path expression.
	 */
	private boolean checkSegments(IOperand segment, ValidationContext ctx) {

		while (segment != null) {
			if (segment instanceof IFilterFunction) {
				ParametricFiltersManager fMgr = (ParametricFiltersManager) env.getComponent("ParametricFiltersManager");

				for (NamedFilterGroup group: fMgr.filters.get(((IFilterFunction) segment).getCategory())) {
					if (group != null) {
						IOperand condition = group.getFilterCondition(((IFilterFunction) segment).getBaseType());
						if (checkSegments(condition,ctx) == false) {
							return false;
						}
					}
				}
			} else if (segment instanceof MultiOperand) {
				for (IOperand op: ((MultiOperand) segment).operands) {
					if (checkSegments(op,ctx) == false) {
						return false;
					}
				}
			} else if (segment instanceof NavigationSegment) {

				VariableDefinition var = ((NavigationSegment) segment).var;
				if (var != null) {

					// Each thread has its own set of variables already visited. The path of a
					// variable seen again is not checked again, which ends recursion through
					// variables that refer to each other; the rest of this path still is.
					Set<VariableDefinition> set = alreadyChecking.getList(Thread.currentThread());
					if (set.add(var) && checkSegments(var.getCorrectPath(),ctx) == false) {
						return false;
					}

				} else {
					Object pu = segment.isTypeSegment() ? 
							segment.getSegmentType() : segment.getSegmentPropDef();

					if (pu != null && !isReadEnabled(pu)) {
						return false;
					}
				}
			}

			SegmentFilter filter = segment.getFilter();

			if (filter != null) {
				if (checkSegments(filter.condition,ctx) == false) {
					return false;
				}
			}
			segment = segment.getNextSegment();
		}

		return true;
	}

	/**
	 * @param pu the protected unit for which to ask for read permission.
	 * @return {@code true} when read access for the unit is granted.
	 */
	public boolean isReadEnabled(Object pu) {
		// Level 2 is the lowest level that allows reading; 1 means no read.
		if (cum.isAdminRole() || getPrivilegeLevel(pu,getCurrentAccessRules()) >= AccessRule.READ_ONLY) {
			return true;
		}
		return false;
	}

	/**
	 * @param td a dependent input object.
	 * @return {@code true} when edit operation (not necessarily deletion)
	 * enabled.
	 */
	private boolean checkEditEnabled(TypeDefinition td) {
		Set<TypeDefinition> checked = new HashSet<TypeDefinition>();
		TypeDefinition test = td;

		// The walk climbs the host chain until some type grants edit rights. A no-read type stops
		// the walk with false. The checked set ends the walk if a host chain ever revisits a type.
		while (test != null && !checked.contains(test)) {
			if (isEditEnabled(test)) {
				return true;
			} else if (noReadTypes.contains(test)) {
				return false;
			}
			checked.add(test);
			test = test.hostType;
		}

		return false;
	}

	/**
	 * @param pd a dependent input object.
	 * @return {@code true} when edit operation (not necessarily deletion)
	 * enabled.
	 */
	private boolean checkEditEnabled(PropertyDefinition pd) {
		// both directions must be checked
		if (internalIsEditEnabled(pd)) {
			return true;
		} else if (pd != null && pd.reverse != null) {
			return internalIsEditEnabled(pd.reverse);
		} else {
			return false;
		}
	}

	/**
	 * @param pd a dependent input object.
	 * @return {@code true} when edit operation (not necessarily deletion)
	 * enabled.
	 */
	private boolean internalIsEditEnabled(PropertyDefinition pd) {
		if (isEditEnabled(pd)) {
			return true;
		}
		// A property that points to a dependent type can also be edited through the owner's edit
		// right, unless the property itself is in the no-read group.
		if (pd != null && pd.isPointingToADependentType() && !noReadProps.contains(pd)) {
			return isEditEnabled(pd.getOwner());
		}
		return false;
	}
}
