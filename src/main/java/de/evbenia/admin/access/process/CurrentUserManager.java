package de.evbenia.admin.access.process;

import de.evbenia.admin.I18NKeys;
import de.evbenia.admin.access.entities.Credentials;
import de.evbenia.admin.access.entities.Role;
import de.evbenia.admin.access.entities.User;
import de.evbenia.admin.persistence.access.AccessControlLoader;
import de.evbenia.core.accessControl.IAccessControlEvents;
import de.evbenia.core.accessControl.UserNameHelper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.notification.Event;
import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.services.IAboutToCloseHandler;
import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.environment.Environment;
import de.evbenia.environment.IApplicationComponent;
import de.evbenia.persistence.repository.IDataLoader;
import de.evbenia.persistence.repository.ILoginModeProvider;
import de.evbenia.persistence.repository.InconsistentDataStructureException;
import de.evbenia.persistence.repository.RepositoryPersistor;
import de.evbenia.persistence.state.StateManager;
import de.evbenia.startup.NoSuccessfulInitException;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.SystemConfigManager;
import de.evbenia.tableview.entities.IViewDescription;
import de.evbenia.tableview.process.TableDescriptionsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This component is the central access point to all aspects of dealing with the user identity
 * at runtime.
 * 
 *         <ul>
 *         <li><b>current user</b>
 *         <p align="justify">
 *         <div>
 *         One and only one user is "current" at one time. The current user focus is set at the start of application or by
 *         a new log in and remains unchanged until the next log in. It doesn't change by assuming other roles. <br>
 *         </div>
 *         <li><b>current role</b>
 *         <div>
 *         The current role is one of the roles assigned to the current user. The current role is set at the start of
 *         application and by a new log in.<br>
 *         If the user has both the import role and the admin role, the admin role is assumed instead of the import role.<br>
 *         The current role determines the current set of access rules (if any).
 *         </div>
 *         </ul>
 *         <p align="justify">
 *         <div>
 *         Changing current role clears the cached access rules and emits an event to inform listeners about this change.<br>
 *         </div>
 *         <p align="justify">
 *         <div>
 *         This component informs the {@link SessionManager} about a change of the login mode.
 *         </div>
 */
