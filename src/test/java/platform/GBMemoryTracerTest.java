package platform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import components.cartridge.GBCartridge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import system.GameBoy;

class GBMemoryTracerTest {

	/** Copies 16 bytes of tile data from ROM $0200 to $8010, the map byte at $0210 to $9800. */
	static final String COPY = "211080 110002 0610 1A 22 13 05 20FA FA1002 EA0098";

	/** A ROM with JP $0150, the code at $0150 and the bytes $00..$1F at $0200. */
	static GameBoy run(String code) {
		// The ROM has the full 32 KiB so every address the snippets use exists. The entry point at
		// $0100 jumps to the snippet at $0150.
		int[] rom = new int[0x8000];
		rom[0x100] = 0xC3;
		rom[0x101] = 0x50;
		rom[0x102] = 0x01;
		// Each snippet ends with HALT ($76), so the CPU stops once the code has run. Spaces only
		// group the bytes and are removed before parsing the hex pairs.
		String hex = (code + "76").replace(" ", "");
		for (int i = 0; i < hex.length() / 2; i++) {
			rom[0x150 + i] = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		for (int i = 0; i < 0x20; i++) {
			rom[0x200 + i] = i;
		}
		GameBoy gameBoy = new GameBoy(new GBCartridge(rom), button -> false);
		// Tracing is switched on and bound to this system before the frame runs, so the snippet's
		// accesses are recorded.
		MemoryTracer.setEnabled(true);
		MemoryTracer.setSystem(gameBoy);
		gameBoy.runFrame();
		return gameBoy;
	}

	/** The packed source: the ROM address read by the instruction at ROM pc. */
	static long rom(int pc, int address) {
		// Packs pc into the upper half and address into the lower half, each with 0x02000000. For
		// example, rom(0x158, 0x200) is 0x02000158_02000200.
		return (0x02000000L | pc) << 32 | 0x02000000 | address;
	}

	@AfterEach
	void disable() {
		MemoryTracer.setEnabled(false);
	}

	@Test
	void tracesTilesMapHRAMandOAM() {
		// Copies $0211 to $FF80, then writes $C0 to $FF46 at $016B to start an OAM DMA.
		run(COPY + " FA1102 E080 3EC0 E046");
		long[] vram = MemoryTracer.getVRAMSources(null);
		// $0158 is the LD A,(DE) of the copy loop. The VRAM index is the address minus $8000, so
		// $8010 is index $10 and $9800 is index $1800.
		assertEquals(rom(0x158, 0x200), vram[0x10]);
		assertEquals(rom(0x158, 0x20F), vram[0x1F]);
		assertEquals(rom(0x15E, 0x210), vram[0x1800]);
		assertEquals(rom(0x164, 0x211), GBMemoryTracer.getHRAMsource(0));
		assertEquals((0x0200016BL << 32) | 0x01000005, GBMemoryTracer.getOAMsource(5));
	}

	@Test
	void registerRules() {
		// LD A,(DE); LD B,A; LD A,(DE) from the next byte; LD (HL),B; LD ($9801),A
		run("110002 1A 47 13 1A 210098 70 EA0198"
				// LD A,(DE) from $0203; PUSH AF; XOR A; POP AF; LD ($9802),A
				+ " 110302 1A F5 AF F1 EA0298"
				// XOR A; LD ($9803),A
				+ " AF EA0398"
				// LD A,(DE) from $0204; LD ($C000),A; LD A,($C000); LDH ($81),A
				+ " 110402 1A EA00C0 FA00C0 E081"
				// LDH A,($47); LD ($9804),A
				+ " F047 EA0498"
				// LD A,($C010); LD ($C011),A; $C010 rewritten; LD A,($C011); LDH ($82),A; LDH ($83),A
				+ " FA10C0 EA11C0 FA0502 EA10C0 FA11C0 E082 E083");
		long[] vram = MemoryTracer.getVRAMSources(null);
		// LD B,A passes on the source of the first load at $0153.
		assertEquals(rom(0x153, 0x200), vram[0x1800]);
		assertEquals(rom(0x156, 0x201), vram[0x1801]);
		// POP AF restores the source of the load at $0161 that was pushed, despite the XOR A in
		// between.
		assertEquals(rom(0x161, 0x203), vram[0x1802]);
		// A value made by XOR A at $0168 has that pc as its source, with 1 in the lower half.
		assertEquals((0x02000168L << 32) | 1, vram[0x1803]);
		assertEquals(rom(0x16F, 0x204), GBMemoryTracer.getHRAMsource(1));
		// $C011 keeps the source of the earlier read of $C010 at $017D, even though $C010 is
		// rewritten at $0186.
		assertEquals((0x0200017DL << 32) | 0x01000010, GBMemoryTracer.getHRAMsource(2));
		assertEquals(GBMemoryTracer.getHRAMsource(2), GBMemoryTracer.getHRAMsource(3));
		MemoryTracerWindow.SourceLabel label = MemoryTracerWindow.createSourceLabel();
		label.setSource(vram[0x1804]);
		assertEquals("I/O 47 (PC ROM $000178)", label.getText());
	}
}
