// Stand-in for the host framework's ParametricFiltersManager: plain, the named filter groups by category.
package de.evbenia.model.filters.process;

import de.evbenia.core.utils.MapOfLists;
import de.evbenia.environment.Environment;
import de.evbenia.environment.IApplicationComponent;
import de.evbenia.model.filters.entities.NamedFilterGroup;

public class ParametricFiltersManager implements IApplicationComponent {

	public final MapOfLists<String, NamedFilterGroup> filters = new MapOfLists<String, NamedFilterGroup>();

	@Override
	public String getId() {
		return "ParametricFiltersManager";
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
