/*
 * Runs the real MIDlet in the emulator and sends key codes through its event queue, as its window
 * would. A first quit confirm is cancelled back to screen 2; a second is accepted and the MIDlet
 * ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import game.CMIDlet;

import org.junit.Test;

public class QuitTest {
	@Test
	public void cancelReturnsConfirmEndsTheMidlet() throws Exception {
		Emu.start("game.CMIDlet");
		assertTrue(Emu.waitScreen(2, 6000));
		Emu.key(-1);
		Emu.key(-5);
		assertEquals(8, GameCanvas.screenId);
		Emu.key(-6);
		assertEquals(2, GameCanvas.screenId);
		Emu.key(-1);
		Emu.key(-1);
		Emu.key(-7);
		assertEquals(8, GameCanvas.screenId);
		Emu.key(-5);
		Thread.sleep(500);
		// A stopped frame loop and a null instance show the MIDlet has ended.
		assertFalse(GameCanvas.running);
		assertNull(CMIDlet.instance);
	}
}
