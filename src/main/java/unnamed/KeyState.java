/*
 * Tracks which keys are held: pressKey sets flags from raw key codes and releaseKey clears them,
 * so the public fields can be read at any time for the current key state.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

// Pressed state of the directional, soft and digit keys, by device key code
public class KeyState{
  public boolean up;
  public boolean down;
  public boolean left;
  public boolean right;
  public boolean softLeft;
  public boolean softRight;
  /**
   * Indexed 0 to 9 by digit.
   */
  public boolean[] digitKeys;
  public boolean fire;

  public KeyState(){
    up = false;
    down = false;
    left = false;
    right = false;

    softLeft = false;
    softRight = false;

    digitKeys = new boolean[10];

    for(int i=0; i<10; i++) digitKeys[i] = false;
  }

  public void pressKey(int keycode){
    // The negative codes -1 to -7 stand for the arrow, fire and soft keys.
    if(keycode == -1) up = true;
    if(keycode == -2) down = true;
    if(keycode == -3) left = true;
    if(keycode == -4) right = true;
    // Digit 5 sets both fire and, below, digitKeys[5].
    if(keycode == Canvas.KEY_NUM5 || keycode == -5) fire = true;
    if(keycode == -6) softLeft = true;
    if(keycode == -7) softRight = true;

    // KEY_NUM0 to KEY_NUM9 are consecutive codes, so subtraction gives the index; KEY_NUM7 maps to
    // 7.
    if(keycode>=Canvas.KEY_NUM0 && keycode<=Canvas.KEY_NUM9) digitKeys[keycode-Canvas.KEY_NUM0] = true;
  }

  // fire is not cleared on release
  public void releaseKey(int keycode){
    if(keycode == -1) up = false;
    if(keycode == -2) down = false;
    if(keycode == -3) left = false;
    if(keycode == -4) right = false;
    if(keycode == -6) softLeft = false;
    if(keycode == -7) softRight = false;

    if(keycode>=Canvas.KEY_NUM0 && keycode<=Canvas.KEY_NUM9) digitKeys[keycode-Canvas.KEY_NUM0] = false;
  }
}
