/*
 * Holds one assembled source line: its address, size, place in a file, and either a decoded
 * instruction or a byte pattern. getBytes emits the line's bytes, startsWith tests the pattern
 * against a byte array at an offset, and matchesPrefix compares the patterns of two lines. All
 * fields are final and set once in the constructor.
 */
package assembler;

import java.io.File;

public abstract class AbstractZ80SourceLine implements Z80SourceLine {
    private final int address;
    private final int size;
    private final int lineNumber;
    private final File file;
    private final String line;
    private final Z80Instruction instruction;
    /**
     * A byte pattern in which negative entries are wildcards that match any byte.
     */
    private final int[] bytePrefix;

    /**
     * Shared empty pattern, used when null is passed, so pattern reads never see null.
     */
    private static final int[] NO_BYTE_PREFIX = {};

    protected AbstractZ80SourceLine(int address, int size, int lineNumber, File file, CharSequence line, Z80Instruction instruction, int[] bytePrefix) {
        // Size is checked only when the address is non-negative, so a line with a negative address
        // may keep a negative size.
        if (address >= 0 && size < 0) {
            throw new IllegalArgumentException("size must be positive but was " + size + " for line " + line);
        }

        this.address = address;
        this.size = size;
        this.lineNumber = lineNumber;
        this.file = file;
        this.line = line != null ? line.toString() : null;
        this.instruction = instruction;
        this.bytePrefix = bytePrefix != null ? bytePrefix : NO_BYTE_PREFIX;
    }

    /**
     * An opcode of 0x100 or more is split high byte first, e.g. 0xCB07 gives {0xCB, 0x07}. After a
     * prefix the displacement sits between the two, as a wildcard: 0xDD, 0xCB06 gives
     * {0xDD, 0xCB, -1, 0x06}.
     */
    protected static int[] getBytePrefixForInstruction(Z80Instruction instruction) {
        if (instruction.getPrefix() > 0 && instruction.getOpCode() >= 0x100) {
            return new int[]{instruction.getPrefix(), instruction.getOpCode() >> 8, -1, instruction.getOpCode() & 0xFF};
        } else if (instruction.getPrefix() > 0) {
            return new int[]{instruction.getPrefix(), instruction.getOpCode()};
        } else if (instruction.getOpCode() >= 0x100) {
            return new int[]{instruction.getOpCode() >> 8, instruction.getOpCode() & 0xFF};
        } else {
            return new int[]{instruction.getOpCode()};
        }
    }

    protected String getLine() {
        return this.line;
    }

    protected int[] getBytePrefix() {
        return this.bytePrefix;
    }

    @Override
    public int getAddress() {
        return this.address;
    }

    @Override
    public int getSize() {
        return this.size;
    }
    @Override
    public int getLineNumber() {
        return this.lineNumber;
    }

    @Override
    public File getFile() {
        return this.file;
    }

    @Override
    public Z80Instruction getInstruction() {
        return this.instruction;
    }

    @Override
    public int getFirstByte() {
        // Returns -1 when the pattern is empty.
        return (this.bytePrefix.length>0) ? this.bytePrefix[0] : -1;
    }

    @Override
    public int getPrefixLength() {
        return this.bytePrefix.length;
    }

    @Override
    public int[] getBytes() {
        if (this.instruction != null) {
            // The array length comes from the instruction's own size, which must cover the prefix,
            // opcode, displacement and argument bytes, or the writes below run past the end.
            int[] instrBytes = new int[this.instruction.getSize()];
            int index = 0;
            int i = this.instruction.getPrefix();
            if (i > 0) {
                instrBytes[index++] = i;
            }
            i = this.instruction.getOpCode();
            if (i >= 0x100) {
                instrBytes[index++] = i >> 8;
                // With a two-byte opcode the displacement goes between its bytes: prefix 0xDD,
                // opcode 0xCB06 and displacement 5 give DD CB 05 06.
                if (this.instruction.hasDisplacement()) {
                    instrBytes[index++] = (this.instruction.getDisplacement() & 0xFF);
                }
            }
            instrBytes[index++] = i & 0xFF;
            if (i < 0x100 && this.instruction.hasDisplacement()) {
                instrBytes[index++] = (this.instruction.getDisplacement() & 0xFF);
            }
            if (this.instruction.hasArg()) {
                i = this.instruction.getArg();
                // The argument is written low byte first: 0x1234 with size 2 gives 34 12.
                for (int size = this.instruction.getArgSize() - 1; size >= 0; --size) {
                    instrBytes[index++] = i & 0xFF;
                    i >>= 8;
                }
            }
            return instrBytes;
        } else {
            // Without an instruction, the stored pattern array itself is returned.
            return this.bytePrefix;
        }
    }

    @Override
    public boolean startsWith(int[] bytes, int offset) {
        // The line's whole size must fit in the array from the offset, even though only the
        // pattern's length is compared below.
        if (offset >= 0 && (offset + this.getSize()) <= bytes.length) {
            // A single non-negative byte with no instruction acts as a fill: every one of size
            // bytes must equal it, so {0x00} with size 3 matches only 00 00 00.
            if (this.instruction == null && this.bytePrefix.length == 1 && this.bytePrefix[0] >= 0) {
                for (int i = 0; i < this.getSize(); ++i) {
                    if (bytes[offset + i] != this.bytePrefix[0]) {
                        return false;
                    }
                }
                return true;
            }
            for (int i = 0; i < bytePrefix.length; ++i) {
                if (this.bytePrefix[i] >= 0 && bytes[offset + i] != this.bytePrefix[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean matchesPrefix(Z80SourceLine other) {
        if (!(other instanceof AbstractZ80SourceLine)) {
            // For other implementations, the comparison is handed to the other line with the
            // arguments swapped.
            return other.matchesPrefix(this);
        }

        AbstractZ80SourceLine that = (AbstractZ80SourceLine) other;
        // Only the shared leading entries are compared, so {0xDD} matches {0xDD, 0xCB}.
        int commonLength = Math.min(this.bytePrefix.length, that.bytePrefix.length);
        for (int i = 0; i < commonLength; ++i) {
            if (this.bytePrefix[i] != that.bytePrefix[i]) {
                return false;
            }
        }
        // If either pattern is empty, nothing is compared and the result is false.
        return commonLength != 0;
    }

    @Override
    public String toString() {
        return this.line;
    }
}
