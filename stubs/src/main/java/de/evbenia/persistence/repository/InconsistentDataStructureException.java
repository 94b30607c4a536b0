// Stand-in for the host framework's class of this name.
package de.evbenia.persistence.repository;

import java.io.IOException;

public class InconsistentDataStructureException extends IOException {

	public InconsistentDataStructureException(String message) {
		super(message);
	}
}
