// Stand-in for the host framework's InternalError: a programming error found at run time.
package de.evbenia.core.utils;

public class InternalError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InternalError(String message) {
		super(message);
	}
}
