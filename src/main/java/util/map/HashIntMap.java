/*
 * Maps int keys to int values over a boxed HashMap, so a stored Integer.MIN_VALUE reads the same
 * as a missing key.
 */
package util.map;

public class HashIntMap {

	private final java.util.HashMap<Integer, Integer> map = new java.util.HashMap<>();

	public void put(final int key, final int value) {
		map.put(key, value);
	}

	/**
	 * Integer.MIN_VALUE when the key is absent.
	 */
	public int get(final int key) {
		return map.getOrDefault(key, Integer.MIN_VALUE);
	}
}
