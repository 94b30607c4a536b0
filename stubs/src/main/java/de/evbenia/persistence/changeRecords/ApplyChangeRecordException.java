// Stand-in for the host framework's class of this name.
package de.evbenia.persistence.changeRecords;

public class ApplyChangeRecordException extends Exception {

	public ApplyChangeRecordException(Throwable cause) {
		super(cause);
	}
}
