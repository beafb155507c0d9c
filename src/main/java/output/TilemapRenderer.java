package output;

import java.awt.Dimension;

import platform.viewers.ViewerWindow;

/**
 * Reads and draws a system's tilemaps for the tilemap viewer. A base address is an index into
 * {@link #getBaseAddressNames()}, a tile base address one into {@link #getTileBaseAddressNames()}.
 */
public interface TilemapRenderer {

	public String[] getBaseAddressNames();

	public String[] getTileBaseAddressNames();

	/**
	 * The size in pixels of the whole map, grid lines included.
	 */
	public Dimension getTilemapDimension(boolean showGrid);

	public int getTilemapTileWidth(boolean showGrid);

	public int getTilemapTileHeight(boolean showGrid);

	public int getTilemapEntryTile(int index, int[] tilemapData, ViewerCache cache);

	public boolean hasTilemapAttributes();

	public boolean isModeNameDependsOnIndex();

	public boolean isDisplayOn(int index);

	public int getHorizontalScroll(int index);

	public int getVerticalScroll();

	public String getModeName(int index);

	/**
	 * index counts entries row by row from the top left; the result is an offset into VRAM.
	 */
	public int getVRAMAddressOfTilemapEntry(int index, int baseAddress, ViewerCache cache);

	public int getVRAMAddressOfTilemapEntryAttributes(int index, int baseAddress, ViewerCache cache);

	/** The entry's address as the CPU sees it, or null to show the VRAM address alone. */
	public String getCPUAddressOfTilemapEntry(int index, int baseAddress, ViewerCache cache);

	/**
	 * Takes tile numbers as returned by getTilemapEntryTile.
	 */
	public int getTileVRAMaddress(int tile);

	/** The tile's address as the CPU sees it, or null to show the VRAM address alone. */
	public String getTileCPUaddress(int tile);

	public String getTilemapEntryAttributes(int index, int[] tilemapData);

	/** The tilemap's entries, in reuse when it fits. */
	public int[] getTilemapData(int baseAddress, int[] reuse, ViewerCache cache);

	/**
	 * Draws from the memory that the last getTilemapData put in the same cache, so call that
	 * first.
	 */
	public void renderTilemap(ViewerWindow target, int baseAddress, int tileBaseAddress, boolean showGrid,
			boolean autoPalette, ViewerCache cache);
}
