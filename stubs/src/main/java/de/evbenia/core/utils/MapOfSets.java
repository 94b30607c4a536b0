// Stand-in for the host framework's MapOfSets: a set of values per key.
package de.evbenia.core.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MapOfSets<K, V> {

	private final Map<K, Set<V>> sets = new HashMap<K, Set<V>>();

	public synchronized Set<V> getList(K key) {
		Set<V> set = sets.get(key);
		if (set == null)
			sets.put(key, set = new HashSet<V>());
		return set;
	}

	public synchronized void clear(K key) {
		sets.remove(key);
	}
}
