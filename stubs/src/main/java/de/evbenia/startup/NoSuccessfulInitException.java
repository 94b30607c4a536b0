// Stand-in for the host framework's class of this name.
package de.evbenia.startup;

import de.evbenia.core.logging.II18nMsg;

/** A start that cannot go on; msg is null for a cancelled login. */
public class NoSuccessfulInitException extends Exception {

	private final II18nMsg msg;
	private final boolean show;

	public NoSuccessfulInitException(II18nMsg msg, boolean show) {
		super(msg == null ? null : msg.getKey());
		this.msg = msg;
		this.show = show;
	}

	public II18nMsg getMsg() {
		return msg;
	}

	public boolean isShow() {
		return show;
	}
}
