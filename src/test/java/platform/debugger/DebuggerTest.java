/*
 * Opens a debugger on a Game Boy running a small loop. It checks text search in the disassembly
 * listing, the find dialog, the sections of the generated listing, and watchpoints: their ranges,
 * access kinds, conditions, messages, pausing and their restoring when the debugger is reopened.
 * The CPU is stepped by hand one instruction at a time, so each test knows exactly which memory
 * accesses have happened.
 */
package platform.debugger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.cartridge.GBCartridge;
import components.cartridge.SMSCartridge;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import platform.Emulicious;
import system.GameBoy;
import system.MasterSystem;

class DebuggerTest {

	/** At 0x100: ld a,$12; then a loop: ld [$C010],a; ldh [$FF80],a; ldh [$FF40],a; ld a,[$C010]; inc a; jr. */
	private static final int[] PROGRAM = { 0x3E, 0x12, 0xEA, 0x10, 0xC0, 0xE0, 0x80, 0xE0, 0x40, 0xFA, 0x10, 0xC0, 0x3C, 0x18, 0xF3 };

	private GameBoy system;
	private Debugger debugger;

	@BeforeEach
	void open() {
		int[] rom = new int[0x8000];
		// The program is placed at $100, where execution begins, in an otherwise zero ROM.
		System.arraycopy(PROGRAM, 0, rom, 0x100, PROGRAM.length);
		system = new GameBoy(new GBCartridge(rom), button -> false);
		// Saved breakpoints for test.gb are removed so each test starts without any, and the pause
		// flag is cleared so that a watchpoint that pauses can be seen.
		Emulicious.getProperties().remove("Breakpoints.test.gb");
		Emulicious.setPaused(false);
		debugger = new Debugger();
		debugger.setSystem(system, new File("test.gb"));
	}

	@AfterEach
	void close() {
		Debugger.close();
	}

	private void step(int instructions) {
		for (int i = 0; i < instructions; i++) {
			system.getCpu().step();
		}
	}

	private static boolean paused() throws Exception {
		// The pause flag is read by reflection because the field is private.
		Field paused = Emulicious.class.getDeclaredField("paused");
		paused.setAccessible(true);
		return paused.getBoolean(null);
	}

	private String console() {
		// The console is flushed first so that buffered output reaches the text.
		debugger.console.flush();
		return debugger.console.getText();
	}

	private int selectedAddress() {
		return debugger.listing.getSelectedValue().getAddress();
	}

	@Test
	void findMovesThroughTheListing() {
		// Listing addresses follow the instruction sizes: ld a,$12 at $100, ld [$C010],a at $102,
		// the two ldh at $105 and $107, and ld a,[$C010] at $109. So LD A is found at $100 and
		// then at $109, and the next search wraps back to $100.
		assertTrue(debugger.find("LD A", false, true, false, false).startsWith("Found in line"));
		assertEquals(0x100, selectedAddress());
		debugger.findNext("LD A", false, true, false, false, false);
		assertEquals(0x109, selectedAddress());
		assertTrue(debugger.findNext("LD A", false, true, false, false, false).endsWith("(wrapped)"));
		assertEquals(0x100, selectedAddress());
		debugger.findNext("ld a, $1", false, false, false, false, true);
		assertEquals(0x100, selectedAddress());
		// As a regular expression, ld\w\s first matches the "ldh " at $105.
		debugger.find("ld\\w\\s", false, false, false, true);
		assertEquals(0x105, selectedAddress());
		debugger.find("ld", false, false, true, false);
		assertEquals(0x109, selectedAddress());
		assertEquals("\"LD\" not found", debugger.find("LD", true, true, false, false));
		assertEquals("\"ldh\" not found", debugger.findNext("ldh", false, false, false, false, false));
		// An unclosed group is reported in the returned message instead of being thrown.
		assertTrue(debugger.find("(", false, true, false, true).startsWith("Invalid regular expression"));
	}

	@Test
	void findDialogSearchesWhileTypingAndFindNextKeepsItsMatch() {
		Debugger.FindDialog dialog = new Debugger.FindDialog(debugger);
		JTextComponent query = (JTextComponent) dialog.find.getEditor().getEditorComponent();
		// Typing alone runs the search, which lands on the first ldh at $105, and Find Next then
		// moves on to the second at $107.
		query.setText("ldh");
		assertEquals(0x105, selectedAddress());
		dialog.findNext.actionPerformed(null);
		assertEquals(0x107, selectedAddress());
		// After the query changes to ld, Find Next continues after the current match at $107 and
		// reaches $109 instead of starting over.
		query.setText("ld");
		dialog.findNext.actionPerformed(null);
		assertEquals(0x109, selectedAddress());
		dialog.dispose();
	}

