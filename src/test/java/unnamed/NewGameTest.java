package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * New game: loading, map 0, the actors in view, the HUD; and the rules under them.
 */
public class NewGameTest {
	@BeforeClass
	public static void newGame() throws Exception {
		Emu.canvas();
		assertFalse(SaveStore.exists());
		GameCanvas.changeScreen(2);
		GameCanvas.menuIndex = 0;
		Emu.press(16384);
		assertEquals(3, GameCanvas.screenId);
		int frames = 0;
		while (GameCanvas.screenId == 3 && frames < 1000) {
			Emu.frame();
			Thread.sleep(1);
			frames++;
		}
		assertTrue(frames >= 100);
	}

	static int pixel(final int x, final int y) {
		final int[] rgb = new int[1];
		Emu.screen().getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void playScreenShowsMapPlayerActorsAndHud() {
		assertEquals(4, GameCanvas.screenId);
		assertEquals(0, GameCanvas.currentMapId);
		assertTrue(SaveStore.exists());
		assertSame(GameCanvas.player, GameCanvas.actors[0]);
		assertEquals(0, GameCanvas.actorActivated[0]);
		Emu.place(40, 224);
		// The potion (id 3) is in view; the crate (id 6) is not.
		assertTrue(GameCanvas.actorActivated[3] >= 0);
		assertEquals(-1, GameCanvas.actorActivated[6]);
		Emu.frame();
		assertEquals(0xFF0000, pixel(10, 8));
		// The player's blue body, the grass and the label of the system menu.
		final int x = (GameCanvas.player.posX >> 8) - Camera.cameraX;
		final int y = (GameCanvas.player.posY >> 8) - Camera.cameraY;
		assertEquals(0x3355EE, pixel(x, y - 12));
		assertEquals(0x33BB33, pixel(5, 224 - Camera.cameraY + 1));
		boolean label = false;
		for (int px = 140; px < 176; px++) {
			for (int py = 180; py < 205; py++) {
				// The text is drawn smoothed: its pixels come near its colour 0xFFCC00.
				label |= (pixel(px, py) >> 16) > 0xD0 && (pixel(px, py) >> 8 & 0xFF) > 0x90;
			}
		}
		assertTrue(label);
	}

	@Test
	public void overwriteConfirmCancelsThenStartsANewGame() throws Exception {
		GameCanvas.changeScreen(2);
		GameCanvas.menuIndex = 0;
		Emu.press(16384);
		assertTrue(GameCanvas.showingConfirm);
		Emu.press(32768);
		assertFalse(GameCanvas.showingConfirm);
		assertEquals(2, GameCanvas.screenId);
		Emu.press(16384);
		Emu.press(16384);
		assertEquals(3, GameCanvas.screenId);
		Emu.loaded();
		assertEquals(4, GameCanvas.screenId);
		assertEquals(40, GameCanvas.player.posX >> 8);
	}

	@Test
	public void actorsComeAndGoWithTheView() {
		Emu.place(360, 224);
		Emu.frames(2);
		assertEquals(-1, GameCanvas.actorActivated[3]);
		assertTrue(GameCanvas.actorActivated[6] >= 0);
		// Active everywhere (flag 4): the gold far behind stays.
		assertTrue(GameCanvas.actorActivated[1] >= 0);
		// Made only when forced (flag 2): a scene actor stays out, whatever shell its slot holds.
		assertNull(GameCanvas.activateActor(13, false));
		assertEquals(-1, GameCanvas.actorActivated[13]);
		// With every shell in use nothing more is made.
		final int freeHead = GameCanvas.freeHead;
		GameCanvas.freeHead = -1;
		assertNull(GameCanvas.activateActor(13, true));
		GameCanvas.freeHead = freeHead;
		Emu.place(40, 224);
		Emu.frames(2);
		assertTrue(GameCanvas.actorActivated[3] >= 0);
		assertEquals(-1, GameCanvas.actorActivated[6]);
	}

	@Test
	public void higherLayerIsDrawnOnTop() {
		Emu.place(340, 224);
		final Actor crate = Emu.actor(6);
		final int crateX = crate.posX;
		crate.posX = GameCanvas.player.posX;
		final int x = (GameCanvas.player.posX >> 8) - Camera.cameraX;
		final int y = (GameCanvas.player.posY >> 8) - Camera.cameraY - 12;
		GameCanvas.renderWorld(Emu.screen().getGraphics());
		assertEquals(0x3355EE, pixel(x - 4, y));
		crate.drawLayer = 6;
		GameCanvas.renderWorld(Emu.screen().getGraphics());
		assertEquals(0xAA6633, pixel(x - 4, y));
		crate.drawLayer = 3;
		crate.posX = crateX;
		Emu.place(40, 224);
	}

	@Test
	public void visibilityMaskHasOneBitPerCell() {
		// Map 0 is 1024x256: four cells of 256 in one row.
		assertEquals(6L, GameCanvas.computeVisibilityMask(new short[] { 300, 0, 700, 300 }));
		assertEquals(1L, GameCanvas.computeVisibilityMask(new short[] { -50, -9, 100, 10 }));
		assertEquals(8L, GameCanvas.computeVisibilityMask(new short[] { 900, 0, 2000, 10 }));
	}

	@Test
	public void mapEdgesAreSolidAndTheSkyIsOpen() {
		final TileMap map = GameCanvas.mapRenderer.map;
		assertEquals(1, map.tileAt(-1, 5));
		assertEquals(1, map.tileAt(64, 5));
		assertEquals(0, map.tileAt(5, -1));
		assertEquals(1, map.tileAt(5, 16));
	}

	@Test
	public void spriteRunsAndPaletteDecode() throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(0);
		out.writeShort(1);
		out.writeShort(4);
		out.writeShort(2);
		out.writeByte(2);
		out.writeShort(2);
		out.writeByte(4);
		out.writeShort(0x0000);
		out.writeShort(0xF84C);
		out.writeShort(0xF000);
		out.writeShort(0xFFFF);
		out.writeInt(0);
		out.writeInt(3);
		out.write(new byte[] { 0x21, 0x30, 0x01 });
		// The stream gives one byte a call, as a resource stream may.
		final CompressedSprite sprite = CompressedSprite.read(new DataInputStream(new FilterInputStream(
				new ByteArrayInputStream(bytes.toByteArray())) {
			public int read(final byte[] buffer, final int offset, final int length) throws IOException {
				return super.read(buffer, offset, Math.min(1, length));
			}
		}));
		final int[] rgb = new int[8];
		Image frame = sprite.createFrame(0, 4, 2);
		frame.getRGB(rgb, 0, 4, 0, 0, 4, 2);
		assertEquals(0xFF8844CC, rgb[0]);
		assertEquals(0xFF8844CC, rgb[2]);
		assertEquals(0, rgb[3] >>> 24);
		assertEquals(0, rgb[5] >>> 24);
		assertEquals(0, rgb[6] >>> 24);
		assertEquals(0xFF8844CC, rgb[7]);
		// The second palette holds the same runs in its own colours.
		sprite.setPalette(1);
		frame = sprite.createFrame(0, 4, 2);
		frame.getRGB(rgb, 0, 4, 0, 0, 4, 2);
		assertEquals(0xFFFFFFFF, rgb[0]);
		assertEquals(0xFF000000, rgb[3]);
	}
}
