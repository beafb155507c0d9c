/*
 * Shows the cheats of a CheatModel in a table inside one shared dialog. The table model reads the
 * model's cheat list on every query and keeps no copy. open builds the dialog only once and
 * afterwards just refreshes and shows it, so a different model passed later is ignored until close
 * disposes the dialog and clears the static field. Remove first collects the selected cheats, then
 * removes them, then tells the table its data changed.
 */
package platform.debugger;

import cheats.Cheat;
import cheats.CheatModel;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import platform.Emulicious;

/**
 * Lists the cheat model's cheats; Remove takes the selected ones out of the model.
 */
public class CheatsWindow {
	private static final String[] COLUMNS = { "Name", "Address", "Value", "Size" };

	private static CheatsWindow cheatsWindow;

	private final JDialog window;
	private final CheatModel model;
	private final AbstractTableModel tableModel = new AbstractTableModel() {
		@Override
		public int getRowCount() {
			return model.getCheats().size();
		}

		@Override
		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int col) {
			return COLUMNS[col];
		}

		@Override
		public Object getValueAt(int row, int col) {
			Cheat cheat = model.getCheats().get(row);
			switch (col) {
				case 0: return cheat.getName();
				case 1: return String.format("$%04X", cheat.getAddress());
				// The digit count is twice the size in bytes, and the value is masked to that many
				// bytes. For example, size 2 gives "%04X" with mask (1 << 16) - 1 = 0xFFFF, so a
				// value of 0x12345 shows as $2345.
				case 2: return String.format("$%0" + 2 * cheat.getSize() + "X", cheat.getValue() & ((1L << 8 * cheat.getSize()) - 1));
				default: return cheat.getSize();
			}
		}
	};

	private CheatsWindow(Window parent, CheatModel model) {
		this.model = model;
		window = new JDialog(parent, Emulicious.TITLE + " - Cheats");
		JTable table = new JTable(tableModel);
		window.add(new JScrollPane(table), BorderLayout.CENTER);
		JButton remove = new JButton("Remove");
		remove.addActionListener(e -> {
			// Rows are turned into cheats before anything is removed, because removing one cheat
			// shifts the indexes of the rows after it onto other cheats.
			List<Cheat> selected = new ArrayList<>();
			for (int row : table.getSelectedRows()) {
				selected.add(model.getCheats().get(row));
			}
			for (Cheat cheat : selected) {
				model.removeCheat(cheat);
			}
			tableModel.fireTableDataChanged();
		});
		window.add(remove, BorderLayout.SOUTH);
		window.pack();
		window.setLocationRelativeTo(parent);
	}

	public static void open(Window parent, CheatModel model) {
		if (cheatsWindow == null) {
			cheatsWindow = new CheatsWindow(parent, model);
		}
		cheatsWindow.tableModel.fireTableDataChanged();
		cheatsWindow.window.setVisible(true);
	}

	public static void close() {
		if (cheatsWindow != null) {
			cheatsWindow.window.dispose();
			cheatsWindow = null;
		}
	}
}
