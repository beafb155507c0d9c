/*
 * Checkbox menu item built from its label text and its initial selection state.
 */
package common;

import javax.swing.JCheckBoxMenuItem;

public class CheckBoxMenuItem extends JCheckBoxMenuItem {

	public CheckBoxMenuItem(final String text, final boolean selected) {
		super(text, selected);
	}
}
