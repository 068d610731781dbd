/*
 * Drives each menu from a fresh game with key presses, then checks the player's stats, equipment,
 * bag, volume, hotkeys and game state. Game.key returns only once the game thread has taken a
 * press, so a check can follow a key straight away.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The status menu (stats, equipment, bag, quests), the pause menu and the interrupt pause. */
public class MenuTest {
    private static void status(int item) throws Exception {
        Game.key(Game.RIGHT_SOFT);
        Game.waitState(15);
        // Down steps to items 0 to 2; item 3 is reached with a single Up from the top, which the
        // test expects to wrap to the last item.
        Game.keys(item < 3 ? Game.DOWN : Game.UP, item < 3 ? item : 1);
        Game.key(Game.FIRE);
    }

    @Test
    public void aStatPointGoesToStrength() throws Exception {
        Game.newGame();
        Sprite p = GameCanvas.player;
        // Two points, so one is left after the spend.
        p.points = 2;
        status(0);
        Game.waitState(16);
        Game.key(Game.FIRE);
        assertEquals(1, p.strength);
        // Attack rises by 1 from the base of 7 that the equipment test shows.
        assertEquals(8, p.attack);
        assertEquals(1, p.points);
    }

    @Test
    public void theBladeIsEquippedFromTheBagAndTakenOff() throws Exception {
        Game.newGame();
        Sprite p = GameCanvas.player;
        byte[] equipped = (byte[]) Game.get("equippedItems");
        status(1);
        Game.waitState(17);
        Game.key(Game.RIGHT);
        Game.key(Game.DOWN);
        // Puts bag item 1 into slot 0, which adds 8 attack.
        Game.key(Game.FIRE);
        assertEquals(1, equipped[0]);
        assertEquals(7 + 8, p.attack);
        Game.key(Game.UP);
        Game.key(Game.LEFT);
        Game.key(Game.FIRE);
        assertEquals(0, equipped[0]);
        assertEquals(7, p.attack);
        // Taking the blade off leaves the equipment screen open.
        assertEquals(17, Game.state());
    }

    @Test
    public void theBagDiscardsAnItemAwayFromTown() throws Exception {
        Game.newGame();
        // Area 2 is away from town, so the item in slot 0 is discarded and no gold comes back.
        Game.go(2);
        int gold = GameCanvas.player.gold;
        status(2);
        Game.waitState(19);
        Game.key(Game.FIRE);
        assertEquals(0, ((byte[]) Game.get("inventory"))[0]);
        assertEquals(gold, GameCanvas.player.gold);
    }

    @Test
    public void theQuestScreenShowsTheCurrentQuest() throws Exception {
        Game.newGame();
        status(3);
        Game.waitState(21);
        Game.key(Game.FIRE);
        Game.waitState(10);
        String text = "";
        for (String line : (String[]) Game.get("menuItems")) {
            text += line;
        }
        // The quest text, split into menu lines, must join back to message 10 of the quest
        // progress.
        assertEquals(((QuestStage) Game.get("progress")).messages[10], text);
    }

    @Test
    public void thePauseMenuResumesSetsVolumeShowsHelpSetsHotkeysAndReturnsToTheTitle() throws Exception {
        Game.newGame();
        Game.key(Game.LEFT_SOFT);
        Game.waitState(11);
        Game.key(Game.FIRE);
        Game.waitState(6);

        Game.key(Game.LEFT_SOFT);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        // The second item of the pause menu opens the volume screen.
        Game.waitState(102);
        Game.key(Game.RIGHT);
        // Volume moves in steps of 10 and stops at 0.
        assertEquals(10, Game.num("volume"));
        Game.key(Game.LEFT);
        assertEquals(0, Game.num("volume"));
        Game.key(Game.FIRE);
        Game.waitState(11);

        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitState(3);
        Game.key(Game.RIGHT_SOFT);
        Game.waitState(11);

        Game.keys(Game.DOWN, 3);
        Game.key(Game.FIRE);
        Game.waitState(46);
        Game.key(Game.FIRE);
        Game.waitState(40);
        Game.keys(Game.RIGHT, 2);
        Game.key(Game.FIRE);
        Game.waitState(4);
        assertArrayEquals(new byte[] {2, 1, 3, 4, 0}, (byte[]) Game.get("skillHotkeys"));
        Game.key(Game.FIRE);
        Game.key(Game.RIGHT_SOFT);
        Game.key(Game.RIGHT_SOFT);
        Game.waitState(11);

        Game.key(Game.UP);
        Game.key(Game.FIRE);
        Game.waitState(107);
        Game.key(Game.FIRE);
        Game.waitState(2);
        // Returning to the title drops the player, so GameCanvas.player is null.
        assertNull(GameCanvas.player);
    }

    @Test
    public void theInterruptPausesTheGameUntilTheRightSoftKey() throws Exception {
        Game.newGame();
        // hideNotify switches to state 110 before it returns, and 100 ms later the state is still
        // 110, so the game loop does not leave it by itself.
        Game.canvas.hideNotify();
        assertEquals(110, Game.state());
        Thread.sleep(100);
        assertEquals(110, Game.state());
        Game.key(Game.RIGHT_SOFT);
        // Game.key has already waited for the press to be taken, so the resume shows at once.
        assertTrue(Game.state() == 6);
    }
}
