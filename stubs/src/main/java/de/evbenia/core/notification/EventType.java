// Stand-in for the host framework's EventType: an instance is an event kind.
package de.evbenia.core.notification;

public class EventType {
}
