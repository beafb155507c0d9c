/*
 * Draws and describes the Game Boy's two background maps for the tilemap viewer. getTilemapData
 * snapshots all of VRAM into the ViewerCache and returns the 1024 entries of the chosen map.
 * renderTilemap must come after it, since it draws from that snapshot, and it records the tile
 * base it used so that later getTilemapEntryTile calls resolve entries the same way. LCD registers
 * are read live through getRegister.
 */
package output;

import java.awt.Dimension;

import platform.viewers.ViewerWindow;

import system.GameBoy;

/**
 * The Game Boy's background maps at $9800 and $9C00, 32 by 32 entries of 8x8 tiles, with the tile
 * data at $8000 (tiles 0 to 255) or $8800 (tiles 256 to 383, then 128 to 255), shaded through BGP.
 */
public class GBTilemapRenderer implements TilemapRenderer {

	private static final String[] BASE_ADDRESS_NAMES = {"$9800", "$9C00"};
	private static final String[] TILE_BASE_ADDRESS_NAMES = {"$8000", "$8800"};
	/**
	 * Opaque ARGB greys from shade 0, white, to shade 3, black, picked by the two-bit fields of
	 * BGP.
	 */
	private static final int[] SHADES = {0xFFFFFFFF, 0xFFAAAAAA, 0xFF555555, 0xFF000000};
	private static final int ENTRIES = 32;

	private final GameBoy gameBoy;

	public GBTilemapRenderer(GameBoy gameBoy) {
		this.gameBoy = gameBoy;
	}

	/**
	 * Registers are taken from getMemory by their low byte alone, e.g. LCDC at $FF40 is element
	 * 0x40.
	 */
	private int getRegister(int address) {
		return gameBoy.getMemory()[address & 0xFF];
	}

	@Override
	public String[] getBaseAddressNames() {
		return BASE_ADDRESS_NAMES;
	}

	@Override
	public String[] getTileBaseAddressNames() {
		return TILE_BASE_ADDRESS_NAMES;
	}

	@Override
	public Dimension getTilemapDimension(boolean showGrid) {
		// 32 tiles of 8 pixels give 256, or 288 when each tile leaves a one-pixel gap for the
		// grid.
		int size = ENTRIES * getTilemapTileWidth(showGrid);
		return new Dimension(size, size);
	}

	@Override
	public int getTilemapTileWidth(boolean showGrid) {
		return showGrid ? 9 : 8;
	}

	@Override
	public int getTilemapTileHeight(boolean showGrid) {
		return getTilemapTileWidth(showGrid);
	}

	@Override
	public int getTilemapEntryTile(int index, int[] tilemapData, ViewerCache cache) {
		// Without data the tile is -1; otherwise the entry resolves with the tile base of the last
		// rendering, which is 0 in a cache that has not rendered yet.
		return tilemapData == null ? -1 : toTile(tilemapData[index], cache.tileBaseAddress);
	}

	private static int toTile(int entry, int tileBaseAddress) {
		// E.g. with base 1, entry 5 becomes tile 261 at VRAM 0x1050 ($9050), while entry 200 stays
		// tile 200 at 0x0C80.
		return tileBaseAddress == 0 || entry >= 128 ? entry : 256 + entry;
	}

	@Override
	public boolean hasTilemapAttributes() {
		return false;
	}

	@Override
	public boolean isModeNameDependsOnIndex() {
		return false;
	}

	@Override
	public boolean isDisplayOn(int index) {
		// The same LCDC bit 7 answers for every index.
		return (getRegister(0xFF40) & 0x80) != 0;
	}

	@Override
	public int getHorizontalScroll(int index) {
		return getRegister(0xFF43);
	}

	@Override
	public int getVerticalScroll() {
		return getRegister(0xFF42);
	}

	@Override
	public String getModeName(int index) {
		int lcdc = getRegister(0xFF40);
		// Bit 0 of LCDC switches the background on, bit 3 picks the map and inverted bit 4 the
		// tile data, e.g. 0x91 reads "BG $9800, tiles $8000".
		return (lcdc & 0x01) == 0 ? "BG off"
				: "BG " + BASE_ADDRESS_NAMES[lcdc >> 3 & 1] + ", tiles " + TILE_BASE_ADDRESS_NAMES[~lcdc >> 4 & 1];
	}

