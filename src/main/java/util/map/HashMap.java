/*
 * Implements the int-keyed Map over a boxed java.util.HashMap; entrySet builds a new list of Entry
 * copies on each call, while values returns the backing map's view.
 */
package util.map;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;

public class HashMap<V> implements Map<V> {

	private final java.util.HashMap<Integer, V> map = new java.util.HashMap<>();

	@Override
	public V put(final int key, final V value) {
		return map.put(key, value);
	}

	@Override
	public V get(final int key) {
		return map.get(key);
	}

	@Override
	public Collection<V> values() {
		return map.values();
	}

	@Override
	public List<Entry<V>> entrySet() {
		List<Entry<V>> entries = new ArrayList<>(map.size());
		for (java.util.Map.Entry<Integer, V> e : map.entrySet()) {
			entries.add(new Entry<>(e.getKey(), e.getValue()));
		}
		return entries;
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	public int size() {
		return map.size();
	}

	/**
	 * The non-negative keys as set bits.
	 */
	public BitSet keyBitSet() {
		BitSet keys = new BitSet();
		for (int key : map.keySet()) {
			// Negative keys are skipped because BitSet.set throws on a negative index.
			if (key >= 0) {
				keys.set(key);
			}
		}
		return keys;
	}
}
