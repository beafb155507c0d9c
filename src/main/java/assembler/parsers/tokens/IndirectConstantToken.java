package assembler.parsers.tokens;

/** A constant in parentheses, a memory operand; the constant is the text inside them. */
public class IndirectConstantToken extends ConstantToken {
    public IndirectConstantToken(final String constant) {
        super(constant);
    }

    @Override
    public String toString() {
        // Puts back the parentheses, which the constant text itself does not hold.
        return "(" + getConstant() + ")";
    }
}
