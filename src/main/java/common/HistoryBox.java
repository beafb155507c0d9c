package common;

import javax.swing.JComboBox;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * An editable combo box whose list holds the texts remembered so far, the latest first.
 */
public class HistoryBox extends JComboBox<String> {

	public HistoryBox() {
		setEditable(true);
	}

	public String getText() {
		return getTextField().getText();
	}

	/**
	 * The document of the text being typed.
	 */
	public Document getDocument() {
		return getTextField().getDocument();
	}

	public void rememberCurrentText() {
		final String text = getText();
		// selected first, so the editor keeps showing it (and no search runs on another text)
		setSelectedItem(text);
		// Dropping the earlier copy before inserting at index 0 keeps each text in the list once,
		// with the latest first.
		removeItem(text);
		insertItemAt(text, 0);
		setSelectedIndex(0);
	}

	private JTextComponent getTextField() {
		// The editor component of an editable combo box is a text component.
		return (JTextComponent) getEditor().getEditorComponent();
	}
}
