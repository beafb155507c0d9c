/*
 * Splits an expression string into tokens by trying four caller-supplied regexes at the current
 * position in a fixed order: number, operator, identifier, parenthesis. Characters up to and
 * including space are skipped before and between tokens. Number tokens are parsed by Token using
 * the given default radix, and text that no pattern accepts raises ParseException.
 */
package expressions;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * This class is used to group a String expression into tokens,
 * which can subsequently be used to build an Abstract Syntax Tree.
 *
 */
public class Tokenizer {
	private final Pattern numberPattern;
	private final Pattern operatorPattern;
	private final Pattern variablePattern;
	private final Pattern parenthesisPattern;

	public Tokenizer(String numberRegex, String operatorRegex, String variableRegex, String parenthesisRegex) {
		// Wrapping in ^(?:...) makes the anchor cover every alternative of the regex; with
		// region(pos, length) and the Matcher's default anchoring bounds, ^ matches at pos, so
		// find() only accepts a token starting exactly there.
		numberPattern = Pattern.compile("^(?:"+ numberRegex +")");
		operatorPattern = Pattern.compile("^(?:"+ operatorRegex +")");
		variablePattern = Pattern.compile("^(?:"+ variableRegex +")");
		parenthesisPattern = Pattern.compile("^(?:"+ parenthesisRegex +")");
	}

	public Token[] tokenize(CharSequence expressionString, int defaultRadix) throws ParseException {
		expressionString = expressionString.toString();
		int pos = 0, length = expressionString.length();
		
		// skip over characters <= ' ' (including tabs):
		for (; pos < length && expressionString.charAt(pos) <= ' '; pos++) {
		}
		
		List<Token> tokens = new ArrayList<Token>();
		
		while (pos < length) {
			// Order decides ambiguous input: text that both the number and the operator pattern
			// accept becomes a number, and so on down the chain.
			Matcher matcher = numberPattern.matcher(expressionString);
			matcher.region(pos, length);
			if (matcher.find()) {
				// A pattern that matches the empty string produces an empty token, which Token's
				// constructor rejects with IllegalArgumentException.
				tokens.add(new Token(Token.TYPE_NUMBER, matcher.group(), defaultRadix));
			} else {
				matcher = operatorPattern.matcher(expressionString);
				matcher.region(pos, length);
				if (matcher.find()) {
					tokens.add(new Token(Token.TYPE_OPERATOR, matcher.group()));
				} else {
					matcher = variablePattern.matcher(expressionString);
					matcher.region(pos, length);
					if (matcher.find()) {
						tokens.add(new Token(Token.TYPE_IDENTIFIER, matcher.group()));
					} else {
						matcher = parenthesisPattern.matcher(expressionString);
						matcher.region(pos, length);
						if (matcher.find()) {
							tokens.add(new Token(Token.TYPE_PARENTHESIS, matcher.group()));
						} else {
							// The reported column is the 0-based character index.
							throw new ParseException("Unexpected character encountered "
									+ "in expression \""+ expressionString + "\" at column "+ pos 
									+ ": "+ expressionString.charAt(pos));
						}
					}
				}
			}
			// matcher refers to whichever pattern succeeded, so end() is the position just past
			// that token.
			pos = matcher.end();
			// skip over characters <= ' ' (including tabs):
			for (; pos < length && expressionString.charAt(pos) <= ' '; pos++) {
			}
		}
		
		// Empty or whitespace-only input yields an empty array.
		return tokens.toArray(new Token[tokens.size()]);
	}
}
