/*
 * Each test starts a new game on map 0 and waits three frames. It then places the player at a
 * pixel x on the ground, where Emu.place runs one frame, and checks what the touched event did:
 * the player's stats and gold, the HUD text, the actor's active slot, and the used-up bit in its
 * record.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Pickups, breakables and camera regions (Event), each from a new game on map 0.
 */
public class EventsTest {
	private Player player;

	@Before
	public void newGame() throws Exception {
		Emu.newGame();
		player = GameCanvas.player;
		Emu.frames(3);
	}

	/**
	 * Bit 128 of the actor's record byte at offset 2 marks it used up; such an actor is not made
	 * again, as the gold test shows.
	 */
	private static boolean usedUp(final int id) {
		return (GameData.records[GameData.recordOffsets[id] + 2] & 128) != 0;
	}

	@Test
	public void goldIsAddedShownAndDoesNotComeBack() {
		Emu.place(110, 224);
		assertEquals(25, player.gold);
		assertEquals("金钱+25", HudManager.text);
		assertTrue(HudManager.textTimer > 0);
		assertEquals(-1, GameCanvas.actorActivated[1]);
		assertTrue(usedUp(1));
		// Leaving the view and coming back would make the gold again if its record were not
		// marked, so the gold stays at 25.
		Emu.place(40, 224);
		Emu.place(110, 224);
		assertEquals(25, player.gold);
		assertEquals(-1, GameCanvas.actorActivated[1]);
	}

	@Test
	public void potionHealsUpToMaxHealth() {
		// Health starts at 90, so ending at exactly 100 shows the heal stops at the maximum.
		player.stats[0] = 90;
		Emu.place(150, 224);
		assertEquals(100, player.stats[0]);
		assertEquals(-1, GameCanvas.actorActivated[3]);
	}

	@Test
	public void attackAndDefenceItemsRaiseStats() {
		Emu.place(260, 224);
		Emu.frame();
		assertEquals(15, player.stats[4]);
		assertEquals("攻击+ 5", HudManager.text);
		Emu.place(290, 224);
		Emu.frame();
		assertEquals(3, player.stats[5]);
		assertEquals("防御+ 1", HudManager.text);
	}

	@Test
	public void crateBreaksWhenAttacked() {
		Emu.place(380, 224);
		player.facing = 1;
		final Actor crate = Emu.actor(6);
		Emu.press(16384);
		Emu.frames(5);
		assertEquals(4, crate.currentAction);
		assertTrue(crate.hasFlag(-2147483392));
		Emu.frames(10);
		assertEquals(-1, GameCanvas.actorActivated[6]);
		assertTrue(usedUp(6));
	}

	@Test
	public void cameraRegionHoldsTheCameraUntilItsMonstersAreGone() {
		Emu.place(470, 224);
		Emu.frames(2);
		assertTrue(Camera.bounded);
		// Held: the camera stays inside the region widened by the screen width.
		Emu.place(100, 224);
		Emu.frames(20);
		// The region ends at x 448, so the held camera is 448 - 176 = 272, even with the player
		// far to the left.
		assertEquals(448 - 176, Camera.cameraX);
		Emu.place(560, 224);
		// Zero health on both monsters in the region releases the camera and marks the region's
		// event 7 as used up.
		Emu.actor(8).stats[0] = 0;
		Emu.actor(9).stats[0] = 0;
		Emu.frames(20);
		assertFalse(Camera.bounded);
		assertTrue(usedUp(7));
		Emu.place(100, 224);
		Emu.frames(20);
		// Once free, the camera centres on the player again: 100 - 88 = 12.
		assertEquals(12, Camera.cameraX);
	}
}
