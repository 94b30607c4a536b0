// Stand-in for the host framework's TableDescriptionsManager: plain, the views by explorer folder.
package de.evbenia.tableview.process;

import de.evbenia.core.explorer.IViewExplorerEvents;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.utils.MapOfLists;
import de.evbenia.environment.Environment;
import de.evbenia.environment.IApplicationComponent;
import de.evbenia.tableview.entities.IViewDescription;
import de.evbenia.tableview.entities.TableDescription;

import java.util.List;

public class TableDescriptionsManager implements IApplicationComponent {

	public final MapOfLists<String, IViewDescription> explorerEntries = new MapOfLists<String, IViewDescription>();

	public TableDescription newTableDescription(String folder) {
		TableDescription desc = new TableDescription();
		for (IViewDescription view : explorerEntries.getAllElements())
			desc.id = Math.max(desc.id, view.getID());
		desc.id++;
		explorerEntries.addElement(folder, desc);
		return desc;
	}

	public IViewDescription getViewDescription(int id) {
		for (IViewDescription view : explorerEntries.getAllElements())
			if (view.getID() == id)
				return view;
		return null;
	}

	public void deleteViewDescriptions(List<IViewDescription> views) {
		for (IViewDescription view : views) {
			for (List<IViewDescription> list : explorerEntries.values())
				list.remove(view);
			Notifier.notify(IViewExplorerEvents.CONFIG_DELETED, view);
		}
	}

	@Override
	public String getId() {
		return "ViewsManager";
	}

	@Override
	public double getPriorityLevel() {
		return 0;
	}

	@Override
	public void initialize(Environment env) {
	}

	@Override
	public void start() {
	}

	@Override
	public void dispose() {
	}
}
