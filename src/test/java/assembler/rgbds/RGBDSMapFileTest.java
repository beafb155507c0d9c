/*
 * Checks that RGBDSMapFile.parse reads an RGBDS map file into banks, their sections with start,
 * size and symbols, and each bank's slack, and that toString writes the banks back as text. The
 * first test also shows that the WRAM0 bank numbered x is left out of both the banks and the text.
 * The second shows how an EMPTY line without a range becomes a nameless section.
 */
package assembler.rgbds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RGBDSMapFileTest {

	/**
	 * Serves as both input and expected output; the two trailing empty strings make the last bank
	 * end with an empty line like the first.
	 */
	private static final String BANKS = String.join("\n",
			"ROM0 bank #0:",
			"  SECTION: $0000-$0007 ($0008 bytes) [\"rst\"]",
			"           $0000 = Reset",
			"  SECTION: $0150-$015f ($0010 bytes) [\"main\"]",
			"           $0150 = Main",
			"           $0158 = Main.loop",
			"    EMPTY: $0160-$3fff ($3ea0 bytes)",
			"    SLACK: $3ea0 bytes",
			"",
			"ROMX bank #1:",
			"  SECTION: $4000-$4001 ($0002 bytes) [\"x\"]",
			"    SLACK: $3ffe bytes",
			"", "");

	@Test
	void readsBanksSectionsAndSymbols(@TempDir File dir) throws IOException {
		File file = new File(dir, "game.map");
		Files.writeString(file.toPath(), BANKS + "WRAM0 bank #x:\n  SECTION: $c000-$c001 ($0002 bytes) [\"vars\"]\n    SLACK: $0ffe bytes\n");
		RGBDSMapFile map = RGBDSMapFile.parse(file);

		// The printed text equals the input without the WRAM0 bank, so the EMPTY and SLACK lines
		// survive the parse.
		assertEquals(BANKS, map.toString());
		assertEquals(2, map.getBanks().size());
		RGBDSMapFile.Bank bank = map.getBanks().get(1);
		assertEquals("ROMX", bank.getType());
		assertEquals(1, bank.getBankNumber());
		assertEquals(0x3ffe, bank.getSlack());
		RGBDSMapFile.Section main = map.getBanks().get(0).getSections().get(1);
		assertEquals("main", main.getName());
		assertEquals(0x0150, main.getOrg());
		assertEquals(0x10, main.getSize());
		// Symbol offsets are the addresses written in the file, not offsets within the section:
		// Main.loop reads back as 0x0158.
		assertEquals(0x0158, main.getSymbols().get(1).getOffset());
		assertEquals("Main.loop", main.getSymbols().get(1).getName());
	}

	@Test
	void placesAnEmptyLineWithoutRangeAfterTheLastSection(@TempDir File dir) throws IOException {
		File file = new File(dir, "game.map");
		Files.writeString(file.toPath(), "ROM0 bank #0:\n  SECTION: $0000-$00ff ($0100 bytes) [\"data\"]\n    EMPTY: $3f00 bytes\n    TOTAL EMPTY: $3f00 bytes\n");
		RGBDSMapFile.Bank bank = RGBDSMapFile.parse(file).getBanks().get(0);

		assertEquals("data", bank.getSections().get(0).getName());
		RGBDSMapFile.Section empty = bank.getSections().get(1);
		assertEquals(null, empty.getName());
		// The nameless section starts where data ends, 0x0000 + 0x0100, and takes its size from
		// the EMPTY count since the line gives no range.
		assertEquals(0x0100, empty.getOrg());
		assertEquals(0x3f00, empty.getSize());
		assertEquals(0x3f00, bank.getSlack());
	}
}
