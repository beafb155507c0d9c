/*
 * Checks how LR35902Parser turns a line of assembly into tokens: mnemonic, registers, numbers and
 * memory operands, ignoring case and surrounding spaces. Most cases compare the Arrays.toString of
 * the token array with the expected text through check; the LDH case also checks that the tokens
 * are the parser's own enum constants. Bracketed operands print with their parentheses, except in
 * forms where the mnemonic already implies the memory access, such as LDH, LDI and LDD.
 */
package assembler.parsers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class LR35902ParserTest {
    private final LR35902Parser parser = new LR35902Parser();

    // Pairs of the expected tokens and the line that gives them.
    private void check(final String... expectedAndLine) throws ParseException {
        // Steps by two, with element i the expected text and element i + 1 the line, so the
        // arguments must come in pairs.
        for (int i = 0; i < expectedAndLine.length; i += 2)
            assertEquals(expectedAndLine[i], Arrays.toString(parser.parse(expectedAndLine[i + 1])));
    }

    @Test
    void parsesLines() throws ParseException {
        check("[LD, A, B]", "ld a,b",
                "[LD, HL, $1234]", " LD HL, $1234 ",
                "[LD, ($C000), A]", "ld ($C000),a",
                "[JR, NZ, label]", "jr nz,label",
                "[JP, HL]", "jp hl",
                "[BIT, 3, A]", "bit 3,a",
                "[SWAP, (HL)]", "swap (hl)",
                "[STOP]", "stop",
                "[RETI]", "reti");
    }

    @Test
    void ldWithFF00PlusCBecomesLdh() throws ParseException {
        // All three spellings of the $FF00+C access, with or without spaces and in either case,
        // must give LDH with C and A as operands.
        for (final String line : new String[] {"ldh ($ff00+c),a", "ld ($FF00 + C),a", "ldh (c),a"}) {
            final Object[] tokens = parser.parse(line);
            assertSame(LR35902Parser.OpCode.LDH, tokens[0], line);
            assertSame(Z80Parser.Register.C, tokens[1], line);
            assertSame(Z80Parser.Register.A, tokens[2], line);
        }
        // Only $ff00 itself is folded; $ff01+c stays an ordinary LD with its operand text kept.
        check("[LDH, A, C]", "ld a,($ff00+c)",
                "[LDH, $ff80, A]", "ldh ($ff80),a",
                "[LD, A, ($ff01+c)]", "ld a,($ff01+c)");
    }

    @Test
    void hlIncrementAndDecrement() throws ParseException {
        // hl+ and hl- become the HLI and HLD registers, while ldi and ldd take plain HL without
        // parentheses.
        check("[LD, A, (HLI)]", "ld a,(hl+)",
                "[LD, (HLD), A]", "ld (hl-),a",
                "[LDI, A, HL]", "ldi a,(hl)",
                "[LDD, HL, A]", "ldd (hl),a",
                "[LD, A, (HL)]", "ld a,(hl)");
    }

    @Test
    void spOffsets() throws ParseException {
        // The SP offset becomes its own signed number token.
        check("[LD, HL, SP, 2]", "ld hl,sp+2",
                "[LD, HL, SP, -2]", "ld hl,sp-2",
                "[ADD, SP, -3]", "add sp,-3",
                "[LD, SP, HL]", "ld sp,hl");
    }

    @Test
    void eightBitAluTakesSubSyntax() throws ParseException {
        // For 8-bit ALU operations an explicit A destination is dropped and may be left out, as in
        // adc $10; the 16-bit add hl,bc keeps both operands.
        check("[ADD, B]", "add a,b",
                "[ADC, $10]", "adc $10",
                "[SBC, (HL)]", "sbc a,(hl)",
                "[SUB, A]", "sub a",
                "[ADD, HL, BC]", "add hl,bc");
    }

    @Test
    void badLinesThrow() {
        // Each line has a missing or extra operand, separator or parenthesis, an operand the
        // instruction does not take, or an unknown mnemonic; each must throw a ParseException with
        // a non-empty message.
        for (final String line : new String[] {"swap", "ld a,", "ld a b", "ldh ($ff00+c) a", "ld hl,sp",
                "swap a b", "ld a,b c", "ldi a,(de)", "ldh b,(c)", "foo a",
                "ldh ($ff80,a", "ldh a,($ff80", "ldh a,", "swap (hl", "ldi a,(hl"}) {
            final ParseException e = assertThrows(ParseException.class, () -> parser.parse(line), line);
            assertFalse(e.getMessage().isEmpty(), line);
        }
    }
}
