package assembler.parsers.tokens;

/** A register pair in parentheses, such as (hl): the memory it points to. */
public class IndirectRegisterPair implements Token {
    private final Token registerPair;

    public IndirectRegisterPair(final Token registerPair) {
        this.registerPair = registerPair;
    }

    public Token getRegisterPair() {
        return registerPair;
    }

    @Override
    public String toString() {
        // The parser consumes only the inner pair's text; it skips the ')' itself.
        return "(" + registerPair + ")";
    }
}
