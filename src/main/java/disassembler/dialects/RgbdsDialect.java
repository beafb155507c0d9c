/*
 * Emits Game Boy disassembly text in RGBDS syntax: ROM bank and section headers, WRAM/HRAM/SRAM
 * allocation sections, and EQU lists for I/O ports. The write methods build their lines in a
 * scratch list and splice it into the output at one index. The matching update methods first find
 * and cut out the block written earlier, then write a fresh block at the index the removal
 * returns. When no earlier block is found, that index is -1 and the write step does nothing. The
 * syntax queries (child label char, data prefixes, HIGH/LOW, `@`) tell the shared disassembler how
 * to format instructions and operands for this assembler.
 */
package disassembler.dialects;

import assembler.HexStrings;

import disassembler.Section;
import disassembler.SectionProvider;
import disassembler.Symbols;
import disassembler.Symbols.Symbol;
import disassembler.Z80Disassembler;
import disassembler.Z80Disassembler.SourceLine;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.TreeSet;

import util.map.HashIntMap;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

public class RgbdsDialect implements AssemblerDialect {

    /**
     * Shared instance, created on the first call to getInstance.
     */
    private static AssemblerDialect instance;

    private RgbdsDialect() {
        // Singleton class
    }

    public static AssemblerDialect getInstance() {
        if (instance == null) instance = new RgbdsDialect();

        return instance;
    }

    @Override
    public void writeHeader(List<SourceLine> sb, int[] crc32PerBank, boolean writeCRC32values) {
        sb.add(new SourceLine("; If you want to reassemble this disassembly make sure to disable RGBDS optimizations."));
        sb.add(new SourceLine("; To disable them use the -h and -L commandline flags when invoking rgbasm."));
    }

    // RAM usage layout with names (e.g. variables) and without (e.g. arrays)
    @Override
    public void writeRAMdefinitions(List<SourceLine> sb, Map<List<Symbol>> symbols, SectionProvider sections, HashMap<IntHashSet> ramReads, HashMap<IntHashSet> sramReads, HashIntMap ramAccessSizes, HashIntMap sramAccessSizes, String format, String sramFormat) {
        writeRamSections(sb, symbols, sections, ramReads, sramReads, ramAccessSizes, sramAccessSizes, format, sramFormat);
    }

    @Override
    public void updateRAMdefinitions(List<SourceLine> sb, Map<List<Symbol>> symbols, SectionProvider sections, HashMap<IntHashSet> ramReads, HashMap<IntHashSet> sramReads, HashIntMap ramAccessSizes, HashIntMap sramAccessSizes, String format, String sramFormat) {
        rewriteRamSections(sb, symbols, sections, ramReads, sramReads, ramAccessSizes, sramAccessSizes, format, sramFormat);
    }

    @Override
    public void writePortDefinitions(List<SourceLine> sb, Map<String> ports, HashMap<IntHashSet> portReads, String format) {
        writePortEqus(sb, ports, portReads, format);
    }

    @Override
    public void updatePortDefinitions(List<SourceLine> sb, Map<String> ports, HashMap<IntHashSet> portReads, String format) {
        rewritePortEqus(sb, ports, portReads, format);
    }

    @Override
    public void writeStartOfBank(List<SourceLine> sb, int bank, int startAddress) {
        // Bank 0 becomes a fixed ROM0 section; any other bank becomes ROMX pinned with BANK[$n],
        // e.g. bank 10 gives `SECTION "roma", ROMX, BANK[$a]`.
        sb.add(new SourceLine("SECTION \"rom" + Integer.toHexString(bank) + "\", " + (bank == 0 ? "ROM0" : "ROMX, BANK[$" + Integer.toHexString(bank) + "]")));
    }

    @Override
    public void writeSection(List<SourceLine> sb, Section section) {
        sb.add(new SourceLine(section.toString()));
    }

    @Override
    public char getChildLabelChar() {
        return '.';
    }

    @Override
    public String getDataPrefix(int arraySize) {
        // Sizes above four bytes use a `ds` reservation; exactly two uses `dw`; every other size,
        // including 3 and 4, falls back to `db`.
        if (arraySize > 4) return "ds";
        return arraySize == 2 ? "dw" : "db";
    }

    @Override
    public String getHighByte(String expression) {
        return "HIGH(" + expression + ")";
    }

