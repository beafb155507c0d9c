/*
 * Static tables are filled at class load: TEMPLATES holds the text for each opcode with operand
 * placeholders, FLAGS its branch kind, and ARG_SIZES the byte count derived from the placeholders.
 * disassemble reads the opcode byte and handles the CB prefix separately. Opcodes without a
 * template become a one-byte db marked INVALID. For the rest it reads the argument low byte first
 * and replaces the placeholder with formatted hex. read yields 0 at indexes past the end of
 * memory, so decoding at the end of the array still finishes.
 */
package disassembler;

import assembler.Z80Instruction;

/**
 * Decodes one LR35902 instruction into a Z80Instruction whose text is in RGBDS syntax. CB opcodes
 * are returned as 0xCBxx. The target of a relative jump is shown as an address in the given
 * memory, i.e. the index of the instruction plus its size and offset.
 */
public class LR35902Disassembler {

    /**
     * Ordered by the 3-bit register field of the opcode; index 6 is the memory operand [hl].
     */
    private static final String[] R = {"b", "c", "d", "e", "h", "l", "[hl]", "a"};
    private static final String[] RR = {"bc", "de", "hl", "sp"};
    private static final String[] CC = {"nz", "z", "nc", "c"};
    private static final String[] ALU = {"add", "adc", "sub", "sbc", "and", "xor", "or", "cp"};
    private static final String[] SHIFTS = {"rlc", "rrc", "rl", "rr", "sla", "sra", "swap", "srl"};

    /** Operand placeholders: n8, n16, e8 (relative target), a8 ($FF00 page), s8 (signed). */
    private static final String[] TEMPLATES = new String[0x100];
    private static final int[] FLAGS = new int[0x100];
    private static final int[] ARG_SIZES = new int[0x100];

    static {
        final String[] misc = {"rlca", "rrca", "rla", "rra", "daa", "cpl", "scf", "ccf"};
        // i is the field in bits 3-5: i = 7 gives 0x04 | 0x38 = 0x3C, "inc a".
        for (int i = 0; i < 8; i++) {
            TEMPLATES[0x04 | i << 3] = "inc " + R[i];
            TEMPLATES[0x05 | i << 3] = "dec " + R[i];
            TEMPLATES[0x06 | i << 3] = "ld " + R[i] + ", n8";
            TEMPLATES[0x07 | i << 3] = misc[i];
            TEMPLATES[0xC6 | i << 3] = ALU[i] + " a, n8";
            // The restart target is i << 3, so i = 7 gives "rst $38".
            TEMPLATES[0xC7 | i << 3] = String.format("rst $%02X", i << 3);
            FLAGS[0xC7 | i << 3] = Z80Instruction.CALL;
            // Fills the 0x40-0x7F load grid and the 0x80-0xBF ALU grid; 0x76 gets "ld [hl], [hl]"
            // here and is replaced by halt just below.
            for (int j = 0; j < 8; j++) {
                TEMPLATES[0x40 | i << 3 | j] = "ld " + R[i] + ", " + R[j];
                TEMPLATES[0x80 | i << 3 | j] = ALU[i] + " a, " + R[j];
            }
        }
        TEMPLATES[0x76] = "halt";
        // Pair operations take the pair from bits 4-5, conditions from bits 3-4; push and pop use
        // af where the others use sp.
        for (int i = 0; i < 4; i++) {
            final String pair = i == 3 ? "af" : RR[i];
            TEMPLATES[0x01 | i << 4] = "ld " + RR[i] + ", n16";
            TEMPLATES[0x03 | i << 4] = "inc " + RR[i];
            TEMPLATES[0x09 | i << 4] = "add hl, " + RR[i];
            TEMPLATES[0x0B | i << 4] = "dec " + RR[i];
            TEMPLATES[0xC1 | i << 4] = "pop " + pair;
            TEMPLATES[0xC5 | i << 4] = "push " + pair;
            // e.g. i = 1 gives 0x28, "jr z, e8".
            TEMPLATES[0x20 | i << 3] = "jr " + CC[i] + ", e8";
            TEMPLATES[0xC0 | i << 3] = "ret " + CC[i];
            TEMPLATES[0xC2 | i << 3] = "jp " + CC[i] + ", n16";
            TEMPLATES[0xC4 | i << 3] = "call " + CC[i] + ", n16";
            FLAGS[0x20 | i << 3] = FLAGS[0xC2 | i << 3] = Z80Instruction.JUMP;
            FLAGS[0xC0 | i << 3] = Z80Instruction.RET;
            FLAGS[0xC4 | i << 3] = Z80Instruction.CALL;
        }
        // Pairs of hex opcode text and template, read two at a time with radix 16.
        final String[] single = {
            "00", "nop", "02", "ld [bc], a", "12", "ld [de], a", "22", "ld [hl+], a", "32", "ld [hl-], a",
            "0A", "ld a, [bc]", "1A", "ld a, [de]", "2A", "ld a, [hl+]", "3A", "ld a, [hl-]",
            "08", "ld [n16], sp", "10", "stop", "18", "jr e8", "C3", "jp n16", "C9", "ret", "CD", "call n16",
            "D9", "reti", "E0", "ldh [a8], a", "E2", "ldh [c], a", "E8", "add sp, s8", "E9", "jp hl",
            "EA", "ld [n16], a", "F0", "ldh a, [a8]", "F2", "ldh a, [c]", "F3", "di", "F8", "ld hl, sp+s8",
            "F9", "ld sp, hl", "FA", "ld a, [n16]", "FB", "ei"};
        for (int i = 0; i < single.length; i += 2) {
            TEMPLATES[Integer.parseInt(single[i], 16)] = single[i + 1];
        }
        FLAGS[0x18] = FLAGS[0xC3] = FLAGS[0xE9] = Z80Instruction.JUMP;
        FLAGS[0xCD] = Z80Instruction.CALL;
        FLAGS[0xC9] = FLAGS[0xD9] = Z80Instruction.RET;
        for (int i = 0; i < 0x100; i++) {
            if (TEMPLATES[i] != null) {
                // n16 means 2 bytes, and any of n8, e8, s8 or a8 means 1 byte.
                ARG_SIZES[i] = TEMPLATES[i].contains("n16") ? 2 : TEMPLATES[i].matches(".*[nesa]8.*") ? 1 : 0;
            }
        }
    }

