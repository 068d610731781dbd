import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame animation over an image strip of square cells (as high as the image), stepped by
 * GameCanvas.stepAnimation. The .dat file holds the number of sequences; per sequence the number
 * of frames, and per frame its cell and how many extra ticks it shows, one byte each.
 */
public final class AnimCursor {
    int sequence, tick, frame;
    boolean finished;
    /** timings[s][2f] is frame f's cell, timings[s][2f + 1] its duration. */
    int[][] timings;
    int[] frameCounts;

    void load(DataInputStream in) {
        try {
            int sequences = in.readUnsignedByte();
            timings = new int[sequences][];
            frameCounts = new int[sequences];
            for (int s = 0; s < sequences; s++) {
                frameCounts[s] = in.readUnsignedByte();
                timings[s] = new int[frameCounts[s] * 2];
                for (int i = 0; i < timings[s].length; i++) {
                    timings[s][i] = in.readUnsignedByte();
                }
            }
            in.close();
        } catch (IOException e) {
        }
    }

    /** Draws the current frame's cell of strip with its top-left corner at x, y. */
    void paint(Graphics g, Image strip, int x, int y) {
        int cell = strip.getHeight();
        g.drawRegion(strip, timings[sequence][frame << 1] * cell, 0, cell, cell,
                javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, 0);
    }
}
