/*
 * Tests that drive the game through the Emu helper and check the results in GameCanvas, Stage and
 * the record store. They cover continuing from a save (map, position, health, gold, used-up actors
 * and camera), the notice shown when no save exists, a record too short to load, the pause menu's
 * routes, and which Stage variables survive a map load.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * Continue from the save, and the pause menu.
 */
public class ContinueTest {
	@Before
	public void newGame() throws Exception {
		Emu.newGame();
		Emu.frames(3);
	}

	/**
	 * From play through the pause menu to the main menu.
	 */
	static void toMainMenu() {
		Emu.press(8192);
		assertEquals(7, GameCanvas.screenId);
		// Key 2 is the bit that Player reads as down; two presses move the pause choice before
		// 16384 confirms it.
		Emu.press(2);
		Emu.press(2);
		Emu.press(16384);
		assertEquals(2, GameCanvas.screenId);
	}

	@Test
	public void continueRestoresMapPlaceStatsGoldAndUsedUpActors() throws Exception {
		final Player player = GameCanvas.player;
		Emu.place(110, 224);
		player.stats[0] = 60;
		Emu.walkInto(840, -1);
		final int savedX = player.posX >> 8;
		assertEquals(15, GameCanvas.screenId);
		ScriptTest.opened();
		Emu.press(16384);
		Emu.frames(2);
		assertEquals(4, GameCanvas.screenId);
		Emu.place(190, 160);
		assertEquals(75, player.gold);
		// Health 20 and gold 75 come after the save, so the reload must bring back the saved 60
		// and 25 instead.
		player.stats[0] = 20;
		toMainMenu();
		GameCanvas.menuIndex = 1;
		Emu.press(16384);
		assertEquals(3, GameCanvas.screenId);
		Emu.loaded();
		assertEquals(4, GameCanvas.screenId);
		assertEquals(0, GameCanvas.currentMapId);
		assertEquals(savedX, GameCanvas.player.posX >> 8);
		assertEquals(60, GameCanvas.player.stats[0]);
		assertEquals(25, GameCanvas.player.gold);
		assertEquals(-1, GameCanvas.actorActivated[1]);
		assertTrue(GameCanvas.actorActivated[2] >= 0);
		// 88 is half the 176-pixel width that drawMessageBox clips to, so the camera centres on
		// the saved x.
		assertEquals(savedX - 88, Camera.cameraX);
		// Arriving on the save point is no new touch: its script does not run again.
		Emu.frames(5);
		assertEquals(4, GameCanvas.screenId);
	}

	@Test
	public void continueWithoutASaveShowsTheNoticeUntilAKey() throws Exception {
		toMainMenu();
		RecordStore.deleteRecordStore("EVIL_HUNTER2_GAME");
		GameCanvas.menuIndex = 1;
		Emu.press(16384);
		assertTrue(GameCanvas.showingNotice);
		// The notice stays up through idle frames and only key 4096 clears it.
		Emu.frames(3);
		assertTrue(GameCanvas.showingNotice);
		Emu.press(4096);
		assertFalse(GameCanvas.showingNotice);
		assertEquals(2, GameCanvas.screenId);
		assertEquals(1, GameCanvas.menuIndex);
	}

	@Test
	public void aShortRecordIsNoSave() throws Exception {
		final RecordStore store = RecordStore.openRecordStore("EVIL_HUNTER2_GAME", true);
		// Three bytes cannot hold the first readInt, so load fails before it sets currentMapId,
		// which stays 0.
		store.setRecord(1, new byte[] { 0, 0, 1 }, 0, 3);
		store.closeRecordStore();
		assertFalse(SaveStore.load("EVIL_HUNTER2_GAME", 1));
		assertEquals(0, GameCanvas.currentMapId);
	}

	@Test
	public void pauseResumesShowsHelpAndReturnsToTheMenu() throws Exception {
		Emu.press(8192);
		assertEquals(7, GameCanvas.screenId);
		Emu.press(16384);
		assertEquals(4, GameCanvas.screenId);
		Emu.press(8192);
		Emu.press(32768);
		assertEquals(4, GameCanvas.screenId);
		Emu.canvas().hideNotify();
		assertEquals(7, GameCanvas.screenId);
		Emu.press(2);
		Emu.press(16384);
		assertEquals(9, GameCanvas.screenId);
		Emu.press(32768);
		assertEquals(7, GameCanvas.screenId);
		Emu.press(2);
		Emu.press(16384);
		assertEquals(2, GameCanvas.screenId);
		// Leaving for the main menu drops the loaded records.
		assertTrue(GameData.records == null);
	}

	@Test
	public void temporaryVariablesAreResetByALoad() throws Exception {
		Stage.variables[0] = 5;
		// Variable 2 is expected to be of the kind that a load resets, while variable 0 keeps its
		// value.
		Stage.variables[2] = 5;
		Emu.walkInto(1000, -1);
		Emu.frames(2);
		Emu.loaded();
		assertEquals(1, GameCanvas.currentMapId);
		assertEquals(5, Stage.variables[0]);
		assertEquals(0, Stage.variables[2]);
	}
}
