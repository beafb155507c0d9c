/*
 * Checks how RGBDSSourceLine turns an instruction or a data line into ROM bytes and matches them
 * against ROM contents at an offset. Instruction bytes come out as prefix, opcode, displacement,
 * then the argument low byte first. Data lines can be repeated, and a -1 in their bytes matches
 * any value.
 */
package assembler.rgbds;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import assembler.Z80Instruction;

import java.io.File;

import org.junit.jupiter.api.Test;

class RGBDSSourceLineTest {

	private static final File FILE = new File("game.asm");

	private static RGBDSSourceLine line(int prefix, int opCode, boolean hasDisplacement, int displacement, int arg, int argSize, int size) {
		return new RGBDSSourceLine(1, FILE, "", new Z80Instruction(prefix, opCode, hasDisplacement, displacement, arg, argSize, size, "", 0));
	}

	@Test
	void matchesRomBytes() {
		RGBDSSourceLine ldA = line(0, 0xfa, false, 0, 0xc000, 2, 3);
		assertArrayEquals(new int[]{0xfa, 0x00, 0xc0}, ldA.getBytes());
		assertTrue(ldA.startsWith(new int[]{0x00, 0xfa, 0x00, 0xc0}, 1));
		// The three-byte fa load also accepts the two-byte f0 form, and the ea store accepts e0,
		// while the other direction's opcode or a cut-short fa does not.
		assertTrue(ldA.startsWith(new int[]{0xf0, 0x80}, 0));
		assertFalse(ldA.startsWith(new int[]{0xe0, 0x80}, 0));
		assertFalse(ldA.startsWith(new int[]{0xfa, 0x00}, 0));
		assertTrue(line(0, 0xea, false, 0, 0xc000, 2, 3).startsWith(new int[]{0xe0, 0x80}, 0));

		RGBDSSourceLine fill = new RGBDSSourceLine(2, 3, FILE, "ds 2, $ff", new int[]{0xff});
		// The fill matches two ff bytes and fails when the second differs; repeatLine(3) makes it
		// need six, so five are not enough.
		assertTrue(fill.startsWith(new int[]{0xff, 0xff}, 0));
		assertFalse(fill.startsWith(new int[]{0xff, 0x00}, 0));
		RGBDSSourceLine repeated = fill.repeatLine(3);
		assertTrue(repeated.startsWith(new int[]{0xff, 0xff, 0xff, 0xff, 0xff, 0xff}, 0));
		assertFalse(repeated.startsWith(new int[]{0xff, 0xff, 0xff, 0xff, 0xff}, 0));

		RGBDSSourceLine call = new RGBDSSourceLine(3, 4, FILE, "call Func", new int[]{0xcd, -1, -1});
		// The -1 bytes match whatever address follows cd, but a different opcode still fails.
		assertTrue(call.startsWith(new int[]{0xcd, 0x34, 0x12}, 0));
		assertFalse(call.startsWith(new int[]{0xc3, 0x34, 0x12}, 0));

		assertTrue(call.matchesPrefix(line(0, 0xcd, false, 0, 0x1234, 2, 3)));
		assertFalse(call.matchesPrefix(line(0, 0xc3, false, 0, 0x1234, 2, 3)));
		// A line holding only a label does not match.
		assertFalse(call.matchesPrefix(new RGBDSSourceLine("Func:")));
	}

	@Test
	void ordersPrefixOpcodeDisplacementAndArgument() {
		// A two-byte opcode such as cb37 is written high byte first.
		assertArrayEquals(new int[]{0xcb, 0x37}, line(0, 0xcb37, false, 0, 0, 0, 2).getBytes());
		// The displacement -2 becomes fe, followed by the one-byte argument 12.
		assertArrayEquals(new int[]{0xdd, 0x36, 0xfe, 0x12}, line(0xdd, 0x36, true, -2, 0x12, 1, 4).getBytes());
		RGBDSSourceLine indexed = line(0xdd, 0xcb06, true, 5, 0, 0, 4);
		// For a cb opcode with an index prefix, the displacement sits between cb and the last
		// opcode byte; when matching, the displacement may differ (7f) but the last opcode byte
		// may not.
		assertArrayEquals(new int[]{0xdd, 0xcb, 0x05, 0x06}, indexed.getBytes());
		assertTrue(indexed.startsWith(new int[]{0xdd, 0xcb, 0x7f, 0x06}, 0));
		assertFalse(indexed.startsWith(new int[]{0xdd, 0xcb, 0x05, 0x0e}, 0));
		RGBDSSourceLine cb = line(0, 0xcb37, false, 0, 0, 0, 2);
		assertTrue(cb.startsWith(new int[]{0xcb, 0x37}, 0));
		assertFalse(cb.startsWith(new int[]{0xcb, 0x30}, 0));
	}
}