    @Override
    public String getLowByte(String expression) {
        return "LOW(" + expression + ")";
    }

    @Override
    public String getCurrentAddressSymbol() {
        return "@";
    }

    @Override
    public boolean requiresDataCommas() {
        return true;
    }

    @Override
    public boolean requiresSquareBrackets() {
        return true;
    }

    @Override
    public boolean requiresAbsoluteAddressesForRelativeBranches() {
        return true;
    }

    @Override
    public boolean supportsAnonymousLabels() {
        return false;
    }

    @Override
    public String getIncBinLine(String filename) {
        // With no file name, a literal `INCBIN ...` placeholder line is produced instead.
        return filename != null ? "INCBIN \"" + filename + "\"" : "INCBIN ...";
    }

    private void writeRamSections(List<SourceLine> sb, Map<List<Symbol>> symbols, SectionProvider sections, HashMap<IntHashSet> ramReads, HashMap<IntHashSet> sramReads, HashIntMap ramAccessSizes, HashIntMap sramAccessSizes, String format, String sramFormat) {
        // Appends at the current end of the output.
        writeRamSections(sb, sb.size(), symbols, sections, ramReads, sramReads, ramAccessSizes, sramAccessSizes, format, sramFormat);
    }

    private void writeRamSections(List<SourceLine> sb, int insertAt, Map<List<Symbol>> symbols, SectionProvider sections, HashMap<IntHashSet> ramReads, HashMap<IntHashSet> sramReads, HashIntMap ramAccessSizes, HashIntMap sramAccessSizes, String format, String sramFormat) {
        // A negative index means the removal step found no earlier RAM block, so nothing is
        // inserted.
        if (insertAt < 0) return;
        boolean                 newSection;
        int                     addr, endAddr, skip, size;
        // `set` holds read offsets, where WRAM is keyed relative to 0xC000 and HRAM by its
        // absolute address (0xFF80 and up); `syms` is keyed by absolute address.
        BitSet                  set = ramReads.keyBitSet(), sset = sramReads.keyBitSet(), syms = Symbols.getRamSymbolKeys(symbols);
        Section                 section;
        List<SourceLine>        list = new ArrayList<>(2 * (ramReads.size() + sramReads.size()));
        List<Symbol>            refs;
        Symbol                  ref;
        String                  label, refPrefix;
        addr = 0;
        newSection = true;
        endAddr = 0;
        while (addr < 0x10000) {
            // Offsets below 0xFF80 map to 0xC000|addr for symbol lookup, e.g. offset 0x0010 is
            // address 0xC010.
            refs = (syms.get(0xC000 | addr) ? Symbols.findRamSymbols(0xC000 | addr, symbols) : null);
            if (!set.get(addr) && (refs == null || refs.isEmpty())) {
                newSection = true;
                    // jump to the next address that is either read or has a symbol
                    skip = addr < 0xFF80 ? 0xC000 + addr : addr;
                    // Converts the offset to the absolute key space, finds the next symbol, then
                    // converts back for WRAM hits so both candidates are offsets.
                    skip = syms.nextSetBit(skip);
                    if (skip < 0xFF80) {
                        skip -= 0xC000;
                    }
                    // Masking with 0x7FFFFFFF turns a -1 "none found" into a huge positive, so
                    // Math.min picks the other candidate; if both are absent, addr becomes
                    // Integer.MAX_VALUE after the increment and the loop ends. The -1 offsets the
                    // addr++ below.
                    addr = Math.min(set.nextSetBit(addr) & 0x7FFFFFFF, skip & 0x7FFFFFFF) - 1;
            } else {

                if (sections != null) {
                    // A known section from the provider takes priority over a generated header,
                    // and its size bounds the access range that follows.
                    section = sections.getRamSection(addr);
                    if (section != null) {
                        list.add(SourceLine.EMPTY_LINE);
                        list.add(new SourceLine(section.toString()));
                        endAddr = addr + section.getSize();
                        newSection = false;
                    }
                }

                if (newSection) {
                    list.add(SourceLine.EMPTY_LINE);
                         // Offsets below 0x1000 go to fixed WRAM0; offsets from 0x1000 up to
                         // 0xFF7F are folded into 0xD000–0xDFFF as WRAMX, e.g. offset 0x1234 gives
                         // WRAMX[$D234] in section "wram_d234"; HRAM keeps its absolute address.
                         if (addr < 0x1000) {
                        list.add(new SourceLine("SECTION \"wram_" + Integer.toHexString(0xC000 | addr) + "\", WRAM0[" + "$" + Integer.toHexString(0xC000 | addr & 0xFFF).toUpperCase() + "]"));
                    } else if (addr >= 0xFF80) {
                        list.add(new SourceLine("SECTION \"hram_" + Integer.toHexString(addr) + "\", HRAM[" + "$" + Integer.toHexString(addr).toUpperCase() + "]"));
                    } else {
                        list.add(new SourceLine("SECTION \"wram_" + Integer.toHexString(0xC000 | addr) + "\", WRAMX[" + "$" + Integer.toHexString(0xD000 | addr & 0xFFF).toUpperCase() + "]"));
                    }
                    newSection = false;
                }

                // choose a default access size that will be inherited for the entire allocated range, and labels/symbols
                skip = Math.min(set.nextSetBit(addr + 1) & 0x7FFFFFFF,
                                (addr < 0xFF80 ? syms.nextSetBit(0xC000 | addr + 1) - 0xC000
                                               : syms.nextSetBit(addr + 1)) & 0x7FFFFFFF) - addr;
                // skip is the distance to the next read or symbol. It is then capped by the
                // remaining section length, if inside a section, or by the recorded access size. A
                // missing size (Integer.MIN_VALUE) forces a single byte. Example: next read 8
                // bytes ahead, access size 4, so skip 4 and the line ends `: ds $4`.
                if (skip > 1) {                                                 // NB: any single-element entry will not require scanning
                    size = (endAddr > addr ? endAddr - addr : ramAccessSizes.get(addr));
                    skip = (size != Integer.MIN_VALUE ? Math.min(skip, size) : 1);
                }
                refPrefix = (skip == 1 ? ": db" : skip == 2 ? ": dw" : ": ds $" + Integer.toHexString(skip));

                if (refs != null && !refs.isEmpty()) {
                    // Several symbols at one address become stacked labels; only the last carries
                    // the allocation, so all of them alias the same storage.
                    for (int i = 0; i < refs.size(); i++) {
                        ref = refs.get(i);
                        list.add(new SourceLine(ref.getLabel()
                                + (i == refs.size() - 1 ? refPrefix : ":")
                                + (ref.getComment() != null ? "\t" + ref.getComment() : "")));
                    }
                } else {
                    // Unnamed locations get a label built from the format with the absolute
                    // address, e.g. 0xC010.
                    label = String.format(format, (0xC000 | addr));
                    list.add(new SourceLine(label + refPrefix));
                }
                // Together with the addr++ below, this moves past the whole allocated range.
                addr += skip - 1;
            }
            addr++;
        }
        int sramSize = getSRAMsize();
        // Used as a bit mask, so the SRAM size must be a power of two (0x2000 gives mask 0x1FFF).
        int offsetBits = sramSize - 1;
        for (int bank = 0; bank < getNumSRAMbanks(); bank++) {
            newSection = true;
            for (addr = 0; addr < sramSize; addr++) {
                // SRAM read keys are a flat index, bank * size + offset, e.g. bank 1 offset 0x10
                // is key 0x2010.
                if (sset.get((bank * sramSize) | (addr & offsetBits))) {
                    if (newSection) {
                        list.add(SourceLine.EMPTY_LINE);
                        // The section name adds the flat index to the SRAM start, while the
                        // SRAM[...] address uses only the in-bank offset; banks above 0 also get
                        // BANK[n].
                        list.add(new SourceLine("SECTION \"sram_"
                                + Integer.toHexString(getSRAMstart() + ((bank * sramSize) | (addr & offsetBits)))
                                + "\", SRAM[" + "$" + Integer.toHexString(getSRAMstart() + addr).toUpperCase()
                                + (bank > 0 ? "], BANK[" + bank + "]" : "]")));
                        newSection = false;
                    }
                    // Same sizing rule as WRAM, except there is no section bound and no symbol
                    // lookup: distance to the next read, capped by the recorded size, or 1 byte if
                    // no size was recorded.
                    skip = sset.nextSetBit(((bank * sramSize) | (addr & offsetBits)) + 1) & 0x7FFFFFFF;
                    skip = skip - ((bank * sramSize) | (addr & offsetBits));
                    if (skip > 1) {
                        size = sramAccessSizes.get((bank * sramSize) | (addr & offsetBits));
                        skip = (size != Integer.MIN_VALUE ? Math.min(skip, size) : 1);
                    }
                    refPrefix = (skip == 1 ? ": db" : skip == 2 ? ": dw" : ": ds $" + Integer.toHexString(skip));
                    label = String.format(sramFormat, ((bank * sramSize) | (addr & offsetBits)));
                    list.add(new SourceLine(label + refPrefix));
                    addr += skip - 1;
                } else {
                    newSection = true;
                    // Jumps to the next read key relative to this bank. If that key lies in a
                    // later bank, or there is none (masked -1), the offset reaches sramSize or
                    // more and the inner loop ends.
                    addr = (sset.nextSetBit((bank * sramSize) | (addr & offsetBits)) & 0x7FFFFFFF)
                            - (bank * sramSize);
                    addr--;
                }
            }
        }
        list.add(SourceLine.EMPTY_LINE);

        sb.addAll(insertAt, list);
    }

