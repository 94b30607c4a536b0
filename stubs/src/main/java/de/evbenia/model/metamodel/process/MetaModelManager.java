// Stand-in for the host framework's MetaModelManager: plain, it holds the meta model and numbers its elements.
package de.evbenia.model.metamodel.process;

import de.evbenia.core.notification.EventType;
import de.evbenia.environment.Environment;
import de.evbenia.environment.IApplicationComponent;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.List;

public class MetaModelManager implements IApplicationComponent {

	public static final EventType TYPE_DELETED = new EventType();
	public static final EventType PROPERTY_DELETED = new EventType();
	public static final EventType MM_CHANGED = new EventType();
	public static final EventType ABOUT_TO_EDIT = new EventType();

	private final MetaModel metaModel = new MetaModel();

	public MetaModel getMetaModel() {
		return metaModel;
	}

	/** Gives each type and property without an id the next free one (types unique in the model,
	 * properties unique in their type), all under 256. */
	public void assignIds() {
		int next = 1;
		for (TypeDefinition td : getUserTypes())
			next = Math.max(next, td.id + 1);
		for (TypeDefinition td : getUserTypes()) {
			if (td.id == 0)
				td.id = next++;
			int nextProp = 1;
			for (PropertyDefinition pd : td.getPropDefs())
				nextProp = Math.max(nextProp, pd.id + 1);
			for (PropertyDefinition pd : td.getPropDefs())
				if (pd.id == 0)
					pd.id = nextProp++;
		}
	}

	public TypeDefinition getUserType(int id) {
		for (TypeDefinition td : getUserTypes())
			if (td.id == id)
				return td;
		return null;
	}

	public List<TypeDefinition> getUserTypes() {
		return metaModel.getUserTypes();
	}

	@Override
	public String getId() {
		return "MetaModelManager";
	}

	@Override
	public double getPriorityLevel() {
		return 0;
	}

	@Override
	public void initialize(Environment env) {
	}

	@Override
	public void start() {
	}

	@Override
	public void dispose() {
	}
}
