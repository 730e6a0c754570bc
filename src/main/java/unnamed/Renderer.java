package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images, outlined text, message boxes, text wrapping and the angle helpers of the pan.
 */
public final class Renderer {
	/**
	 * Loads /name.png from the resources, or gives null when it cannot be read.
	 */
	public static Image loadImage(final String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch (Exception error) {
			error.printStackTrace();
			return null;
		}
	}

	/**
	 * True when the rectangles {x1, y1, x2, y2} overlap.
	 */
	public static boolean intersects(final short[] a, final short[] b) {
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	/**
	 * Draws text at (x, y) with anchor; a shadow colour of 0 or more adds a one-pixel outline.
	 */
	public static void drawText(final Graphics g, final String text, final int x, final int y, final int anchor,
			final int colour, final int shadow) {
		if (shadow >= 0) {
			g.setColor(shadow);
			g.drawString(text, x + 1, y, anchor);
			g.drawString(text, x - 1, y, anchor);
			g.drawString(text, x, y + 1, anchor);
			g.drawString(text, x, y - 1, anchor);
		}
		g.setColor(colour);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Draws a message box in the middle of the screen and the soft key texts under it.
	 */
	public static void drawMessageBox(final Graphics g, final String message, final String rightText,
			final String leftText, final int colour, final int shadow) {
		g.setClip(0, 0, 176, 205);
		g.setColor(0);
		g.fillRect(18, 78, 140, 44);
		g.setColor(colour);
		g.drawRect(18, 78, 140, 44);
		drawText(g, message, 88, 92, Graphics.TOP | Graphics.HCENTER, colour, shadow);
		GameCanvas.drawSoftKeys(g, rightText, leftText, colour, shadow);
	}

	/**
	 * Splits text at '|' and wraps each piece so no line is wider than width in font.
	 */
	public static String[] wrapText(final String text, final Font font, final int width) {
		final Vector lines = new Vector();
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('|', start);
			if (end < 0) {
				end = text.length();
			}
			int lineStart = start;
			for (int index = start; index < end; index++) {
				if (font.substringWidth(text, lineStart, index + 1 - lineStart) > width && index > lineStart) {
					lines.addElement(text.substring(lineStart, index));
					lineStart = index;
				}
			}
			lines.addElement(text.substring(lineStart, end));
			start = end + 1;
		}
		final String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Draws lines 20 pixels apart from (x, y) on the canvas's graphics.
	 */
	public static void drawLines(final String[] lines, final int x, final int y, final int colour, final int shadow,
			final int anchor) {
		for (int index = 0; index < lines.length; index++) {
			drawText(GameCanvas.graphics, lines[index], x, y + index * 20, anchor, colour, shadow);
		}
	}

	/**
	 * Angle of (dx, dy) in 256 steps to the circle, 0 pointing right and 64 down.
	 */
	public static int angleOf(final int dx, final int dy) {
		return (int) Math.round(Math.atan2(dy, dx) * 128 / Math.PI) & 255;
	}

	/**
	 * The x part of speed along angle.
	 */
	public static int speedX(final int speed, final int angle) {
		return (int) (speed * Math.cos(angle * Math.PI / 128));
	}

	/**
	 * The y part of speed along angle.
	 */
	public static int speedY(final int speed, final int angle) {
		return (int) (speed * Math.sin(angle * Math.PI / 128));
	}

	/**
	 * Distance of (dx, dy).
	 */
	public static int distance(final int dx, final int dy) {
		return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
	}
}
