// Stand-in for the host framework's Event: the data of a notification and the listeners' answer.
package de.evbenia.core.notification;

public class Event {

	public Object data;

	public boolean doit = true;
}
