/*
 * Starts the MIDlet through the headless emulator and checks that its game canvas is the screen
 * the display shows.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class ARPGMIDletTest {
    @Test
    public void startBuildsTheCanvasAndMakesItCurrent() throws InterruptedException {
        GameCanvas canvas = Phone.start();
        assertNotNull(canvas);
        assertSame(canvas, Display.getDisplay(ARPGMIDlet.instance).getCurrent());
    }
}
