/*
 * Provides a debugger RAM search window that lists every RAM address the system reports and
 * narrows that list by comparing each address's value against a condition. The value is read as 1,
 * 2 or 4 bytes, signed or unsigned, in either byte order. The condition compares against the old
 * value, a hex constant, another address's value, or a change count. A single static instance is
 * built by open, refreshed by update, rebuilt for a new system by updateModel, and disposed by
 * close, which saves the geometry keys that the constructor reads back. The table model reads
 * straight from the entries field, so any edit or replacement of that list must be followed by
 * fireTableDataChanged. Reset, delete and search push a shallow copy of the list onto a bounded
 * undo stack first, and undo and redo swap whole lists between the two stacks.
 */
package platform.debugger;

import cheats.Cheat;

import common.ComponentWrapper;
import common.FontUtilities;
import common.MenuItem;
import common.ScreenUtilities;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import platform.Emulicious;

import system.DebuggableSystem;

import util.list.IntList;

/**
 * Owns the window and all search state; the nested icon classes draw the glyphs on the comparison
 * operator buttons.
 */
public class RAMSearchWindow {
    /**
     * The one open instance, or null; every static method acts on it only while it is non-null,
     * and update also requires it to be visible.
     */
    private static RAMSearchWindow ramSearchWindow;

	/**
	 * Supplies the address list and byte reads; updateModel replaces it and rebuilds everything
	 * derived from it.
	 */
	DebuggableSystem system;
    /**
     * Current candidate rows in model order; undo and redo replace the reference, which works
     * because the table model looks the field up on every call.
     */
    ArrayList<RAMSearchEntry> entries = new ArrayList<>();
    /**
     * Either a JFrame or a JDialog depending on asFrame, which is why setTitle and setJMenuBar
     * dispatch on its runtime type.
     */
    final Window window;
    JTable table;
    final DefaultTableModel tableModel;
    private final JLabel entriesLabel = new JLabel();

    /**
     * Index order matters: getCompareTo returns the selected index and isConstraintSatisfied
     * switches on it as 0 to 3.
     */
    private final JRadioButton[] compareTo = new JRadioButton[] {
            new JRadioButton("Old Value", true),
            new JRadioButton("Constant:"),
            new JRadioButton("Other RAM Value:"),
            new JRadioButton("Number of Changes:")
    };

    /**
     * Slot 0 stays null because Old Value takes no input; slots 1 to 3 are created in the
     * constructor and hold hexadecimal text.
     */
    final JTextField[] compareToValues = new JTextField[compareTo.length];

    /**
     * Index order matches cases 0 to 5 of the operator switch in isConstraintSatisfied, so
     * reordering the buttons changes which comparison each one performs.
     */
    private final JToggleButton[] comparisonOperator = new JToggleButton[] {
            new JToggleButton(new EqualsIcon(true), true),
            new JToggleButton(new NotEqualsIcon(true)),
            new JToggleButton(new LessThanIcon(true)),
            new JToggleButton(new LessThanOrEqualsIcon(true)),
            new JToggleButton(new GreaterThanIcon(true)),
            new JToggleButton(new GreaterThanOrEqualsIcon(true))
    };

    private final JCheckBox autoSearch = new JCheckBox("Search automatically");
    /**
     * Bytes per value; getValue reads the current selection on every call, so changing it affects
     * reads from then on.
     */
    private final JComboBox<Integer> size = new JComboBox<>(new Integer[] { 1, 2, 4 });
    private final JComboBox<String> type = new JComboBox<>(new String[] { "Unsigned", "Signed" });
    private final JCheckBox bigEndian = new JCheckBox("Big Endian");

    /**
     * Head is the newest snapshot, since push and pop work on the front; pushToUndoStack evicts
     * from the back.
     */
    private final LinkedList<ArrayList<RAMSearchEntry>> undoStack = new LinkedList<>();
    private final LinkedList<ArrayList<RAMSearchEntry>> redoStack = new LinkedList<>();

