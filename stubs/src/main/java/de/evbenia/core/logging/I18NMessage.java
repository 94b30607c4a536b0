// Stand-in for the host framework's I18NMessage: a message together with its arguments.
package de.evbenia.core.logging;

public class I18NMessage implements II18nMsg {

	final II18nMsg msg;

	final Object[] args;

	public I18NMessage(II18nMsg msg, Object... args) {
		this.msg = msg;
		this.args = args;
	}

	@Override
	public String getKey() {
		return msg.getKey();
	}
}
