/*
 * Lets the player pick a name on a 4-row by 7-column letter grid. The grid holds A to Z, and End
 * fills columns 5 and 6 of the last row. update() reads and clears direction and soft-key flags
 * from the shared KeyState. It moves the selection with wraparound and appends or erases letters.
 * It returns false on the call where End is chosen, and the caller then reads name. paint() lays
 * the grid out inside left/top/right/bottom and boxes the selection.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class NameEntry {
	
	private int clipWidth;
	private int clipHeight;

    public int left;
    public int top;
    public int right;
    public int bottom;
    
    public int nameX;
    public int nameY;
	
    private KeyState keys;
    
	private BitmapFont font;
	
	/**
	 * Letter picks beyond this count are ignored.
	 */
	private int maxLength; // max letters in a name
	/**
	 * Column runs 0 to 6 and row runs 0 to 3; in row 3, columns 5 and 6 both mean End.
	 */
	private int column = 0;
	private int row = 0;
	
	public String name = "";
	private SpriteSheet listener = null;
    
    
    public NameEntry(int screenWidth_, int screenHeight_, int left_, int top_, int right_, int bottom_,
    				 int nameX_, int nameY_,
			 KeyState keys_, String name_, int maxLength_, BitmapFont font_) {
		keys = keys_;
		
		clipWidth = screenWidth_;
		clipHeight = screenHeight_;
		
		maxLength = maxLength_;
		name = name_;
        
        left = left_;
        right = right_;
        top = top_;
        bottom = bottom_;
        
        nameX = nameX_;
        nameY = nameY_;
        
        font = font_;
	}
    
    
    /* move the selection rectangle around and pick a letter. returns false once End has been chosen */
    public boolean update() {
	    // Each flag is cleared once handled, so one press moves the selection one step.
	    if (keys.left) {
	    	keys.left = false;
	    	// the End key covers columns 5 and 6 of the last row
	    	if (row == 3 && column == 6) column = 5;
	    	
	    	// Leaving End from column 6 goes to 5 first, so the decrement lands on 4 (Z) rather
	    	// than on End's other cell.
	    	column--;
	    	if (column < 0) column = 6;
	    }
	    if (keys.right) {
	    	keys.right = false;
	    	// the End key covers columns 5 and 6 of the last row
	    	if (row == 3 && column == 5) column = -1;
	    	
	    	// From End at column 5, setting -1 makes the increment land on column 0.
	    	column++;
	    	if (column > 6) column = 0;
	    }
	    
	    if (keys.up) {
	    	keys.up = false;
	    	
	    	// Vertical moves keep the column, so reaching row 3 at column 5 or 6 selects End.
	    	row--;
	    	if (row < 0) row = 3;
	    }
	    if (keys.down) {
	    	keys.down = false;
	    	
	    	row++;
	    	if (row > 3) row = 0;
	    }
	    
	    // enter the letter
	    if (keys.softLeft) {
	    	keys.softLeft = false;
	    	
	    	// is this the end signal?
	    	if ((column == 5 || column == 6) && row == 3) {
	    		return false;
	    	}
	    	
	    	// otherwise insert letter
	    	else {
	    		// The character is A plus the cell index; for example, row 2, column 3 gives
	    		// 65+3+14=82, which is R.
	    		if (name.length() < maxLength) name += ""+(char) (65 + column + (row * 7));
	    	}
	    }
	    // erase
	    if (keys.softRight) {
	    	keys.softRight = false;
	    	
	    	if (name.length() > 0)
	    		name = name.substring(0, name.length() - 1);
	    }
	    
	    return true;
    }


	public void paint(Graphics g) {
		int startX, startY;
		char letter = 65;
		
		// sets up the letter roll
		int w = right - left;
		int h = bottom - top;
		
		// Cells use integer division; for example, a width of 140 gives gapX 20, and the glyph is
		// inset 20/2-9/2=6.
		int gapX = w / 7;  
		int gapY = h / 4;
	    startX = (gapX / 2) - (font.glyphWidth / 2);
	    startY = (gapY / 2) - (font.glyphHeight / 2);

	    for (int y = 0; y < 4; y++) {
	    	for (int x = 0; x < 7; x++) {
	    		// Skipping the last two cells of row 3 leaves exactly 26 letters.
	    		if (x < 5 || y < 3) {
	    			font.drawText(g, left + startX + gapX * x, top + startY + gapY * y, ""+letter);
	    			letter++;
	    		}
	    	}
	    }
        font.drawText(g, left + startX + gapX * 5, top + startY + gapY * 3, "End");
        
        // left and right buttons
        font.drawColorText(g, 1, -1, "USE", 32);
        font.drawColorText(g, -1, -1, "ERASE", 40);
        
        // draws a box around the selected letter
        g.setClip(0, 0, clipWidth, clipHeight);
        g.setColor(0x0000);
        // The End box spans two cells; other boxes span one; each is drawn 2 pixels higher.
        if ((column == 5 || column == 6) && row == 3) {
        	g.drawLine(left + gapX * 5, top + gapY * row - 2, left + gapX * 5, top + gapY * row + gapY - 2);
	        g.drawLine(left + gapX * 5, top + gapY * row - 2, left + gapX * 5 + gapX * 2, top + gapY * row - 2);
	        g.drawLine(left + gapX * 5 + gapX * 2, top + gapY * row - 2, left + gapX * 5 + gapX * 2, top + gapY * row + gapY - 2);
	        g.drawLine(left + gapX * 5, top + gapY * row + gapY - 2, left + gapX * 5 + gapX * 2, top + gapY * row + gapY - 2);
        }
        else {
	        g.drawLine(left + column * gapX, top + gapY * row - 2, left + column * gapX, top + gapY * row + gapY - 2);
	        g.drawLine(left + column * gapX, top + gapY * row - 2, left + column * gapX + gapX, top + gapY * row - 2);
	        g.drawLine(left + column * gapX + gapX, top + gapY * row - 2, left + column * gapX + gapX, top + gapY * row + gapY - 2);
	        g.drawLine(left + column * gapX, top + gapY * row + gapY - 2, left + column * gapX + gapX, top + gapY * row + gapY - 2);
        }
        
	    font.drawText(g, nameX, nameY, "name "+name);
	}
}
