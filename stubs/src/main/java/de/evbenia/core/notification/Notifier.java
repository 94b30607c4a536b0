// Stand-in for the host framework's Notifier: dispatches notifications to listeners by priority.
package de.evbenia.core.notification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class Notifier {

	public static class Notification extends Event {
	}

	private static final List<Listener> listeners = new ArrayList<Listener>();

	public static synchronized void addListener(Listener listener) {
		listeners.add(listener);
	}

	/** Removes a listener, every listener of an event kind, or every listener of an owner. */
	public static synchronized void removeListener(Object x) {
		for (Iterator<Listener> it = listeners.iterator(); it.hasNext();) {
			Listener l = it.next();
			if (x instanceof Listener ? l == x : x instanceof EventType ? l.type == x : l.owner == x)
				it.remove();
		}
	}

	public static Notification notify(EventType type) {
		return notify(type, null);
	}

	public static Notification notify(EventType type, Object data) {
		Notification n = new Notification();
		n.data = data;
		List<Listener> targets = new ArrayList<Listener>();
		synchronized (Notifier.class) {
			for (Listener l : listeners)
				if (l.type == type)
					targets.add(l);
		}
		// higher priorities first; a stable sort keeps listeners of equal priority in the order they were added
		Collections.sort(targets, new Comparator<Listener>() {
			@Override
			public int compare(Listener a, Listener b) {
				return Integer.compare(b.priority, a.priority);
			}
		});
		for (Listener l : targets) {
			synchronized (Notifier.class) {
				if (!listeners.contains(l))
					continue; // removed by an earlier listener
			}
			l.handleEvent(n);
		}
		return n;
	}
}
