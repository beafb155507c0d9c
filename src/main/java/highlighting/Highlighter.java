package highlighting;

import java.awt.Color;

/**
 * Turns a source line into HTML with coloured tokens.
 */
public interface Highlighter {
	String highlight(String line);

	Color getForeground();

	Color getBackground();

	Color getSelectionForeground();

	Color getSelectionBackground();

	Color getCurrentLineForeground();

	Color getCurrentLineBackground();
}
