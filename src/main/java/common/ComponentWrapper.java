package common;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Wraps a component in a flow panel, so a grid cell keeps it at its preferred size.
 */
public final class ComponentWrapper {

	private ComponentWrapper() {
	}

	public static Component wrapComponent(final JComponent component) {
		// JPanel's default FlowLayout keeps the component at its preferred size.
		final JPanel panel = new JPanel();
		panel.add(component);
		return panel;
	}
}
