/*
 * These tests need only the emulator device, which the idle MIDlet sets up once for the class.
 * They drive KeyInput and Renderer directly, with no canvas and no frame loop. KeyInput.held
 * collects key bits as they arrive, and only beginFrame turns them into presses for that frame.
 */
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
		// Clearing first keeps bits left by an earlier test from counting as presses.
		KeyInput.clear();
	}

	@Test
	public void aPressCountsForOneFrameOnly() {
		GameCanvas.pressKey(4);
		GameCanvas.pressKey(8);
		// Held keys are OR-ed together: 4 | 8 = 12.
		assertEquals(12, KeyInput.held);
		// A key counts as pressed only after the next beginFrame.
		assertFalse(KeyInput.anyPressed());
		KeyInput.beginFrame();
		assertTrue(KeyInput.wasPressed(4));
		assertTrue(KeyInput.wasPressed(8));
		// Held on, it is no new press in the next frame.
		KeyInput.beginFrame();
		assertFalse(KeyInput.anyPressed());
		GameCanvas.releaseKey(4);
		// Releasing bit 4 from 12 leaves 8, which is still held but is no new press.
		assertEquals(8, KeyInput.held);
		KeyInput.beginFrame();
		assertFalse(KeyInput.anyPressed());
	}

	@Test
	public void aPressAndReleaseBetweenFramesIsNotLost() {
		GameCanvas.pressKey(16384);
		// Both calls come before beginFrame, so the press must still show in that frame.
		GameCanvas.releaseKey(16384);
		KeyInput.beginFrame();
		assertTrue(KeyInput.wasPressed(16384));
	}

	@Test
	public void aBitSetStraightIntoHeldKeysIsPressedNextFrame() {
		KeyInput.held |= 16384;
		KeyInput.beginFrame();
		assertTrue(KeyInput.wasPressed(16384));
		KeyInput.clear();
		KeyInput.beginFrame();
		assertFalse(KeyInput.anyPressed());
		assertEquals(0, KeyInput.held);
	}

	@Test
	public void textSplitsAtBarsAndWrapsAtWidth() throws Exception {
		// "||" yields an empty line between "ab" and "c"; a width of 100 leaves room for each
		// piece.
		assertArrayEquals(new String[] { "ab", "", "c" }, Renderer.wrapText("ab||c", TextStyle.plainFont, 100));
		// With the width set to exactly "abcd", the ten characters wrap as 4, 4 and 2.
		final int width = TextStyle.plainFont.stringWidth("abcd");
		final String[] lines = Renderer.wrapText("abcdabcdab", TextStyle.plainFont, width);
		assertArrayEquals(new String[] { "abcd", "abcd", "ab" }, lines);
	}
}
