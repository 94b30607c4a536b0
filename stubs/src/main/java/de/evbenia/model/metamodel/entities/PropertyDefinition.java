// Stand-in for the host framework's PropertyDefinition: plain, a property of a type.
package de.evbenia.model.metamodel.entities;

public class PropertyDefinition {

	public int id;

	public PropertyDefinition reverse;

	private final TypeDefinition owner;

	private final String name;

	private final TypeDefinition type;

	public PropertyDefinition(TypeDefinition owner, String name, TypeDefinition type) {
		this.owner = owner;
		this.name = name;
		this.type = type;
		owner.propDefs.add(this);
	}

	public TypeDefinition getOwner() {
		return owner;
	}

	public TypeDefinition getType() {
		return type;
	}

	public String getPropName() {
		return name;
	}

	/** @return true when the property's type is a dependent type */
	public boolean isPointingToADependentType() {
		return type != null && type.isDependent();
	}

	@Override
	public String toString() {
		return owner + "." + name;
	}
}
