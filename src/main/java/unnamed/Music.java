package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music: plays /music/<id>.mid when the data has it; the current data has no music.
 */
public final class Music {
	/**
	 * True while a tune plays.
	 */
	public static boolean playing;
	private static int current = -1;
	private static Player player;

	/**
	 * The current tune id, or -1.
	 */
	public static int currentId() {
		return current;
	}

	/**
	 * Plays tune id, looping loops times (-1 for ever); a negative id plays nothing.
	 */
	public static void play(final int id, final int loops) {
		if (id < 0) {
			return;
		}
		stop();
		current = id;
		final InputStream stream = Music.class.getResourceAsStream("/music/" + id + ".mid");
		if (stream == null) {
			return;
		}
		try {
			player = Manager.createPlayer(stream, "audio/midi");
			player.setLoopCount(loops);
			player.start();
			playing = true;
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	/**
	 * Stops the tune.
	 */
	public static void stop() {
		if (player != null) {
			player.close();
			player = null;
		}
		playing = false;
	}
}
