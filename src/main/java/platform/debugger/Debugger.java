/*
 * A single debugger frame, referenced statically while it is open, shows a disassembly listing,
 * watchpoints, a console and a variable tree for the running system. Static emulator listeners
 * rebind it when a ROM is opened and refresh its variables after every frame. setSystem is the
 * hub. It detaches the memory listener from the previous CPU and clears the watchpoints and
 * variables. It then disassembles a Game Boy ROM, builds the variable tree, reloads the
 * watchpoints saved under the ROM's file name and attaches the listener again. Each memory access
 * then runs through access and hit, which check range, kind and condition, print to the console
 * and may pause the emulator.
 */
package platform.debugger;

import common.HistoryBox;
import common.MenuItem;

import disassembler.Z80Disassembler;
import disassembler.Z80Disassembler.SourceLine;

import expressions.Expression;
import expressions.VariableProvider;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import platform.Emulicious;
import system.Cpu;
import system.DebuggableSystem;
import system.GameBoy;
import variables.AbstractVariables;
import variables.Variable;

/**
 * The debugger window: the listing of the running ROM with Find, the watchpoints, a console for
 * their messages and, for a system that has them, its variables. Watchpoints are armed while the
 * window is open and are kept per ROM in the properties.
 */
public class Debugger extends JFrame {

	/**
	 * The open debugger, or null.
	 */
	static Debugger debugger;

	/**
	 * Group 1 is the text between a pair of braces, and it cannot itself contain a closing brace.
	 * For example, "wrote {a}" yields the group "a".
	 */
	private static final Pattern MESSAGE_EXPRESSION = Pattern.compile("\\{([^}]*)\\}");

	final Console console = new Console(8, 80, 4096, 1000);
	final JList<SourceLine> listing = new JList<SourceLine>();
	final DefaultListModel<Breakpoint> breakpoints = new DefaultListModel<Breakpoint>();
	private final JList<Breakpoint> breakpointList = new JList<Breakpoint>(breakpoints);
	private final DefaultMutableTreeNode variablesRoot = new DefaultMutableTreeNode();
	final DefaultTreeModel variablesModel = new DefaultTreeModel(variablesRoot);
	private final JTree variablesTree = new JTree(variablesModel);
	private FindDialog findDialog;
	private DebuggableSystem system;
	private String romName;
	private SystemVariableProvider variables;
	/**
	 * Until setSystem replaces it, the evaluator knows no variables and reads plain numbers in
	 * radix 16. setSystem swaps in one bound to the system before it rebuilds the saved
	 * watchpoints.
	 */
	private ExpressionEvaluator evaluator = new ExpressionEvaluator(VariableProvider.NO_VARIABLES, 16);

	/**
	 * Reads and writes both go to access; the value and the previous value are ignored.
	 */
	private final Cpu.Listener accessListener = new Cpu.Listener() {
		@Override
		public void memoryRead(int address, int value) {
			access(address, true);
		}

		@Override
		public void memoryWrite(int address, int value, int previous) {
			access(address, false);
		}
	};

	static {
		// These listeners are registered once, when the class loads, and do nothing while no
		// debugger is open.
		Emulicious.addOpenListener(() -> {
			if (debugger != null) {
				debugger.setSystem(Emulicious.getSystem(), Emulicious.getRomFile());
			}
		});
		Emulicious.addFrameListener(() -> {
			if (debugger != null) {
				debugger.refreshVariables();
			}
		});
	}

