/*
 * Tests that firing a deletion event for a protected object, whether a type definition, a property
 * definition or a table description, strips the access rules that point to it. Each test builds a
 * test environment, registers and initializes an AccessControlManager, and adds a group holding
 * one rule keyed to the object. It then notifies the matching deletion event and checks the group
 * count in the store and the rule list of visible group 1.
 */
package de.evbenia.admin.access.process;

import de.evbenia.admin.access.entities.AccessGroup;
import de.evbenia.admin.access.entities.AccessRule;
import de.evbenia.core.explorer.IViewExplorerEvents;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.environment.Environment;
import de.evbenia.model.evaluation.process.EnvHelper;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.tableview.entities.TableDescription;
import de.evbenia.tableview.process.TableDescriptionsManager;

import org.junit.Assert;
import org.junit.Test;

public class TestAccessControlChangeOfProtectedObjects {

	@Test
	public void testDeleteTypeDefinition() {
		Environment env = EnvHelper.prepareTestEnvironment();

		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();

		AccessControlManager acm = new AccessControlManager();
		env.addComponent(acm);
		acm.initialize(env);
		
		TypeDefinition td = new TypeDefinition();
		mm.addType(td);
		// Ids are assigned before the rule is built, so r1.key takes the id that assignIds gives
		// the type.
		mmm.assignIds();
		
		AccessGroup g1 = new AccessGroup();
		g1.name = "accGroup1";
		acm.getStore().add(g1);
		AccessRule r1 = new AccessRule();
		r1.type = 2;
		r1.privilege = 3;
		r1.key = td.id;
		r1.unit = td;
		g1.rules.add(r1);

		Assert.assertEquals(1, g1.rules.size());

		// The rule count is only checked after this notification; the test relies on the listener
		// hooked by acm.initialize to do the removal synchronously.
		Notifier.notify(MetaModelManager.TYPE_DELETED, td);

		Assert.assertEquals(2, acm.getStore().getGroupCount());
		AccessGroup group = acm.getVisibleGroups().get(1);
		Assert.assertEquals(0, group.rules.size());
	}
	
	@Test
	public void testDeletePropertyDefinition() {
		Environment env = EnvHelper.prepareTestEnvironment();

		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();

		AccessControlManager acm = new AccessControlManager();
		env.addComponent(acm);
		acm.initialize(env);
		
		TypeDefinition td = new TypeDefinition();
		mm.addType(td);
		PropertyDefinition pd = new PropertyDefinition(td, "pdi", BaseTypeFactory.getIntegerType());
		
		// The property is created before assignIds runs, so pd.id is already set when r1.key reads
		// it below.
		mmm.assignIds();
		
		AccessGroup g1 = new AccessGroup();
		g1.name = "accGroup1";
		acm.getStore().add(g1);
		AccessRule r1 = new AccessRule();
		r1.type = 2;
		r1.privilege = 3;
		r1.key = pd.id;
		r1.unit = pd;
		g1.rules.add(r1);

		Assert.assertEquals(1, g1.rules.size());

		Notifier.notify(MetaModelManager.PROPERTY_DELETED, pd);

		Assert.assertEquals(2, acm.getStore().getGroupCount());
		AccessGroup group = acm.getVisibleGroups().get(1);
		Assert.assertEquals(0, group.rules.size());
	}

	@Test
	public void testDeleteTableDescription() {
		Environment env = EnvHelper.prepareTestEnvironment();

		TableDescriptionsManager mgr = new TableDescriptionsManager();
		TableDescription desc = mgr.newTableDescription(null);

		AccessControlManager acm = new AccessControlManager();
		env.addComponent(acm);
		CurrentUserManager cum = new CurrentUserManager();
		// A CurrentUserManager with a fixed login mode is added here, before acm.initialize, so it
		// is in the environment when the manager starts.
		cum.loginMode = CurrentUserManager.MODE_CURRENT_OS_USER;
		env.addComponent(cum);
		// Listeners for CONFIG_DELETED are cleared before acm.initialize, so the later notify
		// reaches the handler hooked during that call.
		Notifier.removeListener(IViewExplorerEvents.CONFIG_DELETED);
		acm.initialize(env);
		acm.setUndoManager(new UndoManager());

		AccessGroup g1 = new AccessGroup();
		g1.name = "accGroup1";
		acm.getStore().add(g1);
		AccessRule r1 = new AccessRule();
		r1.type = 2;
		r1.privilege = 3;
		r1.key = desc.id;
		r1.unit = desc;
		g1.rules.add(r1);

		Assert.assertEquals(1, g1.rules.size());

		Notifier.notify(IViewExplorerEvents.CONFIG_DELETED, desc);

		Assert.assertEquals(2, acm.getStore().getGroupCount());
		AccessGroup group = acm.getVisibleGroups().get(1);
		Assert.assertEquals(0, group.rules.size());
	}
}
