/*
 * Plays the village's services and the quest chain by key presses: the player is placed at a
 * villager's tile, talks, and the test then checks the bag, gold, counters or quest stage that the
 * service should change. Each test starts from a new game. The helpers talk, defeat and report
 * wrap the key-and-wait sequences the services share.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The village's services and the quest chain, played at the villagers' tiles. */
public class TownTest {
    /**
     * Each row holds a villager's tile x and y and the state that talking there opens; the tests
     * use rows 0 to 5 for the merchant, potion seller, skill master, smith, warehouse and spirit
     * stone.
     */
    private static final int[][] VILLAGERS = {
            {34, 2, 23}, {14, 8, 54}, {24, 25, 58}, {35, 23, 61}, {8, 3, 56}, {8, 22, 55}};

    /**
     * Both are filled by inTheVillage after the new game.
     */
    private Sprite p;
    private byte[] bag;

    private void inTheVillage() throws Exception {
        Game.newGame();
        // A new game starts in area 0, so the village is reached with go(1).
        Game.go(1);
        p = GameCanvas.player;
        bag = (byte[]) Game.get("inventory");
    }

    private static void talk(int[] villager) throws Exception {
        Game.place(villager[0], villager[1]);
        Game.key(Game.FIRE);
        // Waiting on the villager's own state confirms the talk hit the right tile.
        Game.waitState(villager[2]);
    }

    /** Strikes down the quest's monsters of a kind, each in a pause, as the quest counts them. */
    private static void defeat(int kind, int count, final QuestStage quest) throws Exception {
        for (int n = 0; n < count; n++) {
            // Left soft pauses the game at state 11, so the monster is hit while nothing moves.
            Game.key(Game.LEFT_SOFT);
            Game.waitState(11);
            Sprite monster = null;
            // The last living actor of the kind is picked; if none is alive, monster stays null
            // and the next line throws.
            for (int i = 0; i < Game.num("actorCount"); i++) {
                if (GameCanvas.actors[i].kind == kind && GameCanvas.actors[i].alive) {
                    monster = GameCanvas.actors[i];
                }
            }
            monster.hp = 1;
            GameCanvas.hurtEnemy(monster);
            Game.key(Game.RIGHT_SOFT);
            // The wait ends when the quest's first counter reaches this kill's number, n + 1; it
            // is copied into a final local so the anonymous condition can read it.
            final int kills = n + 1;
            Game.waitFor("the kill to count", new Game.Condition() {
                public boolean holds() {
                    return quest.currentCounts[0] == kills;
                }
            });
        }
    }

    /** Talks to the quest giver at a tile and closes the dialog. */
    private static void report(int tx, int ty) throws Exception {
        Game.place(tx, ty);
        Game.key(Game.FIRE);
        // State -1 is the dialog that the right soft key then closes.
        Game.waitState(-1);
        Game.key(Game.RIGHT_SOFT);
    }

    @Test
    public void eachVillagerAnswersAtItsTilesWithItsMenu() throws Exception {
        inTheVillage();
        for (int[] villager : VILLAGERS) {
            talk(villager);
            // Right soft leaves each villager's menu for play, state 6.
            Game.key(Game.RIGHT_SOFT);
            Game.waitState(6);
        }
    }

    @Test
    public void theMerchantSellsWeaponsArmourAndGemsAndBuysBack() throws Exception {
        inTheVillage();
        p.gold = 100000;
        talk(VILLAGERS[0]);
        // Each row holds the state that picking the i-th entry opens, the item id expected in the
        // bag and its price; purchases land in slots 2, 3 and 4, after the two slots a new game
        // already fills.
        int[][] buys = {{22, 1, 400}, {24, 21, 1000}, {25, 26, 3500}};
        for (int i = 0; i < buys.length; i++) {
            Game.key(Game.FIRE);
            Game.waitState(53);
            Game.keys(Game.DOWN, i);
            Game.key(Game.FIRE);
            Game.waitState(buys[i][0]);
            int gold = p.gold;
            Game.key(Game.FIRE);
            Game.waitState(68);
            assertEquals(buys[i][1], bag[2 + i]);
            assertEquals(gold - buys[i][2], p.gold);
            Game.key(Game.FIRE);
            // Fire closes the purchase, and two right soft presses step back to the merchant's
            // menu, state 23.
            Game.key(Game.RIGHT_SOFT);
            Game.key(Game.RIGHT_SOFT);
            Game.waitState(23);
        }
        // Down picks selling; the item in slot 0 goes, and gold rises by 4 * 50 = 200.
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitState(67);
        int gold = p.gold;
        Game.key(Game.FIRE);
        Game.waitState(18);
        assertEquals(0, bag[0]);
        assertEquals(gold + 4 * 50, p.gold);
    }

