package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An element of the canvas's 40-slot actor pool. An actor with an id takes its values from its
 * record in GameData.records (at GameData.recordOffsets[id]), shorts at these offsets: 0 type, 1
 * animation, 2 flags, 3 action, 4 width, 5 height, 6 draw layer, 7 facing, 8 x, 9 y (pixels, feet
 * centre), 10..13 rectangle {x1, y1, x2, y2}, 15.. params. Positions and velocities are 8.8 fixed
 * point.
 * <p>
 * A flag with bit 31 names bits of statusFlags (the record's flags: 2 create only when forced, 4
 * active everywhere, 8 drawn, 16 saved per map, 64 with 2 create once, 128 used up); bit 30 names
 * bits of stateFlags (0x80000 read params on the first update, 0x100000 hit).
 */
public class Actor {
	/**
	 * Pixels per tick squared of gravity, and the fastest fall, in 8.8.
	 */
	public static final int GRAVITY = 0xC0;
	public static final int MAX_FALL = 0x900;
	/**
	 * Camera locks set by camera regions: bits 24.. mode and locks, 8..11 and 0..3 offsets.
	 */
	public static int cameraFlags;
	public static int cameraX;
	public static int cameraY;
	public static short[] regionBuffer = new short[4];
	public static short[] targetBounds = new short[4];
	private static final short[] ownBounds = new short[4];
	/**
	 * Slot in the pool, -1 when none.
	 */
	public int poolSlot = -1;
	/**
	 * Draw layer; negative is not drawn.
	 */
	public int drawLayer;
	/**
	 * Index among the members of the running scene (-1 when none), and its step.
	 */
	public int sceneMember = -1;
	public int sceneMemberStep;
	/**
	 * Walking and acting for a script; waitingForActors: this event's script waits for them.
	 */
	public boolean walking;
	public boolean acting;
	public boolean waitingForActors;
	/**
	 * The two saved values: facing (record offset 7) and action (offset 3).
	 */
	public int facing = 1;
	public int currentAction;
	public int statusFlags;
	public int stateFlags;
	public int state;
	/**
	 * 0 health, 1 max health, 4 attack, 5 defence.
	 */
	public int[] stats = new int[6];
	public int[] params = new int[10];
	public int typeIndex;
	public int actorId = -1;
	/**
	 * Play mode: 0 loops the action, otherwise it plays once.
	 */
	public int mode;
	public int posX;
	public int posY;
	public int velocityX;
	public int velocityY;
	public int accelerationX;
	public int accelerationY;
	public boolean onGround;
	public int lifeTimer;
	public MenuPopup animation;
	public int animationId = -1;
	public int width = 16;
	public int height = 16;
	/**
	 * Target x of a scripted walk, in pixels.
	 */
	public int walkX;

	/**
	 * Writes value at field of actor id's record.
	 */
	public static void writeRecord(final int id, final short field, final int value) {
		GameData.records[GameData.recordOffsets[id] + field] = (short) value;
	}

	/**
	 * The record offsets and the stats indices that are saved per map.
	 */
	public static byte[][] savedFields() {
		return new byte[][] { { 2, 8, 9, 7, 3 }, null };
	}

	/**
	 * Takes values from the record of id into slot; false (the slot stays free) when used up or made
	 * only when forced (flag 2), unless forced (a script or scene brings the actor in).
	 */
	public boolean initFromRecord(final int slot, final int id, final boolean force) {
		poolSlot = slot;
		actorId = id;
		if (id >= 0) {
			final int record = GameData.recordOffsets[id];
			typeIndex = GameData.records[record];
			animationId = GameData.records[record + 1];
			statusFlags = GameData.records[record + 2];
			currentAction = GameData.records[record + 3];
			width = GameData.records[record + 4];
			height = GameData.records[record + 5];
			drawLayer = GameData.records[record + 6];
			facing = GameData.records[record + 7];
			posX = GameData.records[record + 8] << 8;
			posY = GameData.records[record + 9] << 8;
			if (!force && (hasFlag(-2147483520) || hasFlag(-2147483646))) {
				return false;
			}
		}
		stateFlags = 0x80000;
		return true;
	}

