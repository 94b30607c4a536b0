// Stand-in for the host framework's EnvHelper: a test Environment holding a MetaModelManager.
package de.evbenia.model.evaluation.process;

import de.evbenia.environment.Environment;
import de.evbenia.model.metamodel.process.MetaModelManager;

public class EnvHelper {

	public static Environment prepareTestEnvironment() {
		Environment env = new Environment();
		MetaModelManager mmm = new MetaModelManager();
		env.addComponent(mmm);
		mmm.initialize(env);
		return env;
	}
}
