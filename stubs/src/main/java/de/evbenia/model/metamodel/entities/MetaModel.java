// Stand-in for the host framework's MetaModel: plain, the user types and the base types.
package de.evbenia.model.metamodel.entities;

import de.evbenia.model.metamodel.process.BaseTypeFactory;

import java.util.ArrayList;
import java.util.List;

public class MetaModel {

	private final List<TypeDefinition> types = new ArrayList<TypeDefinition>();

	public void addType(TypeDefinition td) {
		types.add(td);
	}

	public TypeDefinition getType(String name) {
		for (TypeDefinition td : types)
			if (td.getName().equals(name))
				return td;
		return BaseTypeFactory.getBaseType(name);
	}

	public List<TypeDefinition> getUserTypes() {
		return types;
	}
}
