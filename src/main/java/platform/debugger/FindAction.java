/*
 * Swing action behind a find button that runs the shared Debugger's find with the current search
 * text and the four option check boxes. It shows the returned string in the status label and then
 * stores the search text in the history box.
 */
package platform.debugger;

import common.HistoryBox;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

class FindAction extends AbstractAction {

	final Debugger.FindDialog findDialog;
	private final JLabel status;
	private final HistoryBox find;
	private final JCheckBox caseSensitiveBox;
	private final JCheckBox wrapSearchBox;
	private final JCheckBox wholeWordBox;
	private final JCheckBox regexBox;
	
	FindAction(Debugger.FindDialog findDialog, String name, JLabel status, HistoryBox find, JCheckBox caseSensitiveBox, JCheckBox wrapSearchBox, JCheckBox wholeWordBox, JCheckBox regexBox) {
		super(name);
		this.findDialog = findDialog;
		this.status = status;
		this.find = find;
		this.caseSensitiveBox = caseSensitiveBox;
		this.wrapSearchBox = wrapSearchBox;
		this.wholeWordBox = wholeWordBox;
		this.regexBox = regexBox;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		status.setText(Debugger.debugger.find(find.getText(), caseSensitiveBox.isSelected(), wrapSearchBox.isSelected(), wholeWordBox.isSelected(), regexBox.isSelected()));
		// Remembering comes after the search, so the history records the text that was just
		// searched for.
		find.rememberCurrentText();
	}
	
}
