/*
 * Reads imported roles from XML through XMLMemento, using one lazily created shared instance.
 */
package de.evbenia.admin.persistence.access;

import de.evbenia.admin.access.entities.ImportedRole;
import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.Tag;
import de.evbenia.core.xml.XMLMemento;

import java.io.IOException;
import java.io.Reader;

/**
 * XML persistence for {@link ImportedRole}.
 * 
 */
public class RoleMemento extends XMLMemento {

	private static RoleMemento singleton;
	
	public synchronized static RoleMemento getDefault() {
		if ( singleton == null ) {
			singleton = new RoleMemento();
		}
		return singleton;
	}
	
	protected NodeDefinition init() {
		
		// Root element roles maps to ImportedRole; each role element has a name and nests group
		// elements named by name and user elements identified by netId.
		NodeDefinition rootNode = new NodeDefinition("roles", ImportedRole.class);
		NodeDefinition roleNode = rootNode.addNode("role", "rolesList");
		roleNode.addAttribute("name");
		NodeDefinition groupNode = roleNode.addNode("group", "groups");
		groupNode.addAttribute("name");
		NodeDefinition usersNode = roleNode.addNode("user", "users");
		usersNode.addAttribute("netId");
		return rootNode;
		
	}
	
	/**
	 * The cast fails with ClassCastException if the loaded root is not an ImportedRole.
	 */
	@Override
	public ImportedRole loadAndInstantiate(Reader reader) throws IOException {
		return (ImportedRole) super.loadAndInstantiate(reader);
	}
	
	protected void afterLoad(Tag rootTag, Object root) {	
	
	}

	
}
