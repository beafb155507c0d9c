package common;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;

public final class ScreenUtilities {

	private ScreenUtilities() {
	}

	/**
	 * Returns the screen that holds the point, or null when no screen does.
	 */
	public static GraphicsDevice getScreenAt(final int x, final int y) {
		for (final GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
			if (device.getDefaultConfiguration().getBounds().contains(x, y)) {
				return device;
			}
		}
		return null;
	}
}
