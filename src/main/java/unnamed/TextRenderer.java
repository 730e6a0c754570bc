/*
 * Draws a string as wrapped lines inside a box and returns the height used. Lines break at an '&'
 * or when the running character width exceeds the box width, and each line can get a one-pixel
 * outline in the shadow color before the main color.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
	/**
	 * align 17 centers each line on the box's middle (HCENTER | TOP) and 20 draws from x (LEFT |
	 * TOP); other values draw nothing but still advance. offset moves only the drawing, and a
	 * negative shadowColor skips the outline. Returns lines * (font height + 1); e.g. 3 lines at
	 * height 12 give 39.
	 */
	public static final int drawWrappedText(Graphics graphics, String text, int offset, int x, int y, int width, int height,
			int align, int color, int shadowColor) {
		String line = null;
		int lineWidth = 0;
		int textX = x;
		int textY = y;
		int maxWidth = width;
		int bottom = y;
		int lineStart = 0;
		for (int index = 0; index < text.length(); index++) {
			lineWidth += graphics.getFont().charWidth(text.charAt(index));
			// The '&' is left out of the output; its width is counted and then reset.
			if (text.charAt(index) == '&') {
				line = text.substring(lineStart, index);
				lineStart = index + 1;
				lineWidth = 0;
			} else if (lineWidth > maxWidth && index > lineStart) {
				// Steps back so the character that overflowed begins the next line; one that
				// overflows alone at the start keeps its line.
				index--;
				line = text.substring(lineStart, index + 1);
				lineWidth = 0;
				lineStart = index + 1;
			} else if (index == text.length() - 1) {
				line = text.substring(lineStart, index + 1);
				lineWidth = 0;
			}
			if (line != null) {
				// Each line is clipped to the box, so lines below height are cut off but still
				// counted in the result.
				graphics.setClip(x, y, width, height);
				switch (align) {
				case 17:
					textX = x + (width >> 1);
					if (shadowColor >= 0) {
						graphics.setColor(shadowColor);
						graphics.drawString(line, textX + 1, textY + offset, align);
						graphics.drawString(line, textX - 1, textY + offset, align);
						graphics.drawString(line, textX, textY + 1 + offset, align);
						graphics.drawString(line, textX, textY - 1 + offset, align);
					}
					graphics.setColor(color);
					graphics.drawString(line, textX, textY + offset, align);
					break;
				case 20:
					if (shadowColor >= 0) {
						graphics.setColor(shadowColor);
						graphics.drawString(line, textX + 1, textY + offset, align);
						graphics.drawString(line, textX - 1, textY + offset, align);
						graphics.drawString(line, textX, textY + 1 + offset, align);
						graphics.drawString(line, textX, textY - 1 + offset, align);
					}
					graphics.setColor(color);
					graphics.drawString(line, textX, textY + offset, align);
					break;
				default:
					break;
				}
				bottom = textY += graphics.getFont().getHeight() + 1;
				line = null;
			}
		}
		return bottom - y;
	}
}
