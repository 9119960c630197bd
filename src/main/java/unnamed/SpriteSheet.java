package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet{
  // Attributes...
  private String path;
  private int columns = 1;
  private int rows = 1;

  public Image image;
  public boolean loaded;

  public int imageWidth=0;
  public int imageHeight=0;

  public int frameWidth = 1;
  public int frameHeight = 1;

  private int frameIndex = 0;
  private int stepCount = 1;


  public SpriteSheet(String imagePath, int numCols, int numRows, boolean autoLoad){
    path = imagePath;
    columns = numCols;
    rows = numRows;
    image = null;
    loaded = false;

    // Auto-Load if asked to...
    if(autoLoad) load();
  }

  public boolean load(){
    try {
      image = Image.createImage(path);

      imageWidth = image.getWidth();
      imageHeight = image.getHeight();

      // Integer division drops leftover pixels: a 100-pixel-wide image with 3 columns gives
      // 33-pixel frames. Zero columns or rows throws, and the catch turns that into loaded =
      // false.
      frameWidth = imageWidth/columns;
      frameHeight = imageHeight/rows;

      loaded = true;
    }catch(Exception e) {
      System.out.println( "ERROR: chargement d'Image: " + path );
      loaded = false;
    }

    return loaded;
  }

  public void drawCentered(Graphics g){
    // A failed load is retried on every draw call.
    if(!loaded) load();

    if(loaded){
      // center within a 176x208 area
      int posX = ( 176-frameWidth ) >> 1; // center horizontal
      int posY = ( 208-frameHeight ) >> 1; // center vertical

      // The clip covers one frame at the image origin, so only the top-left frame shows.
      g.setClip(posX, posY, frameWidth, frameHeight);
      g.drawImage(image, posX, posY, 0);
    }
  }

  public void drawRepeated(Graphics g, int x, int y, int stepNum){
    // Like the other draw calls, a released or failed image is loaded again, and nothing is drawn
    // while it is missing.
    if(!loaded) load();
    if(!loaded) return;

    int xoff = stepNum%columns;
    int yoff = (stepNum/columns)*frameHeight;
    if (xoff < 0) xoff = -xoff;

    // draws the image one pixel column at a time
    for(int i=0; i<frameWidth; i++){
      g.setClip(x+i, y, 1, frameHeight);
      g.drawImage(image, x-frameWidth+1+i*2-frameWidth*xoff, y - yoff, 0);
    }

    g.setClip(0, 0, 176, 220);
  }

  public void drawCurrentFrame(Graphics g, int x, int y){
    if(!loaded) load();

    if(loaded){
      int frame = frameIndex;

      g.setClip(x, y, frameWidth, frameHeight);

      // Frames are numbered across each row. With 4 columns, frame 5 is column 1, row 1, so the
      // image is shifted left one frame and up one frame.
      int xOffset = frame%columns;
      int yOffset = (frame/columns)*frameHeight;
      if (xOffset < 0) xOffset = -xOffset;

      int realX = x - xOffset*frameWidth;
      int realY = y - yOffset;

      g.drawImage(image, realX, realY, 0);

      g.setClip(0, 0, 176, 220);
    }
  }


  public void drawFrame(Graphics g, int x, int y, int frame){
    if(!loaded) load();

    if(loaded){
      g.setClip(x, y, frameWidth, frameHeight);

      int xOffset = frame%columns;
      int yOffset = (frame/columns)*frameHeight;
      if (xOffset < 0) xOffset = -xOffset;

      int realX = x - xOffset*frameWidth;
      int realY = y - yOffset;

      g.drawImage(image, realX, realY, 0);

      g.setClip(0, 0, 176, 220);
    }
  }

  // Releases the image to free memory; it is reloaded when drawn again
  public void release(){
      image = null;
      loaded = false;
  }

}
