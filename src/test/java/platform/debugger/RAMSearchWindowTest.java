/*
 * Drives the RAM Search window through its buttons, fields and combo boxes, both on the running
 * emulator and on Game Boys whose RAM the tests fill directly. It checks finding a counter,
 * freezing it as a cheat and opening it in the memory editor. It also checks comparisons with old
 * values, constants, another address and change counts, as well as value sizes, signs, byte
 * orders, undo and redo. All Swing work runs on the event thread through edt, and the window is
 * closed after each test.
 */
package platform.debugger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import components.cartridge.GBCartridge;
import platform.Emulicious;
import system.GameBoy;

@Timeout(60)
class RAMSearchWindowTest {

	/** Writes 5 to 0xC001, then adds one to 0xC000 each time LY reaches 144. */
	static final int[] COUNTER = { 0x3E, 0x05, 0xEA, 0x01, 0xC0, 0xF0, 0x44, 0xFE, 0x90, 0x20, 0xFA, 0xFA, 0x00,
			0xC0, 0x3C, 0xEA, 0x00, 0xC0, 0xF0, 0x44, 0xFE, 0x90, 0x28, 0xFA, 0x18, 0xEB };
	/**
	 * This is the row count of the full candidate list that a reset or a search that cannot run
	 * leaves: $2000 + $7F addresses.
	 */
	static final int ALL = 0x2000 + 0x7F;

	interface Body {
		void run() throws Exception;
	}

