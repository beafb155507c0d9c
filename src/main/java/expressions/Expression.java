/*
 * Turns an expression string into a tree once and evaluates it on demand. parse builds the number,
 * operator, identifier and parenthesis patterns, passes them to Tokenizer, and feeds the tokens to
 * the nested Parser, a recursive descent over the LEVELS table that yields Leaf, unary and binary
 * nodes. evaluate walks that tree recursively, taking variable values, memory reads, bank numbers
 * and bank mappings from the VariableProvider, and passes a big-endian flag down from any marker
 * node.
 */
package expressions;

import java.util.Arrays;

/**
 * A parsed expression: numbers, variables, unary and binary operators and parentheses. Parse it
 * once with parse(), then evaluate it against a VariableProvider as often as needed.
 */
public class Expression {
	/**
	 * Multi-character operators come before the single-character class because regex alternation
	 * takes the first alternative that matches, so "<<" becomes one token rather than two "<".
	 */
	private static final String OPERATORS = "\\*\\*|@@|&&|\\|\\||\\^\\^|<<|>>|<=|>=|==|!=|<>|[-+*/%#<>=&^~|!@?:]";
	/**
	 * Accepts one trailing apostrophe, so "a'" is a single identifier.
	 */
	private static final String IDENTIFIER = "[A-Za-z_.][A-Za-z0-9_.]*'?";
	private static final String PARENTHESIS = "[()]";

	/**
	 * Binary operators from the loosest to the tightest binding level; unary operators bind
	 * tighter than all of them.
	 */
	private static final String[][] LEVELS = {
		{"||"}, {"^^"}, {"&&"}, {"|"}, {"^", "~"}, {"&"}, {"=", "==", "!=", "<>"},
		{"<", ">", "<=", ">="}, {"@@"}, {":"}, {"<<", ">>"}, {"+", "-"}, {"*", "/", "%", "#", "**"}
	};

	private final ASTNode root;

	private Expression(ASTNode root) {
		this.root = root;
	}

	/**
	 * Numbers are written as $c0ff, 0xc0ff, %1010_0001, 'A' or in defaultRadix (starting with a
	 * decimal digit).
	 */
	public static Expression parse(String expression, int defaultRadix) throws ParseException {
		// For a radix above 10 the class adds the letters up to the radix's highest digit in both
		// cases, e.g. radix 16 gives [0-9a-fA-F]; any smaller radix keeps [0-9].
		String digit = "[0-9" + (defaultRadix > 10 ? "a-" + Character.forDigit(defaultRadix - 1, defaultRadix) + "A-" + Character.toUpperCase(Character.forDigit(defaultRadix - 1, defaultRadix)) : "") + "]";
		// The last alternative must start with a decimal digit, so in radix 16 "0ff" matches as a
		// number while "ff" cannot match it and fits IDENTIFIER instead.
		String numbers = "\\$[0-9A-Fa-f]+|0[xX][0-9A-Fa-f]+|%[01][01_]*|'(?:\\\\.|[^\\\\'])'|[0-9]" + digit + "*";
		Token[] tokens;
		try {
			tokens = new Tokenizer(numbers, OPERATORS, IDENTIFIER, PARENTHESIS).tokenize(expression, defaultRadix);
		} catch (NumberFormatException ex) {
			// A NumberFormatException raised while tokenizing becomes a ParseException that quotes
			// the whole expression.
			throw new ParseException("Invalid number in expression \""+ expression +"\": "+ ex.getMessage());
		}
		return new Expression(new Parser(expression, tokens).parse());
	}

	public long evaluate(VariableProvider variables) throws UnknownVariableException {
		return evaluate(variables, false);
	}

	/**
	 * signed tells the provider how to read bytes from memory (@).
	 */
	public long evaluate(VariableProvider variables, boolean signed) throws UnknownVariableException {
		return evaluate(root, variables, signed, false);
	}

	public boolean hasVariables() {
		return hasVariables(root);
	}

