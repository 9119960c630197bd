package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * simple text drawing helper using the device font
 */
public class BitmapFont {

	public int glyphWidth = 9;
	public int glyphHeight = 12;

	public int charWidth = 7;
	public int lineHeight = 13;

	private int  width;
	private int  height;
	
	// set once the font is ready to draw
	private boolean ready = false;
	
	
	private int alpha = 100;
	
	
	public BitmapFont(int width_, int height_) {
		width = width_;
		height = height_;

		try {
			ready = true;
		} catch (Exception e) {
		}
	}
	
	
	/* draw regular text */
	public void drawText(Graphics g, int x, int y, String s) {
		// Draws nothing without a Graphics or before the font is ready.
		if (g == null) return;
		if (!ready) return;

		g.setColor(0xFFFFFF);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	/* draw horizontally centered text */
	public void drawCenteredText(Graphics g, int y, String s) {
		// Centred like drawCenteredColorText but 10 pixels further left; width 176 and 4 letters
		// give (176 - 28) / 2 - 10 = 64.
		drawText(g, ((width - (s.length() * charWidth)) / 2) - 10, y, s);
	}
	
	/* draw horizontally centered text */
	public void drawCenteredColorText(Graphics g, int y, String s, int color) {
		int x = (width - (s.length() * charWidth)) / 2;

		g.setColor(color);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/* draw a paragraph of centered text */
	public void drawLines(Graphics g, String[] lines, int y) {
		int i;
		int numLines = lines.length;
		// Centres the block of lines vertically, then shifts it by y; each line sits lineHeight
		// below the previous one.
		int linePosY = (((height - (numLines * lineHeight)) >> 1) + y);

		for (i = 0; i < numLines; i++) {
			g.setColor(0xFFFFFF);
			g.drawString(lines[i], 88, linePosY, Graphics.TOP | Graphics.HCENTER);
			linePosY += lineHeight;
		}
	}

	/* the color is ignored; text is drawn like drawText */
	public void drawColorText(Graphics g, int x, int y, String s, int color) {
		drawText(g, x, y, s);
	}
}
