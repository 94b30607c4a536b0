// Stand-in for the host framework's Message: a cover message with further information lines.
package de.evbenia.core.logging;

import java.util.ArrayList;
import java.util.List;

public class Message {

	final II18nMsg cover;

	final List<II18nMsg> infos = new ArrayList<II18nMsg>();

	private Message(II18nMsg cover) {
		this.cover = cover;
	}

	public static Message createCoverMessage(Object source, II18nMsg msg) {
		return new Message(msg);
	}

	public void addInfo(II18nMsg info) {
		infos.add(info);
	}
}
