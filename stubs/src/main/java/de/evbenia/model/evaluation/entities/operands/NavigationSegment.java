// Stand-in for the host framework's NavigationSegment: plain, one step to a type or a property, or a variable.
package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.model.evaluation.entities.filters.SegmentFilter;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

public class NavigationSegment implements IOperand {

	public VariableDefinition var;

	public TypeDefinition type;

	public PropertyDefinition propDef;

	public SegmentFilter filter;

	public IOperand next;

	@Override
	public boolean isTypeSegment() {
		return propDef == null;
	}

	@Override
	public TypeDefinition getSegmentType() {
		return type;
	}

	@Override
	public PropertyDefinition getSegmentPropDef() {
		return propDef;
	}

	@Override
	public SegmentFilter getFilter() {
		return filter;
	}

	@Override
	public IOperand getNextSegment() {
		return next;
	}
}
