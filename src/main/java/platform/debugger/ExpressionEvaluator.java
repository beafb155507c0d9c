package platform.debugger;

import expressions.Expression;
import expressions.ParseException;
import expressions.UnknownVariableException;
import expressions.VariableProvider;

/**
 * Evaluates address expressions against the given variables; plain numbers are read in the
 * default radix.
 */
public class ExpressionEvaluator {
	private final VariableProvider variables;
	private final int defaultRadix;

	public ExpressionEvaluator(VariableProvider variables, int defaultRadix) {
		this.variables = variables;
		this.defaultRadix = defaultRadix;
	}

	/**
	 * A null or empty expression gives -1, so an empty end makes a one-address range. Values
	 * beyond the int range are clamped to it.
	 */
	public int evaluate(String expression) throws ParseException, UnknownVariableException {
		if (expression == null || expression.trim().isEmpty()) {
			return -1;
		}
		long value = Expression.parse(expression, defaultRadix).evaluate(variables);
		// Clamped rather than cast: 0x100000000 gives Integer.MAX_VALUE, where a cast would give
		// 0.
		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
	}

	/**
	 * Unlike evaluate, this treats null or empty text no differently and hands it to the parser.
	 */
	public boolean hasVariables(String expression) throws ParseException {
		return Expression.parse(expression, defaultRadix).hasVariables();
	}
}