	/**
	 * Checked exceptions are wrapped so that invokeAndWait passes them back and the test fails
	 * with them.
	 */
	static void edt(Body body) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			try {
				body.run();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * Only visible frames and dialogs are matched by title, and the first one found is returned.
	 */
	static Window window(String title) {
		for (Window w : Window.getWindows()) {
			if (w.isVisible() && title.equals(w instanceof JDialog ? ((JDialog) w).getTitle()
					: w instanceof JFrame ? ((JFrame) w).getTitle() : null)) {
				return w;
			}
		}
		throw new AssertionError(title + " is not open");
	}

	static <T extends Component> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(all((Container) child, type));
			}
			// A JMenu keeps its items in a popup menu instead of as children, so the popup is
			// searched as well to reach menu items.
			if (child instanceof JMenu) {
				found.addAll(all(((JMenu) child).getPopupMenu(), type));
			}
		}
		return found;
	}

	/**
	 * Clicks the first button, in depth-first order, whose text matches exactly.
	 */
	static void click(Container c, String text) {
		for (AbstractButton b : all(c, AbstractButton.class)) {
			if (text.equals(b.getText())) {
				b.doClick();
				return;
			}
		}
		throw new AssertionError(text);
	}

	Window ram() {
		return window(Emulicious.TITLE + " - RAM Search");
	}

	JTable table() {
		return all(ram(), JTable.class).get(0);
	}

	int rows() {
		return table().getModel().getRowCount();
	}

	/** Operators in order: = != < <= > >=. */
	void operator(int i) {
		List<JToggleButton> buttons = new ArrayList<>();
		for (JToggleButton b : all(ram(), JToggleButton.class)) {
			// Only plain JToggleButtons are kept, which leaves out radio buttons and check boxes,
			// both subclasses of it, and the order of the list gives the operator index.
			if (b.getClass() == JToggleButton.class) {
				buttons.add(b);
			}
		}
		buttons.get(i).doClick();
	}

	/** Compare to Constant (1), Other RAM Value (2) or Number of Changes (3) with the text. */
	void compareTo(String radio, int field, String text) {
		click(ram(), radio);
		// The field number is a 1-based index into the window's text fields in component order.
		all(ram(), JTextField.class).get(field - 1).setText(text);
	}

	void search(int operator) {
		operator(operator);
		click(ram(), "Search");
	}

	/**
	 * Fills RAM from $C000 with the given bytes, then opens the window on this system.
	 */
	GameBoy openOn(int... bytes) {
		GameBoy gb = new GameBoy(new GBCartridge(new int[0x8000]), button -> false);
		for (int i = 0; i < bytes.length; i++) {
			gb.setByte(0xC000 + i, bytes[i]);
		}
		RAMSearchWindow.open(new JFrame(), gb, false);
		// the running program may have reopened the window on its own system
		RAMSearchWindow.updateModel(gb);
		return gb;
	}

	long valueAt(int address) {
		for (int row = 0; row < rows(); row++) {
			// Column 0 holds the address as an Integer and column 1 holds the value as a Long.
			if (table().getModel().getValueAt(row, 0).equals(address)) {
				return (Long) table().getModel().getValueAt(row, 1);
			}
		}
		throw new AssertionError(address);
	}

	/** Right-clicks the first row and clicks the item of the popup menu. */
	void popup(String item) {
		JTable t = table();
		// A right-button press at (5, 5) with the popup-trigger flag set falls on the first row.
		// The popup that shows is then hidden and its item is clicked.
		t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3));
		for (Window w : Window.getWindows()) {
			for (JPopupMenu menu : all(w, JPopupMenu.class)) {
				if (menu.isVisible()) {
					menu.setVisible(false);
					click(menu, item);
					return;
				}
			}
		}
		throw new AssertionError(item);
	}

	@Test
	void findsTheCounterFreezesItAndOpensItInTheMemoryEditor(@TempDir File dir) throws Exception {
		File rom = new File(dir, "counter.gb");
		try (FileOutputStream out = new FileOutputStream(rom)) {
			// The $100 zero bytes put the counter program at $100.
			out.write(new byte[0x100]);
			for (int b : COUNTER) {
				out.write(b);
			}
		}
		Emulicious.main(new String[] { rom.getPath() });
		long[] value = new long[1];
		edt(() -> {
			// Pausing means frames advance only through the runFrame calls here, so the counter
			// rises a known number of times.
			Emulicious.setPaused(true);
			Emulicious.getSystem().runFrame();
			click(((JFrame) window(Emulicious.TITLE)).getJMenuBar(), "RAM Search");
			// Reset fills the list with every address before the frames run.
			click(ram(), "Reset");
			assertEquals(ALL, rows());
			for (int i = 0; i < 3; i++) {
				Emulicious.getSystem().runFrame();
			}
			// Operator 4 is >, and with no comparison chosen it compares against the values read
			// at the reset. After three frames only the counter at $C000, which rose, remains.
			search(4);
			assertEquals(1, rows());
			value[0] = valueAt(0xC000);
			popup("Add Cheat");
			assertEquals(1, all(window(Emulicious.TITLE + " - Cheats"), JTable.class).get(0).getRowCount());
			Emulicious.setPaused(false);
		});
		// Half a second of running gives the program time to count on, and the cheat must keep the
		// byte at the value found.
		Thread.sleep(500);
		edt(() -> {
			assertEquals(value[0], Emulicious.getSystem().getByte(0xC000));
			popup("Select in Memory Editor");
			JTable editor = all(window(Emulicious.TITLE + " - Memory Editor - RAM"), JTable.class).get(0);
			// Column 1 is the first byte of the row, so row 0, column 1 is $C000, and column 2
			// edits $C001.
			assertEquals(0, editor.getSelectedRow());
			assertEquals(1, editor.getSelectedColumn());
			editor.getModel().setValueAt("2A", 0, 2);
			assertEquals(0x2A, Emulicious.getSystem().getByte(0xC001));
			Window cheats = window(Emulicious.TITLE + " - Cheats");
			all(cheats, JTable.class).get(0).setRowSelectionInterval(0, 0);
			click(cheats, "Remove");
			// Removing the selected cheat empties the cheat list.
			assertEquals(0, Emulicious.getCheatModel().getCheats().size());
			Emulicious.setPaused(true);
		});
	}

	@Test
	void comparesWithOldValuesConstantsOtherAddressesAndChangeCounts() throws Exception {
		edt(() -> {
			GameBoy gb = openOn(0, 5, 7);
			// A constant that does not parse leaves the list unchanged.
			compareTo("Constant:", 1, "zz");
			search(0);
			assertEquals(ALL, rows());
			compareTo("Constant:", 1, "5");
			search(0);
			assertEquals(1, rows());
			click(ram(), "Undo");
			compareTo("Constant:", 1, "0");
			// Searching != 0 leaves only $C001 and $C002, which hold 5 and 7.
			search(1);
			assertEquals(2, rows());
			// Each row holds the operator, the constant and the address left. < 6 and <= 5 keep
			// $C001 (5), while > 5 and >= 7 keep $C002 (7). Constants are read as hexadecimal, and
			// Undo returns to the two rows each time.
			int[][] kept = { { 2, 6, 0xC001 }, { 3, 5, 0xC001 }, { 4, 5, 0xC002 }, { 5, 7, 0xC002 } };
			for (int[] k : kept) {
				compareTo("Constant:", 1, Integer.toHexString(k[1]));
				search(k[0]);
				assertEquals(1, rows());
				assertEquals(k[2], table().getModel().getValueAt(0, 0));
				click(ram(), "Undo");
			}
			// Comparing = against the value at $C002 (7) keeps only $C002 itself.
			compareTo("Other RAM Value:", 2, "C002");
			search(0);
			assertEquals(0xC002, table().getModel().getValueAt(0, 0));
			click(ram(), "Undo");
			gb.setByte(0xC001, 9);
			RAMSearchWindow.update();
			// $C001 changed once before the window updated, so a change count of 1 picks it out.
			compareTo("Number of Changes:", 3, "1");
			search(0);
			assertEquals(0xC001, table().getModel().getValueAt(0, 0));
			click(ram(), "Undo");
			// $C002 changes without an update, so = Old Value keeps only $C001, whose value 9
			// matches what the window last read.
			gb.setByte(0xC002, 8);
			click(ram(), "Old Value");
			search(0);
			assertEquals(0xC001, table().getModel().getValueAt(0, 0));
		});
	}

	@Test
	void readsSizesSignsAndByteOrders() throws Exception {
		edt(() -> {
			openOn(0xFE, 0xFF, 0x00, 0x80);
			List<JComboBox> combos = all(ram(), JComboBox.class);
			combos.get(0).setSelectedItem(2);
			// Two signed bytes read little endian turn $FE, $FF into $FFFE = -2.
			combos.get(1).setSelectedItem("Signed");
			// Each step changes one setting: big endian gives $FEFF = -257, unsigned gives $FEFF,
			// four bytes big endian give $FEFF0080, little endian gives $8000FFFE, and signed
			// gives $8000FFFE - 2^32 = -$7FFF0002.
			long[] expected = { -2, -257, 0xFEFF, 0xFEFF0080L, 0x8000FFFEL, -0x7FFF0002 };
			for (int i = 0; i < expected.length; i++) {
				RAMSearchWindow.update();
				assertEquals(expected[i], valueAt(0xC000), "step " + i);
				switch (i) {
					case 0: click(ram(), "Big Endian"); break;
					case 1: combos.get(1).setSelectedItem("Unsigned"); break;
					case 2: combos.get(0).setSelectedItem(4); break;
					case 3: click(ram(), "Big Endian"); break;
					case 4: combos.get(1).setSelectedItem("Signed"); break;
				}
			}
			combos.get(0).setSelectedItem(2);
			// Back at two signed bytes, still little endian, the constant -2 finds $C000 and no
			// other address.
			compareTo("Constant:", 1, "-2");
			search(0);
			assertEquals(0xC000, table().getModel().getValueAt(0, 0));
			assertEquals(1, rows());
		});
	}

	@Test
	void undoesAndRedoesSearchesDeletionsAndResets() throws Exception {
		edt(() -> {
			openOn(1, 2, 3);
			compareTo("Constant:", 1, "0");
			search(1);
			assertEquals(3, rows());
			click(ram(), "Undo");
			assertEquals(ALL, rows());
			click(ram(), "Redo");
			assertEquals(3, rows());
			// Two of the three rows are selected and removed through the table's delete action.
			table().setRowSelectionInterval(0, 1);
			table().getActionMap().get("delete").actionPerformed(null);
			assertEquals(1, rows());
			click(ram(), "Undo");
			assertEquals(3, rows());
			click(ram(), "Reset");
			assertEquals(ALL, rows());
			click(ram(), "Undo");
			assertEquals(3, rows());
			// After the model moves to another system, Undo gives the full list and not the
			// earlier three rows.
			RAMSearchWindow.updateModel(new GameBoy(new GBCartridge(new int[0x8000]), button -> false));
			click(ram(), "Undo");
			assertEquals(ALL, rows());
		});
	}

	@AfterEach
	void close() throws Exception {
		edt(RAMSearchWindow::close);
	}
}
