// Stand-in for the host framework's VariableDefinition: plain, a named path.
package de.evbenia.model.evaluation.entities.variables;

import de.evbenia.model.evaluation.entities.operands.IOperand;

public class VariableDefinition {

	public IOperand path;

	public IOperand getCorrectPath() {
		return path;
	}
}
