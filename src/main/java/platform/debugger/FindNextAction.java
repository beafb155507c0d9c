/*
 * Wired like FindAction but calls findNext with false as the last flag, where
 * SearchWhileTypingListener passes true. It shows the returned status text and adds the search
 * text to the history box.
 */
package platform.debugger;

import common.HistoryBox;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

class FindNextAction extends AbstractAction {

	final Debugger.FindDialog findDialog;
	private final JLabel status;
	private final HistoryBox find;
	private final JCheckBox caseSensitiveBox;
	private final JCheckBox wrapSearchBox;
	private final JCheckBox wholeWordBox;
	private final JCheckBox regexBox;
	
	FindNextAction(Debugger.FindDialog findDialog, String name, JLabel status, HistoryBox find, JCheckBox caseSensitiveBox, JCheckBox wrapSearchBox, JCheckBox wholeWordBox, JCheckBox regexBox) {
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
		// The check boxes are read at click time, so changed options apply to the next search
		// without rebuilding the action.
		status.setText(Debugger.debugger.findNext(find.getText(), caseSensitiveBox.isSelected(), wrapSearchBox.isSelected(), wholeWordBox.isSelected(), regexBox.isSelected(), false));
		find.rememberCurrentText();
	}
	
}
