/*
 * Drives the running game through its phone canvas by sending keys and waiting for numbered
 * states. It checks the start sequence up to the title, what each title item opens, the two items
 * that stop the game thread, and what a death costs. State lives in shared static fields, so each
 * test first reaches its own starting point through the Game helpers.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The start through loading and splash, and death, which run() and paint move on together. */
public class ScreenTest {
    @Test
    public void theStartTicksThroughLoadingAndSplashToTheTitle() throws Exception {
        Game.canvas = Phone.start();
        // The start is pinned to state 101 with both tick counters at zero before the test waits
        // on it.
        Game.set("menuState", (byte) 101);
        Game.set("animTicks", 0);
        Game.set("gameTicks", 0);
        Game.set("gameState", (byte) 1);
        Game.waitState(101);
        Game.waitState(103);
        Game.key(Game.FIRE);
        Game.waitState(2);
        assertEquals(7, ((Object[]) Game.get("optionImages")).length);
    }

    /** Moves the title's cursor to an item and returns the label drawn for it. */
    private static String titleItem(int item) throws Exception {
        while (Game.num("cursor") != item) {
            Game.key(Game.RIGHT);
        }
        String label = ((String[]) Game.get("optionTexts"))[item];
        // The stored label has one more character than the expected text, so the last one is
        // dropped; the loop above never ends if no right press reaches the item.
        return label.substring(0, label.length() - 1);
    }

    @Test
    public void eachTitleLabelOpensTheScreenItNames() throws Exception {
        String[] labels = {"声音：", "游戏帮助", "关于游戏", "退出游戏"};
        int[] screens = {103, 3, 44, 108};
        Game.title();
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], titleItem(3 + i));
            Game.key(Game.FIRE);
            Game.waitState(screens[i]);
            // Screen 103 is left with fire and the others with the right soft key, each leading
            // back to the title, state 2.
            Game.key(i == 0 ? Game.FIRE : Game.RIGHT_SOFT);
            Game.waitState(2);
        }
    }

    private static void gameThreadEnds() throws Exception {
        Game.waitFor("the game thread to end", new Game.Condition() {
            public boolean holds() {
                return !Phone.running();
            }
        });
    }

    @Test
    public void moreGamesAndTheExitScreenEndTheGameThread() throws Exception {
        Game.title();
        assertEquals("更多游戏", titleItem(2));
        Game.key(Game.FIRE);
        gameThreadEnds();
        Game.title();
        assertEquals("退出游戏", titleItem(6));
        Game.key(Game.FIRE);
        Game.waitState(108);
        Game.key(Game.FIRE);
        Game.waitState(-124);
        Game.key(Game.RIGHT_SOFT);
        gameThreadEnds();
    }

    @Test
    public void deathLeadsBackToPlayInTownWithThePenalty() throws Exception {
        Game.newGame();
        Game.go(2);
        final Sprite p = GameCanvas.player;
        Game.key(Game.LEFT_SOFT);
        Game.waitState(11);
        p.gold = 1000;
        p.exp = 50;
        p.hp = 1;
        // With hp at 1, the hit from actor 22 kills at once, so state 13 is already set when the
        // call returns.
        GameCanvas.hurtPlayer(Game.actor(22));
        assertEquals(13, Game.state());
        Game.playing();
        assertEquals(1, Game.area());
        // The penalty traced: gold 1000 - 100 = 900 and experience 50 - 3 * 100 / 100 = 47, with
        // play resuming in area 1.
        assertEquals(1000 - 100, p.gold);
        assertEquals(50 - 3 * 100 / 100, p.exp);
    }
}
