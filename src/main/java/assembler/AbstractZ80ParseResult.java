/*
 * Default parse result with empty section and exception lists and null bank and memory maps, for
 * subclasses to override.
 */
package assembler;

import java.util.Collections;
import java.util.List;

public abstract class AbstractZ80ParseResult implements Z80ParseResult {
    @Override
    public List<Section> getSections() {
        return Collections.emptyList();
    }

    @Override
    public List<Exception> getExceptions() {
        return Collections.emptyList();
    }

    @Override
    public ROMBankMap getROMBankMap() {
        return null;
    }

    @Override
    public MemoryMap getMemoryMap() {
        return null;
    }
}
