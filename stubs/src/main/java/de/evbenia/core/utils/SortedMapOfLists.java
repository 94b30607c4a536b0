// Stand-in for the host framework's SortedMapOfLists: lists of values kept in key order.
package de.evbenia.core.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SortedMapOfLists<K, V> extends TreeMap<K, List<V>> {

	private static final long serialVersionUID = 1L;

	public List<V> getList(K key) {
		List<V> list = get(key);
		if (list == null)
			put(key, list = new ArrayList<V>());
		return list;
	}

	public List<K> keyList() {
		return new ArrayList<K>(keySet());
	}

	public List<V> getAllElements() {
		List<V> all = new ArrayList<V>();
		for (List<V> list : values())
			all.addAll(list);
		return all;
	}

	public K getContainingListKey(V value) {
		for (Map.Entry<K, List<V>> entry : entrySet())
			if (entry.getValue().contains(value))
				return entry.getKey();
		return null;
	}
}
