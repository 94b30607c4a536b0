// Stand-in for the host framework's II18nMsg: a message identified by its key.
package de.evbenia.core.logging;

public interface II18nMsg {

	String getKey();
}
