package cheats;

/**
 * A value forced at an address of the system bus; multi-byte values cover getSize() addresses.
 */
public interface Cheat {

	/**
	 * NONE applies the cheat always, EQUAL only while the byte there equals the compare value.
	 */
	public enum Comparator {
		NONE, EQUAL
	}

	public String getName();

	public String getDomain();

	public String getDisplayType();

	public int getAddress();

	public int getValue();

	/**
	 * Under EQUAL the compare value is matched byte by byte, in the same byte order as the value.
	 */
	public int getCompare();

	public Comparator getComparator();

	public int getSize();

	public boolean isBigEndian();
}
