// Stand-in for the host framework's I18NContributedKey: a message key built at run time.
package de.evbenia.core.logging;

public class I18NContributedKey implements II18nMsg {

	private final String key;

	public I18NContributedKey(String key) {
		this.key = key;
	}

	@Override
	public String getKey() {
		return key;
	}
}
