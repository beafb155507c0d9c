/*
 * Checks that cheats in a CheatModel take effect through a CheatHandler. A cartridge with the
 * handler returns the cheat value on ROM reads until the cheat is removed. Compare cheats apply
 * only when the original byte matches, two-byte cheats are split by byte order, and RAM cheats go
 * out through the given write callback.
 */
package cheats;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import components.cartridge.GBCartridge;

class CheatHandlerTest {

	/**
	 * A record whose component names double as the Cheat getters, with a fixed name, domain and
	 * display type.
	 */
	record TestCheat(int getAddress, int getValue, int getCompare, Cheat.Comparator getComparator,
			int getSize, boolean isBigEndian) implements Cheat {
		public String getName() {
			return "Test";
		}

		public String getDomain() {
			return "System Bus";
		}

		public String getDisplayType() {
			return "h";
		}
	}

	@Test
	void cheatInModelChangesROMRead() {
		int[] rom = new int[0x8000];
		rom[0x150] = 0x12;
		GBCartridge cart = new GBCartridge(rom);
		CheatModel model = new CheatModel();
		cart.setCheatHandler(new CheatHandler(model));
		Cheat cheat = new TestCheat(0x150, 0x99, -1, Cheat.Comparator.NONE, 1, false);
		model.addCheat(cheat);
		assertEquals(0x99, cart.readByte(0x150, 0));
		model.removeCheat(cheat);
		assertEquals(0x12, cart.readByte(0x150, 0));
	}

	@Test
	void compareAndWidth() {
		CheatModel model = new CheatModel();
		CheatHandler handler = new CheatHandler(model);
		model.addCheat(new TestCheat(0x200, 0x55, 0x12, Cheat.Comparator.EQUAL, 1, false));
		assertEquals(0x55, handler.readROM(0x200, 0x12));
		// The compare value 0x12 does not match 0x13, so the original byte comes through.
		assertEquals(0x13, handler.readROM(0x200, 0x13));

		model.addCheat(new TestCheat(0x300, 0x1234, -1, Cheat.Comparator.NONE, 2, true));
		// Big-endian: the high byte 0x12 sits at the cheat address and 0x34 at the next.
		assertEquals(0x12, handler.readROM(0x300, 0));
		assertEquals(0x34, handler.readROM(0x301, 0));

		model.addCheat(new TestCheat(0xc000, 0x77, -1, Cheat.Comparator.NONE, 1, false));
		Map<Integer, Integer> bus = new HashMap<>();
		// Only the cheat at 0xc000 reaches the bus; the two ROM cheats added earlier produce no
		// writes.
		handler.applyRAMCheats(new GBCartridge(new int[0x8000]), a -> 0, bus::put);
		assertEquals(Map.of(0xc000, 0x77), bus);
	}
}
