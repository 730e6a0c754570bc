package unnamed;

/**
 * Debug output: assertions and a count of active actors.
 */
public final class Debug {
	/**
	 * Logs the active actor count.
	 */
	public static boolean a = false;
	/**
	 * Logs key presses and releases.
	 */
	public static boolean c = false;
	/**
	 * Active actors, counted up by a() and down on deactivation.
	 */
	public static int f;

	/**
	 * Prints text when cond is false.
	 */
	public static void a(final boolean cond, final String text) {
		if (!cond) {
			System.out.println("ASSERT: " + text);
		}
	}

	public static void a(final String text) {
		System.out.println(text);
	}

	/**
	 * Counts one more active actor.
	 */
	public static void a() {
		f++;
	}
}
