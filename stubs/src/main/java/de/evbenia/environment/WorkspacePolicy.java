// Stand-in for the host framework's workspace policy class.
package de.evbenia.environment;

import de.evbenia.persistence.entities.Resource;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/** The places of one workspace folder. */
public class WorkspacePolicy {

	/** Who the program runs as; "" for the operating system's user. */
	public String userId = "";

	private final File folder;

	public WorkspacePolicy(File folder) {
		this.folder = folder;
	}

	public void init() {
		if (!folder.isDirectory() && !folder.mkdirs())
			throw new UncheckedIOException(new IOException("cannot create workspace folder " + folder));
	}

	public String getFileName() {
		return new File(folder, "repository.zip").getAbsolutePath();
	}

	public String getName() {
		return folder.getName();
	}

	public Resource getOnlineUsersLocation() {
		return new Resource(new File(folder, "sessions"));
	}

	public Resource getSessionTagResource(String name) {
		return getOnlineUsersLocation().createResource(name + ".tag");
	}

	public Resource getUserAdminLockFile() {
		return getOnlineUsersLocation().createResource(userId + "_user_admin.lock");
	}

	public Resource getAdminLockFile() {
		return new Resource(new File(folder, "maintenance.lock"));
	}

	public Resource getUserslogFile() {
		return new Resource(new File(folder, "users.log"));
	}
}
