// Stand-in for the host framework's BaseTypeFactory: plain, the built-in types.
package de.evbenia.model.metamodel.process;

import de.evbenia.model.metamodel.entities.TypeDefinition;

public class BaseTypeFactory {

	private static final TypeDefinition STRING = baseType("String");

	private static final TypeDefinition INTEGER = baseType("Integer");

	private static TypeDefinition baseType(String name) {
		TypeDefinition td = new TypeDefinition();
		td.setName(name);
		return td;
	}

	public static TypeDefinition getIntegerType() {
		return INTEGER;
	}

	public static TypeDefinition getBaseType(String name) {
		return STRING.getName().equals(name) ? STRING : INTEGER.getName().equals(name) ? INTEGER : null;
	}
}
