/*
 * Reads imported users from XML through XMLMemento, using one lazily created shared instance.
 */
package de.evbenia.admin.persistence.access;

import de.evbenia.admin.access.entities.ImportedUser;
import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.Tag;
import de.evbenia.core.xml.XMLMemento;

import java.io.IOException;
import java.io.Reader;

/**
 * XML persistence for {@link ImportedUser}.
 * 
 */
public class UserMemento extends XMLMemento {

	private static UserMemento singleton;
	
	public synchronized static UserMemento getDefault() {
		if ( singleton == null ) {
			singleton = new UserMemento();
		}
		return singleton;
	}
	
	protected NodeDefinition init() {
		
		// Root element users maps to ImportedUser; each user element carries netId, name,
		// firstName, businessUnit, adminNotice, noPersonal and lastLogin attributes and nests role
		// elements with a name.
		NodeDefinition rootNode = new NodeDefinition("users", ImportedUser.class);
		NodeDefinition userNode = rootNode.addNode("user", "usersList");
		userNode.addAttribute("netId");
		userNode.addAttribute("name");
		userNode.addAttribute("firstName");
		userNode.addAttribute("businessUnit");
		userNode.addAttribute("adminNotice");
		userNode.addAttribute("noPersonal");
		userNode.addAttribute("lastLogin");
		NodeDefinition roleNode = userNode.addNode("role", "roles");
		roleNode.addAttribute("name");
		return rootNode;
		
	}
	
	/**
	 * Synchronized like getDefault, so only one thread at a time parses through the shared
	 * instance.
	 */
	@Override
	public synchronized ImportedUser loadAndInstantiate(Reader reader) throws IOException {
		return (ImportedUser) super.loadAndInstantiate(reader);
	}
	
	protected void afterLoad(Tag rootTag, Object root) {	
	
	}

	
}
