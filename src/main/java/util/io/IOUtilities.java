package util.io;

import java.io.IOException;
import java.io.InputStream;

public final class IOUtilities {

	private IOUtilities() {
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] toByteArray(InputStream is) throws IOException {
		// try-with-resources closes the stream even when reading throws.
		try (is) {
			return is.readAllBytes();
		}
	}
}
