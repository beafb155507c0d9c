/*
 * Builds and shows a modal dialog where the user picks which channels to record (a "Sum of
 * Channels" row, then one row per channel name of the sound output) and the folder for recordings.
 * The checkbox table edits a private copy of the defaults, and nothing is stored until OK writes
 * the choices as comma-separated booleans, plus the folder text, into the program properties.
 * Cancel, Escape and the close button dispose the dialog and drop the edits. The constructor ends
 * with setVisible on a modal dialog, so it blocks until the dialog is closed.
 */
package platform;

import common.ComponentWrapper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.filechooser.FileSystemView;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * Let the user set some properties for the sound recording.
 */
class SoundRecordingSettingsDialog extends JDialog {

	private final JTextField path;
	/**
	 * Index 0 holds the sum row and index i holds channel i-1, matching the table rows one to one.
	 */
	private final boolean[] channelsToRecord;

	/**
	 * Displays the sound recording dialog.
	 * 
	 * @param parent
	 *            the parent window
	 * @param soundOutput
	 *            the sound output
	 * @param recordDefaults
	 *            preset value for every channel to record (first value represents all channels
	 *            summed)
	 */
	public SoundRecordingSettingsDialog(final JFrame parent, final SoundOutput soundOutput, boolean[] recordDefaults) {
		super(parent, Emulicious.TITLE + " - Sound Recording Settings", true);

		// Arrays.copyOf pads with false or truncates, so the length always equals the row count.
		// For example, 2 defaults for 4 channels give 5 entries, and the last three are false.
		channelsToRecord = Arrays.copyOf(recordDefaults, soundOutput.getChannelNames().length + 1);
		setIconImages(parent.getIconImages());
		
		final JTable table = new JTable(new AbstractTableModel() {

			private final String[] COLUMN_NAMES = { "", "Channel Name" };

			@Override
			public int getColumnCount() {
				return COLUMN_NAMES.length;
			}

			@Override
			public String getColumnName(final int column) {
				return COLUMN_NAMES[column];
			}

			@Override
			public Class<?> getColumnClass(final int columnIndex) {
				return columnIndex == 0 ? Boolean.class : String.class;
			}

			@Override
			public int getRowCount() {
				return soundOutput.getChannelNames().length + 1;
			}

			@Override
			public Object getValueAt(final int rowIndex, final int columnIndex) {
				if (columnIndex == 0) {
					// The boxed Boolean matches getColumnClass for column 0, which makes JTable
					// draw a checkbox.
					return channelsToRecord[rowIndex];
				}
				if (rowIndex == 0) {
					return "Sum of Channels";
				}
				return soundOutput.getChannelNames()[rowIndex - 1];
			}

			@Override
			public boolean isCellEditable(final int rowIndex, final int columnIndex) {
				return columnIndex == 0 ? true : false;
			}

			@Override
			public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
				if (columnIndex == 0) {
					// This is an identity check, so any value other than the Boolean.TRUE instance
					// counts as unchecked.
					final boolean value = aValue == Boolean.TRUE ? true : false;
					// An uncheck only takes effect while some other row is still checked;
					// otherwise the row silently stays checked. A selection that starts with a
					// checked row therefore never becomes empty.
					if (!value) {
						// keep at least one channel selected
						for (int i = 0; i < channelsToRecord.length; i++) {
							if (i != rowIndex && channelsToRecord[i]) {
								channelsToRecord[rowIndex] = false;
								return;
							}
						}
					} else {
						channelsToRecord[rowIndex] = true;
					}
				}
			}
		}) {
			@Override
			public void updateUI() {
				super.updateUI();
				// Renderer sizes change with the look and feel, so the widths and row height are
				// measured again here.
				packColumns();
			}

			@Override
			public void tableChanged(final TableModelEvent e) {
				super.tableChanged(e);
				// An UPDATE event for all columns at HEADER_ROW is what a structure change fires,
				// and it is the only event that triggers resizing.
				if (e.getType() == TableModelEvent.UPDATE) {
					if (e.getColumn() == TableModelEvent.ALL_COLUMNS) {
						if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
							packColumns();
						}
					}
				}
			}

