// Stand-in for the host framework's class of this name.
package de.evbenia.persistence.process;

public interface IBackupSupporter {

	void prepareForBackup();
}
