// Stand-in for the host framework's class of this name.
package de.evbenia.persistence.repository;

public interface ILoginModeProvider {

	byte getLoginMode();
}
