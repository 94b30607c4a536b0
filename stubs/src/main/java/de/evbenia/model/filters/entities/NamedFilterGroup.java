// Stand-in for the host framework's NamedFilterGroup: plain, filter conditions by base type.
package de.evbenia.model.filters.entities;

import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.HashMap;
import java.util.Map;

public class NamedFilterGroup {

	public final Map<TypeDefinition, IOperand> conditions = new HashMap<TypeDefinition, IOperand>();

	public IOperand getFilterCondition(TypeDefinition type) {
		return conditions.get(type);
	}
}
