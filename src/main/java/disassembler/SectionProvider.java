package disassembler;

/**
 * A null result means no section starts at that offset.
 */
public interface SectionProvider {
    /**
     * The section starting at a zero-based RAM offset, or null.
     */
    Section getRamSection(int address);
}
