import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Plays the running game from the tests: keys go in, and the canvas's fields are read back. */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    interface Setup {
        void run() throws Exception;
    }

    static GameCanvas canvas;

    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(canvas, value);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int state() throws Exception {
        return num("gameState");
    }

    static int area() throws Exception {
        return ((MenuSlot[]) get("variables"))[2].value;
    }

    static void waitFor(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!c.holds()) {
            assertTrue("timed out waiting for " + what + " in state " + state() + ", script state "
                    + num("scriptState"), System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static void waitState(final int s) throws Exception {
        waitFor("state " + s, new Condition() {
            public boolean holds() throws Exception {
                return state() == s;
            }
        });
    }

    /** Presses a key and lets go once the game thread has taken the press. */
    static void key(int code) throws Exception {
        canvas.keyPressed(code);
        waitFor("the key to be taken", new Condition() {
            public boolean holds() throws Exception {
                return !((Boolean) get("keyPending"));
            }
        });
        canvas.keyReleased(code);
    }

    static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /** Waits until the area's script has run and the player is in play. */
    static void playing() throws Exception {
        waitFor("play", new Condition() {
            public boolean holds() throws Exception {
                if (state() == 8) {
                    key(FIRE);
                }
                return state() == 6 && num("scriptState") == 5;
            }
        });
    }

    /** Starts the game, or leaves the one being played, and waits at the title. */
    static void title() throws Exception {
        canvas = Phone.start();
        waitFor("the title or play", new Condition() {
            public boolean holds() throws Exception {
                int s = state();
                if (s == 8 || s == 102 || s == 103) {
                    key(FIRE);
                } else if (s != 1 && s != 101 && s != 13 && s != 9 && s != -10 && s != 42 && s != 2 && s != 6) {
                    key(RIGHT_SOFT);
                }
                return state() == 2 || state() == 6;
            }
        });
        if (state() == 6) {
            // the pause menu's last item returns to the title
            key(LEFT_SOFT);
            waitState(11);
            key(UP);
            key(FIRE);
            waitState(107);
            key(FIRE);
        }
        waitState(2);
    }

    /** Starts a new game from the title and plays until its opening text has been read. */
    static void newGame() throws Exception {
        title();
        while (num("cursor") != 0) {
            key(LEFT);
        }
        key(FIRE);
        waitState(-2);
        while (state() == -2) {
            key(RIGHT_SOFT);
        }
        playing();
        set("frameDelay", 10);
    }

    /** Runs setup with the world stopped in the pause menu, then plays on. */
    static void paused(Setup setup) throws Exception {
        key(LEFT_SOFT);
        waitState(11);
        setup.run();
        key(RIGHT_SOFT);
        waitState(6);
    }

    /** Puts the player on a tile of the current map, the way script command 8 does. */
    static void place(final int tx, final int ty) throws Exception {
        paused(new Setup() {
            public void run() throws Exception {
                call("placePlayer", tx, ty);
            }
        });
    }

    /** Walks out of the current area through the exit at a tile next to the player. */
    static void exit(int tx, int ty, int direction) throws Exception {
        place(tx, ty);
        walkOut(direction);
    }

    /** Holds a direction until the player has walked into the next area. */
    static void walkOut(int direction) throws Exception {
        final int from = area();
        canvas.keyPressed(direction);
        waitFor("the next area", new Condition() {
            public boolean holds() throws Exception {
                return area() != from;
            }
        });
        canvas.keyReleased(direction);
        playing();
        set("frameDelay", 10);
    }

    /** From the outskirts to the village (1), or on through its north exit to 鸦雾镇 (2). */
    static void go(int area) throws Exception {
        exit(21, 11, RIGHT);
        if (area == 2) {
            exit(14, 4, UP);
        }
    }

    /** The first actor of a kind on the map. */
    static Sprite actor(int kind) throws Exception {
        for (int i = 0; i < num("actorCount"); i++) {
            if (GameCanvas.actors[i].kind == kind) {
                return GameCanvas.actors[i];
            }
        }
        throw new AssertionError("no actor of kind " + kind);
    }
}
