import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the game the way the emulator does, without a window, and again after it has quit. */
final class Phone {
    private static GameCanvas canvas;

    static synchronized GameCanvas start() throws InterruptedException {
        if (canvas == null || !running()) {
            GameCanvas old = canvas;
            canvas = null;
            Headless.main(new String[] {"--appclassloader", "system", "ARPGMIDlet"});
            // The emulator shows the MIDlet's screen on its own thread.
            long end = System.currentTimeMillis() + 10000;
            while (canvas == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                Object current = Display.getDisplay(ARPGMIDlet.instance).getCurrent();
                if (current != old && current instanceof GameCanvas) {
                    canvas = (GameCanvas) current;
                }
            }
        }
        return canvas;
    }

    /** Whether a thread runs the game's loop. */
    static boolean running() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement call : stack) {
                if (call.getClassName().equals("GameCanvas") && call.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }
}
