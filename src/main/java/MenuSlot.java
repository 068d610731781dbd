/**
 * A script variable, declared by the script command '?' (see GameCanvas.runCommand). The game
 * keeps four; slot 2 holds the number of the current area.
 */
public final class MenuSlot {
    String name;
    int value;
}
