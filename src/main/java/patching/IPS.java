package patching;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An IPS patch: "PATCH", then records of a 3-byte offset and a 2-byte size followed by the data,
 * or by a 2-byte count and a byte to repeat when the size is 0, then "EOF".
 */
public class IPS {

	/**
	 * The three bytes "EOF" read as an offset end the patch, so no record can start at that
	 * offset.
	 */
	private static final int EOF = 0x454F46;

	private final List<Integer> offsets = new ArrayList<>();

	private final List<int[]> data = new ArrayList<>();

	public IPS(File file) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			byte[] header = new byte[5];
			in.readFully(header);
			if (!new String(header, "US-ASCII").equals("PATCH")) {
				throw new IOException("Not an IPS file: " + file);
			}
			int offset;
			// Offsets are 3-byte big-endian. A file that ends without the marker throws
			// EOFException.
			while ((offset = in.readUnsignedByte() << 16 | in.readUnsignedShort()) != EOF) {
				int size = in.readUnsignedShort();
				int[] bytes;
				if (size == 0) {
					// A run record: count then the byte, e.g. count 0x0010 and byte 0xFF give 16
					// bytes of 0xFF.
					bytes = new int[in.readUnsignedShort()];
					Arrays.fill(bytes, in.readUnsignedByte());
				} else {
					bytes = new int[size];
					for (int i = 0; i < size; i++) {
						bytes[i] = in.readUnsignedByte();
					}
				}
				offsets.add(offset);
				data.add(bytes);
			}
		}
	}

	/**
	 * Returns the patched copy of the image, longer than it when a record writes past its end.
	 */
	public int[] apply(int[] rom) {
		int length = rom.length;
		for (int i = 0; i < offsets.size(); i++) {
			// The result grows to the furthest record end, e.g. 4 bytes at 0x8000 on a 0x8000-byte
			// image give 0x8004.
			length = Math.max(length, offsets.get(i) + data.get(i).length);
		}
		// The new bytes are zero, and the passed array is left unchanged.
		int[] patched = Arrays.copyOf(rom, length);
		for (int i = 0; i < offsets.size(); i++) {
			// Records are applied in file order, so where they overlap the later one wins.
			System.arraycopy(data.get(i), 0, patched, offsets.get(i), data.get(i).length);
		}
		return patched;
	}
}
