// Stand-in for the host framework's TableDescription: plain, a table view.
package de.evbenia.tableview.entities;

public class TableDescription implements IViewDescription {

	public int id;

	public String name = "";

	@Override
	public int getID() {
		return id;
	}

	@Override
	public String toString() {
		return "View(" + id + ") " + name;
	}
}
