// Stand-in for the host framework's class of this name.
package de.evbenia.persistence.entities;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/** A file or folder; texts are UTF-8. */
public class Resource {

	private final File file;

	public Resource(File file) {
		this.file = file.getAbsoluteFile();
	}

	public String getName() {
		return file.getName();
	}

	/** The children; empty for a folder that does not exist yet. */
	public List<Resource> members() throws IOException {
		List<Resource> result = new ArrayList<Resource>();
		if (!file.exists())
			return result;
		File[] children = file.listFiles();
		if (children == null)
			throw new IOException("cannot list " + file);
		for (File child : children)
			result.add(new Resource(child));
		return result;
	}

	public Resource createResource(String name) {
		return new Resource(new File(file, name));
	}

	/** The whole text, or null when there is no file. */
	public String read() throws IOException {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (NoSuchFileException e) {
			return null;
		}
	}

	public void write(String text) throws IOException {
		Files.createDirectories(file.getParentFile().toPath());
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	public void append(String text) throws IOException {
		Files.createDirectories(file.getParentFile().toPath());
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);
	}

	public void delete() throws IOException {
		Files.deleteIfExists(file.toPath());
	}
}
