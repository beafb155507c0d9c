/*
 * Turns single text lines into HTML with colour and style tags, driven by a ConTEXT .syn file read
 * as "key: value" lines. The constructor derives keyword colours, number and identifier character
 * sets, string markers, an escape character, delimiters and editor colours from that map.
 * highlight() cuts a line at 256 characters, splits off a line comment, then walks the rest token
 * by token, handing each token and its following delimiter to the append methods, which look up
 * styles through parseAttributes. Results for the code part of a line are kept in a cache keyed by
 * that text.
 */
package highlighting;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.text.html.StyleSheet;

/**
 * This class is a simple highlighting class, which is syntactically compatible with ConTEXT's *.syn files.
 */
public class ConTEXTHighlighter implements Highlighter {
	private HashMap<String, String> highlightMap;
	private HashMap<String, String> keyWords;
	private HashSet<Character> numConstBegChars;
	private HashSet<Character> numConstChars;
	private HashSet<Character> identifierBegChars;
	private HashSet<Character> identifierChars;
	private final String[] stringBegChars;
	private final String[] stringEndChars;
	private final char escapeChar;
	private final BitSet delimiterChars = new BitSet();
	private StyleSheet styleSheet;
	private HashMap<String, String> cache = new HashMap<String, String>();
	private final Color foreground;
	private final Color background;
	private final Color currentLineForeground;
	private final Color currentLineBackground;
	private final Color selectionForeground;
	private final Color selectionBackground;
	
	
	/**
	 * Keeps each line not starting with "//" whose split on ':' gives exactly two parts, so values
	 * containing a colon are dropped; a repeated key keeps its last value.
	 */
	private ConTEXTHighlighter(File file) throws FileNotFoundException {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		// Defaults to empty strings so the later splits of SelectionCol and CurrentLineCol do not
		// fail when the file omits them; those colours then stay null.
		hashMap.put("SelectionCol", "");
		hashMap.put("CurrentLineCol", "");
				
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String line = br.readLine();
			String[] splittedLine;

			while (line != null) {
				try {
					if (!line.startsWith("//")) {
						splittedLine = line.split(":");
						if (splittedLine.length == 2)
							hashMap.put(splittedLine[0].trim(), splittedLine[1].trim());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				line = br.readLine();
			}
			br.close();
			// Only set once reading completes; if it stays null, highlight() returns every line
			// unchanged.
			this.highlightMap = hashMap;

			// Reads keyword groups KeyWords1, KeyWords2, ... until the first missing index; num is
			// always one ahead of the current group, so the first pass uses Keyword1Col and then
			// fetches KeyWords2, leaving num at 3.
			int num = 2;
			keyWords = new HashMap<String, String>();
			String tempString = hashMap.get("KeyWords1");
			while (tempString != null) {
				for (String keyWord : tempString.split(" ")) {
					// Keys are lowercased and appendHighlightedToken lowercases its lookup, so
					// keyword matching ignores case; a word in several groups takes the colour of
					// the last group.
					keyWords.put(keyWord.toLowerCase(), hashMap.get("Keyword" + (num - 1) + "Col"));
				}
				
				tempString = hashMap.get("KeyWords" + num++);
			}

			numConstBegChars = parseCharacters(hashMap.get("NumConstBegChars"));
			numConstChars = parseCharacters(hashMap.get("NumConstChars"));
			identifierBegChars = parseCharacters(hashMap.get("IdentifierBegChars"));
			identifierChars = parseCharacters(hashMap.get("IdentifierChars"));
		} catch (IOException e) {
			// A missing file propagates to the caller; other read errors are printed and
			// construction continues with what was read.
			if (e instanceof FileNotFoundException) {
				throw (FileNotFoundException) e;
			}
			e.printStackTrace();
		}

		String tempString = hashMap.get("StringBegChar");
		// Space-separated marker lists; a missing key gives an empty array, and with no end
		// markers highlight() does no string scanning.
		stringBegChars = tempString != null ? tempString.split(" ") : new String[0];
		tempString = hashMap.get("StringEndChar");
		stringEndChars = tempString != null ? tempString.split(" ") : new String[0];
		// The file must define a non-empty EscapeChar; only its first character is used.
		escapeChar = hashMap.get("EscapeChar").charAt(0);

		// A token ends at any of these characters, at whitespace, or at the first character of a
		// string start marker.
		for (char c : new char[]{',', '(', ')', '[', ']', '+', '-', '*', '/', '=', '!', '&', '|', '~', '#', '@', ':', '<', '>'}) {
			delimiterChars.set(c);
		}
		for (String c : stringBegChars) {
			delimiterChars.set(c.charAt(0));
		}

		// SpaceCol must be present; its first word is the foreground and its second, if any, the
		// background.
		String[] colorArray = hashMap.get("SpaceCol").split(" ");
		foreground = (colorArray.length >= 1) ? getStyleSheet().stringToColor(colorAttributeToHTML(colorArray[0])) : null;
		background = (colorArray.length > 1) ? getStyleSheet().stringToColor(colorAttributeToHTML(colorArray[1])) : null;
		
		colorArray = hashMap.get("SelectionCol").split(" ");
		selectionForeground = !colorArray[0].isEmpty() ? getStyleSheet().stringToColor(colorAttributeToHTML(colorArray[0])) : null;
		selectionBackground = (colorArray.length > 1) ? getStyleSheet().stringToColor(colorAttributeToHTML(colorArray[1])) : null;
		
		colorArray = hashMap.get("CurrentLineCol").split(" ");
		currentLineForeground = !colorArray[0].isEmpty() ? getStyleSheet().stringToColor(colorAttributeToHTML(colorArray[0])) : null;
		currentLineBackground = (colorArray.length > 1) ? getStyleSheet().stringToColor(colorAttributeToHTML(colorArray[1])) : null;
	}

	/**
	 * Loads a ConTEXT .syn file as Highlighter
	 */
	public static Highlighter loadFromFile(File file) throws FileNotFoundException {
		return new ConTEXTHighlighter(file);
	}
	
	/* (non-Javadoc)
	 * @see highlighting.Highlighter#highlight(java.lang.String)
	 */
	public String highlight(String line) {
		// Nothing is styled when no configuration was loaded or the line is null or empty.
		if (highlightMap == null || highlightMap.isEmpty() || line == null || line.isEmpty()) {
			return line;
		}

		//decompose String line
		String highlightedString = "", endOfLine = "";
		// Only the first 256 characters are highlighted; the rest is appended as plain text.
		if (line.length() >= 256) {
			// The tail beyond 256 characters is later appended with only '<' escaped.
			endOfLine = line.substring(256);
			line = line.substring(0, 256);
		}

		//decompose LineComment
		String lineComment = highlightMap.get("LineComment");
		// comment is given as html-code
		String comment = ""; 
		// LineComment may list several markers separated by spaces; the earliest occurrence in the
		// raw line wins, e.g. markers "; //" on "x // a ; b" start the comment at the "//".
		if (lineComment != null) {
			String[] tempStrArray = lineComment.split(" ");
			int commentBegPos = -1;
			
			for (String s : tempStrArray) {
				int indexOfS = line.indexOf(s);
				if (indexOfS >= 0 && (commentBegPos < 0 || indexOfS < commentBegPos)) {
					commentBegPos = indexOfS;
				}
			}
			if (commentBegPos >= 0) {
				// CommentCol styling; the fixed closing sequence used throughout this class
				// follows the comment text.
				String attributes = parseAttributes(highlightMap.get("CommentCol"));
				if (attributes != null)
					comment += attributes;
				// Escapes '<' but restores font tags, then turns tabs into four and spaces into
				// one &nbsp;.
				comment += line.substring(commentBegPos).replace("<", "&lt;").replace("&lt;font ", "<font ").replace("&lt;/font>", "</font>").replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;").replace(" ", "&nbsp;");
				if (attributes != null)
					comment += "</b></i></u></font>";
				// Only the code before the comment is tokenised and cached.
				line = line.substring(0, commentBegPos);
			}
		}
		
		// Cached by the code part alone, so lines that differ only in comment or tail share one
		// result.
		String result = cache.get(line);
		if (result == null) {
			StringBuilder sb = new StringBuilder();
	
			// Each pass takes a token up to the next whitespace or delimiter character, then that
			// single character, unless a string was found.
			for (int pos = 0; pos < line.length(); ) {
				String delimiter;
				
				int i = pos;
				while (i < line.length()) { // read till first delimiting character
					char currentChar = line.charAt(i);
					if (currentChar <= ' ' || delimiterChars.get(currentChar)) {
						break;
					}
					i++;
				}
				
				
				// read delimiter:
				delimiter = "";
				// At end of line the delimiter stays empty.
				if (i < line.length()) {
					delimiter = line.substring(i, i + 1);
				}
				
				// When the delimiter opens a string, the token is extended past the closing
				// marker, skipping end markers preceded by the escape character; unterminated
				// strings run to end of line. Example with '"' and '\': in a "x\"y" b, the quote
				// at 2 finds 5, which is escaped, then 7, so the token is "x\"y" up to index 8. If
				// several end markers are listed, the last one found sets the end.
				if (stringEndChars.length > 0) {
					for (String stringBegChar : stringBegChars) {
						if (delimiter.equals(stringBegChar)) {
							int begPos = i;
							i = line.length();
							for (String stringEndChar : stringEndChars) {
								int endPos = line.indexOf(stringEndChar, begPos + 1);
								if (endPos > 0) {
									while (endPos > 0 && line.charAt(endPos - 1) == escapeChar) {
										endPos = line.indexOf(stringEndChar, endPos + 1);
									}
									if (endPos >= 0) {
										i = endPos + 1;
									}
								}
							}
							delimiter = "";
						}
					}
				}

				// pos moves past the token and the delimiter; with an empty delimiter it stops at
				// i, which then is the line end or the string end.
				appendHighlightedToken(sb, line.substring(pos, i));
				appendHighlightedSymbol(sb, delimiter);
				pos = i + delimiter.length();
			}

			result = sb.toString();
			cache.put(line, result);
		}
		
		highlightedString += result;

		// add the comment at the end of the highlightedString
		highlightedString = highlightedString + comment;
		// Swing renders the result as HTML only with the html wrapper; nowrap keeps the line on
		// one row.
		if (!endOfLine.isEmpty()) {
			// add the rest of the line to the end of the highlightedString
			highlightedString = "<html><body style=\"white-space:nowrap\">"+ highlightedString + endOfLine.replace("<", "&lt;") +"</body></html>"; 
		} else if (!highlightedString.isEmpty()) {
			highlightedString = "<html><body style=\"white-space:nowrap\">"+ highlightedString +"</body></html>"; 
		} else {
			highlightedString = "";
		}

		return highlightedString;
	}

	/* (non-Javadoc)
	 * @see highlighting.Highlighter#getForeground()
	 */
	public Color getForeground() {
		return foreground;
	}
	
	/* (non-Javadoc)
	 * @see highlighting.Highlighter#getBackground()
	 */
	public Color getBackground() {
		return background;
	}
	
	/* (non-Javadoc)
	 * @see highlighting.Highlighter#getSelectionForeground()
	 */
	public Color getSelectionForeground() {
		return selectionForeground;
	}
	
	/* (non-Javadoc)
	 * @see highlighting.Highlighter#getSelectionBackground()
	 */
	public Color getSelectionBackground() {
		return selectionBackground;
	}
	
	/* (non-Javadoc)
	 * @see highlighting.Highlighter#getCurrentLineForeground()
	 */
	public Color getCurrentLineForeground() {
		return currentLineForeground;
	}
	
	/* (non-Javadoc)
	 * @see highlighting.Highlighter#getCurrentLineBackground()
	 */
	public Color getCurrentLineBackground() {
		return currentLineBackground;
	}
	
	/**
	 * Created on first use; only its colour parsing is used.
	 */
	private StyleSheet getStyleSheet() {
		if (styleSheet == null) {
			styleSheet = new StyleSheet();
		}
		return styleSheet;
	}

	/**
	 * Tabs and spaces become &nbsp; entities; every other symbol is wrapped in the SymbolCol
	 * styling, if the file gives one.
	 */
	private void appendHighlightedSymbol(StringBuilder sb, String symbol) {
		// Empty delimiters come from the line end or from string scanning and add nothing.
		if (symbol == null || symbol.isEmpty()) {
			return;
		}
		if (symbol.length() == 1) {
			char c = symbol.charAt(0); 
			if (c == '\t') {
				// replace tab character with 4 &nbsp;
				sb.append("&nbsp;&nbsp;&nbsp;&nbsp;");
				return;
			} else if (c == ' ') {
				sb.append("&nbsp;");
				return;
			} else if (c == '<'){ // < is used for start of tags, so it has to be escaped
				symbol = "&lt;";
			}
		}
		
		String attributes = parseAttributes(highlightMap.get("SymbolCol"));
		sb.append(attributes != null ? attributes + symbol + "</b></i></u></font>" : symbol);
	}

	/**
	 * Appends the token highlighted to sb.
	 */
	private void appendHighlightedToken(StringBuilder sb, String token) {
		if (token.isEmpty()) {
			return;
		}

			String html;
		char ch = token.charAt(0);
		// Number tokens: the longest prefix built from NumConstChars after the first character
		// gets NumberCol, and the rest follows plain with '<' escaped, e.g. with digits only,
		// "12ab" colours "12" and leaves "ab" plain.
		if (numConstBegChars.contains(ch)) {
			html = parseAttributes(highlightMap.get("NumberCol"));
			sb.append(html);
			int i = 1; 
			while (i < token.length()) {
				ch = token.charAt(i);
				if (!numConstChars.contains(ch)) {
					break;
				}
				i++;
			}
			sb.append(token.substring(0, i));
			sb.append("</b></i></u></font>");
			sb.append(token.substring(i, token.length()).replace("<", "&lt;"));
		} else {
			// Keywords are checked before identifiers, so a keyword that is also a valid
			// identifier gets its keyword colour.
			html = keyWords.get(token.trim().toLowerCase());
			if (html != null) {
				html = parseAttributes(html);
				sb.append(html);
				sb.append(token + "</b></i></u></font>");
			} else if (identifierBegChars.contains(ch)) {
				html = parseAttributes(highlightMap.get("IdentifierCol"));
				sb.append(html);
				int i = 1; 
				while (i < token.length()) {
					ch = token.charAt(i);
					if (!identifierChars.contains(ch)) {
						break;
					}
					i++;
				}
				sb.append(token.substring(0, i));
				sb.append("</b></i></u></font>");
				sb.append(token.substring(i, token.length()).replace("<", "&lt;"));
			} else {
				// Tokens produced by string scanning begin with a start marker and get StringCol
				// as a whole.
				boolean isString = false;
				for (String s : stringBegChars) {
					if (token.startsWith(s)) {
						isString = true;
						break;
					}
				}
				if (isString) {
					html = parseAttributes(highlightMap.get("StringCol"));
					sb.append(html).append(token.replace("<", "&lt;")).append("</b></i></u></font>");
					return;
				}

				sb.append(token.replace("<", "&lt;"));
			}
		}
	}

	/**
	 * A "$" value is read as hex BBGGRR: the red and blue bytes are swapped, e.g. "$0000FF" gives
	 * abgr 0xFF, argb 0x00FF0000, text "00FF0000". Values above 7FFFFFFF or non-hex fail parseInt
	 * and give "00000000". Any other value just loses its first two characters.
	 */
	private static String colorAttributeToHTML(String colorAttributeString) {
		if (colorAttributeString.startsWith("$")) { // color is in format $BBGGRR, watch out for the reverse (RR first, not BB)
			try {
				int abgr = Integer.parseInt(colorAttributeString.substring(1), 16);
				int argb = (abgr & 0xff00ff00) | ((abgr & 0x00ff0000) >> 16) | ((abgr & 0x000000ff) << 16);
				colorAttributeString = String.format("%08X", argb);
			} catch (NumberFormatException e) {
				colorAttributeString = "00000000";
			}
		} else {
			colorAttributeString = colorAttributeString.substring(2);
		}
		return colorAttributeString;
	}

	/**
	 * Transforms a syntactical element, like comment, number, string, keyword, ...,
	 * to the corresponding color and attribute-syntax in html. (The element can be described with innerForm.)
	 */
	private static String parseAttributes(String innerForm) {
		// The first word becomes a font colour tag unless it maps to "WindowText"; each letter of
		// the third word becomes a lowercase opening tag, e.g. "$0000FF $FFFFFF BU" gives <font
		// color="00FF0000"><b><u>, which the caller's fixed closing sequence then closes.
		if (innerForm == null) {
			return null;
		}
		String[] strTemp = innerForm.split(" ");
		if (strTemp.length >= 1) {
			// assign color
			innerForm = colorAttributeToHTML(strTemp[0]);
			if (!"WindowText".equals(innerForm)) {
				innerForm = "<font color=\""+ innerForm +"\">";
			} else {
				innerForm = "";
			}

			// assign attributes
			if (strTemp.length >= 3) {
				for (int i = 0; i < strTemp[2].length(); i++) {
					innerForm += "<" + Character.toLowerCase(strTemp[2].charAt(i)) + ">";
				}
			}
		} else {
			return null;
		}
		return innerForm;
	}

	/**
	 * Entries are separated by spaces; an entry containing ".." is a range using its characters at
	 * index 0 and 3, e.g. "a..z", otherwise only its first character counts. A null string gives
	 * an empty set.
	 */
	private static HashSet<Character> parseCharacters(String characterString) {
		HashSet<Character> hashSet = new HashSet<Character>();
		if (characterString != null) {
			for (String s : characterString.split(" ")) {
				if (s.contains("..")) { // interval
					char startRange = s.charAt(0);
					char endRange = s.charAt(3);
					for (char c = startRange; c <= endRange; c++) {
						hashSet.add(c);
					}
				} else { // single character
					hashSet.add(s.charAt(0));
				}
			}
		}
		return hashSet;
	}
}
