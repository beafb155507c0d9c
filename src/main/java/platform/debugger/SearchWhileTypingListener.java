/*
 * Document listener that reruns the shared Debugger's findNext on every insert, removal or
 * attribute change while the search-while-typing box is checked, and shows the returned status
 * text. It passes true as the last flag, unlike the find-next button. Unlike the find actions, it
 * never adds the text to the history box, so keystrokes typed in between stay out of it.
 */
package platform.debugger;

import common.HistoryBox;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class SearchWhileTypingListener implements DocumentListener {

	final Debugger.FindDialog findDialog;
	private final JCheckBox searchWhileTypingBox;
	private final JLabel status;
	private final HistoryBox find;
	private final JCheckBox caseSensitiveBox;
	private final JCheckBox wrapSearchBox;
	private final JCheckBox wholeWordBox;
	private final JCheckBox regexBox;
	
	SearchWhileTypingListener(Debugger.FindDialog findDialog, JCheckBox searchWhileTypingBox, JLabel status, HistoryBox find, JCheckBox caseSensitiveBox, JCheckBox wrapSearchBox, JCheckBox wholeWordBox, JCheckBox regexBox) {
		this.findDialog = findDialog;
		this.searchWhileTypingBox = searchWhileTypingBox;
		this.status = status;
		this.find = find;
		this.caseSensitiveBox = caseSensitiveBox;
		this.wrapSearchBox = wrapSearchBox;
		this.wholeWordBox = wholeWordBox;
		this.regexBox = regexBox;
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		textChanged();
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		textChanged();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		textChanged();
	}
	
	private void textChanged() {
		// While the box is unchecked, edits trigger no search and the status label keeps its last
		// text.
		if (searchWhileTypingBox.isSelected()) {
			status.setText(Debugger.debugger.findNext(find.getText(), caseSensitiveBox.isSelected(), wrapSearchBox.isSelected(), wholeWordBox.isSelected(), regexBox.isSelected(), true));
		}
	}
	
}
