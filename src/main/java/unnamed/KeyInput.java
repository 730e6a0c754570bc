package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Turns key codes into masks and keeps the held keys and the presses of the current frame.
 * pressKey and releaseKey pass every change of the held mask to notePresses(int); the frame loop
 * then calls beginFrame() once, so wasPressed(mask) and anyPressed() see the same presses for the
 * whole frame.
 */
public final class KeyInput {
	/**
	 * Keys held now, one bit per mask of maskOf(keyCode).
	 */
	public static int held;
	private static int pending;
	private static int pressed;
	private static int lastHeld;

	/**
	 * Maps a key code to its mask: up/2 1, down/8 2, left/4 4, right/6 8, 1 16, 3 32, 0 4096,
	 * right soft 8192, fire/5 16384, left soft 32768; other keys give 0.
	 */
	public static int maskOf(final int keyCode) {
		switch (keyCode) {
		case -1:
		case Canvas.KEY_NUM2:
			return 1;
		case -2:
		case Canvas.KEY_NUM8:
			return 2;
		case -3:
		case Canvas.KEY_NUM4:
			return 4;
		case -4:
		case Canvas.KEY_NUM6:
			return 8;
		case Canvas.KEY_NUM1:
			return 16;
		case Canvas.KEY_NUM3:
			return 32;
		case Canvas.KEY_NUM0:
			return 4096;
		case -7:
			return 8192;
		case -5:
		case Canvas.KEY_NUM5:
			return 16384;
		case -6:
			return 32768;
		default:
			return 0;
		}
	}

	/**
	 * Notes the keys of mask that were not held at the last change as new presses.
	 */
	public static void notePresses(final int mask) {
		pending |= mask & ~lastHeld;
		lastHeld = mask;
	}

	/**
	 * Makes the presses noted since the last frame, and bits set straight into held, this
	 * frame's presses.
	 */
	public static void beginFrame() {
		pressed = pending | (held & ~lastHeld);
		lastHeld = held;
		pending = 0;
	}

	/**
	 * True when a key of mask was pressed this frame.
	 */
	public static boolean wasPressed(final int mask) {
		return (pressed & mask) != 0;
	}

	/**
	 * True when any key was pressed this frame.
	 */
	public static boolean anyPressed() {
		return pressed != 0;
	}

	/**
	 * Forgets every press and held key.
	 */
	public static void clear() {
		pressed = 0;
		pending = 0;
		held = 0;
		lastHeld = 0;
	}
}
