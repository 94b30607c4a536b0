// Stand-in for the host framework's ExecutionEngine: no job engine runs here.
package de.evbenia.core.jobs;

public class ExecutionEngine {

	public static Task getActualTask() {
		return null;
	}
}
