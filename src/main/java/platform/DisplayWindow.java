/*
 * Shows the running system's frame, turns keyboard and mouse events into button and pointer state,
 * and can copy each frame to a raw recorder stream. Key and mouse listeners write into buttonsDown
 * and the inner Pointer, which the system reads through isButtonDown and getPointerInputProvider.
 * setSystem must run before showFrame or getScreenSize, because it creates the image that both
 * use. For each frame, showFrame copies the system's screen into the image, optionally writes it
 * as packed RGB bytes, and then asks Swing to repaint; paintComponent stretches the image over the
 * component.
 */
package platform;

import static components.input.GBJoypad.*;
import static components.input.SMSButtons.*;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JComponent;

import components.input.ButtonInputProvider;
import components.input.PointerInputProvider;
import system.DebuggableSystem;

/**
 * Shows the running system's frame scaled to its size, takes the keyboard as the buttons and the
 * mouse as the pointer, and writes each shown frame to the screen recorder stream while one is set.
 */
public class DisplayWindow extends JComponent implements ButtonInputProvider {

	public static final int COLOR_GRAY = 0xff808080;

	/**
	 * The preferred size before any system is set is twice this screen, 320 by 288; setSystem
	 * replaces it with twice the system's own screen size.
	 */
	private static final int GB_WIDTH = 160;
	private static final int GB_HEIGHT = 144;

	/**
	 * A key code, then the buttons it presses.
	 */
	private static final int[][] KEYS = {
		{ KeyEvent.VK_UP, GBKEY_UP, SMSKEY_A_UP },
		{ KeyEvent.VK_DOWN, GBKEY_DOWN, SMSKEY_A_DOWN },
		{ KeyEvent.VK_LEFT, GBKEY_LEFT, SMSKEY_A_LEFT },
		{ KeyEvent.VK_RIGHT, GBKEY_RIGHT, SMSKEY_A_RIGHT },
		{ KeyEvent.VK_Z, GBKEY_B, SMSKEY_A_1 },
		{ KeyEvent.VK_X, GBKEY_A, SMSKEY_A_2 },
		{ KeyEvent.VK_ENTER, GBKEY_START, SMSKEY_PAUSE, GGKEY_START, MDKEY_A_START },
		{ KeyEvent.VK_BACK_SPACE, GBKEY_SELECT },
		{ KeyEvent.VK_R, SMSKEY_RESET },
		{ KeyEvent.VK_A, MDKEY_A_A },
		{ KeyEvent.VK_Q, MDKEY_A_X },
		{ KeyEvent.VK_W, MDKEY_A_Y },
		{ KeyEvent.VK_E, MDKEY_A_Z },
		{ KeyEvent.VK_M, MDKEY_A_MODE },
		{ KeyEvent.VK_I, SMSKEY_B_UP },
		{ KeyEvent.VK_K, SMSKEY_B_DOWN },
		{ KeyEvent.VK_J, SMSKEY_B_LEFT },
		{ KeyEvent.VK_L, SMSKEY_B_RIGHT },
		{ KeyEvent.VK_N, SMSKEY_B_1 },
		{ KeyEvent.VK_B, SMSKEY_B_2 }
	};

	/**
	 * One array serves the buttons of every system, indexed by the GB and SMS button constants.
	 * Every constant listed in KEYS must be below SMSKEY_END, or setKey throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private final boolean[] buttonsDown = new boolean[SMSKEY_END];
	private final Pointer pointer = new Pointer();
	private DebuggableSystem system;
	private BufferedImage image;
	/**
	 * Columns cut from the left of each row when cropping. Emulicious passes 8 for a Master System
	 * that is not a Game Gear, and 0 otherwise.
	 */
	private int border;
	private OutputStream recorderStream;
	private boolean recorderCropBorders;

