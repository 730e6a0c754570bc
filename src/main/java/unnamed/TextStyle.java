package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Fonts, line height, sign colours and soft key texts shared by every screen.
 */
public final class TextStyle {
	public static final Font a = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font b = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font c = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	/**
	 * Height of one line of font a.
	 */
	public static final int d = a.getHeight();
	/**
	 * Colours that column 0 of GameData.I picks.
	 */
	public static final int[] e = { 255, 255, 65280, 16711680, 16777215 };
	/**
	 * Texts of the right and left soft keys.
	 */
	public static final String[] i = { "确定", "返回" };
}
