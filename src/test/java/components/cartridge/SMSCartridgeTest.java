/*
 * Writes a four-bank ROM to disk, loads it as a Master System cartridge and drives the mapper
 * through its control addresses. It checks reads and page numbers, and that RAM written in one
 * session is found again after eject and reload from the same file.
 */
package components.cartridge;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SMSCartridgeTest {

	@Test
	void segaMapperSwitchesFramesAndKeepsRAM(@TempDir Path dir) throws Exception {
		byte[] image = new byte[4 * 0x4000];
		for (int b = 0; b < 4; b++) {
			// Each bank carries two markers, 0x10 plus its number at offset 0 and its bare number
			// at offset 0x1000, so any read names the bank mapped there.
			image[b * 0x4000] = (byte) (0x10 + b);
			image[b * 0x4000 + 0x1000] = (byte) b;
		}
		Path file = dir.resolve("game.sms");
		Files.write(file, image);
		SMSCartridge cart = new SMSCartridge(file.toString(), null);
		SMSCartridge.State state = cart.getState();
		assertEquals(2, cart.readByte(0x9000, 0));

		cart.processWrite(0xfffd, 0, 3);
		cart.processWrite(0xfffe, 0, 2);
		cart.processWrite(0xffff, 0, 1);
		// Offset 0 still shows bank 0's marker after frame 0 is switched to bank 3, while 0x1000
		// already shows bank 3.
		assertEquals(0x10, cart.readByte(0x0000, 0));
		assertEquals(3, cart.readByte(0x1000, 0));
		assertEquals(2, cart.readByte(0x5000, 0));
		assertEquals(1, cart.readByte(0x9000, 0));
		assertEquals(3, state.getFrame0ROMPageNumber());
		assertEquals(2, state.getFrame1ROMPageNumber());
		assertEquals(1, state.getFrame2ROMPageNumber());

		assertFalse(cart.hasSRAM());
		cart.processWrite(0xfffc, 0, 0x0c);
		cart.processWrite(0x8000, 0, 0x42);
		assertEquals(1, state.getRamPageNumber());
		cart.processWrite(0xfffc, 0, 0x08);
		assertEquals(0, cart.readByte(0x8000, 0));
		cart.processWrite(0xfffc, 0, 0);
		assertEquals(1, cart.readByte(0x9000, 0));
		cart.eject();

		SMSCartridge reloaded = new SMSCartridge(file.toString(), null);
		assertTrue(reloaded.hasSRAM());
		reloaded.processWrite(0xfffc, 0, 0x0c);
		assertEquals(0x42, reloaded.readByte(0x8000, 0));
		reloaded.eject();
	}
}
