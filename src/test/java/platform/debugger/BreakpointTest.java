/*
 * Checks how breakpoints survive being saved as attribute strings and read back, how unreadable
 * entries keep their attributes, and how a bank in the address is moved into a source condition.
 * Every test uses the shared evaluator over the expression test variables.
 */
package platform.debugger;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import expressions.ExpressionTest;

class BreakpointTest {

	/** label is at the virtual address $8123; banks are $4000 bytes. */
	static final ExpressionEvaluator EVALUATOR = new ExpressionEvaluator(ExpressionTest.VARIABLES, 16);

	static Breakpoint reload(Breakpoint breakpoint) {
		// Runs one save and load cycle: toString gives the attribute string, parseAttributes turns
		// it into a map, and create builds a breakpoint of the type the map names.
		return Breakpoint.create(Breakpoint.parseAttributes(breakpoint.toString()), EVALUATOR);
	}

	@Test
	void savedBreakpointsReadBackEqual() throws Exception {
		Breakpoint instruction = new Breakpoint("$c000", "", EVALUATOR);
		instruction.setMessage("a = {a} here");
		instruction.setCondition("a=1");
		// The end label+0f evaluates to $8123 + $0F = $8132, the value checked below.
		Watchpoint watchpoint = new Watchpoint("label", "label+0f", EVALUATOR, false, true, false, true, "", "hit at =x");
		for (Breakpoint saved : new Breakpoint[] {instruction, watchpoint}) {
			Breakpoint read = reload(saved);
			assertEquals(saved.getClass(), read.getClass());
			assertEquals(saved.toString(), read.toString());
			assertEquals(saved.getMessage(), read.getMessage());
			assertEquals(saved.getAddress(), read.getAddress());
			assertEquals(saved.getEnd(), read.getEnd());
			assertEquals(saved.isVirtualAddress(), read.isVirtualAddress());
		}
		// An empty end is saved as empty, while getEnd falls back to the start address $C000.
		assertEquals("", reload(instruction).getEndString());
		assertEquals(0xC000, instruction.getEnd());
		assertEquals(0x8132, watchpoint.getEnd());
		// The read and write flags survive the reload as they were given.
		assertTrue(((Watchpoint) reload(watchpoint)).isWrite());
		assertFalse(((Watchpoint) reload(watchpoint)).isRead());
	}

	@Test
	void badEntriesKeepTheirAttributes() {
		// Each entry is unreadable in a different way: an unknown label, no address at all, and an
		// incomplete expression.
		String[] entries = {
			"type=watchpoint address=nolabel end= enabled=true suspend=false read=true write=false condition=a%3d1 message=x",
			"type=instruction end=10 enabled=true suspend=true condition= message=",
			"type=instruction address=1+ end= enabled=true suspend=true condition= message=",
		};
		for (String entry : entries) {
			Map<String, String> attributes = Breakpoint.parseAttributes(entry);
			Breakpoint invalid = Breakpoint.create(attributes, EVALUATOR);
			assertInstanceOf(InvalidBreakpoint.class, invalid);
			// The invalid breakpoint writes out the same attributes it was given, so saving it
			// again loses nothing.
			assertEquals(attributes, Breakpoint.parseAttributes(invalid.toString()));
		}
		// An unknown type gives null instead of an invalid breakpoint.
		assertNull(Breakpoint.create(Breakpoint.parseAttributes("type=other address=1"), EVALUATOR));
		Breakpoint watchpoint = Breakpoint.create(Breakpoint.parseAttributes(entries[0]), EVALUATOR);
		assertTrue(watchpoint.isEnabled());
		// The percent-encoded %3d in the saved condition reads back as '='.
		assertEquals("a=1", watchpoint.getCondition());
	}

	@Test
	void bankMovesIntoTheCondition() throws Exception {
		// Both addresses give bank 2: 2:4123 names it directly, and label's $8123 = 2 × $4000 +
		// $0123 falls in bank 2.
		for (String address : new String[] {"2:4123", "label"}) {
			Watchpoint watchpoint = new Watchpoint(address, "", EVALUATOR, true, true, true, false, "a = 1", "");
			Breakpoint moved = watchpoint.moveBankToCondition(0x4000);
			assertEquals(0x0123, moved.getAddress());
			// The old condition is wrapped in parentheses before it is joined with the bank test,
			// so its own operators cannot change how the whole is grouped.
			assertEquals("(a = 1) && &source = 2", moved.getCondition());
			assertTrue(((Watchpoint) moved).isRead());
		}
		// A condition that already tests &source, with either = or ==, has its bank rewritten in
		// place instead of getting a second test, and the one already naming bank 2 comes out
		// unchanged.
		for (String condition : new String[] {"&source = 5 && a", "&source == 5 && a", "&source = 2 && a"}) {
			Breakpoint breakpoint = new Breakpoint("2:4123", "", EVALUATOR);
			breakpoint.setCondition(condition);
			assertEquals(condition.replace('5', '2'), breakpoint.moveBankToCondition(0x4000).getCondition());
		}
		// A bare number carries no bank to move, so the move is refused.
		assertThrows(IllegalStateException.class, () -> new Breakpoint("8123", "", EVALUATOR).moveBankToCondition(0x4000));
	}
}
