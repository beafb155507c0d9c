package platform.viewers;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import output.GBTilemapRenderer;

import platform.Emulicious;

import system.DebuggableSystem;
import system.GameBoy;

/**
 * The video viewers combined in one window, a tab per viewer holding the content pane taken
 * from it.
 */
public class VideoViewer {

	/**
	 * Non-null exactly while the combined window exists; close() sets it back to null.
	 */
	private static JFrame window;
	private static JTabbedPane tabs;

	static boolean isCombined() {
		return window != null;
	}

	static void open(Window owner, String viewerName, boolean openInBackground) {
		// The window is built only on the first open, and the tilemap viewer's content pane moves
		// into a tab.
		if (window == null) {
			window = new JFrame(Emulicious.TITLE + " - Video Viewers");
			window.setIconImages(owner.getIconImages());
			tabs = new JTabbedPane();
			tabs.addTab("Tilemap", TilemapViewer.stealContentPane(owner));
			window.add(tabs);
			window.pack();
			window.setLocationRelativeTo(owner);
			// Closing the frame goes through close(), so the tilemap viewer is closed as well.
			window.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					close();
				}
			});
		}
		tabs.setSelectedIndex(tabs.indexOfTab(viewerName));
		// In the background the tab is still selected and the content refreshed, but the window is
		// not shown.
		if (!openInBackground) {
			window.setVisible(true);
		}
		TilemapViewer.refresh();
	}

	/**
	 * Gives the viewers the renderers of the system just opened; for a system without them the
	 * viewers are closed.
	 * @return Whether the system has viewers.
	 */
	public static boolean setSystem(DebuggableSystem system) {
		if (system instanceof GameBoy) {
			TilemapViewer.setTilemapRenderer(new GBTilemapRenderer((GameBoy) system));
			return true;
		}
		// Other systems have no renderers here, so any open viewer is closed.
		close();
		return false;
	}

	private static void close() {
		TilemapViewer.close();
		if (window != null) {
			window.dispose();
			window = null;
		}
	}
}
