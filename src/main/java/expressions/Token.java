package expressions;

/**
 * A single token. A token has an interpreted value (e.g. the number 42 is represented as
 * long value 42) and has a type (number, operator, identifier or parenthesis). In case of a number,
 * the token text could be the hexadecimal representation such as $c0ff or the decimal
 * representation such as 49407.
 *
 */
public class Token{
	static final int TYPE_NUMBER 		= 0;
	static final int TYPE_OPERATOR 		= 1;
	static final int TYPE_IDENTIFIER 	= 2;
	static final int TYPE_PARENTHESIS 	= 3;
	
	private static final int NUM_TYPES = 4;

	private final int type;
	private final String token;
	private final long value;

	Token(int type, String token) {
		this(type, token, 10);
	}

	/**
	 * Rejects out-of-range types and null or empty text; only number tokens get a parsed value,
	 * all others hold Integer.MIN_VALUE.
	 */
	Token(int type, String token, int defaultRadix) {
		if (type < 0 || type >= NUM_TYPES) {
			throw new IllegalArgumentException("Illegal type :"+ Integer.toString(type));
		}
		if (token == null || token.isEmpty()) {
			throw new IllegalArgumentException("token must not be null or empty.");
		}
		
		this.type = type;
		this.token = token;
		if (type == TYPE_NUMBER) {
			this.value = parseValue(token, defaultRadix);
		} else {
			this.value = Integer.MIN_VALUE;
		}
	}
	
	private static long parseValue(String value, int defaultRadix) {
		// A one-character number is treated as a decimal digit, regardless of defaultRadix.
		if (value.length() == 1) {
			// single digit, must be a decimal number
			return value.charAt(0)- '0';
		}
		switch (value.charAt(0)) {
		case '0':
			// Only "0x" or "0X" switches to hex; any other leading zero falls through to
			// defaultRadix parsing.
			if ("xX".indexOf(value.charAt(1)) >= 0) {
				// parse hex number with leading 0x / 0X: 0x0315
				return Long.parseLong(value.substring(2), 16);
			}
			break;
		case '$':
			// parse hex number with leading $ sign: $0315
			return Long.parseLong(value.substring(1), 16);
		case '%':
			return parseBinaryNumber(value.substring(1));
		// A character literal such as 'A' yields its char code, 65; escapes cover n, r, t, 0,
		// quote and backslash.
		case '\'':
			if (value.charAt(1) == '\\') {
				switch (value.charAt(2)) {
				case 'n': return '\n';	// newline
				case 'r': return '\r';	// cariage return
				case 't': return '\t';	// tab
				case '0': return '\0';	// byte value 0
				case '"':
				case '\\':
				case '\'':
					return value.charAt(2);
				default:
					throw new NumberFormatException("Unknown escape character "+ value);
				}
			} else {
				return value.charAt(1);
			}
		}
		// Plain numbers use defaultRadix, so with radix 16 the text "10" parses to 16.
		return Long.parseLong(value, defaultRadix);
	}

	/**
	 * Underscores are skipped as separators, so "%1010_0001" yields 161.
	 */
	private static long parseBinaryNumber(String value) {
		long result = 0;
		for (int i=0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c != '_') {
				int digit = Character.digit(c, 2);
				if (digit < 0) {
					throw new NumberFormatException("For input string: \""+ value +"\"");
				}
				// The result is accumulated in a long, so more than 64 binary digits shift bits
				// out.
				result = (result << 1) | digit;
			}
		}
		return result;
	}

	public boolean isNumber() {
		if (type == TYPE_NUMBER) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isOperator() {
		if (type == TYPE_OPERATOR) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isIdentifier() {
		if (type == TYPE_IDENTIFIER) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isParenthesis() {
		if (type == TYPE_PARENTHESIS) {
			return true;
		} else {
			return false;
		}
	}

	public String getToken() {
		return token;
	}

	public long getValue() {
		return value;
	}

	@Override
	public String toString() {
		return token;
	}
}
