// Stand-in for the host framework's Listener: handles the notifications of one event kind.
package de.evbenia.core.notification;

public abstract class Listener {

	final Object owner;

	final EventType type;

	final int priority;

	public Listener(Object owner, EventType type) {
		this(owner, type, 5);
	}

	public Listener(Object owner, EventType type, int priority) {
		this.owner = owner;
		this.type = type;
		this.priority = priority;
	}

	public abstract void handleEvent(Notifier.Notification n);
}
