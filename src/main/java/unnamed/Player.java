package unnamed;

/**
 * The player, in slot 0 of the pool. Controls, as the help screen says: left/right (4/6) walk; up
 * (2) jumps and again in the air jumps once more; down (8) crouches, and left/right while crouched
 * slide; fire (5) attacks; 1 and 3 jump up-left and up-right. Actions: 0 stand, 1 walk, 2 jump, 3
 * crouch, 4 slide, 5 attack.
 */
public final class Player extends Actor {
	/**
	 * True once health has reached 0.
	 */
	public static boolean dead;
	/**
	 * Frames left of safety after a hit (counted down every frame).
	 */
	public int safeFrames;
	public int gold;
	private int jumps;
	private int attackTimer;
	private int slideTimer;
	private static final short[] attackBounds = new short[4];

	public Player() {
		resetForNewGame();
	}

	/**
	 * New game: full health and the start stats.
	 */
	public final void resetForNewGame() {
		stats = new int[] { 100, 100, 0, 0, 10, 2 };
		gold = 0;
		safeFrames = 0;
		dead = false;
		facing = 1;
	}

	/**
	 * Copies the saved player.
	 */
	public final void copyFrom(final Player saved) {
		stats = new int[saved.stats.length];
		System.arraycopy(saved.stats, 0, stats, 0, stats.length);
		gold = saved.gold;
		facing = saved.facing;
		dead = false;
	}

	/**
	 * Places the player at (x, y) in pixels, standing still.
	 */
	public final void placeAt(final int x, final int y) {
		posX = x << 8;
		posY = y << 8;
		stopMoving();
	}

	/**
	 * Facing for the facing code of startLoad: 1 faces left, anything else right.
	 */
	public final int facingFor(final int code) {
		return code == 1 ? -1 : 1;
	}

	/**
	 * Sets the facing.
	 */
	public final void setFacing(final int newFacing) {
		facing = newFacing;
	}

	/**
	 * Sets action from frame (-1: from its start); force restarts an action already playing.
	 */
	public final void playAction(final int action, final int frame, final boolean force) {
		if (force || action != currentAction) {
			setAction(action);
			if (frame >= 0 && animation != null) {
				animation.frame = frame;
			}
		}
	}

	/**
	 * Stops every move.
	 */
	public final void stopMoving() {
		velocityX = 0;
		velocityY = 0;
		attackTimer = 0;
		slideTimer = 0;
	}

	/**
	 * Sets flag.
	 */
	public final void setFlag(final int flag) {
		addFlag(flag);
	}

	public final boolean dispatch() {
		if (!super.dispatch()) {
			return false;
		}
		final boolean inScene = sceneMember >= 0 && GameCanvas.activeSceneIndex >= 0;
		final boolean free = !NpcActor.scriptRunning && !inScene && !walking;
		final int held = free ? KeyInput.held : 0;
		final boolean down = free && onGround && (held & 2) != 0;
		if (attackTimer > 0) {
			if (--attackTimer == 3) {
				attack();
			}
			if (onGround) {
				velocityX = 0;
			}
		} else if (slideTimer > 0) {
			slideTimer--;
			velocityX = facing * 0x400;
		} else if (down) {
			velocityX = 0;
			if ((held & 12) != 0) {
				facing = (held & 4) != 0 ? -1 : 1;
				slideTimer = 8;
			}
		} else {
			if ((held & 4) != 0) {
				velocityX = -0x200;
				facing = -1;
			} else if ((held & 8) != 0) {
				velocityX = 0x200;
				facing = 1;
			} else if (onGround) {
				velocityX = 0;
			}
			if (free && KeyInput.wasPressed(1)) {
				if (onGround) {
					velocityY = -0x900;
					jumps = 1;
				} else if (jumps == 1) {
					velocityY = -0x700;
					jumps = 2;
				}
			} else if (free && onGround && KeyInput.wasPressed(48)) {
				facing = KeyInput.wasPressed(16) ? -1 : 1;
				velocityX = facing * 0x200;
				velocityY = -0x900;
				jumps = 1;
			} else if (free && KeyInput.wasPressed(16384)) {
				attackTimer = 6;
			}
		}
		move();
		if (onGround) {
			jumps = 0;
		}
		final int action = attackTimer > 0 ? 5 : slideTimer > 0 ? 4 : down ? 3 : !onGround ? 2 : velocityX != 0 ? 1 : 0;
		if (action != currentAction && !walking && !inScene) {
			setAction(action);
		}
		return true;
	}

	/**
	 * Hits what the attack box meets: monsters lose health, breakables get the hit flag.
	 */
	private void attack() {
		fillBounds(2, attackBounds);
		for (int index = GameCanvas.activeHead; index >= 0; index = GameCanvas.actorNext[index]) {
			final Actor actor = GameCanvas.actors[index];
			if (actor == this) {
				continue;
			}
			actor.fillBounds(1, targetBounds);
			if (!Renderer.intersects(attackBounds, targetBounds)) {
				continue;
			}
			if (actor instanceof NpcActor) {
				((NpcActor) actor).hurt(stats[4]);
			} else if (GameData.kinds[actor.typeIndex] == 9) {
				actor.addFlag(1074790400);
			}
		}
	}

	/**
	 * Kind 1 is the body; kind 2 the attack box in front of the player.
	 */
	public final void fillBounds(final int kind, final short[] bounds) {
		super.fillBounds(kind, bounds);
		if (kind == 2) {
			bounds[0] = (short) (facing > 0 ? bounds[2] : bounds[0] - 20);
			bounds[2] = (short) (bounds[0] + 20);
		}
	}

	/**
	 * Follows the player, held by the camera locks of the regions.
	 */
	public final void followCamera() {
		int x = posX >> 8;
		int y = (posY >> 8) - height / 2;
		if ((cameraFlags & 0xA000000) != 0) {
			x = cameraX;
		}
		if ((cameraFlags & 0xC000000) != 0) {
			y = cameraY;
		}
		Camera.setCameraTarget(x + (((cameraFlags >> 8) & 15) << 4), y - ((cameraFlags & 15) << 4));
	}

	/**
	 * A floating text over the player; kind 1 (gold) is yellow, others white.
	 */
	public final void showText(final int value, final String text, final byte kind) {
		HudManager.text = text;
		HudManager.textColor = kind == 1 ? 0xFFFF00 : 0xFFFFFF;
		HudManager.textTimer = 20;
	}

	public final void addGold(final int amount) {
		gold += amount;
	}

	/**
	 * Heals by amount, never past max health.
	 */
	public final void restoreHealth(final int amount) {
		stats[0] = Math.min(stats[1], stats[0] + amount);
	}

	/**
	 * An event of kind 10: a touch that begins after the event came into play starts its script
	 * (its param 0). lifeTimer: 0 not seen yet, 1 not touching, 2 touching.
	 */
	public final void handleEvent(final Event event) {
		final boolean touching = touches(event);
		if (touching && event.lifeTimer == 1) {
			Stage.start(event, event.getProperty(16399));
		}
		event.lifeTimer = touching ? 2 : 1;
	}

	/**
	 * Takes damage from a monster's attack, then a few frames of safety.
	 */
	public final void hurt(final int attack) {
		if (safeFrames > 0) {
			return;
		}
		safeFrames = 15;
		if (takeDamage(attack) == 0) {
			dead = true;
		}
	}
}
