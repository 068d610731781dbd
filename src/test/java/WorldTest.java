/*
 * Plays the world through the shipped scripts and maps: where a new game starts, how script
 * commands parse, which exits lead to which areas, sealed exits, paid travel and the return stone.
 * Positions are checked in tiles by dividing pixel coordinates by 16. Walking uses keys held
 * across a wait, pressed and released directly on the canvas, rather than single taps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game, exits, seals and the return stone, through the scripts and maps the game ships. */
public class WorldTest {
    /** Walks into a sealed exit next to a tile and waits for the seal's message. */
    private static void sealed(int tx, int ty, int direction) throws Exception {
        Game.place(tx, ty);
        // The key is held, not tapped, so the player keeps walking into the exit until the seal's
        // notice appears.
        Game.canvas.keyPressed(direction);
        Game.waitFor("the seal's message", new Game.Condition() {
            public boolean holds() throws Exception {
                return "未解除封印，暂不能进入".equals(Game.get("noticeText"));
            }
        });
        Game.canvas.keyReleased(direction);
    }

    @Test
    public void newGameStartsInTheOutskirts() throws Exception {
        Game.newGame();
        // A new game opens in play, state 6, in area 0 at tile (5, 14).
        assertEquals(6, Game.state());
        assertEquals(0, Game.area());
        assertEquals(5, GameCanvas.player.x / 16);
        assertEquals(14, GameCanvas.player.y / 16);
    }

    @Test
    public void scriptCommandsTakeSpacedArgumentsAndNegativeValues() throws Exception {
        Game.newGame();
        Game.paused(new Game.Setup() {
            public void run() throws Exception {
                // The space after the comma is accepted, and the player moves to tile (6, 12).
                Game.call("runCommand", "8 6, 12");
                assertEquals(6, GameCanvas.player.x / 16);
                assertEquals(12, GameCanvas.player.y / 16);
                // Sprite 1, turned by r, faces direction 4.
                Game.call("runCommand", "6 1, r");
                assertEquals(4, GameCanvas.findSpriteById(1).direction);
                Game.call("runCommand", ":t = -1");
                // t sits in variables[1] and n in variables[0]; n = -1 - 1 = -2, so n<t is -2 <
                // -1, which is true.
                Game.call("runCommand", ":n = t - 1");
                MenuSlot[] variables = (MenuSlot[]) Game.get("variables");
                assertEquals(-1, variables[1].value);
                assertEquals(-2, variables[0].value);
                assertTrue((Boolean) Game.call("evaluateExpression", "n<t"));
            }
        });
    }

    @Test
    public void exitLoadsTheNextAreaWithThePlayerInIt() throws Exception {
        Game.newGame();
        // The exit at tile (21, 11) going right loads area 1 with the player at tile (4, 26).
        Game.exit(21, 11, Game.RIGHT);
        assertEquals(1, Game.area());
        assertEquals(4, GameCanvas.player.x / 16);
        assertEquals(26, GameCanvas.player.y / 16);
    }

    @Test
    public void thePlayerWalksIntoTheSpiritCaveAndStepsAway() throws Exception {
        Game.newGame();
        Game.set("progress", new QuestStage(8));
        Game.go(1);
        // From the village at quest stage 8, four exits in turn lead to area 10.
        Game.exit(17, 36, Game.DOWN);
        Game.exit(30, 9, Game.RIGHT);
        Game.exit(23, 11, Game.RIGHT);
        Game.exit(30, 14, Game.RIGHT);
        assertEquals(10, Game.area());
        // the arrival turns him right while he still stands facing down; a right press is dropped
        // until he stands facing right
        Game.waitFor("the player to stand facing right", new Game.Condition() {
            public boolean holds() throws Exception {
                return GameCanvas.player.action == 2;
            }
        });
        final int x = GameCanvas.player.x;
        final int tick = Game.num("gameTicks");
        Game.canvas.keyPressed(Game.RIGHT);
        // ten ticks, before the cave's monsters can come near enough to push him
        Game.waitFor("a step", new Game.Condition() {
            public boolean holds() throws Exception {
                // The tick bound ends the wait even if he never moves, so a missed step fails the
                // assertion below rather than the wait.
                return GameCanvas.player.x > x || Game.num("gameTicks") > tick + 10;
            }
        });
        Game.canvas.keyReleased(Game.RIGHT);
        assertTrue("a step to the right", GameCanvas.player.x > x);
    }

    @Test
    public void travelFromTheVillageTakesItsFareAndWalksBack() throws Exception {
        Game.newGame();
        Game.go(1);
        GameCanvas.player.gold = 1000;
        Game.place(24, 2);
        // Up is held at tile (24, 2) until the travel menu, state 97, opens.
        Game.canvas.keyPressed(Game.UP);
        Game.waitState(97);
        Game.canvas.keyReleased(Game.UP);
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        // 1000 gold is short of the fare: state 98 shows the notice, and fire returns to the menu;
        // at 1500 the trip to area 14 leaves 500, so the fare is 1000.
        assertEquals(98, Game.state());
        assertEquals("金钱不足", Game.get("messageBoxText"));
        Game.key(Game.FIRE);
        Game.waitState(97);
        GameCanvas.player.gold = 1500;
        Game.key(Game.FIRE);
        Game.playing();
        assertEquals(14, Game.area());
        assertEquals(500, GameCanvas.player.gold);
        Game.walkOut(Game.LEFT);
        assertEquals(1, Game.area());
    }

    @Test
    public void sealedExitRefusesWithItsMessage() throws Exception {
        Game.newGame();
        Game.go(1);
        // Tile (33, 20) to the right is sealed at a new game's quest stage, so the player stays in
        // area 1 at play state 6.
        sealed(33, 20, Game.RIGHT);
        assertEquals(1, Game.area());
        assertEquals(6, Game.state());
    }

    @Test
    public void theSealedLandRefusesItsSealedExitAndLetsThePlayerWalkBack() throws Exception {
        Game.newGame();
        Game.set("progress", new QuestStage(7));
        Game.go(1);
        Game.exit(35, 21, Game.RIGHT);
        Game.exit(21, 30, Game.DOWN);
        assertEquals(6, Game.area());
        // Area 6 seals the exit above tile (20, 8) even at stage 7, while the left edge from tile
        // (5, 17) leads back to area 5.
        sealed(20, 8, Game.UP);
        assertEquals(6, Game.area());
        Game.place(5, 17);
        Game.walkOut(Game.LEFT);
        assertEquals(5, Game.area());
    }

    @Test
    public void returnStoneBringsThePlayerToTheVillage() throws Exception {
        Game.newGame();
        Game.go(2);
        ((byte[]) Game.get("inventory"))[0] = 34;
        Game.key(Game.RIGHT_SOFT);
        Game.waitState(15);
        Game.keys(Game.DOWN, 2);
        Game.key(Game.FIRE);
        Game.waitState(19);
        Game.key(Game.FIRE);
        Game.playing();
        assertEquals(1, Game.area());
        assertEquals(0, ((byte[]) Game.get("inventory"))[0]);
    }
}