	/**
	 * First update after activation: starts the animation.
	 */
	public void firstUpdate() {
		animation = null;
		if (animationId >= 0 && GameData.animations[animationId] != null) {
			animation = new MenuPopup(GameData.animations[animationId], 0, 0, currentAction);
		}
	}

	/**
	 * Asked before the slot is freed; true lets it go.
	 */
	public boolean canRelease() {
		return true;
	}

	/**
	 * After the slot is freed.
	 */
	public void onReleased() {
		poolSlot = -1;
	}

	/**
	 * Restores the saved action.
	 */
	public void restoreAction(final int action) {
		setAction(action);
	}

	/**
	 * Restores the saved facing.
	 */
	public void restoreFacing(final int savedFacing) {
		facing = savedFacing;
	}

	/**
	 * A dialog sign sets the speaker's action.
	 */
	public void setDialogAction(final int action) {
		if (action >= 0) {
			setAction(action);
		}
	}

	/**
	 * Scene steps: applies each step up to the scene's current one once; the member's bytes hold
	 * {action (-1 keeps it), dx, dy} per step, and sceneMemberStep is the next step to apply.
	 */
	public void applySceneSteps() {
		final byte[] steps = GameData.sceneStepBytes[GameCanvas.activeSceneIndex][sceneMember];
		for (; sceneMemberStep <= GameCanvas.sceneStep && sceneMemberStep * 3 + 2 < steps.length;
				sceneMemberStep++) {
			final int step = sceneMemberStep * 3;
			if (steps[step] >= 0 && steps[step] != currentAction) {
				setAction(steps[step]);
			}
			if (steps[step + 1] != 0) {
				facing = steps[step + 1] > 0 ? 1 : -1;
			}
			posX += steps[step + 1] << 8;
			posY += steps[step + 2] << 8;
		}
	}

	/**
	 * Scripted walk towards walkX; the last walker to arrive lets the script go on.
	 */
	public void scriptedWalk() {
		final int x = posX >> 8;
		if (Math.abs(walkX - x) <= 2) {
			posX = walkX << 8;
			walking = false;
			Stage.walkerCount--;
			setAction(0);
			return;
		}
		facing = walkX > x ? 1 : -1;
		posX += facing << 9;
		if (currentAction != 1) {
			setAction(1);
		}
		advanceAnimation();
	}

	/**
	 * Scripted action: plays until it ends, then the actor stands again.
	 */
	public void scriptedAction() {
		if (animation == null || animation.done) {
			acting = false;
			Stage.actingCount--;
			setPlayMode(0);
			setAction(0);
			return;
		}
		animation.tick();
	}

	/**
	 * Advances the animation.
	 */
	public void advanceAnimation() {
		if (animation != null) {
			animation.tick();
		}
	}

	/**
	 * Camera follows: aims the camera at the actor's centre.
	 */
	public void followCamera() {
		Camera.setCameraTarget(posX >> 8, (posY >> 8) - height / 2);
	}

	/**
	 * The actor's own update; false when it no longer acts.
	 */
	public boolean dispatch() {
		return poolSlot >= 0;
	}

	/**
	 * Update after dispatch.
	 */
	public void updateState() {
	}

	public final boolean isInState(final int value) {
		return state == value;
	}

	public final void clearState() {
		state = 0;
	}

	public void render(final Graphics graphics) {
		if (animation != null) {
			animation.x = (posX >> 8) - Camera.cameraX;
			animation.y = (posY >> 8) - Camera.cameraY;
			animation.direction = facing;
			animation.draw(graphics);
		}
	}

	/**
	 * True when every bit of the low 30 bits of flag is set in its word.
	 */
	public final boolean hasFlag(final int flag) {
		final int bits = flag & 0x3FFFFFFF;
		return ((flag < 0 ? statusFlags : stateFlags) & bits) == bits;
	}

	/**
	 * Sets the bits of flag; statusFlags are kept in the record too.
	 */
	public final void addFlag(final int flag) {
		if (flag < 0) {
			statusFlags |= flag & 0x3FFFFFFF;
			keepFlags();
		} else {
			stateFlags |= flag & 0x3FFFFFFF;
		}
	}