	@Test
	void listingHoldsHeaderBanksRamSectionsAndPorts() {
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < debugger.listing.getModel().getSize(); i++) {
			lines.add(debugger.listing.getModel().getElementAt(i).toString());
		}
		assertTrue(lines.get(0).startsWith("; If you want to reassemble"));
		int rom0 = lines.indexOf("SECTION \"rom0\", ROM0");
		// Only memory the program touches gets a section: $C010 in WRAM0, $FF80 in HRAM, and the
		// port $FF40 as an EQU on its low byte.
		assertEquals(List.of("", "SECTION \"wram_c010\", WRAM0[$C010]", "wC010: db", "", "SECTION \"hram_ff80\", HRAM[$FF80]", "wFF80: db", "",
				"; Ports", "rIO_40 EQU $40", "", "SECTION \"rom0\", ROM0"), lines.subList(2, rom0 + 1));
		// Each zero byte before the code is one nop line, so address n sits at index rom0 + 1 + n,
		// and this window covers $FF to $101.
		assertEquals(List.of("nop", "ld a, $12", "ld [$C010], a"), lines.subList(rom0 + 0x100, rom0 + 0x103));
		assertTrue(lines.contains("SECTION \"rom1\", ROMX, BANK[$1]"));
	}

	@Test
	void watchpointPrintsItsMessagePausesAndIsBackAfterARestart() throws Exception {
		// This watchpoint covers writes to $C000..$C0FF and has a condition on the value written.
		// Its message shows @source as that value and source as the address.
		debugger.addWatchpoint(0, -1, "$C000", "$C0FF", "@source > $12", "wrote {@source}\nat {source}", false, true);
		// Seven steps reach the first jr, and the only write in the range so far stored $12, which
		// fails the > $12 test.
		step(7);
		assertEquals("", console());
		assertFalse(paused());
		// The eighth step stores $13 after inc a, which passes the condition, prints the message
		// and pauses.
		step(1);
		assertEquals("wrote $13\nat $C010\n", console());
		assertTrue(paused());

		Breakpoint single = debugger.addWatchpoint(0, -1, "$FF80", "", "", "", true, true);
		// An empty end makes a watchpoint on a single address.
		assertEquals(single.getAddress(), single.getEnd());
		// An unknown start address throws with the evaluator's message and adds nothing, so two
		// watchpoints remain.
		Exception bad = assertThrows(Exception.class, () -> debugger.addWatchpoint(0, -1, "nowhere", "", "", "", true, true));
		assertEquals("Unknown variable: nowhere", bad.getMessage());
		assertEquals(2, debugger.breakpoints.size());

		String saved = debugger.breakpoints.get(0) + "|" + debugger.breakpoints.get(1);
		// Closing saves the breakpoints under test.gb, and a new debugger on the same file reads
		// them back in the same order and form.
		Debugger.close();
		debugger = new Debugger();
		debugger.setSystem(system, new File("test.gb"));
		assertEquals(saved, debugger.breakpoints.get(0) + "|" + debugger.breakpoints.get(1));
		// Six more steps run the two ldh, the load, inc a to $14, jr and the store, and the store
		// fires the watchpoint again.
		step(6);
		assertTrue(console().endsWith("wrote $14\nat $C010\n"));
	}

	@Test
	void watchpointsMatchTheirRangeAccessAndCondition() throws Exception {
		// One watchpoint covers each case: a read of $C010, ranges just after and just before it,
		// a condition that fails, a disabled one, writes to $FF80 and $FF40, and a condition that
		// cannot be evaluated.
		debugger.addWatchpoint(0, -1, "$C010", "", "", "read {a}", true, false);
		debugger.addWatchpoint(0, -1, "$C011", "$CFFF", "", "after", true, true);
		debugger.addWatchpoint(0, -1, "$BF00", "$C00F", "", "before", true, true);
		debugger.addWatchpoint(0, -1, "$C010", "", "a = $99", "false", true, true);
		debugger.addWatchpoint(0, -1, "$C010", "", "", "disabled", true, true).setEnabled(false);
		debugger.addWatchpoint(0, -1, "$FF80", "", "", "", false, true);
		debugger.addWatchpoint(0, -1, "$FF40", "", "b @@ $C010 = $12", "{zz} {1/0}", false, true);
		debugger.addWatchpoint(0, -1, "$FF40", "", "zz", "", false, true);
		// An incomplete condition is rejected when the watchpoint is added.
		assertThrows(Exception.class, () -> debugger.addWatchpoint(0, -1, "0", "", "a ==", "", true, true));
		// Six steps make one write to $C010, writes to $FF80 and $FF40, and one read of $C010. In
		// access order, the output shows the default message for an empty one, errors inside a
		// message in angle brackets, a condition that cannot be evaluated reported with the
		// watchpoint's address, and then the read. The neighbouring ranges, the $99 condition and
		// the disabled watchpoint stay silent.
		step(6);
		assertEquals("Watchpoint $FF80: write at $FF80\n<Unknown variable: zz> </ by zero>\nWatchpoint $FF40: Unknown variable: zz\nread $12\n", console());
	}

	@Test
	void variablesTreeShowsTheGroupsOfAMasterSystem() {
		// Switching to a Master System replaces the variable groups with that system's own and
		// leaves the listing empty.
		debugger.setSystem(new MasterSystem(new SMSCartridge(new int[0x8000]), button -> false, null), new File("test.sms"));
		List<Object> groups = new ArrayList<>();
		for (int i = 0; i < debugger.variablesModel.getChildCount(debugger.variablesModel.getRoot()); i++) {
			groups.add(debugger.variablesModel.getChild(debugger.variablesModel.getRoot(), i).toString());
		}
		assertEquals(List.of("Master System", "VDP", "PSG", "Cartridge", "FM"), groups);
		assertEquals(0, debugger.listing.getModel().getSize());
	}
}