    /**
     * Bank count, bank size and base address are protected so a subclass can describe a different
     * SRAM layout; all SRAM addressing above is derived from them.
     */
    protected int getNumSRAMbanks() {
        return 4;
    }

    protected int getSRAMsize() {
        return 0x2000;
    }

    protected int getSRAMstart() {
        return 0xA000;
    }

    private static int removeRamSections(List<SourceLine> sb) {
        int     s, end;
        SourceLine     line;

        // Scanning starts where the disassembly body begins, so header text before it is not
        // matched.
        s = Z80Disassembler.findBeginningOfDisassembly(sb);
        for (end = s; end < sb.size(); end++) {
            line = sb.get(end);
            if (line.toString().startsWith("SECTION")
            && (line.toString().contains("WRAM0[") || line.toString().contains("WRAMX[")
             || line.toString().contains("HRAM[")  || line.toString().contains("SRAM["))) {
                // The blank line written before each RAM section header is removed too.
                s = end - 1; // there's always a blank line before
                // Consumes consecutive RAM sections: each header, then its body lines up to the
                // next SECTION or the ports header comment. Scanning therefore stops at the first
                // ROM section or the port list.
                while (line.toString().startsWith("SECTION")
                   && (line.toString().contains("WRAM0[") || line.toString().contains("WRAMX[")
                    || line.toString().contains("HRAM[")  || line.toString().contains("SRAM["))) {
                    end++;
                    line = sb.get(end);
                    while (line != Z80Disassembler.SourceLine.PORTS_HEAD_COMMENT
                       && !line.toString().startsWith("SECTION")) {
                        end++;
                        line = sb.get(end);
                    }
                }
                sb.subList(s, end).clear();
                // The returned index is where the new RAM block gets inserted; -1 means no RAM
                // section was found.
                return s;
            }

        }
        return -1;
    }

