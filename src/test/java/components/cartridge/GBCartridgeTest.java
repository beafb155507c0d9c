/*
 * Checks GBCartridge loading from a file, a zip entry and with an IPS patch, along with bank
 * switching and cartridge RAM that outlives eject. The rom helper builds images in which each
 * bank's first byte is its own number, so a read at 0x0000 or 0x4000 shows which bank is mapped.
 */
package components.cartridge;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import patching.IPS;

class GBCartridgeTest {

	/** Bank b holds b at its first byte; the header declares the type and a RAM size code 3. */
	static int[] rom(int banks, int type) {
		int[] rom = new int[banks * 0x4000];
		for (int b = 0; b < banks; b++) {
			rom[b * 0x4000] = b;
		}
		rom[0x147] = type;
		rom[0x149] = 3;
		return rom;
	}

	private static void enableRAMbank(Cartridge cart, int bank) {
		// Writes 0x0a to 0x0000 to enable RAM, 1 to 0x6000 to switch banking mode, then the RAM
		// bank number to 0x4000.
		cart.processWrite(0x0000, 0, 0x0a);
		cart.processWrite(0x6000, 0, 1);
		cart.processWrite(0x4000, 0, bank);
	}

	@Test
	void loadsFileZipAndPatchSwitchesBanksAndKeepsSRAM(@TempDir Path dir) throws Exception {
		int[] rom = rom(4, 0x03);
		byte[] image = new byte[rom.length];
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) rom[i];
		}
		Path file = dir.resolve("game.gb");
		Files.write(file, image);

		GBCartridge cart = new GBCartridge(file.toString(), null);
		CRC32 crc = new CRC32();
		crc.update(image);
		// CRC32 gives an unsigned long, so it is cast to int to match the cartridge's result.
		assertEquals((int) crc.getValue(), cart.calcCRC32());
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(image), cart.calcMD5());
		// At start 0x4000 shows bank 1; writing 3 to 0x2000 maps bank 3 there, while 0x0000 stays
		// on bank 0.
		assertEquals(1, cart.readByte(0x4000, 0));
		cart.processWrite(0x2000, 0, 3);
		assertEquals(3, cart.readByte(0x4000, 0));
		assertEquals(0, cart.readByte(0x0000, 0));

		// Cartridge RAM reads 0xff until it is enabled.
		assertEquals(0xff, cart.readByte(0xa000, 0));
		enableRAMbank(cart, 2);
		cart.processWrite(0xa000, 0, 0x5a);
		// Eject keeps the RAM, so a new cartridge from the same file sees 0x5a in bank 2 and zero
		// in bank 1.
		cart.eject();
		GBCartridge reloaded = new GBCartridge(file.toString(), null);
		enableRAMbank(reloaded, 2);
		assertEquals(0x5a, reloaded.readByte(0xa000, 0));
		enableRAMbank(reloaded, 1);
		assertEquals(0, reloaded.readByte(0xa000, 0));
		reloaded.eject();

		Path zip = dir.resolve("roms.zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("ROM.gb"));
			out.write(image);
		}
		// A zip file path followed by an entry name loads that entry.
		GBCartridge zipped = new GBCartridge(zip + "/ROM.gb", null);
		assertEquals(cart.calcCRC32(), zipped.calcCRC32());
		zipped.eject();

		Path ips = dir.resolve("game.ips");
		// The patch puts 0x77 at ROM offset 0x4000, which the read at 0x4000 sees with bank 1
		// mapped.
		Files.write(ips, new byte[] { 'P', 'A', 'T', 'C', 'H', 0, 0x40, 0, 0, 1, 0x77, 'E', 'O', 'F' });
		GBCartridge patched = new GBCartridge(file.toString(), new IPS(ips.toFile()));
		assertEquals(0x77, patched.readByte(0x4000, 0));
		patched.eject();
	}

	@Test
	void bankingEdges() {
		GBCartridge cart = new GBCartridge(rom(64, 0x01));
		// Bank number 0 written to the low register is read as bank 1.
		cart.processWrite(0x2000, 0, 0);
		assertEquals(1, cart.readByte(0x4000, 0));
		cart.processWrite(0x4000, 0, 1);
		// The 0x4000 register supplies the bits from 5 up: 1 there with low bank 1 gives bank
		// 0x21.
		assertEquals(0x21, cart.readByte(0x4000, 0));
		assertEquals(0, cart.readByte(0x0000, 0));
		cart.processWrite(0x6000, 0, 1);
		// In banking mode 1 those upper bits also apply to the 0x0000 area, which maps bank 0x20.
		assertEquals(0x20, cart.readByte(0x0000, 0));
		cart.processWrite(0x4000, 0, 3);
		cart.processWrite(0x2000, 0, 0x45);
		// The low register keeps 5 bits, so 0x45 becomes 0x05; with upper 3 that is 0x65, which
		// wraps to 0x25 in a 64-bank ROM.
		assertEquals(0x25, cart.readByte(0x4000, 0));
		// mapAddress with bank 3 gives the ROM offset 3 * 0x4000 + 0x123.
		assertEquals(3 * 0x4000 + 0x123, cart.mapAddress(0x4123, 3));

		cart.processWrite(0xa000, 0, 0x11);
		// With RAM never enabled, the write is lost and the read gives 0xff.
		assertEquals(0xff, cart.readByte(0xa000, 0));

		GBCartridge romOnly = new GBCartridge(rom(2, 0x00));
		List<Integer> writes = new ArrayList<>();
		romOnly.addCartridgeEventListener(writes::add);
		romOnly.processWrite(0x2000, 0, 0);
		assertEquals(1, romOnly.readByte(0x4000, 0));
		// A ROM-only cartridge ignores the bank write but still reports its address to event
		// listeners.
		assertEquals(List.of(0x2000), writes);
	}

	@Test
	void zipPathErrors(@TempDir Path dir) {
		// A plain path that does not exist gives FileNotFoundException; a missing zip in a
		// zip-and-entry path gives an IOException.
		assertThrows(FileNotFoundException.class, () -> new GBCartridge("roms.zip", null));
		assertThrows(IOException.class, () -> new GBCartridge(dir.resolve("missing.zip/ROM.gb").toString(), null));
	}
}