    /**
     * Builds the layout, wires listeners and restores saved geometry; asFrame picks the top-level
     * window type.
     */
    private RAMSearchWindow(Window parent, DebuggableSystem model, boolean asFrame) {
        window = asFrame ? new JFrame() : new JDialog();
        setTitle(Emulicious.TITLE + " - RAM Search");
        window.setIconImages(parent.getIconImages());

        this.system = model;
        // Runs before tableModel is assigned below, which is why clear tests tableModel for null;
        // the combo boxes already exist because field initializers run before the constructor
        // body.
        clear();

        entriesLabel.setBorder(BorderFactory.createEmptyBorder(4, 10, 4, 10));
        window.add(entriesLabel, BorderLayout.NORTH);
        window.add(createRAMSearchTable(tableModel = createTableModel()), BorderLayout.CENTER);

        JPanel configPanel = new JPanel(new BorderLayout());
        window.add(configPanel, BorderLayout.EAST);

        // Two rows by three columns: the labels on top, the controls beneath, and an empty label
        // above the Big Endian box.
        JPanel entriesByPanel = new JPanel(new GridLayout(2, 3));
        configPanel.add(entriesByPanel, BorderLayout.NORTH);
        entriesByPanel.add(new JLabel("Size"));
        entriesByPanel.add(new JLabel("Type"));
        entriesByPanel.add(new JLabel());
        entriesByPanel.add(size);
        entriesByPanel.add(type);
        entriesByPanel.add(bigEndian);

        JPanel comparePanel = new JPanel(new BorderLayout());
        configPanel.add(comparePanel, BorderLayout.SOUTH);
        // One row per compare option; the second column holds either a placeholder or that
        // option's value field.
        JPanel compareToPanel = new JPanel(new GridLayout(compareTo.length, 2));
        comparePanel.add(compareToPanel, BorderLayout.NORTH);
        compareToPanel.setBorder(BorderFactory.createTitledBorder("Compare To/By"));
        ButtonGroup g = new ButtonGroup();
        for (JRadioButton button : compareTo) {
            g.add(button);
        }
        for (int i = 0; i < compareTo.length; i++) {
            compareToPanel.add(compareTo[i]);

            // A blank label keeps the grid aligned for Old Value, which has no input of its own.
            if (i == 0) {
                compareToPanel.add(new JLabel());
            } else {
                compareToPanel.add(compareToValues[i] = new JTextField(8));
                // Fields start disabled because Old Value is the initially selected option; the
                // listener below enables only the field of the selected option.
                compareToValues[i].setEnabled(false);
            }

            // A final copy of the loop index is needed so the anonymous listener can capture it.
            final int selectedIndex = i;
            compareTo[i].addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        // The loop starts at 1 because compareToValues[0] is null.
                        for (int i = 1; i < compareToValues.length; i++) {
                            compareToValues[i].setEnabled(i == selectedIndex);
                        }
                    }
                }
            });
        }

        JPanel operatorPanel = new JPanel(new BorderLayout());
        comparePanel.add(operatorPanel, BorderLayout.SOUTH);

        JPanel operatorButtonsPanel = new JPanel(new GridLayout(compareTo.length, 2));
        operatorPanel.add(operatorButtonsPanel, BorderLayout.NORTH);
        operatorButtonsPanel.setBorder(BorderFactory.createTitledBorder("Comparison Operator"));
        // Replaces the layout set just above with comparisonOperator.length / 2 rows, which gives
        // 3 rows of 2 for the six operators.
        operatorButtonsPanel.setLayout(new GridLayout(comparisonOperator.length / 2, 2));
        // The group makes the operators mutually exclusive; Equals starts selected.
        ButtonGroup g2 = new ButtonGroup();
        for (JToggleButton button : comparisonOperator) {
            g2.add(button);
            operatorButtonsPanel.add(button);
        }

        JPanel buttonPanel = new JPanel(new GridLayout(2, 2));
        operatorPanel.add(buttonPanel, BorderLayout.SOUTH);
        JButton resetButton = new JButton("Reset");
        resetButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Snapshots first so the reset can be undone; clear then rereads all addresses,
                // setting old values to the current values and change counts to zero.
                pushToUndoStack();
                clear();
            }
        });
        buttonPanel.add(ComponentWrapper.wrapComponent(resetButton));

        JButton clearChangesButton = new JButton("Clear Change Counts");
        clearChangesButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // This is not pushed to the undo stack. Snapshots are shallow copies that share
                // these entry objects, so the zeroed counts also appear in them.
                for (RAMSearchEntry entry : entries) {
                    entry.resetChanges();
                }
                tableModel.fireTableDataChanged();
            }
        });
        buttonPanel.add(ComponentWrapper.wrapComponent(clearChangesButton));

        JButton searchButton = new JButton("Search");
        searchButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                search();
            }
        });

        buttonPanel.add(ComponentWrapper.wrapComponent(searchButton));
        buttonPanel.add(ComponentWrapper.wrapComponent(autoSearch));

        JMenuBar bar = new JMenuBar();
        setJMenuBar(bar);
        bar.add(makeMenuEdit());

        // Saved size and position are applied only when no other instance is visible; a stored
        // value that fails to parse as a number falls back to pack or to centring on the parent.
        if (ramSearchWindow == null || !ramSearchWindow.isVisible()) {
            try {
                window.setSize(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Width"),
                        Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Height"));
            } catch (NumberFormatException e) {
                window.pack();
            }
            try {
                window.setLocation(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "X"),
                        Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Y"));
            } catch (NumberFormatException e) {
                window.setLocationRelativeTo(parent);
            }
        }

        // Sanity check for location if monitor changes
        if (ScreenUtilities.getScreenAt(getX(), getY()) == null) {
            window.setLocationRelativeTo(parent);
        }



    }

    /**
     * Window itself has no setTitle, so the call goes to whichever concrete type was created.
     */
    private void setTitle(String string) {
        if (this.window instanceof JFrame) {
            ((JFrame) this.window).setTitle(string);
        } else if (this.window instanceof JDialog) {
            ((JDialog) this.window).setTitle(string);
        }
    }

    /**
     * Same dispatch as setTitle, for the menu bar.
     */
    private void setJMenuBar(JMenuBar bar) {
        if (this.window instanceof JFrame) {
            ((JFrame) this.window).setJMenuBar(bar);
        } else if (this.window instanceof JDialog) {
            ((JDialog) this.window).setJMenuBar(bar);
        }
    }

    void dispose() {
        window.dispose();
    }

    /**
     * The geometry getters are used by close to persist the window's bounds and by the
     * constructor's on-screen check.
     */
    int getX() {
        return window.getX();
    }

    int getY() {
        return window.getY();
    }

    int getWidth() {
        return window.getWidth();
    }

    int getHeight() {
        return window.getHeight();
    }

    boolean isShowing() {
        return window.isShowing();
    }

    boolean isVisible() {
        return window.isVisible();
    }

    void setVisible(boolean visible) {
        window.setVisible(visible);
    }

    /**
     * Undo and Redo use the platform shortcut modifier with Z and Y. While the menu is open, the
     * items show availability; on close both are re-enabled so their accelerators keep firing, and
     * undo and redo guard against empty stacks themselves.
     */
    private JMenu makeMenuEdit() {
        JMenu menuEdit = new JMenu("Edit");
        menuEdit.setMnemonic('e');

        final MenuItem menuItemUndo = new MenuItem("Undo", 'u');
        menuEdit.add(menuItemUndo);
        menuItemUndo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                undo();
            }
        });
        menuItemUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

        final MenuItem menuItemRedo = new MenuItem("Redo", 'r');
        menuEdit.add(menuItemRedo);
        menuItemRedo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                redo();
            }
        });
        menuItemRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

        menuEdit.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                menuItemUndo.setEnabled(canUndo());
                menuItemRedo.setEnabled(canRedo());
            }

            @Override
            public void menuDeselected(MenuEvent e) {
                menuItemUndo.setEnabled(true);
                menuItemRedo.setEnabled(true);
            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        });

        return menuEdit;
    }

    /**
     * Rebuilds the list with one entry per reported address, each starting with equal current and
     * old values and zero changes. It does not touch the undo or redo stacks, so callers snapshot
     * first if the reset should be undoable.
     */
    void clear() {
        entries.clear();
        IntList allAddresses = system.getAllRAMaddresses();
        int size = allAddresses.size();
	    for (int i = 0; i < size; i++) {
            // Reads with the current size, so a 2- or 4-byte setting also reads the following
            // addresses.
            entries.add(new RAMSearchEntry(allAddresses.get(i), getValue(allAddresses.get(i))));
        }
        if (tableModel != null) {
            tableModel.fireTableDataChanged();
        }
        updateEntriesLabel();
    }

    void updateEntriesLabel() {
        entriesLabel.setText(entries.size() + " addresses");
    }

    /**
     * getValueAt and getRowCount read the entries field, so the model's own row vector, created
     * with 0 rows, is never used. All cells are read-only.
     */
    private DefaultTableModel createTableModel() {
        return new DefaultTableModel(new Object[] {"Address", "Value", "Old Value", "Changes"}, 0) {
            @Override
            public boolean isCellEditable(int row, int col) {
                return false;
            }

            @Override
            public Object getValueAt(int row, int col) {
                RAMSearchEntry entry = entries.get(row);
                switch (col) {
                    // The raw int address; the Integer renderer formats it for display.
                    case 0: return entry.getAddress();
                    case 1: return entry.getValue();
                    case 2: return entry.getOldValue();
                    case 3: return entry.getChanges();
                }
                return null;
            }

            @Override
            public Class<?> getColumnClass(int col) {
                // Declaring Integer for the address column routes it to the custom Integer
                // renderer and gives numeric sorting; the other columns are Long.
                return col > 0 ? Long.class : Integer.class;
            }

            @Override
            public int getRowCount() {
                return entries.size();
            }
        };
    }

    private JScrollPane createRAMSearchTable(DefaultTableModel model) {
        JTable table = new JTable(model) {
            @Override
            public void setFont(Font font) {
                // A forced monospace font makes widths measured from a few sample rows hold for
                // every row.
                super.setFont(FontUtilities.ensureMonospaceFont(font));
            }

            // Sizes the columns whenever the look and feel is applied, including the explicit call
            // in createRAMSearchTable.
            @Override
            public void updateUI() {
                super.updateUI();
                TableCellRenderer renderer = getColumnModel().getColumn(0).getHeaderRenderer();
                if (renderer == null) {
                    renderer = getTableHeader().getDefaultRenderer();
                }
                TableColumn column;
                column = getColumnModel().getColumn(0);
                int maxWidth = renderer.getTableCellRendererComponent(this, column.getHeaderValue(),
                        false, false, -1, 0).getPreferredSize().width;
                int headerWidth = maxWidth;
                // Only every 4096th row is measured; with 65536 rows that is rows 0, 4096, ...
                // 61440, which is 16 samples.
                for (int row = 0; row < getRowCount(); row += 4096) {
                    maxWidth = Math.max(
                            maxWidth,
                            getCellRenderer(row, 0)
                                    .getTableCellRendererComponent(this, getValueAt(row, 0), false, false, row, 0)
                                    .getPreferredSize().width
                                    + getIntercellSpacing().width);
                }
                // Adds a 10% margin with truncation, so 50 px becomes 55.
                maxWidth *= 1.1f;
                // Lifting the old maximum first lets the width grow to the new minimum before the
                // maximum pins the column at exactly maxWidth.
                column.setMaxWidth(Integer.MAX_VALUE);
                column.setMinWidth(maxWidth);
                column.setMaxWidth(maxWidth);

                // The value columns share a minimum equal to the widest of the four header labels
                // plus intercell spacing.
                int maxColumnWidth = Math.max(renderer.getTableCellRendererComponent(this, getColumnModel().getColumn(1).getHeaderValue(),
                        false, false, -1, 1).getPreferredSize().width,
                        headerWidth);
                maxColumnWidth = Math.max(renderer.getTableCellRendererComponent(this, getColumnModel().getColumn(2).getHeaderValue(),
                        false, false, -1, 2).getPreferredSize().width,
                        maxColumnWidth);
                maxColumnWidth = Math.max(renderer.getTableCellRendererComponent(this, getColumnModel().getColumn(3).getHeaderValue(),
                        false, false, -1, 3).getPreferredSize().width,
                        maxColumnWidth);
                int preferredWidth;
                maxColumnWidth += getIntercellSpacing().width;
                // Rendering Integer.MAX_VALUE gives a preferred width wide enough for a ten-digit
                // decimal number.
                preferredWidth = renderer.getTableCellRendererComponent(this, Integer.MAX_VALUE, false, false,
                        0, 1).getPreferredSize().width;
                column = getColumnModel().getColumn(1);
                column.setMinWidth(maxColumnWidth);
                column.setPreferredWidth(preferredWidth);
                column = getColumnModel().getColumn(2);
                column.setMinWidth(maxColumnWidth);
                column.setPreferredWidth(preferredWidth);
                column = getColumnModel().getColumn(3);
                column.setMinWidth(maxColumnWidth);
                column.setPreferredWidth(preferredWidth);
                // Row height is taken from the preferred height of the rendered first address
                // cell.
                setRowHeight(getCellRenderer(0, 0).getTableCellRendererComponent(this,
                        getValueAt(0, 0), false, false, 0, 0).getPreferredSize().height);
            }
        };
        // Stored for deleteSelectedRows and updateValues, which need the table outside this
        // method.
        this.table = table;

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // The popup trigger is checked on both press and release because platforms differ
                // on which event carries it. An unselected row under the cursor becomes the only
                // selection, while a row inside an existing selection keeps it.
                if (e.isPopupTrigger()) {
                    int row = table.rowAtPoint(e.getPoint());
                    if (!table.getSelectionModel().isSelectedIndex(row)) {
                        table.getSelectionModel().setSelectionInterval(row, row);
                    }
                    showPopupMenu(table, e.getPoint());
                } else if (SwingUtilities.isLeftMouseButton(e)) {
                    // Any even click count (2, 4, ...) opens the editor, so rapid repeated clicks
                    // reopen it on every second click.
                    if (e.getClickCount() > 0 && (e.getClickCount() & 1) == 0) {
                        int selectedRow = table.getSelectedRow();
                        if (selectedRow >= 0) {
                            // View rows are converted to model rows because the row sorter may
                            // reorder the view.
                            openInMemoryEditor(entries.get(table
                                    .convertRowIndexToModel(selectedRow)));
                        }
                    }
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    int row = table.rowAtPoint(e.getPoint());
                    if (!table.getSelectionModel().isSelectedIndex(row)) {
                        table.getSelectionModel().setSelectionInterval(row, row);
                    }
                    showPopupMenu(table, e.getPoint());
                }
            }
        });

        // Delete and Backspace share one named action, which the popup menu's Delete item also
        // reuses.
        table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
        table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "delete");
        table.getActionMap().put("delete", new AbstractAction("Delete") {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteSelectedRows();
            }
        });

        // Formats addresses through the system and widens the address column during painting
        // whenever a cell needs more room. It only ever grows the column, pinning its maximum 8 px
        // above the new minimum.
        table.setDefaultRenderer(Integer.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                           int row, int column) {
                if (column == 0 && value instanceof Integer) {
                    value = system.virtualAddressToString((Integer)value).trim();
                }
                Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (column == 0) {
                    TableColumn tableColumn = table.getColumnModel().getColumn(column);
                    int width = component.getPreferredSize().width + table.getIntercellSpacing().width;
                    if (tableColumn.getWidth() < width) {
                        tableColumn.setMaxWidth(Integer.MAX_VALUE);
                        tableColumn.setMinWidth(width);
                        tableColumn.setMaxWidth(width + 8);
                    }
                }
                return component;
            }
        });

        // Sorting makes view indices differ from model indices, which is why every row lookup here
        // calls convertRowIndexToModel.
        table.setAutoCreateRowSorter(true);
        table.setFillsViewportHeight(true);
        // Runs the column sizing again now that the address renderer and sorter are installed.
        table.updateUI();
        JScrollPane scrollPane = new JScrollPane(table);

        scrollPane.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(4, 8, 8, 8), BorderFactory.createBevelBorder(BevelBorder.LOWERED)));
        return scrollPane;
    }

    /**
     * Does nothing without a selection; otherwise it snapshots for undo, then removes every
     * selected row.
     */
    void deleteSelectedRows() {
        if (table.getSelectedRow() < 0) {
            return;
        }
        pushToUndoStack();
        int[] selected = table.getSelectedRows();
        // Selected rows are view indices; map them to model indices and remove from the back
        for (int i = 0; i < selected.length; i++) {
            selected[i] = table.convertRowIndexToModel(selected[i]);
        }
        // Sorting ascending and removing from the highest index down keeps later indices valid.
        // For rows 2 and 5, removing 5 first leaves 2 in place, whereas removing 2 first would
        // shift 5 to 4.
        Arrays.sort(selected);
        for (int i = selected.length - 1; i >= 0; i--) {
            entries.remove(selected[i]);
        }
        tableModel.fireTableDataChanged();
        updateEntriesLabel();
    }

    /**
     * Builds a new menu on each call; its actions use getSelectedRow, which is the first selected
     * row even when several are selected.
     */
    void showPopupMenu(JTable table, Point location) {
        JPopupMenu menu = new JPopupMenu();
        MenuItem itemSelectInMemoryEditor = new MenuItem("Select in Memory Editor");
        menu.add(itemSelectInMemoryEditor);
        itemSelectInMemoryEditor.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int selectedRow = table.getSelectedRow();
                if (selectedRow >= 0) {
                    openInMemoryEditor(entries.get(table
                            .convertRowIndexToModel(selectedRow)));
                }

            }
        });
        // Bold marks the same action that a double-click performs.
        itemSelectInMemoryEditor.setFont(itemSelectInMemoryEditor.getFont().deriveFont(Font.BOLD));
        // Reuses the table's delete action; the accelerator is set so the menu displays the
        // shortcut.
        MenuItem itemDelete = new MenuItem(table.getActionMap().get("delete"));
        itemDelete.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0));
        menu.add(itemDelete);

        MenuItem itemAddCheat = new MenuItem("Add Cheat");
        menu.add(itemAddCheat);
        itemAddCheat.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int selectedRow = table.getSelectedRow();
                if (selectedRow >= 0) {
                    RAMSearchEntry entry = entries.get(table.convertRowIndexToModel(selectedRow));
                    // The address is cut to its low 16 bits and the value narrowed to int at click
                    // time. The cheat is fixed at size 1, little endian, with no compare value,
                    // whatever the Size and Big Endian settings.
                    int address = entry.getAddress() & 0xffff;
                    int value = (int)(entry.getValue());
                    Emulicious.getCheatModel().addCheat(new Cheat() {
                        @Override
                        public String getName() {
                            return "Unnamed";
                        }

                        @Override
                        public String getDomain() {
                            return "System Bus";
                        }

                        @Override
                        public String getDisplayType() {
                            return "h";
                        }

                        @Override
                        public int getAddress() {
                            return address;
                        }

                        @Override
                        public int getValue() {
                            return value;
                        }

                        @Override
                        public int getCompare() {
                            return -1;
                        }

                        @Override
                        public Comparator getComparator() {
                            return Comparator.NONE;
                        }

                        @Override
                        public int getSize() {
                            return 1;
                        }

                        @Override
                        public boolean isBigEndian() {
                            return false;
                        }
                    });
                    Emulicious.openCheatsWindow();
                }
            }
        });
        menu.show(table, location.x, location.y);
    }

    /**
     * Tries an additional memory location, then SRAM, then RAM, testing the low 16 bits of the
     * address; the full address is passed to mapVirtualAddress. If none match, nothing opens.
     */
    protected void openInMemoryEditor(RAMSearchEntry entry) {
        String handle = system.getAdditionalMemoryLocationAt(entry.getAddress() & 0xffff);
        if (handle != null) {
            Emulicious.openMemoryEditor(handle, system.mapVirtualAddress(entry.getAddress()));
        } else if (system.isSRAMaddress(entry.getAddress() & 0xffff)) {
            Emulicious.openMemoryEditorSRAM(system.mapVirtualAddress(entry.getAddress()));
        } else if (system.isRAMaddress(entry.getAddress() & 0xffff)) {
            Emulicious.openMemoryEditorRAM(system.mapVirtualAddress(entry.getAddress()));
        }
    }

    boolean canUndo() {
        return !undoStack.isEmpty();
    }

    /**
     * Moves the current list onto the redo stack and makes the newest snapshot current.
     */
    synchronized void undo() {
        if (!canUndo()) {
            return;
        }
        redoStack.push(entries);
        entries = undoStack.pop();
        updateEntriesLabel();
        tableModel.fireTableDataChanged();
    }

    boolean canRedo() {
        return !redoStack.isEmpty();
    }

    /**
     * Mirror of undo: the current list goes back onto the undo stack and the newest redo entry
     * becomes current.
     */
    synchronized void redo() {
        if (!canRedo()) {
            return;
        }
        undoStack.push(entries);
        entries = redoStack.pop();
        updateEntriesLabel();
        tableModel.fireTableDataChanged();
    }

    /**
     * A new action invalidates redo, so that stack is cleared. Eviction happens once the size
     * reaches 20, so at most 19 snapshots remain; pushing onto 19 gives 20, and the oldest is then
     * dropped.
     */
    void pushToUndoStack() {
        redoStack.clear();
        undoStack.push(new ArrayList<>(entries));
        if (undoStack.size() >= 20) {
            undoStack.removeLast();
        }
    }

    /**
     * Keeps entries that satisfy the condition and sets their old value to the value just read, so
     * the next Old Value search compares against this one. Synchronized with updateValues, undo
     * and redo, which also read or swap the list.
     */
    synchronized void search() {
        try {
            // Captured before pushToUndoStack can evict the oldest snapshot or clear redo, so both
            // can be restored if nothing is removed.
            ArrayList<RAMSearchEntry> oldest = undoStack.peekLast();
            LinkedList<ArrayList<RAMSearchEntry>> redo = new LinkedList<>(redoStack);
            pushToUndoStack();
            boolean stackRemove = true;
            Iterator<RAMSearchEntry> iterator = entries.iterator();
            while (iterator.hasNext()) {
                RAMSearchEntry entry = iterator.next();
                long value = getValue(entry.getAddress());
                if (isConstraintSatisfied(entry)) {
                    entry.setOldValue(value);
                } else {
                    iterator.remove();
                    stackRemove = false;
                }
            }
            // If nothing was removed, the snapshot equals the current list, so it is popped again,
            // the oldest snapshot it pushed out is put back and the redo history is kept. This
            // keeps searches that change nothing from changing the undo or redo history.
            if (stackRemove) {
                undoStack.pop();
                // The reference check detects eviction. If the stack held 19, the push made 20 and
                // dropped the oldest, so it is appended back; if the stack was empty, both sides
                // are null and nothing is added.
                if (undoStack.peekLast() != oldest) {
                    undoStack.addLast(oldest);
                }
                redoStack.addAll(redo);
            }
            updateEntriesLabel();
            tableModel.fireTableDataChanged();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the configured number of bytes and, for Signed, sign-extends by a narrowing cast. With
     * size 1 and byte 0xFF, Unsigned gives 255 and Signed gives -1; with size 2 and 0x8000, Signed
     * gives -32768.
     */
    long getValue(int address) {
	    long value = getRAMvalue(address, (Integer) size.getSelectedItem(), bigEndian.isSelected());
	    if (type.getSelectedIndex() > 0) {
	        switch ((Integer) size.getSelectedItem()) {
                case 1: value = (byte)value; break;
                case 2: value = (short)value; break;
                case 4: value = (int)value; break;
            }
        }
	    return value;
	}

    /**
     * Builds multi-byte values from single-byte reads via system.getByte, splitting 4 bytes into
     * two 2-byte halves. Little endian at A with bytes 78 56 34 12 gives 0x1234 from A+2, shifted
     * left 16 bits and OR-ed with 0x5678 from A, which yields 0x12345678.
     */
    private long getRAMvalue(int address, int size, boolean bigEndian) {
	    if (size <= 1) {
            return system.getByte(address);
        }
        if (bigEndian) {
            if (size == 2) {
                // Big endian puts the byte at the lower address in the high position.
                return (getRAMvalue(address, 1, bigEndian) << 8) | getRAMvalue(address + 1, 1, bigEndian);
            } else {
                return (getRAMvalue(address, size - 2, bigEndian) << 16)
                        | getRAMvalue(address + 2, 2, bigEndian);
            }
        } else {
            if (size == 2) {
                return (getRAMvalue(address + 1, 1, bigEndian) << 8) | getRAMvalue(address, 1, bigEndian);
            } else {
                return (getRAMvalue(address + 2, size - 2, bigEndian) << 16)
                        | getRAMvalue(address, 2, bigEndian);
            }
        }
    }

    /**
     * Calls updateValue first, so the value and change count are fresh, then picks the left and
     * right operands from the selected compare option. Any exception, such as an empty or non-hex
     * field, makes it return true, so entries are kept rather than dropped.
     */
    private boolean isConstraintSatisfied(RAMSearchEntry entry) {
        entry.updateValue();
        long value;
        long constraintValue = -1;
        try {
            switch (getCompareTo()) {
                case 0: // Old Value
                    value = entry.getValue();
                    constraintValue = entry.getOldValue();
                    break;
                case 1: // Constant
                    value = entry.getValue();
                    // Parsed as hexadecimal, so "1F" is 31. With Signed and size 1, byte 0xFF
                    // reads as -1, so "FF" (255) does not match it but "-1" does.
                    constraintValue = Long.parseLong(compareToValues[1].getText(), 16);
                    break;
                case 2: // Other RAM Value
                    value = entry.getValue();
                    // The field holds a hex address, read with the same size, sign and byte-order
                    // settings as the entries.
                    constraintValue = getValue(Integer.parseInt(compareToValues[2].getText(), 16));
                    break;
                case 3: // Number of Changes
                    value = entry.getChanges();
                    // Also hexadecimal, so "10" means 16 changes.
                    constraintValue = Integer.parseInt(compareToValues[3].getText(), 16);
                    break;
                default:
                    value = entry.getValue();
                    break;
            }
            switch (getComparisonOperator()) {
                case 0: // Equal To
                    return value == constraintValue;
                case 1: // Not Equal To
                    return value != constraintValue;
                case 2: // Less Than
                    return value < constraintValue;
                case 3: // Less Than Or Equal
                    return value <= constraintValue;
                case 4: // Greater Than
                    return value > constraintValue;
                case 5: // Greater Than Or Equal
                    return value >= constraintValue;
                default:
                    return true;
            }

        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Returns the index of the selected compare option, or -1 when none is selected.
     */
    private int getCompareTo() {
        for (int i = 0; i < compareTo.length; i++) {
            if (compareTo[i].isSelected()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the selected operator, or -1 when none is selected.
     */
    private int getComparisonOperator() {
        for (int i = 0; i < comparisonOperator.length; i++) {
            if (comparisonOperator[i].isSelected()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * One candidate address. value is the latest read, oldValue is the reference point for Old
     * Value comparisons, and changes counts reads that differed from the previous read. It is an
     * inner class so that reads use the window's current size settings.
     */
    private final class RAMSearchEntry {
        private final int address;

        private long value;
        private long oldValue;
        private long changes;

        public RAMSearchEntry(int address, long value) {
            this.address = address;
            this.value = oldValue = value;
        }

        public void setOldValue(long oldValue) {
            this.oldValue = oldValue;
        }

        /**
         * Counts one change per read that differs from the previous read, not per write to memory.
         * Both updateValues and isConstraintSatisfied call it.
         */
        public void updateValue() {
            long newValue = RAMSearchWindow.this.getValue(getAddress());
            if (newValue != value) {
                changes++;
            }
            this.value = newValue;
        }

        public void resetChanges() {
            this.changes = 0;
        }

        public int getAddress() {
            return address;
        }

        public long getValue() {
            return value;
        }

        public long getOldValue() {
            return oldValue;
        }

        public long getChanges() {
            return changes;
        }
    }

    /**
     * The row set is unchanged, so a repaint is enough and no model event is fired.
     */
    public synchronized void updateValues() {
        for (RAMSearchEntry entry : entries) {
            entry.updateValue();
        }
        table.repaint();
    }

    /**
     * Does nothing when there is no window or it is hidden. With automatic search, each call
     * filters the list; otherwise values and change counts are only refreshed.
     */
    public static void update() {
	    if (ramSearchWindow != null && ramSearchWindow.isVisible()) {
	        if (ramSearchWindow.autoSearch.isSelected()) {
                ramSearchWindow.search();
	        } else {
                ramSearchWindow.updateValues();
            }
	    }
	}

    /**
     * parentWindow and system are used only when the instance is first created; afterwards,
     * onlyIfExists true leaves an existing hidden window hidden.
     */
    public static void open(Window parentWindow, DebuggableSystem system, boolean onlyIfExists) {
        if (ramSearchWindow == null) {
            ramSearchWindow = new RAMSearchWindow(parentWindow, system, Emulicious.isUseFrames());
            ramSearchWindow.setVisible(true);
        } else if (!onlyIfExists) {
            ramSearchWindow.setVisible(true);
        }
    }

    /**
     * A new system invalidates every address, so both histories are cleared and the list is
     * rebuilt from the new system.
     */
    public static void updateModel(DebuggableSystem model) {
        if (ramSearchWindow != null) {
            ramSearchWindow.system = model;
            ramSearchWindow.undoStack.clear();
            ramSearchWindow.redoStack.clear();
            ramSearchWindow.clear();
        }
    }

    /**
     * Saves the open flag and bounds under the same keys the constructor reads, then disposes the
     * window and nulls the instance so the next open builds a fresh one.
     */
    public static void close() {
        if (ramSearchWindow != null) {
            Emulicious.getProperties().setProperty("Window" + ramSearchWindow.getClass().getSimpleName() + "Open", String.valueOf(ramSearchWindow.isVisible()));
            Emulicious.getProperties().setProperty("Window" + ramSearchWindow.getClass().getSimpleName() + "X", String.valueOf(ramSearchWindow.getX()));
            Emulicious.getProperties().setProperty("Window" + ramSearchWindow.getClass().getSimpleName() + "Y", String.valueOf(ramSearchWindow.getY()));
            Emulicious.getProperties().setProperty("Window" + ramSearchWindow.getClass().getSimpleName() + "Width", String.valueOf(ramSearchWindow.getWidth()));
            Emulicious.getProperties().setProperty("Window" + ramSearchWindow.getClass().getSimpleName() + "Height", String.valueOf(ramSearchWindow.getHeight()));
            ramSearchWindow.dispose();
            ramSearchWindow = null;
        }
    }

    /**
     * Draws a 16 by 16 glyph in the button's foreground colour, or gray when enabled is false. The
     * operator icons all follow this pattern.
     */
    public static final class LessThanIcon implements Icon {

        private boolean enabled;

        public LessThanIcon(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            if (enabled) {
                g.setColor(c.getForeground());
            } else {
                g.setColor(Color.GRAY);
            }
            Graphics2D g2d = ((Graphics2D) g);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setStroke(new BasicStroke(3));
            // Two 3 px antialiased strokes meet at the left point (3, 8), forming a chevron that
            // opens to the right.
            g2d.drawLine(x+3, y+8, x+12, y+4);
            g2d.drawLine(x+3, y+8, x+12, y+12);
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }
    }

    public static final class LessThanOrEqualsIcon implements Icon {

        private boolean enabled;

        public LessThanOrEqualsIcon(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            if (enabled) {
                g.setColor(c.getForeground());
            } else {
                g.setColor(Color.GRAY);
            }
            Graphics2D g2d = ((Graphics2D) g);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setStroke(new BasicStroke(3));
            // The chevron is raised to leave room for the bar filled beneath it.
            g2d.drawLine(x+3, y+6, x+12, y+3);
            g2d.drawLine(x+3, y+6, x+12, y+9);
            g.fillRect(x + 2, y + 12, 12, 3);
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }
    }

    public static final class EqualsIcon implements Icon {

        private boolean enabled;

        public EqualsIcon(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            if (enabled) {
                g.setColor(c.getForeground());
            } else {
                g.setColor(Color.GRAY);
            }
            // Two 3 px bars, at y 4 and y 10.
            g.fillRect(x + 2, y + 4, 12, 3);
            g.fillRect(x + 2, y + 10, 12, 3);
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }
    }

    public static final class NotEqualsIcon implements Icon {

        private boolean enabled;

        public NotEqualsIcon(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            if (enabled) {
                g.setColor(c.getForeground());
            } else {
                g.setColor(Color.GRAY);
            }
            Graphics2D g2d = ((Graphics2D) g);
            g.fillRect(x + 2, y + 4, 12, 3);
            g.fillRect(x + 2, y + 10, 12, 3);
            g2d.setStroke(new BasicStroke(3));
            // g and g2d are the same object, so this slash through the bars also uses the 3 px
            // stroke; no antialiasing hint is set for it.
            g.drawLine(x + 6, y + 2, x + 10, y + 14);
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }
    }

    public static final class GreaterThanIcon implements Icon {

        private boolean enabled;

        public GreaterThanIcon(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            if (enabled) {
                g.setColor(c.getForeground());
            } else {
                g.setColor(Color.GRAY);
            }
            Graphics2D g2d = ((Graphics2D) g);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setStroke(new BasicStroke(3));
            // The lines meet at the right point (12, 8), mirroring the less-than chevron.
            g2d.drawLine(x+3, y+4, x+12, y+8);
            g2d.drawLine(x+3, y+12, x+12, y+8);
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }
    }

    public static final class GreaterThanOrEqualsIcon implements Icon {

        private boolean enabled;

        public GreaterThanOrEqualsIcon(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            if (enabled) {
                g.setColor(c.getForeground());
            } else {
                g.setColor(Color.GRAY);
            }
            Graphics2D g2d = ((Graphics2D) g);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setStroke(new BasicStroke(3));
            g2d.drawLine(x+3, y+3, x+12, y+6);
            g2d.drawLine(x+3, y+9, x+12, y+6);
            // A bar below the raised chevron, matching the less-than-or-equals icon.
            g.fillRect(x + 2, y + 12, 12, 3);
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }
    }
}