    private void rewriteRamSections(List<SourceLine> sb, Map<List<Symbol>> symbols, SectionProvider sections, HashMap<IntHashSet> ramReads, HashMap<IntHashSet> sramReads, HashIntMap ramAccessSizes, HashIntMap sramAccessSizes, String format, String sramFormat) {
        int     offset = removeRamSections(sb);

        writeRamSections(sb, offset, symbols, sections, ramReads, sramReads, ramAccessSizes, sramAccessSizes, format, sramFormat);
    }

    private static void writePortEqus(List<SourceLine> sb, Map<String> ports, HashMap<IntHashSet> portReads, String format) {
        // Appends at the current end of the output.
        writePortEqus(sb, sb.size(), ports, portReads, format);
    }

    private static void writePortEqus(List<SourceLine> sb, int offset, Map<String> ports, HashMap<IntHashSet> portReads, String format) {
        if (offset < 0) return;
        int                     port;
        boolean                 input, output;
        List<SourceLine>        list = new ArrayList<>(portReads.size() + 4);
        TreeSet<Integer>        sorted = new TreeSet<>();
        IntHashSet              inputs, outputs;

        inputs  = new IntHashSet();
        outputs = new IntHashSet();
        for (Map.Entry e : portReads.entrySet()) {
            port = e.getKey();
            sorted.add(port);

                // The `ports` map stores a port's name under the port number, and a separate
                // read-side name under its negation.
                input  = output = false;
                // separate names for reading and writing: check how the port is accessed
                if (ports.get(port) != ports.get(-port)) {
                    for (int flags : ((IntHashSet) e.getValue()).keys()) {
                        if (Z80Disassembler.isPortRead(port, flags)) {
                            input = true;
                        } else {
                            output = true;
                        }
                        // both inputs and outputs are in use, no need to look any further at the other addresses
                        if (input && output) {
                            break;
                        }
                    }
                } else {
                    // same name for both directions: treated as an output port
                    output = true;
                }

            if (output) {
                outputs.add(port);
            }
            if (input) {
                inputs.add(port);
            }
        }

        if (!sorted.isEmpty()) {
            // The shared PORTS_HEAD_COMMENT object marks the block so removePortEqus can find it
            // by identity.
            list.add(SourceLine.PORTS_HEAD_COMMENT);

                // TreeSet iteration lists ports in ascending order. This first list holds every
                // port with output use, under its plain name.
                for (int p : sorted) {
                    port = p;
                    if (!outputs.contains(port) && inputs.contains(port)) continue;   // input-only ports are listed further below

                    final String s = ports.get(port);
                    if (s != null) {
                        list.add(new SourceLine(s + " EQU" + HexStrings.PREFIXED_HEX_STRINGS[port]));
                    } else if (outputs.contains(port)) {
                        list.add(new SourceLine(String.format(format, port) + " EQU" + HexStrings.PREFIXED_HEX_STRINGS[port]));
                    } else {
                        list.add(new SourceLine(String.format(format, port) + " EQU" + HexStrings.PREFIXED_HEX_STRINGS[port]));
                    }
                }
            if (!inputs.isEmpty()) {
                list.add(SourceLine.EMPTY_LINE);
                list.add(new SourceLine("; Input Ports"));
                // Ports that were read are listed again under their read-side name (key -port), so
                // a read/write port appears in both lists.
                for (int p : sorted) {
                    port = p;
                    if (!inputs.contains(port)) continue;                           // skip ports that were not used for reading

                    final String s = ports.get(-port);
                    if (s != null) {
                        list.add(new SourceLine(s + " EQU" + HexStrings.PREFIXED_HEX_STRINGS[port]));
                    } else if (outputs.contains(port)) {
                        list.add(new SourceLine(String.format(format, port) + " EQU" + HexStrings.PREFIXED_HEX_STRINGS[port]));
                    } else {
                        list.add(new SourceLine(String.format(format, port) + " EQU" + HexStrings.PREFIXED_HEX_STRINGS[port]));
                    }
                }
            }
            list.add(SourceLine.EMPTY_LINE);
        }

        sb.addAll(offset, list);
    }

