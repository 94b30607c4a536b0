// Stand-in for the host framework's IOperand: plain, one part of a compiled expression path.
package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.model.evaluation.entities.filters.SegmentFilter;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

public interface IOperand {

	boolean isTypeSegment();

	TypeDefinition getSegmentType();

	PropertyDefinition getSegmentPropDef();

	SegmentFilter getFilter();

	IOperand getNextSegment();
}