    @Test
    public void sellingFromAFullBagLeavesOneItemFewerAndClosesTheGaps() throws Exception {
        inTheVillage();
        for (int i = 0; i < bag.length; i++) {
            bag[i] = 1;
        }
        // Slots 1 and 2 are cleared, so the bag has gaps before the sale.
        bag[1] = bag[2] = 0;
        talk(VILLAGERS[0]);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitState(67);
        Game.key(Game.FIRE);
        Game.waitState(18);
        Game.key(Game.FIRE);
        Game.waitState(67);
        Game.key(Game.DOWN);
        // After one sale the remaining items sit packed at the front; with the two cleared slots
        // and the sold item gone, 33 ones remain only when the bag holds 36 slots.
        for (int i = 0; i < bag.length; i++) {
            assertEquals("slot " + i, i < 33 ? 1 : 0, bag[i]);
        }
    }

    @Test
    public void theWarehouseStoresAnItemAndGivesItBack() throws Exception {
        inTheVillage();
        byte[] storage = (byte[]) Game.get("storageItems");
        talk(VILLAGERS[4]);
        Game.key(Game.FIRE);
        Game.waitState(57);
        Game.key(Game.FIRE);
        Game.waitState(71);
        // Storing moves the item from bag slot 0 to storage slot 0; fetching it below reverses
        // both.
        assertEquals(1, storage[0]);
        assertEquals(0, bag[0]);
        Game.key(Game.FIRE);
        Game.key(Game.RIGHT_SOFT);
        Game.waitState(56);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitState(69);
        Game.key(Game.FIRE);
        Game.waitState(72);
        assertEquals(0, storage[0]);
        assertEquals(1, bag[0]);
    }

    @Test
    public void thePotionSellerSellsPotionsAndStrongerOnes() throws Exception {
        inTheVillage();
        p.gold = 20000;
        p.level = 10;
        int[] potions = (int[]) Game.get("potionCounts");
        talk(VILLAGERS[1]);
        Game.key(Game.FIRE);
        Game.waitState(66);
        // Three right presses buy three potions at 100 gold each, leaving 20000 - 300 = 19700.
        Game.keys(Game.RIGHT, 3);
        Game.key(Game.FIRE);
        assertEquals(3, potions[0]);
        assertEquals(20000 - 300, p.gold);
        Game.key(Game.RIGHT_SOFT);
        Game.waitState(54);
        Game.key(Game.UP);
        // Up then fire leads to the stronger potion offer, which raises potionLevel to 2 for 10000
        // more gold.
        Game.key(Game.FIRE);
        Game.waitState(92);
        Game.key(Game.FIRE);
        Game.waitState(93);
        assertEquals(2, Game.num("potionLevel"));
        assertEquals(20000 - 300 - 10000, p.gold);
    }

    @Test
    public void theSkillMasterTeachesTheNextSkill() throws Exception {
        inTheVillage();
        p.gold = 5000;
        p.level = 8;
        talk(VILLAGERS[2]);
        Game.key(Game.FIRE);
        Game.waitState(39);
        // Two right presses pick the third skill; at level 8 it costs 5000 - 3000 = 2000 gold and
        // sets rank 3.
        Game.keys(Game.RIGHT, 2);
        Game.key(Game.FIRE);
        Game.waitState(7);
        assertEquals(3, p.rank);
        assertEquals(3000, p.gold);
    }

    @Test
    public void theSmithUpgradesAnItemWithAGem() throws Exception {
        inTheVillage();
        // A gem, id 26, goes into bag slot 2, so the smith can take it as the second ingredient.
        bag[2] = 26;
        byte[] slots = (byte[]) Game.get("synthesisItems");
        talk(VILLAGERS[3]);
        Game.key(Game.FIRE);
        Game.waitState(81);
        Game.key(Game.RIGHT);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        // moving down the bag closes the gap the item left
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertEquals(1, slots[0]);
        assertEquals(26, slots[1]);
        Game.keys(Game.UP, 2);
        Game.key(Game.FIRE);
        // The upgrade may go either way, so both outcome states pass; the gem is spent in both.
        assertTrue("upgraded or not", Game.state() == 37 || Game.state() == 36);
        assertEquals("the gem is used up", 0, slots[1]);
    }

