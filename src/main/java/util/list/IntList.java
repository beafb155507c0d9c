/*
 * A growable list of ints in an array that starts at 16 slots and doubles when full; negative
 * indexes fail in the array access.
 */
package util.list;

import java.util.Arrays;

public class IntList {

	private int[] values = new int[16];
	private int size;

	public void add(final int value) {
		if (size == values.length) {
			values = Arrays.copyOf(values, size * 2);
		}
		values[size++] = value;
	}

	public int get(final int index) {
		if (index >= size) {
			throw new IndexOutOfBoundsException(index);
		}
		return values[index];
	}

	public int size() {
		return size;
	}
}
