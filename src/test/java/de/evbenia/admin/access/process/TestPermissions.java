package de.evbenia.admin.access.process;

import de.evbenia.admin.access.entities.AccessControlDataStore;
import de.evbenia.admin.access.entities.AccessGroup;
import de.evbenia.admin.access.entities.AccessRule;
import de.evbenia.admin.access.entities.Role;
import de.evbenia.core.accessControl.IAccessControlEvents;
import de.evbenia.core.explorer.IViewExplorerEvents;
import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.model.evaluation.entities.filters.SegmentFilter;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.MultiOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.persistence.MetaModelLoader;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.tableview.entities.TableDescription;

import static de.evbenia.admin.access.entities.AccessRule.*;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 4 and 5: permissions and protected model elements. The current user acts in the role
 * Clerk, whose group is Sales; Item depends on Order, Part on Item.
 */
public class TestPermissions {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final EventType SHOW = IAccessControlEvents.ABOUT_TO_SHOW_ELEMENT;
	private static final EventType CREATE = IAccessControlEvents.ABOUT_TO_CREATE_ELEMENT;
	private static final EventType REMOVE = IAccessControlEvents.ABOUT_TO_DELETE_ELEMENT;

	private Host host;
	private AccessControlManager acm;
	private AccessControlDataStore store;
	private AccessGroup sales;
	private Role clerk;
	private final TypeDefinition order = type("Order", null), item = type("Item", order), part = type("Part", item),
			customer = type("Customer", null), secret = type("Secret", null);
	private final PropertyDefinition customerOfOrder = new PropertyDefinition(order, "customer", customer),
			ordersOfCustomer = new PropertyDefinition(customer, "orders", order),
			itemsOfOrder = new PropertyDefinition(order, "items", item),
			orderOfItem = new PropertyDefinition(item, "order", order),
			label = new PropertyDefinition(secret, "label", BaseTypeFactory.getIntegerType()),
			twin = new PropertyDefinition(secret, "twin", secret);

	@Before
	public void setUp() throws Exception {
		host = new Host(folder.newFolder()).start();
		acm = host.acm;
		store = acm.getStore();
		MetaModel mm = host.mmm.getMetaModel();
		for (TypeDefinition td : new TypeDefinition[] { order, item, part, customer, secret })
			mm.addType(td);
		customerOfOrder.reverse = ordersOfCustomer;
		ordersOfCustomer.reverse = customerOfOrder;
		itemsOfOrder.reverse = orderOfItem;
		orderOfItem.reverse = itemsOfOrder;
		host.mmm.assignIds();
		sales = group("Sales");
		clerk = new Role();
		clerk.name = "Clerk";
		store.add(clerk);
		store.relateRoleAndGroup(clerk, sales);
		store.relateUserAndRole(clerk, host.cum.currentUser);
		host.cum.setCurrentRole(clerk);
	}

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void testHostAsksForPermissions() {
		rule(sales, order, DELETE);
		rule(sales, customer, READ_WRITE);
		rule(store.noReadGroup, secret, NO_READ);
		load();
		Assert.assertTrue(allowed(SHOW, order));
		Assert.assertFalse(allowed(SHOW, secret));
		Assert.assertTrue(allowed(CREATE, customer));
		Assert.assertTrue(allowed(REMOVE, order));
		Assert.assertFalse(allowed(REMOVE, customer));
		Assert.assertFalse(allowed(VariablesManager.ABOUT_TO_EDIT, null));
		// the administrator may do anything
		host.cum.setCurrentRole(store.adminRole);
		Assert.assertTrue(allowed(SHOW, secret));
		Assert.assertTrue(allowed(REMOVE, customer));
		Assert.assertTrue(allowed(VariablesManager.ABOUT_TO_EDIT, null));
	}

	@Test
	public void testModelLoadedBindsRulesAndAnnouncesChanges() {
		AccessRule onType = rule(sales, customer, READ_WRITE);
		// the same id as Order's first property
		AccessRule onProperty = rule(sales, ordersOfCustomer, DELETE);
		AccessRule onView = rule(sales, TABLEDESC, customer.id, DELETE);
		Assert.assertTrue(acm.isReadEnabled(secret));
		rule(store.noReadGroup, secret, NO_READ);
		load();
		Assert.assertSame(customer, onType.unit);
		Assert.assertSame(ordersOfCustomer, onProperty.unit);
		Assert.assertNull(onView.unit);
		Assert.assertTrue(acm.isEditEnabled(customer));
		Assert.assertTrue(acm.isDeleteEnabled(ordersOfCustomer));
		Assert.assertFalse(acm.isReadEnabled(secret));
		store.noReadGroup.rules.clear();
		load();
		Assert.assertTrue(acm.isReadEnabled(secret));

		final int[] updates = new int[1];
		Notifier.addListener(new Listener(this, acm.RULES_UPDATED) {
			@Override
			public void handleEvent(Notifier.Notification n) {
				updates[0]++;
			}
		});
		Notifier.notify(MetaModelManager.MM_CHANGED);
		Notifier.notify(IViewExplorerEvents.MODIFIED);
		Notifier.notify(IViewExplorerEvents.UPDATED);
		Assert.assertEquals(3, updates[0]);
	}