			private void packColumns() {
				// Without a header there is nothing to size yet, so sizing is skipped.
				if (getTableHeader() == null) {
					return;
				}

				// The checkbox column is pinned to the renderer's preferred width for row 0, so it
				// never grows.
				final int width = getCellRenderer(0, 0).getTableCellRendererComponent(this, getValueAt(0, 0), false,
						false, 0, 0).getPreferredSize().width;
				final TableColumn column = getColumnModel().getColumn(0);
				column.setPreferredWidth(width);
				column.setMaxWidth(width);

				final TableColumn column2 = getColumnModel().getColumn(1);
				int maxWidth = 0;
				// The name column is sized to the widest rendered name over all rows, plus the
				// intercell spacing.
				for (int i = 0; i < getRowCount(); i++) {
					maxWidth = Math.max(
							maxWidth,
							getCellRenderer(i, 1).getTableCellRendererComponent(this, getValueAt(i, 1), false, false,
									i, 1).getPreferredSize().width);
				}
				column2.setMaxWidth(maxWidth + getIntercellSpacing().width);
				column2.setPreferredWidth(maxWidth + getIntercellSpacing().width);

				// Every row gets the taller of the two renderers' preferred heights, measured on
				// row 0.
				setRowHeight(Math.max(getCellRenderer(0, 0)
						.getTableCellRendererComponent(this, getValueAt(0, 0), false, false, 0, 0).getPreferredSize().height, getCellRenderer(
						0, 1)
						.getTableCellRendererComponent(this, getValueAt(0, 1), false, false, 0, 1).getPreferredSize().height));

			}

			@Override
			public Dimension getPreferredScrollableViewportSize() {
				// The viewport asks for the whole table's size, so after pack() all rows show
				// without scrolling.
				return getPreferredSize();
			}
		};

		table.setFillsViewportHeight(true);
		table.setShowGrid(false);

		final JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(10, 10, 10, 10),
				BorderFactory.createTitledBorder("Channels to Export")));
		add(scrollPane, BorderLayout.WEST);

		// The empty first cell of this three-row grid pushes the folder panel into the middle
		// third.
		final JPanel right = new JPanel(new GridLayout(3, 1));
		final JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createTitledBorder("Folder for Sound Recordings"));
		right.add(new JPanel());
		right.add(ComponentWrapper.wrapComponent(panel));
		path = new JTextField(Emulicious.getSoundRecordingsDirectory().getAbsolutePath(), 40);
		panel.add(path);
		final JButton browse = new JButton(FileSystemView.getFileSystemView().getSystemIcon(
				Emulicious.getSoundRecordingsDirectory()));
		browse.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				showFolderFileChooser(SoundRecordingSettingsDialog.this);
			}
		});
		panel.add(browse);

		add(right, BorderLayout.CENTER);

		final JPanel buttonPanel = new JPanel();
		final JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent arg0) {
				// For example, with the sum checked and two unchecked channels this builds
				// "true,false,false".
				final StringBuilder is = new StringBuilder();
				for (int i = 0; i < channelsToRecord.length; i++) {
					if (is.length() > 0) {
						is.append(',');
					}
					is.append(channelsToRecord[i]);
				}
				Emulicious.getProperties().setProperty(Emulicious.getSoundRecorderProperty(), is.toString());
				Emulicious.getProperties().setProperty("SoundRecordingsDir", path.getText());
				SoundRecordingSettingsDialog.this.dispose();
			}
		});
		// set the ok button as the default Button
		getRootPane().setDefaultButton(ok);
		buttonPanel.add(ok);
		final JButton cancel = new JButton(new AbstractAction("Cancel") {
			@Override
			public void actionPerformed(final ActionEvent arg0) {
				SoundRecordingSettingsDialog.this.dispose();
			}
		});
		buttonPanel.add(cancel);
		// On Mac OS X, opening the window also opens a zero-size, undecorated modal child dialog.
		// Its dispose is queued before setVisible, which blocks, so the child closes on the next
		// event-queue turn.
		if ("Mac OS X".equals(System.getProperty("os.name"))) {
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowOpened(final WindowEvent e) {
					final JDialog dialog = new JDialog(SoundRecordingSettingsDialog.this, true);
					dialog.setUndecorated(true);
					dialog.setSize(0, 0);

					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							dialog.dispose();
						}
					});

					dialog.setVisible(true);
				}
			});
		}

		// Escape is bound to the Cancel button's own action, so both close the dialog the same
		// way.
		getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");
		getRootPane().getActionMap().put("Cancel", cancel.getAction());

		add(buttonPanel, BorderLayout.SOUTH);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(parent);
		setVisible(true);
	}

	/**
	 * Opens the folder selection dialog.
	 * 
	 * @param parent
	 *            the parent window
	 */
	void showFolderFileChooser(final Component parent) {
		// The chooser opens in the parent of the typed path with its last element preselected;
		// "/a/b" opens in "/a" with "b" selected. Only an approved choice replaces the text.
		final JFileChooser fc = new JFileChooser(new File(path.getText()).getParentFile());
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setDialogTitle("Save Sound Recordings To...");
		fc.setSelectedFile(new File(new File(path.getText()).getName()));
		if (fc.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
			path.setText(fc.getSelectedFile().getPath());
		}
	}
}
