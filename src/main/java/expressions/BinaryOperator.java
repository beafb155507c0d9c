package expressions;

/**
 * This enum defines all binary operations which are currently supported.
 */
public enum BinaryOperator {
	/** Logical And */
	LOGICAL_AND("&&", true),
	/** Logical Or */
	LOGICAL_OR("||", true),
	/** Logical Xor */
	LOGICAL_XOR("^^", true),
	/** Multiplication */
	PRODUCT("*", false),
	/**
	 * The symbol "**" is distinct from "*" and from() keeps them apart.
	 */
	HIGH_PRODUCT("**", false),
	/** Integer-Division */
	DIVISION("/", false),
	/** Integer-Modulus */
	MODULUS1("#",false),
	/** Integer-Modulus */
	MODULUS2("%", false),
	/** Addition */
	ADDITION("+", false),
	/** Subtraction */
	SUBTRACTION("-", false),
	/** Left-Shift */
	SHIFT_LEFT("<<", false),
	/** Right Shift */
	SHIFT_RIGHT(">>", false),
	/** Less Than */
	LESS_THAN("<", true),
	/** Greater Than */
	GREATER_THAN(">", true),
	/** Less Or Equal */
	LESS_OR_EQUAL("<=", true),
	/** Greater Or Equal */
	GREATER_OR_EQUAL(">=", true),
	/** Equals 1 (Pascal-Style) */
	EQUALS1("=", true),
	/** Equals 2 (C-Style) */
	EQUALS2("==", true),
	/** Not-Equals 1 (C-Style) */
	NOT_EQUALS("!=", true),
	/** Not-Equals 2 (Pascal-Style) */
	NOT_EQUALS2("<>", true),
	/** Binary And */
	BINARY_AND("&", false),
	/** Binary Xor 1 */
	BINARY_XOR1("^", false),
	/** Binary Xor 2 */
	BINARY_XOR2("~", false),
	/** Binary Or */
	BINARY_OR("|", false),
	/**
	 * Read value from location, i.e. from assembly:
	 * a=[$ffa0]
	 */
	READ_LOCATION("@@", false),
	/**
	 * map a bank id to a new physical bank.
	 */
	MAP_BANK(":", false);
	
	private String symbol;
	private boolean isBoolean;
	
	/**
	 * isBoolean marks operators whose result is only 0 or 1, as reported by isBoolean().
	 */
	private BinaryOperator(String symbol, boolean isBoolean) {
		this.symbol = symbol;
		this.isBoolean = isBoolean;
	}
	
	/**
	 * 
	 * @return	true for operations which only return 0 or 1 (e.g. logical and/or/xor 
	 * 			or comparison operations)
	 */
	public boolean isBoolean() {
		return isBoolean;
	}
	
	/**
	 * Return the corresponding enum type for the given operator symbol. An IllegalArgumentException
	 * is thrown if the operator cannot be found.
	 */
	public static BinaryOperator from(String symbol) {
		// Matches the whole symbol exactly, so "<" and "<=" resolve to different constants; with
		// duplicate symbols the first declared constant would win.
		for (BinaryOperator op : values()) {
			if (op.symbol.equals(symbol))
				return op;
		}
		// Unknown symbols fail fast instead of returning null, so callers never receive a missing
		// operator.
		throw new IllegalArgumentException("Unknown binary operator: "+ symbol);
	}

	/**
	 * Returns the source symbol, so BinaryOperatorNode.toString prints expressions in their input
	 * syntax.
	 */
	@Override
	public String toString() {
		return symbol;
	}
	
}
