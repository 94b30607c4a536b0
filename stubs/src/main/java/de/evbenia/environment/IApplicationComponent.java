// Stand-in for the host framework's class of this name.
package de.evbenia.environment;

public interface IApplicationComponent {

	String getId();

	double getPriorityLevel();

	void initialize(Environment env);

	void start() throws Exception;

	void dispose();
}
