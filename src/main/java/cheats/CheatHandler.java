package cheats;

import components.cartridge.Cartridge;

import java.util.function.BiConsumer;
import java.util.function.IntUnaryOperator;

/**
 * Applies the model's cheats: to ROM reads as the cartridge makes them, and to the other addresses
 * once a frame.
 */
public class CheatHandler {

	private final CheatModel model;

	public CheatHandler(CheatModel model) {
		this.model = model;
	}

	/**
	 * Returns the byte a ROM read at the address gives, where the cartridge holds value.
	 */
	public int readROM(int address, int value) {
		for (Cheat cheat : model.getCheats()) {
			// i is the byte offset into a cheat that covers several addresses.
			int i = address - cheat.getAddress();
			if (i >= 0 && i < cheat.getSize() && matches(cheat, i, value)) {
				// Later cheats see the value earlier ones produced, so the last matching cheat
				// wins.
				value = byteOf(cheat, cheat.getValue(), i);
			}
		}
		return value;
	}

	/**
	 * Writes the cheats at addresses the cartridge does not map to ROM, e.g.
	 * {@code applyRAMCheats(system.getCartridge(), system::getByte, system::setByte)}.
	 */
	public void applyRAMCheats(Cartridge cartridge, IntUnaryOperator getByte,
			BiConsumer<Integer, Integer> setByte) {
		for (Cheat cheat : model.getCheats()) {
			for (int i = 0; i < cheat.getSize(); i++) {
				int address = cheat.getAddress() + i;
				// ROM addresses are skipped here because readROM patches them as the cartridge
				// reads them.
				if (!cartridge.isROMaddress(address) && matches(cheat, i, getByte.applyAsInt(address))) {
					setByte.accept(address, byteOf(cheat, cheat.getValue(), i));
				}
			}
		}
	}

	private static boolean matches(Cheat cheat, int i, int current) {
		return cheat.getComparator() == Cheat.Comparator.NONE
				|| byteOf(cheat, cheat.getCompare(), i) == current;
	}

	private static int byteOf(Cheat cheat, int value, int i) {
		// Picks byte i of value. For size 2 and value 0x1234, i = 0 gives 0x12 big-endian and 0x34
		// little-endian.
		return value >> 8 * (cheat.isBigEndian() ? cheat.getSize() - 1 - i : i) & 0xff;
	}
}
