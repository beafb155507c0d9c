/*
 * Immutable record of one decoded instruction: its bytes split into prefix, opcode, displacement
 * and argument, its size, the text that toString returns and a bit set of flags. The branch tests
 * and isValid read single bits of that flag set, and hasArg is derived from the argument size. The
 * disassembler creates these, and callers read them through the getters.
 */
package assembler;

/**
 * One decoded instruction: prefix (0 for none), opcode (high byte first when 0x100 or more),
 * optional displacement, argument of argSize bytes (low byte first), total size in bytes.
 */
public class Z80Instruction {
    /**
     * Single-bit values that are ORed into the flags constructor argument and tested one at a time
     * below.
     */
    public static final int JUMP = 1;
    public static final int CALL = 2;
    public static final int RET = 4;
    public static final int INVALID = 8;

    private final int prefix;
    private final int opCode;
    private final boolean hasDisplacement;
    private final int displacementValue;
    private final int arg;
    private final int argSize;
    private final int size;
    private final String text;
    private final int flags;

    public Z80Instruction(int prefix, int opCode, boolean hasDisplacement, int displacementValue, int arg, int argSize, int size, String text, int flags) {
        this.prefix = prefix;
        this.opCode = opCode;
        this.hasDisplacement = hasDisplacement;
        this.displacementValue = displacementValue;
        this.arg = arg;
        this.argSize = argSize;
        this.size = size;
        this.text = text;
        this.flags = flags;
    }

    public int getPrefix() {
        return prefix;
    }

    public int getOpCode() {
        return opCode;
    }

    public boolean hasDisplacement() {
        return hasDisplacement;
    }

    public int getDisplacement() {
        return displacementValue;
    }

    /**
     * Depends on argSize, not on arg, so an argument whose value is 0 still counts when its size
     * is 1 or 2.
     */
    public boolean hasArg() {
        return argSize > 0;
    }

    public int getArg() {
        return arg;
    }

    public int getArgSize() {
        return argSize;
    }

    public int getSize() {
        return size;
    }

    /**
     * True unless the INVALID bit is set, whatever the other bits hold.
     */
    public boolean isValid() {
        return (flags & INVALID) == 0;
    }

    public boolean isJump() {
        return (flags & JUMP) != 0;
    }

    public boolean isCall() {
        return (flags & CALL) != 0;
    }

    public boolean isRet() {
        return (flags & RET) != 0;
    }

    @Override
    public String toString() {
        return text;
    }
}
