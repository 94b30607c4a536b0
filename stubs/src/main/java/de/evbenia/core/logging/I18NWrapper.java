// Stand-in for the host framework's I18NWrapper: a plain text used as a message.
package de.evbenia.core.logging;

public class I18NWrapper implements II18nMsg {

	private final String text;

	public I18NWrapper(String text) {
		this.text = text;
	}

	@Override
	public String getKey() {
		return text;
	}
}
