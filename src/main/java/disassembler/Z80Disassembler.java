package disassembler;

import assembler.Z80Instruction;

import disassembler.dialects.AssemblerDialect;
import disassembler.dialects.RgbdsDialect;

import java.util.ArrayList;
import java.util.List;

import util.map.HashIntMap;
import util.map.HashMap;
import util.set.IntHashSet;

/**
 * The lines of a disassembly listing.
 */
public class Z80Disassembler {

    /**
     * The access flag of a port read; other flags are writes.
     */
    public static final int PORT_READ = 1;

    public static class SourceLine {
        public static final SourceLine EMPTY_LINE = new SourceLine("");
        public static final SourceLine PORTS_HEAD_COMMENT = new SourceLine("; Ports");

        private final int address;
        private final String text;

        public SourceLine(String text) {
            this(-1, text);
        }

        public SourceLine(int address, String text) {
            this.address = address;
            this.text = text;
        }

        /**
         * -1 for lines that do not stand for disassembled bytes.
         */
        public int getAddress() {
            return address;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * The index of the first line after the leading header comments.
     */
    public static int findBeginningOfDisassembly(List<SourceLine> lines) {
        int i = 0;
        // PORTS_HEAD_COMMENT is matched by identity, so the port block counts as disassembly
        // although it starts with ";". The first line not starting with ";" also ends the header.
        // An empty list gives 0.
        while (i < lines.size() && lines.get(i) != SourceLine.PORTS_HEAD_COMMENT && lines.get(i).toString().startsWith(";")) {
            i++;
        }
        return i;
    }

    /**
     * The port is not used; only the flags decide.
     */
    public static boolean isPortRead(int port, int flags) {
        return (flags & PORT_READ) != 0;
    }

    /**
     * The RGBDS listing of a Game Boy ROM: the header, the RAM sections and port EQUs for the
     * addresses its instructions read and write, then a SECTION per bank with one line per
     * instruction. The address of an instruction line is its offset in the ROM.
     */
    public static List<SourceLine> disassembleGB(int[] rom) {
        AssemblerDialect dialect = RgbdsDialect.getInstance();
        HashMap<IntHashSet> ramReads = new HashMap<>(), sramReads = new HashMap<>(), portReads = new HashMap<>();
        HashIntMap ramSizes = new HashIntMap();
        List<SourceLine> code = new ArrayList<>();
        // A 32 KiB CPU view: bank 0 at 0x0000, the switched bank at 0x4000.
        int[] memory = new int[0x8000];
        System.arraycopy(rom, 0, memory, 0, Math.min(0x4000, rom.length));
        // Bank 0 always runs, even for a ROM under 16 KiB. The division truncates, so a trailing
        // partial bank is not disassembled; e.g. 0x9000 bytes gives banks 0 and 1.
        for (int bank = 0; bank == 0 || bank < rom.length / 0x4000; bank++) {
            // bank 0 runs on into bank 1, as it does on the bus
            int from = Math.max(1, bank) * 0x4000;
            // Past the end of the ROM the length clamps to 0 and nothing is copied.
            System.arraycopy(rom, Math.min(from, rom.length), memory, 0x4000, Math.max(0, Math.min(0x4000, rom.length - from)));
            int start = bank == 0 ? 0 : 0x4000;
            dialect.writeStartOfBank(code, bank, start);
            for (int address = start; address < start + 0x4000; ) {
                Z80Instruction instruction = LR35902Disassembler.disassemble(memory, address);
                // "address & 0x3FFF" turns the CPU address into a ROM offset, e.g. bank 2 at
                // 0x4010 gives 0x8010.
                code.add(new SourceLine(bank * 0x4000 + (address & 0x3FFF), instruction.toString()));
                int op = instruction.getOpCode();
                // LDH carries a one-byte offset into the 0xFF00 page, e.g. argument 0x44 gives
                // 0xFF44.
                int target = op == 0xE0 || op == 0xF0 ? 0xFF00 | instruction.getArg() : instruction.getArg();
                // Only the absolute-address loads count: LD (a16),A, LD A,(a16), LD (a16),SP and
                // both LDH forms.
                if (op == 0xEA || op == 0xFA || op == 0x08 || op == 0xE0 || op == 0xF0) {
                    // EA, 08 and E0 write; only FA and F0 read.
                    boolean read = op == 0xFA || op == 0xF0;
                    if (target >= 0xFF00 && target < 0xFF80) {
                        // I/O registers are keyed by their low byte, and for ports the set holds
                        // access flags, not instruction addresses.
                        addAccess(portReads, target & 0xFF, read ? PORT_READ : 0);
                    } else if (target >= 0xA000 && target < 0xC000) {
                        // SRAM is keyed by its offset from 0xA000. The set holds the CPU addresses
                        // of the accessing instructions.
                        addAccess(sramReads, target - 0xA000, address);
                    } else if (target >= 0xC000 && target < 0xE000 || target >= 0xFF80 && target < 0xFFFF) {
                        // WRAM is keyed by its offset from 0xC000 (below 0x2000), HRAM by its full
                        // address, so the two never share a key.
                        int key = target < 0xFF80 ? target - 0xC000 : target;
                        addAccess(ramReads, key, address);
                        if (op == 0x08) {
                            // LD (a16),SP stores two bytes.
                            ramSizes.put(key, 2);
                        }
                    }
                }
                address += instruction.getSize();
            }
        }
        List<SourceLine> lines = new ArrayList<>();
        // No CRC values: an empty array with the flag off.
        dialect.writeHeader(lines, new int[0], false);
        // No symbols or sections are known here, so the dialect gets empty maps, a null provider
        // and no SRAM sizes.
        dialect.writeRAMdefinitions(lines, new HashMap<>(), null, ramReads, sramReads, ramSizes, new HashIntMap(), "w%04X", "s%04X");
        dialect.writePortDefinitions(lines, new HashMap<>(), portReads, "rIO_%02X");
        // The instruction lines come after the header and definitions, so
        // findBeginningOfDisassembly can skip the leading comments.
        lines.addAll(code);
        return lines;
    }

    private static void addAccess(HashMap<IntHashSet> accesses, int key, int value) {
        // The set for a key is created on its first access.
        if (accesses.get(key) == null) {
            accesses.put(key, new IntHashSet());
        }
        accesses.get(key).add(value);
    }
}
