package expressions;

/**
 * Enumerates all unary operators which are currently supported.
 */
public enum UnaryOperator {
	/** unary not */
	NOT("!"),
	/** read byte at location. */
	READ_BYTE("@"),
	/** return the bank at a specific location. */
	BANK_AT("&"),
	/** return the bank which contains a labelled area. */
	BANK_OF("&&"), 
	/** 
	 * prefix used internally to parse literal hexadecimal or binary numbers. 
	 */
	NUMBER_PREFIX("#"),
	/** do nothing (as in ah = +42) */
	PLUS("+"),
	/** unary minus */
	MINUS("-"),
	/** bitwise complement */
	COMPLEMENT("~"),
	/** low byte of word */
	LOW_BYTE("<"),
	/** high byte of word */
	HIGH_BYTE(">"),
	/** Marker used for switching byte interpretation to Big Endian mode, e.g. ?wl will read word wl as big endian word. */
	BIG_ENDIAN_MARKER("?");
	
	private String operator;
	
	private UnaryOperator(String operator) {
		this.operator = operator;
	}
	
	/**
	 * Requires an exact match, so "&" and "&&" map to BANK_AT and BANK_OF respectively.
	 */
	public static UnaryOperator from(String operatorString) {
		for (UnaryOperator op : values()) {
			if (op.operator.equals(operatorString))
				return op;
		}
		// Unknown operator strings throw rather than returning null.
		throw new IllegalArgumentException("Unknown unary operator: "+ operatorString);
	}
	
	@Override
	public String toString() {
		return operator;
	}
}