    private static int removePortEqus(List<SourceLine> sb) {
        int     s, end;
        SourceLine     line;

        s = Z80Disassembler.findBeginningOfDisassembly(sb);
        // Stops at whichever comes first: the port header comment, or the first line carrying an
        // address, which is disassembled code.
        for (end = s; end < sb.size(); end++) {
            line = sb.get(end);
            if (line == Z80Disassembler.SourceLine.PORTS_HEAD_COMMENT) {
                s = end;
                end++;
                line = sb.get(end);
                while (line.toString().contains(" EQU ")) {
                    end++;
                    line = sb.get(end);
                }
                // The input list is preceded by one blank line, so its title sits one past the
                // current position; stepping twice lands on its first EQU.
                if ("; Input Ports".equals(sb.get(end + 1).toString())) {
                    end++;
                    end++;
                    line = sb.get(end);
                    while (line.toString().contains(" EQU ")) {
                        end++;
                        line = sb.get(end);
                    }
                }
                // Includes the trailing blank line written after the block in the removed range.
                end++;
                sb.subList(s, end).clear();
                return s;
            } else if (line.getAddress() >= 0) {
                // No port block exists yet: walks back to the blank line before the first code
                // line, so the new ports are inserted just after it.
                for (; end > 0 && line != SourceLine.EMPTY_LINE; end--, line = sb.get(end));
                return end + 1;
            }
        }
        return -1;
    }

    private static void rewritePortEqus(List<SourceLine> sb, Map<String> ports, HashMap<IntHashSet> portReads, String format) {
        int     offset;

        offset = removePortEqus(sb);
        writePortEqus(sb, offset, ports, portReads, format);
    }

    @Override
    public String toString() {
        return "RGBDS";
    }
}
