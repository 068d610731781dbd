import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the game once per test run the way the emulator does, without a window. */
final class Phone {
    private static GameCanvas canvas;

    static synchronized GameCanvas start() throws InterruptedException {
        if (canvas == null) {
            Headless.main(new String[] {"--appclassloader", "system", "ARPGMIDlet"});
            // The emulator shows the MIDlet's screen on its own thread.
            long end = System.currentTimeMillis() + 10000;
            while (canvas == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                canvas = (GameCanvas) Display.getDisplay(ARPGMIDlet.instance).getCurrent();
            }
        }
        return canvas;
    }
}
