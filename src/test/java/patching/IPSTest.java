/*
 * Writes small IPS patch files and checks record application, in-place patching of a cartridge
 * ROM, and rejection of malformed files.
 */
package patching;

import static org.junit.jupiter.api.Assertions.*;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import components.cartridge.GBCartridge;

class IPSTest {

	private static IPS ips(Path dir, String body) throws IOException {
		File file = dir.resolve("p.ips").toFile();
		// ISO-8859-1 turns each character into exactly one byte, so the escapes spell out the
		// patch bytes.
		Files.write(file.toPath(), body.getBytes("ISO-8859-1"));
		return new IPS(file);
	}

	@Test
	void rleRecordsGrowAndTruncation(@TempDir Path dir) throws IOException {
		// A size of 0 makes an RLE record: count 3 of byte 0xab at offset 1, so the two-element
		// array grows to four.
		IPS rle = ips(dir, "PATCH\0\0\1\0\0\0\3\u00abEOF");
		assertArrayEquals(new int[] { 9, 0xab, 0xab, 0xab }, rle.apply(new int[] { 9, 8 }));

		IPS plain = ips(dir, "PATCH\0\0\1\0\1\5EOF");
		int[] rom = new int[0x8000];
		GBCartridge cart = new GBCartridge(rom);
		assertFalse(cart.applyPatch(plain, true));
		assertSame(rom, cart.getRom());
		assertEquals(5, rom[1]);

		assertThrows(EOFException.class, () -> ips(dir, "PATCH\0\0\1\0\1\5"));
		assertThrows(IOException.class, () -> ips(dir, "PATCh\0\0\1\0\1\5EOF"));
	}
}
