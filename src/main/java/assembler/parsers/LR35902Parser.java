/*
 * Extends the Z80 parser to read LR35902 assembly, reusing the Z80 parsing wherever the syntax
 * matches. The constructor hands Z80Parser patterns built from this class's enums. The parse
 * overrides match against those patterns and turn each match into a Z80 token, except for opcodes
 * and register-pair forms that only this CPU has, which stay as this class's constants. parse
 * handles those opcodes (LDH, LDI, LDD, SWAP, STOP, RETI) and the LR35902-only operand forms of
 * ADD, LD and JP itself, and passes everything else to Z80Parser.parse. Operands gather in the
 * args list through consumeToken and come back as an array.
 */
package assembler.parsers;

import assembler.parsers.tokens.ConstantToken;
import assembler.parsers.tokens.IndirectConstantToken;
import assembler.parsers.tokens.IndirectRegisterPair;
import assembler.parsers.tokens.Token;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class LR35902Parser extends Z80Parser {
    /**
     * parseOpCode matches these names, and toZ80 decides whether each one leaves the parser as
     * this enum or as a Z80 opcode; parse branches on that difference.
     */
    public enum OpCode implements Token {
        ADC,
        ADD,
        AND,
        BIT,
        CALL,
        CCF,
        CPL,
        CP,
        DAA,
        DEC,
        DI,
        EI,
        HALT,
        INC,
        JP,
        JR,
        LDD,
        LDI,
        LDH,
        LD,
        NOP,
        OR,
        POP,
        PUSH,
        RES,
        RETI,
        RET,
        RLA,
        RLCA,
        RLC,
        RL,
        RRA,
        RRCA,
        RRC,
        RR,
        RST,
        SBC,
        SCF,
        SET,
        SLA,
        SRA,
        SRL,
        STOP,
        SUB,
        SWAP,
        XOR;

        /**
         * The six opcodes that parse handles itself stay as this enum, and every other name is
         * looked up in Z80Parser.OpCode. For example, LD comes back as Z80Parser.OpCode.LD and is
         * later caught by the opcode == Z80Parser.OpCode.LD branch of parse.
         */
        public Token toZ80() {
            if (this == LDI || this == LDD || this == LDH || this == RETI
                    || this == STOP || this == SWAP)
                return this;
            return Z80Parser.OpCode.valueOf(toString());
        }
    }

    /**
     * These names only feed the register pattern; parseRegister returns Z80Parser.Register
     * constants, never these.
     */
    public enum LR35902Register implements Token {
        A, B, C, D, E, H, L
    }

    /**
     * HLI and HLD stand for the hl+ and hl- operand forms that parseRegisterPair detects.
     */
    public enum LR35902RegisterPair implements Token {
        AF, BC, DE, HLI, HLD, HL, SP;

        public Token toZ80() {
            // HLI and HLD stay as they are. For the other names, Enum.valueOf throws
            // IllegalArgumentException when Z80Parser.RegisterPair lacks the name, and the catch
            // then keeps this constant.
            try {
                if (this == HLI || this == HLD)
                    return this;
                return Z80Parser.RegisterPair.valueOf(toString());
            } catch (IllegalArgumentException e) {
                return this;
            }
        }
    }

    /**
     * Like LR35902Register, these only feed the pattern; parseCondition returns
     * Z80Parser.Condition constants.
     */
    public enum LR35902Condition implements Token {
        C, NC, NZ, Z
    }

    /**
     * Passes Z80Parser one regular expression per enum, built by enumToRegEx; the overrides below
     * match with the inherited patterns.
     */
    public LR35902Parser() {
        super(enumToRegEx(OpCode.values()), enumToRegEx(LR35902Register.values()),
                enumToRegEx(LR35902RegisterPair.values()),
                enumToRegEx(LR35902Condition.values()));
    }

    @Override
    protected Token parseOpCode(final String line) {
        // Takes the first match anywhere in the line and uppercases it to form the constant name,
        // so ldh and LDH are equal; returns null when nothing matches.
        final Matcher matcher = opCodePattern.matcher(line);

        if (matcher.find())
            return OpCode.valueOf(matcher.group().toUpperCase()).toZ80();

        return null;
    }

    @Override
    protected Token parseRegister(final String line) {
        final Matcher matcher = registerPattern.matcher(line);

        // The matched name is looked up in Z80Parser.Register, so parse compares results against
        // Register.A, Register.C and so on.
        if (matcher.find())
            return Register.valueOf(matcher.group().toUpperCase());

        return null;
    }

    @Override
    protected Token parseRegisterPair(final String line) {
        final Matcher matcher = registerPairPattern.matcher(line);

        if (matcher.find()) {
            final LR35902RegisterPair registerPair =
                    LR35902RegisterPair.valueOf(matcher.group().toUpperCase());

            // The sign is checked at index 2, just after an hl that starts the line. So hl+) gives
            // HLI and hl-) gives HLD, while hl) falls through to toZ80 and becomes
            // RegisterPair.HL.
            if (registerPair == LR35902RegisterPair.HL && line.length() >= 3) {
                if (line.charAt(2) == '+')
                    return LR35902RegisterPair.HLI;
                else if (line.charAt(2) == '-')
                    return LR35902RegisterPair.HLD;
            }

            return registerPair.toZ80();
        }

        return null;
    }

    @Override
    protected Token parseCondition(final String line) {
        final Matcher matcher = conditionPattern.matcher(line);

        if (matcher.find())
            return Condition.valueOf(matcher.group().toUpperCase());

        return null;
    }

    // Turns a constant of the form "$FF00+C" or a plain "C" into register C.
    private static Token parseFF00plusC(final Token input) {
        if (!(input instanceof ConstantToken))
            return input;

        final String line = ((ConstantToken) input).getConstant();

        final int length = line.length();
        int index = 0;
        final int hex;

        final int plus = line.indexOf('+');

        if (plus >= 0) {
            index = plus + 1;

            // Every character up to and including the space counts as a blank, here and in the
            // other skip loops.
            while (index < length && line.charAt(index) <= ' ')
                ++index;

            if (index < length) {
                final char c = line.charAt(index++);

                if (c == 'c' || c == 'C') {
                    while (index < length && line.charAt(index) <= ' ')
                        ++index;

                    // Only blanks follow the C, so the part before the '+' is checked next,
                    // starting again from index 0.
                    if (index == length) {
                        index = 0;

                        while (index < plus && line.charAt(index) <= ' ')
                            ++index;

                        if (index < plus && line.charAt(index++) == '$') {
                            hex = index;

                            while (index < plus && line.charAt(index) > ' ')
                                ++index;

                            // Text that is not valid hex, such as the empty substring from '$+C',
                            // is caught and leads to returning the input unchanged.
                            try {
                                if (Integer.parseInt(line.substring(hex, index), 16) == 0xFF00)
                                    return Register.C;

                            } catch (final NumberFormatException exc) { }
                        }
                    }
                }
            }
        } else {
            // Without a '+', the whole constant must be a lone c or C with only blanks around it,
            // e.g. ' c '.
            index = 0;

            while (index < length && line.charAt(index) <= ' ')
                ++index;

            if (index < length) {
                final char c = line.charAt(index++);

                if (c == 'c' || c == 'C') {
                    while (index < length && line.charAt(index) <= ' ')
                        ++index;

                    if (index== length)
                        return Register.C;
                }
            }
        }

        return input;
    }

    @Override
    protected Token[] parse(final Token opcode, String line, final List<Token> args) throws ParseException {
        // Only the six opcodes kept by toZ80 arrive as this enum through parseOpCode. Each case
        // consumes its operands into args and leaves the unparsed rest in line.
        if (opcode instanceof OpCode) {
            switch ((OpCode) opcode) {
            // Accepts ldh (n),a and ldh a,(n), where n is a constant or C.
            case LDH: {
                if (line.isEmpty())
                    throw new ParseException("Operand is missing.");

                if (line.indexOf(',') < 0)
                    throw new ParseException("Comma is missing: " + line);

                final Token arg1;

                if (line.charAt(0) == '(') {
                    line = line.substring(1).trim();

                    if (line.lastIndexOf(')') < 0)
                        throw new ParseException(") expected: " + line);

                    // Everything up to the last ')' becomes the operand, so a parenthesis inside
                    // the constant stays in it.
                    arg1 = parseRegisterOrConstant(line.substring(0, line.lastIndexOf(')')));

                    // Constants and register C pass; any other register in parentheses is an
                    // error. The text returned by consumeToken starts at the ')', which
                    // substring(1) drops. The constant just added becomes Register.C when it reads
                    // as $FF00+C or C, so ldh ($FF00+C),a and ldh (c),a both yield C.
                    if (!(arg1 instanceof Register) || arg1 == Register.C) {
                        line = consumeToken(arg1, args, line).substring(1);

                        args.set(args.size() - 1, parseFF00plusC(args.get(args.size() - 1)));
                    } else
                        throw new ParseException("Illegal token encountered: " + line);

                } else {
                    // An unparenthesized first operand must be A.
                    arg1 = parseRegister(line);
                    if (arg1 == Register.A)
                        line = consumeToken(arg1, args, line);
                    else
                        throw new ParseException("Illegal token encountered: " + line);
                }

                line = parseComma(line);

                // The pairing is fixed: A first needs a parenthesized source, and a parenthesized
                // destination needs A as source.
                if (arg1 == Register.A) {
                    if (line.charAt(0) == '(') {
                        line = line.substring(1).trim();

                        if (line.lastIndexOf(')') < 0)
                            throw new ParseException(") expected: " + line);

                        final Token arg2 = parseRegisterOrConstant(line.substring(0, line.lastIndexOf(')')));

                        if (!(arg2 instanceof Register) || arg2 == Register.C) {
                            line = consumeToken(arg2, args, line).substring(1);

                            args.set(args.size() - 1, parseFF00plusC(args.get(args.size() - 1)));
                        } else
                            throw new ParseException("Illegal token encountered: " + line);

                    } else
                        throw new ParseException("( expected: " + line);

                } else {
                    final Token arg2 = parseRegister(line);

                    if (arg2 == Register.A)
                        line = consumeToken(arg2, args, line);
                    else
                        throw new ParseException("Illegal token encountered: " + line);
                }
                } break;
            // Accepts ldi (hl),a and ldi a,(hl), and the same for ldd. Only plain hl passes the
            // RegisterPair.HL checks, because parseRegisterPair returns HLI or HLD for hl+ or hl-.
            case LDD:
            case LDI: {
                if (line.isEmpty())
                    throw new ParseException("Operand is missing.");

                final Token arg1;

                if (line.charAt(0) == '(') {
                    line = line.substring(1).trim();

                    if (line.indexOf(')') < 0)
                        throw new ParseException(") expected: " + line);

                    arg1 = parseRegisterPair(line);

                    if (arg1 == RegisterPair.HL)
                        line = consumeToken(arg1, args, line).substring(1);
                    else
                        throw new ParseException("Illegal token encountered: " + line);

                } else {
                    arg1 = parseRegister(line);
                    if (arg1 == Register.A)
                        line = consumeToken(arg1, args, line);
                    else
                        throw new ParseException("Illegal token encountered: " + line);
                }

                line = parseComma(line);

                // charAt(0) below would throw on an empty operand; parseComma already rejects one,
                // so this check is only a safeguard.
                if (line.isEmpty())
                    throw new ParseException("Second operand is missing.");

                if (arg1 == Register.A) {
                    if (line.charAt(0) == '(') {
                        line = line.substring(1).trim();

                        if (line.indexOf(')') < 0)
                            throw new ParseException(") expected: " + line);

                        final Token arg2 = parseRegisterPair(line);

                        if (arg2 == RegisterPair.HL)
                            line = consumeToken(arg2, args, line).substring(1);
                        else
                            throw new ParseException("Illegal token encountered: " + line);

                    } else
                        throw new ParseException("(hl) expected: " + line);

                } else {
                    final Token arg2 = parseRegister(line);

                    if (arg2 == Register.A)
                        line = consumeToken(arg2, args, line);
                    else
                        throw new ParseException("Illegal token encountered: " + line);
                }
                } break;
            // These take no operands, so any text after them fails the leftover check below.
            case STOP:
            case RETI:
                break;
            // Takes any plain register, or (hl) wrapped in IndirectRegisterPair so the operand
            // records the memory access.
            case SWAP:
                if (line.isEmpty())
                    throw new ParseException("Operand is missing.");

                if (line.charAt(0) == '(') {
                    line = line.substring(1).trim();

                    if (line.indexOf(')') < 0)
                        throw new ParseException(") expected: " + line);

                    final Token rp = parseRegisterPair(line);

                    if (rp == RegisterPair.HL)
                        line = consumeToken(new IndirectRegisterPair(rp), args, line).substring(1);
                    else
                        throw new ParseException("Illegal token encountered: " + line);
                } else {
                    final Token r = parseRegister(line);

                    if (r != null)
                        line = consumeToken(r, args, line);
                    else
                        throw new ParseException("Illegal token encountered: " + line);
                }
                break;
            // Reached only when some other OpCode constant is passed in directly.
            default:
                throw new ParseException("Unhandled opcode: " + opcode + " " + line);
            }

            // Any non-blank text left after the operands is an error, in every case above.
            if (!line.isEmpty() && !line.trim().isEmpty())
                throw new ParseException("Line didn't get consumed completely: " + line);

            return args.toArray(new Token[args.size()]);
        }
        else if (opcode == Z80Parser.OpCode.ADD && parseRegisterPair(line) == RegisterPair.SP) {
            line = parseComma(consumeToken(RegisterPair.SP, args, line));
            line = consumeToken(new ConstantToken(line), args, line);

            if (line.isEmpty() || line.trim().isEmpty())
                return args.toArray(new Token[args.size()]);

            throw new ParseException("Line didn't get consumed completely: " + line);
        } else if (opcode == Z80Parser.OpCode.LD) {
            // A register pair as the first LD operand covers ld hl,sp+n, ld sp,hl and ld rr,n, all
            // built here without Z80Parser.
            final Token arg1 = parseRegisterPair(line);

            if (arg1 != null) {
                line = parseComma(consumeToken(arg1, args, line));

                if (arg1 == RegisterPair.HL) {
                    final Token arg2 = parseRegisterPair(line);

                    if (arg2 == RegisterPair.SP) {
                        line = consumeToken(arg2, args, line);

                        // The '+' is dropped and a '-' stays in the constant text, so hl,sp+4
                        // stores '4' and hl,sp-4 stores '-4'. Any other character after sp is an
                        // error.
                        if (line.startsWith("+"))
                            line = line.substring(1).trim();
                        else if (!line.startsWith("-"))
                            throw new ParseException("Illegal character encountered: " + line);

                        args.add(new ConstantToken(line));
                        return args.toArray(new Token[args.size()]);
                    }
                } else if (arg1 == RegisterPair.SP) {
                    final Token arg2 = parseRegisterPair(line);

                    if (arg2 == RegisterPair.HL) {
                        line = consumeToken(arg2, args, line);
                        return args.toArray(new Token[args.size()]);
                    }
                }

                // Any other second operand, including sp followed by something other than hl,
                // becomes one constant built from the whole remaining text.
                consumeToken(new ConstantToken(line), args, line);
                return args.toArray(new Token[args.size()]);
            }
            else {
                // Parses into a copy of args, so when no LDH rewrite applies, the second parse at
                // the end starts from the untouched list rather than one already holding these
                // operands.
                final Token[] operands = super.parse(opcode, line, new ArrayList<Token>(args));

                IndirectConstantToken constantToken = null;

                // Index 0 is the opcode slot, overwritten with LDH below, and indexes 1 and 2 hold
                // the operands; only the first indirect constant found is considered.
                if (operands.length == 3) {
                    if (operands[1] instanceof IndirectConstantToken)
                        constantToken = (IndirectConstantToken)operands[1];
                    else if (operands[2] instanceof IndirectConstantToken)
                        constantToken = (IndirectConstantToken)operands[2];
                }

                // ld with ($FF00+C) becomes ldh
                if (constantToken != null) {
                    // For example, ld a,($FF00+C) has the indirect constant at index 2. If
                    // parseFF00plusC turns it into Register.C, the array returns with LDH in slot
                    // 0; otherwise the copy is dropped and parsing continues below.
                    if (operands[1] instanceof IndirectConstantToken) {
                        operands[1] = parseFF00plusC(operands[1]);

                        if (operands[1] == Register.C) {
                            operands[0] = OpCode.LDH;
                            return operands;
                        }
                    } else {
                        operands[2] = parseFF00plusC(operands[2]);

                        if (operands[2] == Register.C) {
                            operands[0] = OpCode.LDH;
                            return operands;
                        }
                    }
                }
            }
        } else if (opcode == Z80Parser.OpCode.JP && line.length() == 2 &&
                parseRegisterPair(line) == RegisterPair.HL) {
                    args.add(RegisterPair.HL);
                    return args.toArray(new Token[args.size()]);
        }

        // 8-bit ADD, ADC and SBC are parsed with the operand syntax of SUB
        if (opcode == Z80Parser.OpCode.ADD || opcode == Z80Parser.OpCode.ADC || opcode == Z80Parser.OpCode.SBC) {
            // Any operand holding a register pair, such as add hl,bc, keeps its own opcode and
            // goes to the plain call below.
            if (parseRegisterPair(line) == null)
                return super.parse(Z80Parser.OpCode.SUB, line, args);
        }

        // All remaining Z80 opcodes, and LD forms not rewritten above, are parsed with Z80 syntax
        // unchanged.
        return super.parse(opcode, line, args);
    }
}
