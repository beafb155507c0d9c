/*
 * An int-keyed map interface whose entrySet gives a list of unchangeable key and value pairs; an
 * Entry can only be made inside this package.
 */
package util.map;

import java.util.Collection;
import java.util.List;

public interface Map<V> {

	V put(int key, V value);

	V get(int key);

	Collection<V> values();

	List<Entry<V>> entrySet();

	boolean isEmpty();

	final class Entry<V> {

		private final int key;
		private final V value;

		Entry(final int key, final V value) {
			this.key = key;
			this.value = value;
		}

		public int getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}
	}
}
