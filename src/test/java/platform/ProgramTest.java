/*
 * Starts the emulator's main window on a Game Boy ROM, then loads Master System, Game Gear and
 * zipped ROMs and checks the colour painted in the middle of the display after each one. It also
 * checks that a missing file and a file with no extension each bring up an error dialog without
 * replacing the loaded ROM, and that closing writes the settings file. The helpers write ROM
 * files, click File menu items, wait for dialogs and search component trees, and the sound and
 * video recording tests reuse them.
 */
package platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(60)
class ProgramTest {

	/** Sets the backdrop colour to red, starts a tone on PSG channel 1, loops. */
	static final int[] SMS_ROM = { 0xF3, 0x3E, 0x10, 0xD3, 0xBF, 0x3E, 0xC0, 0xD3, 0xBF, 0x3E, 0x03, 0xD3, 0xBE,
			0x3E, 0x8F, 0xD3, 0x7F, 0x3E, 0x03, 0xD3, 0x7F, 0x3E, 0x90, 0xD3, 0x7F, 0x18, 0xFE };
	/** The same for the Game Gear's two-byte colours. */
	static final int[] GG_ROM = { 0xF3, 0x3E, 0x20, 0xD3, 0xBF, 0x3E, 0xC0, 0xD3, 0xBF, 0x3E, 0x0F, 0xD3, 0xBE,
			0x3E, 0x00, 0xD3, 0xBE, 0x18, 0xFE };
	/** At 0x100: a palette that shows colour 0 black, then a loop. */
	static final int[] GB_CODE = { 0x3E, 0xFF, 0xE0, 0x47, 0x18, 0xFE };

	static final int RED = 0xFFFF0000;

	@Test
	void opensEachKindOfROMAndSavesSettingsOnExit(@TempDir final File dir) throws Exception {
		// The image is $150 bytes long so that the code at $100 fits inside it, and every other
		// byte stays zero.
		final byte[] gb = new byte[0x150];
		for (int i = 0; i < GB_CODE.length; i++) {
			gb[0x100 + i] = (byte) GB_CODE[i];
		}
		final File gbFile = new File(dir, "test.gb");
		try (FileOutputStream out = new FileOutputStream(gbFile)) {
			out.write(gb);
		}
		Emulicious.main(new String[] { gbFile.getPath() });
		assertEquals(Emulicious.TITLE, Emulicious.mainWindow.getTitle());
		// The low byte of the RGB value is its blue part, and a value under $80 counts as dark, so
		// the check does not depend on the exact shade.
		assertTrue((shownPixel() & 0xFF) < 0x80, "the ROM's dark background is shown");

		open(write(dir, "test.sms", SMS_ROM));
		assertEquals(RED, shownPixel());
		open(write(dir, "test.gg", GG_ROM));
		assertEquals(RED, shownPixel());

		final File zip = new File(dir, "roms.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// The readme entry comes first and holds no data, so the ROM that gets loaded is the
			// later game.sms entry, as getRomFile shows below.
			out.putNextEntry(new ZipEntry("readme.txt"));
			out.putNextEntry(new ZipEntry("game.sms"));
			for (final int b : SMS_ROM) {
				out.write(b);
			}
		}
		// The Game Boy file is opened first so that the red backdrop seen after the zip can only
		// come from the zipped Master System ROM and not from the Game Gear ROM still on screen.
		open(gbFile);
		open(zip);
		assertEquals(RED, shownPixel());
		assertEquals("game.sms", Emulicious.getRomFile().getName());

		for (final String name : new String[] { "missing.gb", "noext" }) {
			// invokeLater is used instead of invokeAndWait because openROM may not return while
			// its error dialog is open, and this thread has to stay free to find and dispose of
			// that dialog.
			SwingUtilities.invokeLater(() -> Emulicious.openROM(new File(dir, name)));
			final JDialog error = waitForDialog(Emulicious.TITLE);
			final JOptionPane pane = find(error, JOptionPane.class, null);
			assertTrue(pane.getMessage().toString().contains(name));
			SwingUtilities.invokeAndWait(error::dispose);
		}
		// Neither failed open replaced the ROM that was loaded.
		assertEquals("game.sms", Emulicious.getRomFile().getName());

		// The settings file is deleted first, so finding it after close shows that close wrote it.
		final File settings = new File(System.getProperty("user.home"), ".console-tools.properties");
		settings.delete();
		SwingUtilities.invokeAndWait(Emulicious::close);
		assertTrue(settings.isFile());
	}

	private static void open(final File file) throws Exception {
		SwingUtilities.invokeAndWait(() -> Emulicious.openROM(file));
	}

	/** The colour in the middle of the display, a few frames later. */
	private static int shownPixel() throws Exception {
		// The sleep lets the running emulator show some frames of the newly loaded ROM before the
		// display is read.
		Thread.sleep(300);
		final int[] rgb = new int[1];
		SwingUtilities.invokeAndWait(() -> {
			final DisplayWindow display = Emulicious.display;
			final BufferedImage image = new BufferedImage(display.getWidth(), display.getHeight(),
					BufferedImage.TYPE_INT_RGB);
			// The display paints into an offscreen image of its own size, and the centre pixel of
			// that image is read on the event thread.
			display.paint(image.getGraphics());
			rgb[0] = image.getRGB(image.getWidth() / 2, image.getHeight() / 2);
		});
		return rgb[0];
	}

	static File write(final File dir, final String name, final int[] bytes) throws IOException {
		final File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			for (final int b : bytes) {
				out.write(b);
			}
		}
		return file;
	}

	/** Clicks the File menu item with the given text on the event dispatch thread. */
	static void click(final String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			final JMenu menu = Emulicious.mainWindow.getJMenuBar().getMenu(0);
			for (int i = 0; i < menu.getItemCount(); i++) {
				final JMenuItem item = menu.getItem(i);
				// Null entries are skipped, each matching item must be enabled, and every item
				// with that text is clicked, not only the first.
				if (item != null && text.equals(item.getText())) {
					assertTrue(item.isEnabled(), text);
					item.doClick();
				}
			}
		});
	}

	static JDialog waitForDialog(final String title) throws InterruptedException {
		// Polls all open windows up to 100 times, 100 ms apart, so a dialog has about ten seconds
		// to appear before the AssertionError is thrown.
		for (int i = 0; i < 100; i++) {
			for (final Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
					return (JDialog) window;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog " + title);
	}

	/** The first component of the type, and with the text when one is given. */
	static <T extends Component> T find(final Container container, final Class<T> type, final String text) {
		for (final Component component : container.getComponents()) {
			// The text is compared only when one is given, and in that case the component is read
			// as an AbstractButton, so a text must come with a button type. Children are searched
			// depth first, and the first match in that order is returned.
			if (type.isInstance(component)
					&& (text == null || text.equals(((AbstractButton) component).getText()))) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				final T found = find((Container) component, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