@SuppressWarnings("deprecation")
public class CurrentUserManager
		implements
			IApplicationComponent,
			ILoginModeProvider,
			IAboutToCloseHandler,
			IAccessControlEvents		{

	private static final String STATE_CURRENTROLE_CHAPTER_KEY = "currentRole";

	/**
	 * the key used to set the last user id used into state manager
	 */
	private static final String STATE_LASTUSER_CHAPTER_KEY = "lastUser";

	/**
	 * 
	 * no access control is used in this workspace
	 */
	@SuppressWarnings("hiding")
	public static final byte MODE_NO_ACCESS_CONTROL = 0;

	/**
	 * 
	 * users are identified by the current operating system login name
	 */
	public static final byte MODE_CURRENT_OS_USER = 0x23;

	/**
	 * 
	 * login by name and password required
	 */
	public static final byte MODE_USER_AND_PASSWORD = 0x3e;

	public static final EventType REQUIRE_CREDENTIALS = new EventType();

	static CurrentUserManager singleton;

	private Environment env;

	public AccessControlManager acm;

	private SessionManager sessionMgr;

	public User currentUser;

	public Role currentRole;
	
	/**
	 * if not empty, then the application runs as a user different from the current os user id
	 */
	public String adaptedUserId = "";

	public byte loginMode = -1;
	
	public RepositoryPersistor pers;

	/**
	 * Default constructor, there can only be one instance.
	 */
	public CurrentUserManager() {
		if (singleton != null)
			throw new de.evbenia.core.utils.InternalError("try to create more than one CurrentUserManager instances in one VM");
		singleton = this;
	}
	

	/**
	 * @return the singleton instance
	 */
	public static CurrentUserManager getDefault() {
		if (singleton != null)
			return singleton;
		throw new de.evbenia.core.utils.InternalError("try to get CurrentUserManager before it was created");
	}

	/**
	 * @return true if manager is initialized
	 */
	public static boolean isInitialized() {
		if (singleton != null)
			return true;
		return false;
	}

	/**
	 * Check if the given <i>loginMode</i> is valid.
	 * 
	 * @param loginMode any login mode
	 * 
	 * @return true if valid
	 */
	public static boolean isValidLoginMode(int loginMode) {
		if (loginMode != CurrentUserManager.MODE_CURRENT_OS_USER && loginMode != CurrentUserManager.MODE_USER_AND_PASSWORD)
			return false;
		return true;
	}

	@Override
	public String getId() {
		return "CurrentUserManager";
	}

	@Override
	public double getPriorityLevel() {
		return 2.0;
	}

	@Override
	public void initialize(Environment e) {
		env = e;
		acm = (AccessControlManager) env.getComponent("AccessControlManager");
		pers = (RepositoryPersistor) env.getComponent("RepositoryPersistor");
		sessionMgr = (SessionManager) env.getComponent("SessionManager");
		if (pers != null)
			pers.setLoginModeProvider(this);
		hookListeners();
	}

	@Override
	public void start() {
		// nothing to do
	}
	
	@Override
	public void aboutToClose() {
		if (currentUser == null)
			return;
		List<Role> roles = new ArrayList<>();
		for (Role role: currentUser.roles)
			if (role != null) {
				roles.add(role);
			}
		roles.remove(acm.getImportRole());
		if (this.currentRole != null && roles.size() > 1)
				StateManager.getDefault().add(CurrentUserManager.STATE_CURRENTROLE_CHAPTER_KEY, env.policy.getFileName(), currentRole.name);
	    else
	    	StateManager.getDefault().clear(CurrentUserManager.STATE_CURRENTROLE_CHAPTER_KEY, env.policy.getFileName());
	}

	@Override
	public void dispose() {
		currentUser = null;
		currentRole = null;
		Notifier.notify(ROLE_DATA_CHANGED);
		fireRoleChanged();
		Notifier.removeListener(this);
		Notifier.removeListener(CurrentUserManager.REQUIRE_CREDENTIALS);
		Notifier.removeListener(IAccessControlEvents.CURRENTUSERMGR_STARTED);
		Notifier.removeListener(IAccessControlEvents.USER_ROLE_CHANGED);
		Notifier.removeListener(IAccessControlEvents.LOGIN_MODE_CHANGED);
		Notifier.removeListener(IAccessControlEvents.ROLE_DATA_CHANGED);
	}

	/**
	 * initialize user id & pw according to repository login mode
	 * 
	 */
	void initCurrentUser() throws InconsistentDataStructureException, NoSuccessfulInitException {
		if (pers == null || !pers.hasRepositoryFile())
			loginMode = CurrentUserManager.MODE_NO_ACCESS_CONTROL;
		else {
			loginMode = pers.getLoginMode();
			if (loginMode != CurrentUserManager.MODE_NO_ACCESS_CONTROL 
					&& loginMode != CurrentUserManager.MODE_CURRENT_OS_USER 
					&& loginMode != CurrentUserManager.MODE_USER_AND_PASSWORD)
				throw new InconsistentDataStructureException("Data inconsistency: This repository has a wrong login mode code.");
		}
		adaptedUserId = env.policy.userId;
		String userId = getCurrentOSNetId();
		if (!"".equals(adaptedUserId)) {
			User origUser = acm.getUser(userId);
			boolean superUser = SystemConfigManager.getDefault().canIgnoreUserAdmin();
			if ((origUser == null || !origUser.roles.contains(acm.getAdminRole())) && !superUser)
				throw new NoSuccessfulInitException(I18NKeys.otherUserNotAllowed, true);
			else
				userId = adaptedUserId;
		}
		Credentials credentials = null;
		if (loginMode == CurrentUserManager.MODE_USER_AND_PASSWORD) {
			Event event = Notifier.notify(CurrentUserManager.REQUIRE_CREDENTIALS, this);
			if  (event.data instanceof Credentials)
					credentials = (Credentials)event.data;
			if (credentials == null)
				throw new NoSuccessfulInitException(null, false);
			userId = credentials.getId().trim();
			if (!"".equals(userId))
				StateManager.getDefault().add(CurrentUserManager.STATE_LASTUSER_CHAPTER_KEY, env.policy.getFileName(), userId);
			
		}
		initCurrentUser(userId);
		
		if (credentials != null && credentials.getNewPW() != null) {
			currentUser.password = credentials.getNewPW();
			acm.setDirty();
		}
	}


	/**
	 * initialize current user with the given userId and role (if any)
	 * 
	 */
	public void initCurrentUser(String userId) {
		currentUser = acm.initCurrentUser(userId);
		if (!currentUser.netId.equals(userId) || isGuest())
			adaptedUserId = currentUser.netId;
		if (!currentUser.roles.isEmpty()) {
			Role role = null;
			String name = StateManager.getDefault().get(CurrentUserManager.STATE_CURRENTROLE_CHAPTER_KEY, NodeDefinition.adaptKey(env.policy.getFileName()));
			if (name != null)
				for (Role r: currentUser.roles)
					if (name.equals(r.name)) {
						role = r;
						break;
					}
			if (role == null)
				role = currentUser.roles.get(currentUser.roles.size()-1);
			if (role == acm.getImportRole() && currentUser.roles.contains(acm.getAdminRole()))
				role = acm.getAdminRole();
			setCurrentRole(role);
		}
		env.policy.userId = currentUser.netId + (!"".equals(adaptedUserId) ? ("(" + getCurrentOSNetId() + ")") : "");
		Notifier.notify(CURRENTUSERMGR_STARTED, adaptedUserId);
	}


	/**
	 * set runtime listeners for data changes and access checks
	 */
	private void hookListeners() {
		Notifier.addListener(new Listener(this, AccessControlLoader.ACC_LOADED, 6) {
			@Override
			public void handleEvent(Notifier.Notification n) {
				try {
					initCurrentUser();
				}
				catch (Exception e) {
					StartUpManager.getDefault().emergencyExit(e);
				}
			}
		});
		Notifier.addListener(new Listener(this, IDataLoader.ALL_DATA_LOADED, 2) {
			@Override
			public void handleEvent(Notifier.Notification n) {
				if (acm.isDirty())
					pers.saveData();
			}
		});
		Notifier.addListener(new Listener(this, IAccessControlEvents.CHECK_NOT_ADMIN, 4) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				event.doit = !isAdminRole();
			}
		});
		Notifier.addListener(new Listener(this, IAccessControlEvents.CHECK_CAN_BE_ADMIN, 4) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				event.doit = hasAdminRole();
			}
		});
		Notifier.addListener(new Listener(this, IAccessControlEvents.CHECK_NOT_IMPORT_MANAGER, 4) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				event.doit = !isImportEnabled();
			}
		});
		Notifier.addListener(new Listener(this, IAccessControlEvents.CHECK_NOT_RESTRICTED_USER, 4) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				event.doit = isAdminRole() || !(isGuest() || currentUser.noPersonal);
			}
		});
	}

	
	/**
	 * Set the current role of this manager to the given one.
	 * 
	 * @param role a new role
	 */
	public void setCurrentRole(Role role) {
		Role old = currentRole;
		if (role != null && currentUser.roles.contains(role)) {
			currentRole = role;
			if (currentRole != old)
				fireRoleChanged();
		}
		else
			assureCurrentRole();
	}
	
	/**
	 * assure current user to have a valid current role
	 */
	public void assureCurrentRole() {
		if (!currentUser.roles.isEmpty() && (currentRole == null || !currentUser.roles.contains(currentRole))) {
			currentRole = currentUser.roles.get(currentUser.roles.size()-1);
		}
		if (currentRole != null && currentUser.roles.isEmpty())
			currentRole = null;
		fireRoleChanged();
	}


	void fireRoleChanged() {
		acm.clearCurrentAccessRulesCache();
		Notifier.notify(IAccessControlEvents.USER_ROLE_CHANGED, currentRole != null ? currentRole.name : "");
	}


	/**
	 * Determine the type of access control, used in the current workspace:
	 * 
	 * @see #MODE_NO_ACCESS_CONTROL
	 * @see #MODE_CURRENT_OS_USER
	 * @see #MODE_USER_AND_PASSWORD
	 * 
	 * @return the type of access control
	 */
	public byte getLoginMode() {
		return loginMode;
	}


	/**
	 * @return true if multiple users are handled in the actual workspace
	 */
	public boolean isHandlingMultipleUsers() {
		if (loginMode > 0)
			return true;
		return false;
	}


	/**
	 * set the mode to handle users
	 */
	public void setLoginMode(byte mode) {
		if (this.loginMode == CurrentUserManager.MODE_NO_ACCESS_CONTROL && mode != loginMode) {	// initialize personal view rules for all views
			TableDescriptionsManager mgr = (TableDescriptionsManager) env.getComponent("ViewsManager");
			for (IViewDescription e : mgr.explorerEntries.getAllElements())
				acm.createPersonalViewRule(e);
			fireRoleChanged();
		}
		this.loginMode = mode;
		if (isHandlingMultipleUsers())
			sessionMgr.loginModeChanged(); 
		Notifier.notify(IAccessControlEvents.LOGIN_MODE_CHANGED, isAdminRole());
	}

	
	/**
	 * the user id determined in operating system
	 */
	public String getCurrentOSNetId() {
        return UserNameHelper.getUserName().toLowerCase();
	}


	/**
	 * @param netId according to current user ?
	 */
	public boolean isCurrentUserId(String netId) {
		if (currentUser != null && !currentUser.netId.equals(netId))
			return false;
		return true;
	}


	/**
	 * @return true if current role is admin
	 */
	public boolean isAdminRole() {
		if (currentRole == acm.getAdminRole())
			return true;
		return false;
	}
	

	/**
	 * @return true if current user can assume admin role
	 */
	public boolean hasAdminRole() {
		return currentUser.roles.contains(acm.getAdminRole());
	}


	/**
	 * @return true if current user is guest
	 */
	public boolean isGuest() {
		if (currentUser != null && !currentUser.netId.equals("guest"))
			return false;
		return true;
	}


	/**
	 * @return true if current user has the import role
	 */
	public boolean isImportEnabled() {
		if (currentUser != null && currentUser.roles.contains(acm.getImportRole()))
			return true;
		return false;
	}


	/**
	 * set current role to admin if import enabled
	 */
	public void setAdminForImport() {
		if (isImportEnabled()) {
			currentRole = acm.getAdminRole();
			fireRoleChanged();
		}
	}


	/**
	 * @return the assigned roles of the current user without import role
	 */
	public List<Role> getCurrentUserRoles() {
		List<Role> roles = new ArrayList<Role>();
		if (currentUser != null)
			for (Role r:currentUser.roles)
				if (r != acm.getImportRole())
					roles.add(r);
		return roles;
	}


	/**
	 * Compute the initial credentials.
	 * It uses the last login id, if any.
	 * 
	 * @return the proposed Credentials instance
	 */
	public Credentials getInitialCredentials() {
		Credentials credentials = new Credentials();
		String userId = StateManager.getDefault().get(CurrentUserManager.STATE_LASTUSER_CHAPTER_KEY, NodeDefinition.adaptKey(env.policy.getFileName()));
		if (userId != null)
			credentials.setId(userId);
		credentials.setMessage(env.policy.getName());
		return credentials;
	}


	/**
	 * @return performs the validation of the given credentials; returns null if successful and an internationalization key in case of errors
	 */
	public II18nMsg checkCredentials(Credentials credentials) {
		if ("".equals(credentials.getId()) && credentials.getPassword().length == 0) // empty id and password
			return null;
		// check User id & password for correctness
		User user = acm.getUser(credentials.getId());
		if (user == null)
			return I18NKeys.userNotFound;
		if (!credentials.checkPassword(user.password))
			return I18NKeys.passwordNotMatch;
		return null;
	}


	/**
	 * @return readable presentation if user adapted
	 */
	public String getAdaptedByRepresentation() {
		return !"".equals(adaptedUserId) ? " adapted by " + getCurrentOSNetId() : "";
	}


}