	@Override
	public int getVRAMAddressOfTilemapEntry(int index, int baseAddress, ViewerCache cache) {
		// Map 0 starts at VRAM 0x1800 and map 1 at 0x1C00, with one byte per entry.
		return 0x1800 + baseAddress * 0x400 + index;
	}

	@Override
	public int getVRAMAddressOfTilemapEntryAttributes(int index, int baseAddress, ViewerCache cache) {
		// where the Game Boy Color keeps them: the same place in the second bank
		return 0x2000 + getVRAMAddressOfTilemapEntry(index, baseAddress, cache);
	}

	@Override
	public String getCPUAddressOfTilemapEntry(int index, int baseAddress, ViewerCache cache) {
		return toString(getVRAMAddressOfTilemapEntry(index, baseAddress, cache));
	}

	@Override
	public int getTileVRAMaddress(int tile) {
		return tile * 16;
	}

	@Override
	public String getTileCPUaddress(int tile) {
		return toString(getTileVRAMaddress(tile));
	}

	private static String toString(int vramAddress) {
		// VRAM offset followed by the CPU address 0x8000 higher, e.g. 0x1800 prints "1800
		// ($9800)".
		return String.format("%04X ($%04X)", vramAddress, 0x8000 + vramAddress);
	}

	@Override
	public String getTilemapEntryAttributes(int index, int[] tilemapData) {
		return "";
	}

	@Override
	public int[] getTilemapData(int baseAddress, int[] reuse, ViewerCache cache) {
		int[] vram = gameBoy.getVRAM();
		// The snapshot is reallocated only when its length changes, then refreshed in full, so
		// renderTilemap draws the same bytes as the entries returned here.
		if (cache.memory == null || cache.memory.length != vram.length) {
			cache.memory = new int[vram.length];
		}
		System.arraycopy(vram, 0, cache.memory, 0, vram.length);
		// reuse is filled only if it holds exactly 1024 ints; otherwise a new array is returned
		// and reuse is left untouched.
		int[] data = reuse != null && reuse.length == ENTRIES * ENTRIES ? reuse : new int[ENTRIES * ENTRIES];
		System.arraycopy(vram, getVRAMAddressOfTilemapEntry(0, baseAddress, cache), data, 0, data.length);
		return data;
	}

	@Override
	public void renderTilemap(ViewerWindow target, int baseAddress, int tileBaseAddress, boolean showGrid,
			boolean autoPalette, ViewerCache cache) {
		cache.tileBaseAddress = tileBaseAddress;
		// getTilemapData must run first: this reads the snapshot it left in cache.memory, not live
		// VRAM.
		int[] vram = cache.memory;
		// 0xE4 maps each colour n to shade n; with autoPalette the live BGP register decides
		// instead.
		int palette = autoPalette ? getRegister(0xFF47) : 0xE4;
		int tileSize = getTilemapTileWidth(showGrid);
		int base = getVRAMAddressOfTilemapEntry(0, baseAddress, cache);
		for (int index = 0; index < ENTRIES * ENTRIES; index++) {
			int tileAddress = getTileVRAMaddress(toTile(vram[base + index], tileBaseAddress));
			// With the grid, tiles sit 9 pixels apart, and the ninth row and column of each cell
			// stay undrawn.
			int left = index % ENTRIES * tileSize;
			int top = index / ENTRIES * tileSize;
			for (int y = 0; y < 8; y++) {
				// Each 8-pixel row is two bytes with the low bit plane first, so a tile takes 16
				// bytes.
				int low = vram[tileAddress + y * 2];
				int high = vram[tileAddress + y * 2 + 1];
				for (int x = 0; x < 8; x++) {
					// Bit 7 - x of each plane gives pixel x; e.g. low 0x80 and high 0x80 at x = 0
					// give colour 3, which 0xE4 turns into shade 3, black.
					int color = low >> 7 - x & 1 | (high >> 7 - x & 1) << 1;
					target.setPixel(left + x, top + y, SHADES[palette >> color * 2 & 3]);
				}
			}
		}
	}
}
