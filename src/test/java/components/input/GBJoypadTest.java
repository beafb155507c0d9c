package components.input;

import static components.input.GBJoypad.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.cartridge.GBCartridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import system.GameBoy;

public class GBJoypadTest {

	private final Set<Integer> held = new HashSet<Integer>();

	private void hold(final Integer... buttons) {
		held.clear();
		held.addAll(Arrays.asList(buttons));
	}

	private static void put(final int[] rom, final int address, final int... bytes) {
		for (int i = 0; i < bytes.length; i++) {
			rom[address + i] = bytes[i];
		}
	}

	@Test
	public void gameBoyRunsCopyLoopsAndReadsJoypad() {
		final int[] rom = new int[0x8000];
		put(rom, 0x100, 0x21, 0x10, 0x80, // ld hl,$8010
				0x11, 0x50, 0x01, // ld de,$0150
				0x06, 0x10, 0xCD, 0x30, 0x01, // ld b,16; call copy
				0x21, 0x00, 0x98, 0x06, 0x02, 0xCD, 0x30, 0x01, // ld hl,$9800; ld b,2; call copy
				0x3E, 0x1B, 0xE0, 0x47, // ldh [$FF47],$1B
				0xAF, 0xE0, 0x00, // select buttons and directions
				0xF0, 0x00, 0xEA, 0x00, 0xC0, 0x18, 0xF9); // loop: ld [$C000],[$FF00]
		put(rom, 0x130, 0x1A, 0x22, 0x13, 0x05, 0x20, 0xFA, 0xC9); // copy: ld a,[de]; ld [hl+],a ...
		for (int i = 0; i < 16; i += 2) {
			put(rom, 0x150 + i, 0xF0, 0xCC); // colours 3 3 1 1 2 2 0 0
		}
		put(rom, 0x160, 0x01, 0x00); // map: tile 1, tile 0
		final GameBoy gameBoy = new GameBoy(new GBCartridge(rom), held::contains);
		final List<String> events = new ArrayList<String>();
		gameBoy.addOutputListener((namespace, location, source) -> events.add(Integer.toHexString(namespace) + ":"
				+ Integer.toHexString(location)));
		hold(GBKEY_START, GBKEY_RIGHT);
		gameBoy.runFrame();

		assertEquals(0xCC, gameBoy.getVRAM()[0x1F]);
		assertEquals(1, gameBoy.getVRAM()[0x1800]);
		assertTrue(events.containsAll(List.of("110000:10", "110000:1f", "110000:1800", "47:0")), events.toString());
		final int white = 0xFFFFFFFF, light = 0xFFAAAAAA, dark = 0xFF555555, black = 0xFF000000;
		assertArrayEquals(new int[] {white, white, dark, dark, light, light, black, black, black},
				Arrays.copyOf(gameBoy.getScreen(), 9));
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
		assertEquals(0xC2, joypad.getKeyStates(0x00, 0x00)); // both lines
	}

	@Test
	public void previousSelectionHoldsWithinDelay() {
		final GBJoypad joypad = new GBJoypad(held::contains, 10, false);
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
		assertEquals(0xE0, new GBJoypad(held::contains, 10, true).getKeyStates(0x20, 0x20));
		hold(GBKEY_LEFT, GBKEY_DOWN);
		assertEquals(0xE5, new GBJoypad(held::contains, 10, false).getKeyStates(0x20, 0x20));
	}
}
