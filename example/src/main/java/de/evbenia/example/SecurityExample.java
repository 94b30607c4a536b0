/*
 * Starts the access-control components on a workspace folder from the command line. It registers
 * them with an Environment and answers the login request with the given id and password. It then
 * initializes and starts them by ascending priority, loads the repository, and optionally switches
 * the login mode and saves. It prints the current user, role and privileges, and disposes the
 * components in reverse order.
 */
package de.evbenia.example;

import de.evbenia.admin.access.entities.Credentials;
import de.evbenia.admin.access.process.AccessControlManager;
import de.evbenia.admin.access.process.CurrentUserManager;
import de.evbenia.admin.access.process.ICredentialsProviderUI;
import de.evbenia.admin.access.process.SessionManager;
import de.evbenia.admin.history.process.AdminHistoryManager;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.environment.Environment;
import de.evbenia.environment.IApplicationComponent;
import de.evbenia.model.metamodel.persistence.MetaModelLoader;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.persistence.repository.IDataLoader;
import de.evbenia.persistence.repository.RepositoryPersistor;
import de.evbenia.tableview.persistence.TableDescriptionsLoader;
import de.evbenia.tableview.process.TableDescriptionsManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The host's part of a start: the Security components on a workspace folder.
 * <p>
 * Usage: {@code SecurityExample FOLDER [USERID PASSWORD] [--login-mode os|password]}. USERID and
 * PASSWORD answer the login of a workspace that asks for them. --login-mode switches a workspace
 * without access control to multi-user, as its administrator would, and saves it; for "password"
 * the current user's password becomes PASSWORD.
 */
public class SecurityExample {

	public static void main(String[] arguments) throws Exception {
		List<String> args = new ArrayList<String>(Arrays.asList(arguments));
		String loginMode = null;
		// The value is removed before the flag so the flag's index stays valid: [X, --login-mode,
		// os] loses index 2, then index 1, leaving [X].
		int flag = args.indexOf("--login-mode");
		if (flag >= 0 && flag + 1 < args.size()) {
			loginMode = args.remove(flag + 1);
			args.remove(flag);
		}
		if (args.isEmpty()) {
			System.err.println("usage: SecurityExample FOLDER [USERID PASSWORD] [--login-mode os|password]");
			System.exit(2);
		}
		// A missing id or password becomes an empty string, and empty credentials pass the login
		// check as a guest.
		final String userId = args.size() > 1 ? args.get(1) : "";
		final String password = args.size() > 2 ? args.get(2) : "";

		Environment env = new Environment(new File(args.get(0)));
		env.policy.init();
		RepositoryPersistor pers = new RepositoryPersistor();
		AccessControlManager acm = new AccessControlManager();
		CurrentUserManager cum = new CurrentUserManager();
		MetaModelManager mmm = new MetaModelManager();
		TableDescriptionsManager views = new TableDescriptionsManager();
		// The order of this list does not matter, since it is sorted by priority before
		// initialization.
		List<IApplicationComponent> components = new ArrayList<IApplicationComponent>(Arrays.asList(pers,
				mmm, views, acm, cum, new SessionManager(),
				new AdminHistoryManager()));
		for (IApplicationComponent component : components)
			env.addComponent(component);
		acm.setUndoManager(new UndoManager());

		// the login dialog
		final ICredentialsProviderUI dialog = new ICredentialsProviderUI() {
			@Override
			public Credentials getCredentials(CurrentUserManager caller) {
				// Fills the manager's proposed credentials with the command-line values. When
				// checkCredentials returns a message key, the message is printed and null is
				// returned, so the login does not succeed.
				Credentials credentials = caller.getInitialCredentials();
				credentials.setId(userId);
				credentials.setPassword(password);
				II18nMsg problem = caller.checkCredentials(credentials);
				if (problem == null)
					return credentials;
				System.err.println(I18NMessages.getMessage(problem));
				return null;
			}
		};
		Notifier.addListener(new Listener(dialog, CurrentUserManager.REQUIRE_CREDENTIALS) {
			@Override
			public void handleEvent(Notifier.Notification n) {
				// The notification arrives carrying the CurrentUserManager and leaves carrying the
				// credentials or null, which the manager reads back.
				n.data = dialog.getCredentials((CurrentUserManager) n.data);
			}
		});

		// Sorts by ascending priority; Collections.sort is stable, so equal priorities keep the
		// list order.
		Collections.sort(components, new Comparator<IApplicationComponent>() {
			@Override
			public int compare(IApplicationComponent a, IApplicationComponent b) {
				return Double.compare(a.getPriorityLevel(), b.getPriorityLevel());
			}
		});
		// Every component is initialized before any component is started.
		for (IApplicationComponent component : components)
			component.initialize(env);
		for (IApplicationComponent component : components)
			component.start();

		loadRepository(pers, mmm, views);

		// The switch happens only for a workspace still without access control; otherwise
		// --login-mode has no effect.
		if (loginMode != null && cum.getLoginMode() == CurrentUserManager.MODE_NO_ACCESS_CONTROL) {
			boolean withPassword = "password".equals(loginMode);
			if (withPassword) {
				// Passing the text through Credentials stores the password as the digest
				// setPassword produces, not as plain text.
				Credentials given = new Credentials();
				given.setPassword(password);
				cum.currentUser.password = given.getPassword();
			}
			// Any mode other than "password", such as "os", selects the operating system user's
			// login.
			cum.setLoginMode(withPassword ? CurrentUserManager.MODE_USER_AND_PASSWORD : CurrentUserManager.MODE_CURRENT_OS_USER);
			// The dirty mark lets saveData write the access data; the printed flag is saveData's
			// result.
			acm.setDirty();
			System.out.println("login mode switched to " + loginMode + ", saved: " + pers.saveData());
		}

		// When running as another user, getAdaptedByRepresentation appends " adapted by " and the
		// operating system user.
		System.out.println("Current user: " + cum.currentUser + cum.getAdaptedByRepresentation());
		System.out.println("Current role: " + cum.currentRole);
		acm.printAllPrivileges(System.out);

		// aboutToClose runs while every component is still alive; the reversed sorted list then
		// disposes the highest priority first.
		cum.aboutToClose();
		Collections.reverse(components);
		for (IApplicationComponent component : components)
			component.dispose();
	}

	/** Loads the repository: each loader reads, the model and the views are announced, then each loader initializes. */
	public static void loadRepository(RepositoryPersistor pers, MetaModelManager mmm, TableDescriptionsManager views) throws IOException {
		List<IDataLoader> loaders = pers.getAllLoaders(IDataLoader.class);
		for (IDataLoader loader : loaders)
			loader.loadData();
		// the model's and the views' loaders announce their data
		Notifier.notify(MetaModelLoader.MM_DATA_LOADED, mmm.getMetaModel());
		Notifier.notify(TableDescriptionsLoader.SECTIONFILE_LOADED, views);
		// Each loader initializes only after every loader has read and both announcements are out;
		// ALL_DATA_LOADED comes last.
		for (IDataLoader loader : loaders)
			loader.initializeData();
		Notifier.notify(IDataLoader.ALL_DATA_LOADED);
	}
}
