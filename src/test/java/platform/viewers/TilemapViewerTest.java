/*
 * Runs the whole emulator on a generated Game Boy ROM and drives the Tilemap Viewer through Swing.
 * It checks the text the viewer shows for the entry under the mouse, for the selected entry and
 * its tile, and for the ROM address the map byte was copied from. The ROM jumps from $0100 to a
 * copy loop at $0150. The viewer is then refreshed, hovered, clicked and switched to the second
 * map, and finally merged into the combined video window. Every click and mouse event runs through
 * invokeAndWait, so the label checks that follow see its result.
 */
package platform.viewers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import platform.Emulicious;

@Timeout(60)
class TilemapViewerTest {

	@Test
	void showsTheMapAndWhereItCameFrom(@TempDir File dir) throws Exception {
		// copies the tile at ROM $0200 to $8010 and the map byte at $0210 to $9800, again and again
		String code = "21108011000206101A22130520FAFA1002EA0098C35001";
		// The three bytes at $0100 jump to $0150, where the program is placed.
		byte[] rom = new byte[0x8000];
		rom[0x100] = (byte) 0xC3;
		rom[0x101] = 0x50;
		rom[0x102] = 0x01;
		// Each pair of hex digits gives one byte.
		for (int i = 0; i < code.length() / 2; i++) {
			rom[0x150 + i] = (byte) Integer.parseInt(code.substring(i * 2, i * 2 + 2), 16);
		}
		// Bytes $0200-$020F are all $FF: one whole tile in which every pixel uses colour 3. Byte
		// $0210 holds 1, the tile number the program writes to the map.
		for (int i = 0; i < 0x11; i++) {
			rom[0x200 + i] = (byte) (i < 16 ? 0xFF : 1);
		}
		File file = new File(dir, "tiles.gb");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(rom);
		}
		// This is set before main so the viewer opens with the grid hidden; the grid is turned on
		// later through its button.
		Emulicious.getProperties().setProperty("TilemapViewerShowGrid", "false");
		Emulicious.main(new String[] {file.getPath()});
		SwingUtilities.invokeAndWait(() -> {
			// The tracer is switched on before the viewer opens, and its menu item is clicked once
			// more at the end.
			find(((JFrame) window(Emulicious.TITLE)).getJMenuBar(), AbstractButton.class, "Memory Tracer").doClick();
			find(((JFrame) window(Emulicious.TITLE)).getJMenuBar(), AbstractButton.class, "Tilemap Viewer").doClick();
		});
		// This gives the copy loop time to run and the viewer window time to appear before it is
		// looked up.
		Thread.sleep(500);
		Window window = window(" - Tilemap Viewer");
		ViewerWindow view = find(window, ViewerWindow.class, null);
		// The hover label starts out describing entry 0, so its text begins with "0 (".
		JLabel index = find(window, JLabel.class, "0 (");
		SwingUtilities.invokeAndWait(() -> {
			find(window, AbstractButton.class, "Refresh").doClick();
			// Pixel 9,9 falls in the second 8-pixel row and column, so the entry is 1*32+1 = 33,
			// at $9800+$21 = $9821.
			mouse(view, MouseEvent.MOUSE_MOVED, 9, 9);
		});
		assertEquals("33 ($21) @ VRAM 1821 ($9821) | row: 1 | column: 1", index.getText());
		SwingUtilities.invokeAndWait(() -> {
			// Pressing at 1,1 selects entry 0; once the mouse leaves, the label shows the
			// selection instead of a hovered entry.
			mouse(view, MouseEvent.MOUSE_PRESSED, 1, 1);
			mouse(view, MouseEvent.MOUSE_EXITED, 0, 0);
		});
		assertEquals("0 ($0) @ VRAM 1800 ($9800) | row: 0 | column: 0", index.getText());
		// Entry 0 holds tile 1, copied from ROM $0210; that tile's 16 bytes start at VRAM offset
		// 1*16 = $0010.
		assertTrue(labels(window).contains("1 ($1) @ VRAM 0010 ($8010)"));
		assertTrue(labels(window).contains("ROM $000210 (PC ROM $00015E)"));

		SwingUtilities.invokeAndWait(() -> {
			// Index 1 is the map at $9C00, which the program never writes. Pixel 9,0 is then row
			// 0, column 1, entry 1 at $9C01.
			find(window, JComboBox.class, null).setSelectedIndex(1);
			find(window, AbstractButton.class, "Show Grid").doClick();
			find(window, AbstractButton.class, "Refresh").doClick();
			mouse(view, MouseEvent.MOUSE_MOVED, 9, 0);
		});
		assertEquals("1 ($1) @ VRAM 1C01 ($9C01) | row: 0 | column: 1", index.getText());
		assertTrue(labels(window).contains("-"));

		// Merging closes the standalone window and moves the same ViewerWindow into the combined
		// one.
		SwingUtilities.invokeAndWait(() -> find(window, AbstractButton.class, "Combine Video Viewers").doClick());
		assertFalse(window.isDisplayable());
		assertTrue(SwingUtilities.isDescendingFrom(view, window(" - Video Viewers")));
		SwingUtilities.invokeAndWait(() -> {
			find(((JFrame) window(Emulicious.TITLE)).getJMenuBar(), AbstractButton.class, "Memory Tracer").doClick();
			// VideoViewer.setSystem is static, so the system is cleared here to keep it from
			// carrying into later tests.
			VideoViewer.setSystem(null);
		});
	}

	/** A mouse event at the pixel x, y of the map. */
	static void mouse(ViewerWindow view, int id, int x, int y) {
		// Uses the first component coordinate whose map pixel reaches x and y. This relies on
		// toScreenX and toScreenY growing with their argument; otherwise the loops never end.
		int viewX = 0;
		while (view.toScreenX(viewX) < x) {
			viewX++;
		}
		int viewY = 0;
		while (view.toScreenY(viewY) < y) {
			viewY++;
		}
		view.dispatchEvent(new MouseEvent(view, id, 0, 0, viewX, viewY, 0, false));
	}

	static Window window(String title) {
		// Returns the first showing Frame or Dialog whose title ends with the text, since titles
		// carry a prefix before " - Tilemap Viewer"; it fails the test when none matches.
		for (Window window : Window.getWindows()) {
			String text = window instanceof Frame ? ((Frame) window).getTitle()
					: window instanceof Dialog ? ((Dialog) window).getTitle() : "";
			if (window.isShowing() && text.endsWith(title)) {
				return window;
			}
		}
		throw new AssertionError(title);
	}

	static List<String> labels(Container container) {
		List<String> texts = new ArrayList<String>();
		// A JLabel is collected and not searched further; other containers are searched depth
		// first.
		for (Component c : container.getComponents()) {
			if (c instanceof JLabel) {
				texts.add(((JLabel) c).getText());
			} else if (c instanceof Container) {
				texts.addAll(labels((Container) c));
			}
		}
		return texts;
	}

	static <T extends Component> T find(Container container, Class<T> type, String text) {
		// A JMenu keeps its items in its popup, so they come from getMenuComponents instead of
		// getComponents.
		for (Component c : container instanceof JMenu ? ((JMenu) container).getMenuComponents() : container.getComponents()) {
			// Buttons must match the text exactly. Any other match is cast to JLabel and only
			// needs to start with the text, so a non-null text suits only button and label types.
			if (type.isInstance(c) && (text == null
					|| (c instanceof AbstractButton ? ((AbstractButton) c).getText().equals(text)
							: ((JLabel) c).getText().startsWith(text)))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		// Returns null when nothing matches; callers here use the result directly.
		return null;
	}
}
