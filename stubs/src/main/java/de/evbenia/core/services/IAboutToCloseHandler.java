// Stand-in for the host framework's IAboutToCloseHandler.
package de.evbenia.core.services;

public interface IAboutToCloseHandler {

	void aboutToClose();
}
