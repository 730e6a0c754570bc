package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the menu screens rest on: presses per frame and text wrap.
 */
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
	public void textSplitsAtBarsAndWrapsAtWidth() throws Exception {
		assertArrayEquals(new String[] { "ab", "", "c" }, Renderer.a("ab||c", TextStyle.a, 100));
		final int width = TextStyle.a.stringWidth("abcd");
		final String[] lines = Renderer.a("abcdabcdab", TextStyle.a, width);
		assertArrayEquals(new String[] { "abcd", "abcd", "ab" }, lines);
	}
}
