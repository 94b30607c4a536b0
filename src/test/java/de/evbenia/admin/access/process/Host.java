package de.evbenia.admin.access.process;

import de.evbenia.admin.history.process.AdminHistoryManager;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.environment.Environment;
import de.evbenia.environment.IApplicationComponent;
import de.evbenia.example.SecurityExample;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.persistence.repository.RepositoryPersistor;
import de.evbenia.tableview.process.TableDescriptionsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's part for tests, as the example does it: the components on a workspace folder,
 * initialized by priority, the repository loaded by the example's loadRepository, and closed in
 * reverse order.
 */
public class Host {

	public final Environment env;
	public final RepositoryPersistor pers = new RepositoryPersistor();
	public final MetaModelManager mmm = new MetaModelManager();
	public final TableDescriptionsManager views = new TableDescriptionsManager();
	public final AccessControlManager acm = new AccessControlManager();
	public final CurrentUserManager cum;
	public final SessionManager sessions = new SessionManager();
	public final AdminHistoryManager history = new AdminHistoryManager();
	public final UndoManager undo = new UndoManager();
	private final List<IApplicationComponent> components;

	public Host(File folder) {
		env = new Environment(folder);
		env.policy.init();
		CurrentUserManager.singleton = null;
		cum = new CurrentUserManager();
		// in the order of their priorities
		components = new ArrayList<IApplicationComponent>(Arrays.asList(mmm, views, pers, acm, cum, sessions, history));
		for (IApplicationComponent c : components)
			env.addComponent(c);
		acm.setUndoManager(undo);
	}

	/** Initializes the components and loads the repository. */
	public Host start() throws Exception {
		for (IApplicationComponent c : components)
			c.initialize(env);
		SecurityExample.loadRepository(pers, mmm, views);
		return this;
	}

	public void close() {
		cum.aboutToClose();
		for (int i = components.size() - 1; i >= 0; i--)
			components.get(i).dispose();
	}
}
