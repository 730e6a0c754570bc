package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import game.CMIDlet;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The MIDlet paused during play, as the emulator runs it: started again it shows the pause menu.
 */
public class PauseAppTest {
	@Test
	public void pauseAppDuringPlayShowsThePauseMenuWhenStartedAgain() throws Exception {
		final CMIDlet midlet = (CMIDlet) Emu.start("game.CMIDlet");
		assertTrue(Emu.waitScreen(2, 6000));
		Emu.key(-5);
		assertEquals(3, GameCanvas.screenId);
		assertTrue(Emu.waitScreen(4, 20000));
		final Canvas shown = Emu.current();
		midlet.pauseApp();
		assertEquals(7, GameCanvas.screenId);
		midlet.startApp();
		Thread.sleep(300);
		assertSame(shown, Emu.current());
		assertEquals(7, GameCanvas.screenId);
		Emu.key(-5);
		assertEquals(4, GameCanvas.screenId);
	}
}
