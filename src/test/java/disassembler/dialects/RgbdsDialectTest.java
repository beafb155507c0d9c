/*
 * Writes an RGBDS listing header, RAM section definitions, port EQUs and a bank start from
 * hand-built access maps, symbols and sizes, and compares the text with a fixed listing. It then
 * checks that updating that listing with new maps gives the same text as writing one from those
 * maps alone.
 */
package disassembler.dialects;

import static org.junit.jupiter.api.Assertions.assertEquals;

import disassembler.Symbols.Symbol;
import disassembler.Z80Disassembler;
import disassembler.Z80Disassembler.SourceLine;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import util.map.HashIntMap;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

class RgbdsDialectTest {

    private static final AssemblerDialect RGBDS = RgbdsDialect.getInstance();

    /**
     * Reads the arguments as key and flag pairs and gathers every flag for a key into one set, so
     * a repeated key adds to its existing set.
     */
    private static HashMap<IntHashSet> accesses(int... keysAndFlags) {
        HashMap<IntHashSet> map = new HashMap<>();
        for (int i = 0; i < keysAndFlags.length; i += 2) {
            if (map.get(keysAndFlags[i]) == null) {
                map.put(keysAndFlags[i], new IntHashSet());
            }
            map.get(keysAndFlags[i]).add(keysAndFlags[i + 1]);
        }
        return map;
    }

    private static String text(List<SourceLine> lines) {
        StringBuilder sb = new StringBuilder();
        for (SourceLine line : lines) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    /**
     * The trailing empty string makes the joined text end in a newline, just as text() ends every
     * line with one.
     */
    private static final String EXPECTED = String.join("\n",
            "; If you want to reassemble this disassembly make sure to disable RGBDS optimizations.",
            "; To disable them use the -h and -L commandline flags when invoking rgbasm.",
            "",
            "SECTION \"wram_c000\", WRAM0[$C000]",
            "wC000: dw",
            "wC002: db",
            "",
            "SECTION \"wram_c100\", WRAM0[$C100]",
            "wCounter: ds $4\t; frames",
            "",
            "SECTION \"wram_d000\", WRAMX[$D000]",
            "wD000: db",
            "",
            "SECTION \"hram_ff80\", HRAM[$FF80]",
            "wFF80: db",
            "",
            "SECTION \"hram_ff90\", HRAM[$FF90]",
            "hFlag: db",
            "",
            "SECTION \"sram_c005\", SRAM[$A005], BANK[1]",
            "s2005: db",
            "",
            "; Ports",
            "rSB EQU $01",
            "rLCDC EQU $40",
            "rIO_47 EQU $47",
            "",
            "; Input Ports",
            "rLY EQU $44",
            "",
            "SECTION \"rom1\", ROMX, BANK[$1]",
            "nop",
            "");

    private final Map<List<Symbol>> symbols = new HashMap<>();
    private final HashIntMap sizes = new HashIntMap();
    private final Map<String> ports = new HashMap<>();

    /**
     * RAM keys are offsets from $C000, so size 2 at 0x0000 gives wC000 a dw and size 4 at 0x0100
     * gives wCounter ds $4; wCounter and hFlag get sections from their symbols alone, without any
     * access.
     */
    RgbdsDialectTest() {
        symbols.put(0xC100, List.of(new Symbol("wCounter", 0, 0xC100, "; frames")));
        symbols.put(0xFF90, List.of(new Symbol("hFlag", 0, 0xFF90, null)));
        sizes.put(0x0000, 2);
        sizes.put(0x0100, 4);
        String sb = "rSB";
        ports.put(0x01, sb);
        // Port 1 has the same name under its positive and negative key and is listed once under
        // Ports, while 0x44, named only under its negative key and only read, lands under Input
        // Ports.
        ports.put(-0x01, sb);
        ports.put(0x40, "rLCDC");
        ports.put(-0x44, "rLY");
    }

    private List<SourceLine> listing(List<SourceLine> lines, HashMap<IntHashSet> ram, HashMap<IntHashSet> sram, HashMap<IntHashSet> portReads) {
        if (lines == null) {
            lines = new ArrayList<>();
            RGBDS.writeHeader(lines, new int[0], false);
            RGBDS.writeRAMdefinitions(lines, symbols, null, ram, sram, sizes, new HashIntMap(), "w%04X", "s%04X");
            RGBDS.writePortDefinitions(lines, ports, portReads, "rIO_%02X");
            RGBDS.writeStartOfBank(lines, 1, 0x4000);
            lines.add(new SourceLine(0x4000, "nop"));
        } else {
            RGBDS.updateRAMdefinitions(lines, symbols, null, ram, sram, sizes, new HashIntMap(), "w%04X", "s%04X");
            RGBDS.updatePortDefinitions(lines, ports, portReads, "rIO_%02X");
        }
        return lines;
    }

    @Test
    void writesAndUpdatesRamSectionsAndPortEqus() {
        int read = Z80Disassembler.PORT_READ;
        // SRAM key 0x2005 is one $2000 step plus 5, so it comes out as bank 1 at $A005; unnamed
        // port 0x47 takes the rIO_ format.
        List<SourceLine> lines = listing(null, accesses(0x0000, 0, 0x0002, 0, 0x1000, 0, 0xFF80, 0), accesses(0x2005, 0),
                accesses(0x01, read, 0x40, 0, 0x44, read, 0x47, 0));
        assertEquals(EXPECTED, text(lines));

        HashMap<IntHashSet> ram = accesses(0x0004, 0);
        HashMap<IntHashSet> sram = accesses(0x0010, 0);
        HashMap<IntHashSet> portReads = accesses(0x40, 0, 0x40, read, 0x41, read);
        // The update has to replace the first run's definitions, since its text must equal a fresh
        // listing built from the new maps only.
        assertEquals(text(listing(null, ram, sram, portReads)), text(listing(lines, ram, sram, portReads)));
    }
}
