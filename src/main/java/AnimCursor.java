import java.io.DataInputStream;

/** A frame animation read from a .dat file and stepped by GameCanvas.stepAnimation. */
public final class AnimCursor {
    int sequence, tick, frame;
    boolean finished;
    int[][] timings;
    int[] frameCounts;

    void load(DataInputStream in) {
    }
}
