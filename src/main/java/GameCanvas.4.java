import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Canvas that runs its own game thread. gameState picks the tick logic: 1 startup loading, 101
 * splash, 6 play, 9 frame count only.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    private String serverUrl = "http://portal.example/gamecms/go/jpgd";
    private static int hudTick;
    private boolean paused;
    private Image bgImage;
    private static int frameCounter2;
    private static byte randSeed;
    /**
     * Play sub-phase: 1 is set by the player's animation, 2 with a target in score spawns an
     * effect, and then it becomes 3.
     */
    public static byte mode;
    /**
     * Holds the index into actors of the current target, not points.
     */
    public static int score;
    private AnimCursor activeAnim;
    private Image layerImage;
    /**
     * Start time in ms of the attack boost. lastTime plays the same role for the defense boost.
     */
    private long startTime;
    private long lastTime;
    public static boolean hasExp;
    private Image cursorImage;
    public static Quest progress;
    private Image buttonImage;
    public static Image headerImage;
    public static Image expBarImage;
    public static Image slotImage;
    public static Image[] iconImages;
    private byte phase;
    private final byte[] rewardIds = {
        21, 22, 23
    };
    private int speed = 100;
    /**
     * Two potion stocks, picked by isMale.
     */
    private int[] potionCounts;
    private Image[] effectFrames;
    private static boolean isMale;
    private AnimCursor[] effects;
    private Image boxImage;
    private Image bagPanel;
    private Image panelImage;
    private Image[] images;
    /**
     * One entry per skill slot. A slot can be cast only when its entry is true.
     */
    private boolean[] flags;
    private Image[] spriteImages;
    private Image background;
    private Image imgSound;
    private Image logoImage;
    private Image musicOnIcon;
    private Image coinImage;
    private Image confirmIcon;
    private Image cancelIcon2;
    private Image cooldownImage;
    private Image bonusImage;
    private static byte gameState;
    private boolean fireKeyHeld;
    private boolean inBattle;
    private boolean downKeyHeld;
    private boolean downPressed;
    private boolean isDialogOpen;
    private boolean action1KeyHeld;
    private boolean action2KeyHeld;
    private boolean isSoundOn;
    private boolean isBossFight;
    private boolean cancelRequested;
    private boolean isInventoryOpen;
    private boolean isSkillOpen;
    private boolean confirmRequested;
    private boolean isLoaded;
    /**
     * Minimum length of one tick in ms.
     */
    private int frameDelay;
    public static int screenWidth;
    public static int screenHeight;
    private static Image cachedImage;
    static Sprite player;
    private static int actorCount;
    private static int effectCount;
    /**
     * At most 30 actors and 10 effects. Loops use actorCount and effectCount, not the array
     * length.
     */
    static Sprite[] actors = new Sprite[30];
    private static Effect[] effects2 = new Effect[10];
    private int tileWidth;
    private static int expTotal;
    private int frameCounter;
    /**
     * Handshake flag: run waits for it to be non-zero after each repaint and then clears it.
     */
    private int experience;
    private boolean isGameOver;
    /**
     * variables[2].value is compared with each quest's area number before kills count.
     */
    public static MenuSlot[] variables = new MenuSlot[4];
    private int offsetX;
    private int offsetY;
    /**
     * 0 means no slide; 1..4 are the top, bottom, right and left slides.
     */
    private byte cameraState;
    private int animTicks;

    public final void run()
    {
        // The loop runs only while isGameOver is true. Clearing it ends the thread after the
        // current tick.
        while (isGameOver)
        {
            long currentTime = System.currentTimeMillis();
            expTotal++;
            processDialog();
            processPendingKey();
            switch (gameState)
            {
            case 1:
                // Startup work is spread across ticks so each frame is drawn between loads: music
                // on tick 4 and the image on tick 5. The state moves on once animTicks passes 160,
                // which this method does not advance.
                switch (expTotal)
                {
                case 4:
                    loadMusic();
                    break;

                case 5:
                    cachedImage = loadImage("/net.png");
                    break;

                default:
                    if (animTicks > 160)
                    {
                        gameState = 101;
                        // The startup image is dropped and gc is asked for before the next splash
                        // loads, which keeps peak image memory lower.
                        cachedImage = null;
                        animTicks = 0;
                        System.gc();
                    }
                    break;
                }
                break;

            case 6:
                // Plays an animation-driven sequence: states 12..14 at frame 9 set mode 1. State
                // 31 past frame 6 leaves play for gameState 13.
                if ((player.state >= 12) && player.state <= 14 && player.frame == 9)
                {
                    mode = 1;
                }
                else if ((player.state == 31) && (player.frame > 6))
                {
                    // expTotal is reset so that tick-count checks in the next state start from 0.
                    expTotal = 0;
                    gameState = 13;
                }
                else if ((player.state == 10) &&
                (((player.frame > 7) && (player.frame < 18)) || (player.frame > 20)) && !player.busy)
                {
                    player.actionType = (player.facing == 1)
                            ? (byte) 3
                            : (byte) 4;
                    if (canMove(player))
                    {
                        int dir = (player.facing == 1) ? 3 : 4;
                        if (isPastCenter(dir))
                        {
                            if (tryScroll(dir, 2))
                            {
                                player.step(dir);
                            }
                            else
                            {
                                player.move(dir, 0, 0, screenWidth, screenHeight, 2);
                            }
                        }
                        else
                        {
                            player.move(dir, 0, 0, screenWidth, screenHeight, 2);
                        }
                    }
                }
                else if (player.state != 14 || player.frame <= 0 || player.frame >= 6 || player.busy)
                {
                    if (player.state == 16)
                    {
                        if (player.frame == 4)
                        {
                        }
                    }
                    else if (player.state == 20)
                    {
                        onTileEntered(4);
                    }
                }

                // Only one input is handled per tick: this else-if chain sets the priority. fire
                // beats down beats downKeyHeld beats inBattle, and so on, down to clearing
                // player.busy. A held flag lower down waits until those above are false.
                if (fireKeyHeld)
                {
                    if (player.state == 1)
                    {
                        player.setAnim(4);
                    }
                    else
                    {
                        // Directional inputs work in two steps. The first press turns to the new
                        // actionType and starts its animation. A later press in the matching state
                        // moves a tile with onTileEntered; otherwise the flag is cleared.
                        if (player.actionType != 1)
                        {
                            player.actionType = 1;
                            player.setAnim(1);
                        }
                        else
                        {
                            if (player.state == 4)
                            {
                                onTileEntered(1);
                            }
                            else
                            {
                                fireKeyHeld = false;
                            }
                        }
                    }
                }
                else if (downPressed)
                {
                    if (player.facing > 0)
                    {
                        // downPressed always faces negative (-1). downKeyHeld below flips a
                        // negative facing to positive by negation.
                        player.facing = -1;
                    }
                    if (player.state == 2)
                    {
                        player.setAnim(5);
                    }
                    if (player.actionType != 4)
                    {
                        player.actionType = 4;
                        player.setAnim(2);
                    }
                    else
                    {
                        if (player.state == 5)
                        {
                            onTileEntered(4);
                        }
                        else
                        {
                            downPressed = false;
                        }
                    }
                }
                else if (downKeyHeld)
                {
                    if (player.facing < 0)
                    {
                        player.facing = -player.facing;
                    }
                    if (player.state == 2)
                    {
                        player.setAnim(5);
                    }
                    if (player.actionType != 3)
                    {
                        player.actionType = 3;
                        player.setAnim(2);
                    }
                    else
                    {
                        if (player.state == 5)
                        {
                            onTileEntered(3);
                        }
                        else
                        {
                            downKeyHeld = false;
                        }
                    }
                }
                else if (inBattle)
                {
                    if (player.state == 0)
                    {
                        player.setAnim(3);
                    }
                    else
                    {
                        if (player.actionType != 2)
                        {
                            player.actionType = 2;
                            player.setAnim(0);
                        }
                        else
                        {
                            if (player.state == 3)
                            {
                                onTileEntered(2);
                            }
                            else
                            {
                                inBattle = false;
                            }
                        }
                    }
                }
                else if (cancelRequested)
                {
                    cancelRequested = false;
                }
                else if (isBossFight)
                {
                    isBossFight = false;
                    // Skill inputs map to slots: isSoundOn 0, isBossFight 1, isInventoryOpen 2,
                    // isSkillOpen 3, isLoaded 4. A cast needs the slot's flags entry and
                    // player.state below 3. The input flag is cleared whether or not the cast
                    // happens.
                    if (hasSkill(1))
                    {
                        int index = indexOfSkill(1);
                        if (flags[index] && player.state < 3)
                        {
                            castSkill(index);
                        }
                    }
                }
                else if (isInventoryOpen)
                {
                    isInventoryOpen = false;
                    if (hasSkill(2))
                    {
                        int index = indexOfSkill(2);
                        if (flags[index] && player.state < 3)
                        {
                            castSkill(index);
                        }
                    }
                }
                else if (action2KeyHeld)
                {
                    // The second action key starts a special animation only from the standing
                    // state that matches the current actionType. Case 3 falls through to case 4.
                    switch (player.actionType)
                    {
                    case 1:
                        if (player.state == 1)
                        {
                            player.setAnim(10);
                        }
                        break;
                    case 2:
                        if (player.state == 0)
                        {
                            player.setAnim(9);
                        }
                        break;
                    case 3:

                    case 4:
                        if (player.state == 2)
                        {
                            player.setAnim(11);
                        }
                        break;
                    default:
                        break;
                    }
                    action2KeyHeld = false;
                }
                else if (isDialogOpen)
                {
                    isDialogOpen = false;
                    // The potion stock is picked by isMale, slot 0 or 1. A potion is used only
                    // when hp is below maxHp and restores 50. At full health, only the remaining
                    // count is shown.
                    if ((potionCounts[(isMale) ? 0 : 1] > 0))
                    {
                        if (player.hp < player.maxHp)
                        {
                            potionCounts[((isMale) ? 0 : 1)]--;

                            restoreHealth(50);
                            setMessage("还有" + potionCounts[((isMale) ? 0 : 1)] + "瓶魔法药水");
                        }
                        else
                        {
                            setMessage("还有" + potionCounts[((isMale) ? 0 : 1)] + "瓶魔法药水");
                        }

                    }
                    else
                    {
                        setMessage("没有魔法药水");
                    }
                }
                else if (action1KeyHeld)
                {
                    action1KeyHeld = false;
                    int vmNearSeat;
                    // Only a positive result is kept as the target, so 0 or a negative result
                    // leaves score unchanged.
                    if ((vmNearSeat = findNearestEnemy()) > 0)
                    {
                        score = vmNearSeat;
                    }
                }
                else if (isSoundOn)
                {
                    if (hasSkill(0))
                    {
                        int index = indexOfSkill(0);
                        if (flags[index] && player.state < 3)
                        {
                            castSkill(index);
                        }
                    }
                    isSoundOn = false;
                }
                else if (isSkillOpen)
                {
                    if (hasSkill(3))
                    {
                        int index = indexOfSkill(3);
                        if (flags[index] && player.state < 3)
                        {
                            castSkill(index);
                        }
                    }
                    isSkillOpen = false;
                }
                else if (confirmRequested)
                {
                    confirmRequested = false;
                }
                else if (isLoaded)
                {
                    if (hasSkill(4))
                    {
                        int index = indexOfSkill(4);
                        if (flags[index] && player.state < 3)
                        {
                            castSkill(index);
                        }
                    }
                    isLoaded = false;
                }
                else if (player.busy)
                {
                    // When the player is no longer busy, the standing animation for the current
                    // actionType comes back. hurt is cleared only if the player was in states
                    // 6..8.
                    switch (player.actionType)
                    {
                    case 1:
                        player.setAnim(1);
                        break;
                    case 2:
                        player.setAnim(0);
                        break;
                    case 3:

                    case 4:
                        player.setAnim(2);
                        break;
                    default:
                        break;
                    }
                    player.busy = false;
                    if (player.state >= 6 && player.state <= 8)
                    {
                        player.hurt = false;
                    }
                }

                // Fires once per targeting: mode goes from 2 to 3 right after the effect spawns.
                // hasExp picks effect -1 or -2.
                if (mode == 2 && score > 0)
                {
                    spawnEffect((hasExp) ? -1 : -2, player);
                    mode = 3;
                }

                // The effect scan sits inside the actor loop. Each live effect is tested
                // actorCount times per tick: checkHit(player) every time when ownerType >= 0. When
                // ownerType < 0, it is tested only against actors[score], and never against index
                // 0.
                for (int i = 0; i < actorCount; i++)
                {
                    for (int j = 0; j < effectCount; j++)
                    {
                        if (effects2[j] != null)
                        {
                            if (effects2[j].ownerType >= 0)
                            {
                                effects2[j].checkHit(player);
                            }
                            else
                            {
                                // Because i must be above 0, a score of 0 never makes an actor a
                                // target.
                                if (i > 0)
                                {
                                    if (i == score)
                                    {
                                        effects2[j].checkHit(actors[i]);
                                    }
                                }
                            }
                        }
                    }
                    handleCollisions(actors[i]);
                    // Actors with idle false count ticks. Once past 500 ticks, and only while off
                    // screen, they are put back with idle true, in state 0 and not busy. Kinds 25
                    // and 27 never come back this way.
                    if (!actors[i].idle)
                    {
                        if ((actors[i].kind != 25) && (actors[i].kind != 27))
                        {
                            actors[i].idleTicks++;
                            if ((actors[i].idleTicks > 500) && (!isVisible(actors[i])))
                            {
                                actors[i].idle = true;
                                actors[i].busy = false;
                                actors[i].state = 0;
                                // idleTicks restarts at 1, not 0, after an actor is put back.
                                actors[i].idleTicks = 1;
                            }
                        }
                    }
                    else
                    {
                        switch (actors[i].kind)
                        {
                        default:
                            break;

                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                            if (actors[i].busy)
                            {
                                if ((actors[i].state >= 6) && (actors[i].state <= 8))
                                {
                                    handleEnemyAction(actors[i]);
                                    if (player.hurt)
                                    {
                                        // If the enemy's action hurt the player, the enemy's
                                        // action is reset to -1.
                                        setAction(actors[i], -1);
                                    }
                                }
                                else if ((actors[i].state >= 9) && actors[i].state <= 11)
                                {
                                    // When an enemy in states 9..11 is hit and nextRandom(4)
                                    // returns 1, it is pushed back against the player's action
                                    // direction. Action types 1<->2 and 3<->4 are swapped, and it
                                    // is 0 for any other type. Otherwise it acts normally.
                                    if (nextRandom(4) == 1)
                                    {
                                        int dir = 0;
                                        switch (player.actionType)
                                        {
                                        case 1:
                                            dir = 2;
                                            break;

                                        case 2:
                                            dir = 1;
                                            break;

                                        case 3:
                                            dir = 4;
                                            break;

                                        case 4:
                                            dir = 3;
                                            break;

                                        default:
                                            break;
                                        }
                                        actors[i].knockBack(dir);
                                        handleKnockback(actors[i]);
                                    }
                                    else
                                    {
                                        handleEnemyAction(actors[i]);
                                    }
                                }
                                else if ((actors[i].state >= 12) && (actors[i].state <= 14))
                                {
                                    // A defeated actor (state 12..14) gets idle false, so from the
                                    // next tick it goes through the return timer above. Its mana
                                    // is refilled now, so it comes back full.
                                    actors[i].idle = false;
                                    actors[i].mana = actors[i].maxMana;
                                    // quest kill and collection progress
                                    if (progress.stage > 0 && variables[2].value == 0 && actors[i].kind == 23
                                            && progress.questId == 1
                                            && progress.secondaryItems[0] < progress.requiredItemIds[0])
                                    {
                                        // At most one quest branch can count per defeat: the first
                                        // whose questId, stage, variables[2].value, actor kind and
                                        // (for some) random roll all match. The check against
                                        // requiredItemIds[0] stops the count from going past the
                                        // target.
                                        setMessage("击败任务怪物石头人");
                                        progress.secondaryItems[0]++;
                                        // On reaching the target, stage jumps to difficulty and
                                        // active is set. One messageSeen flag is set, and for some
                                        // quests a message slot is replaced with messages[9].
                                        // Which slot is used differs per quest.
                                        if (progress.secondaryItems[0] >= progress.requiredItemIds[0])
                                        {
                                            progress.stage = progress.difficulty;
                                            progress.messages[1] = progress.messages[9];
                                            progress.active = true;
                                            progress.messageSeen[1] = true;
                                        }
                                    }
                                    else if (progress.questId == 3 && progress.stage > 1 && variables[2].value == 2
                                            && actors[i].kind == 22
                                            && progress.secondaryItems[0] < progress.requiredItemIds[0])
                                    {
                                        setMessage("击败任务怪物怨灵");
                                        progress.secondaryItems[0]++;
                                        if (progress.secondaryItems[0] >= progress.requiredItemIds[0])
                                        {
                                            progress.stage = progress.difficulty;
                                            progress.messages[2] = progress.messages[9];
                                            progress.active = true;
                                            progress.messageSeen[2] = true;
                                        }
                                    }
                                    else if (progress.questId == 4 && progress.stage > 1 && variables[2].value == 3
                                            && actors[i].kind == 22 && nextRandom(10) % 3 == 0
                                            && progress.secondaryItems[0] < progress.requiredItemIds[0])
                                    {
                                        // A drop-style quest: it counts only when nextRandom(10) %
                                        // 3 == 0, so not every kill advances it.
                                        setMessage("获得宝石碎片");
                                        progress.secondaryItems[0]++;
                                        if (progress.secondaryItems[0] >= progress.requiredItemIds[0])
                                        {
                                            progress.stage = progress.difficulty;
                                            progress.messages[5] = progress.messages[9];
                                            progress.active = true;
                                            progress.messageSeen[5] = true;
                                        }
                                    }
                                    else if (progress.questId == 5 && progress.stage > 1 && variables[2].value == 4
                                            && actors[i].kind == 23 && nextRandom(10) % 3 == 0
                                            && progress.secondaryItems[0] < progress.requiredItemIds[0])
                                    {
                                        setMessage("获得冶炼材料");
                                        progress.secondaryItems[0]++;
                                        if (progress.secondaryItems[0] >= progress.requiredItemIds[0])
                                        {
                                            progress.stage = progress.difficulty;
                                            progress.active = true;
                                            progress.messageSeen[3] = true;
                                        }
                                    }
                                    else if (progress.questId == 6 && progress.stage > 0 && variables[2].value == 5
                                            && actors[i].kind == 24 && nextRandom(10) % 3 == 0
                                            && progress.secondaryItems[0] < progress.requiredItemIds[0])
                                    {
                                        setMessage("获得绿神水");
                                        progress.secondaryItems[0]++;
                                        if (progress.secondaryItems[0] >= progress.requiredItemIds[0])
                                        {
                                            progress.stage = progress.difficulty;
                                            progress.active = true;
                                            progress.messageSeen[1] = true;
                                        }
                                    }
                                    else if (progress.questId == 7 && progress.stage > 0 && variables[2].value == 6
                                            && actors[i].kind == 25
                                            && progress.secondaryItems[0] < progress.requiredItemIds[0])
                                    {
                                        setMessage("摧毁结界");
                                        progress.secondaryItems[0]++;
                                        if (progress.secondaryItems[0] >= progress.requiredItemIds[0])
                                        {
                                            progress.stage = progress.difficulty;
                                            progress.active = true;
                                            progress.messages[1] = progress.messages[9];
                                            progress.messageSeen[1] = true;
                                        }
                                    }
                                    else if (progress.questId == 8 && progress.stage > 0 && variables[2].value == 7
                                            && actors[i].kind == 23 && nextRandom(10) % 3 == 0
                                            && progress.secondaryItems[0] < progress.requiredItemIds[0])
                                    {
                                        setMessage("获得紫神水");
                                        progress.secondaryItems[0]++;
                                        if (progress.secondaryItems[0] >= progress.requiredItemIds[0])
                                        {
                                            progress.stage = progress.difficulty;
                                            progress.active = true;
                                            progress.messages[1] = progress.messages[9];
                                            progress.messageSeen[7] = true;
                                        }
                                    }
                                    else if (progress.questId == 9 && progress.stage > 1 && variables[2].value == 8
                                            && actors[i].kind == 23 && nextRandom(10) == 5
                                            && progress.secondaryItems[0] < progress.requiredItemIds[0])
                                    {
                                        // This quest needs nextRandom(10) to return exactly 5, a
                                        // narrower roll than the % 3 checks of the others.
                                        setMessage("获得神圣冰块");
                                        progress.secondaryItems[0]++;
                                        if (progress.secondaryItems[0] >= progress.requiredItemIds[0])
                                        {
                                            progress.stage = progress.difficulty;
                                            progress.active = true;
                                            progress.messages[1] = progress.messages[9];
                                            progress.messageSeen[4] = true;
                                        }
                                    }
                                    else if (progress.questId == 10 && progress.stage > 0
                                            && (variables[2].value == 9 || variables[2].value == 10)
                                            && actors[i].kind == 26 && nextRandom(10) % 3 == 0
                                            && progress.secondaryItems[0] < progress.requiredItemIds[0])
                                    {
                                        setMessage("扑灭毁灭之火");
                                        progress.secondaryItems[0]++;
                                        if (progress.secondaryItems[0] >= progress.requiredItemIds[0])
                                        {
                                            progress.stage = progress.difficulty;
                                            progress.active = true;
                                            progress.messageSeen[4] = true;
                                        }
                                    }
                                    else if (progress.questId == 11 && progress.stage > 1 && variables[2].value == 11
                                            && actors[i].kind == 25
                                            && progress.secondaryItems[0] < progress.requiredItemIds[0])
                                    {
                                        setMessage("摧毁机关");
                                        progress.secondaryItems[0]++;
                                        if (progress.secondaryItems[0] >= progress.requiredItemIds[0])
                                        {
                                            progress.stage = progress.difficulty;
                                            progress.active = true;
                                            progress.messageSeen[4] = true;
                                        }
                                    }

                                    // After the quest check, a defeated actor with effectId >= 0
                                    // spawns that effect when nextRandom(4) returns 0.
                                    if (actors[i].effectId >= 0 && nextRandom(4) == 0)
                                    {
                                        spawnEffect(actors[i].effectId, actors[i]);
                                    }
                                }
                                // Clearing busy makes each busy actor's state get handled only
                                // once per busy phase.
                                actors[i].busy = false;
                            }
                            break;

                        // Kind 27 turns its attack states into effects. State 8 picks 101 or 103
                        // by facing, state 6 uses 102 and state 7 uses 104. It then switches to a
                        // follow-up animation, so the effect is not spawned again on the next
                        // tick.
                        case 27:
                            if (actors[i].busy)
                            {
                                actors[i].busy = true;
                                if (actors[i].state == 8)
                                {
                                    spawnEffect(actors[i].facing == 1 ? 101 : 103, actors[i]);
                                    actors[i].setAnim(5);
                                }
                                else if (actors[i].state == 6)
                                {
                                    spawnEffect(102, actors[i]);
                                    actors[i].setAnim(3);
                                }
                                else if (actors[i].state == 7)
                                {
                                    spawnEffect(104, actors[i]);
                                    actors[i].setAnim(4);
                                }
                                else if (actors[i].state == 13)
                                {
                                    actors[i].idle = false;
                                    // This quest checks only questId and the count, not the stage
                                    // or variables[2].value.
                                    if (progress.questId == 12
                                            && progress.secondaryItems[0] < progress.requiredItemIds[0])
                                    {
                                        setMessage("击败化身恶龙");
                                        progress.secondaryItems[0]++;
                                        if (progress.secondaryItems[0] >= progress.requiredItemIds[0])
                                        {
                                            progress.stage = progress.difficulty;
                                            progress.active = true;
                                            progress.messageSeen[4] = true;
                                        }
                                    }
                                    if (actors[i].effectId >= 0 && nextRandom(4) == 0)
                                    {
                                        spawnEffect(actors[i].effectId, actors[i]);
                                    }
                                }
                            }
                            // hit box size per animation
                            switch (actors[i].state)
                            {
                            // For kind 27, the hit box is set again every tick from the current
                            // state. States above 8 keep the last size set.
                            case 0:
                                actors[i].width = 48;
                                actors[i].height = 60;
                                break;

                            case 1:
                                actors[i].width = 48;
                                actors[i].height = 80;
                                break;

                            case 2:
                                actors[i].height = 48;
                                if (actors[i].facing == 1)
                                {
                                    actors[i].width = 48;
                                }
                                else
                                {
                                    actors[i].width = 48;
                                }
                                break;

                            case 3:
                            case 6:
                                actors[i].width = 48;
                                actors[i].height = 80;
                                break;

                            case 4:
                            case 7:
                                actors[i].width = 48;
                                actors[i].height = 80;
                                break;

                            case 5:
                            case 8:
                                actors[i].height = 30;
                                if (actors[i].facing == 1)
                                {
                                    actors[i].width = 60;
                                }
                                else
                                {
                                    actors[i].width = 60;
                                }
                                break;

                            default:
                                break;
                            }
                            break;
                        }
                    }
                    // Enemies (kind > 20) get updateEnemy only on even ticks, so they move at half
                    // the tick rate.
                    if (actors[i].kind > 20)
                    {
                        if (expTotal % 2 == 0)
                        {
                            updateEnemy(actors[i]);
                        }
                    }
                }

                // A finished effect is freed the tick after it finishes and is not updated on that
                // tick. effectCount is not lowered, so later loops skip null slots.
                for (int i = 0; i < effectCount; i++)
                {
                    if (effects2[i] != null)
                    {
                        if (effects2[i].finished)
                        {
                            effects2[i] = null;
                        }
                        else
                        {
                            effects2[i].update();
                        }
                    }
                }

                // one-minute attack boost
                if (player.attackBoost == 1 && currentTime - startTime > 60000L)
                {
                    // The attack boost ends 60 s after startTime and takes back 3 atkBonus. Keep
                    // this amount in step with what the boost added.
                    player.attackBoost = 0;
                    startTime = 0L;
                    player.atkBonus -= 3;
                }

                // one-minute defense boost
                if (player.defenseBoost == 1 && currentTime - lastTime > 60000L)
                {
                    // The defense boost works the same way, timed from lastTime, and takes back 5
                    // defBonus.
                    player.defenseBoost = 0;
                    lastTime = 0L;
                    player.defBonus -= 5;
                }

                // && binds tighter than ||, so this reads as (area 1 AND every 5th tick AND the
                // player's tile is in columns 7..9, rows 22..24) OR every 31st tick anywhere. Add
                // brackets if you change it. At expTotal 155 both halves hold, but the body still
                // runs only once. Because of short-circuiting, the tileWidth divisions run only on
                // area-1 ticks that are multiples of 5.
                if (variables[2].value == 1 && expTotal % 5 == 0
                        && player.tileX / tileWidth >= 7 && player.tileX / tileWidth <= 9
                        && player.tileY / tileWidth >= 22 && player.tileY / tileWidth <= 24
                        || expTotal % 31 == 0)
                {
                    // Mana goes up by phase each time this fires and is then clamped. With phase 2
                    // and maxMana 100, mana 99 becomes 101 and then 100. Health always gets 1
                    // point here.
                    player.mana += 1 * phase;
                    if (player.mana >= player.maxMana)
                    {
                        player.mana = player.maxMana;
                    }
                    restoreHealth(1);
                }
                // A camera slide starts only when cameraState is 0, so only one slide runs at a
                // time. The top edge is checked first, then bottom, right and left, using margins
                // of 36/37 and 70.
                if (player.screenY() <= 36 && cameraState == 0)
                {
                    cameraState = 1;
                }
                else if (player.screenY() > screenHeight - player.height - 37 && cameraState == 0)
                {
                    cameraState = 2;
                }
                else if (player.screenX > screenWidth - 70 && cameraState == 0)
                {
                    cameraState = 3;
                }
                else if (player.screenX < 70 && cameraState == 0)
                {
                    cameraState = 4;
                }
                // Each slide moves one unit per tick until it reaches its limit, then goes back to
                // 0. As the code stands, top and bottom drive offsetX (between -38 and 0) and
                // right and left drive offsetY (between 0 and 23). A full top slide from 0 takes
                // 38 ticks, plus one more to reset.
                if (cameraState == 1)
                {
                    if (offsetX > -38)
                    {
                        offsetX--;
                    }
                    else
                    {
                        cameraState = 0;
                    }
                }
                else if (cameraState == 2)
                {
                    if (offsetX < 0)
                    {
                        offsetX++;
                    }
                    else
                    {
                        cameraState = 0;
                    }
                }
                else if (cameraState == 3)
                {
                    if (offsetY < 23)
                    {
                        offsetY++;
                    }
                    else
                    {
                        cameraState = 0;
                    }
                }
                else if (cameraState == 4)
                {
                    if (offsetY > 0)
                    {
                        offsetY--;
                    }
                    else
                    {
                        cameraState = 0;
                    }
                }
                // frameCounter2 counts down once per play tick and stops at 0.
                if (frameCounter2 > 0)
                {
                    frameCounter2--;
                }
                break;

            case 9:
                frameCounter++;
                break;

            case 101:
                // The first tick in state 101 loads the splash. After animTicks passes 140, it is
                // freed and the menu icons load only if not already loaded, so coming back here
                // doesn't load them twice.
                if (cachedImage == null)
                {
                    cachedImage = loadImage("/sp.png");
                }
                else
                {
                    if (animTicks > 140)
                    {
                        cachedImage = null;
                        System.gc();

                        if (musicOnIcon == null)
                        {
                            musicOnIcon = loadImage("/music_1.png");
                        }
                        if (coinImage == null)
                        {
                            coinImage = loadImage("/music_2.png");
                        }
                        if (confirmIcon == null)
                        {
                            confirmIcon = loadImage("/yes.png");
                        }
                        if (cancelIcon2 == null)
                        {
                            cancelIcon2 = loadImage("/no.png");
                        }
                        gameState = 102;
                    }
                }
                break;

            default:
                break;
            }
            repaint(0, 0, screenWidth, screenHeight);
            serviceRepaints();
            // Per-tick handshake: after the repaint, the loop spins until experience is non-zero
            // and then clears it. So each tick needs its own signal. If nothing ever sets
            // experience, the thread stays here.
            while (experience == 0)
            {
                Thread.yield();
            }
            experience = 0;
            // Pacing: each tick takes at least frameDelay ms, counted from currentTime at the top
            // of the loop. A tick that runs longer than that starts the next one at once, with no
            // catch-up.
            while (System.currentTimeMillis() - currentTime < frameDelay)
            {
                Thread.yield();
            }
        }
        // Teardown runs after the loop, in this order: level data, then music, then the app quits.
        clearLevel(true);
        stopMusic();
        ARPGMIDlet.quitApp();
    }

}
