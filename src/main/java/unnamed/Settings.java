package unnamed;

/**
 * Developer switches of the map renderer.
 */
public final class Settings {
	/**
	 * Draws tile codes instead of the map.
	 */
	public static boolean debugMode = false;
	/**
	 * Draws the collision layer over the tiles.
	 */
	public static boolean showTileCodes = false;
}
