package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The player's controls, the monsters and death, each from a new game on map 0.
 */
public class ControlsTest {
	private Player player;

	@Before
	public void newGame() throws Exception {
		Emu.newGame();
		player = GameCanvas.player;
		Emu.frames(3);
	}

	private int playerX() {
		return player.posX >> 8;
	}

	private int playerY() {
		return player.posY >> 8;
	}

	@Test
	public void walkJumpCrouchSlideAttackAndTheCameraFollows() {
		Emu.hold(8, 10);
		assertEquals(60, playerX());
		assertEquals(1, player.facing);
		Emu.hold(4, 5);
		assertEquals(50, playerX());
		assertEquals(-1, player.facing);
		Emu.press(1);
		assertFalse(player.onGround);
		assertEquals(2, player.currentAction);
		Emu.frames(30);
		assertTrue(player.onGround);
		assertEquals(224, playerY());
		GameCanvas.pressKey(2);
		Emu.frames(2);
		assertEquals(3, player.currentAction);
		GameCanvas.pressKey(8);
		Emu.frame();
		GameCanvas.releaseKey(8);
		GameCanvas.releaseKey(2);
		assertEquals(4, player.currentAction);
		Emu.frames(10);
		assertTrue(playerX() > 70);
		Emu.press(16384);
		assertEquals(5, player.currentAction);
		Emu.frames(6);
		Emu.press(32);
		assertEquals(1, player.facing);
		assertTrue(player.velocityX > 0 && player.velocityY < 0);
		Emu.frames(30);
		// The camera keeps the player in the middle and stays inside the map.
		Emu.place(300, 224);
		Emu.frames(10);
		assertEquals(300 - 88, Camera.cameraX);
		Emu.place(40, 224);
		assertEquals(0, Camera.cameraX);
		Emu.place(1000, 224);
		assertEquals(1024 - 176 - 1, Camera.cameraX);
	}

	@Test
	public void doubleJumpIsAllowedOnce() {
		Emu.press(1);
		Emu.frames(3);
		final int before = playerY();
		Emu.press(1);
		assertEquals(-0x700 + Actor.GRAVITY, player.velocityY);
		Emu.frames(3);
		Emu.press(1);
		assertTrue(player.velocityY > -0x700 + Actor.GRAVITY);
		assertTrue(playerY() < before);
	}

	@Test
	public void wallsStopAndPlatformsHold() {
		// The stone block at columns 20 and 21 (x 320) stops a walk from the left.
		Emu.place(300, 224);
		Emu.hold(8, 20);
		// It stops at the step before its right edge would enter the stone.
		assertTrue(playerX() + 7 <= 320 && playerX() + 7 > 318);
		// A platform (row 10, y 160) holds from above, and a jump passes up through it.
		Emu.place(190, 150);
		Emu.frames(20);
		assertEquals(160, playerY());
		assertTrue(player.onGround);
		Emu.place(190, 224);
		Emu.press(1);
		Emu.frames(6);
		Emu.press(1);
		int top = playerY();
		for (int frame = 0; frame < 30; frame++) {
			Emu.frame();
			top = Math.min(top, playerY());
		}
		assertTrue(top < 160);
		assertEquals(160, playerY());
	}

	@Test
	public void monstersHurtAtLeastOneWithSafetyFramesAndDie() {
		final Actor monster = Emu.actor(8);
		Emu.place(monster.posX >> 8, 224);
		// Attack 12 against defence 2.
		assertEquals(90, player.stats[0]);
		assertTrue(player.safeFrames > 0);
		Emu.frames(5);
		assertEquals(90, player.stats[0]);
		player.stats[5] = 50;
		for (int frame = 0; frame < 15; frame++) {
			player.posX = monster.posX;
			Emu.frame();
		}
		assertEquals(89, player.stats[0]);
		player.stats[5] = 2;
		// Three hits of attack 10 take the 30 health; then the last action plays and it is used up.
		for (int hit = 0; hit < 3; hit++) {
			player.facing = monster.posX > player.posX ? 1 : -1;
			Emu.press(16384);
			Emu.frames(6);
		}
		assertEquals(0, monster.stats[0]);
		assertEquals(2, monster.currentAction);
		Emu.frames(10);
		assertEquals(-1, GameCanvas.actorActivated[8]);
		assertTrue((GameData.records[GameData.recordOffsets[8] + 2] & 128) != 0);
	}

	@Test
	public void deathShowsTheDeathScreenThenTheMenu() throws Exception {
		player.stats[0] = 5;
		Emu.place(Emu.actor(9).posX >> 8, 224);
		Emu.frames(3);
		assertTrue(Player.dead);
		assertEquals(23, GameCanvas.screenId);
		Emu.frames(3);
		assertEquals(23, GameCanvas.screenId);
		Emu.press(2);
		assertEquals(2, GameCanvas.screenId);
		Emu.newGame();
		assertEquals(4, GameCanvas.screenId);
		assertEquals(100, GameCanvas.player.stats[0]);
		assertFalse(Player.dead);
	}
}
