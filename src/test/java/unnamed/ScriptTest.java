package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The talker's script, the save point and the doors, each from a new game on map 0.
 */
public class ScriptTest {
	@Before
	public void newGame() throws Exception {
		Emu.newGame();
		Emu.frames(3);
	}

	/**
	 * Frames until the screen is not id; gives their count.
	 */
	static int past(final int id) {
		int frames = 0;
		while (GameCanvas.screenId == id && frames < 400) {
			Emu.frame();
			frames++;
		}
		return frames;
	}

	/**
	 * Frames until the box is open.
	 */
	static void opened() {
		for (int i = 0; i < 30 && !HudManager.boxesOpen; i++) {
			Emu.frame();
		}
		Emu.frame();
	}

	/**
	 * Talks to the talker and pages through its first dialog to the first choice.
	 */
	static void talk() {
		Emu.walkInto(760, -1);
		assertEquals(15, GameCanvas.screenId);
		opened();
		while (GameCanvas.screenId == 15) {
			Emu.press(16384);
			Emu.frame();
		}
		assertEquals(18, GameCanvas.screenId);
		opened();
	}

	static boolean green(final int left, final int top, final int right, final int bottom) {
		final int[] rgb = new int[(right - left) * (bottom - top)];
		Emu.screen().getRGB(rgb, 0, right - left, left, top, right - left, bottom - top);
		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] >> 8 & 0xFF) > 0xC0 && (rgb[i] >> 16 & 0xFF) < 0x60 && (rgb[i] & 0xFF) < 0x60) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The x in pixels of the player in the save record.
	 */
	static int savedX() throws Exception {
		final RecordStore store = RecordStore.openRecordStore("EVIL_HUNTER2_GAME", false);
		final DataInputStream data = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		data.readInt();
		return data.readInt() >> 8;
	}

	@Test(timeout = 60000)
	public void dialogPagesWithPortraitSignsAndColour() {
		Emu.walkInto(760, -1);
		assertEquals(15, GameCanvas.screenId);
		assertTrue(NpcActor.scriptRunning);
		opened();
		// The speaker's action sign made the talker wave; the portrait stands over the box.
		assertEquals(1, Emu.actor(10).currentAction);
		assertEquals(0, GameCanvas.portrait.action);
		// Two lines a page: the line break sign ends the first line, the colour sign paints green.
		assertTrue(green(10, 130, 166, 191));
		int pages = 1;
		while (GameCanvas.screenId == 15) {
			Emu.press(16384);
			Emu.frame();
			pages++;
		}
		assertEquals(3, pages);
		assertEquals(18, GameCanvas.screenId);
		// A box narrower than a glyph gives each glyph a line of its own.
		final javax.microedition.lcdui.Graphics graphics = Emu.screen().getGraphics();
		assertEquals(2 * (graphics.getFont().getHeight() + 1),
				TextRenderer.drawWrappedText(graphics, "看看", 0, 0, 0, 4, 20, 20, 0, -1));
	}

	@Test
	public void everyCommandRunsAndTheChosenAnswerLeadsOn() throws Exception {
		talk();
		// Pan to the monster and back.
		Emu.press(16384);
		assertEquals(0, GameData.chosenOptions[0]);
		Emu.frame();
		assertEquals(17, GameCanvas.screenId);
		assertTrue(past(17) > 5);
		Emu.frame();
		assertEquals(17, GameCanvas.screenId);
		past(17);
		Emu.frame();
		// The walk and the action wait on the play screen, then the script goes on.
		assertEquals(4, GameCanvas.screenId);
		assertTrue(Emu.actor(10).walking);
		past(4);
		assertEquals(704, Emu.actor(10).posX >> 8);
		Emu.frame();
		assertTrue(Emu.actor(10).acting);
		past(4);
		Emu.frame();
		past(4);
		assertEquals(752, Emu.actor(10).posX >> 8);
		Emu.frame();
		// Flash, variable, save, then the scene of type 2.
		assertEquals(19, GameCanvas.screenId);
		assertEquals(1, Stage.variables[0]);
		assertEquals(GameCanvas.player.posX >> 8, savedX());
		assertTrue(GameCanvas.flashTimer > 0);
		assertEquals(11 * 3 + 1, past(19));
		assertEquals(752, Emu.actor(10).posX >> 8);
		Emu.frame();
		assertEquals(15, GameCanvas.screenId);
		opened();
		while (GameCanvas.screenId == 15) {
			Emu.press(16384);
			Emu.frame();
		}
		opened();
		// Four answers, three rows: down scrolls the window, up from the first wraps to the last.
		Emu.press(1);
		assertEquals(3, GameCanvas.screenId == 18 ? optionIndex() : -1);
		Emu.press(2);
		assertEquals(0, optionIndex());
		Emu.press(2);
		Emu.press(16384);
		assertEquals(1, GameData.chosenOptions[1]);
		Emu.frame();
		// The skippable scene plays on the play screen with its bars; key 0 skips it.
		assertEquals(4, GameCanvas.screenId);
		assertFalse(NpcActor.scriptRunning);
		Emu.frames(5);
		assertTrue(GameCanvas.activeSceneIndex == 1 && HudManager.barHeight > 0);
		Emu.press(4096);
		assertEquals(-1, GameCanvas.activeSceneIndex);
		assertEquals(752, Emu.actor(10).posX >> 8);
		assertEquals(224, Emu.actor(10).posY >> 8);
		assertNull(Stage.scriptEvent);
	}

	private static int optionIndex() {
		try {
			final java.lang.reflect.Field field = GameCanvas.class.getDeclaredField("optionIndex");
			field.setAccessible(true);
			return field.getInt(null);
		} catch (Exception error) {
			throw new RuntimeException(error);
		}
	}

	@Test
	public void otherAnswerJumpsToTheEnd() {
		talk();
		Emu.press(2);
		Emu.press(16384);
		assertEquals(1, GameData.chosenOptions[0]);
		Emu.frame();
		assertEquals(15, GameCanvas.screenId);
		assertEquals(2, GameCanvas.dialogTextIndex);
		opened();
		Emu.press(16384);
		Emu.frames(2);
		assertEquals(4, GameCanvas.screenId);
		assertFalse(NpcActor.scriptRunning);
	}

	@Test
	public void savePointWritesTheSave() throws Exception {
		assertEquals(40, savedX());
		Emu.walkInto(840, -1);
		assertEquals(GameCanvas.player.posX >> 8, savedX());
		assertEquals(15, GameCanvas.screenId);
	}

	@Test
	public void doorLeadsToMapOneAndBackWithTakenGoldStillGone() throws Exception {
		Emu.place(110, 224);
		assertEquals(25, GameCanvas.player.gold);
		Emu.walkInto(1000, -1);
		Emu.frame();
		assertEquals(3, GameCanvas.screenId);
		Emu.loaded();
		assertEquals(4, GameCanvas.screenId);
		assertEquals(1, GameCanvas.currentMapId);
		assertTrue(MapRenderer.scaled);
		assertEquals(64, GameCanvas.player.posX >> 8);
		assertEquals(1, GameCanvas.player.facing);
		// With the view 8 pixels into a row, the wall's bottom row still reaches the last line.
		GameCanvas.mapRenderer.paint(Emu.screen().getGraphics(), 0, 40);
		assertEquals(0x888888, NewGameTest.pixel(100, 203));
		Emu.walkInto(24, 1);
		Emu.frames(2);
		Emu.loaded();
		assertEquals(0, GameCanvas.currentMapId);
		assertEquals(960, GameCanvas.player.posX >> 8);
		assertEquals(-1, GameCanvas.player.facing);
		assertEquals(25, GameCanvas.player.gold);
		Emu.place(110, 224);
		assertEquals(25, GameCanvas.player.gold);
		assertEquals(-1, GameCanvas.actorActivated[1]);
	}

	@Test
	public void saveKeysPackTypeMapAndActor() {
		assertEquals((5 << 24) | 17, GameCanvas.packSaveKey(0, 5, 17));
		final int key = GameCanvas.packSaveKey(3, 63, 16777215);
		assertEquals(3, key >> 30 & 3);
		assertEquals(63, key >> 24 & 63);
		assertEquals(16777215, key & 16777215);
	}

	@Test
	public void sceneStepsEveryThirdTick() {
		GameCanvas.activeSceneIndex = 0;
		GameCanvas.sceneActorIndex = 13;
		GameCanvas.sceneActor = GameCanvas.getOrActivateActor(13);
		GameCanvas.sceneStep = -1;
		GameCanvas.stepScene();
		assertEquals(0, GameCanvas.sceneStep);
		GameCanvas.stepScene();
		GameCanvas.stepScene();
		assertEquals(0, GameCanvas.sceneStep);
		GameCanvas.stepScene();
		assertEquals(1, GameCanvas.sceneStep);
	}
}
