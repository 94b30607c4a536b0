// Stand-in for the host framework's MultiOperand: plain, several operands side by side.
package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.model.evaluation.entities.filters.SegmentFilter;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.List;

public class MultiOperand implements IOperand {

	public List<IOperand> operands = new ArrayList<IOperand>();

	@Override
	public boolean isTypeSegment() {
		return false;
	}

	@Override
	public TypeDefinition getSegmentType() {
		return null;
	}

	@Override
	public PropertyDefinition getSegmentPropDef() {
		return null;
	}

	@Override
	public SegmentFilter getFilter() {
		return null;
	}

	@Override
	public IOperand getNextSegment() {
		return null;
	}
}
