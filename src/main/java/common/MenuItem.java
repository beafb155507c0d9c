/*
 * Menu item built from a label alone, from a label plus a keyboard mnemonic, or from an Action.
 */
package common;

import javax.swing.Action;
import javax.swing.JMenuItem;

public class MenuItem extends JMenuItem {

	public MenuItem(final String text) {
		super(text);
	}

	public MenuItem(final String text, final char mnemonic) {
		super(text);
		setMnemonic(mnemonic);
	}

	public MenuItem(final Action action) {
		super(action);
	}
}
