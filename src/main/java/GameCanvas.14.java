import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private String portalUrl = "http://portal.example/gamecms/go/jpgd";
    private static int tickCount;
    private boolean running;
    public static int curmap;
    public static GameProgress progress;
    private byte subState;
    private final byte[] specialKinds = {21, 22, 23};
    private int speed = 100;
    private AnimCursor[] animCursors;
    private Image[] images;
    private boolean[] imageFlags;
    private Image[] extraImages;
    private static byte gameStage;
    private int lineHeight;
    public static int width;
    public static int height;
    private Random random;
    static Sprite player;
    private static int sprite_max_count;
    private static int effectCount;
    static Sprite[] sprites = new Sprite[30];
    private static Effect[] effects2 = new Effect[10];
    static int cameraX;
    static int cameraY;
    private byte[] attackBuf;
    private static byte[] inventory;
    private static byte[] bagLevels;
    private static byte[] bagUpgrades;
    private byte[] effectBuffer;
    private int drawOffset;
    public static MenuSlot[] menuSlots = new MenuSlot[4];
    private int stripeCount;
    private int index;
    private int frame;

private int findFarthestEnemy() {
    int[] enemys=new int[sprite_max_count];
    int nums = 0;
    int big = 0;
    int result = 0;
    for (int SID = 1; SID < sprite_max_count; SID++) {      //找到视野内的敌人
        if ((sprites[SID].kind > 20) && (sprites[SID].kind != 25)&& (sprites[SID].kind != 27)
                && (sprites[SID].active) && isVisible(sprites[SID])) {
            // An index equal to curmap is never a candidate.
            if (SID == curmap) {
                continue;
            }
            // Entries are stored by sprite index, so a 0 marks an empty slot. Slot 0 is never
            // filled because the scan starts at 1.
            enemys[SID]=SID;
            nums++;
        }
    }
    if (nums == 0) {
        return -1;
    }

    // pick the candidate with the largest squared distance to the player
    for (int way = 0; way < enemys.length; way++) {
        // The value is the squared distance, which avoids a square root. Large screen offsets can
        // overflow int.
        if (enemys[way] > 0) {
            int far = ((player.screenX() -
                    sprites[enemys[way]].screenX()) * (player.screenX() -
                    sprites[enemys[way]].screenX()) + (player.screenY() -
                    sprites[enemys[way]].screenY()) * (player.screenY() -
                    sprites[enemys[way]].screenY()));
            // The comparison is strict, so ties keep the earlier index. If every candidate has
            // distance 0, the method returns 0. For example, the player at (10,10) and an enemy at
            // (13,14) give 9 + 16 = 25.
            if (far > big) {
                big = far;
                result = enemys[way];
            }
        }
    }
    return result;
}

    // Draws the image in 6-pixel stripes whose visible height follows the frame counter
    private void drawAnimatedImage(Graphics g, Image img) {
        frame++;
        // Leftover rows below the last whole 6-pixel stripe are never drawn. For example, height
        // 100 gives 16 stripes covering 96 rows.
        stripeCount = img.getHeight() / 6;
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        for (int up = 0; up < stripeCount; up++) {
            g.setClip((width - img.getWidth()) >> 1,
                    ((height - img.getHeight()) >> 1) + (up * 6), width, index);
            g.drawImage(img, (width - img.getWidth()) >> 1,
                    (height - img.getHeight()) >> 1, 0);
        }
        // The clip is reset so that later drawing is not limited to the last stripe.
        g.setClip(0, 0, width, height);
        // index is the visible height of each 6-pixel stripe, set after drawing, so each frame
        // uses the previous frame's value. It rises from 1 at frames 11-20 to 6, the full stripe,
        // at frames 41-90, then falls to 0 past frame 140. Frames up to 10 leave it unchanged.
        if (frame > 10 * 14) {
            index = 0;
        } else if (frame > 10 * 13) {
            index = 1;
        } else if (frame > 10 * 12) {
            index = 2;
        } else if (frame > 10 * 11) {
            index = 3;

        } else if (frame > 10 * 10) {
            index = 4;
        } else if (frame > 10 * 9) {
            index = 5;
        } else if (frame > 10 * 6) {
            index = 6;
        } else if (frame > 10 * 5) {
            index = 6;
        } else if (frame > 10 * 4) {
            index = 6;
        } else if (frame > 10 * 3) {
            index = 3;
        } else if (frame > 10 * 2) {
            index = 2;
        } else if (frame > 10) {
            index = 1;
        }

    }
    public static int readInt(byte[] buf) {
        // The first byte needs no mask because its sign-extension bits are shifted out. The result
        // is big-endian, so {0, 0, 1, 2} gives 258. Fewer than 4 bytes throws
        // ArrayIndexOutOfBoundsException.
        return buf[0] << 24 | (buf[1] & 0xFF) << 16 | (buf[2] & 0xFF) << 8 | (buf[3] & 0xFF);
    }
    private void drawScrollingText(Graphics g, String[] text,
                                   int textcolor, int framecolor,
                                   int clipWidth, int clipHeight) {
        int old = g.getColor();

        g.setColor(0xD8D8D8);
        // Text is drawn only in stages 3 and 44. The clip set here stays in effect after return.
        if (gameStage == 3 || gameStage == 44) {

            g.setClip(0, 0, clipWidth, clipHeight);
            // Once the block's bottom rises above y = 30, it restarts at three quarters of the
            // screen. With height 320 that is 240.
            if (drawOffset + lineHeight * text.length < 30) {
                drawOffset = (height / 4) * 3;
            }
            // At height - 40 or lower, the offset jumps so that only the last 40 pixels of the
            // block sit above the top.
            if (drawOffset >= height - 40) {
                drawOffset = -(text.length * lineHeight) + 40;
            }
            for (int loop = 0; loop < text.length; loop++) {
                g.drawString(text[loop], width >> 1,
                             0 + drawOffset + loop * lineHeight,
                             Graphics.HCENTER | Graphics.TOP);
            }
        }
        g.setColor(old);
    }
    private static boolean rectsOverlap(int ux, int uy, int uw, int uh, int vx, int vy, int vw, int vh) {
        // The comparisons are strict, so rectangles that only touch edges do not overlap.
        // (0,0,10,10) and (10,0,5,5) give false.
        if ((ux < vx + vw) && (ux + uw > vx) && (uy + uh > vy)
                && (uy < vy + vh)) {
            return true;
        } else {
            return false;
        }
    }
    private void handleCollisions(Sprite sprite) {
        switch (sprite.kind) {
            case 0:
                // hit box of the player's attack, by facing direction
                switch (player.direction) {
                    case 1:
                        // When mirror is -1, the box extends left of anchorX by the player's
                        // width.
                        player.hitX = player.anchorX - ((player.mirror == -1)?player.width:0);
                        player.hitY = cameraY + player.posY + player.height - 44;
                        player.hitWidth = player.width;
                        player.hitHeight = 30;
                        break;
                    case 2:
                        player.hitX = player.anchorX -((player.mirror == -1)?player.width:0);
                        player.hitY = cameraY + player.posY + player.height - 16;
                        player.hitWidth = player.width;
                        player.hitHeight = 20;
                        break;
                    case 3:
                        player.hitX = player.anchorX - 19;
                        player.hitY = cameraY + player.posY;
                        player.hitWidth = 22;
                        player.hitHeight = 28;
                        break;
                    case 4:
                        player.hitX = player.anchorX - 8;
                        player.hitY = cameraY + player.posY;
                        player.hitWidth = 20;
                        player.hitHeight = 28;
                        break;
                    default:
                        break;
                }
                for (int SID = 1; SID < sprite_max_count; SID++) {
                    if ((sprites[SID].kind > 20) && isVisible(sprite)) {
                        if ((sprites[SID].hp > 0) && (sprites[SID].active)) {
                            // The player hits only while in states 9-11, and only targets in
                            // states below 6.
                            if ((sprites[SID].state < 6) &&
                                    (player.state >= 9) &&
                                    (player.state <= 11)) {
                                if((sprites[SID].kind!=25) && (sprites[SID].kind!=27) &&
                                    rectsOverlap(player.hitX, player.hitY,
                                                 player.hitWidth, player.hitHeight,
                                                 sprites[SID].screenX(),
                                                 sprites[SID].screenY(),
                                                 sprites[SID].width,
                                                 sprites[SID].height)&&
                                        ((player.direction==3 && (player.anchorX+player.width)>=sprites[SID].anchorX)||
                                        (player.direction==4 && (player.anchorX-player.width)<=sprites[SID].anchorX)||
                                        (player.direction==1 && (player.posY+player.height)>=(
                                        sprites[SID].posY+sprites[SID].height))||
                                        (player.direction==2 && (player.posY+player.height)<=(
                                        sprites[SID].posY+sprites[SID].height)))
                                    ) { //main hit sprite
                                        grantExperience(sprites[SID]);
                                } else if ((sprites[SID].kind==25) && ((progress.stage
                                        == 11 && progress.finalBattle == 2) ||
                                        (progress.stage == 7 &&
                                         progress.finalBattle == 1)) &&
                                           (sprites[SID].hurtTimer<=0)&&rectsOverlap(player.hitX, player.hitY,
                                                 player.hitWidth, player.hitHeight,
                                                 sprites[SID].posX+cameraX,
                                                 sprites[SID].posY+cameraY,
                                                 sprites[SID].width,
                                                 sprites[SID].height)&&
                                        ((player.direction==3 && (player.anchorX+player.width)>=sprites[SID].anchorX)||
                                        (player.direction==4 && (player.anchorX-player.width)<=sprites[SID].anchorX)||
                                        (player.direction==1 && (player.posY+player.height)>=(
                                        sprites[SID].posY+sprites[SID].height))||
                                        (player.direction==2 && (player.posY+player.height)<=(
                                        sprites[SID].posY+sprites[SID].height)))
                                       ) {
                                    // After a hit, hurtTimer blocks further hits from this attack
                                    // path for 20 ticks.
                                    sprites[SID].damage = player.attack - sprites[SID].defense;
                                    sprites[SID].hp -= sprites[SID].damage;
                                    sprites[SID].hurtTimer = 20;
                                    if (sprites[SID].hp <= 0) {
                                        sprites[SID].state = 13;
                                        sprites[SID].dead = true;
                                    }
                                }else if((sprites[SID].kind==27) && (sprites[SID].hurtTimer<=0)&&
                                        rectsOverlap(player.hitX, player.hitY, player.hitWidth, player.hitHeight,
                                        sprites[SID].posX+cameraX+((sprites[SID].mirror==1)?0:-sprites[SID].width),
                                        sprites[SID].posY+cameraY-sprites[SID].height+37+((sprites[SID].frameIndex>3 && sprites[SID].frameIndex<7)?75:0),
                                        sprites[SID].width,
                                        sprites[SID].height)
                                        ) {
                                    sprites[SID].damage = player.attack - sprites[SID].defense;
                                    sprites[SID].hp -= sprites[SID].damage;
                                    sprites[SID].hurtTimer = 20;
                                    if (sprites[SID].hp <= 0) {
                                        sprites[SID].state = 13;
                                        sprites[SID].dead = true;
                                    }
                                }
                            }

                        }

                    }

                }
                break;

            case 22:
            case 23:
            case 24:
            case 26:
                // Enemies of these kinds deal damage only in states 6-8 after more than 3 ticks in
                // that state.
                if (sprite.state >= 6 &&
                    sprite.state <= 8 && sprite.stateTime > 3
                    && isVisible(sprite)) {
                     if ((rectsOverlap(sprite.attackX(), sprite.attackY(),
                                            sprite.attackWidth(), sprite.attackHeight(), player.screenX(),
                                                 player.screenY(), player.width,player.height)
                                            &&
                                            ((sprite.direction==4 && (sprite.anchorX-sprite.width)<=player.anchorX && Math.abs(sprite.posY+sprite.height-player.posY-player.height)<10)||
                                            (sprite.direction==3 && (sprite.anchorX+sprite.width)>=player.anchorX && Math.abs(sprite.posY+sprite.height-player.posY-player.height)<10)||
                                            (sprite.direction==1 &&
                                            (sprite.posY+sprite.height)>=(
                                            player.posY+player.height))||
                                            (sprite.direction==2 &&
                                            (sprite.posY+sprite.height)<=(
                                            player.posY+player.height)))


                            ) && player.hurtTimer <= 0) {
                        stepHero(sprite);
                    }
                }
                break;

            default:
                break;
        }
    }
    private static void addEffect(Effect ea) {
        boolean is = false;
        // The first null slot below effectCount is reused before the list grows. With 10 slots and
        // none free, the next append throws ArrayIndexOutOfBoundsException.
        for (int flick = 0; flick < effectCount; flick++) {
            if (effects2[flick] == null) {
                effects2[flick] = ea;
                is = true;
                break;
            }
        }
        if (is == false) {
            effects2[effectCount] = ea;
            effectCount++;
        }
    }
    private void spawnEffect(int spellID, Sprite sprite) {
        int dy;
        // Levels 2, 3, 8-11, 13-17 and 22-45 place the effect 35 pixels below posY. All other
        // levels place it at posY.
        switch (menuSlots[2].level) {
            case 2:
            case 3:
                dy = sprite.posY + 35;
                break;
            case 6:
            case 7:
                dy = sprite.posY;
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
                dy = sprite.posY + 35;
                break;
            default:
                dy = sprite.posY;
                break;
        }
        if (spellID >= 0) {
            if (spellID < 100) {
                Effect e = new Effect(sprite.posX, dy, 0,
                                      spellID, sprite.owner);
                addEffect(e);
            } else {
                // Spell IDs 101-104 are offset around the sprite. 100 and anything above 104 spawn
                // nothing.
                if (spellID == 101) {
                    Effect e = new Effect(sprite.posX + 80, dy,
                                          0, spellID,
                                          sprite.owner);
                    addEffect(e);
                }
                if (spellID == 102) {
                    Effect e = new Effect(sprite.posX - 40, dy + 90,
                                          0, spellID,
                                          sprite.owner);
                    addEffect(e);
                }
                if (spellID == 103) {
                    Effect e = new Effect(sprite.posX - 80, dy,
                                          0, spellID,
                                          sprite.owner);
                    addEffect(e);
                }
                if (spellID == 104) {
                    Effect e = new Effect(sprite.posX - 40, dy - 80,
                                          0, spellID,
                                          sprite.owner);
                    addEffect(e);
                }
            }
        } else {
            int dx;
            switch (player.direction) {
                case 1:
                    //向上
                case 2:
                    // 向下
                case 3:
                    // 向左
                case 4:
                    //向右
                    if (player.posX <= sprites[curmap].posX) {
                        dx = player.screenX() - cameraX + 6;
                        dy = player.posY + 24;
                    } else {
                        dx = player.screenX() + player.width - cameraX - 6;
                        dy = player.posY + 24;
                    }
                    break;
               default:
                    dx = 0;
                    dy = 0;
                    break;
            }
            // Only -1 and -2 spawn an effect. Other negative IDs do nothing.
            if (spellID == -1) {
                Effect e = new Effect(dx, dy, 0, spellID,
                                      sprite.owner);
                addEffect(e);
            } else if (spellID == -2) {
                Effect e = new Effect(dx, dy, 0, spellID,
                                      sprite.owner);
                addEffect(e);
            }
        }
    }
       public static void addItem(byte itemID) {
        if (itemID == 0) {
            // Item 0 is gold scaled by menuSlots[2].level, so level 2 gives (2 + 1) * 200 = 600.
            int money = ((menuSlots[2].level + 1) * 200);
            setMessage("获得金币"+money);
            player.gold += money;
        } else {
            for (int slot = 0; slot < inventory.length; slot++) {
                // A 0 byte marks an empty slot. The new item starts with level and upgrade reset
                // to 0.
                if (inventory[slot] == 0) {
                    inventory[slot] = itemID;
                    bagLevels[slot] = 0;
                    bagUpgrades[slot] = 0;
                    // Item IDs start at 1 and map to itemNames[itemID - 1].
                    setMessage("获得"+itemNames[itemID-1]);
                    return;
                }
            }
            setMessage("背包已满");
        }
    }

    private void loadInventory(int type) {
        // This copies attackBuf.length bytes starting at offset type, so type + attackBuf.length
        // must not exceed inventory.length.
        for (int thing = 0; thing < attackBuf.length; thing++) {
            attackBuf[thing] = inventory[type + thing];
        }
    }

    private void loadSavedInventory(int type) {
        // This needs the same bound as loadInventory, checked against effectBuffer.length.
        for (int thing = 0; thing < attackBuf.length; thing++) {
            attackBuf[thing] = effectBuffer[type + thing];
        }
    }
    private int nextRandom(int range) {
        int result;
        if (range > 0) {
            // The unsigned shift clears the sign bit, so a positive range gives 0 to range-1.
            result = (random.nextInt() >>> 1) % range;
        } else {
            // A negative range gives values from range+1 to -range-1, so -5 yields -4 to 4. A
            // range of 0 throws ArithmeticException.
            result = random.nextInt() % -range;
        }
        return result;
    }
}
