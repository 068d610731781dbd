import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private String moreGamesUrl = "http://portal.example/gamecms/go/jpgd";

    private boolean paused;

    public static byte mode;

    public static int score;

    private long startTime;
    private long lastTime;

    public static boolean soundOn;

    private Image buttonImage;

    public static QuestStage progress;

    private Image headerImage;

    public static Image iconImage;

    public static Image[] faceImages;
    public static Image[] buttonImages;

    private Image arrowImage4;


    private Image[] images;

    private boolean[] flags;


    private byte[] equipSlots;


    private byte[] jobOrderB;


    private Image bagPanel;


    private Image cooldownImage;

    private String itemNoChangeText;
    private String itemAttrUpText;
    private String itemFullText;

    private byte pendingState;

    private static byte gameState;
    private boolean fireKeyHeld;
    private boolean inBattle;
    private boolean downKeyHeld;
    private boolean downPressed;
    private boolean isDialogOpen;
    private boolean action1KeyHeld;
    private boolean action2KeyHeld;
    private Font smallFont;
    private Font textFont;
    private int lineHeight;
    public static int screenWidth;


    private static Image[] cdImages;


    static Sprite player;


    private static int expTotal;


    private int cursor;

    private int itemsGained;


    private static String[] menuItems;

    private static int messageWidth;
    private static int messageX;
    private boolean keyPending;
    private int arrowOffset;


    /**
     * Maps a message id to the text width, its x position and the game state that shows it. Ids
     * with the same text still go to different states, so each message returns to its own screen.
     * Ids not listed, such as 5 and 6, leave all three unchanged.
     */
    private void setMessage(int id) {
        // Only the two end-of-task messages reset expTotal.
        if (id == -1) {
            expTotal = 0;
            messageWidth = smallFont.stringWidth("任务完成") + 10;
            messageX = lineHeight + 8;
            gameState = 30;
        } else if (id == 0) {
            expTotal = 0;
            // This message uses wider padding and a larger x offset than the others.
            messageWidth = smallFont.stringWidth("任务失败") + 14;
            messageX = lineHeight + 18;
            gameState = 13;
        } else if (id == 1) {
            messageWidth = smallFont.stringWidth("金钱不足") + 10;
            messageX = lineHeight + 8;
            gameState = 26;
        } else if (id == 2) {
            messageWidth = smallFont.stringWidth("等级不够") + 10;
            messageX = lineHeight + 8;
            gameState = 27;
        } else if (id == 3) {
            messageWidth = smallFont.stringWidth("背包已满") + 10;
            messageX = lineHeight + 8;
            gameState = 28;
        } else if (id == 4) {
            messageWidth = smallFont.stringWidth("正在保存数据...") + 10;
            messageX = lineHeight + 8;
            gameState = 29;
        } else if (id == 7) {
            messageWidth = smallFont.stringWidth(itemFullText) + 10;
            messageX = lineHeight + 8;
            gameState = 35;
        } else if (id == 8) {
            messageWidth = smallFont.stringWidth("物品不足") + 10;
            messageX = lineHeight + 8;
            gameState = 32;
        } else if (id == 9) {
            messageWidth = smallFont.stringWidth(itemNoChangeText) + 10;
            messageX = lineHeight + 8;
            gameState = 36;
        } else if (id == 10) {
            messageWidth = smallFont.stringWidth(itemAttrUpText) + 10;
            messageX = lineHeight + 8;
            gameState = 37;
        } else if (id == 11) {
            messageWidth = smallFont.stringWidth("金钱不足") + 10;
            messageX = lineHeight + 8;
            gameState = 41;
        } else if (id == 12) {
            messageWidth = smallFont.stringWidth("已具有此技能") + 10;
            messageX = lineHeight + 8;
            gameState = 12;
        } else if (id == 13) {
            messageWidth = smallFont.stringWidth("未具有前一等级技能") + 10;
            messageX = lineHeight + 8;
            gameState = 14;
        } else if (id == 14) {
            messageWidth = smallFont.stringWidth("技能学习成功!") + 10;
            messageX = lineHeight + 8;
            gameState = 7;
        } else if (id == 15) {
            messageWidth = smallFont.stringWidth("购买成功") + 10;
            messageX = lineHeight + 8;
            gameState = 68;
        } else if (id == 16) {
            messageWidth = smallFont.stringWidth("出售成功") + 10;
            messageX = lineHeight + 8;
            gameState = 18;
        } else if (id == 17) {
            messageWidth = smallFont.stringWidth("宝石不能装备") + 10;
            messageX = lineHeight + 8;
            gameState = 45;
        } else if (id == 18) {
            messageWidth = smallFont.stringWidth("存储成功") + 10;
            messageX = lineHeight + 8;
            gameState = 71;
        } else if (id == 19) {
            messageWidth = smallFont.stringWidth("仓库空间已满") + 10;
            messageX = lineHeight + 8;
            gameState = 70;
        } else if (id == 20) {
            messageWidth = smallFont.stringWidth("支取成功") + 10;
            messageX = lineHeight + 8;
            gameState = 72;
        } else if (id == 21) {
            messageWidth = smallFont.stringWidth("背包已满") + 10;
            messageX = lineHeight + 8;
            gameState = 73;
        } else if (id == 22) {
            messageWidth = smallFont.stringWidth("清洗成功") + 10;
            messageX = lineHeight + 8;
            gameState = 76;
        } else if (id == 23) {
            messageWidth = smallFont.stringWidth("金钱不足") + 10;
            messageX = lineHeight + 8;
            gameState = 75;
        } else if (id == 24) {
            messageWidth = smallFont.stringWidth("物品不匹配") + 10;
            messageX = lineHeight + 8;
            gameState = 79;
        } else if (id == 25) {
            messageWidth = smallFont.stringWidth("等级不够") + 10;
            messageX = lineHeight + 8;
            gameState = 78;
        } else if (id == 26) {
            messageWidth = smallFont.stringWidth("背包已满") + 10;
            messageX = lineHeight + 8;
            gameState = 80;
        } else if (id == 27) {
            messageWidth = smallFont.stringWidth("物品不匹配") + 10;
            messageX = lineHeight + 8;
            gameState = 33;
        } else if (id == 28) {
            messageWidth = smallFont.stringWidth("物品等级已满") + 10;
            messageX = lineHeight + 8;
            gameState = 34;
        } else if (id == 29) {
            messageWidth = smallFont.stringWidth("已具有此属性") + 10;
            messageX = lineHeight + 8;
            gameState = 31;
        } else if (id == 30) {
            messageWidth = smallFont.stringWidth("设置成功") + 10;
            messageX = lineHeight + 8;
            gameState = 4;
        } else if (id == 31) {
            messageWidth = smallFont.stringWidth("保存成功") + 10;
            messageX = lineHeight + 8;
            gameState = 96;
        } else if (id == 32) {
            messageWidth = smallFont.stringWidth("金钱不足") + 10;
            messageX = lineHeight + 8;
            gameState = 98;
        } else if (id == 33) {
            messageWidth = smallFont.stringWidth("等级不够") + 10;
            messageX = lineHeight + 8;
            gameState = 99;
        }
    }


    // Draws a string of digits using an image strip holding the glyphs 0-9 side by side.
    public static void drawDigits(Graphics g, String str, Image img, int x, int y) {
        int charH = img.getHeight();
        int charW = img.getWidth() / 10;
        for (int i = 0; i < str.length(); i++) {
            int drawX = x + charW * i;
            // Shifts the whole strip left so the glyph for this digit lands at drawX. For example,
            // with charW 8, x 10 and '3' as the first char, startX is 10 - 24 = -14 and only the
            // glyph for 3 shows through the clip. Characters other than 0-9 give offsets that show
            // no glyph.
            int startX = drawX - charW * (str.charAt(i) - '0');
            // The clip is left narrowed to the last glyph when the method returns, so callers must
            // reset it before drawing anything else.
            g.setClip(drawX, y, charW, charH);
            g.drawImage(img, startX, y, 0);
        }
    }

    private void loadResources() {
        // Array indexes 0-4 do not match the numbers in the file names.
        cdImages = new Image[5];
        cdImages[0] = loadImage("/cd1.png");
        cdImages[1] = loadImage("/cd3.png");
        cdImages[2] = loadImage("/cd4.png");
        cdImages[3] = loadImage("/cd7.png");
        cdImages[4] = loadImage("/cd8.png");
        cooldownImage = loadImage("/cdjt.png");
        cursor = 0;
        // The trailing separator ends the last item; lines are wrapped to screenWidth - 35.
        menuItems = splitText("返回游戏\n声音开关\n游戏帮助\n热键设置\n返回主菜单\n", screenWidth - 35, textFont, '\n');
        gameState = 11;
        expTotal = 0;
    }

    /**
     * States without a case keep the previous headerImage.
     */
    private void setStatusImage(byte state) {
        switch (state) {
            case -1:
                headerImage = loadImage("/h1.png");
                break;
            case 82:
                headerImage = loadImage("/h3.png");
                break;
            case 83:
                headerImage = loadImage("/h4.png");
                break;
            case 84:
                headerImage = loadImage("/h6.png");
                break;
            case 86:
                headerImage = loadImage("/h2.png");
                break;
            case 87:
                headerImage = loadImage("/h5.png");
                break;
            case 89:
                headerImage = loadImage("/h7.png");
                break;
        }
        pendingState = 6;
        arrowOffset = 40;
        arrowImage4 = loadImage("/arr.png");
        gameState = state;
    }

    private void showProgress() {
        // The panel is loaded once and kept for later calls.
        if (bagPanel == null) {
            bagPanel = loadImage("/pro.png");
        }
        gameState = 15;
        cursor = 0;
        itemsGained = 0;
        expTotal = 0;
    }

    /**
     * Any key release clears every held-key flag, not just the one for the released key.
     */
    protected final void keyReleased(int i) {
        mapKeyCode2(i);
        keyPending = false;
        action2KeyHeld = false;
        action1KeyHeld = false;
        isDialogOpen = false;
        downPressed = false;
        downKeyHeld = false;
        inBattle = false;
        fireKeyHeld = false;

    }

    private void castSkill(int skillIndex) {
        if (player.level < jobOrderB[skillIndex]) {
            showHint("尚未学习此技能");
            return;
        }
        int nearby = findNearestEnemy();
        // Values 2 and 5 need a target when score is not positive. If an enemy is nearby, the
        // player is asked to lock one even when score is negative.
        if (score <= 0 && nearby > 0 && (jobOrderB[skillIndex] == 2 || jobOrderB[skillIndex] == 5)) {
            showHint("请按#号键锁定目标");
            return;
        }
        if ((jobOrderB[skillIndex] == 2 || jobOrderB[skillIndex] == 5) && score <= 0) {
            // A negative score means no target is in view; zero means one can still be locked.
            if (score < 0) {
                showHint("视野内没有目标");
                return;
            }
            showHint("请按#号键锁定目标");
            return;
        }
        int dir = 0;
        // Facing 3 and 4 share one action and differ only in moveDir (+1 or -1). Any other facing
        // leaves dir at 0.
        if (jobOrderB[skillIndex] == 2 || jobOrderB[skillIndex] == 5) {
            switch (player.facing) {
                default:
                    break;
                case 1:
                    dir = 13;
                    break;
                case 2:
                    dir = 12;
                    break;
                case 3:
                    dir = 14;
                    player.moveDir = 1;
                    break;
                case 4:
                    dir = 14;
                    player.moveDir = -1;
                    break;
            }
            // This is the only difference between values 2 and 5 in this method.
            if (jobOrderB[skillIndex] == 2) {
                soundOn = true;
            } else {
                soundOn = false;
            }
        } else {
            switch (player.facing) {
                default:
                    break;
                case 1:
                    dir = 16;
                    break;
                case 2:
                    dir = 15;
                    break;
                case 3:
                    dir = 17;
                    player.moveDir = 1;
                    break;
                case 4:
                    dir = 17;
                    player.moveDir = -1;
                    break;
            }
        }
        if (player.level >= jobOrderB[skillIndex]) {

            // Mana cost grows with the skill's value in jobOrderB: cost = value * 3 + 5, so a
            // value of 2 costs 11.
            if (player.mana >= jobOrderB[skillIndex] * 3 + 5) {

                if (jobOrderB[skillIndex] == 1) {

                    // Returns before mana is spent, so a full-health cast costs nothing.
                    if (player.hp == player.maxHp) {
                        showHint("生命值已满");
                        return;
                    }
                    // Heals 10 and caps at maxHp; for example, hp 95 of 100 ends at 100.
                    player.hp = player.hp + 10;

                    if (player.hp >= player.maxHp) {
                        player.hp = player.maxHp;
                    }
                } else if (jobOrderB[skillIndex] == 3) {

                    // The flag blocks stacking the +3 defense; startTime records when the shield
                    // began.
                    if (player.shieldActive == 1) {
                        showHint("已具有护法状态");
                        return;
                    }
                    player.defense = player.defense + 3;
                    player.shieldActive = 1;
                    startTime = System.currentTimeMillis();
                } else if (jobOrderB[skillIndex] == 4) {

                    // The flag blocks stacking the +5 attack; lastTime records when the berserk
                    // state began.
                    if (player.berserkActive == 1) {
                        showHint("已具狂暴状态");
                        return;
                    }
                    player.attack = player.attack + 5;
                    player.berserkActive = 1;
                    lastTime = System.currentTimeMillis();
                }
                // The action runs before mana is deducted, and only on a successful cast.
                player.applyAction(dir);
                player.mana = player.mana - (jobOrderB[skillIndex] * 3 + 5);
                flags[skillIndex] = false;
            }
            else {
                showHint("魔法不足");
                return;
            }
        } else {
            showHint("尚未学习此技能");
        }
    }

    /**
     * Scans equipSlots for skillId and returns true at the first match.
     */
    private boolean hasSkill(int skillId) {
        for (int i = 0; i < equipSlots.length; i++) {
            if (equipSlots[i] == skillId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first matching slot, or -1 when skillId is absent; callers must check for -1
     * before indexing.
     */
    private int indexOfSkill(int skillId) {
        for (int i = 0; i < equipSlots.length; i++) {
            if (equipSlots[i] == skillId) {
                return i;
            }
        }
        return -1;
    }
}
