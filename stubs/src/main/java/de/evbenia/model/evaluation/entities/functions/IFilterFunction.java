// Stand-in for the host framework's IFilterFunction: plain, a call of a named filter category.
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;

public interface IFilterFunction extends IOperand {

	String getCategory();

	TypeDefinition getBaseType();
}
