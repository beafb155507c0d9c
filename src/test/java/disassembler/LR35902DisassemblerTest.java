/*
 * Decodes a table of Game Boy instructions one by one and compares opcode, size, argument, flow
 * flags and text against each expected row.
 */
package disassembler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import assembler.Z80Instruction;

import org.junit.jupiter.api.Test;

public class LR35902DisassemblerTest {

    /** Bytes at $0150; opcode, size, argument, flags (J jump, C call, R ret, X invalid), text. */
    private static final String[][] TABLE = {
        {"00", "0", "1", "0", "", "nop"},
        {"21 34 12", "21", "3", "1234", "", "ld hl, $1234"},
        {"3E 12", "3E", "2", "12", "", "ld a, $12"},
        {"E0 44", "E0", "2", "44", "", "ldh [$FF44], a"},
        {"F8 FE", "F8", "2", "FE", "", "ld hl, sp-$02"},
        {"10 00", "10", "2", "0", "", "stop"},
        {"18 FE", "18", "2", "FE", "J", "jr $0150"},
        {"CD 00 40", "CD", "3", "4000", "C", "call $4000"},
        {"C9", "C9", "1", "0", "R", "ret"},
        {"CB 37", "CB37", "2", "0", "", "swap a"},
        {"CB 7E", "CB7E", "2", "0", "", "bit 7, [hl]"},
        {"D3", "D3", "1", "0", "X", "db $D3"},
    };

    @Test
    public void decodesBaseAndCBOpcodes() {
        for (final String[] row : TABLE) {
            // Fresh zeroed memory for each row keeps bytes from a longer earlier row out of the
            // next decode.
            final int[] memory = new int[0x200];
            final String[] bytes = row[0].split(" ");
            for (int i = 0; i < bytes.length; i++) {
                memory[0x150 + i] = Integer.parseInt(bytes[i], 16);
            }
            final Z80Instruction ins = LR35902Disassembler.disassemble(memory, 0x150);
            // Flags are joined in the table's order, J C R X, so the expected string can match
            // exactly.
            final String flags = (ins.isJump() ? "J" : "") + (ins.isCall() ? "C" : "") + (ins.isRet() ? "R" : "")
                    + (ins.isValid() ? "" : "X");
            // Rows are compared as one joined string with the raw bytes as the message; for
            // example 18 FE branches from $0152 back by 2 to $0150, and a CB prefix shows in the
            // opcode as CB37.
            assertEquals(String.join("|", row[1], row[2], row[3], row[4], row[5]), String.join("|",
                    Integer.toHexString(ins.getOpCode()).toUpperCase(), "" + ins.getSize(),
                    Integer.toHexString(ins.getArg()).toUpperCase(), flags, ins.toString()), row[0]);
        }
    }
}
