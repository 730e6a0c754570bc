package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One playing animation at (x, y): an actor's look, the dialog portrait or an effect.
 */
public final class MenuPopup {
	public Animation animation;
	public int x;
	public int y;
	public int action;
	/**
	 * Current frame.
	 */
	public int frame;
	/**
	 * 1, or -1 for mirrored.
	 */
	public int direction = 1;
	/**
	 * Plays the action once and stops on its last frame instead of looping.
	 */
	public boolean once;
	/**
	 * The action played once has ended.
	 */
	public boolean done;
	private int timer;

	public MenuPopup(final Animation animation, final int x, final int y, final int action) {
		this.animation = animation;
		this.x = x;
		this.y = y;
		setAction(action);
	}

	/**
	 * Starts action from its first frame.
	 */
	public final void setAction(final int newAction) {
		action = newAction;
		frame = 0;
		timer = 0;
		done = false;
	}

	/**
	 * Number of actions of the animation.
	 */
	public final int actionCount() {
		return animation.actions.length;
	}

	/**
	 * Goes on by one tick.
	 */
	public final void tick() {
		final short[][] frames = animation.actions[action];
		if (++timer < frames[frame][0]) {
			return;
		}
		timer = 0;
		if (frame + 1 < frames.length) {
			frame++;
		} else if (once) {
			done = true;
		} else {
			frame = 0;
		}
	}

	/**
	 * Draws the current frame.
	 */
	public final void draw(final Graphics graphics) {
		draw(graphics, null);
	}

	/**
	 * Draws the current frame, moved back by offset {x, y} when it is given.
	 */
	public final void draw(final Graphics graphics, final int[] offset) {
		animation.draw(graphics, action, frame, offset == null ? x : x - offset[0],
				offset == null ? y : y - offset[1], direction < 0);
	}

	/**
	 * True once frame n has shown, or the action played once has ended.
	 */
	public final boolean reachedFrame(final int n) {
		return frame >= n || done;
	}

	/**
	 * Frees the popup.
	 */
	public final void release() {
		animation = null;
	}
}
