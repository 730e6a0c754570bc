package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets the emulator up in the test's JVM as org.microemu.app.Headless does (--rms memory
 * --appclassloader system). start() runs the MIDlet with its own frame thread; canvas() builds the
 * canvas alone and lets the test step frames as the frame thread would.
 */
final class Emu {
	private static Common common;
	private static GameCanvas canvas;
	private static Image screen;

	static MIDlet start(final String midletClass) {
		if (common == null) {
			common = new Common(new Ctx());
		}
		common.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "--appclassloader", "system",
				midletClass })), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true,
				false), J2SEDevice.class);
		common.initMIDlet(true);
		return MIDletBridge.getCurrentMIDlet();
	}

	static Canvas current() throws InterruptedException {
		final Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		for (int i = 0; i < 400 && display.getCurrent() == null; i++) {
			Thread.sleep(5);
		}
		return (Canvas) display.getCurrent();
	}

	/**
	 * Sends a key code through the emulator's event queue, as the window does, and waits a frame.
	 */
	static void key(final int code) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		Thread.sleep(150);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		Thread.sleep(150);
	}

	/**
	 * Waits up to ms for the screen to become id.
	 */
	static boolean waitScreen(final int id, final int ms) throws InterruptedException {
		for (int i = 0; i < ms / 20 && GameCanvas.screenId != id; i++) {
			Thread.sleep(20);
		}
		return GameCanvas.screenId == id;
	}

	/**
	 * The game canvas without its frame thread (it ends at once), for frame() to drive.
	 */
	static GameCanvas canvas() throws InterruptedException {
		if (canvas == null) {
			start("unnamed.Emu$Idle");
			GameCanvas.running = false;
			canvas = new GameCanvas();
			screen = Image.createImage(176, 205);
			Thread.sleep(300);
			GameCanvas.running = true;
		}
		return canvas;
	}

	static Image screen() {
		return screen;
	}

	/**
	 * One frame as the frame thread runs it.
	 */
	static void frame() {
		KeyInput.beginFrame();
		canvas.paint(screen.getGraphics());
	}

	static void frames(final int count) {
		for (int i = 0; i < count; i++) {
			frame();
		}
	}

	/**
	 * Presses mask for one frame.
	 */
	static void press(final int mask) {
		GameCanvas.pressKey(mask);
		frame();
		GameCanvas.releaseKey(mask);
	}

	/**
	 * Holds mask for count frames.
	 */
	static void hold(final int mask, final int count) {
		GameCanvas.pressKey(mask);
		frames(count);
		GameCanvas.releaseKey(mask);
	}

	/**
	 * Frames until the screen is id (at most 400).
	 */
	static void until(final int id) {
		for (int i = 0; i < 400 && GameCanvas.screenId != id; i++) {
			frame();
		}
	}

	/**
	 * A new game on map 0, on the play screen.
	 */
	static void newGame() throws InterruptedException {
		canvas();
		GameCanvas.changeScreen(2);
		GameCanvas.menuIndex = 0;
		press(16384);
		if (GameCanvas.showingConfirm) {
			press(16384);
		}
		loaded();
	}

	/**
	 * Frames until a load has ended.
	 */
	static void loaded() throws InterruptedException {
		for (int i = 0; i < 1000 && GameCanvas.screenId == 3; i++) {
			frame();
			Thread.sleep(1);
		}
	}

	/**
	 * The active actor with id.
	 */
	static Actor actor(final int id) {
		return GameCanvas.actors[GameCanvas.actorActivated[id]];
	}

	/**
	 * Puts the player at (x, y) in pixels and lets the camera follow.
	 */
	static void place(final int x, final int y) {
		GameCanvas.player.placeAt(x, y);
		GameCanvas.player.followCamera();
		Camera.updateCamera(false);
		frame();
	}

	/**
	 * Walks into the event at x from 30 pixels on the side of dir (-1 left, 1 right) until its script
	 * leaves the play screen (at most 40 frames).
	 */
	static void walkInto(final int x, final int dir) {
		place(x + dir * 30, 224);
		GameCanvas.pressKey(dir < 0 ? 8 : 4);
		for (int i = 0; i < 40 && GameCanvas.screenId == 4; i++) {
			frame();
		}
		GameCanvas.releaseKey(dir < 0 ? 8 : 4);
		// The stage screen hands over to the script's first screen in the next frame.
		if (GameCanvas.screenId == 16) {
			frame();
		}
	}

	/**
	 * A MIDlet that shows nothing, so the device is set up for a canvas made by the test.
	 */
	public static final class Idle extends MIDlet {
		protected void startApp() {
		}

		protected void pauseApp() {
		}

		protected void destroyApp(final boolean unconditional) {
		}
	}

	private static final class Ctx implements EmulatorContext {
		private final DisplayComponent display = new NoUiDisplayComponent();
		private final InputMethod input = new J2SEInputMethod();
		private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
		private final FontManager fonts = new J2SEFontManager();

		public DisplayComponent getDisplayComponent() {
			return display;
		}

		public InputMethod getDeviceInputMethod() {
			return input;
		}

		public DeviceDisplay getDeviceDisplay() {
			return deviceDisplay;
		}

		public FontManager getDeviceFontManager() {
			return fonts;
		}

		public InputStream getResourceAsStream(final String name) {
			return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
		}

		public boolean platformRequest(final String url) {
			return false;
		}
	}
}
