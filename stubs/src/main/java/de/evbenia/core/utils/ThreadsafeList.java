// Stand-in for the host framework's ThreadsafeList: a list whose iterators fail fast on changes.
package de.evbenia.core.utils;

import java.util.ArrayList;

public class ThreadsafeList<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;
}
