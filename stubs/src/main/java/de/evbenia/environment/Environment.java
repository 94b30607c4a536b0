// Stand-in for the host framework's class of this name.
package de.evbenia.environment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class Environment {

	public final WorkspacePolicy policy;

	private final Map<String, IApplicationComponent> components = new HashMap<String, IApplicationComponent>();

	/** An environment on a new temporary workspace folder. */
	public Environment() {
		this(newTempFolder());
	}

	public Environment(File folder) {
		policy = new WorkspacePolicy(folder);
	}

	private static File newTempFolder() {
		try {
			return Files.createTempDirectory("workspace").toFile();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void addComponent(IApplicationComponent component) {
		components.put(component.getId(), component);
	}

	public IApplicationComponent getComponent(String id) {
		return components.get(id);
	}
}
