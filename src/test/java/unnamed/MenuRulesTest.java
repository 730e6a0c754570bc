package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menu screens rest on: key masks, presses per frame, cursor wrap, text wrap. */
public class MenuRulesTest {
	@BeforeClass
	public static void device() {
		Emu.start("unnamed.Emu$Idle");
	}

	@Before
	public void clearKeys() {
		KeyInput.a();
	}

	@Test
	public void keyCodesGiveTheirMasks() {
		assertEquals(1, KeyInput.f(-1));
		assertEquals(1, KeyInput.f('2'));
		assertEquals(8, KeyInput.f('6'));
		assertEquals(16, KeyInput.f('1'));
		assertEquals(4096, KeyInput.f('0'));
		assertEquals(8192, KeyInput.f(-7));
		assertEquals(16384, KeyInput.f(-5));
		assertEquals(32768, KeyInput.f(-6));
		assertEquals(0, KeyInput.f('#'));
	}

	@Test
	public void aPressCountsForOneFrameOnly() {
		GameCanvas.pressKey(4);
		GameCanvas.pressKey(8);
		assertEquals(12, KeyInput.f_2);
		assertFalse(KeyInput.d());
		KeyInput.c();
		assertTrue(KeyInput.e(4));
		assertTrue(KeyInput.e(8));
		// Held on, it is no new press in the next frame.
		KeyInput.c();
		assertFalse(KeyInput.d());
		GameCanvas.releaseKey(4);
		assertEquals(8, KeyInput.f_2);
		KeyInput.c();
		assertFalse(KeyInput.d());
	}

	@Test
	public void aPressAndReleaseBetweenFramesIsNotLost() {
		GameCanvas.pressKey(16384);
		GameCanvas.releaseKey(16384);
		KeyInput.c();
		assertTrue(KeyInput.e(16384));
	}

	@Test
	public void aBitSetStraightIntoHeldKeysIsPressedNextFrame() {
		KeyInput.f_2 |= 16384;
		KeyInput.c();
		assertTrue(KeyInput.e(16384));
		KeyInput.a();
		KeyInput.c();
		assertFalse(KeyInput.d());
		assertEquals(0, KeyInput.f_2);
	}

	@Test
	public void cursorWrapsAtBothEnds() {
		GameCanvas.menuIndex = 0;
		GameCanvas.pressKey(4);
		KeyInput.c();
		assertTrue(GameCanvas.moveMenuCursor(5));
		assertEquals(4, GameCanvas.menuIndex);
		GameCanvas.releaseKey(4);
		GameCanvas.pressKey(2);
		KeyInput.c();
		assertFalse(GameCanvas.moveMenuCursor(5));
		assertEquals(0, GameCanvas.menuIndex);
	}

	@Test
	public void textSplitsAtBarsAndWrapsAtWidth() throws Exception {
		assertArrayEquals(new String[] { "ab", "", "c" }, Renderer.a("ab||c", TextStyle.a, 100));
		final int width = TextStyle.a.stringWidth("abcd");
		final String[] lines = Renderer.a("abcdabcdab", TextStyle.a, width);
		assertArrayEquals(new String[] { "abcd", "abcd", "ab" }, lines);
	}
}
