// Stand-in for the host framework's class of this name.
package de.evbenia.persistence.repository;

/** The component that handles the sessions, as the repository keeps it. */
public interface IMultiUserHandler {
}