	@Test
	public void testRulesOfTheRoleAndThePersonalGroup() {
		AccessGroup extra = group("Extra");
		store.relateRoleAndGroup(clerk, extra);
		// the highest privilege wins, whichever group comes first
		rule(sales, order, READ_ONLY);
		rule(extra, order, READ_WRITE);
		rule(sales, customer, DELETE);
		rule(extra, customer, READ_ONLY);
		load();
		Assert.assertTrue(acm.isEditEnabled(order));
		Assert.assertFalse(acm.isDeleteEnabled(order));
		Assert.assertTrue(acm.isDeleteEnabled(customer));

		TableDescription view = host.views.newTableDescription("folder");
		Assert.assertFalse(acm.isReadEnabled(view));
		acm.createPersonalViewRule(view);
		Assert.assertTrue(acm.isDeleteEnabled(view));

		// another role: its own rules, and still the personal group
		Role reader = new Role();
		store.add(reader);
		store.relateUserAndRole(reader, host.cum.currentUser);
		host.cum.setCurrentRole(reader);
		Assert.assertFalse(acm.isEditEnabled(order));
		Assert.assertTrue(acm.isDeleteEnabled(view));
	}

	@Test
	public void testTypeLevels() {
		rule(sales, order, READ_WRITE);
		rule(store.noReadGroup, secret, NO_READ);
		rule(store.noReadGroup, customer, NO_READ);
		rule(sales, customer, READ_ONLY);
		load();
		// dependent types take the level of their host, along the chain
		Assert.assertTrue(acm.isEditEnabled(item));
		Assert.assertTrue(acm.isEditEnabled(part));
		Assert.assertFalse(acm.isDeleteEnabled(part));
		// the no-read group hides a type unless a rule of the role names it
		Assert.assertFalse(acm.isReadEnabled(secret));
		Assert.assertTrue(acm.isReadEnabled(customer));
		Assert.assertFalse(acm.isEditEnabled(customer));
		// and it hides the dependents of a hidden type
		rule(store.noReadGroup, item, NO_READ);
		load();
		Assert.assertFalse(acm.isReadEnabled(item));
		Assert.assertFalse(acm.isReadEnabled(part));
	}

	@Test
	public void testPropertyLevels() {
		rule(store.noReadGroup, secret, NO_READ);
		rule(store.noReadGroup, ordersOfCustomer, NO_READ);
		rule(sales, itemsOfOrder, READ_ONLY);
		rule(sales, orderOfItem, DELETE);
		rule(sales, twin, READ_WRITE);
		load();
		// the no-read group hides a property and its reverse
		Assert.assertFalse(acm.isReadEnabled(ordersOfCustomer));
		Assert.assertFalse(acm.isReadEnabled(customerOfOrder));
		// a rule on the property itself comes before one on its reverse
		Assert.assertFalse(acm.isEditEnabled(itemsOfOrder));
		Assert.assertTrue(acm.isDeleteEnabled(orderOfItem));
		// no read when neither owner nor range can be read
		Assert.assertFalse(acm.isReadEnabled(twin));
		Assert.assertTrue(acm.isReadEnabled(label));
		// a rule on the reverse property counts for the property
		rule(sales, ordersOfCustomer, READ_WRITE);
		load();
		Assert.assertTrue(acm.isEditEnabled(customerOfOrder));
	}

	@Test
	public void testShowElementsAndDataRecords() {
		rule(sales, customer, NO_READ);
		load();
		Assert.assertTrue(allowed(SHOW, customerOfOrder));
		Assert.assertFalse(allowed(SHOW, ordersOfCustomer));

		// data records are filtered only when the no-read group has rules
		store.unrelateUserAndRole(store.adminRole, host.cum.currentUser);
		EventType records = IAccessControlEvents.ABOUT_TO_SHOW_DATA_RECORDS;
		Assert.assertTrue(allowed(records, customer));
		rule(store.noReadGroup, secret, NO_READ);
		load();
		Assert.assertFalse(allowed(records, customer));
		Assert.assertTrue(allowed(records, order));
		// a property needs its owner, although its range can be read
		Assert.assertFalse(allowed(records, label));
		Assert.assertFalse(allowed(SHOW, label));
	}

