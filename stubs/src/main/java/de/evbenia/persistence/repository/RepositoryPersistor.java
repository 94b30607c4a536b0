// Stand-in for the host framework's class of this name.
package de.evbenia.persistence.repository;

import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Notifier;
import de.evbenia.environment.Environment;
import de.evbenia.environment.IApplicationComponent;
import de.evbenia.persistence.changeRecords.ChangeRecord;
import de.evbenia.persistence.changeRecords.ChangeRecordPersistor;
import de.evbenia.persistence.changeRecords.IChangeItem;
import de.evbenia.persistence.process.zip.ZipPersistor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipInputStream;

/** The workspace's repository: one zip file, the policy's file name. */
public class RepositoryPersistor implements IApplicationComponent {

	public static final EventType ABOUT_TO_SAVE = new EventType();

	private static final String LOGIN_MODE = "loginMode";
	private static final String USERS = "users";
	private static final String ROLES = "roles";
	private static final String GROUPS = "accessGroups";
	private static final String HISTORY = "adminChanges.history";

	public ZipPersistor zip = new ZipPersistor();
	public final ChangeRecordPersistor cPers = new ChangeRecordPersistor();
	/** Kept in priority order. */
	public final List<IDataSaver> savers = new ArrayList<IDataSaver>();

	private final List<IDataLoader> loaders = new ArrayList<IDataLoader>();
	private Environment env;
	private ILoginModeProvider loginModeProvider;
	private IMultiUserHandler multiUserHandler;

	@Override
	public String getId() {
		return "RepositoryPersistor";
	}

	@Override
	public double getPriorityLevel() {
		return 1;
	}

	@Override
	public void initialize(Environment env) {
		this.env = env;
		zip = new ZipPersistor();
		if (hasRepositoryFile()) {
			try (ZipInputStream in = new ZipInputStream(new FileInputStream(repositoryFile()))) {
				zip.populate(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	@Override
	public void start() {
	}

	@Override
	public void dispose() {
		for (IDataLoader loader : loaders)
			loader.dispose();
	}

	private File repositoryFile() {
		return new File(env.policy.getFileName());
	}

	public boolean hasRepositoryFile() {
		return env != null && repositoryFile().isFile();
	}

	public void registerDataLoader(IDataLoader loader) {
		loaders.add(loader);
		loaders.sort(Comparator.comparingDouble(IDataLoader::getPriorityLevel));
		loader.setRepositoryPersistor(this);
	}

	public void registerDataSaver(IDataSaver saver) {
		savers.add(saver);
		savers.sort(Comparator.comparingDouble(IDataSaver::getPriorityLevel));
		saver.setRepositoryPersistor(this);
	}

	/** The registered loaders that are instances of type, by priority. */
	public List<IDataLoader> getAllLoaders(Class<?> type) {
		List<IDataLoader> result = new ArrayList<IDataLoader>();
		for (IDataLoader loader : loaders)
			if (type.isInstance(loader))
				result.add(loader);
		return result;
	}

	public void setLoginModeProvider(ILoginModeProvider provider) {
		loginModeProvider = provider;
	}

	public void setMultiUserHandler(IMultiUserHandler handler) {
		multiUserHandler = handler;
	}

	/** The login mode stored in the repository; 0 when none. */
	public byte getLoginMode() {
		try {
			int mode = zip.getAsInputStream(LOGIN_MODE).read();
			return mode < 0 ? 0 : (byte) mode;
		} catch (IOException noEntry) {
			return 0;
		}
	}

	public InputStream getUsersData() throws IOException {
		return zip.getAsInputStream(USERS);
	}

	public InputStream getRolesData() throws IOException {
		return zip.getAsInputStream(ROLES);
	}

	public InputStream getAccessGroupData() throws IOException {
		return zip.getAsInputStream(GROUPS);
	}

	// ZipPersistor stamps every entry with the time it is set, so a non-zero lastModified is
	// dropped here: the entry always gets the current time.

	public void setUsersData(byte[] data, long lastModified) {
		zip.setEntry(USERS, data);
	}

	public void setRolesData(byte[] data, long lastModified) {
		zip.setEntry(ROLES, data);
	}

	public void setAccessGroupData(byte[] data, long lastModified) {
		zip.setEntry(GROUPS, data);
	}

	public InputStream getAdminHistory() throws IOException {
		try {
			return zip.getAsInputStream(HISTORY);
		} catch (IOException noEntry) {
			throw new FileNotFoundException(noEntry.getMessage());
		}
	}

	public void setAdminHistory(byte[] data) {
		zip.setEntry(HISTORY, data);
	}

	/**
	 * Saves the repository unless an ABOUT_TO_SAVE listener says no: collects the savers' change
	 * items into one ChangeRecord for cPers's listeners and the savers, lets each saver save,
	 * stores the login mode and writes the repository file.
	 */
	public boolean saveData() {
		if (!Notifier.notify(ABOUT_TO_SAVE, this).doit)
			return false;
		List<IChangeItem> items = new ArrayList<IChangeItem>();
		for (IDataSaver saver : savers) {
			List<IChangeItem> own = saver.getChangeItems();
			if (own != null)
				items.addAll(own);
		}
		if (!items.isEmpty()) {
			ChangeRecord record = new ChangeRecord(env.policy.userId, System.currentTimeMillis(), items);
			cPers.notifyListeners(record);
			for (IDataSaver saver : savers)
				saver.commitChanges(record);
		}
		for (IDataSaver saver : savers) {
			saver.saveData();
			if (saver.isFinalDirty())
				saver.resetFinalDirty();
		}
		if (loginModeProvider != null)
			zip.setEntry(LOGIN_MODE, new byte[] { loginModeProvider.getLoginMode() });
		File file = repositoryFile().getAbsoluteFile();
		try {
			Files.createDirectories(file.getParentFile().toPath());
			Files.write(file.toPath(), zip.getBytes());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return true;
	}
}
