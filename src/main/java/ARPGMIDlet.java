import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: it builds the one game canvas and shows it. */
public final class ARPGMIDlet extends MIDlet {
    static ARPGMIDlet instance;
    private GameCanvas canvas;

    protected void startApp() {
        // The canvas's state is static and its constructor starts the game thread, so it is
        // built once; a resume after pauseApp shows the same canvas again.
        if (canvas == null) {
            instance = this;
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Ends the application; the game thread calls it when its loop is over. */
    static void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