	public final void removeFlag(final int flag) {
		if (flag < 0) {
			statusFlags &= ~(flag & 0x3FFFFFFF);
			keepFlags();
		} else {
			stateFlags &= ~(flag & 0x3FFFFFFF);
		}
	}

	private void keepFlags() {
		if (actorId >= 0 && GameData.records != null) {
			writeRecord(actorId, (short) 2, statusFlags);
		}
	}

	/**
	 * 0x4000 | offset reads that offset of the record.
	 */
	public final int getProperty(final int property) {
		if ((property & 0x4000) == 0 || actorId < 0) {
			return 0;
		}
		return GameData.records[GameData.recordOffsets[actorId] + (property & 0x3FFF)];
	}

	/**
	 * The active actor with id; with activate, an inactive one is activated.
	 */
	public final Actor findActor(final int id, final boolean activate) {
		return activate ? GameCanvas.getOrActivateActor(id) : Stage.activeActor(id);
	}

	/**
	 * Setting false takes the actor out of the game: it is used up and its slot is freed.
	 */
	public final void setActive(final boolean active) {
		if (!active && poolSlot >= 0) {
			addFlag(-2147483520);
			final Actor actor = GameCanvas.deactivateActor(poolSlot);
			if (actor != null) {
				actor.onReleased();
			}
		}
	}

	public final void setAction(final int action) {
		currentAction = action;
		if (animation != null) {
			animation.setAction(action);
			currentAction = animation.action;
		}
	}

	public final void setPlayMode(final int playMode) {
		mode = playMode;
		if (animation != null) {
			animation.once = playMode != 0;
			animation.done = false;
		}
	}

	/**
	 * Moves by the velocity under gravity, stopped by solid tiles; platforms hold from above.
	 */
	public final void move() {
		final TileMap map = GameCanvas.mapRenderer.map;
		velocityX += accelerationX;
		velocityY = Math.min(MAX_FALL, velocityY + accelerationY + GRAVITY);
		final int half = width / 2;
		final int nextX = posX + velocityX;
		final int edge = velocityX > 0 ? (nextX >> 8) + half - 1 : (nextX >> 8) - half;
		final int foot = (posY >> 8) - 1;
		boolean blocked = false;
		for (int row = (foot - height + 1) >> 4; velocityX != 0 && row <= foot >> 4; row++) {
			blocked |= map.tileAt(edge >> 4, row) == 1;
		}
		if (blocked) {
			velocityX = 0;
		} else {
			posX = nextX;
		}
		final int oldFoot = posY >> 8;
		final int nextY = posY + velocityY;
		final int left = ((posX >> 8) - half + 1) >> 4;
		final int right = ((posX >> 8) + half - 2) >> 4;
		onGround = false;
		if (velocityY >= 0) {
			final int row = (nextY >> 8) >> 4;
			if (oldFoot <= row << 4 && (map.tileAt(left, row) != 0 || map.tileAt(right, row) != 0)) {
				posY = row << 12;
				velocityY = 0;
				onGround = true;
				return;
			}
		} else {
			final int row = ((nextY >> 8) - height) >> 4;
			if (map.tileAt(left, row) == 1 || map.tileAt(right, row) == 1) {
				velocityY = 0;
				return;
			}
		}
		posY = nextY;
	}

	/**
	 * Takes attack less defence (stats[5]) from health, at least 1, never below 0; gives the
	 * health left.
	 */
	public final int takeDamage(final int attack) {
		stats[0] = Math.max(0, stats[0] - Math.max(1, attack - stats[5]));
		return stats[0];
	}

	/**
	 * True when the bodies of this actor and other overlap.
	 */
	public final boolean touches(final Actor other) {
		fillBounds(1, ownBounds);
		other.fillBounds(1, targetBounds);
		return Renderer.intersects(ownBounds, targetBounds);
	}

	/**
	 * Fills bounds with the body {x1, y1, x2, y2} in pixels.
	 */
	public void fillBounds(final int kind, final short[] bounds) {
		bounds[0] = (short) ((posX >> 8) - width / 2);
		bounds[1] = (short) ((posY >> 8) - height);
		bounds[2] = (short) ((posX >> 8) + width / 2);
		bounds[3] = (short) (posY >> 8);
	}
}
