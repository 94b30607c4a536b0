// Stand-in for the host framework's MapOfLists: a map holding a list of values per key.
package de.evbenia.core.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class MapOfLists<K, V> extends LinkedHashMap<K, List<V>> {

	private static final long serialVersionUID = 1L;

	public void addElement(K key, V value) {
		getList(key).add(value);
	}

	public List<V> getList(K key) {
		List<V> list = get(key);
		if (list == null)
			put(key, list = new ArrayList<V>());
		return list;
	}

	public List<V> getElements(K key) {
		List<V> list = get(key);
		return list != null ? list : Collections.<V>emptyList();
	}

	public List<V> getAllElements() {
		List<V> all = new ArrayList<V>();
		for (List<V> list : values())
			all.addAll(list);
		return all;
	}
}