	public DisplayWindow() {
		// Without focus the component gets no key events, so the key listener below would never
		// fire.
		setFocusable(true);
		setPreferredSize(new Dimension(GB_WIDTH * 2, GB_HEIGHT * 2));
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(final KeyEvent e) {
				setKey(e.getKeyCode(), true);
			}

			@Override
			public void keyReleased(final KeyEvent e) {
				setKey(e.getKeyCode(), false);
			}
		});
		final MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mouseMoved(final MouseEvent e) {
				pointer.move(e);
			}

			@Override
			public void mouseDragged(final MouseEvent e) {
				pointer.move(e);
			}

			@Override
			public void mouseExited(final MouseEvent e) {
				pointer.onScreen = false;
			}

			@Override
			public void mousePressed(final MouseEvent e) {
				// A click takes focus back from other windows so that keys reach this component
				// afterwards.
				requestFocusInWindow();
				// the trigger of a light phaser on either port
				buttonsDown[SMSKEY_A_1] = buttonsDown[SMSKEY_B_1] = true;
			}

			@Override
			public void mouseReleased(final MouseEvent e) {
				buttonsDown[SMSKEY_A_1] = buttonsDown[SMSKEY_B_1] = false;
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	/**
	 * Scans every row, so a key code found in several rows would set all their buttons; a key code
	 * that is in no row changes nothing. Enter, for example, sets four buttons at once: the start
	 * or pause button of each system.
	 */
	private void setKey(final int keyCode, final boolean down) {
		for (final int[] key : KEYS) {
			if (key[0] == keyCode) {
				for (int i = 1; i < key.length; i++) {
					buttonsDown[key[i]] = down;
				}
			}
		}
	}

	@Override
	public boolean isButtonDown(final int button) {
		return buttonsDown[button];
	}

	public PointerInputProvider getPointerInputProvider() {
		return pointer;
	}

	/**
	 * Shows the given system's frames from now on.
	 * 
	 * @param border
	 *            the width of the left border that cropping removes
	 */
	public void setSystem(final DebuggableSystem system, final int border) {
		this.system = system;
		this.border = border;
		// A fresh image sized to the system's screen; the TYPE_INT_RGB type ignores the alpha byte
		// of the screen's colors.
		image = new BufferedImage(system.getScreenWidth(), system.getScreenHeight(), BufferedImage.TYPE_INT_RGB);
		setPreferredSize(getScreenSize(2f, false));
	}

	public Dimension getScreenSize(final float scale, final boolean cropBorders) {
		// Example: a 256 by 192 screen with border 8, scale 2 and cropping gives (256-8)*2 = 496
		// by 384. Math.round keeps fractional scales to whole pixels.
		return new Dimension(Math.round((image.getWidth() - (cropBorders ? border : 0)) * scale),
				Math.round(image.getHeight() * scale));
	}

	/**
	 * Takes the system's last frame, shows it and writes it to the screen recorder stream.
	 */
	public void showFrame() {
		final int width = image.getWidth();
		final int height = image.getHeight();
		final int[] screen = system.getScreen();
		// Copies row by row with a stride of width, so the screen array must hold at least
		// width*height colors.
		image.setRGB(0, 0, width, height, screen, 0, width);
		if (recorderStream != null) {
			final int left = recorderCropBorders ? border : 0;
			// Three bytes per pixel with no header, so each frame is the same size. Example: 256
			// by 192 cropped by 8 gives 248*192*3 = 142848 bytes.
			final byte[] rgb = new byte[(width - left) * height * 3];
			int i = 0;
			for (int y = 0; y < height; y++) {
				for (int x = left; x < width; x++) {
					final int color = screen[y * width + x];
					// Unpacks 0xAARRGGBB into R, G, B bytes; 0xff123456 gives 0x12, 0x34, 0x56,
					// and the cast drops the alpha byte.
					rgb[i++] = (byte) (color >> 16);
					rgb[i++] = (byte) (color >> 8);
					rgb[i++] = (byte) color;
				}
			}
			try {
				recorderStream.write(rgb);
			} catch (final IOException e) {
				e.printStackTrace();
				// After a failed write the stream is dropped, so later frames are shown but no
				// longer written.
				recorderStream = null;
			}
		}
		// Only schedules a paint; the actual drawing happens later in paintComponent on the event
		// thread.
		repaint();
	}

	/**
	 * Sets the stream that takes each shown frame as rgb24 of getScreenSize(1, cropBorders); the
	 * stream set before is closed.
	 */
	public void setScreenRecorderStream(final OutputStream out, final boolean cropBorders) {
		// A close failure is only printed, and the new stream is still set.
		if (recorderStream != null) {
			try {
				recorderStream.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		recorderStream = out;
		recorderCropBorders = cropBorders;
	}

	@Override
	protected void paintComponent(final Graphics g) {
		if (image != null) {
			// Stretches the image over the whole component, so resizing the window scales the
			// picture without keeping its aspect ratio.
			g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
		}
	}

	/**
	 * The mouse position in the system's screen pixels.
	 */
	private final class Pointer implements PointerInputProvider {

		private boolean onScreen;
		private int x;
		private int y;

		void move(final MouseEvent e) {
			// The pointer counts as on screen only after a system has been set; mouseExited clears
			// the flag.
			onScreen = image != null;
			if (onScreen) {
				// Maps component pixels to screen pixels with integer division, which truncates.
				// Example: component 512 wide, image 256, mouse at 301 gives 301*256/512 = 150.
				x = e.getX() * image.getWidth() / getWidth();
				y = e.getY() * image.getHeight() / getHeight();
			}
		}

		@Override
		public boolean isOnScreen() {
			return onScreen;
		}

		@Override
		public int getX() {
			return x;
		}

		@Override
		public int getY() {
			return y;
		}

		@Override
		public void frameFinished() {
		}
	}
}
