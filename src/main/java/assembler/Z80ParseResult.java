/*
 * Declares what a parse yields: its sections, the exceptions it collected, and its ROM bank map
 * and memory map.
 */
package assembler;

import java.util.List;

public interface Z80ParseResult {
    List<Section> getSections();

    List<Exception> getExceptions();

    ROMBankMap getROMBankMap();

    MemoryMap getMemoryMap();
}