	/**
	 * Depth-first, stopping at the first identifier leaf; the length operand of @@ counts too, so
	 * "a @@ $ffa0" reports true.
	 */
	private static boolean hasVariables(ASTNode node) {
		if (node instanceof Leaf) {
			return ((Leaf) node).token.isIdentifier();
		}
		for (ASTNode child : node.getChildren()) {
			if (hasVariables(child)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * bigEndian is set once a BIG_ENDIAN_MARKER is met on the way down and stays set for
	 * everything beneath it, so it reaches READ_BYTE and READ_LOCATION nodes nested under the
	 * marker.
	 */
	private static long evaluate(ASTNode node, VariableProvider variables, boolean signed, boolean bigEndian) throws UnknownVariableException {
		if (node instanceof Leaf) {
			Token token = ((Leaf) node).token;
			return token.isNumber() ? token.getValue() : variables.getValue(token.getToken(), false);
		}
		ASTNode[] children = node.getChildren();
		if (node instanceof UnaryOperatorNode) {
			UnaryOperator operator = ((UnaryOperatorNode) node).getOperator();
			long value = evaluate(children[0], variables, signed, bigEndian || operator == UnaryOperator.BIG_ENDIAN_MARKER);
			switch (operator) {
			case NOT:		return value == 0 ? 1 : 0;
			// Uses the inherited flag, not this node's operator, so a marker anywhere above this
			// read decides its byte order; the address keeps only its low 32 bits.
			case READ_BYTE:	return variables.readValue((int) value, signed, bigEndian);
			// the bank of a labelled area is told by the provider from the label's address
			case BANK_AT:
			case BANK_OF:	return variables.getBankAt((int) value);
			case MINUS:		return -value;
			case COMPLEMENT:	return ~value;
			case LOW_BYTE:	return value & 0xFF;
			// Shift binds tighter than &, so 0x1234 gives 0x12, and LOW_BYTE gives 0x34.
			case HIGH_BYTE:	return value >> 8 & 0xFF;
			// The marker itself, and any unary operator without its own case, passes its operand's
			// value through unchanged.
			default:		return value;
			}
		}
		BinaryOperator operator = ((BinaryOperatorNode) node).getOperator();
		// Handled before operands are evaluated because the left side is never evaluated: its
		// source text names what to read.
		if (operator == BinaryOperator.READ_LOCATION) {
			// the left operand names the length to read, e.g. a @@ $ffa0 or ?hl @@ $c000
			ASTNode length = children[0];
			boolean marked = length instanceof UnaryOperatorNode && ((UnaryOperatorNode) length).getOperator() == UnaryOperator.BIG_ENDIAN_MARKER;
			int location = (int) evaluate(children[1], variables, signed, bigEndian);
			return variables.readLocation((marked ? length.getChildren()[0] : length).toString(), location, bigEndian || marked);
		}
		// Both operands are always evaluated, left first, so the logical operators do not
		// short-circuit: an unknown variable on the right throws even when the left is 0.
		long a = evaluate(children[0], variables, signed, bigEndian);
		long b = evaluate(children[1], variables, signed, bigEndian);
		switch (operator) {
		case LOGICAL_AND:	return a != 0 && b != 0 ? 1 : 0;
		case LOGICAL_OR:	return a != 0 || b != 0 ? 1 : 0;
		case LOGICAL_XOR:	return (a != 0) != (b != 0) ? 1 : 0;
		case PRODUCT:		return a * b;
		// Upper 64 bits of the 128-bit product, e.g. 2^62 * 4 gives 1.
		case HIGH_PRODUCT:	return Math.multiplyHigh(a, b);
		// A zero divisor throws ArithmeticException here and in both modulus cases; nothing here
		// catches it.
		case DIVISION:		return a / b;
		case MODULUS1:
		case MODULUS2:		return a % b;
		case ADDITION:		return a + b;
		case SUBTRACTION:	return a - b;
		// Java uses only the low six bits of b, so 1 << 64 yields 1.
		case SHIFT_LEFT:	return a << b;
		case SHIFT_RIGHT:	return a >> b;
		case LESS_THAN:		return a < b ? 1 : 0;
		case GREATER_THAN:	return a > b ? 1 : 0;
		case LESS_OR_EQUAL:	return a <= b ? 1 : 0;
		case GREATER_OR_EQUAL:	return a >= b ? 1 : 0;
		case EQUALS1:
		case EQUALS2:		return a == b ? 1 : 0;
		case NOT_EQUALS:
		case NOT_EQUALS2:	return a != b ? 1 : 0;
		case BINARY_AND:	return a & b;
		case BINARY_XOR1:
		case BINARY_XOR2:	return a ^ b;
		case BINARY_OR:		return a | b;
		// Every binary operator without its own case ends here, with both operands truncated to
		// their low 32 bits.
		default:			return variables.mapBank((int) a, (int) b);
		}
	}

	@Override
	public String toString() {
		return root.toString();
	}

	/**
	 * Wraps one number or identifier token; its text is what toString and READ_LOCATION see.
	 */
	private static class Leaf implements ASTNode {
		private final Token token;

		Leaf(Token token) {
			this.token = token;
		}

		@Override
		public ASTNode[] getChildren() {
			return new ASTNode[0];
		}

		@Override
		public String toString() {
			return token.getToken();
		}
	}

	private static class Parser {
		private final String expression;
		private final Token[] tokens;
		private final int[] columns;
		private int pos;

		/**
		 * Each token is searched for from where the previous one ended, giving its start column.
		 * The extra last slot holds the expression's length, so errors at the end of input point
		 * just past it: "1 +" gives columns 0, 2, 3 and "Missing operand" at column 3.
		 */
		Parser(String expression, Token[] tokens) {
			this.expression = expression;
			this.tokens = tokens;
			// tokens follow each other with only blanks between them
			columns = new int[tokens.length + 1];
			int end = 0;
			for (int i = 0; i < tokens.length; i++) {
				columns[i] = expression.indexOf(tokens[i].getToken(), end);
				end = columns[i] + tokens[i].getToken().length();
			}
			columns[tokens.length] = expression.length();
		}

		ASTNode parse() throws ParseException {
			ASTNode node = parseLevel(0);
			// Tokens left over after a complete expression, such as the second ")" in "(1))", are
			// an error rather than ignored.
			if (pos < tokens.length) {
				throw error("Unexpected \""+ tokens[pos] +"\"");
			}
			return node;
		}

		/**
		 * Parses one binding level as a chain of next-tighter-level operands joined by this
		 * level's operators, folded to the left, so "8-2-1" becomes (8-2)-1 = 5; at level
		 * LEVELS.length it reads a single operand.
		 */
		private ASTNode parseLevel(int level) throws ParseException {
			if (level == LEVELS.length) {
				return parseOperand();
			}
			ASTNode node = parseLevel(level + 1);
			// A token from another level's list ends the loop and is left for the caller: tighter
			// operators were already consumed below, and looser ones are consumed further up.
			while (pos < tokens.length && tokens[pos].isOperator() && Arrays.asList(LEVELS[level]).contains(tokens[pos].getToken())) {
				String operator = tokens[pos++].getToken();
				node = new BinaryOperatorNode(operator, node, parseLevel(level + 1));
			}
			return node;
		}

		/**
		 * A unary operator recurses into parseOperand alone, so it binds tighter than any binary
		 * operator: "-2*3" parses as (-2)*3, with "-" at operand position read as unary.
		 */
		private ASTNode parseOperand() throws ParseException {
			if (pos == tokens.length) {
				throw error("Missing operand");
			}
			Token token = tokens[pos];
			if (token.isNumber() || token.isIdentifier()) {
				pos++;
				return new Leaf(token);
			}
			if (token.getToken().equals("(")) {
				pos++;
				ASTNode node = parseLevel(0);
				// Reaching the end, or any token other than ")", after the inner expression is
				// reported at that token's column.
				if (pos == tokens.length || !tokens[pos].getToken().equals(")")) {
					throw error("Missing \")\"");
				}
				pos++;
				return node;
			}
			UnaryOperator operator;
			try {
				// UnaryOperator.from signals an unknown symbol with IllegalArgumentException,
				// reported as an unexpected token; this covers any token that is neither an
				// operand, "(" nor a known unary operator.
				operator = UnaryOperator.from(token.getToken());
			} catch (IllegalArgumentException ex) {
				throw error("Unexpected \""+ token +"\"");
			}
			pos++;
			return new UnaryOperatorNode(operator, parseOperand());
		}

		private ParseException error(String message) {
			return new ParseException(message +" in expression \""+ expression +"\" at column "+ columns[pos]);
		}
	}
}
