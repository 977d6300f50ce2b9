/*
 * Measures a text or icon span and packs its font style and colour into one int, caching text
 * measurements lazily.
 */
package unnamed;

import javax.microedition.lcdui.Font;

final class StyledText {
	public Icon icon;
	public String text;

	/**
	 * The top 8 bits hold the font style passed to Font.getFont; the low 24 bits hold the RGB
	 * colour.
	 */
	protected int styleRgb;

	/**
	 * Height:16bit, Width:16bit
	 */
	private int cachedSize;

	public final int getHeight(int fontSize) {
		if (icon != null) {
			return (icon.getHeight() + 1);
		}
		if (text == null) {
			return 0;
		}
		// Height sits in the low 16 bits; zero means unmeasured, so it is computed on the first
		// call.
		if ((cachedSize & 0x0000FFFF) == 0) {
			Font font = Font.getFont(Font.FACE_PROPORTIONAL, styleRgb >>> 24,
					fontSize);
			cachedSize &= 0xFFFF0000;
			cachedSize |= BaseScreen.getFontHeight(font);
		}
		return (cachedSize & 0x0000FFFF);
	}

	public final int getWidth(int fontSize) {
		if (icon != null) {
			return (icon.getWidth() + 1);
		}
		if ((text == null) || (text.length() == 0)) {
			return 0;
		}
		// Width is cached in the high 16 bits, and the mask drops any bits of a width above 65535.
		if ((cachedSize & 0xFFFF0000) == 0) {
			Font font = Font.getFont(Font.FACE_PROPORTIONAL, styleRgb >>> 24,
					fontSize);
			cachedSize &= 0x0000FFFF;
			cachedSize |= ((BaseScreen.getStringWidth(font, text) << 16) & 0xFFFF0000);
		}
		return ((cachedSize >> 16) & 0x0000FFFF);
	}

	public final int getRgb() {
		return (styleRgb & 0x00FFFFFF);
	}

	public final void setRgb(int rgb) {
		styleRgb &= 0xFF000000;
		styleRgb |= (rgb & 0x00FFFFFF);
	}

	public final int getStyle() {
		return (styleRgb >>> 24);
	}

	public final void setStyle(int style) {
		styleRgb &= 0x00FFFFFF;
		// Only the low 8 bits of style are kept; for example, 0x1FF stores 0xFF.
		styleRgb |= ((style << 24) & 0xFF000000);

	}

}