	Debugger() {
		super(Emulicious.TITLE + " - Debugger");
		// open relies on this assignment, because it reads the static field right after
		// constructing the frame.
		debugger = this;

		Font font = new Font(Font.MONOSPACED, Font.PLAIN, 12);
		listing.setFont(font);
		// A prototype cell of 90 spaces fixes the width and height of every cell, so the list does
		// not have to measure each line of a large listing.
		listing.setPrototypeCellValue(new SourceLine(String.format("%90s", "")));
		listing.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				SourceLine line = (SourceLine) value;
				int address = line.getAddress();
				// Lines without an address (negative) are indented by nine spaces, the width of
				// the "BB:AAAA  " prefix. An address is split into a 16 KiB bank and a CPU
				// address. For example, 0x14123 gives bank 0x14123 / 0x4000 = 5 and 0x4000 |
				// 0x0123, so it shows as "05:4123", while bank 0 addresses show unchanged.
				String text = address < 0 ? "         " + line : String.format("%02X:%04X  %s", address / 0x4000, address < 0x4000 ? address : 0x4000 | address & 0x3FFF, line);
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		});
		console.setEditable(false);
		console.setFont(font);

		breakpointList.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				Breakpoint b = (Breakpoint) value;
				// Only a Watchpoint gets the full form, for example "RW C000 - C0FF if a > 3" with
				// the strings as typed. The end is shown only when it lies above the start, and
				// anything else is shown as invalid.
				String text = "invalid: " + b;
				if (b instanceof Watchpoint) {
					text = (((Watchpoint) b).isRead() ? "R" : "") + (((Watchpoint) b).isWrite() ? "W" : "") + " " + b.getAddressString()
							+ (b.getEnd() > b.getAddress() ? " - " + b.getEndString() : "") + (b.getCondition().isEmpty() ? "" : " if " + b.getCondition());
				}
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		});

		variablesTree.setRootVisible(false);
		variablesTree.setShowsRootHandles(true);
		// A toggle click count of 0 stops a double click from expanding or collapsing a node,
		// leaving double clicks to the edit handler below.
		variablesTree.setToggleClickCount(0);
		variablesTree.setCellRenderer(new DefaultTreeCellRenderer() {
			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
				Object variable = ((DefaultMutableTreeNode) value).getUserObject();
				if (variable instanceof Variable) {
					String text = ((Variable) variable).getDisplayValue();
					// Variable nodes show "name = value", or the name alone when the display value
					// is null. Group nodes show their group name.
					value = ((Variable) variable).getName() + (text != null ? " = " + text : "");
				}
				return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			}
		});
		variablesTree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				TreePath path = variablesTree.getPathForLocation(e.getX(), e.getY());
				if (e.getClickCount() == 2 && path != null) {
					editVariable((DefaultMutableTreeNode) path.getLastPathComponent());
				}
			}
		});

		JPanel breakpointPanel = new JPanel(new BorderLayout());
		breakpointPanel.setBorder(BorderFactory.createTitledBorder("Watchpoints"));
		breakpointPanel.add(new JScrollPane(breakpointList), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new GridLayout(1, 2));
		buttons.add(new JButton(newAction("Add...", () -> new AddBreakpointDialog(this, this))));
		buttons.add(new JButton(newAction("Remove", this::removeSelectedBreakpoints)));
		breakpointPanel.add(buttons, BorderLayout.SOUTH);

		JScrollPane variablesPane = new JScrollPane(variablesTree);
		variablesPane.setBorder(BorderFactory.createTitledBorder("Variables"));
		JSplitPane right = new JSplitPane(JSplitPane.VERTICAL_SPLIT, breakpointPanel, variablesPane);
		right.setDividerLocation(200);
		JSplitPane top = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(listing), right);
		top.setDividerLocation(600);
		JSplitPane content = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, new JScrollPane(console));
		content.setDividerLocation(520);
		// A resize weight of 1 gives all extra height to the upper area, so the console keeps its
		// height when the window grows.
		content.setResizeWeight(1);
		add(content);

		JMenuBar menuBar = new JMenuBar();
		JMenu search = new JMenu("Search");
		search.setMnemonic('s');
		search.add(menuItem("Find...", 'f', KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), this::showFindDialog));
		search.add(menuItem("Find Next", 'n', KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), () -> {
			showFindDialog();
			// The dialog is created if needed before its action runs, so F3 repeats whatever query
			// its box holds.
			findDialog.findNext.actionPerformed(null);
		}));
		menuBar.add(search);
		JMenu run = new JMenu("Run");
		run.setMnemonic('r');
		run.add(menuItem("Resume", 'r', KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), () -> Emulicious.setPaused(false)));
		run.add(menuItem("Pause", 'p', KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), () -> Emulicious.setPaused(true)));
		menuBar.add(run);
		setJMenuBar(menuBar);

		// Closing goes through close, so the listener is detached and the static field cleared
		// instead of the frame being merely hidden.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		setSize(1000, 700);
	}

	/**
	 * Shows the debugger for the running system, creating it on first use.
	 */
	public static void open(Window owner) {
		// Only the first call creates and binds the frame; later calls just show it and bring it
		// to the front.
		if (debugger == null) {
			new Debugger().setSystem(Emulicious.getSystem(), Emulicious.getRomFile());
			debugger.setLocationRelativeTo(owner);
		}
		debugger.setVisible(true);
		debugger.toFront();
	}

	/**
	 * Disarms the watchpoints and disposes the window.
	 */
	public static void close() {
		if (debugger != null) {
			// Passing null detaches the memory listener from the CPU; otherwise the disposed frame
			// would still receive every access.
			debugger.setSystem(null, null);
			debugger.dispose();
			debugger = null;
		}
	}

	void setSystem(DebuggableSystem system, File romFile) {
		// The listener comes off the old CPU first, so that CPU stops calling access once the
		// system changes.
		if (this.system != null) {
			this.system.getCpu().removeListener(accessListener);
		}
		this.system = system;
		this.romName = romFile != null ? romFile.getName() : null;
		// The list is cleared without saving. The properties keep whatever the last add or remove
		// wrote.
		breakpoints.clear();
		variablesRoot.removeAllChildren();
		List<SourceLine> lines = new ArrayList<SourceLine>();
		if (system != null) {
			variables = new SystemVariableProvider(system);
			evaluator = new ExpressionEvaluator(variables, 16);
			// Only Game Boy ROMs are disassembled; any other system gets an empty listing.
			if (system instanceof GameBoy) {
				lines = Z80Disassembler.disassembleGB(system.getCartridge().getRom());
			}
			AbstractVariables systemVariables = AbstractVariables.create(system);
			if (systemVariables != null) {
				for (Map.Entry<String, Variable[]> group : systemVariables.getGroups().entrySet()) {
					DefaultMutableTreeNode node = new DefaultMutableTreeNode(group.getKey());
					addVariables(node, group.getValue());
					variablesRoot.add(node);
				}
			}
			String saved = Emulicious.getProperties().getProperty(getBreakpointsKey());
			// One saved entry per line. An entry for which Breakpoint.create returns null is
			// dropped. The others are rebuilt against the new evaluator, so their expressions see
			// this system's variables.
			for (String line : saved != null ? saved.split("\n") : new String[0]) {
				Breakpoint breakpoint = Breakpoint.create(Breakpoint.parseAttributes(line), evaluator);
				if (breakpoint != null) {
					breakpoints.addElement(breakpoint);
				}
			}
			// The listener is attached only after the watchpoints are loaded, so no access is
			// checked against a half-filled list.
			system.getCpu().addListener(accessListener);
		}
		// This runs even when the system is null, which empties the listing.
		listing.setListData(lines.toArray(new SourceLine[0]));
		variablesModel.reload();
	}

	/**
	 * The names of the places a watchpoint can watch; the index of a name is the location passed to
	 * addWatchpoint.
	 */
	public String[] getBreakpointLocationNames() {
		return new String[] { "System Bus" };
	}

	/**
	 * Builds a watchpoint from the texts of the Add Watchpoint dialog and arms it. Bad input throws
	 * with a message for the user.
	 */
	public Breakpoint addWatchpoint(int location, int index, String from, String to, String condition, String message, boolean read, boolean write) throws Exception {
		// The condition is parsed here only to check its syntax. A parse error reaches the caller
		// and nothing is added. A blank condition skips the check.
		if (!condition.trim().isEmpty()) {
			Expression.parse(condition, 16);
		}
		Watchpoint watchpoint = new Watchpoint(from, to, evaluator, true, true, read, write, condition, message);
		breakpoints.addElement(watchpoint);
		// Saving right away keeps the ROM's entry in the properties current; without a ROM file
		// nothing is written.
		saveBreakpoints();
		return watchpoint;
	}

	private void removeSelectedBreakpoints() {
		for (Breakpoint breakpoint : breakpointList.getSelectedValuesList()) {
			breakpoints.removeElement(breakpoint);
		}
		saveBreakpoints();
	}

	private String getBreakpointsKey() {
		// The key uses only the file name, so ROMs with the same name in different folders share
		// their watchpoints.
		return "Breakpoints." + romName;
	}

	private void saveBreakpoints() {
		if (romName == null) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < breakpoints.size(); i++) {
			// Entries are joined by newlines using each breakpoint's toString, the form setSystem
			// splits and parses back. An InvalidBreakpoint writes its raw attributes back.
			sb.append(i > 0 ? "\n" : "").append(breakpoints.get(i));
		}
		Emulicious.getProperties().setProperty(getBreakpointsKey(), sb.toString());
	}

	private void access(int address, boolean read) {
		// Every matching watchpoint fires, so one access can print several messages. The range is
		// inclusive at both ends: C000 to C0FF fires for C0FF.
		for (int i = 0; i < breakpoints.size(); i++) {
			Breakpoint breakpoint = breakpoints.get(i);
			if (breakpoint instanceof Watchpoint && breakpoint.isEnabled() && (read ? ((Watchpoint) breakpoint).isRead() : ((Watchpoint) breakpoint).isWrite())
					&& address >= breakpoint.getAddress() && address <= breakpoint.getEnd()) {
				// source is set before the condition is evaluated, so conditions and messages can
				// use the accessed address.
				variables.source = address;
				hit(breakpoint, address, read);
			}
		}
	}

	/**
	 * A condition that cannot be evaluated counts as true, and its error is printed.
	 */
	private void hit(Breakpoint breakpoint, int address, boolean read) {
		String text;
		try {
			// The condition is parsed again on each hit, and a result of 0 drops the hit silently.
			// With no message, the default reads, for example, "Watchpoint C000: write at $C012".
			if (!breakpoint.getCondition().trim().isEmpty() && Expression.parse(breakpoint.getCondition(), 16).evaluate(variables) == 0) {
				return;
			}
			text = breakpoint.getMessage().isEmpty() ? String.format("Watchpoint %s: %s at $%04X", breakpoint.getAddressString(), read ? "read" : "write", address)
					: expandMessage(breakpoint.getMessage());
		} catch (Exception ex) {
			text = "Watchpoint " + breakpoint.getAddressString() + ": " + ex.getMessage();
		}
		console.append(text + "\n");
		// The pause follows the console line, and it happens even when the condition or message
		// failed.
		if (breakpoint.isSuspend()) {
			Emulicious.setPaused(true);
		}
	}

	private String expandMessage(String message) {
		Matcher matcher = MESSAGE_EXPRESSION.matcher(message);
		StringBuilder sb = new StringBuilder();
		// Each brace group becomes hex with at least two digits, for example "wrote {a}" with a =
		// 5 gives "wrote $05". A failing group becomes its error in angle brackets without
		// spoiling the others. quoteReplacement is needed because every value starts with $, which
		// appendReplacement would otherwise read as a group reference.
		while (matcher.find()) {
			String value;
			try {
				value = String.format("$%02X", Expression.parse(matcher.group(1), 16).evaluate(variables));
			} catch (Exception ex) {
				value = "<" + ex.getMessage() + ">";
			}
			matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		return matcher.appendTail(sb).toString();
	}

	/**
	 * Runs a new search from the selected line on.
	 */
	public String find(String text, boolean caseSensitive, boolean wrapSearch, boolean wholeWord, boolean regex) {
		return search(text, caseSensitive, wrapSearch, wholeWord, regex, 0);
	}

	/**
	 * Searches from the line after the selected one; while typing, the selected line may match
	 * again, so a longer query stays on it.
	 */
	public String findNext(String text, boolean caseSensitive, boolean wrapSearch, boolean wholeWord, boolean regex, boolean whileTyping) {
		return search(text, caseSensitive, wrapSearch, wholeWord, regex, whileTyping ? 0 : 1);
	}

	private String search(String text, boolean caseSensitive, boolean wrapSearch, boolean wholeWord, boolean regex, int offset) {
		// An empty query returns a blank status and leaves the selection as it is.
		if (text.isEmpty()) {
			return " ";
		}
		Pattern pattern;
		try {
			// Without the regex option the text is matched literally. Whole word puts lookarounds
			// around a non-capturing group, so a match may not touch a word character and
			// alternatives stay inside the boundary. For example, "ld" matches "ld a,b" but not
			// "ldh".
			String expression = regex ? text : Pattern.quote(text);
			pattern = Pattern.compile(wholeWord ? "(?<!\\w)(?:" + expression + ")(?!\\w)" : expression, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
		} catch (PatternSyntaxException ex) {
			return "Invalid regular expression: " + ex.getDescription();
		}
		int size = listing.getModel().getSize();
		int start = Math.max(0, listing.getSelectedIndex() + offset);
		for (int i = start; i < (wrapSearch ? start + size : size); i++) {
			if (pattern.matcher(listing.getModel().getElementAt(i % size).toString()).find()) {
				listing.setSelectedIndex(i % size);
				listing.ensureIndexIsVisible(i % size);
				return "Found in line " + (i % size + 1) + (i >= size ? " (wrapped)" : "");
			}
		}
		return "\"" + text + "\" not found";
	}

	/**
	 * Updates the values shown, and the children of variables whose count changed (the buttons of
	 * an input port whose device changed).
	 */
	void refreshVariables() {
		// Only viewable rows are walked, so children of collapsed nodes are refreshed when they
		// are shown. A change in the child count rebuilds a node's children; otherwise only the
		// node is repainted.
		for (int row = 0; row < variablesTree.getRowCount(); row++) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) variablesTree.getPathForRow(row).getLastPathComponent();
			if (node.getUserObject() instanceof Variable) {
				Variable[] children = ((Variable) node.getUserObject()).getVariables();
				if (children.length != node.getChildCount()) {
					node.removeAllChildren();
					addVariables(node, children);
					variablesModel.nodeStructureChanged(node);
				} else {
					variablesModel.nodeChanged(node);
				}
			}
		}
	}

	/**
	 * Recurses through getVariables, so the tree is as deep as the variables nest.
	 */
	private static void addVariables(DefaultMutableTreeNode node, Variable[] variables) {
		for (Variable variable : variables) {
			DefaultMutableTreeNode child = new DefaultMutableTreeNode(variable);
			addVariables(child, variable.getVariables());
			node.add(child);
		}
	}

	/**
	 * A Boolean variable is toggled; any other editable variable asks for its new value.
	 */
	private void editVariable(DefaultMutableTreeNode node) {
		if (!(node.getUserObject() instanceof Variable) || !((Variable) node.getUserObject()).isEditable()) {
			return;
		}
		Variable variable = (Variable) node.getUserObject();
		// parseBoolean means any current text other than "true" (in any case) toggles to "true".
		// Cancelling the input dialog returns null, which skips setValue.
		String value = "Boolean".equals(variable.getType()) ? Boolean.toString(!Boolean.parseBoolean(variable.getValue()))
				: (String) JOptionPane.showInputDialog(this, variable.getName(), "Edit Variable", JOptionPane.PLAIN_MESSAGE, null, null, variable.getValue());
		if (value != null) {
			variable.setValue(value);
			variablesModel.nodeChanged(node);
		}
	}

	private void showFindDialog() {
		// The dialog is built once and reused, so its query history and options persist between
		// openings.
		if (findDialog == null) {
			findDialog = new FindDialog(this);
		}
		findDialog.setVisible(true);
	}

	/**
	 * Wraps a Runnable in a Swing action so it can drive both buttons and the key binding for
	 * Close.
	 */
	private static AbstractAction newAction(String name, Runnable runnable) {
		return new AbstractAction(name) {
			@Override
			public void actionPerformed(ActionEvent e) {
				runnable.run();
			}
		};
	}

	private static MenuItem menuItem(String text, char mnemonic, KeyStroke accelerator, Runnable runnable) {
		MenuItem item = new MenuItem(text, mnemonic);
		item.setAccelerator(accelerator);
		item.addActionListener(e -> runnable.run());
		return item;
	}

	/**
	 * The query with its history, the search options and the status of the last search.
	 */
	static class FindDialog extends JDialog {

		final HistoryBox find = new HistoryBox();
		final FindNextAction findNext;

		FindDialog(Window owner) {
			super(owner, Emulicious.TITLE + " - Find");
			JCheckBox caseSensitiveBox = new JCheckBox("Case sensitive");
			JCheckBox wrapSearchBox = new JCheckBox("Wrap search", true);
			JCheckBox wholeWordBox = new JCheckBox("Whole word");
			JCheckBox regexBox = new JCheckBox("Regular expression");
			JCheckBox searchWhileTypingBox = new JCheckBox("Search while typing", true);
			JLabel status = new JLabel(" ");
			// findNext is kept in a field so the F3 menu item can run it. Search while typing
			// listens to the query box's document and reports to the same status label.
			findNext = new FindNextAction(this, "Find Next", status, find, caseSensitiveBox, wrapSearchBox, wholeWordBox, regexBox);
			find.getDocument().addDocumentListener(new SearchWhileTypingListener(this, searchWhileTypingBox, status, find, caseSensitiveBox, wrapSearchBox, wholeWordBox, regexBox));

			JPanel main = new JPanel(new BorderLayout(10, 10));
			main.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			add(main);
			JPanel query = new JPanel(new BorderLayout(5, 5));
			query.add(new JLabel("Find:"), BorderLayout.WEST);
			query.add(find, BorderLayout.CENTER);
			main.add(query, BorderLayout.NORTH);
			JPanel options = new JPanel(new GridLayout(0, 2));
			options.add(caseSensitiveBox);
			options.add(wrapSearchBox);
			options.add(wholeWordBox);
			options.add(regexBox);
			options.add(searchWhileTypingBox);
			main.add(options, BorderLayout.CENTER);
			JPanel buttons = new JPanel(new GridLayout(0, 1, 5, 5));
			buttons.add(new JButton(new FindAction(this, "Find", status, find, caseSensitiveBox, wrapSearchBox, wholeWordBox, regexBox)));
			JButton findNextButton = new JButton(findNext);
			buttons.add(findNextButton);
			JButton close = new JButton(newAction("Close", this::dispose));
			buttons.add(close);
			main.add(buttons, BorderLayout.EAST);
			main.add(status, BorderLayout.SOUTH);

			// Enter runs Find Next, and Escape is bound to the Close button's own action.
			getRootPane().setDefaultButton(findNextButton);
			getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
			getRootPane().getActionMap().put("Close", close.getAction());
			pack();
			setLocationRelativeTo(owner);
		}

	}

}
