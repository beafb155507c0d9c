/*
 * Splits one line of assembly into tokens. parse(String) trims the line and asks the subclass for
 * the opcode, then the protected parse reads the first operand and each later one after a comma.
 * Subclasses pass regex alternatives to the constructor and implement the four parse hooks, which
 * return null when nothing matches at the start of the text. Each token is added to one shared
 * list, and its source length, taken from text(), tells consumeToken how far to advance. The
 * opcode is stored first, so the list size shows which operand comes next.
 */
package assembler.parsers;

import assembler.parsers.tokens.ConstantToken;
import assembler.parsers.tokens.IndirectConstantToken;
import assembler.parsers.tokens.IndirectRegisterPair;
import assembler.parsers.tokens.Token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Parses a line of assembly into tokens: the opcode first, then its operands. Subclasses name
 * the opcodes, registers, register pairs and conditions of their CPU.
 */
public abstract class Z80Parser {
    public enum OpCode implements Token {
        ADC, ADD, AND, BIT, CALL, CCF, CPL, CP, DAA, DEC, DI, EI, HALT, INC, JP, JR, LD, NOP, OR,
        POP, PUSH, RES, RET, RLA, RLCA, RLC, RL, RRA, RRCA, RRC, RR, RST, SBC, SCF, SET, SLA, SRA,
        SRL, SUB, XOR
    }

    public enum Register implements Token {
        A, B, C, D, E, H, L
    }

    public enum RegisterPair implements Token {
        AF, BC, DE, HL, SP
    }

    public enum Condition implements Token {
        C, NC, NZ, Z
    }

    // 8-bit arithmetic on A, written with or without the leading "a,"
    private static final EnumSet<OpCode> IMPLIED_A = EnumSet.of(OpCode.SUB, OpCode.AND, OpCode.XOR,
            OpCode.OR, OpCode.CP);

    /**
     * Opcodes whose first operand may be a condition; parseOperand tries a condition only when
     * args holds just the opcode.
     */
    private static final EnumSet<OpCode> CONDITIONAL = EnumSet.of(OpCode.JP, OpCode.JR, OpCode.CALL,
            OpCode.RET);

    protected final Pattern opCodePattern;
    protected final Pattern registerPattern;
    protected final Pattern registerPairPattern;
    protected final Pattern conditionPattern;

    /** Each pattern matches one of the alternatives, in their order, at the start of an operand. */
    protected Z80Parser(final String opCodeRegex, final String registerRegex,
            final String registerPairRegex, final String conditionRegex) {
        opCodePattern = compile(opCodeRegex);
        registerPattern = compile(registerRegex);
        registerPairPattern = compile(registerPairRegex);
        conditionPattern = compile(conditionRegex);
    }

    private static Pattern compile(final String regex) {
        // Anchored at the start and followed by a word boundary, so a partial word never matches.
        // With "A|B|C|D|E|H|L" on "af", A matches but \b fails before 'f', so no register is found
        // and the pair pattern can match AF instead.
        return Pattern.compile("^(?:" + regex + ")\\b", Pattern.CASE_INSENSITIVE);
    }

    protected static String enumToRegEx(final Enum<?>[] values) {
        // Joins the constant names with "|", e.g. Register gives "A|B|C|D|E|H|L", ready for the
        // constructor.
        return Arrays.stream(values).map(Enum::name).collect(Collectors.joining("|"));
    }

    protected abstract Token parseOpCode(String line);

    protected abstract Token parseRegister(String line);

    protected abstract Token parseRegisterPair(String line);

    protected abstract Token parseCondition(String line);

    /** Parses one line, such as "ld a,(hl)"; the opcode is at index 0 of the result. */
    public Token[] parse(final String line) throws ParseException {
        final String text = line.trim();
        final Token opcode = parseOpCode(text);

        if (opcode == null)
            throw new ParseException("Unknown opcode: " + text);

        final List<Token> args = new ArrayList<Token>();
        // consumeToken puts the opcode at index 0 of args and returns the operand text that
        // remains, e.g. "a,(hl)" for "ld a,(hl)".
        return parse(opcode, consumeToken(opcode, args, text), args);
    }

