// Stand-in for the host framework's IViewDescription: a view, known by its id.
package de.evbenia.tableview.entities;

public interface IViewDescription {

	int getID();
}
