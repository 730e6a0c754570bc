package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Fonts, line height, sign colours and soft key texts shared by every screen.
 */
public final class TextStyle {
	public static final Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	/**
	 * Height of one line of font a.
	 */
	public static final int lineHeight = plainFont.getHeight();
	/**
	 * Colours that column 0 of GameData.dialogStyles picks.
	 */
	public static final int[] signColors = { 255, 255, 65280, 16711680, 16777215 };
	/**
	 * Texts of the right and left soft keys.
	 */
	public static final String[] softKeyTexts = { "确定", "返回" };
}
