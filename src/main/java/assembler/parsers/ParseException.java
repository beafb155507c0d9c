/*
 * Checked exception that the parser throws for a malformed line; it carries only a message.
 */
package assembler.parsers;

public class ParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public ParseException(final String message) {
        super(message);
    }
}
