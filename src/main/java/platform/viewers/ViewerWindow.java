/*
 * Draws a picture held in an int-RGB BufferedImage, scaled to fit the component while keeping its
 * aspect ratio, with a selection and a highlight rectangle over it. Callers size the picture with
 * setDimensions, then write pixels with fill or setPixel. setScale only sets the preferred size;
 * the drawing scale is worked out again from the component's current size on every paint and every
 * coordinate conversion. Cursors are given in picture pixels and use that same drawing scale.
 */
package platform.viewers;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

import javax.swing.JComponent;

/**
 * Shows a viewer's picture scaled to the component, keeping its aspect ratio (to whole multiples
 * with integer scaling), with a highlight and a selection cursor over it in picture pixels.
 */
public class ViewerWindow extends JComponent {

	/**
	 * Starts at 1 by 1 so the image width and height used as divisors are never zero before
	 * setDimensions.
	 */
	private BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
	private float scale = 1;
	private boolean integerScaling;
	private Rectangle highlightCursor;
	private Rectangle selectionCursor;

	public void setDimensions(Dimension dimension) {
		if (dimension.width != image.getWidth() || dimension.height != image.getHeight()) {
			// The image, and with it every pixel, is replaced only when the size changes; the
			// preferred size is then recomputed from the stored scale.
			image = new BufferedImage(dimension.width, dimension.height, BufferedImage.TYPE_INT_RGB);
			setScale(scale);
		}
	}

	/**
	 * Sets the preferred size to the picture's size times scale.
	 */
	public void setScale(float scale) {
		this.scale = scale;
		setPreferredSize(new Dimension(Math.round(image.getWidth() * scale), Math.round(image.getHeight() * scale)));
		revalidate();
	}

	public void setIntegerScaling(boolean integerScaling) {
		this.integerScaling = integerScaling;
		repaint();
	}

	public boolean isIntegerScaling() {
		return integerScaling;
	}

	public void fill(int color) {
		// Fills the raster's int array directly, which works because every image assigned here is
		// TYPE_INT_RGB.
		Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), color);
	}

	public void setPixel(int x, int y, int color) {
		image.setRGB(x, y, color);
	}

	private float getDrawingScale() {
		// The smaller ratio fits the whole picture; e.g. a 256 by 256 picture in a 600 by 400
		// component gives min(2.34, 1.5625) = 1.5625.
		float drawingScale = Math.min(getWidth() / (float) image.getWidth(), getHeight() / (float) image.getHeight());
		// Only scales of 1 or more are floored, so 1.5625 becomes 1, while a picture shrunk below
		// its size keeps its fraction instead of dropping to 0.
		return integerScaling && drawingScale >= 1 ? (float) Math.floor(drawingScale) : drawingScale;
	}

	/**
	 * The picture's column at the component's x; outside the picture when it is not on it.
	 */
	public int toScreenX(int x) {
		// Divides by the drawing scale and rounds down; e.g. at scale 2, component x 5 gives
		// picture column 2.
		return (int) Math.floor(x / getDrawingScale());
	}

	public int toScreenY(int y) {
		return (int) Math.floor(y / getDrawingScale());
	}

	public void setHighlightCursor(int x, int y, int width, int height) {
		highlightCursor = new Rectangle(x, y, width, height);
		repaint();
	}

	public void hideHighlightCursor() {
		highlightCursor = null;
		repaint();
	}

	public void setSelectionCursor(int x, int y, int width, int height) {
		selectionCursor = new Rectangle(x, y, width, height);
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		float drawingScale = getDrawingScale();
		g.drawImage(image, 0, 0, Math.round(image.getWidth() * drawingScale),
				Math.round(image.getHeight() * drawingScale), null);
		// The selection goes first so the red highlight lies on top where they overlap.
		drawCursor(g, selectionCursor, Color.BLUE, drawingScale);
		drawCursor(g, highlightCursor, Color.RED, drawingScale);
	}

	private static void drawCursor(Graphics g, Rectangle cursor, Color color, float drawingScale) {
		if (cursor != null) {
			int x = Math.round(cursor.x * drawingScale);
			int y = Math.round(cursor.y * drawingScale);
			g.setColor(color);
			// Both corners are scaled and rounded, and drawRect covers width plus one pixel, so
			// subtracting 1 keeps the outline inside the area; e.g. an 8 by 8 cursor at 8,8 with
			// scale 2 draws from 16,16 with width and height 15.
			g.drawRect(x, y, Math.round((cursor.x + cursor.width) * drawingScale) - x - 1,
					Math.round((cursor.y + cursor.height) * drawingScale) - y - 1);
		}
	}
}