    protected Token[] parse(final Token opcode, String line, final List<Token> args) throws ParseException {
        if (!line.isEmpty()) {
            // Drops an explicit leading "a," for these opcodes, e.g. "cp a, 5" leaves "5". A lone
            // "cp a" has no comma after the a, so A stays as the operand. substring(1) assumes the
            // register text is one character.
            if (IMPLIED_A.contains(opcode) && parseRegister(line) == Register.A
                    && line.substring(1).trim().startsWith(","))
                line = parseComma(line.substring(1));

            line = parseOperand(opcode, line, args);

            // Every operand after the first must follow a comma; parseComma throws when the comma
            // is missing or nothing follows it.
            while (!line.isEmpty())
                line = parseOperand(opcode, parseComma(line), args);
        }

        // The array includes the opcode at index 0, followed by the operands in source order.
        return args.toArray(new Token[args.size()]);
    }

    // Adds the operand at the start of line to args and returns the text after it.
    private String parseOperand(final Token opcode, String line, final List<Token> args) throws ParseException {
        // Inside parentheses a register pair wins only when ")" follows it directly: "(hl)"
        // becomes an IndirectRegisterPair, while "(hl+1)" matches HL, has "+1)" left and so falls
        // through to an IndirectConstantToken "hl+1".
        if (line.charAt(0) == '(') {
            line = line.substring(1).trim();

            final Token pair = parseRegisterPair(line);

            if (pair != null && line.substring(text(pair).length()).trim().startsWith(")"))
                return consumeToken(new IndirectRegisterPair(pair), args, line).substring(1).trim();

            // Ends at the first ')', so text with nested parentheses is cut at the inner one.
            final int end = line.indexOf(')');

            if (end < 0)
                throw new ParseException(") expected: " + line);

            args.add(new IndirectConstantToken(line.substring(0, end).trim()));
            return line.substring(end + 1).trim();
        }

        // Tried in this order: condition (only for the first operand of a CONDITIONAL opcode),
        // then register pair, then register, then constant. So "jp c, 1234" reads C as a condition
        // and "ld c, 5" reads it as a register.
        Token token = args.size() == 1 && CONDITIONAL.contains(opcode) ? parseCondition(line) : null;

        if (token == null)
            token = parseRegisterPair(line);

        if (token == null)
            token = parseRegister(line);

        if (token == null) {
            final int comma = line.indexOf(',');
            // A constant runs to the next comma or to the end of the line, with spaces trimmed.
            token = new ConstantToken((comma < 0 ? line : line.substring(0, comma)).trim());

            // Happens when the operand starts with a comma, e.g. "ld , 5" gives an empty constant.
            if (text(token).isEmpty())
                throw new ParseException("Operand is missing: " + line);
        }

        return consumeToken(token, args, line);
    }

    /**
     * Returns a register only when it covers the whole trimmed text: "a" gives A, but in "a+1" the
     * match is 1 character of 3, so the result is a ConstantToken "a+1".
     */
    protected Token parseRegisterOrConstant(final String text) {
        final String operand = text.trim();
        final Token register = parseRegister(operand);

        if (register != null && text(register).length() == operand.length())
            return register;

        return new ConstantToken(operand);
    }

    /** Adds token to args and returns the rest of line after the token's text. */
    protected String consumeToken(final Token token, final List<Token> args, final String line) {
        args.add(token);
        // The length of text(token) is taken as the amount of line the token used, so the token's
        // text must sit at the start of line.
        return line.substring(text(token).length()).trim();
    }

    /** Returns the operand after the comma that line starts with. */
    protected String parseComma(final String line) throws ParseException {
        final String text = line.trim();

        if (!text.startsWith(","))
            throw new ParseException("Comma is missing: " + text);

        final String rest = text.substring(1).trim();

        if (rest.isEmpty())
            throw new ParseException("Operand is missing after the comma.");

        return rest;
    }

    /**
     * The source text of a token: a constant's own text, the inner pair for an indirect pair (its
     * parentheses are consumed by the caller), and otherwise toString, which is the constant name
     * for the enums.
     */
    private static String text(final Token token) {
        if (token instanceof ConstantToken)
            return ((ConstantToken) token).getConstant();

        if (token instanceof IndirectRegisterPair)
            return text(((IndirectRegisterPair) token).getRegisterPair());

        return token.toString();
    }
}