	@Test
	public void testShowExpressionPath() {
		rule(store.noReadGroup, secret, NO_READ);
		load();
		Assert.assertTrue(path(segment(order, segment(customerOfOrder, null))));
		Assert.assertFalse(path(segment(order, segment(twin, null))));
		NavigationSegment filtered = segment(order, null);
		filtered.filter = new SegmentFilter();
		filtered.filter.condition = segment(secret, null);
		Assert.assertFalse(path(filtered));

		VariableDefinition hidden = variable(segment(secret, null));
		Assert.assertFalse(path(segment(hidden, null)));
		// each check starts afresh
		Assert.assertFalse(path(segment(hidden, null)));
		// a variable met again is not checked again, but the path behind it is
		VariableDefinition open = variable(segment(order, null));
		MultiOperand both = new MultiOperand();
		both.operands.add(segment(open, null));
		both.operands.add(segment(open, segment(secret, null)));
		Assert.assertFalse(path(both));
		// a variable referring to itself ends
		VariableDefinition self = variable(null);
		self.path = segment(self, segment(order, null));
		Assert.assertTrue(path(self.path));
	}

	@Test
	public void testCreateAndDeleteElements() {
		rule(sales, order, READ_WRITE);
		rule(sales, item, READ_ONLY);
		rule(sales, customer, DELETE);
		load();
		// a type may be created where it or one of its hosts may be edited
		Assert.assertTrue(allowed(CREATE, item));
		Assert.assertFalse(allowed(CREATE, secret));
		// a property to a dependent type by its owner, a property by its reverse
		Assert.assertTrue(allowed(CREATE, itemsOfOrder));
		Assert.assertTrue(allowed(CREATE, orderOfItem));
		Assert.assertFalse(allowed(CREATE, ordersOfCustomer));
		Assert.assertTrue(allowed(REMOVE, customer));
		Assert.assertFalse(allowed(REMOVE, order));
		// a hidden type on the way to the host stops the search
		rule(store.noReadGroup, item, NO_READ);
		load();
		Assert.assertFalse(allowed(CREATE, part));
	}

	private static TypeDefinition type(String name, TypeDefinition hostType) {
		TypeDefinition td = new TypeDefinition();
		td.setName(name);
		td.hostType = hostType;
		return td;
	}

	private AccessGroup group(String name) {
		AccessGroup group = new AccessGroup();
		group.name = name;
		store.add(group);
		return group;
	}

	private static AccessRule rule(AccessGroup group, int type, int key, int privilege) {
		AccessRule rule = new AccessRule();
		rule.type = type;
		rule.key = key;
		rule.privilege = privilege;
		group.rules.add(rule);
		return rule;
	}

	/** A rule not yet bound, for a type or a property. */
	private static AccessRule rule(AccessGroup group, Object unit, int privilege) {
		if (unit instanceof TypeDefinition)
			return rule(group, TYPE, ((TypeDefinition) unit).id, privilege);
		PropertyDefinition pd = (PropertyDefinition) unit;
		AccessRule rule = rule(group, PROPERTY, 0, privilege);
		rule.setPropertyKey(pd.getOwner().id, pd.id);
		return rule;
	}

	/** The host announces the loaded meta model. */
	private void load() {
		Notifier.notify(MetaModelLoader.MM_DATA_LOADED, host.mmm.getMetaModel());
	}

	private static boolean allowed(EventType event, Object data) {
		return Notifier.notify(event, data).doit;
	}

	private static boolean path(IOperand operand) {
		return allowed(SHOW, new Object[] { operand, new ValidationContext() });
	}

	private static NavigationSegment segment(Object step, IOperand next) {
		NavigationSegment segment = new NavigationSegment();
		if (step instanceof TypeDefinition)
			segment.type = (TypeDefinition) step;
		else if (step instanceof PropertyDefinition)
			segment.propDef = (PropertyDefinition) step;
		else
			segment.var = (VariableDefinition) step;
		segment.next = next;
		return segment;
	}

	private static VariableDefinition variable(IOperand path) {
		VariableDefinition var = new VariableDefinition();
		var.path = path;
		return var;
	}
}
