// Stand-in for the host framework's Task: plain, a job with its message.
package de.evbenia.core.jobs;

import de.evbenia.core.logging.II18nMsg;

public class Task {

	public II18nMsg msg;

	public void setMsg(II18nMsg msg) {
		this.msg = msg;
	}
}
