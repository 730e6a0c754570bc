/*
 * Runs the per-update behaviour of a non-player actor, chosen by the kind GameData.kinds gives for
 * its type: camera-region triggers, item and gold pickups, removal once an animation reaches frame
 * 4, or a hand-off to the player. dispatch runs the base Actor step first and does nothing more
 * when that returns false. Several behaviours read their settings into params from properties on
 * the first update, marked by a flag they then clear; pickups then move, test contact with the
 * player and deactivate themselves.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Event extends Actor {

	/**
	 * In state 8 the state is cleared and the bits of 16777217 are set in statusFlags before the
	 * base update runs.
	 */
	public final void updateState() {
		if (isInState(8)) {
			clearState();
			statusFlags |= 16777217;
		}
		super.updateState();
	}

	public final boolean dispatch() {
		if (!super.dispatch()) {
			return false;
		}
		// Kinds not listed here get only the base dispatch.
		switch (GameData.kinds[typeIndex]) {
		case 3:
			applyModifiers();
			break;
		case 7:
			useItem();
			break;
		case 8:
			collectGold();
			break;
		case 9:
			checkExpiry();
			break;
		case 10:
			reportToScreen();
			break;
		case 1000:
			expire();
			break;
		default:
			break;
		}
		return true;
	}

	public final void applyModifiers() {
		// Parameters are read once, on the first update.
		if (hasFlag(1074266112)) {
			params[0] = getProperty(16399);
			params[1] = getProperty(16400);
			params[2] = getProperty(16401);
			params[3] = getProperty(16402);
			params[4] = getProperty(16403);
			params[5] = getProperty(16404);
			params[6] = getProperty(16405);
			params[7] = getProperty(16406);
			params[8] = getProperty(16407);
			params[9] = getProperty(16408);
			removeFlag(1074266112);
		}
		// With params[5] set, the trigger lives only while at least one of up to four actors whose
		// ids sit in params[6] to params[9] is alive or flagged; negative ids are skipped. Once
		// none is, camera bounds and flags are released and the trigger deactivates.
		if (params[5] != 0) {
			int clear = 1;
			for (int slot = 0; slot < 4; slot++) {
				Actor actor;
				if (params[6 + slot] >= 0 && (actor = findActor(params[6 + slot], false)) != null && (actor.stats[0] > 0 || actor.hasFlag(1075838976))) {
					clear = 0;
					break;
				}
			}
			if (clear != 0) {
				Camera.bounded = false;
				setActive(false);
				Actor.cameraFlags = 0;
				params[0] = 0;
				params[1] = 0;
				return;
			}
		}
		// With params[4] set, the trigger bounds the camera while its rectangle overlaps the view;
		// the limits are copied only on the first overlapping update.
		if (params[4] != 0) {
			if (Renderer.intersects(Camera.viewBounds, GameCanvas.createActorRect(actorId, Actor.regionBuffer))) {
				if (!Camera.bounded) {
					System.arraycopy(Actor.regionBuffer, 0, Camera.scrollLimits, 0, 4);
					// Entries 0 and 2 are pushed 176 further apart; e.g. 100 and 300 become -76
					// and 476.
					Camera.scrollLimits[0] -= 176;
					Camera.scrollLimits[2] += 176;
				}
				Camera.bounded = true;
				return;
			}
		} else {
			// Otherwise the trigger acts only while the player's bounds overlap its rectangle.
			GameCanvas.createActorRect(actorId, Actor.regionBuffer);
			GameCanvas.player.fillBounds(1, Actor.targetBounds);
			if (!Renderer.intersects(Actor.regionBuffer, Actor.targetBounds)) {
				// Leaving a trigger with a lock axis clears the camera flags, unless params[5]
				// governs the trigger.
				if (params[5] == 0 && (params[0] != 0 || params[1] != 0)) {
					Actor.cameraFlags = 0;
				}

				return;
			}
			// With no lock axes, the low nibbles of params[2] and params[3] are merged into
			// cameraFlags; e.g. 3 and 5 give 0x305.
			if (params[0] == 0 && params[1] == 0) {

				Actor.cameraFlags |= ((params[2] & 0xF) << 8);
				Actor.cameraFlags |= (params[3] & 0xF);
			} else if (params[0] != 0 && params[1] != 0) {
				Actor.cameraX = posX >> 8;
				Actor.cameraY = posY >> 8;
				Actor.cameraFlags |= 0x8000000;
			} else if (params[0] != 0) {
				Actor.cameraFlags |= 0x2000000;
				Actor.cameraX = posX >> 8;
			} else if (params[1] != 0) {
				Actor.cameraFlags |= 0x4000000;
				Actor.cameraY = posY >> 8;
			}
		}
		// Reached only when no return above ran; the actor's mode is merged in from bit 24 upward.
		Actor.cameraFlags |= mode << 24;
	}

	/**
	 * The amount comes from property 16399 on the first update; touching the player shows and adds
	 * it, then marks and deactivates the pickup.
	 */
	public final void collectGold() {
		if (hasFlag(1074266112)) {
			removeFlag(1074266112);
			setAction(0);
			params[0] = getProperty(16399);
			return;
		}
		Player target = GameCanvas.player;
		move();
		if (onGround) {
			accelerationY = 0;
			velocityY = 0;
			accelerationX = 0;
			velocityX = 0;
		}
		if (touches(target)) {
			GameCanvas.player.showText(params[0], "金钱+" + params[0], (byte) 1);
			GameCanvas.player.addGold(params[0]);
			setActive(false);
			addFlag(-2147483520);
			return;
		}
		// Actors with negative ids disappear once lifeTimer passes 130, unless flag -2147483520
		// was set.
		if (actorId < 0 && lifeTimer++ > 130) {
			if (!hasFlag(-2147483520)) {
				setActive(false);
			}
		}
	}

	/**
	 * params[0] chooses the effect: 0 restores health by params[1], while 1 and 2 add params[1] to
	 * stats[4] or stats[5]; any other value only removes the item on contact.
	 */
	private void useItem() {
		if (hasFlag(1074266112)) {
			removeFlag(1074266112);
			params[0] = getProperty(16399);
			params[1] = getProperty(16400);
			return;
		}
		move();
		if (onGround) {
			velocityX = 0;
		}
		if (touches(GameCanvas.player)) {
			if (params[0] == 0) {
				GameCanvas.player.restoreHealth(params[1]);
			} else if (params[0] == 1) {
				GameCanvas.player.stats[4] += params[1];
				GameCanvas.player.showText(0, "攻击+ " + params[1], (byte) 0);
			} else if (params[0] == 2) {
				GameCanvas.player.stats[5] += params[1];
				GameCanvas.player.showText(0, "防御+ " + params[1], (byte) 0);
			}
			setActive(false);
		}
		// Same timeout as gold pickups, with a limit of 230 updates.
		if (actorId < 0 && lifeTimer++ > 230) {
			if (!hasFlag(-2147483520)) {
				setActive(false);
			}
		}
	}

	private void reportToScreen() {
		// The player object decides what this event does.
		GameCanvas.player.handleEvent(this);
	}

	/**
	 * The first update after flag 1074790400 starts action 4 in play mode 2; once that animation
	 * reaches frame 4, the event deactivates.
	 */
	public final void checkExpiry() {
		if (hasFlag(1074790400)) {
			setAction(4);
			setPlayMode(2);
			addFlag(-2147483392);
			removeFlag(1074790400);
			return;
		}
		if (mode == 2 && animation.reachedFrame(4)) {
			setActive(false);
			return;
		}
	}

	public final void render(Graphics graphics) {
		super.render(graphics);
	}

	/**
	 * Deactivates once the current animation reaches frame 4.
	 */
	public final void expire() {
		if (animation.reachedFrame(4)) {
			setActive(false);
			return;
		}
	}
}