    @Test
    public void theSpiritStoneResetsThePoints() throws Exception {
        inTheVillage();
        p.gold = 10000;
        // The reset returns all 3 strength points and drops attack from 9 to 7; its price is 3 *
        // 400 + 4000 = 5200, leaving 4800.
        p.strength = 3;
        p.attack = 9;
        int points = p.points;
        talk(VILLAGERS[5]);
        Game.key(Game.FIRE);
        Game.waitState(74);
        Game.key(Game.FIRE);
        Game.waitState(76);
        assertEquals(points + 3, p.points);
        assertEquals(0, p.strength);
        assertEquals(7, p.attack);
        assertEquals(10000 - (3 * 400 + 4000), p.gold);
    }

    @Test
    public void aSaveAtTheSpiritStoneContinuesFromTheTitle() throws Exception {
        inTheVillage();
        p.gold = 4321;
        p.level = 5;
        bag[5] = 30;
        ((int[]) Game.get("potionCounts"))[0] = 7;
        p.strength = 1;
        p.vitality = 2;
        p.stamina = 3;
        p.intellect = 4;
        p.spirit = 5;
        // Distinct values for each field let the checks after loading match each one.
        Game.set("progress", new QuestStage(2));
        talk(VILLAGERS[5]);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitState(96);
        Game.key(Game.FIRE);
        // Down and fire save, through states 96 and 55; the presses after it leave for the title,
        // where the player is cleared.
        Game.waitState(55);
        Game.key(Game.RIGHT_SOFT);
        Game.key(Game.LEFT_SOFT);
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        Game.waitState(2);
        assertNull(GameCanvas.player);
        // Fire on title item 1 loads the save into area 1.
        assertEquals("读取进度 is picked", 1, Game.num("cursor"));
        Game.key(Game.FIRE);
        Game.playing();
        assertEquals(1, Game.area());
        assertEquals(4321, GameCanvas.player.gold);
        assertEquals(5, GameCanvas.player.level);
        assertEquals(30, ((byte[]) Game.get("inventory"))[5]);
        assertEquals(7, ((int[]) Game.get("potionCounts"))[0]);
        assertEquals(2, ((QuestStage) Game.get("progress")).stage);
        Sprite loaded = GameCanvas.player;
        assertArrayEquals(new int[] {1, 2, 3, 4, 5},
                new int[] {loaded.strength, loaded.vitality, loaded.stamina, loaded.intellect, loaded.spirit});
    }

    @Test
    public void aQuestIsTakenItsMonstersCountedAndHandedInForTheNextStage() throws Exception {
        Game.newGame();
        final Sprite p = GameCanvas.player;
        final QuestStage quest = (QuestStage) Game.get("progress");
        int gold = p.gold;
        // In a new game's area 0 the quest giver stands at tile (17, 14); taking the quest and
        // closing the dialog returns to play, state 6.
        report(17, 14);
        Game.waitState(6);
        // Two kind-23 monsters complete stage 1; handing it in pays 500 gold and moves to stage 2.
        defeat(23, 2, quest);
        assertTrue(quest.completed);
        Game.key(Game.FIRE);
        Game.waitState(-1);
        assertEquals(gold + 500, p.gold);
        Game.key(Game.RIGHT_SOFT);
        Game.waitState(6);
        assertEquals(2, ((QuestStage) Game.get("progress")).stage);
    }

    @Test
    public void theSealedLandsBarriersFallAndTheMasterPaysStageSeven() throws Exception {
        Game.newGame();
        QuestStage quest = new QuestStage(7);
        Game.set("progress", quest);
        Game.go(1);
        Game.exit(35, 21, Game.RIGHT);
        Game.exit(21, 30, Game.DOWN);
        report(20, 9);
        Game.waitState(6);
        defeat(25, 4, quest);
        byte[] bag = (byte[]) Game.get("inventory");
        int gold = GameCanvas.player.gold;
        // The first empty bag slot is found before the hand-in, since the reward items are
        // expected there and in the next slot.
        int slot = 0;
        while (bag[slot] != 0) {
            slot++;
        }
        report(20, 9);
        Game.playing();
        assertEquals(8, ((QuestStage) Game.get("progress")).stage);
        assertEquals(0, Game.area());
        // Stage 7 pays 7000 gold and items 32 and 28, and the player lands in area 0.
        assertEquals(gold + 7000, GameCanvas.player.gold);
        assertArrayEquals(new byte[] {32, 28}, new byte[] {bag[slot], bag[slot + 1]});
    }

    @Test
    public void afterTheMastersStageEightTalkTheSynthesistOpensHerMenu() throws Exception {
        Game.newGame();
        Game.set("progress", new QuestStage(8));
        // The report at stage 8 comes first; the smith at row 3 must then still answer with state
        // 61.
        report(17, 14);
        Game.waitState(6);
        Game.go(1);
        talk(VILLAGERS[3]);
    }
}