    public static Z80Instruction disassemble(int[] memory, int address) {
        final int opCode = read(memory, address);
        if (opCode == 0xCB) {
            final int cb = read(memory, address + 1);
            // Below 0x40 bits 3-5 pick the shift; above, the top two bits minus 1 pick bit/res/set
            // and bits 3-5 give the bit number. 0x7C gives "bit 7, h".
            final String text = cb < 0x40 ? SHIFTS[cb >> 3] + " " + R[cb & 7]
                    : new String[] {"bit", "res", "set"}[(cb >> 6) - 1] + " " + (cb >> 3 & 7) + ", " + R[cb & 7];
            // The opcode is reported as 0xCB00 | cb and takes two bytes, with no flags.
            return new Z80Instruction(0, 0xCB00 | cb, false, 0, 0, 0, 2, text, 0);
        }
        final String template = TEMPLATES[opCode];
        if (template == null) {
            return new Z80Instruction(0, opCode, false, 0, 0, 0, 1, String.format("db $%02X", opCode), Z80Instruction.INVALID);
        }
        final int argSize = ARG_SIZES[opCode];
        // Two-byte arguments are read low byte first.
        final int arg = argSize == 2 ? read(memory, address + 1) | read(memory, address + 2) << 8
                : argSize == 1 ? read(memory, address + 1) : 0;
        // stop takes two bytes although its text has no operand.
        final int size = opCode == 0x10 ? 2 : 1 + argSize;
        String text = template;
        if (argSize > 0) {
            // end is just past the placeholder: after "n16", or after the first '8' for one-byte
            // placeholders. start is then the index of the placeholder's letter.
            final int end = argSize == 2 ? template.indexOf("n16") + 3 : template.indexOf('8') + 1;
            int start = end - argSize - 1;
            final String value;
            switch (template.charAt(start)) {
            case 'e':
                // The target is address + size + signed offset, kept to 16 bits: a jr at 0x0100
                // with 0xFE (-2) targets 0x0100 + 2 - 2, i.e. "$0100".
                value = String.format("$%04X", address + size + (byte) arg & 0xFFFF);
                break;
            case 'a':
                // The operand is an offset into the page starting at $FF00, e.g. 0x44 shows as
                // "$FF44".
                value = String.format("$FF%02X", arg);
                break;
            case 's':
                // Signed: 0xF0 is -16 and shows as "-$10", so "add sp, s8" reads "add sp, -$10".
                value = String.format((byte) arg < 0 ? "-$%02X" : "$%02X", Math.abs((byte) arg));
                // sp+s8 with a negative offset reads sp-$xx
                if ((byte) arg < 0 && template.charAt(start - 1) == '+') {
                    // Starting one character earlier drops the '+', giving "ld hl, sp-$10".
                    start--;
                }
                break;
            default:
                value = String.format(argSize == 2 ? "$%04X" : "$%02X", arg);
            }
            text = template.substring(0, start) + value + template.substring(end);
        }
        return new Z80Instruction(0, opCode, false, 0, arg, argSize, size, text, FLAGS[opCode]);
    }

    private static int read(int[] memory, int address) {
        // Indexes past the end read as 0, and the mask keeps each value within 0-255.
        return address < memory.length ? memory[address] & 0xFF : 0;
    }
}
