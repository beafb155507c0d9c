/*
 * Exercises the expression parser and evaluator: parsing at a default radix, the fully
 * parenthesised toString form, C-like precedence, each operator's result, number literals and
 * syntax errors that report a 0-based column. Evaluation runs against a provider whose memory byte
 * at each address is that address's low byte.
 */
package expressions;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class ExpressionTest {

	/** Memory holds its address's low byte; banks are $4000 bytes. */
	public static final VariableProvider VARIABLES = new VariableProvider() {
		// Names other than these four throw UnknownVariableException, which the tests expect for
		// b.
		public long getValue(String name, boolean isSizeOfOperation) throws UnknownVariableException {
			switch (name) {
			case "a": return 0x12;
			case "hl": return 0xC123;
			case "source": return 0x4567;
			case "label": return 0x8123;
			default: throw new UnknownVariableException(name);
			}
		}
		public int readValue(int location, boolean signed, boolean bigEndian) {
			// Signed reads sign-extend the low byte, so @$f3 read as signed gives -13.
			return signed ? (byte) location : location & 0xFF;
		}
		public int readLocation(String length, int location, boolean bigEndian) {
			// The length hl reads two bytes, at location and location plus one; $c012 gives 0x1312
			// little-endian and 0x1213 big-endian, as the hl and ?hl cases show.
			return length.equals("hl") ? (bigEndian ? (location & 0xFF) << 8 | (location + 1) & 0xFF : ((location + 1) & 0xFF) << 8 | location & 0xFF) : location & 0xFF;
		}
		public int getBankAt(int location) {
			// At $4000 per bank, &source is 0x4567 / 0x4000 = 1 and &&hl is 0xC123 / 0x4000 = 3.
			return location / 0x4000;
		}
		public int mapBank(int physicalBank, int bankID) {
			// For example 2:$4123 maps to 2 * $4000 + $0123 = $8123.
			return physicalBank * 0x4000 + (bankID & 0x3FFF);
		}
		public boolean isConstant(String name) {
			return false;
		}
		public boolean isConstantRead(int location) {
			return false;
		}
	};

	static long eval(String text) throws Exception {
		return Expression.parse(text, 10).evaluate(VARIABLES);
	}

	@Test
	void parsesAndEvaluatesAsAUserWrites() throws Exception {
		Expression e = Expression.parse("1+2*3", 10);
		assertEquals(7, e.evaluate(VariableProvider.NO_VARIABLES));
		assertEquals("(1+(2*3))", e.toString());
		assertEquals(0b1010, eval("$ff & %1010"));
		assertEquals(0x34, eval("<$1234"));
		assertEquals(0x12, eval(">$1234"));
		assertEquals(1, eval("!0"));
		assertEquals(5, eval("-5 + 10"));
		assertEquals(1, eval("3 > 2"));
		assertEquals(0, eval("3 < 2 || 0"));
		assertEquals(0x13, eval("a + 1"));
		Exception unknown = assertThrows(UnknownVariableException.class, () -> eval("b + 1"));
		assertTrue(unknown.getMessage().contains("b"));
		// Columns count from 0, so the stray character after "1 + " is at column 4.
		Exception stray = assertThrows(ParseException.class, () -> eval("1 + `"));
		assertTrue(stray.getMessage().contains("column 4"));
	}

	@Test
	void precedenceFollowsC() throws Exception {
		// The bank colon binds looser than + and the @@ read binds looser than the colon; x parses
		// although it is unknown, because these strings are only parsed.
		String[][] cases = {
			{"-a*2", "(-a*2)"},
			{"1+2<<3", "((1+2)<<3)"},
			{"1<<2<3", "((1<<2)<3)"},
			{"1<2=1", "((1<2)=1)"},
			{"1=1&3", "((1=1)&3)"},
			{"1&3^2", "((1&3)^2)"},
			{"1^3|4", "((1^3)|4)"},
			{"1|2&&3", "((1|2)&&3)"},
			{"1&&2^^3", "((1&&2)^^3)"},
			{"1^^2||3", "((1^^2)||3)"},
			{"(1+2)*3", "((1+2)*3)"},
			{"8-2-1", "((8-2)-1)"},
			{"2:$4000+1", "(2:($4000+1))"},
			{"a @@ 2:$4000", "(a@@(2:$4000))"},
			{"(x) && &source = 2", "(x&&(&source=2))"},
		};
		for (String[] c : cases) {
			assertEquals(c[1], Expression.parse(c[0], 10).toString(), c[0]);
		}
		assertEquals(5, eval("8-2-1"));
	}

	@Test
	void eachOperatorHasItsMeaning() throws Exception {
		// Both ^ and ~ give exclusive or (6 with 3 gives 5), # works like % between values, >>
		// keeps the sign (-16 >> 2 = -4), and ^^ is a logical exclusive or.
		long[][] cases = {
			{eval("7/2"), 3}, {eval("7%4"), 3}, {eval("7#4"), 3}, {eval("6-9"), -3},
			{eval("$4000000000000000 ** 8"), 2}, {eval("1<<4"), 16}, {eval("-16>>2"), -4},
			{eval("2<=2"), 1}, {eval("2>=3"), 0}, {eval("2==2"), 1}, {eval("2!=2"), 0}, {eval("2<>3"), 1},
			{eval("6^3"), 5}, {eval("6~3"), 5}, {eval("6|3"), 7}, {eval("2&&0"), 0}, {eval("2^^0"), 1}, {eval("0||3"), 1},
			{eval("~0"), -1}, {eval("+4"), 4}, {eval("#4"), 4}, {eval("@$1f3"), 0xF3},
			{Expression.parse("@$f3", 10).evaluate(VARIABLES, true), -13},
			{eval("&source"), 1}, {eval("&&hl"), 3}, {eval("2:$4123"), 0x8123},
			{eval("a @@ $c012"), 0x12}, {eval("hl @@ $c012"), 0x1312}, {eval("?hl @@ $c012"), 0x1213},
		};
		for (int i = 0; i < cases.length; i++) {
			assertEquals(cases[i][1], cases[i][0], "case " + i);
		}
		assertTrue(Expression.parse("1 + hl", 10).hasVariables());
		assertFalse(Expression.parse("1 + 2:$4000", 10).hasVariables());
	}

	@Test
	void numberForms() throws Exception {
		assertEquals(0xc0ff, eval("$c0ff"));
		assertEquals(0xc0ff, eval("0xC0FF"));
		assertEquals(0xA1, eval("%1010_0001"));
		assertEquals('A', eval("'A'"));
		assertEquals('\n', eval("'\\n'"));
		assertEquals(49407, eval("49407"));
		// With radix 16, unprefixed numbers are hexadecimal, so 10 is 0x10 and 1f parses.
		assertEquals(0x10 + 0x12, Expression.parse("10 + a", 16).evaluate(VARIABLES));
		assertEquals(0x1f, Expression.parse("1f", 16).evaluate(VARIABLES));
	}

	@Test
	void syntaxErrorsNameTheColumn() {
		// Input that ends early reports the column just past its end, and an unknown escape in a
		// character literal reports an invalid number.
		String[][] cases = {
			{"1 +", "column 3"}, {"(1 + 2", "column 6"}, {"1 2", "column 2"}, {"1 + )", "column 4"},
			{"* 2", "column 0"}, {"", "column 0"}, {"19a", "column 2"}, {"'\\q'", "Invalid number"},
		};
		for (String[] c : cases) {
			ParseException ex = assertThrows(ParseException.class, () -> eval(c[0]), c[0]);
			assertTrue(ex.getMessage().contains(c[1]), ex.getMessage());
		}
	}
}
