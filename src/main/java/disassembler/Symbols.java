/*
 * Holds symbol records and picks out those in the RAM range. Symbol is an immutable label, bank,
 * address and comment. Both static helpers take a map from address to the list of symbols at that
 * address: one collects the qualifying addresses in a bitset, the other looks up the list at a
 * single address.
 */
package disassembler;

import java.util.BitSet;
import java.util.Collections;
import java.util.List;

import util.map.Map;

/**
 * Symbols are kept by address; RAM symbols are those from 0xC000 up.
 */
public class Symbols {

    public static class Symbol {
        private final String label;
        private final int bank;
        private final int address;
        private final String comment;

        public Symbol(String label, int bank, int address, String comment) {
            this.label = label;
            this.bank = bank;
            this.address = address;
            this.comment = comment;
        }

        public String getLabel() {
            return label;
        }

        public int getBank() {
            return bank;
        }

        public int getAddress() {
            return address;
        }

        public String getComment() {
            return comment;
        }
    }

    public static BitSet getRamSymbolKeys(Map<List<Symbol>> symbols) {
        BitSet keys = new BitSet();
        for (Map.Entry<List<Symbol>> e : symbols.entrySet()) {
            // Only keys 0xC000 to 0xFFFF are set, so a key such as 0x1C000 is left out.
            if (e.getKey() >= 0xC000 && e.getKey() < 0x10000) {
                keys.set(e.getKey());
            }
        }
        return keys;
    }

    public static List<Symbol> findRamSymbols(int address, Map<List<Symbol>> symbols) {
        // Below 0xC000 the map is never consulted; a low address or a missing entry yields an
        // immutable empty list instead of null, so callers can iterate directly.
        List<Symbol> found = address >= 0xC000 ? symbols.get(address) : null;
        return found != null ? found : Collections.emptyList();
    }
}
