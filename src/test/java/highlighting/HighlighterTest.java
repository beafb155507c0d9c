/*
 * Loads ConTEXT .syn and Notepad++ user-language XML files from the test resources and pins the
 * exact HTML each highlighter produces, along with its colours and the exceptions for missing or
 * unsuitable files.
 */
package highlighting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;

import org.junit.jupiter.api.Test;

class HighlighterTest {

	/**
	 * Every highlighted line starts with this no-wrap body prefix and ends with the closing body
	 * and html tags.
	 */
	private static final String HTML = "<html><body style=\"white-space:nowrap\">";
	/**
	 * Each styled token is closed with all four end tags, whichever of bold, italic or underline
	 * it actually opened.
	 */
	private static final String END = "</b></i></u></font>";

	private static File data(String name) {
		return new File("src/test/resources/highlighting", name);
	}

	@Test
	void contextSynFile() throws FileNotFoundException {
		Highlighter h = ConTEXTHighlighter.loadFromFile(data("asm.syn"));
		// Spaces outside tokens become &nbsp; and < becomes &lt;, even inside comments; ConTEXT
		// colours are written with eight hex digits.
		assertEquals(HTML + "<font color=\"000000FF\"><b>ld" + END + "&nbsp;<font color=\"00000000\">a" + END
				+ "<font color=\"00000000\">," + END + "<font color=\"00FF0000\">$1F" + END
				+ "&nbsp;<font color=\"00808080\"><i>;&nbsp;x&lt;y" + END + "</body></html>", h.highlight("ld a,$1F ; x<y"));
		// An escaped quote does not end the string, so the whole literal stays one token.
		assertEquals(HTML + "<font color=\"00000000\">db" + END + "&nbsp;<font color=\"0000FF00\">\"a\\\"b\"" + END
				+ "<font color=\"00000000\">," + END + "<font color=\"00FF0000\">2" + END + "</body></html>", h.highlight("db \"a\\\"b\",2"));
		assertEquals(Color.WHITE, h.getBackground());
		assertEquals(new Color(0, 0, 0x80), h.getSelectionBackground());
		assertThrows(FileNotFoundException.class, () -> ConTEXTHighlighter.loadFromFile(data("missing.syn")));
		assertEquals(HTML + "<font color=\"00000000\">db" + END + "&nbsp;<font color=\"0000FF00\">\"&lt;\"" + END + "</body></html>",
				h.highlight("db \"<\""));
		Highlighter few = ConTEXTHighlighter.loadFromFile(data("few-colours.syn"));
		assertNull(few.getSelectionForeground());
		// Text that no rule styles is copied through plain, and a file without a selection
		// foreground gives null.
		assertEquals(HTML + "a,b</body></html>", few.highlight("a,b"));
	}

	@Test
	void notepadPlusPlusUdlFile() throws FileNotFoundException {
		Highlighter h = NotepadPlusPlusHighlighter.loadFromFile(data("asm.xml"));
		String op = "<font color=\"800080\">";
		// Text the language does not define, such as a and the comma, stays unstyled, while each
		// operator character becomes its own token.
		assertEquals(HTML + "<font color=\"FF0000\"><b>LD" + END + "&nbsp;a," + op + "(" + END + "<font color=\"0000FF\">$1F" + END
				+ op + "+" + END + "<font color=\"0000FF\">2" + END + op + ")" + END
				+ "&nbsp;<font color=\"808080\"><i>;&nbsp;x&lt;y" + END + "</body></html>", h.highlight("LD a,($1F+2) ; x<y"));
		assertEquals(HTML + "db&nbsp;<font color=\"00FF00\">\"a\\\"b\"" + END + "&nbsp;<font color=\"008000\">/* c */" + END
				+ "&nbsp;<font color=\"0000FF\">3" + END + "</body></html>", h.highlight("db \"a\\\"b\" /* c */ 3"));
		assertEquals(Color.BLACK, h.getForeground());
		assertEquals(HTML + "nop&nbsp;<font color=\"808080\"><i>;&nbsp;x" + END + "</body></html>",
				NotepadPlusPlusHighlighter.loadFromFile(data("line-comments.xml")).highlight("nop ; x"));
		assertThrows(FileNotFoundException.class, () -> NotepadPlusPlusHighlighter.loadFromFile(data("missing.xml")));
		// A file in the other format is rejected with the same exception as a missing file.
		assertThrows(FileNotFoundException.class, () -> NotepadPlusPlusHighlighter.loadFromFile(data("asm.syn")));
		assertEquals(HTML + "db&nbsp;<font color=\"00FF00\">\"&lt;\"" + END + "</body></html>", h.highlight("db \"<\""));
		assertEquals(HTML + "ld&nbsp;$1" + END + "F&nbsp;'" + END + "x</body></html>",
				NotepadPlusPlusHighlighter.loadFromFile(data("block-comments.xml")).highlight("ld $1F 'x"));
	}
}
