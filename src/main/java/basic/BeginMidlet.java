package basic;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The start class: shows the game canvas and runs its thread.
 */
public class BeginMidlet extends MIDlet {
    /** True between pauseApp and startApp. */
    public static boolean paused;
    private static BeginMidlet instance;
    private GameCanvas canvas;

    public BeginMidlet() {
        instance = this;
    }

    /** The running MIDlet, or null once it is destroyed. */
    public static BeginMidlet getInstance() {
        return instance;
    }

    protected void startApp() {
        paused = false;
        // The canvas and its thread are made once; a startApp after a pause only shows the canvas
        // again.
        if (canvas == null) {
            canvas = new GameCanvas();
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        // Clearing the instance ends GameCanvas.run, whose loop goes on only while getInstance
        // returns the MIDlet it started with.
        instance = null;
    }

    public static void quit() {
        BeginMidlet midlet = instance;
        // destroyApp is called by hand because notifyDestroyed does not call it; this clears the
        // instance and so stops the frame thread.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /** Asks the phone to open the address, then quits when exit is set. */
    public static void openUrl(String url, boolean exit) {
        try {
            instance.platformRequest(url);
        } catch (Exception e) {
            GameCanvas.log("cannot open " + url);
        }
        if (exit) {
            quit();
        }
    }
}
