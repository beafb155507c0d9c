package common;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

/**
 * A label that reports clicks of the mouse buttons it accepts.
 */
public abstract class ClickableJLabel extends JLabel {

	public ClickableJLabel(final String text) {
		super(text);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				// Clicks with buttons that canClick rejects are ignored. The button is
				// MouseEvent.BUTTON1, BUTTON2 and so on.
				if (canClick(e.getButton())) {
					indexClicked(e.getButton());
				}
			}
		});
	}

	protected abstract boolean canClick(int button);

	protected abstract void indexClicked(int button);
}
