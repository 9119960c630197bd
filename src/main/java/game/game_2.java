/*
 * Builds the menu canvas once, at construction, and shows it each time the platform starts the
 * app. quit() then tells the platform that the app has ended.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MenuCanvas;

public class game_2 extends MIDlet {

    public MenuCanvas canvas;
    
    public game_2() {
    	canvas = new MenuCanvas(this);
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void quit() {
        destroyApp(false);
        notifyDestroyed();
    }
}
