// Stand-in for the host framework's ModelKernelManager: plain, a component that does nothing here.
package de.evbenia.model.elements.process;

import de.evbenia.environment.Environment;
import de.evbenia.environment.IApplicationComponent;

public class ModelKernelManager implements IApplicationComponent {

	@Override
	public String getId() {
		return "ModelKernelManager";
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
