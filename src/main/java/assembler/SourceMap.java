package assembler;

import java.io.File;

public interface SourceMap {
    /**
     * Zero-based line for a ROM address, or -1.
     */
    int getLineNumberROM(int address);

    /**
     * The file holding the source line of a ROM address.
     */
    File getFileROM(int address);

    /**
     * ROM address of a zero-based line, or -1.
     */
    int getAddressROM(File file, int lineNumber);
}
