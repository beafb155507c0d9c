/*
 * Builds and immediately shows a dialog that collects a watchpoint, then hands it to the
 * Debugger's addWatchpoint. The fields are a memory location, read/write triggers, an address
 * range, a condition and a message. Everything happens in the constructor, so constructing the
 * object opens the window. The OK listener reads the form fields, which are captured as final
 * locals, and the dialog disposes itself only when the debugger accepts the input. Escape, the
 * Cancel button and closing the window all dispose it without adding anything.
 */
package platform.debugger;

import common.ComponentWrapper;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import platform.Emulicious;

public class AddBreakpointDialog extends JDialog {

	public AddBreakpointDialog(Window emulicious, Debugger debugger) {
		super(emulicious, Emulicious.TITLE + " - Add Watchpoint");
		
		setIconImages(emulicious.getIconImages());
		
		JPanel main = new JPanel(new BorderLayout());
		main.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		add(main, BorderLayout.CENTER);
		
		// One listener is shared by both help buttons, so Condition help and Message help open the
		// same expressions help dialog.
		ActionListener helpExpressions = new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				ExpressionsHelpDialog.open(AddBreakpointDialog.this, false);
			}
		};
		
		// Seven rows so the labels line up with the form: the first three sit beside the location,
		// break-on and address rows, and the other four (label, help button, label, help button)
		// sit beside the condition and message text areas.
		JPanel labelPanel = new JPanel(new GridLayout(7, 1));
		main.add(labelPanel, BorderLayout.WEST);
		
		labelPanel.add(new JLabel("Location:"));
		labelPanel.add(new JLabel("Break on:"));
		labelPanel.add(new JLabel("Address:"));
		
		labelPanel.add(new JLabel("Condition:"));
		JButton helpCondition = new JButton(DebuggerIcons.EXPRESSIONS_HELP_ICON);
		helpCondition.setToolTipText("Show Help for Conditions");
		helpCondition.addActionListener(helpExpressions);
		labelPanel.add(helpCondition);
		
		labelPanel.add(new JLabel("Message:"));
		JButton helpMessage = new JButton(DebuggerIcons.EXPRESSIONS_HELP_ICON);
		helpMessage.setToolTipText("Show Help for Messages");
		helpMessage.addActionListener(helpExpressions);
		labelPanel.add(helpMessage);
		
		JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
		main.add(contentPanel, BorderLayout.CENTER);
		
		JPanel breakpointPanel = new JPanel(new GridLayout(3, 1));
		contentPanel.add(breakpointPanel, BorderLayout.CENTER);
		
		// Only the selected index is passed back to the debugger, so it relies on the debugger's
		// own ordering of the names it supplied here.
		final JComboBox location = new JComboBox(debugger.getBreakpointLocationNames());
		breakpointPanel.add(ComponentWrapper.wrapComponent(location));
		
		JPanel break_on = new JPanel();
		breakpointPanel.add(break_on);
		
		final JCheckBox breakRead = new JCheckBox("Read", true);
		break_on.add(breakRead);
		
		final JCheckBox breakWrite = new JCheckBox("Write", true);
		break_on.add(breakWrite);
		
		JPanel address = new JPanel();
		breakpointPanel.add(address);
		
		address.add(new JLabel("From:"));
		
		// From starts at "0" and To starts empty; both go to the debugger as raw text, which
		// leaves parsing and range checks to it.
		final JTextField addressFrom = new JTextField("0", 10);
		address.add(addressFrom);
		
		address.add(new JLabel("To:"));
		
		final JTextField addressTo = new JTextField(10);
		address.add(addressTo);
		
		JPanel attributesPanel = new JPanel(new BorderLayout());
		contentPanel.add(attributesPanel, BorderLayout.SOUTH);
		
		final JTextArea conditionField = new JTextArea(3, 20);
		attributesPanel.add(new JScrollPane(conditionField), BorderLayout.CENTER);
		
		final JTextArea messageField = new JTextArea(3, 20);
		attributesPanel.add(new JScrollPane(messageField), BorderLayout.SOUTH);
		
		JPanel buttonPanel = new JPanel();
		
		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Any exception thrown while the debugger parses or validates these values
					// lands in the catch below, and the dialog stays open for correction.
					debugger.addWatchpoint(location.getSelectedIndex(), -1, addressFrom.getText(), addressTo.getText(), conditionField.getText(), messageField.getText(), breakRead.isSelected(), breakWrite.isSelected());
					dispose();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(AddBreakpointDialog.this, "Failed to add watchpoint:\n" + ex.getMessage(), "Failed to add watchpoint", JOptionPane.ERROR_MESSAGE);
					// An exception without a message would show only "null" in the error box, so
					// its stack trace is printed as well.
					if (ex.getMessage() == null) {
						ex.printStackTrace();
					}
				}
			}
		});
		// Pressing Enter in a text field triggers OK through the root pane's default button.
		getRootPane().setDefaultButton(ok);
		buttonPanel.add(ok);
		
		JButton cancel = new JButton(new AbstractAction("Cancel") {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		buttonPanel.add(cancel);
		
		// Escape is mapped to the Cancel button's own action, so it behaves exactly like clicking
		// Cancel.
		getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");
		getRootPane().getActionMap().put("Cancel", cancel.getAction());
		
		add(buttonPanel, BorderLayout.SOUTH);
		
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// pack sizes the dialog to its content before it is centered over the owner window, and
		// showing it last makes it appear fully built.
		pack();
		setLocationRelativeTo(emulicious);
		setVisible(true);
	}
	
}
