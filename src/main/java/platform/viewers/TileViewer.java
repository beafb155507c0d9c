package platform.viewers;

/**
 * The tiles that the other viewers point at: the one under the mouse and the selected one, -1
 * for none.
 */
public class TileViewer {

	/**
	 * Static, so every viewer shares one highlighted tile and one selected tile.
	 */
	private static int highlightedTile = -1;
	private static int selectedTile = -1;

	static void setHighlightedTile(int tile) {
		highlightedTile = tile;
	}

	static void setSelectedTile(int tile) {
		selectedTile = tile;
	}
}
