/*
 * Batches appended text in a StringBuilder and writes it into the area in one go, keeping the text
 * to about maxLines lines. append restarts a one-shot 16 ms Swing timer, so text appears 16 ms
 * after the last append, or at once when the buffer would reach its capacity.
 */
package platform.debugger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;

public class Console extends JTextArea {

	private final StringBuilder buffer;
	private final int maxLines;
	private final Timer throttleTimer = new Timer(16, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			flush();
		}
	});

	public Console(int rows, int columns, int bufferSize, int maxLines) {
		super(rows, columns);
		throttleTimer.setRepeats(false);
		buffer = new StringBuilder(bufferSize);
		this.maxLines = maxLines;
	}

	@Override
	public synchronized void append(String str) {
		if (buffer.length() + str.length() >= buffer.capacity()) {
			flush();
		}
		buffer.append(str);
		throttleTimer.restart();
	}

	public synchronized void flush() {
		super.append(buffer.toString());
		buffer.setLength(0);
		int lineCount = getLineCount();
		if (lineCount > maxLines) {
			try {
				replaceRange("", 0, getLineStartOffset(lineCount - maxLines - 1 + maxLines / 10));
			} catch (BadLocationException e) { }
		}
		setCaretPosition(getDocument().getLength());
	}
	
}
