/*
 * Reads imported access groups from XML through the shared XMLMemento machinery, using one lazily
 * created instance.
 */
package de.evbenia.admin.persistence.access;

import de.evbenia.admin.access.entities.ImportedAccessGroup;
import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.Tag;
import de.evbenia.core.xml.XMLMemento;

import java.io.IOException;
import java.io.Reader;

/**
 * XML persistence for {@link ImportedAccessGroup}.
 * 
 */
public class AccessGroupMemento extends XMLMemento {

	private static AccessGroupMemento singleton;
	
	/**
	 * The instance is created on the first call, and the class lock stops two threads from each
	 * building one.
	 */
	public synchronized static AccessGroupMemento getDefault() {
		if ( singleton == null ) {
			singleton = new AccessGroupMemento();
		}
		return singleton;
	}
	
	protected NodeDefinition init() {
		
		// Root element groups maps to ImportedAccessGroup; each group has a name and nests role
		// elements with a name and rule elements with privilege, type and name attributes.
		NodeDefinition rootNode = new NodeDefinition("groups", ImportedAccessGroup.class);
		NodeDefinition groupNode = rootNode.addNode("group", "groupList");
		groupNode.addAttribute("name");
		NodeDefinition roleNode = groupNode.addNode("role", "roles");
		roleNode.addAttribute("name");
		NodeDefinition ruleNode = groupNode.addNode("rule", "rules");
		ruleNode.addAttribute("privilege");
		ruleNode.addAttribute("type");
		ruleNode.addAttribute("name");
		return rootNode;
		
	}
	
	@Override
	public synchronized ImportedAccessGroup loadAndInstantiate(Reader reader) throws IOException {
		return (ImportedAccessGroup) super.loadAndInstantiate(reader);
	}
	
	protected void afterLoad(Tag rootTag, Object root) {	
	
	}

	

	
}
