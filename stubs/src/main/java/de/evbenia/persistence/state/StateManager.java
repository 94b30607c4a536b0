// Stand-in for the host framework's class of this name.
package de.evbenia.persistence.state;

import de.evbenia.core.xml.NodeDefinition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Remembered state, kept from one start to the next in a properties file: the system property
 * "evbenia.stateFile", by default user.home/.evbenia/state.properties.
 */
public class StateManager {

	private static final StateManager DEFAULT = new StateManager();

	private Properties state;

	public static StateManager getDefault() {
		return DEFAULT;
	}

	public synchronized void add(String chapter, String key, String value) {
		load().setProperty(name(chapter, key), value);
		store();
	}

	public synchronized void clear(String chapter, String key) {
		load().remove(name(chapter, key));
		store();
	}

	public synchronized String get(String chapter, String key) {
		return load().getProperty(name(chapter, key));
	}

	private static String name(String chapter, String key) {
		return chapter + "." + NodeDefinition.adaptKey(key);
	}

	private static File file() {
		String home = System.getProperty("user.home");
		return new File(System.getProperty("evbenia.stateFile", home + "/.evbenia/state.properties"));
	}

	private Properties load() {
		if (state == null) {
			Properties loaded = new Properties();
			if (file().exists()) {
				try (InputStream in = new FileInputStream(file())) {
					loaded.load(in);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
			state = loaded;
		}
		return state;
	}

	private void store() {
		File file = file().getAbsoluteFile();
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			state.store(out, null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
