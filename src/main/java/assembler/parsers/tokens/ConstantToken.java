/*
 * Operand kept as the text written in the source; the parser steps past it by that text's length.
 */
package assembler.parsers.tokens;

public class ConstantToken implements Token {
    private final String constant;

    public ConstantToken(final String constant) {
        this.constant = constant;
    }

    public String getConstant() {
        return constant;
    }

    @Override
    public String toString() {
        return constant;
    }
}
