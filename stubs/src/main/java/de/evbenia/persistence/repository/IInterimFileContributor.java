// Stand-in for the host framework's class of this name.
package de.evbenia.persistence.repository;

import de.evbenia.persistence.entities.Resource;

import java.util.List;

public interface IInterimFileContributor {

	List<Resource> getFilesToCopy();

	List<Resource> getFilesToDelete();
}
