package common;

import java.awt.Font;

public final class FontUtilities {

	private FontUtilities() {
	}

	/**
	 * Returns a monospaced font of the given font's style and size.
	 */
	public static Font ensureMonospaceFont(final Font font) {
		// Only style and size carry over; the family is always the logical monospaced font.
		return new Font(Font.MONOSPACED, font.getStyle(), font.getSize());
	}
}
