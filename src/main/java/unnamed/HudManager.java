package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The two HUD layers over the world: drawBoxes(g) draws the boxes and the gold, drawOverlay(g) the
 * floating text and the scene bars. A box opens over a few frames (update() grows it by its step
 * each frame); boxesOpen is true once every open box is fully open, and the dialog and option
 * screens wait for it.
 */
public final class HudManager {
	/**
	 * Frame count, set by every paint.
	 */
	public static int paintCount;
	/**
	 * True when every open box is fully open.
	 */
	public static boolean boxesOpen;
	/**
	 * Scenes step every third tick.
	 */
	public static boolean sceneEveryThirdTick = true;
	/**
	 * Style of the dialog boxes: fill colour of the box.
	 */
	public static int boxColor = 0x102040;
	/**
	 * The dialog box and the option box.
	 */
	public static int dialogBox = -1;
	public static int optionBox = -1;
	/**
	 * Height of the scene bars, and frames left of the floating text.
	 */
	public static int barHeight;
	public static int textTimer;
	/**
	 * Boxes as {x, y, width, height, step, style, kind, shown height}; null when free.
	 */
	private static final int[][] boxes = new int[4][];
	private static boolean barsOn;
	/**
	 * The floating text and its colour.
	 */
	public static String text;
	public static int textColor;

	/**
	 * Per frame: grows opening boxes, moves the scene bars and counts the floating text down.
	 */
	public static void update() {
		boxesOpen = true;
		for (int index = 0; index < boxes.length; index++) {
			if (boxes[index] != null && boxes[index][7] < boxes[index][3]) {
				boxes[index][7] = Math.min(boxes[index][3], boxes[index][7] + boxes[index][4]);
				boxesOpen = false;
			}
		}
		if (barsOn && barHeight < 20) {
			barHeight += 4;
		} else if (!barsOn && barHeight > 0) {
			barHeight -= 4;
		}
		if (textTimer > 0) {
			textTimer--;
		}
	}

	/**
	 * The next value of paintCount.
	 */
	public static int nextPaintCount() {
		return paintCount + 1;
	}

	/**
	 * Drops every box, the bars and the floating text.
	 */
	public static void reset() {
		for (int index = 0; index < boxes.length; index++) {
			boxes[index] = null;
		}
		barsOn = false;
		barHeight = 0;
		textTimer = 0;
	}

	/**
	 * Drops the floating text.
	 */
	public static void clearText() {
		textTimer = 0;
		text = null;
	}

	/**
	 * Opens a box growing by step pixels a frame; gives its id.
	 */
	public static int openBox(final int x, final int y, final int width, final int height, final int step,
			final int style, final int kind) {
		int index = 0;
		while (index < boxes.length - 1 && boxes[index] != null) {
			index++;
		}
		boxes[index] = new int[] { x, y, width, height, step, style, kind, 0 };
		boxesOpen = false;
		return index;
	}

	/**
	 * Closes box.
	 */
	public static void closeBox(final int box) {
		dropBox(box);
		boxesOpen = false;
	}

	/**
	 * Drops box.
	 */
	public static void dropBox(final int box) {
		boxes[box] = null;
	}

	/**
	 * Shows (kind 0) or hides (kind 3) the scene bars.
	 */
	public static void showBars(final int kind) {
		barsOn = kind == 0;
	}

	/**
	 * Draws the boxes with the border images at their corners, and the gold.
	 */
	public static void drawBoxes(final Graphics graphics) {
		graphics.setClip(0, 0, 176, 205);
		for (int index = 0; index < boxes.length; index++) {
			final int[] box = boxes[index];
			if (box == null) {
				continue;
			}
			final int top = box[1] + (box[3] - box[7]) / 2;
			graphics.setColor(box[5]);
			graphics.fillRect(box[0], top, box[2], box[7]);
			graphics.setColor(0xFFFFFF);
			graphics.drawRect(box[0], top, box[2] - 1, box[7] - 1);
			if (box[7] == box[3]) {
				final int size = GameCanvas.borderImages[0].getWidth();
				graphics.drawImage(GameCanvas.borderImages[0], box[0], top, 20);
				graphics.drawImage(GameCanvas.borderImages[2], box[0] + box[2] - size, top, 20);
				graphics.drawImage(GameCanvas.borderImages[3], box[0] + box[2] - size, top + box[3] - size, 20);
				graphics.drawImage(GameCanvas.borderImages[1], box[0], top + box[3] - size, 20);
			}
		}
		final String digits = String.valueOf(GameCanvas.player.gold);
		final int width = GameCanvas.numberImages[0].getWidth() / 10;
		final int height = GameCanvas.numberImages[0].getHeight();
		int x = 170 - digits.length() * width;
		graphics.drawImage(GameCanvas.numberImages[1], x - GameCanvas.numberImages[1].getWidth() - 2, 5, 20);
		for (int index = 0; index < digits.length(); index++, x += width) {
			graphics.setClip(x, 5, width, height);
			graphics.drawImage(GameCanvas.numberImages[0], x - (digits.charAt(index) - '0') * width, 5, 20);
		}
		graphics.setClip(0, 0, 176, 205);
	}

	/**
	 * Draws the floating text over the player, rising as it fades, and the scene bars.
	 */
	public static void drawOverlay(final Graphics graphics) {
		graphics.setClip(0, 0, 176, 205);
		if (textTimer > 0) {
			Renderer.drawText(graphics, text, (GameCanvas.player.posX >> 8) - Camera.cameraX,
					(GameCanvas.player.posY >> 8) - GameCanvas.player.height - Camera.cameraY - 30 + textTimer,
					Graphics.BOTTOM | Graphics.HCENTER, textColor, 0);
		}
		if (barHeight > 0) {
			GameCanvas.fillBand(graphics, 0, 0, barHeight);
			GameCanvas.fillBand(graphics, 0, 205 - barHeight, barHeight);
		}
	}
}
