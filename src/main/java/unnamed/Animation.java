package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One animation: actions, each a list of frames, each a duration in ticks and parts drawn from the
 * sprite sheets in GameData.sheets. A frame is {duration, sheet, frame, dx, dy, transform, ...}.
 */
public final class Animation {
	public short[][][] actions;

	public Animation(final short[][][] actions) {
		this.actions = actions;
	}

	/**
	 * Draws frame of action with its origin at (x, y), mirrored left to right when mirror is set.
	 */
	public final void draw(final Graphics graphics, final int action, final int frame, final int x, final int y,
			final boolean mirror) {
		final short[] parts = actions[action][frame];
		for (int part = 1; part + 4 < parts.length; part += 5) {
			final CompressedSprite sheet = GameData.sheets[parts[part]];
			if (sheet == null) {
				continue;
			}
			final int width = sheet.getFrameWidth(parts[part + 1]);
			final int left = mirror ? x - parts[part + 2] - width : x + parts[part + 2];
			sheet.drawFrame(graphics, parts[part + 1], left, y + parts[part + 3], Graphics.TOP | Graphics.LEFT,
					mirror ? parts[part + 4] ^ 2 : parts[part + 4]);
		}
	}

	/**
	 * Frees the animation.
	 */
	public final void release() {
		actions = null;
	}
}
