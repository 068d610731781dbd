/*
 * Plays fights on a freshly started map: each test edits sprites or effects while the pause menu
 * holds the world still, then presses keys and polls fields until the expected hit, death, lock or
 * pickup appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Fights on the map: the player's blade and spell, a monster's blow, and what monsters drop. */
public class FightTest {
    @Test
    public void meleeKillsAMonsterForExperienceAndALevel() throws Exception {
        Game.newGame();
        final Sprite p = GameCanvas.player;
        final Sprite m = Game.actor(21);
        Game.paused(new Game.Setup() {
            public void run() {
                p.exp = 95;
                p.setDirection(4);
                p.setAction(2);
                m.hp = 1;
                // Facing right, the blade's reach covers world x from p.x - 4 to p.x + 10 (attackX
                // is screenX + width - 4, 14 wide), so a monster 4 pixels ahead stands inside it.
                m.x = p.x + 4;
                m.y = p.y;
                m.state = -1;
                m.timer = 0;
            }
        });
        Game.key(Game.FIRE);
        Game.waitFor("the monster to die", new Game.Condition() {
            public boolean holds() {
                return !m.alive;
            }
        });
        // 121 passes the nextExp of 100 that Sprite's constructor gives the player, hence level 2.
        assertEquals(95 + 8 * 2 + 10, p.exp);
        assertEquals(2, p.level);
    }

    @Test
    public void theBladeHurtsAMonsterAttackingBesideThePlayer() throws Exception {
        Game.newGame();
        final Sprite p = GameCanvas.player;
        final Sprite m = Game.actor(21);
        Game.paused(new Game.Setup() {
            public void run() {
                p.setDirection(4);
                p.setAction(2);
                m.hp = 1;
                m.x = p.x + 4;
                m.y = p.y;
                m.state = 0;
                m.aiState = 0;
            }
        });
        Game.waitFor("the monster's attack", new Game.Condition() {
            public boolean holds() {
                // Actions from 6 up are the monster's attack, so the blows below meet it
                // mid-swing.
                return m.action >= 6;
            }
        });
        // At most 25 blows, stopping once hp changes; waiting for action 9 or above to start and
        // then end makes each FIRE a fresh swing.
        for (int blows = 0; blows < 25 && m.hp == 1; blows++) {
            Game.key(Game.FIRE);
            Game.waitFor("the blow", new Game.Condition() {
                public boolean holds() {
                    return p.action >= 9;
                }
            });
            Game.waitFor("the blow to end", new Game.Condition() {
                public boolean holds() {
                    return p.action < 9;
                }
            });
        }
        assertTrue("a blow lands", m.hp != 1);
    }

    @Test
    public void theLockPassesOverDeadMonsters() throws Exception {
        Game.newGame();
        Game.paused(new Game.Setup() {
            public void run() throws Exception {
                // Every stone man is killed, not only the first one that Game.actor(23) finds.
                for (int i = 0; i < Game.num("actorCount"); i++) {
                    if (GameCanvas.actors[i].kind == 23) {
                        GameCanvas.actors[i].hp = 1;
                        GameCanvas.hurtEnemy(GameCanvas.actors[i]);
                    }
                }
            }
        });
        Game.waitFor("the stone men to die", new Game.Condition() {
            public boolean holds() throws Exception {
                return !Game.actor(23).alive && Game.num("targetIndex") < 0;
            }
        });
        // 35 is the MIDP code of the # key, which moves the lock.
        Game.key(35);
        Game.waitFor("the lock", new Game.Condition() {
            public boolean holds() throws Exception {
                // keyPound drops back to false once the game thread has handled the press.
                return !((Boolean) Game.get("keyPound"));
            }
        });
        int target = Game.num("targetIndex");
        // A negative index means no lock; a lock landing on a dead stone man fails this.
        assertTrue("locked on " + target, target < 0 || GameCanvas.actors[target].alive);
    }

    @Test
    public void aMonstersBlowHurtsThePlayer() throws Exception {
        Game.newGame();
        final Sprite p = GameCanvas.player;
        final Sprite m = Game.actor(23);
        Game.paused(new Game.Setup() {
            public void run() {
                m.x = p.x + 24;
                m.y = p.y;
                m.state = 0;
                m.aiState = 0;
            }
        });
        final int hp = p.hp;
        Game.waitFor("the stone man's blow", new Game.Condition() {
            public boolean holds() {
                return p.hp < hp;
            }
        });
        // One blow must take exactly 7 hp, written as 9 - 2.
        assertEquals(hp - (9 - 2), p.hp);
    }

    @Test
    public void aSpellAtTheLockedTargetHurtsIt() throws Exception {
        Game.newGame();
        final Sprite p = GameCanvas.player;
        final int[] hp = new int[1];
        Game.key(35);
        Game.waitFor("a locked target", new Game.Condition() {
            public boolean holds() throws Exception {
                // Effect.target treats index 0 as no target, so only an index above 0 is a lock.
                return Game.num("targetIndex") > 0;
            }
        });
        final Sprite target = GameCanvas.actors[Game.num("targetIndex")];
        Game.paused(new Game.Setup() {
            public void run() {
                // 1000 hp keeps the target alive, so any fall below 1000 shows that the spell
                // landed.
                target.hp = target.maxHp = 1000;
                hp[0] = p.mp;
            }
        });
        // 51 is the MIDP code of the 3 key, which casts at the locked target.
        Game.key(51);
        Game.waitFor("the spell to hit", new Game.Condition() {
            public boolean holds() {
                return target.hp < 1000;
            }
        });
        assertTrue("the spell costs mana", p.mp < hp[0]);
    }

    @Test
    public void dropsArePickedUpIntoTheBagOrAsGold() throws Exception {
        Game.newGame();
        final Sprite p = GameCanvas.player;
        final int gold = p.gold;
        Game.paused(new Game.Setup() {
            public void run() throws Exception {
                Effect[] effects = (Effect[]) Game.get("effects");
                // A 10-pixel drop at world (p.x - 6, p.y + 4) spans x from p.x - 6 to p.x + 4,
                // which overlaps the body whichever way the player faces, so checkHit pays it as
                // long as the player is taller than 4 pixels.
                effects[0] = new Effect(p.x - 6, p.y + 4, 0, 28, 1);
                effects[1] = new Effect(p.x - 6, p.y + 4, 0, 0, 1);
                // With effectCount at 2, only these two effects run.
                Game.set("effectCount", 2);
            }
        });
        final byte[] bag = (byte[]) Game.get("inventory");
        Game.waitFor("both drops", new Game.Condition() {
            public boolean holds() {
                // The gold drop must pay 200, and item 28 must land in bag slot 2.
                return p.gold == gold + 200 && bag[2] == 28;
            }
        });
    }
}
