/*
 * Builds a C source map from hand-made linker records and symbols over a four-bank Game Boy
 * cartridge. It checks lookups both ways, from ROM address to file and line and back, and which
 * record files had no source.
 */
package disassembler;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import components.cartridge.GBCartridge;
import sdcc.cdb.LinkerCRecord;
import sdcc.cdb.Record;

class CDBSourceMapTest {

	@Test
	void mapsROMAddressesToCLines(@TempDir Path dir) throws Exception {
		// The sources sit under src beside the build/obj directory passed in, and are still found
		// from it.
		Path src = Files.createDirectories(dir.resolve("src"));
		Files.writeString(src.resolve("main.c"), "int main() {\n}\n");
		Files.writeString(src.resolve("my-lib.c"), "\n");
		File build = Files.createDirectories(dir.resolve("build/obj")).toFile();
		List<Record> records = List.of(
				new LinkerCRecord("main.c", 5, "1_0", 1, 0x24123),
				new LinkerCRecord("main.c", 7, "1_0", 1, 0),
				new LinkerCRecord("my_lib.c", 3, "0_0", 2, 0x0200),
				new LinkerCRecord("other.c", 2, "0_0", 1, 0x0300));
		Map<String, List<Symbols.Symbol>> symbols = Map.of("C$main.c$7$1_0$1",
				List.of(new Symbols.Symbol("C$main.c$7$1_0$1", 3, 0x4010, null)));
		GBCartridge cartridge = new GBCartridge(new int[4 * 0x4000]);

		CDBSourceMap map = new CDBSourceMap(build, records, symbols, cartridge);
		assertTrue(map.isValid());
		assertEquals(4, map.getLineNumberROM(0x8123));
		assertEquals(6, map.getLineNumberROM(0xc010));
		assertEquals(-1, map.getLineNumberROM(0x4010));
		assertEquals(src.resolve("main.c").toFile(), map.getFileROM(0xc010));
		assertNull(map.getFileROM(0x1234));
		assertEquals(0xc010, map.getAddressROM(new File("main.c"), 6));
		assertEquals(0x0200, map.getAddressROM(new File("my-lib.c"), 2));
		assertEquals(-1, map.getAddressROM(new File("main.c"), 5));
		assertEquals(Set.of("other.c"), map.determineFilesNotFound());

		assertFalse(new CDBSourceMap(build, List.of(), symbols, cartridge).isValid());
	}
}
