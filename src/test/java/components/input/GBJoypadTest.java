/*
 * Checks the Game Boy joypad both through the console's register and through GBJoypad directly,
 * with held::contains as the key source; a pressed key reads as a cleared bit in the low nibble.
 */
package components.input;

import static components.input.GBJoypad.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import components.cartridge.GBCartridge;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import system.GameBoy;

public class GBJoypadTest {

	private final Set<Integer> held = new HashSet<Integer>();

	private void hold(final Integer... buttons) {
		held.clear();
		held.addAll(Arrays.asList(buttons));
	}

	@Test
	public void gameBoyReadsJoypadThroughItsRegister() {
		final int[] rom = new int[0x8000];
		final int[] code = {0xAF, 0xE0, 0x00, // select buttons and directions
				0xF0, 0x00, 0xEA, 0x00, 0xC0, 0x18, 0xF9}; // loop: ld [$C000],[$FF00]
		// The program sits at 0x100, where execution starts, and copies the register to 0xC000 in
		// a loop so the frame's last read can be checked.
		System.arraycopy(code, 0, rom, 0x100, code.length);
		final GameBoy gameBoy = new GameBoy(new GBCartridge(rom), held::contains);
		hold(GBKEY_START, GBKEY_RIGHT);
		gameBoy.runFrame();
		assertEquals(0xC6, gameBoy.getByte(0xC000)); // Start and Right low

		hold(GBKEY_LEFT, GBKEY_RIGHT);
		gameBoy.runFrame();
		assertEquals(0xCE, gameBoy.getByte(0xC000)); // Right wins over Left
	}

	@Test
	public void selectLinesChooseButtonsOrDirections() {
		final GBJoypad joypad = new GBJoypad(held::contains, 10, false);
		hold(GBKEY_A, GBKEY_SELECT, GBKEY_RIGHT, GBKEY_DOWN);
		assertEquals(0xEE - 8, joypad.getKeyStates(0x20, 0x20)); // directions: Right, Down
		assertEquals(0xDA, joypad.getKeyStates(0x10, 0x10)); // buttons: A, Select
		assertEquals(0xFF, joypad.getKeyStates(0x30, 0x30));
		// With both lines selected the nibbles combine: A and Right share bit 0, Select is bit 2
		// and Down is bit 3, leaving 0x2 under 0xC0.
		assertEquals(0xC2, joypad.getKeyStates(0x00, 0x00)); // both lines
	}

	@Test
	public void previousSelectionHoldsWithinDelay() {
		final GBJoypad joypad = new GBJoypad(held::contains, 10, false);
		// Inside the delay of 10, bits 5 and 4 read 00 and the old buttons line still mixes in, so
		// A (bit 0) and Up (bit 2) both read low at cycle 1.
		hold(GBKEY_A, GBKEY_UP);
		// from buttons (0x10) to directions (0x20)
		assertEquals(0xCA, joypad.getKeyStates(0x10, 0x20, 1));
		assertEquals(0xCB, joypad.getKeyStates(0x10, 0x20, 6)); // A released past half the delay
		assertEquals(0xEB, joypad.getKeyStates(0x10, 0x20, 11));
	}

	@Test
	public void oppositeDirections() {
		hold(GBKEY_LEFT, GBKEY_RIGHT, GBKEY_UP, GBKEY_DOWN);
		assertEquals(0xEA, new GBJoypad(held::contains, 10, false).getKeyStates(0x20, 0x20));
		// Passing true lets all four opposite directions through; false keeps only Right and Up.
		assertEquals(0xE0, new GBJoypad(held::contains, 10, true).getKeyStates(0x20, 0x20));
		hold(GBKEY_LEFT, GBKEY_DOWN);
		assertEquals(0xE5, new GBJoypad(held::contains, 10, false).getKeyStates(0x20, 0x20));
	}
}
