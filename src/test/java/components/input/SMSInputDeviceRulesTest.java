/*
 * Pins down how Master System and Mega Drive input devices turn held keys, pin levels and pointer
 * position into port bits: six-button pad edge counting, light phaser trigger and beam lines, the
 * graphic board's read sequence, and overrides of button state. Every device reads the shared held
 * set through one ButtonInputProvider, so changing the set changes the next read. Pressed inputs
 * read as low bits.
 */
package components.input;

import static components.input.SMSButtons.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import components.video.SMS2VDP;

public class SMSInputDeviceRulesTest {

	private final Set<Integer> held = new HashSet<Integer>();
	private final ButtonInputProvider buttons = held::contains;

	/**
	 * Each pass drives TH low and then high, giving one rising edge, and leaves TH high.
	 */
	private static void toggleTH(final SMSInputDevice device, final int risingEdges) {
		for (int i = 0; i < risingEdges; i++) {
			device.setTH(false, 0);
			device.setTH(true, 0);
		}
	}

	@Test
	public void sixButtonPadCountsRisingEdgesPerFrame() {
		held.add(MDKEY_B_X);
		held.add(SMSKEY_B_UP);
		final MDJoypad6 pad = new MDJoypad6(1, buttons);
		toggleTH(pad, 2);
		pad.setTH(false, 0);
		assertEquals(0x00, pad.readData(0) & 0x0f, "second edge, TH low: direction bits read low");
		pad.setTH(true, 0);
		assertEquals(0xfb, pad.readData(0), "third edge: X in bit 2");
		pad.setTH(false, 0);
		assertEquals(0x0f, pad.readData(0) & 0x0f);
		pad.setTH(true, 0);
		assertEquals(0xfe, pad.readData(0), "fourth edge: back to the pad bits, Up held");
		// Finishing a frame resets the edge count, so two new edges read the ordinary pad bits and
		// a third brings back the extra buttons.
		pad.frameFinished();
		toggleTH(pad, 2);
		assertEquals(0xfe, pad.readData(0), "a new frame counts from zero");
		toggleTH(pad, 1);
		assertEquals(0xfb, pad.readData(0));
	}

	@Test
	public void lightPhaserReadsTriggerAndBeam() {
		final boolean[] low = new boolean[2];
		// The VDP is subclassed only so each step can choose which port's TH line reads low.
		final SMS2VDP vdp = new SMS2VDP(false) {
			@Override
			public boolean isTH0low(final int cycle) {
				return low[0];
			}

			@Override
			public boolean isTH1low(final int cycle) {
				return low[1];
			}
		};
		final Pointer pointer = new Pointer(0, 0);
		final SMSLightPhaser a = new SMSLightPhaser(0, buttons, pointer);
		final SMSLightPhaser b = new SMSLightPhaser(1, buttons, pointer);
		a.setVDP(vdp);
		b.setVDP(vdp);
		assertEquals(0xff, a.readData(0));
		low[0] = true;
		held.add(SMSKEY_B_1);
		// A low TH on port A clears bit 6; the held key shows only on port B, as bit 4.
		assertEquals(0xbf, a.readData(0));
		assertEquals(0xef, b.readData(0), "port B sees only TH1, and its own trigger");
		low[0] = false;
		low[1] = true;
		assertEquals(0xaf, b.readData(0));
		assertEquals(0xff, a.readData(0), "port A sees only TH0");
		b.frameFinished();
		assertEquals(1, pointer.frames);
	}

	@Test
	public void graphicBoardStepsThroughItsSequence() {
		final Pointer pointer = new Pointer(0x84, 0x20);
		final SegaGraphicBoard board = new SegaGraphicBoard(0, buttons, pointer);
		held.add(SMSKEY_A_DOWN);
		assertEquals(0xe0, board.readData(0), "TR high");
		board.setPins(false, true, 0);
		final int[] sequence = {0xcd, 0xcf, 0xcd, 0xc8, 0xc0, 0xc4, 0xc4, 0xc4};
		for (final int expected : sequence) {
			assertEquals(expected, board.readData(0));
			// Flipping TH from its current level before each read makes every step in the sequence
			// one TH transition.
			board.setTH(!board.isTHhigh(), 0);
		}
		board.setPins(true, true, 0);
		board.setPins(false, true, 0);
		pointer.onScreen = false;
		assertEquals(0xdd, board.readData(0), "raising TR restarts; off screen sets bit 4");
		toggleTH(board, 1);
		assertEquals(0xd0, board.readData(0), "no pressure off screen");
		toggleTH(board, 2);
		assertEquals(0xda, board.readData(0), "Y low nibble off screen");
	}

	@Test
	public void overridesLastUntilARealPressAndFollowTheState() {
		final SMSJoypad pad = new SMSJoypad(0, buttons);
		// 0x11 marks buttons 0 and 4 down, which reads as 0xee with bits 0 and 4 low.
		pad.setState(0x11L);
		assertTrue(pad.isButtonDown(0));
		assertEquals(0xee, pad.readData(0));
		held.add(SMSKEY_A_UP);
		assertEquals(0x11, pad.getState());
		held.clear();
		assertEquals(0x10, pad.getState(), "a real press cleared the override of Up");
		pad.setButtonDownOverride(6, true);
		// setState replaces overrides as well, so the override on button 6 set just before is
		// gone.
		pad.setState(0L);
		assertEquals(0, pad.getState());

		final SMSButtons console = new SMSButtons(buttons);
		console.setState(0x109000L);
		assertEquals(0x109000, console.getState());
		// The reset state reads 0 while button 1 is down in the set state and 0x10 once its
		// override is lifted.
		assertEquals(0, console.getResetButtonState());
		console.setButtonDownOverride(1, false);
		assertEquals(0x10, console.getResetButtonState());
		assertTrue(console.isButtonDown(0) && console.isButtonDown(2));
		held.add(SMSKEY_PAUSE);
		assertTrue(console.isButtonDown(0));
		held.clear();
		assertFalse(console.isButtonDown(0), "a real press cleared the override of Pause");
	}
}
