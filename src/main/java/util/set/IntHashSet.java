/*
 * A set of ints over a boxed HashSet; keys returns a new array in the set's iteration order, not
 * sorted.
 */
package util.set;

import java.util.HashSet;

public class IntHashSet {

	private final HashSet<Integer> set = new HashSet<>();

	public boolean add(final int value) {
		return set.add(value);
	}

	public boolean contains(final int value) {
		return set.contains(value);
	}

	public boolean isEmpty() {
		return set.isEmpty();
	}

	public int[] keys() {
		return set.stream().mapToInt(Integer::intValue).toArray();
	}
}
