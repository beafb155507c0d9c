package output;

/**
 * What a renderer keeps for one viewer between its calls: the video memory read by the last
 * {@link TilemapRenderer#getTilemapData} and the tile base address of the last rendering, so the
 * picture and the entries shown agree.
 */
public class ViewerCache {

	/**
	 * Package-private, so only renderers in this package fill it; null before the first
	 * getTilemapData.
	 */
	int[] memory;

	int tileBaseAddress;
}
