package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import game.CMIDlet;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The MIDlet as the emulator runs it, with its own frame thread, driven by key codes.
 */
public class StartTest {
	@Test
	public void logoThenMenuHelpAboutAndPause() throws Exception {
		final CMIDlet midlet = (CMIDlet) Emu.start("game.CMIDlet");
		final long start = System.currentTimeMillis();
		assertEquals(0, GameCanvas.screenId);
		assertTrue(Emu.waitScreen(2, 6000));
		// The frame thread sets the cursor just after it shows the menu.
		Thread.sleep(100);
		assertTrue(System.currentTimeMillis() - start > 1500);
		assertEquals(0, GameCanvas.menuIndex);
		// Up and left go back, down and right go on, wrapping at both ends.
		Emu.key(-1);
		assertEquals(4, GameCanvas.menuIndex);
		Emu.key(-4);
		assertEquals(0, GameCanvas.menuIndex);
		Emu.key(-2);
		Emu.key(-2);
		assertEquals(2, GameCanvas.menuIndex);
		Emu.key(-5);
		assertEquals(9, GameCanvas.screenId);
		Emu.key(-4);
		assertEquals(1, GameCanvas.textScroll);
		Emu.key(-3);
		assertEquals(0, GameCanvas.textScroll);
		Emu.key(-6);
		assertEquals(2, GameCanvas.screenId);
		// Entering the menu puts the cursor on the second item.
		assertEquals(1, GameCanvas.menuIndex);
		Emu.key(-4);
		Emu.key(-4);
		Emu.key(-7);
		assertEquals(10, GameCanvas.screenId);
		Thread.sleep(300);
		assertTrue(GameCanvas.frameCounter > 0);
		Emu.key(-6);
		assertEquals(2, GameCanvas.screenId);
		final Canvas shown = Emu.current();
		midlet.pauseApp();
		midlet.startApp();
		Thread.sleep(200);
		assertSame(shown, Emu.current());
		assertEquals(2, GameCanvas.screenId);
	}
}
