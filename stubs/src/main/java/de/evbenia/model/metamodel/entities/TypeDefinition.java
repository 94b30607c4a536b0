// Stand-in for the host framework's TypeDefinition: plain, a type of the model with its properties.
package de.evbenia.model.metamodel.entities;

import java.util.ArrayList;
import java.util.List;

public class TypeDefinition {

	public int id;

	public TypeDefinition hostType;

	private String name = "";

	final List<PropertyDefinition> propDefs = new ArrayList<PropertyDefinition>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** @return true when the type has a host type */
	public boolean isDependent() {
		return hostType != null;
	}

	public List<PropertyDefinition> getPropDefs() {
		return propDefs;
	}

	public PropertyDefinition getPropDef(int id) {
		for (PropertyDefinition pd : propDefs)
			if (pd.id == id)
				return pd;
		return null;
	}

	@Override
	public String toString() {
		return name;
	}
}
