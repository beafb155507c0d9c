/*
 * Checked exception for malformed expressions; it carries only the message.
 */
package expressions;

public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}
}
