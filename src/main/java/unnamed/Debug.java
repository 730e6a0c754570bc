package unnamed;

/**
 * Debug output: assertions and a count of active actors.
 */
public final class Debug {
	/**
	 * Logs the active actor count.
	 */
	public static boolean logActors = false;
	/**
	 * Logs key presses and releases.
	 */
	public static boolean logKeys = false;
	/**
	 * Active actors, counted up by countActive() and down on deactivation.
	 */
	public static int activeActors;

	/**
	 * Prints text when cond is false.
	 */
	public static void check(final boolean cond, final String text) {
		if (!cond) {
			System.out.println("ASSERT: " + text);
		}
	}

	public static void log(final String text) {
		System.out.println(text);
	}

	/**
	 * Counts one more active actor.
	 */
	public static void countActive() {
		activeActors++;
	}
}
