package unnamed;

/**
 * A monster (class ids 4, 100, 101, 102, 105). Params: 0 health, 1 attack, 2 defence, 3 speed in
 * pixels a frame. It walks within its record's rectangle, hurts the player on touch and loses health
 * to the player's attack; at 0 health it plays its last action and is used up.
 */
public final class NpcActor extends Actor {
	/**
	 * While true (a script runs) monsters skip dispatch.
	 */
	public static boolean scriptRunning;
	private int speed;

	public final boolean dispatch() {
		if (!super.dispatch()) {
			return false;
		}
		if (hasFlag(1074266112)) {
			removeFlag(1074266112);
			stats[0] = stats[1] = getProperty(16399);
			stats[4] = getProperty(16400);
			stats[5] = getProperty(16401);
			speed = getProperty(16402);
			setAction(1);
		}
		if (stats[0] <= 0) {
			if (animation == null || animation.done) {
				setActive(false);
			}
			return true;
		}
		if (walking) {
			return true;
		}
		GameCanvas.createActorRect(actorId, regionBuffer);
		if ((posX >> 8) - width / 2 <= regionBuffer[0]) {
			facing = 1;
		} else if ((posX >> 8) + width / 2 >= regionBuffer[2]) {
			facing = -1;
		}
		velocityX = facing * (speed << 8);
		move();
		if (velocityX == 0) {
			facing = -facing;
		}
		if (touches(GameCanvas.player)) {
			GameCanvas.player.hurt(stats[4]);
		}
		return true;
	}

	/**
	 * Loses attack less defence, at least 1; at 0 plays the last action once.
	 */
	public final void hurt(final int attack) {
		if (stats[0] <= 0) {
			return;
		}
		if (takeDamage(attack) == 0 && animation != null) {
			setAction(animation.actionCount() - 1);
			setPlayMode(1);
		}
	}
}
