package platform.debugger;

import java.awt.Dimension;
import java.awt.Window;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import common.FontUtilities;

import platform.Emulicious;

import system.DebuggableSystem;
import system.GameBoy;

/**
 * Shows one memory region of the running system in rows of 16 hex bytes. A typed hex byte is
 * written to the system. SRAM is the cartridge's; the other regions are read and written on the
 * bus: RAM at 0xC000, the Game Boy's VRAM at 0x8000 and its HRAM at 0xFF80. Addresses are
 * offsets in the region, as DebuggableSystem.mapVirtualAddress gives them.
 */
public class MemoryEditor {
	/**
	 * Parallel arrays, matched by index. HRAM's 0x7F bytes run from 0xFF80 to 0xFFFE.
	 */
	private static final String[] BUS_REGIONS = { "RAM", "VRAM", "HRAM" };
	private static final int[] BUS_BASES = { 0xC000, 0x8000, 0xFF80 };
	private static final int[] BUS_LENGTHS = { 0x2000, 0x2000, 0x7F };

	private static MemoryEditor memoryEditor;

	private final JDialog window;
	private final JTable table;
	private DebuggableSystem system;
	private String region;
	private int[] sram;
	private int base;
	private int length;

	private MemoryEditor(Window parent) {
		window = new JDialog(parent);
		table = new JTable(new AbstractTableModel() {
			@Override
			public int getRowCount() {
				// Rounded up: HRAM's 0x7F bytes make 8 rows, the last holding 15 bytes.
				return (length + 15) / 16;
			}

			@Override
			public int getColumnCount() {
				return 17;
			}

			@Override
			public String getColumnName(int col) {
				return col == 0 ? "Address" : String.format("%02X", col - 1);
			}

			@Override
			public boolean isCellEditable(int row, int col) {
				// Column 0 and cells past the end of the region are read-only.
				return col > 0 && row * 16 + col - 1 < length;
			}

			@Override
			public Object getValueAt(int row, int col) {
				// Columns 1 to 16 are bytes 0 to 15 of the row: row 2, column 4 is offset 0x23.
				int offset = row * 16 + col - 1;
				if (col == 0) {
					// The region and the offset of the row's first byte, e.g. RAM:0010.
					return String.format("%s:%04X", region, row * 16);
				}
				return offset < length ? String.format("%02X", sram != null ? sram[offset] : system.getByte(base + offset)) : "";
			}

			@Override
			public void setValueAt(Object value, int row, int col) {
				int offset = row * 16 + col - 1;
				try {
					// The text is read as hex. Text that is not hex, or a value outside 00-FF,
					// leaves the byte as it was.
					int b = Integer.parseInt(value.toString().trim(), 16);
					if (b >= 0 && b < 0x100) {
						if (sram != null) {
							// SRAM is changed in the cartridge's array, not through the bus.
							sram[offset] = b;
						} else {
							system.setByte(base + offset, b);
						}
					}
				} catch (NumberFormatException e) {
				}
			}
		});
		table.setFont(FontUtilities.ensureMonospaceFont(table.getFont()));
		table.setCellSelectionEnabled(true);
		table.getTableHeader().setReorderingAllowed(false);
		table.getColumnModel().getColumn(0).setPreferredWidth(120);
		for (int i = 1; i < 17; i++) {
			table.getColumnModel().getColumn(i).setPreferredWidth(28);
		}
		table.setPreferredScrollableViewportSize(new Dimension(570, 320));
		window.add(new JScrollPane(table));
		window.pack();
		window.setLocationRelativeTo(parent);
	}

	/**
	 * Shows the region (RAM, SRAM, VRAM or an extra location's handle) with the byte at the
	 * address selected. A region the system does not have opens nothing.
	 */
	public static void open(Window parent, DebuggableSystem system, String region, int address) {
		int[] sram = null;
		int base = 0;
		int length;
		if (region.equals("SRAM")) {
			sram = system.getCartridge().getSRAM();
			length = sram == null ? 0 : sram.length;
		} else {
			int i = Arrays.asList(BUS_REGIONS).indexOf(region);
			// Unknown regions, and any region but RAM on a system that is not a Game Boy, get
			// length 0.
			length = i < 0 || i > 0 && !(system instanceof GameBoy) ? 0 : BUS_LENGTHS[i];
			base = length > 0 ? BUS_BASES[i] : 0;
		}
		// Returns before the window is made or changed, so an address outside the region, or a
		// region of length 0, opens nothing.
		if (address < 0 || address >= length) {
			return;
		}
		if (memoryEditor == null) {
			memoryEditor = new MemoryEditor(parent);
		}
		// One editor is reused; every open replaces its region before the table reloads.
		memoryEditor.system = system;
		memoryEditor.region = region;
		memoryEditor.sram = sram;
		memoryEditor.base = base;
		memoryEditor.length = length;
		memoryEditor.window.setTitle(Emulicious.TITLE + " - Memory Editor - " + region);
		((AbstractTableModel) memoryEditor.table.getModel()).fireTableDataChanged();
		// Column 0 holds the address, so byte address % 16 is in column address % 16 + 1.
		memoryEditor.table.changeSelection(address / 16, address % 16 + 1, false, false);
		memoryEditor.window.setVisible(true);
	}

	/** Shows the bytes as they are after a frame. */
	public static void update() {
		if (memoryEditor != null && memoryEditor.window.isVisible()) {
			// Cells read the system on each paint, so a repaint shows the current bytes.
			memoryEditor.table.repaint();
		}
	}

	public static void close() {
		if (memoryEditor != null) {
			memoryEditor.window.dispose();
			memoryEditor = null;
		}
	}
}
