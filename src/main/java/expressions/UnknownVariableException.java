/*
 * Checked exception whose message puts "Unknown variable: " before the identifier.
 */
package expressions;

public class UnknownVariableException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnknownVariableException(String variableIdentifier) {
		super("Unknown variable: " + variableIdentifier);
	}
}
