/*
 * Declares what a listing syntax must provide. The write and update methods append header, RAM,
 * port, bank-start and section lines to a list of source lines. The query methods tell the listing
 * writer how this syntax spells child labels, data prefixes, byte selectors, the current address
 * and binary includes, and which forms it requires or supports.
 */
package disassembler.dialects;

import disassembler.Section;
import disassembler.SectionProvider;
import disassembler.Symbols.Symbol;
import disassembler.Z80Disassembler.SourceLine;

import java.util.List;

import util.map.HashIntMap;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

public interface AssemblerDialect {

    void writeHeader(List<SourceLine> sb, int[] crc32PerBank, boolean writeCRC32values);

    /**
     * The sections argument can be null, because disassembleGB passes null together with an empty
     * symbol map and access sets keyed by address offset.
     */
    void writeRAMdefinitions(List<SourceLine> sb, Map<List<Symbol>> symbols, SectionProvider sections, HashMap<IntHashSet> ramReads, HashMap<IntHashSet> sramReads, HashIntMap ramAccessSizes, HashIntMap sramAccessSizes, String format, String sramFormat);

    void updateRAMdefinitions(List<SourceLine> sb, Map<List<Symbol>> symbols, SectionProvider sections, HashMap<IntHashSet> ramReads, HashMap<IntHashSet> sramReads, HashIntMap ramAccessSizes, HashIntMap sramAccessSizes, String format, String sramFormat);

    void writePortDefinitions(List<SourceLine> sb, Map<String> ports, HashMap<IntHashSet> portReads, String format);

    void updatePortDefinitions(List<SourceLine> sb, Map<String> ports, HashMap<IntHashSet> portReads, String format);

    void writeStartOfBank(List<SourceLine> sb, int bank, int startAddress);

    void writeSection(List<SourceLine> sb, Section section);

    char getChildLabelChar();

    String getDataPrefix(int arraySize);

    String getHighByte(String expression);

    String getLowByte(String expression);

    String getCurrentAddressSymbol();

    boolean requiresDataCommas();

    boolean requiresSquareBrackets();

    boolean requiresAbsoluteAddressesForRelativeBranches();

    boolean supportsAnonymousLabels();

    String getIncBinLine(String filename);
}
