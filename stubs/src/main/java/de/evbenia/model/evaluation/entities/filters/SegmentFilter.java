// Stand-in for the host framework's SegmentFilter: plain, the condition on a path segment.
package de.evbenia.model.evaluation.entities.filters;

import de.evbenia.model.evaluation.entities.operands.IOperand;

public class SegmentFilter {

	public IOperand condition;
}
