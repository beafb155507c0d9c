/*
 * Immutable record of a section's name, type, start address and size; toString prints the
 * directive with the address in upper-case hex, e.g. WRAM0 at 0xC000 gives WRAM0[$C000], while
 * size is only returned.
 */
package disassembler;

/**
 * A named section of a given type, e.g. SECTION "vars", WRAM0[$C000].
 */
public class Section {

    private final String name;
    private final String type;
    private final int address;
    private final int size;

    public Section(String name, String type, int address, int size) {
        this.name = name;
        this.type = type;
        this.address = address;
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    @Override
    public String toString() {
        return "SECTION \"" + name + "\", " + type + "[$" + Integer.toHexString(address).toUpperCase() + "]";
    }
}
