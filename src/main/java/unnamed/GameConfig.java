package unnamed;

/**
 * The game's configuration object, made once by the canvas's static initialiser.
 */
public final class GameConfig {
	/**
	 * Makes the configuration.
	 */
	public static GameConfig create() {
		return new GameConfig();
	}
}
