/*
 * Draws the help icon once, when the class is initialized, into a transparent 16-by-16 image and
 * wraps it as a Swing icon. Every user shares that one instance.
 */
package platform.debugger;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The debugger's icons, drawn in code.
 */
public class DebuggerIcons {

	/**
	 * A question mark in a circle, 16 by 16 pixels.
	 */
	public static final Icon EXPRESSIONS_HELP_ICON = createHelpIcon();

	private static Icon createHelpIcon() {
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = image.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setColor(new Color(0x20, 0x50, 0xA0));
		g2d.setStroke(new BasicStroke(1.5f));
		// The oval spans pixels 1 to 14, which leaves room for the 1.5-pixel stroke inside the
		// 16-pixel image.
		g2d.drawOval(1, 1, 13, 13);
		g2d.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
		g2d.drawString("?", 5, 12);
		// Disposing releases only the drawing context; the image keeps what was drawn.
		g2d.dispose();
		return new ImageIcon(image);
	}

}
