import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The start through loading and splash, and death, which run() and paint move on together. */
public class ScreenTest {
    @Test
    public void theStartTicksThroughLoadingAndSplashToTheTitle() throws Exception {
        Game.canvas = Phone.start();
        Game.set("menuState", (byte) 101);
        Game.set("animTicks", 0);
        Game.set("expTotal", 0);
        Game.set("gameState", (byte) 1);
        Game.waitState(101);
        Game.waitState(103);
        Game.key(Game.FIRE);
        Game.waitState(2);
        assertEquals(7, ((Object[]) Game.get("cdImages")).length);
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
        GameCanvas.stepHero(Game.actor(22));
        assertEquals(13, Game.state());
        Game.playing();
        assertEquals(1, Game.area());
        assertEquals(1000 - 100, p.gold);
        assertEquals(50 - 3 * 100 / 100, p.exp);
    }
}
