/*
 * Declares one assembled source line: its address, size, file and line, its bytes and decoded
 * instruction, and comparisons of its leading bytes.
 */
package assembler;

import java.io.File;

public interface Z80SourceLine {
    int getAddress();

    int getSize();

    int getLineNumber();

    File getFile();

    Z80Instruction getInstruction();

    int getFirstByte();

    int getPrefixLength();

    int[] getBytes();

    boolean startsWith(int[] bytes, int offset);

    boolean matchesPrefix(Z80SourceLine other);
}
