/*
 * Reads an XML language definition with a SAX parser, using this object as the handler, and then
 * renders short texts as HTML with font color, bold, italic and underline tags. startElement,
 * characters and endElement fill a style map keyed by upper-cased style name and a raw keyword map
 * keyed by list name. The constructor then derives the keyword lookup, number prefixes, operators,
 * delimiter triples, comment markers and editor colors from those maps. highlight splits a text
 * into words and single symbols and passes each one to appendHighlightedToken or
 * appendHighlightedSymbol. The operator and delimiter start-character sets serve as a cheap filter
 * before any string match is tried.
 */
package highlighting;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;

import javax.swing.text.html.StyleSheet;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NotepadPlusPlusHighlighter extends DefaultHandler implements Highlighter {
	private static final String[] NO_VALUES = {};

	private boolean caseIgnored;

	/**
	 * Styles from WordsStyle elements, keyed by their name attribute in upper case, so lookups
	 * such as "DEFAULT" or "KEYWORDS3" must use upper case.
	 */
	private HashMap<String, WordsStyle> wordsStyles;
	/**
	 * Raw text of each Keywords element keyed by its name attribute as written; lookups here are
	 * case-sensitive, for example "Keywords1" or "Numbers, prefix1".
	 */
	private HashMap<String, String> keywords;

	/**
	 * Keyword to style; keys are upper-cased when caseIgnored is set, and highlight upper-cases
	 * tokens the same way before looking them up.
	 */
	private HashMap<String, WordsStyle> keyWordStyles;
	private boolean correctRootElement;
	/**
	 * Parse state shared by the SAX callbacks: the element last started, its name attribute and
	 * the text gathered since then.
	 */
	private String qName;
	private String value;
	private String name;
	/**
	 * Rendered HTML per text (the part before any line comment), so repeated texts skip
	 * tokenizing; entries are never removed.
	 */
	private HashMap<String, String> cache = new HashMap<>();
	private final String[] decimalNumberPrefixes;
	private final String[] extendedNumberPrefixes;
	private final String[] operators;
	/**
	 * Holds the first character of every non-empty operator, so most characters can be ruled out
	 * before comparing whole strings.
	 */
	private final BitSet operatorStartChars = new BitSet();
	private final String[] comments;
	/**
	 * Flat array of triples: start marker, escape sequence and end marker.
	 */
	private final String[] delimiters;
	/**
	 * Holds the first character of each non-empty start marker, at indices 0, 3, 6 and so on of
	 * delimiters.
	 */
	private final BitSet delimiterStartChars = new BitSet();
	private final String extraNumberCharacters;
	private final Color currentLineForeground;
	private final Color currentLineBackground;
	private final Color selectionForeground;
	private final Color selectionBackground;
	private final Color foreground;
	private final Color background;
	private StyleSheet styleSheet;

	public NotepadPlusPlusHighlighter(File file) throws FileNotFoundException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The parse drives startElement, characters and endElement on this object, which fill
			// wordsStyles, keywords and caseIgnored before anything below reads them.
			factory.newSAXParser().parse(file, this);
			if (wordsStyles != null && !wordsStyles.isEmpty()) {
				if (keywords != null && !keywords.isEmpty()) {
					this.keyWordStyles = new HashMap<>();
					// Counting down means that when a keyword appears in several lists, the
					// lowest-numbered list is stored last and wins.
					for (int i = 8; i >= 1; --i) {
						WordsStyle style = wordsStyles.get("KEYWORDS" + i);
						for (String keyword : splitKeywords("Keywords" + i)) {
							keyWordStyles.put(caseIgnored ? keyword.toUpperCase() : keyword, style);
						}
					}
					// Folder keywords are added last, so they take priority
					String[] codeFolders = { "Folders in code1", "Folders in code2" };
					String[] codeFolderSuffixes = { ", open", ", middle", ", close" };
					for (String codeFolder : codeFolders) {
						// "Folders in code1" becomes "FOLDER IN CODE1", the key under which that
						// style was stored.
						WordsStyle style = wordsStyles.get(codeFolder.replace("Folders", "Folder").toUpperCase());
						for (String codeFolderSuffix : codeFolderSuffixes) {
							for (String keyword : splitKeywords(codeFolder + codeFolderSuffix)) {
								keyWordStyles.put(caseIgnored ? keyword.toUpperCase() : keyword, style);
							}
						}
					}
				}
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			// A wrong root element or malformed XML before any style is passed on like a missing file.
			if (wordsStyles == null)
				throw (FileNotFoundException) new FileNotFoundException(file + ": " + e.getMessage()).initCause(e);
			e.printStackTrace();
		} catch (IOException e) {
			// A missing file is passed to the caller, while other IO errors, and parse errors after a
			// style was read, are printed and construction goes on with whatever was read before the
			// failure.
			if (e instanceof FileNotFoundException)
				throw (FileNotFoundException) e;
			e.printStackTrace();
		}
		// A definition with no DEFAULT style makes style null here, and the next line throws
		// NullPointerException.
		WordsStyle style = wordsStyles.get("DEFAULT");
		this.foreground = toColor(style.getFgColor());
		this.background = toColor(style.getBgColor());
		this.decimalNumberPrefixes = splitKeywords("Numbers, prefix1");
		this.extendedNumberPrefixes = splitKeywords("Numbers, prefix2");
		this.extraNumberCharacters = concatenateKeywords("Numbers, extras1");
		this.operators = splitKeywords("Operators1");
		for (String operator : operators) {
			if (!operator.isEmpty())
				operatorStartChars.set(operator.charAt(0));
		}
		// Delimiters come in triples: start marker, escape sequence and end marker, at indices j,
		// j+1 and j+2.
		// An empty escape or end marker of the last delimiter was dropped, so its triple is filled up
		// with empty markers again.
		String[] parts = splitNumberedKeywords("Delimiters");
		this.delimiters = Arrays.copyOf(parts, (parts.length + 2) / 3 * 3);
		Arrays.fill(delimiters, parts.length, delimiters.length, "");
		for (int i = 0; i < delimiters.length; i += 3) {
			if (!delimiters[i].isEmpty())
				delimiterStartChars.set(delimiters[i].charAt(0));
		}
		this.comments = splitNumberedKeywords("Comments");
		// Each channel of the background is inverted, so a white background (255,255,255) gives a
		// black selection text (0,0,0).
		this.selectionForeground = new Color(background.getRed() ^ 0xff, background.getGreen() ^ 0xff, background.getBlue() ^ 0xff);
		// Darkens each background channel to three quarters, so 255 becomes 191 through integer
		// division.
		this.selectionBackground = new Color(background.getRed() * 3 / 4, background.getGreen() * 3 / 4, background.getBlue() * 3 / 4);
		this.currentLineForeground = foreground;
		// With a white background and a black foreground, red is (255 + 0) / 2 = 127, green stays
		// 255 and blue is 0 ^ 0xff = 255.
		this.currentLineBackground = new Color((background.getRed() + foreground.getRed()) / 2, background.getGreen(), (foreground.getBlue() ^ 0xff));
	}

	/**
	 * Splits a keyword list on runs of whitespace; a missing list, or a value whose first piece is
	 * empty (an empty value, for one), yields an empty array.
	 */
	private String[] splitKeywords(String key) {
		if (keywords != null && !keywords.isEmpty()) {
			String keywordValue = keywords.get(key);
			if (keywordValue == null)
				return NO_VALUES;
			String[] parts = keywordValue.split("\\s+");
			if (parts.length > 0 && !parts[0].isEmpty())
				return parts;
			return new String[0];
		}
		return NO_VALUES;
	}

	/**
	 * Each entry carries a two-character prefix, which is cut off, and trailing empty entries are
	 * dropped. For example, "00[ 01 02" gives ["[", "", ""], which is trimmed to ["["]. An entry
	 * shorter than two characters makes substring throw StringIndexOutOfBoundsException.
	 */
	private String[] splitNumberedKeywords(String key) {
		if (keywords != null && !keywords.isEmpty()) {
			String keywordValue = keywords.get(key);
			if (keywordValue == null)
				return NO_VALUES;
			String[] parts = keywordValue.split("\\s+");
			for (int i = 0; i < parts.length; ++i)
				parts[i] = parts[i].substring(2);
			int length = parts.length;
			while (length > 0 && parts[length - 1].isEmpty())
				--length;
			return Arrays.copyOf(parts, length);
		}
		return NO_VALUES;
	}

	/**
	 * Returns the list with all spaces removed, for use as a character set in isNumberCharacter;
	 * it returns null rather than "" when no Keywords element was read at all.
	 */
	private String concatenateKeywords(String key) {
		if (keywords != null && !keywords.isEmpty()) {
			String keywordValue = keywords.get(key);
			if (keywordValue == null)
				return "";
			return keywordValue.replace(" ", "");
		}
		return null;

	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// The first element must be NotepadPlus; any other element before it aborts the parse,
		// which the constructor reports as FileNotFoundException while no style has been read.
		if ("NotepadPlus".equals(qName)) {
			this.correctRootElement = true;
		} else if (!correctRootElement) {
			throw new SAXException("Root element must be NotepadPlus");
		}
		this.qName = qName;
		this.name = attributes.getValue("name");
		if ("WordsStyle".equals(qName)) {
			if (wordsStyles == null)
				this.wordsStyles = new HashMap<>();

			// A WordsStyle without a name attribute makes name null, so toUpperCase throws
			// NullPointerException; a later style with the same name replaces an earlier one.
			wordsStyles.put(name.toUpperCase(), new WordsStyle(attributes));
		} else if ("Global".equals(qName)) {
			this.caseIgnored = "yes".equals(attributes.getValue("caseIgnored"));
		}

		// Resets the gathered text on every start tag, so a Keywords element keeps only the text
		// that follows its own start tag.
		this.value = "";
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if ("Keywords".equals(qName)) {
			if (keywords == null)
				this.keywords = new HashMap<String, String>();
			
			// A repeated list name overwrites the earlier value.
			keywords.put(name, value);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may deliver one element's text in several chunks, so the chunks are appended; text
		// is kept only while the last started element is Keywords.
		this.value += "Keywords".equals(qName) ? new String(ch, start, length) : "";
	}

	private static String findPrefix(String text, String[] prefixes) {
		return findPrefix(text, 0, prefixes);
	}

	/**
	 * Returns the first matching prefix in array order, not the longest, so the order of entries
	 * in the definition decides which prefix is found.
	 */
	private static String findPrefix(String text, int from, String[] prefixes) {
		if (text == null)
			return null;
		for (int i = 0; i < prefixes.length; ++i)
			if (text.startsWith(prefixes[i], from))
				return prefixes[i];
		return null;
	}

	private static boolean startsWithAny(String text, String[] prefixes) {
		return startsWithAny(text, 0, prefixes);
	}

	private static boolean startsWithAny(String text, int from, String[] prefixes) {
		if (findPrefix(text, from, prefixes) != null)
			return true;
		return false;
	}

	public static Highlighter loadFromFile(File file) throws FileNotFoundException {
		return new NotepadPlusPlusHighlighter(file);
	}

	/**
	 * Results look like "<html><body style=\"white-space:nowrap\">...</body></html>". A text with
	 * no styles, or a text that is null or empty, comes back unchanged.
	 */
	@Override
	public String highlight(String text) {
		if (wordsStyles == null || wordsStyles.isEmpty() || text == null || text.isEmpty())
			return text;
		String trailer;
		// Only the first 256 characters are highlighted; the rest is appended as plain text after the
		// highlighted part.
		if (text.length() >= 256) {
			trailer = text.substring(256);
			text = text.substring(0, 256);
		} else {
			trailer = "";
		}
		String tail = "";
		// comments[0] is the line-comment marker; everything from its first occurrence onward is
		// styled as one span and kept out of the cache key.
		if (comments != null && comments.length > 0 && !comments[0].isEmpty()) {
			int index = text.indexOf(comments[0]);
			if (index >= 0) {
				String before = toHtmlAttributes(wordsStyles.get("LINE COMMENTS"));
				if (before != null)
					tail += before;
				// After "<" is escaped, font tags written as text are turned back into markup, and
				// tabs and spaces become non-breaking spaces so the layout stays as written.
				tail += text.substring(index)
						.replace("<", "&lt;")
						.replace("&lt;font ", "<font ")
						.replace("&lt;/font>", "</font>")
						.replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;")
						.replace(" ", "&nbsp;");
				if (before != null)
					tail += "</b></i></u></font>";
				text = text.substring(0, index);
			}
		}
		String start = cache.get(text);
		int i;
		if (start == null) {
			StringBuilder sb = new StringBuilder();
			i = 0;
			// comments[3] and comments[4] are the block start and end markers. A text that ends
			// with the end marker, with the start marker either absent or at index 0, is styled as
			// one comment.
			if (comments.length > 4 && text.endsWith(comments[4]) && text.lastIndexOf(comments[3]) <= 0) {
				appendHtmlAttributes(sb, wordsStyles.get("COMMENTS"));
				sb.append(text.replace("<", "&lt;"));
				sb.append("</b></i></u></font>");
				i = text.length();
			}
			while (i < text.length()) {
				// A block comment runs to the end marker, or to the end of the text when no end
				// marker follows.
				if (comments.length > 4 && text.startsWith(comments[3], i)) {
					// a missing end marker (-1) is masked to Integer.MAX_VALUE and clamped to the text end
					int delimitStart = Math.min(text.length(), text.indexOf(comments[4], i + comments[3].length()) & 0x7fffffff);
					int delimitEnd = Math.min(text.length(), delimitStart + comments[4].length());
					appendHtmlAttributes(sb, wordsStyles.get("COMMENTS"));
					sb.append(text.substring(i, delimitEnd).replace("<", "&lt;"));
					sb.append("</b></i></u></font>");
					i = delimitEnd;
				} else {
					int operatorStart = i;
					// Scans ahead for the next word boundary: a control character or space, a
					// comma, a colon, an operator or a delimiter start.
					while (operatorStart < text.length()) {
						char ch = text.charAt(operatorStart);
						if (ch <= 0x20 || ch == ',' || ch == ':')
							break;
						if (operatorStartChars.get(ch) && startsWithAny(text, operatorStart, operators)) {
							// An operator does not end the word when an extended number prefix
							// starts at the same place and is followed by a number character, so a
							// signed or prefixed number stays in one piece.
							if (operatorStart + 1 >= text.length() || !startsWithAny(text, operatorStart, extendedNumberPrefixes) || !isNumberCharacter(text.charAt(operatorStart + 1)))
								break;
						}
						if (delimiterStartChars.get(ch)) {
							boolean stop = false;

							for (int j = 0; j < delimiters.length; j += 3)
								if (!delimiters[j].isEmpty() && text.startsWith(delimiters[j], operatorStart)) {
									stop = true;
									break;
								}

							if (stop)
								break;
						}
						++operatorStart;
					}

					int operatorEnd;
					String operator;
					// With no boundary left in the text, the rest is one word and there is no
					// symbol.
					if (operatorStart >= text.length()) {
						operatorEnd = operatorStart;
						operator = "";
					} else {
						operatorEnd = operatorStart + 1;
						operator = text.substring(operatorStart, operatorEnd);
					}
					

					for (int j = 0; j < delimiters.length; j += 3)
						if (!delimiters[j].isEmpty() && text.startsWith(delimiters[j], operatorStart)) {
							int delimitEnd = operatorStart + delimiters[j].length();
							// Starts looking for the end marker just after the start marker, so
							// identical start and end markers do not close the span at once.
							while (delimitEnd < text.length()) {
								// an end marker preceded by the escape sequence does not close the span
								if (text.startsWith(delimiters[j + 2], delimitEnd))
									if (delimiters[j + 1].isEmpty()
											|| !text.startsWith(delimiters[j + 1], delimitEnd - delimiters[j + 1].length()))
										break;
								++delimitEnd;
							}
							// With no end marker found, delimitEnd equals the text length and the
							// span is clamped to the text end.
							operatorEnd = Math.min(text.length(), delimitEnd + delimiters[j + 2].length());
							operator = "";
							break;
						}

					// a delimited span belongs to the word, a single symbol does not
					String word = text.substring(i, operatorEnd - operator.length());
					appendHighlightedToken(sb, word);
					appendHighlightedSymbol(sb, operator);
					i = operatorEnd;
				}
			}
			start = sb.toString();
			// Only the part before any line comment is cached; the tail and trailer are rebuilt on
			// each call.
			cache.put(text, start);
		}
		String result = start + tail;
		if (!trailer.isEmpty())
			result = "<html><body style=\"white-space:nowrap\">" + result + trailer.replace("<", "&lt;") + "</body></html>";
		else if (!result.isEmpty())
			result = "<html><body style=\"white-space:nowrap\">" + result + "</body></html>";
		return result;
	}

	/**
	 * Receives the one-character boundary symbol from highlight; tabs and spaces become
	 * non-breaking spaces and are never styled.
	 */
	private void appendHighlightedSymbol(StringBuilder out, String highlightedSymbol) {
		if (highlightedSymbol == null || highlightedSymbol.isEmpty())
			return;
		if (highlightedSymbol.length() == 1) { // single-character symbols first
			char ch = highlightedSymbol.charAt(0);
			switch (ch) {
				case 9:
					out.append("&nbsp;&nbsp;&nbsp;&nbsp;");
					return;
				case ' ':
					out.append("&nbsp;");
					return;
				case '<':
					highlightedSymbol = "&lt;";
			}
		}

		// Once "<" has been replaced, the symbol checked here starts with "&".
		if (operatorStartChars.get(highlightedSymbol.charAt(0)) && startsWithAny(highlightedSymbol, operators)) {
			appendHtmlAttributes(out, wordsStyles.get("OPERATORS"));
			out.append(highlightedSymbol);
			out.append("</b></i></u></font>");
		} else {
			out.append(highlightedSymbol);
		}
	}

	/**
	 * Words are tried in order as a plain number, a keyword, a number with an extended prefix, a
	 * delimited span and, last, plain text.
	 */
	private void appendHighlightedToken(StringBuilder out, String highlightedToken) {
		if (highlightedToken.isEmpty())
			return;
		// Digits are read from index 1 onward, together with any "." that is followed by a digit.
		// For example, "12.5px" puts "12.5" in the number style and leaves "px" plain.
		if (Character.isDigit(highlightedToken.charAt(0)) || startsWithAny(highlightedToken, decimalNumberPrefixes)) { // shortcut for unambiguous fully numeric tokens
			appendHtmlAttributes(out, wordsStyles.get("NUMBERS"));
			int numericTokenEnd = 1;
			while (numericTokenEnd < highlightedToken.length()
					&& (Character.isDigit(highlightedToken.charAt(numericTokenEnd))
							|| ((numericTokenEnd + 1 < highlightedToken.length() && highlightedToken.charAt(numericTokenEnd) == '.')
									&& Character.isDigit(highlightedToken.charAt(numericTokenEnd + 1)))))
				++numericTokenEnd;
			out.append(highlightedToken.substring(0, numericTokenEnd));
			out.append("</b></i></u></font>");
			out.append(highlightedToken.substring(numericTokenEnd, highlightedToken.length()).replace("<", "&lt;"));
		} else {
			// Tokens are trimmed before lookup, so whitespace left over from a delimited span does
			// not block a keyword match.
			WordsStyle style = keyWordStyles.get(caseIgnored ? highlightedToken.trim().toUpperCase() : highlightedToken.trim());
			if (style != null) { // literal keyword
				appendHtmlAttributes(out, style);
				out.append(highlightedToken);
				out.append("</b></i></u></font>");
			} else { // dynamic token given extended prefixes (with or without delimiters wrapping)
				String extendedPrefix = findPrefix(highlightedToken, extendedNumberPrefixes);
				if (extendedPrefix == null) {
					for (int j = 0; j < delimiters.length; j += 3)
						if (!delimiters[j].isEmpty() && highlightedToken.startsWith(delimiters[j])) {
							// The triple index j maps to a one-based style number: j = 3 looks up
							// "DELIMITERS2".
							appendHtmlAttributes(out, wordsStyles.get("DELIMITERS" + (j / 3 + 1)));
							out.append(highlightedToken.replace("<", "&lt;"));
							out.append("</b></i></u></font>");
							return;
						}
					out.append(highlightedToken.replace("<", "&lt;"));
				} else {
					appendHtmlAttributes(out, wordsStyles.get("NUMBERS"));
					// After the prefix, digits and the extra number characters are taken. For
					// example, with prefix "0x" and extras "abcdef", "0x1fz" colors "0x1f" and
					// leaves "z" plain.
					int numericTokenEnd = extendedPrefix.length();
					while (numericTokenEnd < highlightedToken.length() && isNumberCharacter(highlightedToken.charAt(numericTokenEnd)))
						++numericTokenEnd;
					out.append(highlightedToken.substring(0, numericTokenEnd));
					out.append("</b></i></u></font>");
					out.append(highlightedToken.substring(numericTokenEnd, highlightedToken.length()).replace("<", "&lt;"));
				}
			}
		}
	}

	private boolean isNumberCharacter(char c) {
		return Character.isDigit(c) || extraNumberCharacters.indexOf(c) >= 0;
	}

	/**
	 * Bits 1, 2 and 4 of the font style open bold, italic and underline. Callers always append the
	 * full closing sequence "</b></i></u></font>", whichever tags were opened and even when the
	 * style is null.
	 */
	private static StringBuilder appendHtmlAttributes(StringBuilder out, WordsStyle style) {
		if (style != null) {
			out.append("<font color=\"").append(style.getFgColor()).append("\">");
			if ((style.getFontStyle() & 1) != 0) {
				out.append("<b>");
			}
			if ((style.getFontStyle() & 2) != 0) {
				out.append("<i>");
			}
			if ((style.getFontStyle() & 4) != 0) {
				out.append("<u>");
			}
		}
		return out;
	}

	/**
	 * Returns null for a missing style, so the caller can skip both the opening tags and the
	 * closing sequence.
	 */
	private static String toHtmlAttributes(WordsStyle style) {
		if (style == null)
			return null;
		return appendHtmlAttributes(new StringBuilder(), style).toString();
	}

	/**
	 * Created lazily, on the first color conversion, which happens during construction.
	 */
	private StyleSheet getStyleSheet() {
		if (styleSheet == null)
			styleSheet = new StyleSheet();
		return styleSheet;
	}

	private Color toColor(String color) {
		return getStyleSheet().stringToColor(color);
	}

	/**
	 * One style as read from a WordsStyle element; only the colors and the font style bits are
	 * used by the rendering code.
	 */
	class WordsStyle {
		private final String fgColor;
		private final String bgColor;
		private final String fontName;
		private final int fontStyle;
		private final int nesting;

		WordsStyle(String fgColor, String bgColor, String fontName, int fontStyle, int nesting) {
			this.fgColor	= fgColor;
			this.bgColor	= bgColor;
			this.fontName	= fontName;
			this.fontStyle	= fontStyle;
			this.nesting	= nesting;
		}

		WordsStyle(String fgColor, String bgColor, String fontName, String fontStyle, String nesting) {
			// A missing or non-numeric fontStyle or nesting attribute makes Integer.parseInt throw
			// NumberFormatException, which aborts the parse.
			this(fgColor, bgColor, fontName, Integer.parseInt(fontStyle), Integer.parseInt(nesting));
		}

		public WordsStyle(Attributes atts) {
			this(atts.getValue("fgColor"), atts.getValue("bgColor"), atts.getValue("fontName"), atts.getValue("fontStyle"), atts.getValue("nesting"));
		}

		public String getFgColor() {
			return fgColor;
		}

		public String getBgColor() {
			return bgColor;
		}

		public String getFontName() {
			return fontName;
		}

		public int getFontStyle() {
			return fontStyle;
		}

		public int getNesting() {
			return nesting;
		}
	}

	/**
	 * These colors are fixed by the constructor and do not depend on any text passed to highlight.
	 */
	@Override
	public Color getForeground() {
		return foreground;
	}

	@Override
	public Color getBackground() {
		return background;
	}

	@Override
	public Color getSelectionForeground() {
		return selectionForeground;
	}

	@Override
	public Color getSelectionBackground() {
		return selectionBackground;
	}

	@Override
	public Color getCurrentLineForeground() {
		return currentLineForeground;
	}

	@Override
	public Color getCurrentLineBackground() {
		return currentLineBackground;
	}
}
