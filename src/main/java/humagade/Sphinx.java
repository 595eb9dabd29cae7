package humagade;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameData;
import unnamed.GameScreen2;

/** The MIDlet: creates the canvas and the title screen once, then shows the canvas. */
public class Sphinx extends MIDlet {
    public static Sphinx midlet;
    public static GameCanvas host;

    protected void startApp() {
        // startApp runs again after a pause, so the null check keeps the canvas, the title screen
        // and the running game from being built a second time.
        if (host == null) {
            midlet = this;
            host = new GameCanvas();
            GameData.titleScreen = new GameScreen2();
            host.setScreen(GameData.titleScreen);
        }
        Display.getDisplay(this).setCurrent(host);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
