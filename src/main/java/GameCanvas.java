import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so the canvas can be handed to a Thread as the body of its own loop. Most
 * state is static and therefore shared by every instance of the class.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private String portalUrl = "http://portal.example/go";
    private static Image titleImage;
    /**
     * Static, so the current state is shared across instances rather than held per canvas.
     */
    private static byte gameState;
    private boolean keyNum0;
    // 游戏提示
    private final String[] tips = {
            "进入主城”九黎村“门口有个灵石，在那里您可以保存游戏。",
            "NPC顶部为“？”号表示有任务相关，“！”为任务完成。靠近NPC按确定键可以与他们进行对话获取信息。",
            "在装备界面，当光标指向防具栏的时候按下方向键可以到物品栏里选择所需装备。",
            "左软键:游戏中调用系统菜单，右软键:游戏中调出主角属性",
            "* 键:游戏中主角使用魔法药水",
            "# 键:游戏中主角使用魔法技能时候锁定目标",
            "技能攻击键可以自由设置，对应快捷键释放对应魔法。",
            "进入人物属性界面，可以给主角进行加点提高属性",
            "“力”影响物理攻击，“敏”主角防御，“智”影响魔法攻击，“体”影响生命的最大值，“精”影响魔法最大值",
            "武器和防具都可以使用宝石通过“九黎村”合成师NPC进行合成升级",
            "物品等级最高为9级，附加属性最高为4。（其中1为绿色，2为黄色，3为蓝色，4为紫色），合成有失败几率",
            "武器一共10阶，其中前6阶可以在商店里购买。防具一共5阶，其中前3阶可以在商店购买",
            "九黎村”的灵石NPC可以进行洗点。重新分配点数。",
            "可以在主城“九黎村”对应NPC处购买药水，武器，防具，宝石",
            "可以在主城“九黎村”技能师NPC处学习魔法.",
            "宝石一共8种。1：上古之石(升级物品等级1-6) 2：神圣宝石(升级物品等级7-9)  3：幸运宝石(升级物品等级时追加成功几率)4：祝福宝石(怪物掉落物品几率增加)",
            "5：恶魔宝石(追加主角吸血属性)  6：卓越宝石(追加暴击概率)   7：生命宝石(追加主角最大生命值)   8：灵魂宝石(追加主角最大魔法值)"};
    private static Image questionMarkImage;
    private static int frameCounter2;
    private static byte expBonus;
    /**
     * Play sub-phase: 1 is set by the player's animation, 2 with a target in targetIndex spawns an
     * effect, and then it becomes 3.
     */
    public static byte spellPhase;
    /**
     * Holds the index into actors of the current target, if any.
     */
    public static int targetIndex;
    private AnimCursor targetMarkerAnim;
    private Image arrowImage;
    private long berserkStartTime;
    /**
     * Start time in ms of the defense boost. berserkStartTime plays the same role for the attack boost.
     */
    private long shieldStartTime;
    public static boolean isFireSpell;
    public static Image[] fireFrames;
    private Image rightArrowImage;
    /**
     * Shared quest state, read and changed directly by the hotspot handlers.
     */
    public static QuestStage progress;
    private Image upArrowImage;
    public static Image arrow;
    public static Image exclamationMarkImage;
    public static Image boxImage;
    public static Image frameImage;
    private Image statusMenuImage;
    private static Image slotImage;
    private Image minimapImage;
    public static Image[] buttonImages;
    public static Image[] buttonImages2;
    private byte potionLevel;
    /**
     * Two rows of six ids; each entry in row 1 is the matching row 0 entry plus 10, for example 3
     * becomes 13.
     *
     * Rows are chosen by isMale (row 0 when set). Each row holds two pages of three ids.
     */
    private final byte[][] weaponShopItems = {
            {1, 2, 3, 4, 5, 6},
            {11, 12, 13, 14, 15, 16}
    };
    private final byte[] armorShopItems = {21, 22, 23};
    private final byte[] gemShopItems = {26, 27, 34};
    private int potionPrice = 100;
    private Image cursorArrow;
    private int[] hotkeyDigits;
    private int[] ownedCounts;
    private int columnIndex;
    private Image holeImage;
    private Image buttonImage2;
    private static Image cornerPadImage;
    private static int noticeY;
    private Image[] storyImages;
    private static Image[] faceImages;
    private static boolean isMale;
    private AnimCursor[] animCursors;
    private Image backImage;
    private Image bannerImage;
    private static Image bannerImage2;
    private Image arrowImage4;
    /**
     * Two potion stocks, picked by isMale.
     */
    private int[] potionCounts;
    private int[] mapWidths;
    private Image headImage;
    private Image hpBarImage;
    private static Image expBarImage;
    private Image downArrowImage;
    private Image gemImage;
    private Image backgroundImage3;
    private Image[] frameImages;
    /**
     * The first five names are tagged passive or active; the last six carry no tag.
     */
    private String[] skillNames = {"心灵转换(被动)", "夺命真火(主动)",
            "上古护法(被动)", "狂暴状态(被动)",
            "玄幻冰刀(主动)", "魔刃", "神掷", "乾坤", "魂泣",
            "鬼爆", "灵镖"};
    private int[] levelScores;
    private boolean[] skillFlags;
    /**
     * Equipped arrays are indexed by slot. Slot 0 feeds attack and any other slot feeds defense.
     */
    private byte[] equippedBonusTypes;
    private byte[] equippedUpgrades;
    private Image[] ballFrames;
    private Image mpBarImage;
    private static Image iconImage;
    private Image armorImage;
    private Image confirmIcon;
    private Image cancelIcon;
    private Image logoImage;
    private Image musicOnIcon;
    private Image musicOffIcon;
    // 存档相关
    private RecordStore saveStore;
    /**
     * RecordStore ids start at 1, so 0 cannot name a real record and means no save record has been
     * picked yet.
     */
    private static int saveRecordId = 0;
    // Background music
    private Player bgmPlayer;
    private VolumeControl volumeControl;
    public static int volume;
    private byte menuState;
    private static byte pausedState;
    private Image badgeImage;
    private Image targetMarkerImage;
    private Image extraImage;
    private Graphics bufferGraphics;
    private Graphics screenGraphics;
    /**
     * Five entries; only the first three carry text.
     */
    private String[] infoTexts = {
            "【按键帮助】\n" +
                    "左软键:确定;游戏中调用系统菜单\n" +
                    "右软键:取消;游戏中调出主角属性\n" +
                    "中键：菜单中确认\n" +
                    "* 键:游戏中主角使用魔法药水和显示当前魔法药水数量\n" +
                    "# 键:游戏中主角使用魔法技能时候锁定目标\n" +
                    "2键和上键:向上移动\n" +
                    "8键和下键:向下移动\n" +
                    "4键和左键:向左移动\n" +
                    "6键和右键:向右移动\n" +
                    "5键和中键:物理攻击\n" +
                    "其它技能攻击键可以自由设置，对应快捷键释放对应魔法。\n",
            "关于\n" +
                    "发行商：示例游戏工作室\n" +
                    "客服邮箱: support@mail.example\n" +
                    "客服电话：555-0100\n",
            "通关\n感谢您参与游戏。",
            "",
            ""
    };
    private String messageText;
    private String titleText;
    private String messageBoxText;
    private static String[] infoLines;
    // 物品名称
    static final String[] itemNames = {"柳叶", "狼牙", "钩镰", "紫龙", "乌玉",
            "奔雷", "玉神", "碧火", "乾坤", "天尊", "天衣珠",
            "躬龙球", "闪电球", "红龙丸", "赤兔球",
            "狮龙丸", "屠魔契", "霸酋旗", "冥王珠",
            "神圣珠", "黑铁", "黄金", "传说", "星云", "无极",
            "上古宝石", "神圣宝石", "幸运宝石",
            "祝福宝石", "恶魔宝石", "卓越宝石",
            "生命宝石", "灵魂宝石", "回城石"};
    private static String noticeText = "";
    private static int goldCount;
    /**
     * The parity of this counter chooses the chase mode a sprite takes when it leaves the patrol.
     */
    private static int gameTicks;
    private static int effectCount;
    /**
     * Three entries, the last being the shared "通用" label, which mirrors the three entries of
     * equipTypeNames.
     */
    private static String[] classNames = {"蚩尤", "魔尊", "通用"};
    private static String[] equipTypeNames = {"武器专用", "防具专用", "通用"};
    /**
     * Offset by one from gemDescriptions: gemEffects[k] equals gemDescriptions[k + 1] for k from 1
     * to 7, for example index 3 "吸血率3%" matches gemDescriptions[4]. Index 0 has no gemDescriptions
     * counterpart in this pairing.
     */
    private static String[] gemEffects = {"", "幸运率5%", "掉宝率3%", "吸血率3%",
            "暴击率4%", "生命+100", "精气+100", "回城"};
    private static String[] gemDescriptions = {"升级物品(1-6)", "升级物品(7-9)",
            "幸运率5%", "掉宝率3%", "吸血率3%", "暴击率4%",
            "生命+100", "精气+100", "回城"};
    public static String[] menuItems;
    private static String[] messageLines;
    /**
     * Each row lines up by index with itemNames: both hold 34 entries, so adding or removing an
     * item means editing both in step. Column 0 is 0 for rows 0–19, 1 for rows 20–24 and 2 for
     * rows 25–33; the rows are bytes, so no value may exceed 127.
     */
    private static byte[][] itemTable = {
            {0, 0, 1, 8, 0, 1, 4},
            {0, 0, 5, 16, 0, 1, 9},
            {0, 0, 10, 24, 0, 1, 14},
            {0, 0, 15, 32, 0, 1, 20},
            {0, 0, 20, 40, 0, 1, 28},
            {0, 0, 25, 48, 0, 1, 35},
            {0, 0, 30, 56, 0, 1, 40},
            {0, 0, 35, 64, 0, 1, 45},
            {0, 0, 40, 72, 0, 1, 55},
            {0, 0, 45, 80, 0, 1, 70},
            {0, 1, 1, 10, 0, 1, 4},
            {0, 1, 5, 20, 0, 1, 9},
            {0, 1, 10, 30, 0, 1, 14},
            {0, 1, 15, 40, 0, 1, 20},
            {0, 1, 20, 50, 0, 1, 28},
            {0, 1, 25, 60, 0, 1, 35},
            {0, 1, 30, 70, 0, 1, 40},
            {0, 1, 35, 80, 0, 1, 45},
            {0, 1, 40, 90, 0, 1, 55},
            {0, 1, 45, 100, 0, 1, 70},
            {1, 2, 1, 10, 10, 1, 10},
            {1, 2, 10, 20, 20, 1, 20},
            {1, 2, 20, 30, 30, 1, 30},
            {1, 2, 30, 40, 40, 1, 40},
            {1, 2, 40, 50, 50, 1, 50},
            {2, 0, 2, 85, 2, 0, 35},
            {2, 1, 2, 50, 2, 0, 35},
            {2, 2, 2, 50, 5, 0, 35},
            {2, 3, 2, 50, 3, 0, 35},
            {2, 4, 0, 50, 3, 0, 35},
            {2, 5, 0, 50, 5, 0, 35},
            {2, 6, 1, 50, 100, 0, 35},
            {2, 7, 1, 50, 100, 0, 35},
            {2, 7, 2, 50, 100, 0, 35}
    };
    private byte pendingState;
    private static byte forestLevel;
    private int[] statValues;
    // 输入控制
    private boolean keyPending;
    private boolean keyPound;
    private boolean keyDown;
    private boolean keyFire;
    private boolean keyNum8;
    private boolean keyNum2;
    private boolean keyNum7;
    private boolean keyNum3;
    private boolean keyUp;
    private boolean keyLeft;
    private boolean keyRight;
    private boolean keyNum9;
    private boolean sceneChanged;
    private boolean keyStar;
    // ===== 字体 =====
    private Font smallFont;
    private Font textFont;
    private int lineHeight;
    private int lineIndex;
    // ===== 线程 / 时间 =====
    private Thread gameThread;
    /**
     * Minimum length of one tick in ms.
     */
    private int frameDelay;
    // ===== 资源缓存 =====
    private static ResourceCache cacheStore;
    private static ResourceCache currentPak;
    public static int screenWidth;
    public static int screenHeight;
    private Random random;
    private Image bufferImage;
    private static Image splashImage;
    private static Image loadingImage;
    private static Image[] optionImages;
    private static Image[] loadScreenImages;
    private static Image mapImage;
    private static Image tileImage;
    static Image shadowImage;
    private static Image numberImage;
    static Image hudImage;
    static Image statusImage;
    static Image markerImage;
    static Image targetImage;
    static Image portalImage;
    static Image numberStrip;
    static int playMusicOnTitle;
    // 瓦片数据
    private byte[][] groundTiles;
    private byte[][] blockMap;
    /**
     * Kept as a byte, so any level cap set here must stay at 127 or below.
     */
    public static byte maxLevel = 30;
    public static byte[] spriteData;
    private Image mapBuffer;
    // 角色
    static Sprite player;
    private static int actorCount;
    private static int frameCounter3;
    /**
     * Created with room for exactly 30 sprites; the array is never resized in the code shown, so
     * more actors need a larger allocation here.
     *
     * Fixed 30 slots. actorCount tells how many at the front are in use.
     *
     * At most 30 actors and 10 effects. Loops use actorCount and effectCount, not the array
     * length.
     *
     * The array has 30 slots. The kind-27 AI writes slots 1 to 3 directly.
     */
    static Sprite[] actors = new Sprite[30];
    /**
     * Fixed at ten effect slots, on the same terms as actors.
     */
    private static Effect[] effects = new Effect[10];
    static int cameraX;
    static int cameraY;
    // ===== 地图 =====
    private int mapCols;
    private int tileWidth;
    private int mapRows;
    private int tileHeight;
    private int lastHiddenLineStart;
    private int mapHeight;
    /**
     * A byte, so the cooldown value must stay within -128 to 127.
     */
    private static byte attackCooldown = 20;
    /**
     * These two flags are read, and hitWall is cleared, only after canMove fails in updateEnemy.
     */
    private boolean hitWall;
    private boolean hitPlayer;
    private int screenRows;
    private int hitCount;
    private int lastPlayerTile;
    private static int comboCount;
    private int currentMana;
    private int maxMana;
    private static String[] scriptLines;
    private static String[] optionTexts;
    private static int scriptState;
    private static int scriptIndex;
    private byte skillCursor;
    private int currentHealth;
    private boolean pauseFrame;
    private int cursor;
    private int baseY;
    private int infoTextTop;
    private boolean partnerAlive;
    // ===== 道具 =====
    private static byte[] levelRequirements = {1, 6, 2, 5, 20, 22, 21};
    /**
     * Holds -(i + 1) for each index i, for example index 4 holds -5; it has the same seven entries
     * as levelRequirements, so the two stay aligned by index.
     */
    private static byte[] negativeMarks = {-1, -2, -3, -4, -5, -6, -7};
    private byte[] equippedItems;
    private byte[] bagDecor;
    /**
     * Per-slot bonus types, indexed in step with inventory.
     */
    private static byte[] bagBonusTypes;
    /**
     * inventory, bagBonusTypes and bagUpgrades are parallel by slot and must always be moved
     * together. The storage and synthesis arrays follow the same rule.
     *
     * Bag item ids, where 0 marks an empty slot.
     *
     * These three bag arrays are indexed in step: one entry per bag slot, where an id of 0 marks
     * the slot as empty.
     */
    private static byte[] inventory;
    private static byte[] bagTypes;
    private static byte[] bagUpgrades;
    private byte[] synthesisBonusTypes;
    private byte[] visibleBagItems;
    private byte[] synthesisUpgrades;
    private byte[] storageItems;
    private byte[] storageBonusTypes;
    private byte[] bagLevels2;
    private byte[] storeItems;
    /**
     * Handshake flag: run waits for it to be non-zero after each repaint and then clears it.
     * paint sets it on the display's thread, so it is volatile for run's thread to see it.
     */
    private volatile int framePainted;
    private int screenCols;
    private int itemsGained;
    private int pendingAmount;
    private int currentPage;
    private int extraGold;
    private int numCount;
    // ===== 战斗 =====
    private boolean keyNum1;
    private static int tickCount;
    private String[] storeLabels;
    private static int lineCounter;
    private static boolean paused;
    private static Image[] skillIcons;
    private Image cancelIcon2;
    private Image cooldownImage;
    private String itemNoChangeText;
    private String itemAttrUpText;
    private String itemFullText;
    private String[] statLabels;
    private static int noticeTicks;
    public static String[] spriteNames;
    private static String[] spriteTags;
    private int cameraY2;
    private static ResourceCache commandPak;
    private static Image startupImage;
    private static Image dialogBackground;
    private static Image anyKeyImage;
    private int pendingKey;
    private byte[] storageUpgrades;
    private byte[] synthesisItems;
    private boolean isRunning;
    private int scriptLineCount;
    /**
     * variables[2].value is compared with each quest's area number before kills count.
     *
     * Index 2 holds the current map, and its value drives the map checks in processKey.
     *
     * Four shared slots. This method reads only index 2, whose value selects the area's hotspots.
     */
    public static MenuSlot[] variables = new MenuSlot[4];
    private int nextVariableSlot;
    private int variableCount;
    /**
     * Parallel to labelOffsets: labels[k] names the map loaded for the exit on tile
     * labelOffsets[k]. A null label makes that exit inactive.
     */
    private String[] labels;
    private int[] labelOffsets;
    private String pendingMessage;
    private byte cursorRow;
    private int statusPanelOffsetY;
    private int skillBarOffsetX;
    /**
     * 0 means no slide; 1..4 are the top, bottom, right and left slides.
     */
    private byte hudSlideState;
    private byte introPhase;
    private short revealedChars;
    private short storyLength;
    private short storyFirstChar;
    /**
     * This is the number of characters per wrapped line. The 18-pixel left margin in
     * drawWrappedText is a separate literal.
     */
    private static byte lineWidth = 18;
    /**
     * Both stay 0 until set. With charHeight 0, every line draws at the same y.
     */
    private static byte charSpacing = 0;
    private static byte charHeight = 0;
    private short storyTextY;
    private String chapterText;
    private boolean storyShown;
    private int lastKey;
    private int fadeX;
    private int fadeY;
    private int fadeWidth;
    private int fadeHeight;
    private static int spinProgress = 0;
    private static int arcDegrees = 360;
    private static int animFrame;
    private static short[] sineTable = null;
    private int battleRound;
    private int damageDealt2;
    private int animTicks;
    private int battleTimer;
    private boolean loadingStory;
    private String helpText;
    private static int hudTick;
    private Image tileCacheImage;
    private Graphics cacheGraphics;
    private Image tilesetImage;
    private int readIndex;
    private int actorIndex;
    private int textScroll;
    private static byte randSeed;
    private Image layerImage;
    public static Image headerImage;
    public static Image[] iconImages;
    private Image panelImage;
    /**
     * One entry per skill slot. A slot can be cast only when its entry is true.
     */
    private boolean[] skillReady;
    private Image[] spriteImages;
    private Image imgSound;
    private static int frameCounter;
    private static int statGrowth;
    private Image[] animFrames;
    private int[] skillCooldowns;
    private byte[] skillHotkeys;
    private byte[] skillRanks;
    private Image[] itemImages;
    private Image nextImage;
    static Image digitStripImage;
    static Image roadImage;
    static Image caveImage;
    static Image forestImage;
    static Image rockImage;
    static Image desertImage;
    static Image grassImage;
    private boolean running;
    private static int loadStep;
    private static byte loadingStage;
    public static byte gameMode;
    public static int selectedSlot;
    private long lastFrameTime;
    public static Image[] heroImages;
    private Image dialogImage;
    public static Image digitsImage;
    private Image itemFrameImage;
    private Image menuFrameImage;
    public static Image[] effectImages;
    private Image potionImage;
    private int purchaseCount;
    private Image travelMapImage;
    private int miniGameScore;
    private Image[] miniGameFrames;
    private FallingNote[] notes;
    private Image miniGameBackground;
    private Image yesImage;
    private Image noImage;
    private int[] noteSpeeds;
    private int[] notePositions;
    private Image plusImage;
    private static Image miniGameOverlay;
    private static int miniGameTimer;
    private int shopPage;
    private int cursorSection;
    private int bagCursor;
    private int bagScroll;
    private int textTop;
    private int questTextTop;
    private byte questCount;
    private static int messageWidth;
    private static int messageHeight;
    private Image animSheet;
    private Image bgScaled;
    private Image zoomBtnImg;
    private Image[] levelIconImages;
    private Image backgroundImage3b;
    private Image sealImage;
    private Image hintImage;
    private int cacheCol;
    private int cacheRow;
    private static int globalCounter;
    private static int undeadDelay;
    public static byte screenType;
    public static int selectedIndex;
    public static Image overlayImage;
    private Image barImage;
    private Image menuImage;
    private Image cornerImage;
    private static int pendingDeathPenalty;
    private byte bonusTier;
    private byte subState;
    private boolean[] imageFlags;
    private Image[] extraImages;
    private int stripeCount;
    private int stripeHeight;
    private int splashFrame;
    private byte lastState;
    private Image screenImage;
    private int[] imageOffsets;
    public static int stageIndex;
    private static String[] classRestrictions = {"\u86a9\u5c24", "\u9b54\u5c0a", "\u901a\u7528"};
    private static String[] slotRestrictions = {"\u6b66\u5668\u4e13\u7528", "\u9632\u5177\u4e13\u7528", "\u901a\u7528"};
    private static String[] bonusNames = {"", "\u5e78\u8fd0\u73875%", "\u6389\u5b9d\u73873%", "\u5438\u8840\u73873%",
            "\u66b4\u51fb\u73874%", "\u751f\u547d+100", "\u7cbe\u6c14+100", "\u56de\u57ce"};

    /**
     * Breaks text into lines at each separator, which is consumed, and before any character that
     * would make a line wider than maxWidth. A separator at the start of a line yields an empty
     * line, a trailing separator adds none, and empty text gives an empty array. lineCounter ends
     * equal to the number of lines returned.
     */
    private static String[] splitText(String text, int maxWidth, Font font, char separator) {
        lineCounter = 0;
        Vector vector = new Vector<>();
        int start = 0;
        int len = text.length();
        while (start < len) {
            lineCounter++;
            if (text.charAt(start) == separator) {
                vector.addElement("");
                start++;
            } else {
                boolean found = false;
                // k starts at 1, so every line holds at least one character even if that character
                // alone is wider than maxWidth. This keeps the loop advancing.
                int k = 1;
                while (start + k < len) {
                    if (text.charAt(start + k) == separator) {
                        vector.addElement(text.substring(start, start + k));
                        start += k + 1;
                        found = true;
                        break;
                    }
                    // Measures the line with the next character included. Example with 12-pixel
                    // glyphs and maxWidth 30: two characters measure 24 and three measure 36, so
                    // the line ends after two.
                    if (font.charsWidth(text.toCharArray(), start, k + 1) > maxWidth) {
                        vector.addElement(text.substring(start, start + k));
                        start += k;
                        found = true;
                        break;
                    }
                    k++;
                }
                if (!found) {
                    vector.addElement(text.substring(start));
                    break;
                }
            }
        }
        String[] lines = new String[vector.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = (String) vector.elementAt(i);
        }
        return lines;
    }

    private void drawLines(Graphics g, int width, int height, String[] lines) {
        // The clip leaves one text line plus 5 pixels free at the bottom, so lines reaching it are
        // cut off. Lines are centred on width/2, starting 20 pixels above mid-height.
        g.setClip(0, 0, width, height - textFont.getHeight() - 5);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], width >> 1, (height >> 1) - 20 + i * textFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
        }
        g.setClip(0, 0, width, height);
    }

    public GameCanvas() {
        optionTexts = new String[]{"开始游戏s", "读取进度l", "更多游戏g", "声音：m", "游戏帮助h", "关于游戏a", "退出游戏e"};
        itemNoChangeText = "物品无变化";
        itemAttrUpText = "物品属性增加";
        itemFullText = "物品已满";
        statLabels = new String[]{"攻击", "防御", "物品等级", "需求等级", "价格"};
        hotkeyDigits = new int[]{0, 1, 3, 7, 9};
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = textFont.getHeight();
        cameraY2 = textFont.charWidth('中');
        random = new Random();
        isRunning = true;
        scriptLines = new String[100];
        revealedChars = 0;
        storyLength = 0;
        storyFirstChar = 0;
        storyTextY = 0;
        lastHiddenLineStart = 0;
        chapterText = "祖辈的战争胜利，带来了短暂的和平。蚩尤挫败黄帝部落之后，黄帝以及他的后代并没有善罢甘休。九黎族的人们一直生活在自保当中。蚩尤的孙子，由于他的骁勇善战，受到族人崇拜，被族人拥为又一个蚩尤，再次挫败黄帝嫡系部落的重任自然落在他身上.这个有着和爷爷一样名字的勇者。";
        storyShown = false;
        fadeX = 8;
        fadeY = 8;
        fadeWidth = 0;
        fadeHeight = 0;
        helpText = "为了继承爷爷的遗志，为了保护族人的使命！我一定要努力成为一个优秀的首领，刚才师傅传召我过去，我还是问问他到底有什么事吧！n师傅就在右边的祭坛上，走到他面前按5键就可以和师傅对话了";
        setFullScreenMode(true);
        initSineTable();
        screenWidth = 240;
        screenHeight = 320;
        charSpacing = (byte) smallFont.stringWidth("我");
        charHeight = (byte) smallFont.getHeight();
        // Characters per line from one full-width glyph and a 30-pixel margin: with 12-pixel
        // glyphs, (240 - 30) / 12 = 17.
        lineWidth = (byte) ((screenWidth - 30) / charSpacing);
        RecordStore store = null;
        try {
            (store = RecordStore.openRecordStore("cy3", false)).getRecord(1);
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            // A store without record 1 is closed here.
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        store = null;
        try {
            byte[] record;
            // The bonus is the first byte of record 1. With no such store, or no such record, it
            // falls back to 0.
            expBonus = (record = (store = RecordStore.openRecordStore("cy2exp", false)).getRecord(1))[0];
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            expBonus = 0;
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        this.cursorArrow = loadImage("/mouse.png");
        if (this.cancelIcon2 == null) {
            this.cancelIcon2 = loadImage("/no.png");
        }
        playMusicOnTitle = 1;
        equippedItems = new byte[2];
        equippedBonusTypes = new byte[2];
        equippedUpgrades = new byte[2];
        synthesisItems = new byte[2];
        synthesisBonusTypes = new byte[2];
        synthesisUpgrades = new byte[2];
        inventory = new byte[36];
        bagBonusTypes = new byte[36];
        bagUpgrades = new byte[36];
        visibleBagItems = new byte[4];
        storageItems = new byte[36];
        storageBonusTypes = new byte[36];
        storageUpgrades = new byte[36];
        startupImage = null;
        System.gc();
        playMusic();
        if (dialogBackground == null) {
            dialogBackground = loadImage("/red0.png");
        }
        this.menuState = 101;
        gameState = 1;
        // actors and effects are static and outlive an instance, so their slots are emptied here.
        for (int i = 0; i < actors.length; i++) {
            actors[i] = null;
        }
        for (int i = 0; i < effects.length; i++) {
            effects[i] = null;
        }
        this.frameDelay = 5;
        // The thread starts last so that run() sees every field set above.
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    private void loadMusic() {
        this.bgmPlayer = null;
        try {
            // A name without a leading slash resolves relative to this class's package. Any
            // failure, a player that cannot be realized too, leaves bgmPlayer null.
            this.bgmPlayer = Manager.createPlayer(getClass().getResourceAsStream("0.mid"), "audio/midi");
            this.bgmPlayer.realize();
        } catch (Exception ex) {
            this.bgmPlayer = null;
        }
        try {
            // -1 loops forever. With a null player the exception is swallowed here.
            this.bgmPlayer.setLoopCount(-1);
        } catch (Exception ex) {
        }
    }

    private void playMusic() {
        // volume is the volume level passed to VolumeControl (0 to 100). At 0 nothing is loaded
        // or played, and without the music the game plays on silent.
        if (volume == 0) {
            return;
        }
        if (this.bgmPlayer == null) {
            this.loadMusic();
        }
        if (this.bgmPlayer == null) {
            return;
        }
        Control[] controls = this.bgmPlayer.getControls();
        // A player may list no controls (MicroEmulator's MIDI player returns null) and still hand
        // its volume control out by name.
        if (controls == null) {
            controls = new Control[] {this.bgmPlayer.getControl("VolumeControl")};
        }
        for (int i = 0; i < controls.length; i++) {
            // If several controls match, the last one is kept.
            if (controls[i] instanceof VolumeControl) {
                this.volumeControl = (VolumeControl) controls[i];
            }
        }
        this.volumeControl.setLevel(volume);
        try {
            this.bgmPlayer.start();
        } catch (Exception ex) {
        }
    }

    private void stopMusic() {
        if (this.bgmPlayer == null) {
            return;
        }
        try {
            this.bgmPlayer.close();
            // Cleared only after a successful close, so the next playMusic builds a fresh player.
            this.bgmPlayer = null;
        } catch (Exception ex) {
        }
    }

    private static void showNotice(String message) {
        noticeText = message;
        noticeTicks = 0;
        noticeY = screenHeight;
        goldCount = 0;
    }

    protected final void hideNotify() {
        // Saves the state to return to and switches to 110. This is skipped when already in 110 or
        // 132, so a second hide cannot overwrite the saved state.
        if (gameState != 110 && gameState != 132) {
            pausedState = GameCanvas.gameState;
            GameCanvas.gameState = 110;
            stopMusic();
        }
        // Releases the key held when the canvas was hidden so it does not stay pressed.
        this.keyReleased(this.pendingKey);
    }

    private void loadSprites() {
        int count;
        // The first two bytes of spr.spr are a big-endian count: 0x01 0x2C gives 300 names and 300
        // tags. spriteData keeps the whole file.
        GameCanvas.spriteNames = new String[count = ((GameCanvas.spriteData = GameCanvas.currentPak.readBytes("/spr.spr"))[0] << 8 | (GameCanvas.spriteData[1] & 255))];
        spriteTags = new String[count];

        String data = null;
        if (currentPak != null)
            data = currentPak.readText("/spr.sps");
        if (data == null)
            data = commandPak.readText("/spr.sps");

        // Fields are '|'-terminated and alternate between sprite name and tag.
        int field = 0;
        int start = 0;

        // spr.sps must hold exactly 2 * count '|'-terminated fields. More fields overflow the
        // arrays, fewer leave trailing entries null, and text after the last '|' is ignored.
        for (int i = 0; i < data.length(); ++i) {
            if (data.charAt(i) == '|') {
                if (field % 2 == 0) {
                    spriteNames[field / 2] = data.substring(start, i);
                } else {
                    spriteTags[field / 2] = data.substring(start, i);
                }
                ++field;
                start = i + 1;
            }
        }


    }

    /**
     * Returns null when the resource is missing or unreadable, so callers must handle a null
     * image.
     */
    public static Image loadImage(String resourcePath) {
        try {
            return Image.createImage(resourcePath);
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("Not find Image ").append(resourcePath)
                    .toString());
            return null;
        }
    }

    private void returnToTitle() {
        GameCanvas.startupImage = null;
        System.gc();
        if (titleImage == null) {
            titleImage = loadImage("/title.png");
        }
        if (anyKeyImage == null) {
            anyKeyImage = loadImage("/anykey.png");
        }
        if (playMusicOnTitle == 1) {
            playMusic();
        }
        openTitleMenu();
    }

    private void openTitleMenu() {
        gameTicks = 0;
        anyKeyImage = null;
        GameCanvas.startupImage = null;
        System.gc();
        optionImages = new Image[7];
        for (int i = 0; i < optionImages.length; i++) {
            optionImages[i] = loadImage(new StringBuffer().append("/cd").append(i).append(".png").toString());
        }
        cooldownImage = loadImage("/cdjt.png");
        if (titleImage == null) {
            titleImage = loadImage("/title.png");
        }
        statusPanelOffsetY = 0;
        skillBarOffsetX = 0;
        if (arrowImage == null) {
            arrowImage = loadImage("/arr1.png");
        }
        cursor = 0;
        // cursor is 1 when recordStoreExists reports "MAN", else 0.
        if (recordStoreExists("MAN")) {
            cursor = 1;
        }
        // pendingState 5 leads to state 124 instead of 2.
        if (pendingState == 5) {
            gameState = 124;
            return;
        }
        gameState = 2;
    }

    private int indexOfVariable(String name) {
        // Only the first variableCount slots are searched, and names compare case-insensitively. variableCount
        // must not exceed variables.length, which is 4.
        for (int i = 0; i < variableCount; i++) {
            if (variables[i].name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return i;
            }
        }
        return -1;
    }

    // Operators: "<", "=", ">", "!" (not equal), "]" (>=), "[" (<=); the right side is a variable or a number.
    private boolean evaluateCondition(String expr) {
        // The operator is the first entry of this list found anywhere in expr, not the leftmost
        // one in the text, so "<" is chosen over ">" even when ">" comes first.
        String[] operators = {"<", "=", ">", "!", "]", "["};
        int opIndex = 0;
        int opPos = -1;
        for (int i = 0; i < operators.length; i++) {
            if ((opPos = expr.indexOf(operators[i])) >= 0) {
                opIndex = i;
                break;
            }
        }
        if (opPos == -1) {
            return false;
        }
        // An unknown left-hand name compares as -1.
        int leftValue = variableValue(expr.substring(0, opPos));
        String rightText = expr.substring(opPos + 1, expr.length());
        int rightValue = variableValue(rightText);
        // Text that names no variable is parsed as an integer, and a non-numeric unknown name
        // throws NumberFormatException. Example: "hp]10" with hp at 12 gives 12 >= 10, true.
        if (indexOfVariable(rightText) < 0) {
            rightValue = Integer.valueOf(rightText);
        }
        switch (opIndex) {
            case 0: {
                if (leftValue < rightValue) {
                    return true;
                }
                return false;
            }
            case 1: {
                if (leftValue == rightValue) {
                    return true;
                }
                return false;
            }
            case 2: {
                if (leftValue > rightValue) {
                    return true;
                }
                return false;
            }
            case 3: {
                if (leftValue != rightValue) {
                    return true;
                }
                return false;
            }
            case 4: {
                if (leftValue >= rightValue) {
                    return true;
                }
                return false;
            }
            case 5: {
                if (leftValue <= rightValue) {
                    return true;
                }
                return false;
            }
            default: {
                return true;
            }
        }
    }

    private boolean evaluateExpression(String expr) {
        String[] logicOps = {"&&", "||"};
        int opPos = -1;
        int opIndex = -1;
        for (int i = 0; i < logicOps.length; i++) {
            if ((opPos = expr.indexOf(logicOps[i])) >= 0) {
                opIndex = i;
                break;
            }
        }
        if (opIndex >= 0) {
            // Only one logical operator is handled, and && is checked before ||. The character
            // just before the operator is dropped, so it must be a separator: "a<3 && b=1" splits
            // into "a<3" and "b=1". A second operator stays inside right and reaches
            // evaluateCondition unsplit.
            String left = expr.substring(0, opPos - 1).trim();
            String right = expr.substring(opPos + 2, expr.length()).trim();
            if (opIndex == 0) {
                if (evaluateCondition(left) && evaluateCondition(right)) {
                    return true;
                }
                return false;
            } else {
                if (!evaluateCondition(left) && !evaluateCondition(right)) {
                    return false;
                }
                return true;
            }
        }
        return evaluateCondition(expr);
    }

    private static int directionToIndex(String dir) {
        // u gives 1, d gives 2, l gives 3, r gives 4. Any other text gives 3, the same as "l".
        int direction = 3;
        if (dir.compareTo("u") == 0) {
            direction = 1;
        } else if (dir.compareTo("r") == 0) {
            direction = 4;
        } else if (dir.compareTo("l") == 0) {
            direction = 3;
        } else if (dir.compareTo("d") == 0) {
            direction = 2;
        }
        return direction;
    }

    static Sprite findSpriteById(int id) {
        // Negative ids never match. Only the first actorCount slots are searched, and each must be
        // non-null.
        if (id < 0) {
            return null;
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].id == id) {
                return actors[i];
            }
        }
        return null;
    }

    private int variableValue(String name) {
        // -1 also means not found, so a variable holding -1 cannot be told apart from a missing
        // one.
        for (int i = 0; i < variableCount; i++) {
            if (variables[i].name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return variables[i].value;
            }
        }
        return -1;
    }

    // Skips the leading command character and returns the index-th (1-based) comma-separated argument.
    private static String getArgument(String s, int index) {
        String trimmed;
        // Returns null when nothing follows the command character. The appended comma terminates
        // the last argument like the others: "m 3, x ,5" with index 2 gives " x ", untrimmed.
        if ((trimmed = s.substring(1, s.length()).trim()).length() <= 0) {
            return null;
        }
        return splitToken(new StringBuffer().append(trimmed).append(",").toString(), index, ",");
    }

    private int parseIntArgument(String s, int index) {
        // The argument is tried as a variable name first, then read as an integer.
        String text = getArgument(s, index).trim();
        if (indexOfVariable(text) >= 0) {
            return variableValue(text);
        }
        return Integer.valueOf(text);
    }

    // Returns the index-th (1-based) token of source, split by delimiter.
    private static String splitToken(String source, int index, String delimiter) {
        int startPos;
        findStart:
        {
            // Start is just past the (index-1)th delimiter. With fewer delimiters startPos is -1
            // and the substring call throws.
            if (index != 1) {
                int scan = 0;
                int count = 1;
                do {
                    int found;
                    if ((found = source.indexOf(delimiter, scan)) == -1) {
                        startPos = -1;
                        break findStart;
                    }
                    ++count;
                    scan = found + delimiter.length();
                } while (count != index);
                startPos = scan;
            } else {
                startPos = 0;
            }
        }
        int seen = 0;
        int from = 0;
        int end;
        // End is the index-th delimiter, or the end of source when there are fewer. Example:
        // ("a,b,c,", 2, ",") gives start 2, end 3, so "b".
        while (true) {
            int found;
            if ((found = source.indexOf(delimiter, from)) == -1) {
                end = source.length();
                break;
            }
            if (++seen == index) {
                end = found;
                break;
            }
            from = found + delimiter.length();
        }
        return source.substring(startPos, end);
    }

    private void processScript() {
        if (scriptState == 3) {
            if (scriptIndex < scriptLineCount) {
                // A line starting with '1' runs without advancing scriptIndex, so it runs again on
                // the next call unless runCommand moves the index.
                if (scriptLines[scriptIndex].charAt(0) == '1') {
                    runCommand(scriptLines[scriptIndex]);
                    return;
                }
                runCommand(scriptLines[scriptIndex]);
                scriptIndex++;
                return;
            } else {
                // After the last line the buffer is cleared and the script moves to state 5.
                clearScript();
                scriptState = 5;
            }
        }
    }

    private void runCommand(String command) {
        // Lines ending in ':' are jump labels that jumpToLabel searches for, so executing one does
        // nothing.
        if (command.charAt(command.length() - 1) == ':') {
            return;
        }

        // The first character picks the command, and getArgument and parseIntArgument read the
        // arguments by position.
        switch (command.charAt(0)) {
            case '0':
                loadScene(getArgument(command, 1));
                return;
            case '1':                                                             // another script
                startScript(currentPak, getArgument(command, 1));
                return;
            case '2':
                setPendingMessage(getArgument(command, 1));
                return;
            case '3': {
                //
                // init map data start
                //
                String mapName = getArgument(command, 1);
                String tilesetName = getArgument(command, 2).trim();
                cameraY = 0;
                cameraX = 0;
                sceneChanged = true;
                clearScene();
                clearEffects();
                // The previous scene is cleared and garbage collection requested before the new
                // map arrays and images are allocated.
                System.gc();
                actorIndex = 0;
                // The player is built and reset only on the first map load; later loads add the
                // same object again, so its state carries over.
                if (player == null) {
                    player = new Sprite(0, 0);
                    actors[actorCount++] = player;
                    player.reset();
                    player.action = 0;
                } else {
                    actors[actorCount++] = player;
                }

                // map info
                readIndex = 0;
                tilesetImage = loadImage(tilesetName);
                // The map data is cols, rows, tile width and tile height, one byte each, then two
                // bytes per cell (ground, then block), then the label count and labels.
                byte[] mapData = currentPak.readBytes(mapName);
                mapCols = mapData[readIndex++];
                mapRows = mapData[readIndex++];
                tileWidth = mapData[readIndex++];
                tileHeight = mapData[readIndex++];

                groundTiles = new byte[mapCols][mapRows];
                blockMap = new byte[mapCols][mapRows];
                // Cells are stored row by row with x varying fastest, but both arrays are indexed
                // [x][y].
                for (int y = 0; y < mapRows; y++) {
                    for (int x = 0; x < mapCols; x++) {
                        groundTiles[x][y] = mapData[readIndex++];
                        blockMap[x][y] = mapData[readIndex++];
                    }
                }

                // The count is a signed byte, so a stored value above 127 is negative and the
                // array allocation throws.
                byte count = mapData[readIndex++];
                labels = new String[count];
                labelOffsets = new int[count];

                for (int i = 0; i < count; i++) {
                    // This is a big-endian 16-bit offset, and only the low byte is masked, so the
                    // high byte stays signed; bytes 0x01 and 0x2C give 300.
                    int offset = mapData[readIndex++] << 8 | mapData[readIndex++] & 255;
                    // The length is also a signed byte, which limits a label to 127 bytes.
                    byte len = mapData[readIndex++];
                    labelOffsets[i] = offset;
                    labels[i] = new String(mapData, readIndex, len);
                    readIndex += len;
                }
                //
                // init map data end ...
                //

                if (screenWidth / tileWidth == 0) {
                    screenCols = screenWidth / tileWidth;
                } else {
                    screenCols = 1 + screenWidth / tileWidth;
                }
                if (screenHeight / tileHeight == 0) {
                    screenRows = screenHeight / tileHeight;
                } else {
                    screenRows = 1 + screenHeight / tileHeight;
                }

                if (tileCacheImage == null) {
                    // The cache is sized in fixed 16-pixel steps plus one spare tile, so 12
                    // columns give 208 pixels. It is created only once, so later scenes keep the
                    // first size.
                    tileCacheImage = Image.createImage((1 + screenCols) << 4, (1 + screenRows) << 4);
                }
                if (bufferImage == null) {
                    bufferImage = Image.createImage((1 + screenCols) << 4, tileHeight);
                }

                cacheGraphics = tileCacheImage.getGraphics();
                bufferGraphics = bufferImage.getGraphics();

                tilesetImage.getWidth();
                tilesetImage.getHeight();
                //
                // the map and bg end ...
                //
                return;
            }
            case '4':
                spawnSprite(parseIntArgument(command, 1), parseIntArgument(command, 2), parseIntArgument(command, 3), parseIntArgument(command, 4), parseIntArgument(command, 5), parseIntArgument(command, 6), parseIntArgument(command, 7));
                return;
            case '5':
                player.setDirection(directionToIndex(getArgument(command, 1).toLowerCase()));
                return;
            case '6':
                findSpriteById(parseIntArgument(command, 1)).direction = (byte) directionToIndex(getArgument(command, 2).trim().toLowerCase());
                return;
            case '7':
                startLevel();
                return;
            case '8':
                placePlayer(parseIntArgument(command, 1), parseIntArgument(command, 2));
                return;
            case '9':
                getArgument(command, 1);
                getArgument(command, 2);
                parseIntArgument(command, 3);
                menuItems = splitText(helpText, screenWidth - 20, smallFont, 'n');
                textScroll = 0;
                gameState = 8;
                scriptState = 4;
                return;
            case '=':
                jumpToLabel(getArgument(command, 1));
                return;
            case '?': {
                String name = getArgument(command, 1);
                int value = parseIntArgument(command, 2);
                // A new variable takes the next free slot; with four slots, a fifth declaration
                // throws ArrayIndexOutOfBoundsException.
                MenuSlot s = new MenuSlot();
                s.name = name;
                s.value = value;
                variables[nextVariableSlot++] = s;
                variableCount++;
                return;
            }
            case ';':
                // On a false condition, scriptIndex moves to the next "<" line, or to scriptLineCount
                // if there is none.
                if (!evaluateExpression(getArgument(command, 1))) {
                    for (int i = scriptIndex; i < scriptLineCount; i++) {
                        if (scriptLines[i].compareTo("<") == 0) {
                            break;
                        }
                        scriptIndex++;
                    }
                    return;
                }
                return;
            case '<':
                return;
            case '>':
                scriptState = 5;
                clearScript();
                return;
            case ':': {
                // The first of these operators found in the right side, past its first character,
                // wins, so a leading minus is a sign: ":t = -1" sets -1. For ":hp = hp - 5" the
                // operator is '-', the left operand is "hp" and the right is "5".
                String[] operators = {"+", "-", "*", "/", "%"};
                String assignment = command.substring(1, command.length());
                String item = splitToken(assignment, 1, "=");
                int varIndex = indexOfVariable(item.trim());
                int equalsPos = assignment.indexOf('=');
                int opPos = 0;
                int opIndex = -1;
                int rightStart = equalsPos + 1;
                while (assignment.charAt(rightStart) == ' ') {
                    rightStart++;
                }

                for (int i = 0; i < operators.length; i++) {
                    opPos = assignment.indexOf(operators[i], rightStart + 1);
                    if (opPos >= 0) {
                        opIndex = i;
                        break;
                    }

                }
                if (opIndex >= 0) {
                    String leftText = assignment.substring(equalsPos + 1, opPos).trim();
                    String rightText = assignment.substring(opPos + 1, assignment.length()).trim();
                    int leftValue = 0, rightValue = 0, result = 0;
                    // An operand that names no variable is parsed as a number instead.
                    if ((leftValue = variableValue(leftText)) == -1 && indexOfVariable(leftText) < 0) {
                        leftValue = Integer.valueOf(leftText).intValue();
                    }
                    if ((rightValue = variableValue(rightText)) == -1 && indexOfVariable(rightText) < 0) {
                        rightValue = Integer.valueOf(rightText).intValue();
                    }
                    switch (opIndex) {
                        case 0:
                            result = leftValue + rightValue;
                            break;
                        case 1:
                            result = leftValue - rightValue;
                            break;
                        case 2:
                            result = leftValue * rightValue;
                            break;
                        case 3:
                            // Division or remainder by zero logs an error and stores 0.
                            if (rightValue != 0) {
                                result = leftValue / rightValue;
                            } else {
                                System.out.println("cmd error!");
                            }
                            break;
                        case 4:
                            if (rightValue != 0) {
                                result = leftValue % rightValue;
                            } else {
                                System.out.println("cmd error!");
                            }
                            break;
                    }
                    variables[varIndex].value = result;

                    return;
                }
                // With no operator, the right side is taken from a variable if one has that name,
                // otherwise it is parsed as a number.
                item = assignment.substring(equalsPos + 1, assignment.length()).trim();
                if (indexOfVariable(item) >= 0) {
                    variables[varIndex].value = variableValue(item);
                    return;
                }

                variables[varIndex].value = Integer.valueOf(item).intValue();
                return;
            }
            case 'H':
                // A screen opened from a script, such as travel (97), starts on its first item.
                gameState = (byte) parseIntArgument(command, 1);
                cursor = 0;
                return;
            case '@':
                return;
            case 'A':
                return;
            case 'B':
                return;
            case 'C':
                return;
            case 'D':
                return;
            case 'E':
                return;
            case 'F':
                return;
            case 'G':
                return;
            default:
                return;
        }
    }

    private void clearScript() {

        for (int i = 0; i < scriptLineCount; i++) {

            // Nulling the entries lets the old strings be collected.
            scriptLines[i] = null;
        }

        scriptIndex = 0;
        scriptLineCount = 0;
    }

    private boolean startScript(ResourceCache source, String scriptName) {
        if (scriptName != null && scriptName.trim().length() > 0) {
            // A script not found in the given cache is loaded from commandPak instead.
            if (source.findEntry(scriptName) >= 0) {
            } else {
                source = commandPak;
            }
            // The appended '\r' makes the loop emit the last line as well.
            String content = new StringBuffer().append(source.readText(scriptName)).append('\r').toString();
            int start = 0;
            clearScript();
            for (int i = 0; i < content.length(); i++) {
                if (content.charAt(i) == '\r') {
                    String line = content.substring(start, i).trim();
                    // The next substring starts at the '\r' itself, and trim removes it; lines
                    // that are blank after trimming are dropped.
                    start = i;
                    if (line.length() > 0) {
                        scriptLines[scriptLineCount++] = line;
                    }
                }
            }
            scriptState = 3;
            return true;
        }
        return false;
    }

    private void jumpToLabel(String label) {
        for (int i = 0; i < scriptLineCount; i++) {
            // The match ignores case and compares against the label plus ':'. If no line matches,
            // scriptIndex stays unchanged.
            if (scriptLines[i].toLowerCase().compareTo(new StringBuffer().append(label.toLowerCase()).append(":").toString()) == 0) {
                scriptIndex = i;
                return;
            }
        }
    }

    public final void run()
    {
        // The loop runs only while isRunning is true. Clearing it ends the thread after the
        // current tick.
        while (isRunning)
        {
            long currentTime = System.currentTimeMillis();
            gameTicks++;
            processScript();
            processKey();
            switch (gameState)
            {
            case 1:
                // Startup work is spread across ticks so each frame is drawn between loads: music
                // on tick 4 and the image on tick 5. The state moves on once animTicks passes 160,
                // which this method does not advance.
                switch (gameTicks)
                {
                case 4:
                    loadMusic();
                    break;

                case 5:
                    startupImage = loadImage("/net.png");
                    break;

                default:
                    if (animTicks > 160)
                    {
                        gameState = 101;
                        // The startup image is dropped and gc is asked for before the next splash
                        // loads, which keeps peak image memory lower.
                        startupImage = null;
                        animTicks = 0;
                        System.gc();
                    }
                    break;
                }
                break;

            case 6:
                // Plays an animation-driven sequence: actions 12..14 at frame 9 set spellPhase 1. Action
                // 31 past frame 6 leaves play for gameState 13.
                if ((player.action >= 12) && player.action <= 14 && player.frame == 9)
                {
                    spellPhase = 1;
                }
                else if ((player.action == 31) && (player.frame > 6))
                {
                    // gameTicks is reset so that tick-count checks in the next state start from 0.
                    gameTicks = 0;
                    gameState = 13;
                }
                else if ((player.action == 10) &&
                (((player.frame > 7) && (player.frame < 18)) || (player.frame > 20)) && !player.actionDone)
                {
                    player.direction = (player.facing == 1)
                            ? (byte) 3
                            : (byte) 4;
                    if (canMove(player))
                    {
                        int dir = (player.facing == 1) ? 3 : 4;
                        if (isPastCenter(dir))
                        {
                            if (tryScroll(dir, 2))
                            {
                                player.moveToward(dir);
                            }
                            else
                            {
                                player.moveInView(dir, 0, 0, screenWidth, screenHeight, 2);
                            }
                        }
                        else
                        {
                            player.moveInView(dir, 0, 0, screenWidth, screenHeight, 2);
                        }
                    }
                }
                else if (player.action != 14 || player.frame <= 0 || player.frame >= 6 || player.actionDone)
                {
                    if (player.action == 16)
                    {
                        if (player.frame == 4)
                        {
                        }
                    }
                    else if (player.action == 20)
                    {
                        movePlayer(4);
                    }
                }

                // Only one input is handled per tick: this else-if chain sets the priority. keyUp
                // beats keyRight beats keyLeft beats keyDown, and so on, down to clearing
                // player.actionDone. A held flag lower down waits until those above are false.
                if (keyUp)
                {
                    if (player.action == 1)
                    {
                        player.setAction(4);
                    }
                    else
                    {
                        // Directional inputs work in two steps. The first press turns to the new
                        // direction and starts its animation. A later press in the matching action
                        // moves a tile with movePlayer; otherwise the flag is cleared.
                        if (player.direction != 1)
                        {
                            player.direction = 1;
                            player.setAction(1);
                        }
                        else
                        {
                            if (player.action == 4)
                            {
                                movePlayer(1);
                            }
                            else
                            {
                                keyUp = false;
                            }
                        }
                    }
                }
                else if (keyRight)
                {
                    if (player.facing > 0)
                    {
                        // keyRight always faces negative (-1). keyLeft below flips a
                        // negative facing to positive by negation.
                        player.facing = -1;
                    }
                    if (player.action == 2)
                    {
                        player.setAction(5);
                    }
                    if (player.direction != 4)
                    {
                        player.direction = 4;
                        player.setAction(2);
                    }
                    else
                    {
                        if (player.action == 5)
                        {
                            movePlayer(4);
                        }
                        else
                        {
                            keyRight = false;
                        }
                    }
                }
                else if (keyLeft)
                {
                    if (player.facing < 0)
                    {
                        player.facing = -player.facing;
                    }
                    if (player.action == 2)
                    {
                        player.setAction(5);
                    }
                    if (player.direction != 3)
                    {
                        player.direction = 3;
                        player.setAction(2);
                    }
                    else
                    {
                        if (player.action == 5)
                        {
                            movePlayer(3);
                        }
                        else
                        {
                            keyLeft = false;
                        }
                    }
                }
                else if (keyDown)
                {
                    if (player.action == 0)
                    {
                        player.setAction(3);
                    }
                    else
                    {
                        if (player.direction != 2)
                        {
                            player.direction = 2;
                            player.setAction(0);
                        }
                        else
                        {
                            if (player.action == 3)
                            {
                                movePlayer(2);
                            }
                            else
                            {
                                keyDown = false;
                            }
                        }
                    }
                }
                else if (keyNum2)
                {
                    keyNum2 = false;
                }
                else if (keyNum1)
                {
                    keyNum1 = false;
                    // Skill inputs map to slots: keyNum0 0, keyNum1 1, keyNum3 2,
                    // keyNum7 3, keyNum9 4. A cast needs the slot's skillReady entry and
                    // player.action below 3. The input flag is cleared whether or not the cast
                    // happens.
                    if (hasSkill(1))
                    {
                        int skillIndex = indexOfSkill(1);
                        if (skillReady[skillIndex] && player.action < 3)
                        {
                            castSkill(skillIndex);
                        }
                    }
                }
                else if (keyNum3)
                {
                    keyNum3 = false;
                    if (hasSkill(2))
                    {
                        int skillIndex = indexOfSkill(2);
                        if (skillReady[skillIndex] && player.action < 3)
                        {
                            castSkill(skillIndex);
                        }
                    }
                }
                else if (keyFire)
                {
                    // The fire key starts a special animation only from the standing
                    // action that matches the current direction. Case 3 falls through to case 4.
                    switch (player.direction)
                    {
                    case 1:
                        if (player.action == 1)
                        {
                            player.setAction(10);
                        }
                        break;
                    case 2:
                        if (player.action == 0)
                        {
                            player.setAction(9);
                        }
                        break;
                    case 3:

                    case 4:
                        if (player.action == 2)
                        {
                            player.setAction(11);
                        }
                        break;
                    default:
                        break;
                    }
                    keyFire = false;
                }
                else if (keyStar)
                {
                    keyStar = false;
                    // The potion stock is picked by isMale, slot 0 or 1. A potion is used only
                    // when hp is below maxHp and restores 50 × potionLevel. At full health, only the remaining
                    // count is shown.
                    if ((potionCounts[(isMale) ? 0 : 1] > 0))
                    {
                        if (player.hp < player.maxHp)
                        {
                            potionCounts[((isMale) ? 0 : 1)]--;

                            heal(50);
                            showNotice("还有" + potionCounts[((isMale) ? 0 : 1)] + "瓶魔法药水");
                        }
                        else
                        {
                            showNotice("还有" + potionCounts[((isMale) ? 0 : 1)] + "瓶魔法药水");
                        }

                    }
                    else
                    {
                        showNotice("没有魔法药水");
                    }
                }
                else if (keyPound)
                {
                    keyPound = false;
                    int enemyIndex;
                    // Only a positive result is kept as the target, so 0 or a negative result
                    // leaves targetIndex unchanged.
                    if ((enemyIndex = findFarthestEnemy()) > 0)
                    {
                        targetIndex = enemyIndex;
                    }
                }
                else if (keyNum0)
                {
                    if (hasSkill(0))
                    {
                        int skillIndex = indexOfSkill(0);
                        if (skillReady[skillIndex] && player.action < 3)
                        {
                            castSkill(skillIndex);
                        }
                    }
                    keyNum0 = false;
                }
                else if (keyNum7)
                {
                    if (hasSkill(3))
                    {
                        int skillIndex = indexOfSkill(3);
                        if (skillReady[skillIndex] && player.action < 3)
                        {
                            castSkill(skillIndex);
                        }
                    }
                    keyNum7 = false;
                }
                else if (keyNum8)
                {
                    keyNum8 = false;
                }
                else if (keyNum9)
                {
                    if (hasSkill(4))
                    {
                        int skillIndex = indexOfSkill(4);
                        if (skillReady[skillIndex] && player.action < 3)
                        {
                            castSkill(skillIndex);
                        }
                    }
                    keyNum9 = false;
                }
                else if (player.actionDone)
                {
                    // When the player's action is done, the standing animation for the current
                    // direction comes back. hurt is cleared only if the player's action is still
                    // 6..8.
                    switch (player.direction)
                    {
                    case 1:
                        player.setAction(1);
                        break;
                    case 2:
                        player.setAction(0);
                        break;
                    case 3:

                    case 4:
                        player.setAction(2);
                        break;
                    default:
                        break;
                    }
                    player.actionDone = false;
                    if (player.action >= 6 && player.action <= 8)
                    {
                        player.hurt = false;
                    }
                }

                // Fires once per targeting: spellPhase goes from 2 to 3 right after the effect spawns.
                // isFireSpell picks effect -1 or -2.
                if (spellPhase == 2 && targetIndex > 0)
                {
                    spawnEffect((isFireSpell) ? -1 : -2, player);
                    spellPhase = 3;
                }

                // The effect scan sits inside the actor loop. Each live effect is tested
                // actorCount times per tick: checkHit(player) every time when owner >= 0. When
                // owner < 0, it is tested only against actors[targetIndex], and never against index
                // 0.
                for (int i = 0; i < actorCount; i++)
                {
                    actors[i].update();
                    for (int j = 0; j < effectCount; j++)
                    {
                        if (effects[j] != null)
                        {
                            if (effects[j].owner >= 0)
                            {
                                effects[j].checkHit(player);
                            }
                            else
                            {
                                // Because i must be above 0, a targetIndex of 0 never makes an actor a
                                // target.
                                if (i > 0)
                                {
                                    if (i == targetIndex)
                                    {
                                        effects[j].checkHit(actors[i]);
                                    }
                                }
                            }
                        }
                    }
                    handleCollisions(actors[i]);
                    // Actors with alive false count ticks. Once past 500 ticks, and only while off
                    // screen, they are put back with alive true, in action 0 and not actionDone. Kinds 25
                    // and 27 never come back this way.
                    if (!actors[i].alive)
                    {
                        if ((actors[i].kind != 25) && (actors[i].kind != 27))
                        {
                            actors[i].respawnTicks++;
                            if ((actors[i].respawnTicks > 500) && (!isVisible(actors[i])))
                            {
                                actors[i].alive = true;
                                actors[i].actionDone = false;
                                actors[i].action = 0;
                                // respawnTicks restarts at 1, not 0, after an actor is put back.
                                actors[i].respawnTicks = 1;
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
                            if (actors[i].actionDone)
                            {
                                if ((actors[i].action >= 6) && (actors[i].action <= 8))
                                {
                                    handleEnemyAction(actors[i]);
                                    if (player.hurt)
                                    {
                                        // If the enemy's action hurt the player, the enemy's
                                        // state is reset to -1.
                                        setState(actors[i], -1);
                                    }
                                }
                                else if ((actors[i].action >= 9) && actors[i].action <= 11)
                                {
                                    // When an enemy in actions 9..11 is hit and nextRandom(4)
                                    // returns 1, it is pushed back against the player's current
                                    // direction. Direction values 1<->2 and 3<->4 are swapped, and it
                                    // is 0 for any other value. Otherwise it acts normally.
                                    if (nextRandom(4) == 1)
                                    {
                                        int dir = 0;
                                        switch (player.direction)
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
                                else if ((actors[i].action >= 12) && (actors[i].action <= 14))
                                {
                                    // A defeated actor (action 12..14) gets alive false, so from the
                                    // next tick it goes through the return timer above. Its health
                                    // is refilled now, so it comes back full.
                                    actors[i].alive = false;
                                    actors[i].hp = actors[i].maxHp;
                                    // quest kill and collection progress
                                    if (progress.step > 0 && variables[2].value == 0 && actors[i].kind == 23
                                            && progress.stage == 1
                                            && progress.currentCounts[0] < progress.requiredCounts[0])
                                    {
                                        // At most one quest branch can count per defeat: the first
                                        // whose step, stage, variables[2].value, actor kind and
                                        // (for some) random roll all match. The check against
                                        // requiredCounts[0] stops the count from going past the
                                        // target.
                                        showNotice("击败任务怪物石头人");
                                        progress.currentCounts[0]++;
                                        // On reaching the target, step jumps to completedStep and
                                        // completed is set. One messagePending flag is set, and for some
                                        // quests a message slot is replaced with messages[9].
                                        // Which slot is used differs per quest.
                                        if (progress.currentCounts[0] >= progress.requiredCounts[0])
                                        {
                                            progress.step = progress.completedStep;
                                            progress.messages[1] = progress.messages[9];
                                            progress.completed = true;
                                            progress.messagePending[1] = true;
                                        }
                                    }
                                    else if (progress.stage == 3 && progress.step > 1 && variables[2].value == 2
                                            && actors[i].kind == 22
                                            && progress.currentCounts[0] < progress.requiredCounts[0])
                                    {
                                        showNotice("击败任务怪物怨灵");
                                        progress.currentCounts[0]++;
                                        if (progress.currentCounts[0] >= progress.requiredCounts[0])
                                        {
                                            progress.step = progress.completedStep;
                                            progress.messages[2] = progress.messages[9];
                                            progress.completed = true;
                                            progress.messagePending[2] = true;
                                        }
                                    }
                                    else if (progress.stage == 4 && progress.step > 1 && variables[2].value == 3
                                            && actors[i].kind == 22 && nextRandom(10) % 3 == 0
                                            && progress.currentCounts[0] < progress.requiredCounts[0])
                                    {
                                        // A drop-style quest: it counts only when nextRandom(10) %
                                        // 3 == 0, so not every kill advances it.
                                        showNotice("获得宝石碎片");
                                        progress.currentCounts[0]++;
                                        if (progress.currentCounts[0] >= progress.requiredCounts[0])
                                        {
                                            progress.step = progress.completedStep;
                                            progress.messages[5] = progress.messages[9];
                                            progress.completed = true;
                                            progress.messagePending[5] = true;
                                        }
                                    }
                                    else if (progress.stage == 5 && progress.step > 1 && variables[2].value == 4
                                            && actors[i].kind == 23 && nextRandom(10) % 3 == 0
                                            && progress.currentCounts[0] < progress.requiredCounts[0])
                                    {
                                        showNotice("获得冶炼材料");
                                        progress.currentCounts[0]++;
                                        if (progress.currentCounts[0] >= progress.requiredCounts[0])
                                        {
                                            progress.step = progress.completedStep;
                                            progress.completed = true;
                                            progress.messagePending[3] = true;
                                        }
                                    }
                                    else if (progress.stage == 6 && progress.step > 0 && variables[2].value == 5
                                            && actors[i].kind == 24 && nextRandom(10) % 3 == 0
                                            && progress.currentCounts[0] < progress.requiredCounts[0])
                                    {
                                        showNotice("获得绿神水");
                                        progress.currentCounts[0]++;
                                        if (progress.currentCounts[0] >= progress.requiredCounts[0])
                                        {
                                            progress.step = progress.completedStep;
                                            progress.completed = true;
                                            progress.messagePending[1] = true;
                                        }
                                    }
                                    else if (progress.stage == 7 && progress.step > 0 && variables[2].value == 6
                                            && actors[i].kind == 25
                                            && progress.currentCounts[0] < progress.requiredCounts[0])
                                    {
                                        showNotice("摧毁结界");
                                        progress.currentCounts[0]++;
                                        if (progress.currentCounts[0] >= progress.requiredCounts[0])
                                        {
                                            progress.step = progress.completedStep;
                                            progress.completed = true;
                                            progress.messages[1] = progress.messages[9];
                                            progress.messagePending[1] = true;
                                        }
                                    }
                                    else if (progress.stage == 8 && progress.step > 0 && variables[2].value == 7
                                            && actors[i].kind == 23 && nextRandom(10) % 3 == 0
                                            && progress.currentCounts[0] < progress.requiredCounts[0])
                                    {
                                        showNotice("获得紫神水");
                                        progress.currentCounts[0]++;
                                        if (progress.currentCounts[0] >= progress.requiredCounts[0])
                                        {
                                            progress.step = progress.completedStep;
                                            progress.completed = true;
                                            progress.messages[1] = progress.messages[9];
                                            progress.messagePending[7] = true;
                                        }
                                    }
                                    else if (progress.stage == 9 && progress.step > 1 && variables[2].value == 8
                                            && actors[i].kind == 23 && nextRandom(10) == 5
                                            && progress.currentCounts[0] < progress.requiredCounts[0])
                                    {
                                        // This quest needs nextRandom(10) to return exactly 5, a
                                        // narrower roll than the % 3 checks of the others.
                                        showNotice("获得神圣冰块");
                                        progress.currentCounts[0]++;
                                        if (progress.currentCounts[0] >= progress.requiredCounts[0])
                                        {
                                            progress.step = progress.completedStep;
                                            progress.completed = true;
                                            progress.messages[1] = progress.messages[9];
                                            progress.messagePending[4] = true;
                                        }
                                    }
                                    else if (progress.stage == 10 && progress.step > 0
                                            && (variables[2].value == 9 || variables[2].value == 10)
                                            && actors[i].kind == 26 && nextRandom(10) % 3 == 0
                                            && progress.currentCounts[0] < progress.requiredCounts[0])
                                    {
                                        showNotice("扑灭毁灭之火");
                                        progress.currentCounts[0]++;
                                        if (progress.currentCounts[0] >= progress.requiredCounts[0])
                                        {
                                            progress.step = progress.completedStep;
                                            progress.completed = true;
                                            progress.messagePending[4] = true;
                                        }
                                    }
                                    else if (progress.stage == 11 && progress.step > 1 && variables[2].value == 11
                                            && actors[i].kind == 25
                                            && progress.currentCounts[0] < progress.requiredCounts[0])
                                    {
                                        showNotice("摧毁机关");
                                        progress.currentCounts[0]++;
                                        if (progress.currentCounts[0] >= progress.requiredCounts[0])
                                        {
                                            progress.step = progress.completedStep;
                                            progress.completed = true;
                                            progress.messagePending[4] = true;
                                        }
                                    }

                                    // After the quest check, a defeated actor with effectId >= 0
                                    // spawns that effect when nextRandom(4) returns 0.
                                    if (actors[i].effectId >= 0 && nextRandom(4) == 0)
                                    {
                                        spawnEffect(actors[i].effectId, actors[i]);
                                    }
                                }
                                // Clearing actionDone makes each finished action get handled only
                                // once per action.
                                actors[i].actionDone = false;
                            }
                            break;

                        // Kind 27 turns its attack actions into effects. Action 8 picks 101 or 103
                        // by facing, action 6 uses 102 and action 7 uses 104. It then switches to a
                        // follow-up animation, so the effect is not spawned again on the next
                        // tick.
                        case 27:
                            if (actors[i].actionDone)
                            {
                                if (actors[i].action == 8)
                                {
                                    spawnEffect(actors[i].facing == 1 ? 101 : 103, actors[i]);
                                    actors[i].setAction(5);
                                }
                                else if (actors[i].action == 6)
                                {
                                    spawnEffect(102, actors[i]);
                                    actors[i].setAction(3);
                                }
                                else if (actors[i].action == 7)
                                {
                                    spawnEffect(104, actors[i]);
                                    actors[i].setAction(4);
                                }
                                else if (actors[i].action == 13)
                                {
                                    actors[i].alive = false;
                                    // This quest checks only stage and the count, not the step
                                    // or variables[2].value.
                                    if (progress.stage == 12
                                            && progress.currentCounts[0] < progress.requiredCounts[0])
                                    {
                                        showNotice("击败化身恶龙");
                                        progress.currentCounts[0]++;
                                        if (progress.currentCounts[0] >= progress.requiredCounts[0])
                                        {
                                            progress.step = progress.completedStep;
                                            progress.completed = true;
                                            progress.messagePending[4] = true;
                                        }
                                    }
                                    if (actors[i].effectId >= 0 && nextRandom(4) == 0)
                                    {
                                        spawnEffect(actors[i].effectId, actors[i]);
                                    }
                                }
                            }
                            // hit box size per animation
                            switch (actors[i].action)
                            {
                            // For kind 27, the hit box is set again every tick from the current
                            // action. Actions above 8 keep the last size set.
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
                        if (gameTicks % 2 == 0)
                        {
                            updateEnemy(actors[i]);
                        }
                    }
                }

                // A finished effect is freed the tick after it finishes and is not updated on that
                // tick. effectCount is not lowered, so later loops skip null slots.
                for (int i = 0; i < effectCount; i++)
                {
                    if (effects[i] != null)
                    {
                        if (effects[i].finished)
                        {
                            effects[i] = null;
                        }
                        else
                        {
                            effects[i].update();
                        }
                    }
                }

                // one-minute defense boost
                if (player.shieldActive == 1 && currentTime - shieldStartTime > 60000L)
                {
                    // The defense boost ends 60 s after shieldStartTime and takes back 3 defense. Keep
                    // this amount in step with what the boost added.
                    player.shieldActive = 0;
                    shieldStartTime = 0L;
                    player.defense -= 3;
                }

                // one-minute attack boost
                if (player.berserkActive == 1 && currentTime - berserkStartTime > 60000L)
                {
                    // The attack boost works the same way, timed from berserkStartTime, and takes back 5
                    // attack.
                    player.berserkActive = 0;
                    berserkStartTime = 0L;
                    player.attack -= 5;
                }

                // && binds tighter than ||, so this reads as (area 1 AND every 5th tick AND the
                // player's tile is in columns 7..9, rows 22..24) OR every 31st tick anywhere. Add
                // brackets if you change it. At gameTicks 155 both halves hold, but the body still
                // runs only once. Because of short-circuiting, the tile divisions run only on
                // area-1 ticks that are multiples of 5.
                if (variables[2].value == 1 && gameTicks % 5 == 0
                        && player.x / tileWidth >= 7 && player.x / tileWidth <= 9
                        && player.y / tileHeight >= 22 && player.y / tileHeight <= 24
                        || gameTicks % 31 == 0)
                {
                    // Mana goes up by potionLevel each time this fires and is then clamped. With potionLevel 2
                    // and maxMp 100, mana 99 becomes 101 and then 100. Health always gets potionLevel
                    // points here.
                    player.mp += potionLevel;
                    if (player.mp >= player.maxMp)
                    {
                        player.mp = player.maxMp;
                    }
                    heal(1);
                }
                // A HUD slide starts only when hudSlideState is 0, so only one slide runs at a
                // time. The top edge is checked first, then bottom, right and left, using margins
                // of 36/37 and 70.
                if (player.screenY() <= 36 && hudSlideState == 0)
                {
                    hudSlideState = 1;
                }
                else if (player.screenY() > screenHeight - player.height - 37 && hudSlideState == 0)
                {
                    hudSlideState = 2;
                }
                else if (player.drawX > screenWidth - 70 && hudSlideState == 0)
                {
                    hudSlideState = 3;
                }
                else if (player.drawX < 70 && hudSlideState == 0)
                {
                    hudSlideState = 4;
                }
                // Each slide moves one unit per tick until it reaches its limit, then goes back to
                // 0. As the code stands, top and bottom drive statusPanelOffsetY (between -38 and 0) and
                // right and left drive skillBarOffsetX (between 0 and 23). A full top slide from 0 takes
                // 38 ticks, plus one more to reset.
                if (hudSlideState == 1)
                {
                    if (statusPanelOffsetY > -38)
                    {
                        statusPanelOffsetY--;
                    }
                    else
                    {
                        hudSlideState = 0;
                    }
                }
                else if (hudSlideState == 2)
                {
                    if (statusPanelOffsetY < 0)
                    {
                        statusPanelOffsetY++;
                    }
                    else
                    {
                        hudSlideState = 0;
                    }
                }
                else if (hudSlideState == 3)
                {
                    if (skillBarOffsetX < 23)
                    {
                        skillBarOffsetX++;
                    }
                    else
                    {
                        hudSlideState = 0;
                    }
                }
                else if (hudSlideState == 4)
                {
                    if (skillBarOffsetX > 0)
                    {
                        skillBarOffsetX--;
                    }
                    else
                    {
                        hudSlideState = 0;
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

            case 97:
                // Travel is opened by an exit's script (H 97); its images load on its first tick
                // and are freed when it is left.
                if (travelMapImage == null)
                {
                    travelMapImage = loadImage("/map.png");
                }
                if (arrowImage4 == null)
                {
                    arrowImage4 = loadImage("/selarr.png");
                }
                break;

            case 101:
                // The first tick in state 101 loads the splash. After animTicks passes 140, it is
                // freed and the menu icons load only if not already loaded, so coming back here
                // doesn't load them twice.
                if (startupImage == null)
                {
                    startupImage = loadImage("/sp.png");
                }
                else
                {
                    if (animTicks > 140)
                    {
                        startupImage = null;
                        System.gc();

                        if (musicOnIcon == null)
                        {
                            musicOnIcon = loadImage("/music_1.png");
                        }
                        if (musicOffIcon == null)
                        {
                            musicOffIcon = loadImage("/music_2.png");
                        }
                        if (confirmIcon == null)
                        {
                            confirmIcon = loadImage("/yes.png");
                        }
                        if (cancelIcon2 == null)
                        {
                            cancelIcon2 = loadImage("/no.png");
                        }
                        gameState = 103;
                    }
                }
                break;

            default:
                break;
            }
            repaint(0, 0, screenWidth, screenHeight);
            serviceRepaints();
            // Per-tick handshake: after the repaint, the loop spins until framePainted is non-zero
            // and then clears it. So each tick needs its own signal. If nothing ever sets
            // framePainted, the thread stays here.
            while (framePainted == 0)
            {
                Thread.yield();
            }
            framePainted = 0;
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

    // Loads "/<id>.png" once for every positive id, stored at index id.
    private void loadItemImages(byte[] ids) {
        // Each id is used as its own index, so every positive id must be below ids.length.
        // Repeated ids load once, and zero or negative ids are skipped.
        itemImages = new Image[ids.length];
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] > 0 && itemImages[ids[i]] == null) {
                itemImages[ids[i]] = loadImage("/" + ids[i] + ".png");
            }
        }
    }

    /**
     * listRecordStores gives null when no stores exist, which returns false here.
     */
    private static boolean recordStoreExists(String storeName) {
        String[] storeNames = RecordStore.listRecordStores();
        if (storeNames != null) {
            for (byte i = 0; i < storeNames.length; i++) {
                if (storeNames[i].equals(storeName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void saveData() {
        final String storeName = "MAN";

        try {
            // Deleting first leaves the reopened store empty, so the record is added fresh. The
            // setRecord branch runs only if the delete failed and an old record remains.
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreException rse) {
            System.out.println("delete RMS " + storeName + " failure");
        }

        try {
            // The record is 308 bytes plus one per messagePending entry: 16 ints (64), potionLevel (1), two
            // counts (8), three progress bytes (3), one byte and one boolean (2), three 2-byte equipment
            // arrays (6), six 36-byte arrays (216) and stamina and spirit (8), the two stats that
            // did not fit among the 16 ints beside vitality, strength and intellect. loadData
            // reads the same fields in the same order.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Player stats
            dos.writeInt(player.gold);
            System.out.println("read role.money = " + player.gold);
            dos.writeInt(player.hp);
            dos.writeInt(player.maxHp);
            dos.writeInt(player.mp);
            dos.writeInt(player.maxMp);
            dos.writeInt(player.attack);
            dos.writeInt(player.defense);
            dos.writeInt(player.vitality);
            dos.writeInt(player.strength);
            dos.writeInt(player.level);
            dos.writeInt(player.exp);
            dos.writeInt(player.nextExp);
            dos.writeInt(player.intellect);
            dos.writeInt(player.points);
            dos.writeInt(player.rank);
            dos.writeInt(player.id);

            // Game state
            dos.writeByte(potionLevel);
            dos.writeInt(ownedCounts[isMale ? 0 : 1]);
            dos.writeInt(potionCounts[isMale ? 0 : 1]);

            dos.writeByte(progress.stage);
            dos.writeByte(progress.completedStep);
            dos.writeByte(progress.step);

            for (int i = 0; i < progress.messagePending.length; i++) {
                dos.writeBoolean(progress.messagePending[i]);
            }
            dos.writeByte(progress.currentCounts[0]);
            dos.writeBoolean(progress.completed);

            // Equipped items
            for (int i = 0; i < equippedItems.length; i++) {
                dos.writeByte(equippedItems[i]);
            }
            for (int i = 0; i < equippedItems.length; i++) {
                dos.writeByte(equippedBonusTypes[i]);
            }
            for (int i = 0; i < equippedItems.length; i++) {
                dos.writeByte(equippedUpgrades[i]);
            }

            // Item slots
            for (int i = 0; i < inventory.length; i++) {
                dos.writeByte(inventory[i]);
            }
            for (int i = 0; i < inventory.length; i++) {
                dos.writeByte(bagBonusTypes[i]);
            }
            for (int i = 0; i < inventory.length; i++) {
                dos.writeByte(bagUpgrades[i]);
            }
            for (int i = 0; i < inventory.length; i++) {
                dos.writeByte(storageItems[i]);
            }
            for (int i = 0; i < inventory.length; i++) {
                dos.writeByte(storageBonusTypes[i]);
            }
            for (int i = 0; i < inventory.length; i++) {
                dos.writeByte(storageUpgrades[i]);
            }
            dos.writeInt(player.stamina);
            dos.writeInt(player.spirit);

            // The store is opened only after all bytes are built, so a failure while writing
            // fields never reaches the record.
            saveStore = RecordStore.openRecordStore(storeName, true);

            byte[] data = baos.toByteArray();

            if (saveStore.getNumRecords() == 0) {
                saveRecordId = saveStore.addRecord(data, 0, data.length);
            } else {
                saveStore.setRecord(saveRecordId, data, 0, data.length);
            }

            saveStore.closeRecordStore();
            dos.close();
            baos.close();

        } catch (Exception e) {
            // On any failure the store is closed and the save is dropped. Nothing is reported to
            // the caller.
            try {
                saveStore.closeRecordStore();
            } catch (Exception ex) {
            }
            System.out.println("DataSave() exception");

        }
    }

    private void loadData() {

        final String storeName = "MAN";
        byte[] data = new byte[4];

        try {
            saveStore = RecordStore.openRecordStore(storeName, true);

            // The id before the next one is the record added most recently, the only one this
            // store keeps. A new store yields 1, so 0 here, and the add below replaces it.
            saveRecordId = saveStore.getNextRecordID();
            if (saveRecordId > 0) {
                saveRecordId--;
            }
            System.out.println("rs.getNumRecords() == " + saveStore.getNumRecords());
            if (saveStore.getNumRecords() == 0) {
                // An empty store gets a 4-byte zero placeholder and nothing is read, so every
                // field keeps the value initGame set.
                saveRecordId = saveStore.addRecord(data, 0, data.length);
            } else {
                // A record shorter than the layout, such as that placeholder, throws EOFException
                // partway through. The fields read so far stay updated and the rest keep their old
                // values.
                data = saveStore.getRecord(saveRecordId);

                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);

                // Player stats
                player.gold = dis.readInt();
                System.out.println("read role.money = " + player.gold);
                player.hp = dis.readInt();
                player.maxHp = dis.readInt();
                player.mp = dis.readInt();
                player.maxMp = dis.readInt();
                player.attack = dis.readInt();
                player.defense = dis.readInt();
                player.vitality = dis.readInt();
                player.strength = dis.readInt();
                player.level = dis.readInt();
                player.exp = dis.readInt();
                player.nextExp = dis.readInt();
                player.intellect = dis.readInt();
                player.points = dis.readInt();
                player.rank = dis.readInt();
                player.id = dis.readInt();

                // Game state
                potionLevel = dis.readByte();
                ownedCounts[isMale ? 0 : 1] = dis.readInt();
                potionCounts[isMale ? 0 : 1] = dis.readInt();

                progress.stage = dis.readByte();
                // progress is replaced by a fresh QuestStage of that stage. The new one
                // receives every field read after this point, so completedStep, step,
                // messagePending and the rest must be read only after the swap.
                progress = new QuestStage(progress.stage);
                progress.completedStep = dis.readByte();
                progress.step = dis.readByte();

                // messagePending's length comes from the QuestStage constructor and must equal the
                // length saveData wrote, or every later field shifts.
                for (int i = 0; i < progress.messagePending.length; i++) {
                    progress.messagePending[i] = dis.readBoolean();
                }
                // At stage 2, when message 5 has been seen but message 6 has not, the stage's
                // title and hint are replaced with this quest text.
                if (progress.messagePending[6] && !progress.messagePending[5] && progress.stage == 2) {
                    progress.title = "护送合成宝典";
                    progress.hint = "把合成宝典交给仓库管理员，仓库管理员在九黎村的西北角。";
                }
                progress.currentCounts[0] = dis.readByte();
                progress.completed = dis.readBoolean();

                // Equipped items
                for (int i = 0; i < 2; i++) {
                    // The fixed counts of 2 here and 36 below match the array sizes set in
                    // initGame. saveData writes by array length, so the sizes and these counts
                    // must change together.
                    equippedItems[i] = dis.readByte();
                }
                for (int i = 0; i < 2; i++) {
                    equippedBonusTypes[i] = dis.readByte();
                }
                for (int i = 0; i < 2; i++) {
                    equippedUpgrades[i] = dis.readByte();
                }

                // Item slots
                for (int i = 0; i < 36; i++) {
                    inventory[i] = dis.readByte();
                }
                for (int i = 0; i < 36; i++) {
                    bagBonusTypes[i] = dis.readByte();
                }
                for (int i = 0; i < 36; i++) {
                    bagUpgrades[i] = dis.readByte();
                }
                for (int i = 0; i < 36; i++) {
                    storageItems[i] = dis.readByte();
                }
                for (int i = 0; i < 36; i++) {
                    storageBonusTypes[i] = dis.readByte();
                }
                for (int i = 0; i < 36; i++) {
                    storageUpgrades[i] = dis.readByte();
                }
                player.stamina = dis.readInt();
                player.spirit = dis.readInt();

                dis.close();
                bais.close();
            }

            saveStore.closeRecordStore();
        } catch (Exception e) {
            try {
                saveStore.closeRecordStore();
            } catch (Exception ex) {
            }
            System.out.println("DataLoad() exception");

        }
    }

    private void clearCachedImages() {
        backgroundImage3 = null;
        arrowImage4 = null;
        buttonImage2 = null;
        boxImage = null;
        skillIcons = null;
        animCursors = null;
        animFrames = null;
        storyImages = null;
    }

    // Draws the text in lines of lineWidth characters; lines past the bottom only record their start index.
    private void drawWrappedText(Graphics g, String text, int endIndex) {
        // lineY is the y position in pixels, and lineStart is the character index where each
        // line starts.
        int lineY = this.storyTextY;
        int lineStart = this.storyFirstChar;
        // MIDP's setColor(int) uses only the low 24 bits, so this is white.
        g.setColor(0xFFFFFFFF);
        // The loop runs while lineStart <= endIndex, so a length that is an exact multiple of
        // lineWidth ends with an empty line. With 36 and 18, lines start at 0, 18 and 36; the last
        // draws nothing at x 18 but still moves y down.
        while (lineStart <= endIndex) {
            if (lineY > screenHeight - charHeight) {
                // Each line past the bottom overwrites lastHiddenLineStart, so it ends as the start index of
                // the last hidden line.
                this.lastHiddenLineStart = (short) lineStart;
            } else {
                if (endIndex < lineStart + lineWidth) {
                    int charCount = endIndex - lineStart;
                    int xOffset = 18;
                    if (charCount != 0) {
                        // The last partial line is centred. For example, 6 characters at 12 pixels
                        // spacing on a 176-wide screen give x = 88 - 36 = 52.
                        xOffset = (screenWidth >> 1) - (charCount * charSpacing >> 1);
                    }
                    g.drawString(text.substring(lineStart, endIndex), xOffset, lineY, 0);
                } else {
                    g.drawString(text.substring(lineStart, lineStart + lineWidth), 18, lineY, 0);
                }
                lineY += charHeight;
            }
            lineStart += lineWidth;
        }
    }

    private void initStory(byte level) {
        this.storyImages = new Image[1];

        this.storyImages[0] = loadImage("/story.png");

        gameState = -2;
        revealedChars = 0;
        storyFirstChar = 0;
        frameDelay = 50;
        baseY = screenHeight;
        gameTicks = 0;
        statusPanelOffsetY = 16;
        skillBarOffsetX = 16;
    }

    private void initGame(byte mode) {
        this.statusPanelOffsetY = 0;
        this.skillBarOffsetX = 0;
        this.cornerPadImage = loadImage("/rightpad.png");

        isMale = true;

        potionLevel = 1;

        ownedCounts = new int[2];
        potionCounts = new int[2];

        // These four arrays and skillIcons share one length. The loop below walks skillReady.length and
        // indexes skillCooldowns with it.
        this.skillReady = new boolean[isMale ? 5 : 6];
        this.skillCooldowns = new int[isMale ? 5 : 6];
        this.skillHotkeys = new byte[isMale ? 5 : 6];
        this.skillRanks = new byte[isMale ? 5 : 6];

        if (isMale) {
            skillHotkeys[0] = 1;
            skillHotkeys[1] = 2;
            skillHotkeys[2] = 3;
            skillHotkeys[3] = 4;
            skillHotkeys[4] = 0;

            skillRanks[0] = 1;
            skillRanks[1] = 2;
            skillRanks[2] = 3;
            skillRanks[3] = 4;
            skillRanks[4] = 5;

        } else {
            skillHotkeys[0] = 2;
            skillHotkeys[1] = 1;
            skillHotkeys[2] = 3;
            skillHotkeys[3] = 4;
            skillHotkeys[4] = 5;
            skillHotkeys[5] = 0;
            skillRanks[0] = 3;
            skillRanks[1] = 4;
            skillRanks[2] = 5;
            skillRanks[3] = 6;
            skillRanks[4] = 7;
            skillRanks[5] = 8;
        }

        for (int i = 0; i < this.skillReady.length; i++) {
            this.skillReady[i] = true;
            this.skillCooldowns[i] = 16;
        }

        this.skillIcons = new Image[isMale ? 5 : 6];
        for (int j = 0; j < this.skillIcons.length; j++) {
            // Names run /jn0.png to /jn4.png, or from /jnm0.png for the six-entry set.
            this.skillIcons[j] = loadImage("/jn" + (isMale ? "" : "m") + j + ".png");
        }
        faceImages = new Image[4];

        for (int i = 0; i < faceImages.length; i++) {
            faceImages[i] = loadImage("/f" + i + ".png");
        }
        buttonImages = new Image[4];

        for (int i = 0; i < buttonImages.length; i++) {
            buttonImages[i] = loadImage("/i" + i + ".png");
        }
        frameDelay = 40;
        this.targetMarkerAnim = new AnimCursor();
        this.targetMarkerAnim.load(new DataInputStream(this.getClass().getResourceAsStream("/kulou.dat")));
        this.targetMarkerImage = loadImage("/kulou.png");
        this.minimapImage = loadImage("/map.png");
        bannerImage2 = loadImage("/gold.png");
        iconImage = loadImage("/star.png");

        this.boxImage = loadImage("/box.png");
        this.slotImage = loadImage("/35.png");
        this.hpBarImage = loadImage("/hp.png");
        this.mpBarImage = loadImage("/mp.png");
        this.expBarImage = loadImage("/exp.png");
        this.backImage = loadImage("/back.png");
        this.headImage = loadImage("/head.png");
        // digitStripImage is static, so it is loaded once and kept across later calls.
        if (digitStripImage == null) {
            digitStripImage = loadImage("/number.png");
        }

        clearScript();
        scriptState = 5;
        nextVariableSlot = 0;
        variableCount = 0;

        variables = new MenuSlot[4];

        loadScreenImages = new Image[1];
        for (int i = 0; i < loadScreenImages.length; i++) {
            loadScreenImages[i] = loadImage("/load" + i + ".png");
        }

        questionMarkImage = loadImage("/why");
        exclamationMarkImage = loadImage("/oh");
        setPendingMessage("");
        menuItems = null;
        currentPak = new ResourceCache("/m.pak");
        loadSprites();
        currentPak.load();

        commandPak = new ResourceCache("/co");
        cameraY = 0;
        cameraX = 0;
        progress = new QuestStage(1);
        this.equippedItems = new byte[2];
        this.equippedBonusTypes = new byte[2];
        this.equippedUpgrades = new byte[2];
        inventory = new byte[36];
        bagBonusTypes = new byte[36];
        bagUpgrades = new byte[36];
        this.visibleBagItems = new byte[4];
        this.storageItems = new byte[36];
        this.storageBonusTypes = new byte[36];
        this.storageUpgrades = new byte[36];

        inventory[0] = 1;
        inventory[1] = 21;

        // The player is created and reset only once. Later games reuse it with its current stats
        // and only add it back to actors.
        if (player == null) {
            player = new Sprite(0, 0);

            actors[actorCount++] = player;
            player.reset();
            player.cooldown = 0;
        } else {
            actors[actorCount++] = player;
        }
        startScript(commandPak, "/var.s");
        for (int i = 0; i < this.scriptLineCount; i++) {
            processScript();
        }
        // Mode 0 starts a new game and mode 1 continues from the save. Any other mode runs neither
        // script.
        if (mode == 0) {
            startScript(commandPak, "/start.s");
        } else if (mode == 1) {
            // Loading comes after the bag arrays, progress and player exist, since loadData writes
            // straight into them.
            loadData();
            startScript(commandPak, "/start1.s");
        }
    }

    private void clearScene() {
        for (int i = 0; i < actorCount; i++) {
            actors[i] = null;
        }
        if (roadImage != null) {
            roadImage = null;
        }
        if (caveImage != null) {
            caveImage = null;
        }
        if (forestImage != null) {
            forestImage = null;
        }
        if (rockImage != null) {
            rockImage = null;
        }
        if (desertImage != null) {
            desertImage = null;
        }
        if (grassImage != null) {
            grassImage = null;
        }
        fireFrames = null;
        rightArrowImage = null;
        upArrowImage = null;
        downArrowImage = null;
        holeImage = null;
        actorCount = 0;
        // Actors and scene images are dropped before the next level loads. System.gc only requests
        // a collection.
        System.gc();
    }

    private void loadScene(String mapFile) {
        // Clearing before the new cache is created frees the previous scene first.
        clearScene();
        clearEffects();
        currentPak = new ResourceCache(mapFile);
    }

    private void loadLevel(int levelId) {
        gameState = -10;
        clearScene();
        clearEffects();
        loadScreenImages = new Image[1];
        for (int i = 0; i < loadScreenImages.length; i++) {
            loadScreenImages[i] = loadImage("/load" + i + ".png");
        }
        this.frameCounter = 0;
        scriptState = 3;

        loadScene("/" + levelId);
        startScript(currentPak, "/1.s");
    }

    private void clearEffects() {
        for (int i = 0; i < effectCount; i++) {
            effects[i] = null;
        }
        effectCount = 0;
        tilesetImage = null;
        System.gc();
    }

    /**
     * Game-key codes and the number keys 2, 8, 4, 6 and 5 (ASCII 50, 56, 52, 54, 53) map onto one
     * code per action. Any other key returns 0, which no action uses.
     */
    private static int mapKeyCode(int keyCode) {
        int action = 0;
        switch (keyCode) {
            case -1:
            case KEY_NUM2:
                action = -1;
                break;
            case -2:
            case KEY_NUM8:
                action = -2;
                break;
            case -3:
            case KEY_NUM4:
                action = -3;
                break;
            case -4:
            case KEY_NUM6:
                action = -4;
                break;
            case -6:
            case -5:
            case KEY_NUM5:
                action = -5;
                break;
            case -7:
                action = -7;
                break;
        }
        return action;
    }

	// Maps game actions to direction codes, soft and fire keys to -5..-7,
	// and QWERTY letter keys to their keypad digit equivalents.
	private int normalizeKeyCode(int keyCode) {
		// The raw code is made positive first, so a soft key sent as -6 is matched as 6 by the
		// switch further down.
		this.lastKey = Math.abs(keyCode);
		// This keeps the unmapped code, so the letter-to-digit switch still applies after a game
		// action has replaced lastKey.
		int unmappedKey = this.lastKey;
		try {
			// getGameAction throws IllegalArgumentException for a code the device does not know;
			// the catch keeps the absolute value in that case.
			switch (getGameAction(keyCode)) {
			case DOWN:
				this.lastKey = -2;
				break;
			case UP:
				this.lastKey = -1;
				break;
			case RIGHT:
				this.lastKey = -4;
				break;
			case LEFT:
				this.lastKey = -3;
			case 3:
			case 4:
			default:
			}
		} catch (Exception e) {

		}
		// Raw soft and fire codes from different handsets become -5 (fire), -6 and -7.
		switch (this.lastKey) {
		case 20:
		case 8:
		case 5:
			this.lastKey = -5;
			break;
		case 21:
		case 6:
			this.lastKey = -6;
			break;
		case 22:
		case 7:
			this.lastKey = -7;
		}
		// Runs last, so it overrides the mappings above. For example, 'r' (114) becomes '1' (49).
		switch (unmappedKey) {
		case 106:
		case KEY_POUND:
			this.lastKey = KEY_POUND;
			break;
		case 117:
		case KEY_STAR:
			this.lastKey = KEY_STAR;
			break;
		case 109:
		case KEY_NUM0:
			this.lastKey = KEY_NUM0;
			break;
		case 114:
		case KEY_NUM1:
			this.lastKey = KEY_NUM1;
			break;
		case 116:
		case KEY_NUM2:
			this.lastKey = KEY_NUM2;
			break;
		case 121:
		case KEY_NUM3:
			this.lastKey = KEY_NUM3;
			break;
		case 102:
		case KEY_NUM4:
			this.lastKey = KEY_NUM4;
			break;
		case 103:
		case KEY_NUM5:
			this.lastKey = KEY_NUM5;
			break;
		case 104:
		case KEY_NUM6:
			this.lastKey = KEY_NUM6;
			break;
		case 118:
		case KEY_NUM7:
			this.lastKey = KEY_NUM7;
			break;
		case 98:
		case KEY_NUM8:
			this.lastKey = KEY_NUM8;
			break;
		case 110:
		case KEY_NUM9:
			this.lastKey = KEY_NUM9;
		}
		return this.lastKey;
	}

	/**
	 * The bounds are strict, so a touch exactly on a rectangle's edge counts as outside.
	 */
	private static boolean inRect(int xPoint, int yPoint, int rectX, int rectY,
			int rectW, int rectH) {
		if (xPoint > rectX && xPoint < rectX + rectW && yPoint > rectY
				&& yPoint < rectY + rectH)
			return true;
		return false;
	}

	protected final void pointerPressed(int x, int y) {
		// The 40x40 bottom corners act as the left (-6) and right (-7) soft keys.
		if (inRect(x, y, 0, screenHeight - 40, 40, 40)) {
			keyPressed(-6);
			return;
		}
		if (inRect(x, y, screenWidth - 40, screenHeight - 40, 40, 40)) {
			keyPressed(-7);
			return;
		}
		// With skillBarOffsetX under 22 the keypad column sits at the right edge. The branch below it is
		// reached only when skillBarOffsetX is 22 or more, and then the column sits at x=1.
		if (this.skillBarOffsetX < 22) {
			if (inRect(x, y, screenWidth - 22, 40, 22, 22)) {
				keyPressed(KEY_NUM1);
			} else if (inRect(x, y, screenWidth - 22, 66, 22, 22)) {
				keyPressed(KEY_NUM3);
			} else if (inRect(x, y, screenWidth - 22, 94, 22, 22)) {
				keyPressed(KEY_NUM7);
			} else if (inRect(x, y, screenWidth - 22, 121, 22, 22)) {
				keyPressed(KEY_NUM9);
			} else if (inRect(x, y, screenWidth - 22, 148, 22, 22)) {
				keyPressed(KEY_NUM0);
			} else if (inRect(x, y, screenWidth - 22, 175, 22, 22)) {
				keyPressed(KEY_STAR);
			} else if (inRect(x, y, screenWidth - 22, 202, 22, 22)) {
				keyPressed(KEY_POUND);
				return;
			}
			return;
		}
		if (this.skillBarOffsetX > 0) {
			if (inRect(x, y, 1, 40, 22, 22)) {
				keyPressed(KEY_NUM1);
			} else if (inRect(x, y, 1, 66, 22, 22)) {
				keyPressed(KEY_NUM3);
			} else if (inRect(x, y, 1, 94, 22, 22)) {
				keyPressed(KEY_NUM7);
			} else if (inRect(x, y, 1, 121, 22, 22)) {
				keyPressed(KEY_NUM9);
			} else if (inRect(x, y, 1, 148, 22, 22)) {
				keyPressed(KEY_NUM0);
			} else if (inRect(x, y, 1, 175, 22, 22)) {
				keyPressed(KEY_STAR);
			} else if (inRect(x, y, 1, 202, 22, 22)) {
				keyPressed(KEY_POUND);
				return;
			}
			return;
		}
	}

	/**
	 * This mirrors pointerPressed, so each touch sends a release for the same key it pressed.
	 */
	protected final void pointerReleased(int x, int y) {
		if (inRect(x, y, 0, screenHeight - 40, 40, 40)) {
			keyReleased(-6);
			return;
		}
		if (inRect(x, y, screenWidth - 40, screenHeight - 40, 40, 40)) {
			keyReleased(-7);
			return;
		}
		if (this.skillBarOffsetX < 22) {
			if (inRect(x, y, screenWidth - 22, 40, 22, 22)) {
				keyReleased(KEY_NUM1);
			} else if (inRect(x, y, screenWidth - 22, 66, 22, 22)) {
				keyReleased(KEY_NUM3);
			} else if (inRect(x, y, screenWidth - 22, 94, 22, 22)) {
				keyReleased(KEY_NUM7);
			} else if (inRect(x, y, screenWidth - 22, 121, 22, 22)) {
				keyReleased(KEY_NUM9);
			} else if (inRect(x, y, screenWidth - 22, 148, 22, 22)) {
				keyReleased(KEY_NUM0);
			} else if (inRect(x, y, screenWidth - 22, 175, 22, 22)) {
				keyReleased(KEY_STAR);
			} else if (inRect(x, y, screenWidth - 22, 202, 22, 22)) {
				keyReleased(KEY_POUND);
				return;
			}
			return;
		}
		if (this.skillBarOffsetX > 0) {
			if (inRect(x, y, 1, 40, 22, 22)) {
				keyReleased(KEY_NUM1);
			} else if (inRect(x, y, 1, 66, 22, 22)) {
				keyReleased(KEY_NUM3);
			} else if (inRect(x, y, 1, 94, 22, 22)) {
				keyReleased(KEY_NUM7);
			} else if (inRect(x, y, 1, 121, 22, 22)) {
				keyReleased(KEY_NUM9);
			} else if (inRect(x, y, 1, 148, 22, 22)) {
				keyReleased(KEY_NUM0);
			} else if (inRect(x, y, 1, 175, 22, 22)) {
				keyReleased(KEY_STAR);
			} else if (inRect(x, y, 1, 202, 22, 22)) {
				keyReleased(KEY_POUND);
				return;
			}
			return;
		}
	}

	public final void keyPressed(int keyCode) {
		keyCode = normalizeKeyCode(keyCode);
		// In state 5 any key opens the title menu and is not queued.
		if (gameState == 5) {
			this.pendingState = 5;
			this.openTitleMenu();
			return;
		}
		this.keyPending = true;
		// -11, which normalizeKeyCode has made 11, is treated as the right soft key.
		this.pendingKey = keyCode == 11 ? -7 : keyCode;
	}

  // Handles the pending key press according to the current screen state.
  private void processKey()
  {
    if (!keyPending) {
      return;
    }
    switch (gameState) {
      // Exit screen. Fire opens the portal URL and then ends the game loop, whose end quits the
      // MIDlet. A failed request is swallowed so that the exit still happens. The -7 key exits
      // without opening the URL.
      case -124:
        if (mapKeyCode(pendingKey) == -5) {
          try {
            ARPGMIDlet.instance.platformRequest(this.portalUrl);
          } catch (Exception e) {}
          isRunning = false;
        }
        if (mapKeyCode(pendingKey) == -7) {
          isRunning = false;
        }
        break;
      case -3:
        // Intro text screens. On -3 or -2, the -7 key skips straight into a new game with isMale
        // set. Down, or KEY_NUM8 (56), only raises keyDown.
        if (pendingKey == -7) {
          clearCachedImages();
          isMale = true;
          initGame((byte) 0);
          break;
        }
        if (pendingKey != -2 && pendingKey != KEY_NUM8) {
          break;
        }
        keyDown = true;
        break;
      case -2:
        if (pendingKey == -7) {
          // A hidden line is copied into storyFirstChar on the first press only, then zeroed so later
          // presses do not reapply it.
          if (lastHiddenLineStart > 0) {
            storyFirstChar = (short) lastHiddenLineStart;
            lastHiddenLineStart = 0;
          }
          // Once the whole text is revealed, the next press starts the game.
          if (revealedChars >= storyLength) {
            clearCachedImages();
            isMale = true;
            initGame((byte) 0);
            break;
          }
          // Advances by one full step only while that stays below storyLength. Example: length
          // 100, revealed 90, step 18 gives 108, so this press does nothing and the rest appears
          // on its own.
          if (revealedChars + lineWidth < storyLength) {
            revealedChars += lineWidth;
            if (revealedChars > storyLength) {
              revealedChars = storyLength;
            }
          }
          break;
        }
        if (pendingKey != -2 && pendingKey != KEY_NUM8) {
          break;
        }
        keyDown = true;
        break;
      case -1:
      case 82:
      case 83:
      case 84:
      case 86:
      case 87:
      case 89:
        if (mapKeyCode(pendingKey) == -7) {
          // Closing any quest dialog frees its images and then advances the quest chain by at most
          // one stage, and only when the current quest is completed. The dialog state tells which
          // stage applies: -1 covers 1→2, 6→7 and 7→8; 84 covers 2→3; 86 covers 3→4; 87 covers 4→5;
          // 82 covers 5→6; 89 covers 8→9; 83 covers 9→10 through 12→13.
          headerImage = null;
          arrowImage4 = null;
          System.gc();
          if (gameState == -1) {
            if (progress.completed) {
              if (progress.stage == 1) {
                progress = new QuestStage(2);
              } else if (progress.stage == 6) {
                progress = new QuestStage(7);
              } else if (progress.stage == 7) {
                payReward();
                // This transition and the stage 11 and 12 ones load a map and break before the
                // gameState = 6 below, so gameState is left as loadLevel sets it.
                progress = new QuestStage(8);
                loadLevel(0);
                break;
              }
            }
          } else if (gameState == 84) {
            if (progress.completed && progress.stage == 2) {
              progress = new QuestStage(3);
            }
          } else if (gameState == 86) {
            if (progress.completed && progress.stage == 3) {
              progress = new QuestStage(4);
            }
          } else if (gameState == 87) {
            if (progress.completed && progress.stage == 4) {
              progress = new QuestStage(5);
            }
          } else if (gameState == 82) {
            if (progress.completed && progress.stage == 5) {
              progress = new QuestStage(6);
            }
          } else if (gameState == 89) {
            if (progress.completed && progress.stage == 8) {
              progress = new QuestStage(9);
            }
          } else if (gameState == 83 && progress.completed) {
            if (progress.stage == 9) {
              progress = new QuestStage(10);
            } else if (progress.stage == 10) {
              progress = new QuestStage(11);
            } else {
              if (progress.stage == 11) {
                progress = new QuestStage(12);
                loadLevel(12);
                break;
              }
              if (progress.stage == 12) {
                progress = new QuestStage(13);
                loadLevel(0);
                break;
              }
            }
          }
          // Reached by every close that did not load a map, whether or not the quest advanced.
          gameState = 6;
          break;
        }
        if (mapKeyCode(pendingKey) == -2) {
          keyDown = true;
          break;
        }
        if (mapKeyCode(pendingKey) == -1) {
          keyUp = true;
        }
        break;
      case 2:
        switch (mapKeyCode(pendingKey)) {
          case -5:
            // Title menu with items 0 to 6. Items 3 to 5 record menuState = 2, so their
            // screens come back here: see states 3, 44 and 103.
            switch (cursor) {
              case 0:
                revealedChars = 0;
                storyLength = (short) chapterText.length();
                storyTextY = 150;
                storyShown = true;
                // The title images are dropped before the intro loads its own. System.gc() is only
                // a hint to the VM.
                optionImages = null;
                titleImage = null;
                System.gc();
                cursor = 0;
                initStory((byte) 0);
                break;
              case 1:
                storyShown = false;
                optionImages = null;
                titleImage = null;
                System.gc();
                cursor = 0;
                // Continue only starts when a "MAN" save exists. Otherwise the menu stays on this
                // state with the title images already released.
                if (recordStoreExists("MAN")) {
                  initGame((byte) 1);
                }
                break;
              case 2:
                try {
                  ARPGMIDlet.instance.platformRequest(this.portalUrl);
                } catch (Exception e) {}
                isRunning = false;
                break;
              case 3:
                menuState = gameState;
                titleImage = null;
                if (dialogBackground == null) {
                  dialogBackground = loadImage("/red0.png");
                }
                gameState = 103;
                break;
              case 4:
                menuState = gameState;
                titleImage = null;
                if (dialogBackground == null) {
                  dialogBackground = loadImage("/red0.png");
                }
                menuItems = splitText(infoTexts[0], screenWidth - 10, textFont, '\n');
                textTop = 45;
                gameState = 3;
                break;
              case 5:
                menuState = gameState;
                titleImage = null;
                if (dialogBackground == null) {
                  dialogBackground = loadImage("/red0.png");
                }
                menuItems = splitText(infoTexts[1], screenWidth - 10, textFont, '\n');
                textTop = 35;
                gameState = 44;
                break;
              case 6:
                if (dialogBackground == null) {
                  dialogBackground = loadImage("/red0.png");
                }
                gameState = 108;
                break;
              default:
                break;
            }
            break;
          case -4:
            // Item 1 (continue) is skipped in both directions when no "MAN" save exists. The index
            // wraps from 7 to 0 and from -1 to 6.
            cursor++;
            if (cursor == 1 && !recordStoreExists("MAN")) {
              cursor++;
            }
            if (cursor == 7) {
              cursor = 0;
            }
            break;
          case -3:
            cursor--;
            if (cursor == 1 && !recordStoreExists("MAN")) {
              cursor--;
            }
            if (cursor == -1) {
              cursor = 6;
            }
            break;
          default:
            break;
        }
        break;
      case 3:
      case 44:
        if (pendingKey == -7) {
          // Help text opened from the title returns to the title and reloads its image. Opened
          // from anywhere else, it returns to the pause menu.
          if (menuState == 2) {
            menuItems = null;
            dialogBackground = null;
            System.gc();
            if (titleImage == null) {
              titleImage = loadImage("/title.png");
            }
            gameState = 2;
            break;
          }
          openPauseMenu();
          break;
        }
        // Up accepts -1 or KEY_NUM2 (50). Down accepts -2 or KEY_NUM8 (56).
        if (pendingKey != -2 && pendingKey != KEY_NUM8) {
          if (pendingKey != -1 && pendingKey != KEY_NUM2) {
            break;
          }
          keyUp = true;
          break;
        }
        keyDown = true;
        break;
      // Message screens close on any key and return to pendingState. Every caller must set
      // pendingState before entering one of these states.
      case 4:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 70:
      case 71:
      case 72:
      case 73:
      case 98:
        gameState = pendingState;
        break;
      case 6:
        switch (pendingKey) {
          case -7:
            openStatusMenu();
            break;
          case -6:
            openPauseMenu();
            break;
          case -5:
          case KEY_NUM5:
            // On maps with id above 1, other than 6, 11 and 12, fire only raises keyFire. Maps 0,
            // 1, 6, 11 and 12 first check each listed handleAreaClick, each given by four bounds,
            // before the flag is set.
            if (variables[2].value > 1 && variables[2].value != 6 && variables[2].value != 11 && variables[2].value != 12) {
              keyFire = true;
              break;
            }
            if (variables[2].value == 0) {
              handleAreaClick(17, 19, 13, 15);
              keyFire = true;
              break;
            }
            if (variables[2].value == 1) {
              handleAreaClick(23, 25, 24, 26);
              handleAreaClick(34, 36, 22, 24);
              handleAreaClick(7, 9, 21, 23);
              handleAreaClick(13, 15, 7, 9);
              handleAreaClick(7, 9, 2, 4);
              handleAreaClick(33, 35, 1, 3);
              keyFire = true;
              break;
            }
            if (variables[2].value == 6) {
              handleAreaClick(18, 20, 8, 10);
              keyFire = true;
              break;
            }
            if (variables[2].value == 11) {
              handleAreaClick(18, 20, 19, 21);
              keyFire = true;
              break;
            }
            if (variables[2].value == 12) {
              handleAreaClick(8, 10, 5, 7);
              keyFire = true;
            }
            break;
          case -4:
          // KEY_NUM4 and KEY_NUM6 only move. KEY_NUM2 and KEY_NUM8 below raise both their digit
          // flag and a direction flag.
          case KEY_NUM6:
            keyRight = true;
            break;
          case -3:
          case KEY_NUM4:
            keyLeft = true;
            break;
          case -2:
            keyDown = true;
            break;
          case -1:
            keyUp = true;
            break;
          case KEY_POUND:
            keyPound = true;
            break;
          case KEY_STAR:
            keyStar = true;
            break;
          case KEY_NUM0:
            keyNum0 = true;
            break;
          case KEY_NUM1:
            keyNum1 = true;
            break;
          case KEY_NUM2:
            keyNum2 = true;
            keyUp = true;
            break;
          case KEY_NUM3:
            keyNum3 = true;
            break;
          case KEY_NUM7:
            keyNum7 = true;
            break;
          case KEY_NUM8:
            keyNum8 = true;
            keyDown = true;
            break;
          case KEY_NUM9:
            keyNum9 = true;
            break;
          default:
            break;
        }
        break;
      // Like the message screens above: any key returns to pendingState.
      case 7:
      case 12:
      case 14:
      case 18:
      case 26:
      case 28:
      case 41:
      case 68:
      case 75:
      case 76:
      case 78:
      case 79:
      case 80:
      case 99:
        gameState = pendingState;
        break;
      case 8:
        if (mapKeyCode(pendingKey) == -5) {
          // Pages through menuItems two lines at a time. When fewer than three lines remain past
          // textScroll, fire closes the text, returns to play and lets the script that showed it
          // (scriptState 4) run on. Example with 5 lines: scroll 0→2→4, then the next press
          // closes.
          if (textScroll < menuItems.length - 2) {
            if (menuItems.length - textScroll > 1) {
              textScroll += 2;
              break;
            }
            textScroll++;
            break;
          }
          scriptState = 3;
          gameState = 6;
        }
        break;
      case 10:
        if (mapKeyCode(pendingKey) == -7) {
          gameState = 21;
          break;
        }
        if (pendingKey != -2 && pendingKey != KEY_NUM8) {
          break;
        }
        keyDown = true;
        break;
      case 11:
        switch (mapKeyCode(pendingKey)) {
          case -7:
            cursor = 0;
            gameState = 6;
            break;
          case -5:
            // Pause menu items 0 to 4: resume, volume (102), help, shortcut setup (46), and
            // quit-to-title confirm (107). Up and down wrap around.
            switch (cursor) {
              case 0:
                cursor = 0;
                gameState = 6;
                break;
              case 1:
                gameState = 102;
                break;
              case 2:
                menuState = gameState;
                if (dialogBackground == null) {
                  dialogBackground = loadImage("/red0.png");
                }
                menuItems = splitText(infoTexts[0], screenWidth - 10, textFont, '\n');
                textTop = 45;
                gameState = 3;
                break;
              case 3:
                if (arrowImage4 == null) {
                  arrowImage4 = loadImage("/selarr.png");
                }
                cursor = 0;
                gameState = 46;
                break;
              case 4:
                if (dialogBackground == null) {
                  dialogBackground = loadImage("/red0.png");
                }
                gameState = 107;
                break;
              default:
                break;
            }
            break;
          case -2:
            if (++cursor > 4) {
              cursor = 0;
            }
            break;
          case -1:
            if (--cursor < 0) {
              cursor = 4;
            }
            break;
          default:
            break;
        }
        break;
      case 15:
        switch (mapKeyCode(pendingKey)) {
          case -7:
            cursor = 0;
            gameState = 6;
            break;
          case -5:
            switch (cursor) {
              case 0:
                // The plus marker is loaded only when there are points to spend. Screen 16
                // releases it when it closes.
                if (player.points > 0) {
                  plusImage = loadImage("/+.png");
                }
                cursor = 0;
                pendingState = 15;
                gameState = 16;
                break;
              case 1:
                if (boxImage == null) {
                  boxImage = loadImage("/box.png");
                }
                loadInventory(0);
                pendingState = 15;
                bagScroll = 0;
                bagCursor = 0;
                shopPage = 0;
                cursorSection = 0;
                loadItemImages(inventory);
                // Item images are indexed by item id and named "/<id>.png". Only equipped items
                // that are still missing an image are loaded.
                for (int i = 0; i < equippedItems.length; i++) {
                  if (equippedItems[i] > 0 && itemImages[equippedItems[i]] == null) {
                    itemImages[equippedItems[i]] = loadImage(new StringBuffer().append("/").append(equippedItems[i]).append(".png")
                        .toString());
                  }
                }
                if (arrowImage4 == null) {
                  arrowImage4 = loadImage("/selarr.png");
                }
                gameState = 17;
                buildItemInfo(equippedItems, 0);
                break;
              case 2:
                loadItemImages(inventory);
                bagScroll = 0;
                bagCursor = 0;
                shopPage = 0;
                cursorSection = 0;
                loadInventory(0);
                pendingState = gameState;
                if (arrowImage4 == null) {
                  arrowImage4 = loadImage("/selarr.png");
                }
                gameState = 19;
                buildItemInfo(visibleBagItems, 0);
                break;
              case 3:
                cursor = 0;
                questCount = 1;
                gameState = 21;
                break;
              default:
                break;
            }
            break;
          case -2:
            if (++cursor > 3) {
              cursor = 0;
            }
            break;
          case -1:
            if (--cursor < 0) {
              cursor = 3;
            }
            break;
          default:
            break;
        }
        break;
      // Attribute screen. Its layout is a left column (0 strength, 1 vitality, 2 stamina) and a
      // right column (3 intellect, 4 spirit). Left and right pair 0 with 3 and 1 with 4. Item 2
      // has no right neighbour.
      case 16:
        switch (mapKeyCode(pendingKey)) {
          case -7:
            if (plusImage != null) {
              plusImage = null;
            }
            cursor = 0;
            gameState = pendingState;
            break;
          case -5:
            switch (cursor) {
              case 0:
                if (player.points > 0) {
                  player.strength++;
                  // Attack rises on every odd strength value. Example: 0→1 adds 1 attack, 1→2 adds
                  // none, 2→3 adds 1. Vitality adds defense the same way, and intellect adds
                  // attack only when isMale is false.
                  if ((player.strength - 1) % 2 == 0) {
                    player.attack++;
                  }
                }
                break;
              case 1:
                if (player.points > 0) {
                  player.vitality++;
                  if ((player.vitality - 1) % 2 == 0) {
                    player.defense++;
                  }
                }
                break;
              case 2:
                if (player.points > 0) {
                  player.stamina++;
                  player.maxHp += 5;
                }
                break;
              case 3:
                if (player.points > 0) {
                  player.intellect++;
                  if ((player.intellect - 1) % 2 == 0 && !isMale) {
                    player.attack++;
                  }
                }
                break;
              case 4:
                if (player.points > 0) {
                  player.spirit++;
                  player.maxMp += 4;
                }
                break;
              default:
                break;
            }
            // One free point is spent per fire press, after the attribute change above. Nothing
            // changes once the points reach zero.
            if (player.points > 0) {
              player.points--;
            }
            break;
          case -4:
            if (cursor == 0) {
              cursor = 3;
              break;
            }
            if (cursor == 1) {
              cursor = 4;
            }
            break;
          case -3:
            if (cursor == 3) {
              cursor = 0;
              break;
            }
            if (cursor == 4) {
              cursor = 1;
            }
            break;
          case -2:
            if (cursor == 0) {
              cursor = 1;
              break;
            }
            if (cursor == 1) {
              cursor = 2;
              break;
            }
            if (cursor == 3) {
              cursor = 4;
            }
            break;
          case -1:
            if (cursor == 2) {
              cursor = 1;
              break;
            }
            if (cursor == 1) {
              cursor = 0;
              break;
            }
            if (cursor == 4) {
              cursor = 3;
            }
            break;
          default:
            break;
        }
        break;
      // Equipment screen (17) and synthesis screen (81). cursorSection 0 and 1 are the two slots.
      // cursorSection stays 2 while the cursor is in the bag list, and bagCursor then picks the bag
      // index.
      case 17:
      case 81:
        switch (mapKeyCode(pendingKey)) {
          case -7:
            if (gameState == 17) {
              itemImages = null;
              gameState = 15;
              break;
            }
            if (gameState == 81) {
              // In synthesis, the back key with the cursor on a filled slot returns only that
              // slot's item to the first empty bag slot and stays on the screen. Otherwise both
              // slots are emptied into the bag and the screen returns to menu 61. An item that
              // finds no empty bag slot stays in its synthesis slot.
              if (cursorSection < 2) {
                if (synthesisItems[0] == 0 && synthesisItems[1] == 0) {
                  itemImages = null;
                  cursor = 0;
                  menuItems = splitText("\u6211\u8981\u5408\u6210\n\u4efb\u52a1\u76f8\u5173\n", screenWidth - 35, textFont,
                      '\n');
                  gameState = 61;
                } else {
                  if (synthesisItems[cursorSection] > 0) {
                    for (int i = 0; i < inventory.length; i++) {
                      if (inventory[i] == 0) {
                        inventory[i] = synthesisItems[cursorSection];
                        bagBonusTypes[i] = synthesisBonusTypes[cursorSection];
                        bagUpgrades[i] = synthesisUpgrades[cursorSection];
                        synthesisItems[cursorSection] = 0;
                        synthesisBonusTypes[cursorSection] = 0;
                        synthesisUpgrades[cursorSection] = 0;
                        loadInventory(bagScroll);
                        break;
                      }
                    }
                    break;
                  }
                  for (int i = 0; i < 2; i++) {
                    if (synthesisItems[i] > 0) {
                      for (int slot = 0; slot < inventory.length; slot++) {
                        if (inventory[slot] == 0) {
                          inventory[slot] = synthesisItems[i];
                          bagBonusTypes[slot] = synthesisBonusTypes[i];
                          bagUpgrades[slot] = synthesisUpgrades[i];
                          synthesisItems[i] = 0;
                          synthesisBonusTypes[i] = 0;
                          synthesisUpgrades[i] = 0;
                          break;
                        }
                      }
                    }
                  }
                  itemImages = null;
                  cursor = 0;
                  menuItems = splitText("\u6211\u8981\u5408\u6210\n\u4efb\u52a1\u76f8\u5173\n", screenWidth - 35, textFont,
                      '\n');
                  gameState = 61;
                }
              } else {
                for (int i = 0; i < 2; i++) {
                  if (synthesisItems[i] > 0) {
                    for (int slot = 0; slot < inventory.length; slot++) {
                      if (inventory[slot] == 0) {
                        inventory[slot] = synthesisItems[i];
                        bagBonusTypes[slot] = synthesisBonusTypes[i];
                        bagUpgrades[slot] = synthesisUpgrades[i];
                        synthesisItems[i] = 0;
                        synthesisBonusTypes[i] = 0;
                        synthesisUpgrades[i] = 0;
                        break;
                      }
                    }
                  }
                }
                itemImages = null;
                cursor = 0;
                menuItems = splitText("\u6211\u8981\u5408\u6210\n\u4efb\u52a1\u76f8\u5173\n", screenWidth - 35, textFont, '\n');
                gameState = 61;
              }
            }
            break;
          case -5:
            if (gameState == 17) {
              boolean hasItem = false;
              // visibleBagItems holds only the rows on screen, so it is indexed by bagCursor -
              // bagScroll, while inventory is indexed by bagCursor.
              if (cursorSection < 2) {
                if (equippedItems[cursorSection] > 0) {
                  hasItem = true;
                }
              } else if (visibleBagItems[bagCursor - bagScroll] > 0) {
                hasItem = true;
              }
              // Bag item ids above 25 cannot be equipped and show message 24.
              if (inventory[bagCursor] > 25 && cursorSection >= 2) {
                pendingState = gameState;
              } else {
                if (!hasItem) {
                  break;
                }
                pendingState = gameState;
                if (cursorSection < 2) {
                  if (!unequip(cursorSection)) {
                    showMessage(26);
                  }
                  break;
                }
                // Item ids are 1-based rows of itemTable. The item is equipped only when column 1
                // differs from the isMale flag (1 or 0). A match falls through to message 24.
                if (itemTable[inventory[bagCursor] - 1][1] != (isMale ? 1 : 0)) {
                  if (!equip(bagCursor - bagScroll)) {
                    showMessage(25);
                  }
                  break;
                }
              }
              showMessage(24);
              break;
            }
            combineItems();
            break;
          case -4:
            if (cursorSection == 0) {
              cursorSection = 1;
              buildItemInfo(gameState == 17 ? equippedItems : synthesisItems, cursorSection);
            }
            break;
          case -3:
            if (cursorSection == 1) {
              cursorSection = 0;
              buildItemInfo(gameState == 17 ? equippedItems : synthesisItems, cursorSection);
            }
            break;
          case -2:
            // Down from slot 0 does nothing. Down from slot 1 enters the bag list.
            if (cursorSection != 0) {
              if (cursorSection < 2) {
                cursorSection++;
              } else {
                // The bag has indexes 0 to 35 with four rows visible, so the scroll is capped at
                // 32 (36 - 4). The visible rows are rebuilt only when the scroll moves.
                if (++bagCursor > 35) {
                  bagCursor = 35;
                }
                if (bagCursor - bagScroll >= 4) {
                  bagScroll++;
                  if (bagScroll > 32) {
                    bagScroll = 32;
                  }
                  loadInventory(bagScroll);
                }
                compactBag();
              }
              buildItemInfo(inventory, bagCursor);
            }
            break;
          case -1:
            if (cursorSection >= 2) {
              // Up from the top bag row, with no scroll, returns the cursor to slot 1.
              if (cursorSection == 2 && bagCursor == 0 && bagScroll == 0) {
                cursorSection = 1;
                compactBag();
                buildItemInfo(gameState == 17 ? equippedItems : synthesisItems, cursorSection);
              } else {
                if (--bagCursor < 0) {
                  bagCursor = 0;
                }
                if (bagCursor < bagScroll) {
                  bagScroll--;
                  if (bagScroll < 0) {
                    bagScroll = 0;
                  }
                  loadInventory(bagScroll);
                }
                buildItemInfo(inventory, bagCursor);
              }
            }
            break;
          default:
            break;
        }
        break;
      // One bag list serves three screens: 19 is the own bag, 57 deposits into storage, and 67
      // sells.
      case 19:
      case 57:
      case 67:
        switch (mapKeyCode(pendingKey)) {
          case -7:
            itemImages = null;
            arrowImage4 = null;
            cursor = 0;
            bagScroll = 0;
            bagCursor = 0;
            shopPage = 0;
            cursorSection = 0;
            if (gameState == 67) {
              menuItems = splitText("\u8d2d\u4e70\u88c5\u5907\n\u51fa\u552e\u7269\u54c1\n\u4efb\u52a1\u76f8\u5173\n",
                  screenWidth - 35, textFont, '\n');
              gameState = 23;
              break;
            }
            if (gameState == 57) {
              menuItems = splitText("\u4ed3\u5e93\u5b58\u50a8\n\u4ed3\u5e93\u652f\u53d6\n\u4efb\u52a1\u76f8\u5173\n",
                  screenWidth - 35, textFont, '\n');
              gameState = 56;
              break;
            }
            if (gameState == 19) {
              gameState = 15;
            }
            break;
          case -5:
            if (gameState == 67) {
              if (inventory[bagCursor] > 0) {
                // The sell price is itemTable column 6 × 50, half the shop price of column 6 ×
                // 100. Example: a column value of 3 sells for 150 and costs 300.
                player.gold += itemTable[inventory[bagCursor] - 1][6] * 50;
                inventory[bagCursor] = 0;
                bagBonusTypes[bagCursor] = 0;
                bagUpgrades[bagCursor] = 0;
                loadInventory(bagScroll);
                pendingState = 67;
                showMessage(16);
              }
              break;
            }
            if (gameState == 57) {
              // The deposit goes into the first empty storage slot. If that slot exists but the
              // bag cell is empty, no message is shown. Message 19 means storage is full.
              boolean foundSlot = false;
              int result = 0;
              for (int i = 0; i < storageItems.length; i++) {
                if (storageItems[i] != 0) {
                  continue;
                }
                if (inventory[bagCursor] > 0) {
                  storageItems[i] = inventory[bagCursor];
                  storageBonusTypes[i] = bagBonusTypes[bagCursor];
                  storageUpgrades[i] = bagUpgrades[bagCursor];
                  bagBonusTypes[bagCursor] = 0;
                  bagUpgrades[bagCursor] = 0;
                  inventory[bagCursor] = 0;
                  loadInventory(bagScroll);
                  result = 3;
                }
                foundSlot = true;
                break;
              }
              if (!foundSlot) {
                result = 2;
              }
              pendingState = gameState;
              if (result == 3) {
                showMessage(18);
                break;
              }
              if (result == 2) {
                showMessage(19);
              }
              break;
            }
            if (gameState == 19) {
              // Items sell only on maps 0 and 1. Elsewhere, fire discards the item, except id 34,
              // which is consumed and loads map 1.
              if (variables[2].value < 2) {
                if (inventory[bagCursor] > 0) {
                  player.gold += itemTable[inventory[bagCursor] - 1][6] * 50;
                  inventory[bagCursor] = 0;
                  bagBonusTypes[bagCursor] = 0;
                  bagUpgrades[bagCursor] = 0;
                  loadInventory(bagScroll);
                  pendingState = 19;
                  showMessage(16);
                }
              } else if (inventory[bagCursor] == 34) {
                inventory[bagCursor] = 0;
                loadLevel(1);
              } else if (inventory[bagCursor] > 0) {
                inventory[bagCursor] = 0;
                bagBonusTypes[bagCursor] = 0;
                bagUpgrades[bagCursor] = 0;
                loadInventory(bagScroll);
              }
            }
            break;
          case -2:
            if (++bagCursor > 35) {
              bagCursor = 35;
            }
            if (bagCursor - bagScroll >= 4) {
              bagScroll++;
              if (bagScroll > 32) {
                bagScroll = 32;
              }
              loadInventory(bagScroll);
            }
            compactBag();
            buildItemInfo(inventory, bagCursor);
            break;
          case -1:
            if (--bagCursor < 0) {
              bagCursor = 0;
            }
            if (bagCursor < bagScroll) {
              bagScroll--;
              if (bagScroll < 0) {
                bagScroll = 0;
              }
              loadInventory(bagScroll);
            }
            buildItemInfo(inventory, bagCursor);
            compactBag();
            break;
          default:
            break;
        }
        break;
      case 21:
        switch (mapKeyCode(pendingKey)) {
          case -7:
            cursor = 0;
            gameState = 6;
            break;
          case -5:
            {
              String text = progress.hint;
              // When the quest needs kills, the kill progress is added under the description. An
              // unstarted quest shows messages[10] in place of all of this.
              if (progress.requiredCounts[0] != 0) {
                if (progress.targets.length > 1) {
                  text = new StringBuffer().append(progress.hint).append("\n").append(progress.targetNames[0])
                      .append(progress.currentCounts[0]).append("/").append(progress.targetNames[1]).append("\n")
                      .append(progress.targetNames[1]).append(progress.currentCounts[1]).append("/").append(progress.targetNames[1])
                      .toString();
                } else {
                  text = new StringBuffer().append(progress.hint).append("\n").append(progress.targetNames[0])
                      .append(progress.currentCounts[0]).append("/").append(progress.requiredCounts[0]).toString();
                }
              }
              if (progress.step == 0) {
                text = progress.messages[10];
              }
              questTextTop = 40;
              menuItems = splitText(text, screenWidth - 10, textFont, '\n');
              gameState = 10;
              break;
            }
          case -2:
            // The quest list wraps within questCount, which screen 15 sets to 1 before opening it.
            if (++cursor > questCount - 1) {
              cursor = 0;
            }
            break;
          case -1:
            if (--cursor < 0) {
              cursor = questCount - 1;
            }
            break;
          default:
            break;
        }
        break;
      case 22:
      case 24:
      case 25:
        switch (mapKeyCode(pendingKey)) {
          case -7:
            itemImages = null;
            menuItems = splitText("\u8d2d\u4e70\u6b66\u5668\n\u8d2d\u4e70\u9632\u5177\n\u8d2d\u4e70\u5b9d\u77f3\n",
                screenWidth - 35, textFont, '\n');
            gameState = 53;
            break;
          case -5:
            {
              boolean foundSlot = false;
              int result = 0;
              // Weapon shop cursorSection 3 switches between the two pages of three items, and no
              // purchase is made. The armor and gem shops have only cursorSection 0 to 2.
              if (cursorSection != 3) {
                for (int i = 0; i < inventory.length; i++) {
                  if (inventory[i] != 0) {
                    continue;
                  }
                  if (gameState == 22) {
                    // The weapon row is chosen by isMale, and the item index is shopPage * 3 +
                    // cursorSection. Example: page 1, cursor 2 gives index 5. The price is column 6 ×
                    // 100, and the item goes into the first empty bag slot.
                    if (player.gold >= itemTable[weaponShopItems[isMale ? 0 : 1][shopPage * 3 + cursorSection] - 1][6] * 100) {
                      inventory[i] = weaponShopItems[isMale ? 0 : 1][shopPage * 3 + cursorSection];
                      player.gold -= itemTable[weaponShopItems[isMale ? 0 : 1][shopPage * 3 + cursorSection] - 1][6] * 100;
                      result = 3;
                    } else {
                      result = 1;
                    }
                  } else if (gameState == 24) {
                    if (player.gold >= itemTable[armorShopItems[cursorSection] - 1][6] * 100) {
                      inventory[i] = armorShopItems[cursorSection];
                      player.gold -= itemTable[armorShopItems[cursorSection] - 1][6] * 100;
                      result = 3;
                    } else {
                      result = 1;
                    }
                  } else if (gameState == 25) {
                    if (player.gold >= itemTable[this.gemShopItems[cursorSection] - 1][6] * 100) {
                      inventory[i] = this.gemShopItems[cursorSection];
                      player.gold -= itemTable[this.gemShopItems[cursorSection] - 1][6] * 100;
                      result = 3;
                    } else {
                      result = 1;
                    }
                  }
                  foundSlot = true;
                  break;
                }
                if (!foundSlot) {
                  result = 2;
                }
              } else {
                shopPage = 1 - shopPage;
              }
              // Result codes: 3 means bought (message 15), 1 means not enough gold (message 1), 2
              // means the bag is full (message 3). A page switch leaves the result at 0 and shows
              // nothing.
              pendingState = gameState;
              if (result == 3) {
                showMessage(15);
                break;
              }
              if (result == 1) {
                showMessage(1);
                break;
              }
              if (result == 2) {
                showMessage(3);
              }
              break;
            }
          case -2:
            if (gameState == 22) {
              if (++cursorSection > 3) {
                cursorSection = 0;
              }
              break;
            }
            if (gameState == 24) {
              if (++cursorSection > 2) {
                cursorSection = 0;
              }
              break;
            }
            if (gameState == 25 && ++cursorSection > 2) {
              cursorSection = 0;
            }
            break;
          case -1:
            if (--cursorSection < 0) {
              if (gameState == 22) {
                cursorSection = 3;
              } else if (gameState == 24) {
                cursorSection = 2;
              } else if (gameState == 25) {
                cursorSection = 2;
              }
            }
            break;
          default:
            break;
        }
        break;
      // Three-item NPC menus: 23 buy/sell/quest, 53 weapons/armor/gems, 56 deposit/withdraw/quest,
      // 55 reset/save/quest. Their quest entries open dialogs 82, 84 and 89, which select the
      // quest stage when they close.
      case 23:
      case 53:
      case 55:
      case 56:
        if (mapKeyCode(pendingKey) == -5) {
          if (cursor == 0) {
            if (gameState == 23) {
              menuItems = splitText("\u8d2d\u4e70\u6b66\u5668\n\u8d2d\u4e70\u9632\u5177\n\u8d2d\u4e70\u5b9d\u77f3\n",
                  screenWidth - 35, textFont, '\n');
              gameState = 53;
              break;
            }
            if (gameState == 53) {
              // This array is indexed by item id, not by slot, so inventory.length must exceed the
              // largest shop id, 34.
              itemImages = new Image[inventory.length];
              for (int i = 0; i < 6; i++) {
                itemImages[weaponShopItems[isMale ? 0 : 1][i]] = loadImage(new StringBuffer().append("/")
                    .append(weaponShopItems[isMale ? 0 : 1][i]).append(".png").toString());
              }
              bagScroll = 0;
              bagCursor = 0;
              shopPage = 0;
              cursorSection = 0;
              gameState = 22;
              break;
            }
            if (gameState == 56) {
              loadItemImages(inventory);
              bagScroll = 0;
              bagCursor = 0;
              shopPage = 0;
              cursorSection = 0;
              loadInventory(0);
              pendingState = gameState;
              if (arrowImage4 == null) {
                arrowImage4 = loadImage("/selarr.png");
              }
              gameState = 57;
              buildItemInfo(visibleBagItems, 0);
              break;
            }
            if (gameState == 55) {
              menuItems = splitText("\u6211\u53ef\u4ee5\u4e3a\u60a8\u6e05\u6d17\u8eab\u4e0a\u7684\u5c5e\u6027\u70b9\u3002\n",
                  screenWidth - 35, textFont, '\n');
              gameState = 74;
            }
            break;
          }
          if (cursor == 1) {
            if (gameState == 23) {
              loadItemImages(inventory);
              bagScroll = 0;
              bagCursor = 0;
              shopPage = 0;
              cursorSection = 0;
              loadInventory(0);
              pendingState = gameState;
              if (arrowImage4 == null) {
                arrowImage4 = loadImage("/selarr.png");
              }
              gameState = 67;
              buildItemInfo(visibleBagItems, 0);
              break;
            }
            if (gameState == 53) {
              itemImages = new Image[inventory.length];
              for (int i = 0; i < 3; i++) {
                itemImages[armorShopItems[i]] = loadImage(new StringBuffer().append("/").append(armorShopItems[i]).append(".png")
                    .toString());
              }
              bagScroll = 0;
              bagCursor = 0;
              shopPage = 0;
              cursorSection = 0;
              gameState = 24;
              break;
            }
            if (gameState == 56) {
              loadItemImages(storageItems);
              bagScroll = 0;
              bagCursor = 0;
              shopPage = 0;
              cursorSection = 0;
              loadSavedInventory(0);
              pendingState = gameState;
              if (arrowImage4 == null) {
                arrowImage4 = loadImage("/selarr.png");
              }
              gameState = 69;
              buildItemInfo(visibleBagItems, 0);
              break;
            }
            if (gameState == 55) {
              saveData();
              showMessage(31);
            }
            break;
          }
          if (cursor == 2) {
            if (gameState == 23) {
              String text;
              if (progress.step == 0) {
                text = progress.messages[10];
              } else {
                text = progress.hint;
              }
              infoLines = splitText(text, screenWidth - 10, textFont, '\n');
              showQuestDialog((byte) 82);
              break;
            }
            if (gameState == 53) {
              itemImages = new Image[inventory.length];
              for (int i = 0; i < this.gemShopItems.length; i++) {
                itemImages[this.gemShopItems[i]] = loadImage(new StringBuffer().append("/").append(this.gemShopItems[i]).append(".png")
                    .toString());
              }
              bagScroll = 0;
              bagCursor = 0;
              shopPage = 0;
              cursorSection = 0;
              gameState = 25;
              break;
            }
            if (gameState == 56) {
              String text;
              if (progress.step == 0) {
                text = progress.messages[10];
              } else {
                text = progress.hint;
              }
              infoLines = splitText(text, screenWidth - 10, textFont, '\n');
              showQuestDialog((byte) 84);
              break;
            }
            if (gameState == 55) {
              String text;
              if (progress.step == 0) {
                text = progress.messages[10];
              } else {
                text = progress.hint;
              }
              infoLines = splitText(text, screenWidth - 10, textFont, '\n');
              showQuestDialog((byte) 89);
            }
          }
          break;
        }
        if (mapKeyCode(pendingKey) == -1) {
          if (--cursor < 0) {
            cursor = 2;
          }
          break;
        }
        if (mapKeyCode(pendingKey) == -2) {
          if (++cursor > 2) {
            cursor = 0;
          }
          break;
        }
        if (mapKeyCode(pendingKey) == -7) {
          bagScroll = 0;
          bagCursor = 0;
          shopPage = 0;
          cursorSection = 0;
          // Back from the category menu 53 returns to merchant menu 23. Menus 23, 55 and 56 return
          // to play.
          if (gameState != 23 && gameState != 55) {
            if (gameState == 53) {
              cursor = 0;
              menuItems = splitText("\u8d2d\u4e70\u88c5\u5907\n\u51fa\u552e\u7269\u54c1\n\u4efb\u52a1\u76f8\u5173\n",
                  screenWidth - 35, textFont, '\n');
              gameState = 23;
              break;
            }
            if (gameState == 56) {
              gameState = 6;
            }
            break;
          }
          gameState = 6;
        }
        break;
      case 39:
      case 46:
        switch (mapKeyCode(pendingKey)) {
          case -7:
            cursor = 0;
            arrowImage4 = null;
            if (gameState == 46) {
              gameState = 11;
              break;
            }
            gameState = 6;
            break;
          case -5:
            if (gameState == 46) {
              cursorSection = 0;
              gameState = 40;
              break;
            }
            if (gameState == 39) {
              pendingState = gameState;
              switch (cursor) {
                case 0:
                case 1:
                  showMessage(12);
                  break;
                case 2:
                case 3:
                case 4:
                case 5:
                  if (player.rank < cursor) {
                    showMessage(13);
                    break;
                  }
                  if (player.rank > cursor) {
                    showMessage(12);
                    break;
                  }
                  // Rank step cursor 2 to 5 requires rank == cursor, gold of at least
                  // cursor × 1000 and a level of at least cursor × 4. Example: index 3 needs
                  // rank 3, 3000 gold and level 12, and gives rank 4.
                  if (player.gold < cursor * 1000) {
                    showMessage(11);
                    break;
                  }
                  if (player.level < cursor << 2) {
                    showMessage(33);
                    break;
                  }
                  if (player.rank == cursor) {
                    player.rank++;
                    player.gold -= cursor * 1000;
                    showMessage(14);
                  }
                  break;
                default:
                  break;
              }
            }
            break;
          case -4:
            // Screens 39 and 46 share this wrap, so skillIcons must be loaded on both.
            if (++cursor > skillIcons.length - 1) {
              cursor = 0;
            }
            break;
          case -3:
            if (--cursor < 0) {
              cursor = skillIcons.length - 1;
            }
            break;
          default:
            break;
        }
        break;
      case 40:
        switch (mapKeyCode(pendingKey)) {
          case -7:
            gameState = 46;
            break;
          case -5:
            // Swap the chosen shortcut with the slot that already holds it.
            for (int i = 0; i < skillHotkeys.length; i++) {
              // The shortcut values stay unique. Example: {0,1,2} with slot 0 set to 2 becomes
              // {2,1,0}.
              if (skillHotkeys[i] == (byte) cursorSection) {
                skillHotkeys[i] = skillHotkeys[cursor];
              }
            }
            skillHotkeys[cursor] = (byte) cursorSection;
            pendingState = gameState;
            showMessage(30);
            break;
          case -4:
            // A shortcut value is one of 0 to 4 and wraps at both ends.
            if (++cursorSection > 4) {
              cursorSection = 0;
            }
            break;
          case -3:
            if (--cursorSection < 0) {
              cursorSection = 4;
            }
            break;
          default:
            break;
        }
        break;
      // Two-option menus: 61 opens synthesis or quest 87, 58 opens rank upgrade or quest 83, and
      // 60 opens the point reset. Any listed up or down code flips cursor between 0 and 1.
      case 47:
      case 58:
      case 60:
      case 61:
        if (pendingKey == -7) {
          gameState = 6;
          break;
        }
        if (mapKeyCode(pendingKey) == -5) {
          if (cursor == 0) {
            if (gameState != 47) {
              if (gameState == 60) {
                menuItems = splitText("\u6211\u53ef\u4ee5\u4e3a\u60a8\u6e05\u6d17\u8eab\u4e0a\u7684\u5c5e\u6027\u70b9\n",
                    screenWidth - 35, textFont, '\n');
                gameState = 74;
                break;
              }
              if (gameState == 61) {
                loadItemImages(inventory);
                bagScroll = 0;
                bagCursor = 0;
                shopPage = 0;
                cursorSection = 0;
                loadInventory(0);
                pendingState = gameState;
                if (arrowImage4 == null) {
                  arrowImage4 = loadImage("/selarr.png");
                }
                gameState = 81;
                buildItemInfo(equippedItems, 0);
                break;
              }
              if (gameState == 58) {
                if (arrowImage4 == null) {
                  arrowImage4 = loadImage("/selarr.png");
                }
                cursor = 0;
                gameState = 39;
              }
            }
            break;
          }
          if (cursor == 1 && gameState != 47 && gameState != 60) {
            if (gameState == 61) {
              String text;
              if (progress.step == 0) {
                text = progress.messages[10];
              } else {
                text = progress.hint;
              }
              infoLines = splitText(text, screenWidth - 10, textFont, '\n');
              showQuestDialog((byte) 87);
              break;
            }
            if (gameState == 58) {
              String text;
              if (progress.step == 0) {
                text = progress.messages[10];
              } else {
                text = progress.hint;
              }
              infoLines = splitText(text, screenWidth - 10, textFont, '\n');
              showQuestDialog((byte) 83);
            }
          }
          break;
        }
        if (pendingKey != -2 && pendingKey != KEY_NUM8 && pendingKey != -1 && pendingKey != KEY_NUM4) {
          break;
        }
        cursor = 1 - cursor;
        break;
      case 48:
        if (pendingKey == -7) {
          gameState = 47;
        }
        break;
      case 49:
      case 63:
        switch (mapKeyCode(pendingKey)) {
          case -7:
          case -5:
            cursor = 0;
            yesImage = loadImage("/shi.png");
            noImage = loadImage("/fou.png");
            gameState = 64;
            break;
          default:
            break;
        }
        break;
      case 51:
        for (int i = 0; i < ((Object[]) null).length; i++) {
          if (pendingKey - KEY_NUM0 == ((FallingNote) null).keyDigit && ((int[]) null)[i] < screenHeight - 25 && ((int[]) null)[i] > 30) {
            hitNote(null, 10);
            miniGameScore += 10;
          }
        }
        break;
      case 54:
        if (mapKeyCode(pendingKey) == -5) {
          if (cursor == 0) {
            gameState = 66;
            purchaseCount = 0;
            arrowImage4 = loadImage("/selarr.png");
            potionImage = loadImage("/36.png");
            break;
          }
          if (cursor == 1) {
            infoLines = splitText(progress.hint, screenWidth - 10, textFont, '\n');
            showQuestDialog((byte) 86);
            break;
          }
          if (cursor == 2) {
            // The next potion level needs hero level potionLevel × 10 and potionLevel² × 10000
            // gold. Example: level 2 needs hero level 20 and 40000 gold. A byte level of at most
            // 127 keeps the cost below the int limit, at 161290000.
            menuItems = splitText(new StringBuffer().append("\u5f53\u524d\u836f\u6c34\u7b49\u7ea7\u4e3a").append(potionLevel)
                .append("\u7ea7\uff0c\u9700\u8981").append(potionLevel * 10).append("\u7ea7\u548c")
                .append(10000 * potionLevel * potionLevel)
                .append("\u91d1\u5e01\uff0c\u786e\u5b9a\u8981\u5347\u7ea7\u836f\u6c34\u5417\uff1f")
                .toString(), screenWidth - 20, textFont, '\n');
            gameState = 92;
          }
          break;
        }
        if (mapKeyCode(pendingKey) == -1) {
          if (--cursor < 0) {
            cursor = 2;
          }
          break;
        }
        if (mapKeyCode(pendingKey) == -2) {
          if (++cursor > 2) {
            cursor = 0;
          }
          break;
        }
        if (mapKeyCode(pendingKey) == -7) {
          gameState = 6;
        }
        break;
      case 62:
        switch (mapKeyCode(pendingKey)) {
          case -5:
            // The four speeds are fixed per run. The score starts at the selected option index.
            noteSpeeds = new int[4];
            noteSpeeds[0] = 33;
            noteSpeeds[1] = 23;
            noteSpeeds[2] = 11;
            noteSpeeds[3] = 0;
            miniGameTimer = 0;
            gameState = 48;
            miniGameScore = cursor;
            break;
          case -4:
            if (++cursor > 3) {
              cursor = 0;
            }
            break;
          case -3:
            if (--cursor < 0) {
              cursor = 3;
            }
            break;
          default:
            break;
        }
        break;
      case 64:
        switch (mapKeyCode(pendingKey)) {
          case -5:
            if (cursor == 0) {
              yesImage = null;
              noImage = null;
              cursor = 0;
              gameState = 62;
              break;
            }
            // "No" releases every mini-game resource before returning to play.
            cursor = 0;
            gameState = 6;
            miniGameBackground = null;
            miniGameOverlay = null;
            yesImage = null;
            noImage = null;
            this.miniGameFrames = null;
            notes = null;
            noteSpeeds = null;
            notePositions = null;
            break;
          case -4:
          case -3:
            cursor = 1 - cursor;
            break;
          default:
            break;
        }
        break;
      case 65:
      case 66:
        if (mapKeyCode(pendingKey) == -5) {
          // A purchase applies only when gold covers purchaseCount × potionPrice, and the count is
          // reset afterwards. State 65 adds to the HP stock, 66 to the MP stock, each at index 0
          // when isMale is set and 1 otherwise.
          if (player.gold >= purchaseCount * potionPrice) {
            if (gameState == 65) {
              ownedCounts[isMale ? 0 : 1] += purchaseCount;
            } else {
              potionCounts[isMale ? 0 : 1] += purchaseCount;
            }
            player.gold -= purchaseCount * potionPrice;
            purchaseCount = 0;
          }
          break;
        }
        if (mapKeyCode(pendingKey) == -3) {
          if (purchaseCount > 0) {
            purchaseCount--;
          }
          break;
        }
        if (mapKeyCode(pendingKey) == -4) {
          // The stock plus the pending count stays at most 99. Example: stock 97 allows a count of
          // 2, giving 99.
          if (player.gold >= purchaseCount * potionPrice && (gameState == 65 ? ownedCounts[isMale ? 0 : 1] : potionCounts[isMale ? 0 : 1]) + purchaseCount < 99) {
            purchaseCount++;
          }
          break;
        }
        if (mapKeyCode(pendingKey) == -7) {
          arrowImage4 = null;
          potionImage = null;
          gameState = 54;
        }
        break;
      case 69:
        switch (mapKeyCode(pendingKey)) {
          case -7:
            itemImages = null;
            arrowImage4 = null;
            cursor = 0;
            bagScroll = 0;
            bagCursor = 0;
            shopPage = 0;
            cursorSection = 0;
            menuItems = splitText("\u4ed3\u5e93\u5b58\u50a8\n\u4ed3\u5e93\u652f\u53d6\n\u4efb\u52a1\u76f8\u5173\n",
                screenWidth - 35, textFont, '\n');
            gameState = 56;
            break;
          case -5:
            {
              // The withdrawal mirrors the deposit of state 57: it goes into the first empty bag slot.
              // Message 21 means the bag is full.
              boolean foundSlot = false;
              int result = 0;
              for (int i = 0; i < inventory.length; i++) {
                if (inventory[i] != 0) {
                  continue;
                }
                if (storageItems[bagCursor] > 0) {
                  inventory[i] = storageItems[bagCursor];
                  bagBonusTypes[i] = storageBonusTypes[bagCursor];
                  bagUpgrades[i] = storageUpgrades[bagCursor];
                  storageItems[bagCursor] = 0;
                  storageBonusTypes[bagCursor] = 0;
                  storageUpgrades[bagCursor] = 0;
                  loadSavedInventory(bagScroll);
                  result = 3;
                }
                foundSlot = true;
                break;
              }
              if (!foundSlot) {
                result = 2;
              }
              pendingState = gameState;
              if (result == 3) {
                showMessage(20);
                break;
              }
              if (result == 2) {
                showMessage(21);
              }
              break;
            }
          case -2:
            if (++bagCursor > 35) {
              bagCursor = 35;
            }
            if (bagCursor - bagScroll >= 4) {
              bagScroll++;
              if (bagScroll > 32) {
                bagScroll = 32;
              }
              loadSavedInventory(bagScroll);
            }
            buildItemInfo(storageItems, bagCursor);
            break;
          case -1:
            if (--bagCursor < 0) {
              bagCursor = 0;
            }
            if (bagCursor < bagScroll) {
              bagScroll--;
              if (bagScroll < 0) {
                bagScroll = 0;
              }
              loadSavedInventory(bagScroll);
            }
            buildItemInfo(storageItems, bagCursor);
            break;
          default:
            break;
        }
        break;
      case 74:
        switch (mapKeyCode(pendingKey)) {
          case -7:
            cursor = 0;
            gameState = 6;
            break;
          case -5:
            {
              pendingState = gameState;
              // The cost is the sum of the five attributes × 400 + 4000. Example: 10 points cost
              // 8000 gold. All spent points return to points, and the derived stats reset to
              // the fixed base values with HP and MP full.
              int cost = (player.strength + player.intellect + player.spirit + player.stamina + player.vitality) * 400 + 4000;
              if (player.gold >= cost) {
                player.points = player.points + player.strength + player.intellect + player.spirit + player.stamina + player.vitality;
                player.vitality = 0;
                player.stamina = 0;
                player.spirit = 0;
                player.intellect = 0;
                player.strength = 0;
                player.gold -= cost;
                player.attack = 7;
                player.defense = 2;
                player.maxHp = 100;
                player.hp = 100;
                player.maxMp = 55;
                player.mp = 55;
                showMessage(22);
                break;
              }
              showMessage(23);
              break;
            }
          default:
            break;
        }
        break;
      case 92:
        if (mapKeyCode(pendingKey) == -7) {
          gameState = 6;
          break;
        }
        if (mapKeyCode(pendingKey) == -5) {
          // Gold is checked first (94), then level (95). Success (93) raises the potion level.
          if (player.gold >= 10000 * potionLevel * potionLevel) {
            if (player.level >= potionLevel * 10) {
              player.gold -= 10000 * potionLevel * potionLevel;
              potionLevel++;
              gameState = 93;
              break;
            }
            gameState = 95;
            break;
          }
          gameState = 94;
        }
        break;
      case 93:
      case 94:
      case 95:
        // Any key rebuilds the prompt with the current level numbers and returns to the confirm
        // screen 92.
        menuItems = splitText(new StringBuffer().append("\u5f53\u524d\u836f\u6c34\u7b49\u7ea7\u4e3a").append(potionLevel)
            .append("\u7ea7\uff0c\u9700\u8981").append(potionLevel * 10).append("\u7ea7\u548c")
            .append(10000 * potionLevel * potionLevel)
            .append("\u91d1\u5e01\uff0c\u786e\u5b9a\u8981\u5347\u7ea7\u836f\u6c34\u5417\uff1f").toString(),
            screenWidth - 20, textFont, '\n');
        gameState = 92;
        break;
      case 96:
        cursor = 0;
        menuItems = splitText("\u6211\u8981\u6d17\u70b9\n\u4fdd\u5b58\u6e38\u620f\n\u4efb\u52a1\u76f8\u5173\n", screenWidth - 35,
            textFont, '\n');
        gameState = 55;
        break;
      case 97:
        if (mapKeyCode(pendingKey) == -5) {
          // Gold must exceed the fare of (cursor + 1) × 500, so gold equal to the fare is
          // refused. The destination is map 10 + cursor × 4. Example: index 2 costs 1500 and
          // goes to map 18.
          if (player.gold > (cursor + 1) * 500) {
            player.gold -= (cursor + 1) * 500;
            loadLevel(10 + (cursor << 2));
            break;
          }
          pendingState = gameState;
          showMessage(32);
          break;
        }
        if (mapKeyCode(pendingKey) == -7) {
          arrowImage4 = null;
          travelMapImage = null;
          cursor = 0;
          gameState = 6;
          break;
        }
        if (mapKeyCode(pendingKey) == -3) {
          if (cursor > 0) {
            cursor--;
            break;
          }
          cursor = 3;
          break;
        }
        if (mapKeyCode(pendingKey) == -4) {
          if (cursor < 3) {
            cursor++;
            break;
          }
          cursor = 0;
        }
        break;
      case 102:
        if (mapKeyCode(pendingKey) == -5) {
          gameState = 11;
          break;
        }
        if (mapKeyCode(pendingKey) == -3) {
          // Volume moves in steps of 10. Left at 0 stops the music and leaves the level unchanged.
          // Right stops once the volume reaches 99 or more, so from 90 it ends at 100, the top of
          // the VolumeControl 0 to 100 range.
          if (volume <= 0) {
            stopMusic();
            break;
          }
          volume -= 10;
          playMusic();
          if (volumeControl != null) {
            volumeControl.setLevel(volume);
          }
          break;
        }
        if (mapKeyCode(pendingKey) == -4) {
          if (volume < 99) {
            volume += 10;
          }
          playMusic();
          if (volumeControl != null) {
            volumeControl.setLevel(volume);
          }
        }
        break;
      case 103:
        if (mapKeyCode(pendingKey) == -5) {
          // The settings screen opened at startup (101) continues loading, while the one opened
          // from the title returns there.
          if (menuState == 101) {
            playMusicOnTitle = 0;
            loadingImage = null;
            returnToTitle();
            break;
          }
          if (menuState == 2) {
            if (titleImage == null) {
              titleImage = loadImage("/title.png");
            }
            gameState = 2;
          }
          break;
        }
        if (mapKeyCode(pendingKey) == -3) {
          if (volume <= 0) {
            stopMusic();
            break;
          }
          volume -= 10;
          playMusic();
          if (volumeControl != null) {
            volumeControl.setLevel(volume);
          }
          break;
        }
        if (mapKeyCode(pendingKey) == -4) {
          if (volume < 99) {
            volume += 10;
          }
          playMusic();
          if (volumeControl != null) {
            volumeControl.setLevel(volume);
          }
        }
        break;
      case 105:
        if (mapKeyCode(pendingKey) == -5) {
          // cursor 0 sets isMale. Option 1 clears it and selects the "WOMEN" save record.
          isMale = cursor == 0;
          initGame((byte) 0);
          break;
        }
        if (mapKeyCode(pendingKey) != -3 && mapKeyCode(pendingKey) != -4) {
          break;
        }
        cursor = 1 - cursor;
        break;
      case 106:
        if (mapKeyCode(pendingKey) == -5) {
          isMale = cursor == 0;
          String saveName = "MAN";
          if (cursor == 1) {
            saveName = "WOMEN";
          }
          if (recordStoreExists(saveName)) {
            initGame((byte) 1);
          }
          break;
        }
        if (mapKeyCode(pendingKey) != -3 && mapKeyCode(pendingKey) != -4) {
          if (mapKeyCode(pendingKey) == -7) {
            returnToTitle();
          }
          break;
        }
        cursor = 1 - cursor;
        break;
      case 107:
        if (mapKeyCode(pendingKey) == -5) {
          clearLevel(true);
          returnToTitle();
          break;
        }
        if (mapKeyCode(pendingKey) == -7) {
          gameState = 11;
        }
        break;
      case 108:
        if (mapKeyCode(pendingKey) == -7) {
          gameState = 2;
          break;
        }
        if (mapKeyCode(pendingKey) == -5) {
          // Confirm on the exit prompt goes to exit screen -124.
          gameState = -124;
        }
        break;
      case 110:
        if (pendingKey == -7) {
          // Resumes the state saved on pause and restarts the music.
          gameState = pausedState;
          playMusic();
        }
        break;
      case 117:
      case 119:
        gameState = 6;
        break;
      case 126:
        // Dialog text: -7 or fire closes it to play, and up or down scroll the text.
        if (pendingKey != -7 && mapKeyCode(pendingKey) != -5) {
          if (pendingKey != -2 && pendingKey != KEY_NUM8) {
            if (pendingKey != -1 && pendingKey != KEY_NUM2) {
              break;
            }
            keyUp = true;
            break;
          }
          keyDown = true;
          break;
        }
        gameState = 6;
        break;
      default:
        break;
    }
    // Cleared after every state, including states that ignore the key, so a press is never handled
    // twice. No branch returns early, so this line always runs.
    keyPending = false;
  }

    /**
     * Maps a message id to its text (kept in messageBoxText for paint), the text box's width and height
     * and the game state that shows it. Ids with the same text still go to different states, so
     * each message returns to its own screen. Ids not listed, such as 5 and 6, change nothing.
     */
    private void showMessage(int id) {
        // Only the two end-of-task messages reset gameTicks.
        if (id == -1) {
            gameTicks = 0;
            messageWidth = smallFont.stringWidth(messageBoxText = "任务完成") + 10;
            messageHeight = lineHeight + 8;
            gameState = 30;
        } else if (id == 0) {
            gameTicks = 0;
            // This message uses wider padding and a larger box height than the others.
            messageWidth = smallFont.stringWidth(messageBoxText = "任务失败") + 14;
            messageHeight = lineHeight + 18;
            gameState = 13;
        } else if (id == 1) {
            messageWidth = smallFont.stringWidth(messageBoxText = "金钱不足") + 10;
            messageHeight = lineHeight + 8;
            gameState = 26;
        } else if (id == 2) {
            messageWidth = smallFont.stringWidth(messageBoxText = "等级不够") + 10;
            messageHeight = lineHeight + 8;
            gameState = 27;
        } else if (id == 3) {
            messageWidth = smallFont.stringWidth(messageBoxText = "背包已满") + 10;
            messageHeight = lineHeight + 8;
            gameState = 28;
        } else if (id == 4) {
            messageWidth = smallFont.stringWidth(messageBoxText = "正在保存数据...") + 10;
            messageHeight = lineHeight + 8;
            gameState = 29;
        } else if (id == 7) {
            messageWidth = smallFont.stringWidth(messageBoxText = itemFullText) + 10;
            messageHeight = lineHeight + 8;
            gameState = 35;
        } else if (id == 8) {
            messageWidth = smallFont.stringWidth(messageBoxText = "物品不足") + 10;
            messageHeight = lineHeight + 8;
            gameState = 32;
        } else if (id == 9) {
            messageWidth = smallFont.stringWidth(messageBoxText = itemNoChangeText) + 10;
            messageHeight = lineHeight + 8;
            gameState = 36;
        } else if (id == 10) {
            messageWidth = smallFont.stringWidth(messageBoxText = itemAttrUpText) + 10;
            messageHeight = lineHeight + 8;
            gameState = 37;
        } else if (id == 11) {
            messageWidth = smallFont.stringWidth(messageBoxText = "金钱不足") + 10;
            messageHeight = lineHeight + 8;
            gameState = 41;
        } else if (id == 12) {
            messageWidth = smallFont.stringWidth(messageBoxText = "已具有此技能") + 10;
            messageHeight = lineHeight + 8;
            gameState = 12;
        } else if (id == 13) {
            messageWidth = smallFont.stringWidth(messageBoxText = "未具有前一等级技能") + 10;
            messageHeight = lineHeight + 8;
            gameState = 14;
        } else if (id == 14) {
            messageWidth = smallFont.stringWidth(messageBoxText = "技能学习成功!") + 10;
            messageHeight = lineHeight + 8;
            gameState = 7;
        } else if (id == 15) {
            messageWidth = smallFont.stringWidth(messageBoxText = "购买成功") + 10;
            messageHeight = lineHeight + 8;
            gameState = 68;
        } else if (id == 16) {
            messageWidth = smallFont.stringWidth(messageBoxText = "出售成功") + 10;
            messageHeight = lineHeight + 8;
            gameState = 18;
        } else if (id == 17) {
            messageWidth = smallFont.stringWidth(messageBoxText = "宝石不能装备") + 10;
            messageHeight = lineHeight + 8;
            gameState = 45;
        } else if (id == 18) {
            messageWidth = smallFont.stringWidth(messageBoxText = "存储成功") + 10;
            messageHeight = lineHeight + 8;
            gameState = 71;
        } else if (id == 19) {
            messageWidth = smallFont.stringWidth(messageBoxText = "仓库空间已满") + 10;
            messageHeight = lineHeight + 8;
            gameState = 70;
        } else if (id == 20) {
            messageWidth = smallFont.stringWidth(messageBoxText = "支取成功") + 10;
            messageHeight = lineHeight + 8;
            gameState = 72;
        } else if (id == 21) {
            messageWidth = smallFont.stringWidth(messageBoxText = "背包已满") + 10;
            messageHeight = lineHeight + 8;
            gameState = 73;
        } else if (id == 22) {
            messageWidth = smallFont.stringWidth(messageBoxText = "清洗成功") + 10;
            messageHeight = lineHeight + 8;
            gameState = 76;
        } else if (id == 23) {
            messageWidth = smallFont.stringWidth(messageBoxText = "金钱不足") + 10;
            messageHeight = lineHeight + 8;
            gameState = 75;
        } else if (id == 24) {
            messageWidth = smallFont.stringWidth(messageBoxText = "物品不匹配") + 10;
            messageHeight = lineHeight + 8;
            gameState = 79;
        } else if (id == 25) {
            messageWidth = smallFont.stringWidth(messageBoxText = "等级不够") + 10;
            messageHeight = lineHeight + 8;
            gameState = 78;
        } else if (id == 26) {
            messageWidth = smallFont.stringWidth(messageBoxText = "背包已满") + 10;
            messageHeight = lineHeight + 8;
            gameState = 80;
        } else if (id == 27) {
            messageWidth = smallFont.stringWidth(messageBoxText = "物品不匹配") + 10;
            messageHeight = lineHeight + 8;
            gameState = 33;
        } else if (id == 28) {
            messageWidth = smallFont.stringWidth(messageBoxText = "物品等级已满") + 10;
            messageHeight = lineHeight + 8;
            gameState = 34;
        } else if (id == 29) {
            messageWidth = smallFont.stringWidth(messageBoxText = "已具有此属性") + 10;
            messageHeight = lineHeight + 8;
            gameState = 31;
        } else if (id == 30) {
            messageWidth = smallFont.stringWidth(messageBoxText = "设置成功") + 10;
            messageHeight = lineHeight + 8;
            gameState = 4;
        } else if (id == 31) {
            messageWidth = smallFont.stringWidth(messageBoxText = "保存成功") + 10;
            messageHeight = lineHeight + 8;
            gameState = 96;
        } else if (id == 32) {
            messageWidth = smallFont.stringWidth(messageBoxText = "金钱不足") + 10;
            messageHeight = lineHeight + 8;
            gameState = 98;
        } else if (id == 33) {
            messageWidth = smallFont.stringWidth(messageBoxText = "等级不够") + 10;
            messageHeight = lineHeight + 8;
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

    private void openPauseMenu() {
        // Array indexes 0-4 do not match the numbers in the file names.
        optionImages = new Image[5];
        optionImages[0] = loadImage("/cd1.png");
        optionImages[1] = loadImage("/cd3.png");
        optionImages[2] = loadImage("/cd4.png");
        optionImages[3] = loadImage("/cd7.png");
        optionImages[4] = loadImage("/cd8.png");
        cooldownImage = loadImage("/cdjt.png");
        cursor = 0;
        // The trailing separator ends the last item; lines are wrapped to screenWidth - 35.
        menuItems = splitText("返回游戏\n声音开关\n游戏帮助\n热键设置\n返回主菜单\n", screenWidth - 35, textFont, '\n');
        gameState = 11;
        gameTicks = 0;
    }

    /**
     * States without a case keep the previous headerImage.
     */
    private void showQuestDialog(byte state) {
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
        infoTextTop = 40;
        arrowImage4 = loadImage("/arr.png");
        gameState = state;
    }

    private void openStatusMenu() {
        // The panel is loaded once and kept for later calls.
        if (statusMenuImage == null) {
            statusMenuImage = loadImage("/pro.png");
        }
        gameState = 15;
        cursor = 0;
        itemsGained = 0;
        gameTicks = 0;
    }

    /**
     * Any key release clears every held-key flag, not just the one for the released key.
     */
    protected final void keyReleased(int keyCode) {
        normalizeKeyCode(keyCode);
        keyPending = false;
        keyFire = false;
        keyPound = false;
        keyStar = false;
        keyRight = false;
        keyLeft = false;
        keyDown = false;
        keyUp = false;

    }

    private void castSkill(int skillIndex) {
        if (player.rank < skillRanks[skillIndex]) {
            showNotice("尚未学习此技能");
            return;
        }
        int enemyIndex = findFarthestEnemy();
        // Values 2 and 5 need a target when targetIndex is not positive. If an enemy is visible, the
        // player is asked to lock one even when targetIndex is negative.
        if (targetIndex <= 0 && enemyIndex > 0 && (skillRanks[skillIndex] == 2 || skillRanks[skillIndex] == 5)) {
            showNotice("请按#号键锁定目标");
            return;
        }
        if ((skillRanks[skillIndex] == 2 || skillRanks[skillIndex] == 5) && targetIndex <= 0) {
            // A negative targetIndex means no target is in view; zero means one can still be locked.
            if (targetIndex < 0) {
                showNotice("视野内没有目标");
                return;
            }
            showNotice("请按#号键锁定目标");
            return;
        }
        int action = 0;
        // Directions 3 and 4 share one action and differ only in facing (+1 or -1). Any other direction
        // leaves action at 0.
        if (skillRanks[skillIndex] == 2 || skillRanks[skillIndex] == 5) {
            switch (player.direction) {
                default:
                    break;
                case 1:
                    action = 13;
                    break;
                case 2:
                    action = 12;
                    break;
                case 3:
                    action = 14;
                    player.facing = 1;
                    break;
                case 4:
                    action = 14;
                    player.facing = -1;
                    break;
            }
            // This is the only difference between values 2 and 5 in this method.
            if (skillRanks[skillIndex] == 2) {
                isFireSpell = true;
            } else {
                isFireSpell = false;
            }
        } else {
            switch (player.direction) {
                default:
                    break;
                case 1:
                    action = 16;
                    break;
                case 2:
                    action = 15;
                    break;
                case 3:
                    action = 17;
                    player.facing = 1;
                    break;
                case 4:
                    action = 17;
                    player.facing = -1;
                    break;
            }
        }
        if (player.rank >= skillRanks[skillIndex]) {

            // Mana cost grows with the skill's value in skillRanks: cost = value * 3 + 5, so a
            // value of 2 costs 11.
            if (player.mp >= skillRanks[skillIndex] * 3 + 5) {

                if (skillRanks[skillIndex] == 1) {

                    // Returns before mana is spent, so a full-health cast costs nothing.
                    if (player.hp == player.maxHp) {
                        showNotice("生命值已满");
                        return;
                    }
                    // Heals 10 and caps at maxHp; for example, hp 95 of 100 ends at 100.
                    player.hp = player.hp + 10;

                    if (player.hp >= player.maxHp) {
                        player.hp = player.maxHp;
                    }
                } else if (skillRanks[skillIndex] == 3) {

                    // The flag blocks stacking the +3 defense; shieldStartTime records when the shield
                    // began.
                    if (player.shieldActive == 1) {
                        showNotice("已具有护法状态");
                        return;
                    }
                    player.defense = player.defense + 3;
                    player.shieldActive = 1;
                    shieldStartTime = System.currentTimeMillis();
                } else if (skillRanks[skillIndex] == 4) {

                    // The flag blocks stacking the +5 attack; berserkStartTime records when the berserk
                    // state began.
                    if (player.berserkActive == 1) {
                        showNotice("已具狂暴状态");
                        return;
                    }
                    player.attack = player.attack + 5;
                    player.berserkActive = 1;
                    berserkStartTime = System.currentTimeMillis();
                }
                // The action runs before mana is deducted, and only on a successful cast.
                player.setAction(action);
                player.mp = player.mp - (skillRanks[skillIndex] * 3 + 5);
                skillReady[skillIndex] = false;
            }
            else {
                showNotice("魔法不足");
                return;
            }
        } else {
            showNotice("尚未学习此技能");
        }
    }

    /**
     * Scans skillHotkeys for hotkey and returns true at the first match.
     */
    private boolean hasSkill(int hotkey) {
        for (int i = 0; i < skillHotkeys.length; i++) {
            if (skillHotkeys[i] == hotkey) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first matching slot, or -1 when hotkey is absent; callers must check for -1
     * before indexing.
     */
    private int indexOfSkill(int hotkey) {
        for (int i = 0; i < skillHotkeys.length; i++) {
            if (skillHotkeys[i] == hotkey) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Handles boss and general monster AI based on their current state.
     */
    private void updateEnemy(Sprite sprite) {
        // Type 25 is never driven here. Type 27 runs the scripted cycle below instead of the chase
        // AI.
        if (!sprite.active || sprite.kind == 25) {
            return;
        }
        if (sprite.kind == 27) { // directs actors 1 to 3 through a fixed cycle
            // Each pause state ends on the tick its timer first exceeds 20, or 10 in state 4.
            // States 1, 5, 9 and 13 also hold animation 8, 6, 8 and 7. States 3, 7, 11 and 15
            // reposition actors 1 to 3 in a single tick, so those slots must hold sprites by then.
            switch (sprite.state) {
                case 0:
                    if (++sprite.timer > 20) {
                        setState(sprite, 1);
                        return;
                    }
                    break;

                case 1:
                    if (sprite.action != 8) {
                        sprite.setAction(8);
                    }
                    if (++sprite.timer > 20) {
                        setState(sprite, 2);
                        return;
                    }
                    break;

                case 2:
                    if (++sprite.timer > 20) {
                        setState(sprite, 3);
                        return;
                    }
                    break;

                case 3:
                    // Places the three actors in columns 7, 10 and 13, two rows above row 0. With
                    // 16-pixel tiles that is x 112, 160 and 208, and y -32.
                    actors[1].x = 7 * tileWidth;
                    actors[2].x = 10 * tileWidth;
                    actors[3].x = 13 * tileWidth;
                    actors[3].y = actors[2].y = actors[1].y = -2 * tileHeight;
                    actors[1].setAction(0);
                    actors[2].setAction(0);
                    actors[3].setAction(0);
                    setState(sprite, 4);
                    return;

                case 4:
                    if (++sprite.timer > 10) {
                        setState(sprite, 5);
                        return;
                    }
                    break;

                case 5:
                    if (sprite.action != 6) {
                        sprite.setAction(6);
                    }
                    if (++sprite.timer > 20) {
                        setState(sprite, 6);
                        return;
                    }
                    break;

                case 6:
                    if (++sprite.timer > 20) {
                        setState(sprite, 7);
                        return;
                    }
                    break;

                case 7:
                    // Uses rows 4, 7 and 10 at x = mapCols * tileWidth, the first column past the
                    // last one. For example, 20 columns of 16 pixels gives x 320. The actors are
                    // turned to facing -1.
                    actors[1].y = 4 * tileHeight;
                    actors[2].y = 7 * tileHeight;
                    actors[3].y = 10 * tileHeight;
                    actors[3].x = actors[2].x = actors[1].x = mapCols * tileWidth;
                    actors[1].setAction(2);
                    actors[2].setAction(2);
                    actors[3].setAction(2);
                    actors[3].facing = actors[2].facing = actors[1].facing = -1;
                    setState(sprite, 8);
                    return;

                case 8:
                    if (++sprite.timer > 20) {
                        setState(sprite, 9);
                        return;
                    }
                    break;

                case 9:
                    if (sprite.action != 8) {
                        sprite.setAction(8);
                    }
                    if (++sprite.timer > 20) {
                        setState(sprite, 10);
                        return;
                    }
                    break;

                case 10:
                    if (++sprite.timer > 20) {
                        setState(sprite, 11);
                        return;
                    }
                    break;

                case 11:
                    // Uses the same multipliers 7, 10 and 13 as state 3, with animation 1 and
                    // facing 1.
                    actors[1].x = 7 * tileWidth;
                    actors[2].x = 10 * tileWidth;
                    actors[3].x = 13 * tileWidth;
                    actors[3].y = actors[2].y = actors[1].y = tileHeight * (mapRows - 2);
                    actors[1].setAction(1);
                    actors[2].setAction(1);
                    actors[3].setAction(1);
                    actors[3].facing = actors[2].facing = actors[1].facing = 1;
                    setState(sprite, 12);
                    return;

                case 12:
                    if (++sprite.timer > 20) {
                        setState(sprite, 13);
                        return;
                    }
                    break;

                case 13:
                    if (sprite.action != 7) {
                        sprite.setAction(7);
                    }
                    if (++sprite.timer > 20) {
                        setState(sprite, 14);
                        return;
                    }
                    break;

                case 14:
                    if (++sprite.timer > 20) {
                        setState(sprite, 15);
                        return;
                    }
                    break;

                case 15:
                    // Uses the same rows as state 7 but one tile before column 0, with facing 1.
                    // The cycle then starts again at state 0.
                    actors[1].y = 4 * tileHeight;
                    actors[2].y = 7 * tileHeight;
                    actors[3].y = 10 * tileHeight;
                    actors[3].x = actors[2].x = actors[1].x = -1 * tileWidth;
                    actors[1].setAction(2);
                    actors[2].setAction(2);
                    actors[3].setAction(2);
                    actors[3].facing = actors[2].facing = actors[1].facing = 1;
                    setState(sprite, 0);
                    break;
            }
            return;
        }

        // Distances are whole tiles, rounded down. For example, a sprite at x 100 with the player
        // at 60 and tileWidth 16 gives 40 / 16 = 2. tileWidth and tileHeight must be nonzero, and
        // player must be set, before any non-scripted sprite is updated.
        final int distX = Math.abs(sprite.x - player.x) / tileWidth;
        final int distY = Math.abs(sprite.y - player.y) / tileHeight;

        // State -1 is a start-up wait. The sprite does nothing until its timer reaches 15, then
        // enters state 0 and continues into the AI on the same tick.
        if (sprite.state == -1) {
            if (++sprite.timer < 15) {
                return;
            }
            setState(sprite, 0);
        }

        // Animations 6 to 8 are the attack poses set by startAttack. While action is 6 or more
        // the sprite takes no AI step, so an attack is never cut short by a move. This check
        // follows the -1 wait, so a sprite leaving that wait can still be held here.
        if (sprite.action >= 6) {
            return;
        }

        switch (sprite.aiState) {
            case 0: {
                if (!canMove(sprite)) {
                    if (hitWall) {
                        // hitWall and hitPlayer are single fields shared by every sprite this
                        // canvas updates. Each is cleared as soon as it is read, so the next
                        // sprite that fails canMove does not react to this sprite's collision.
                        hitWall = false;
                        int fallbackDir = 0;
                        int anim = 0;
                        switch (sprite.direction) {
                            case 1:
                                fallbackDir = 2;
                                anim = 3;
                                break;
                            case 2:
                                fallbackDir = 1;
                                anim = 4;
                                break;
                            case 3:
                                fallbackDir = 4;
                                anim = 5;
                                sprite.facing = -1;
                                break;
                            case 4:
                                fallbackDir = 3;
                                anim = 5;
                                sprite.facing = 1;
                                break;
                        }
                        sprite.setDirection(fallbackDir);
                        if (sprite.action != anim) {
                            sprite.setAction(anim);
                        }
                        // These two steps move away from the wall with no canMove check between
                        // them.
                        for (int i = 0; i < 2; i++) {
                            stepSprite(sprite);
                        }

                        // After a wall hit the sprite leaves the chase for the patrol in aiState
                        // 2. It returns to a chase only when that patrol reaches state 5.
                        sprite.aiState = 2;
                        // direction now holds the reversed direction. Directions 1 and 2 are the
                        // ones picked from a y comparison, so a sprite that hit a wall while
                        // moving vertically turns horizontally toward the player, and the other
                        // way round. If the player is level on the new axis, the reversed
                        // direction is kept.
                        if (sprite.direction <= 2) {
                            if (sprite.x > player.x) {
                                sprite.facing = 1;
                                sprite.setDirection(3);
                                if (sprite.action != 5) {
                                    sprite.setAction(5);
                                }
                            } else if (sprite.x < player.x) {
                                sprite.facing = -1;
                                sprite.setDirection(4);
                                if (sprite.action != 5) {
                                    sprite.setAction(5);
                                }
                            }
                        } else if (sprite.y > player.y) {
                            if (sprite.action != 4) {
                                sprite.setAction(4);
                            }
                            sprite.setDirection(1);
                        } else if (sprite.y < player.y) {
                            if (sprite.action != 3) {
                                sprite.setAction(3);
                            }
                            sprite.setDirection(2);
                        }
                        return;
                    }

                    if (hitPlayer) {
                        hitPlayer = false;
                        // Being blocked by the player turns into an attack. Only the
                        // horizontal directions set facing; 1 and 2 keep the current facing.
                        switch (sprite.direction) {
                            case 4:
                                sprite.facing = -1;
                                break;
                            case 3:
                                sprite.facing = 1;
                                break;
                        }
                        startAttack(sprite);
                        return;
                    }
                    return;
                }

                if (sprite.action >= 6) {
                    return;
                }

                // Beyond sightRange tiles on either axis, the sprite wanders. It idles until its
                // timer passes 10, then spends 15 or more ticks each in directions 3, 4, 1 and 2,
                // then idles again.
                if (distX > sprite.sightRange || distY > sprite.sightRange) {
                    switch (sprite.state) {
                        case 0:
                            idleFace(sprite);
                            if (++sprite.timer > 10) {
                                setState(sprite, 1);
                            }
                            break;

                        case 1:
                            sprite.setDirection(3);
                            walkForward(sprite);
                            if (++sprite.timer > 15) {
                                setState(sprite, 2);
                            }
                            break;

                        case 2:
                            sprite.setDirection(4);
                            walkForward(sprite);
                            if (++sprite.timer > 15) {
                                setState(sprite, 3);
                            }
                            break;

                        case 3:
                            sprite.setDirection(1);
                            walkForward(sprite);
                            if (++sprite.timer > 15) {
                                setState(sprite, 4);
                            }
                            break;

                        case 4:
                            sprite.setDirection(2);
                            walkForward(sprite);
                            if (++sprite.timer > 15) {
                                setState(sprite, 0);
                            }
                            break;
                    }
                    return;
                }
                // An attack needs both overlapping boxes and a sprite facing the player. For
                // directions 3 and 4, the sprite's near edge must reach the player's drawX and
                // the two bottoms (y + height) must be under 10 pixels apart, so a gap of 9
                // attacks and 10 does not. For 1 and 2, the sprite's bottom must lie on the side
                // of the player's bottom that selects that direction in the chase.
                if (rectsOverlap(sprite.attackX(), sprite.attackY(), sprite.attackWidth(), sprite.attackHeight(),
                        player.screenX(), player.screenY(), player.width, player.height)) {
                    if ((sprite.direction == 4 && sprite.drawX - sprite.width <= player.drawX
                            && Math.abs(sprite.y + sprite.height - player.y - player.height) < 10)
                            || (sprite.direction == 3 && sprite.drawX + sprite.width >= player.drawX
                            && Math.abs(sprite.y + sprite.height - player.y - player.height) < 10)
                            || (sprite.direction == 1 && sprite.y + sprite.height >= player.y + player.height)
                            || (sprite.direction == 2 && sprite.y + sprite.height <= player.y + player.height)) {
                        startAttack(sprite);
                        return;
                    }
                }

                // In this mode the horizontal gap is closed first. distX is 0 for any gap under
                // one tile. Only a gap under 10 pixels switches the sprite to a vertical
                // direction. Any wider gap still inside the same tile keeps the current direction.
                if (distX <= sprite.sightRange && distX >= 0) {
                    if (distX == 0) {
                        if (Math.abs(sprite.x - player.x) < 10) {
                            if (sprite.y + sprite.height >= player.y + player.height) {
                                sprite.setDirection(1);
                            } else {
                                sprite.setDirection(2);
                            }
                        }
                    } else if (sprite.x > player.x) {
                        sprite.facing = 1;
                        sprite.setDirection(3);
                        if (sprite.action != 5) {
                            sprite.setAction(5);
                        }
                    } else if (sprite.x < player.x) {
                        sprite.facing = -1;
                        sprite.setDirection(4);
                        if (sprite.action != 5) {
                            sprite.setAction(5);
                        }
                    }
                    walkForward(sprite);
                    return;
                }
                if (distY <= sprite.sightRange && distY >= 0) {
                    if (sprite.y > player.y) {
                        if (sprite.action != 4) {
                            sprite.setAction(4);
                        }
                        sprite.setDirection(1);
                        return;
                    }
                    if (sprite.y < player.y) {
                        if (sprite.action != 3) {
                            sprite.setAction(3);
                        }
                        sprite.setDirection(2);
                    }
                }
                return;
            }

            // This patrol runs whatever the distance to the player. It idles, walks directions 3,
            // 4, 1 and 2 in turn, and then state 5 hands the sprite back to one of the two chase
            // modes.
            case 2: {
                switch (sprite.state) {
                    case 0:
                        idleFace(sprite);
                        if (++sprite.timer > 10) {
                            setState(sprite, 1);
                        }
                        break;

                    case 1:
                        sprite.setDirection(3);
                        walkForward(sprite);
                        if (++sprite.timer > 15) {
                            setState(sprite, 2);
                        }
                        break;

                    case 2:
                        sprite.setDirection(4);
                        walkForward(sprite);
                        if (++sprite.timer > 15) {
                            setState(sprite, 3);
                        }
                        break;

                    case 3:
                        sprite.setDirection(1);
                        walkForward(sprite);
                        if (++sprite.timer > 15) {
                            setState(sprite, 4);
                        }
                        break;

                    case 4:
                        sprite.setDirection(2);
                        walkForward(sprite);
                        if (++sprite.timer > 15) {
                            setState(sprite, 5);
                        }
                        break;
                    case 5:
                        sprite.state = 0;
                        // Ends the patrol by the parity of gameTicks. An even value gives aiState
                        // 0, which closes the horizontal gap first. An odd value gives aiState 1,
                        // which closes the vertical gap first. state is set directly here rather
                        // than through setState.
                        sprite.aiState = gameTicks % 2;
                        break;
                }
                break;
            }

            case 1:
                if (!canMove(sprite)) {
                    if (hitWall) {
                        hitWall = false;
                        int fallbackDir = 0;
                        int anim = 0;
                        switch (sprite.direction) {
                            case 1:
                                fallbackDir = 2;
                                anim = 3;
                                break;
                            case 2:
                                fallbackDir = 1;
                                anim = 4;
                                break;
                            case 3:
                                fallbackDir = 4;
                                anim = 5;
                                sprite.facing = -1;
                                break;
                            case 4:
                                fallbackDir = 3;
                                anim = 5;
                                sprite.facing = 1;
                                break;
                        }
                        sprite.setDirection(fallbackDir);
                        if (sprite.action != anim) {
                            sprite.setAction(anim);
                        }
                        for (int i = 0; i < 2; i++) {
                            stepSprite(sprite);
                        }

                        sprite.aiState = 2;
                        if (sprite.direction > 2) {
                            if (sprite.y > player.y) {
                                sprite.setDirection(1);
                                walkForward(sprite);
                                return;
                            }
                            if (sprite.y < player.y) {
                                sprite.setDirection(2);
                                walkForward(sprite);
                                return;
                            }
                        } else {
                            if (sprite.x > player.x) {
                                sprite.facing = 1;
                                sprite.setDirection(3);
                                walkForward(sprite);
                                return;
                            }
                            if (sprite.x < player.x) {
                                sprite.facing = -1;
                                sprite.setDirection(4);
                                walkForward(sprite);
                            }
                        }
                        return;
                    }

                    if (hitPlayer) {
                        hitPlayer = false;
                        switch (sprite.direction) {
                            case 4:
                                sprite.facing = -1;
                                break;
                            case 3:
                                sprite.facing = 1;
                                break;
                        }
                        startAttack(sprite);
                        return;
                    }
                    return;
                }

                if (sprite.action >= 6) {
                    return;
                }

                if (distX > sprite.sightRange || distY > sprite.sightRange) {
                    switch (sprite.state) {
                        case 0:
                            idleFace(sprite);
                            if (++sprite.timer > 10) {
                                setState(sprite, 1);
                            }
                            break;

                        case 1:
                            sprite.setDirection(3);
                            walkForward(sprite);
                            if (++sprite.timer > 15) {
                                setState(sprite, 2);
                            }
                            break;

                        case 2:
                            sprite.setDirection(4);
                            walkForward(sprite);
                            if (++sprite.timer > 15) {
                                setState(sprite, 3);
                            }
                            break;

                        case 3:
                            sprite.setDirection(1);
                            walkForward(sprite);
                            if (++sprite.timer > 15) {
                                setState(sprite, 4);
                            }
                            break;

                        case 4:
                            sprite.setDirection(2);
                            walkForward(sprite);
                            if (++sprite.timer > 15) {
                                setState(sprite, 0);
                            }
                            break;
                    }
                    return;
                }
                if (rectsOverlap(sprite.attackX(), sprite.attackY(), sprite.attackWidth(), sprite.attackHeight(),
                        player.screenX(), player.screenY(), player.width, player.height)) {
                    if ((sprite.direction == 4 && sprite.drawX - sprite.width <= player.drawX
                            && Math.abs(sprite.y + sprite.height - player.y - player.height) < 10)
                            || (sprite.direction == 3 && sprite.drawX + sprite.width >= player.drawX
                            && Math.abs(sprite.y + sprite.height - player.y - player.height) < 10)
                            || (sprite.direction == 1 && sprite.y + sprite.height >= player.y + player.height)
                            || (sprite.direction == 2 && sprite.y + sprite.height <= player.y + player.height)) {
                        startAttack(sprite);
                        return;
                    }
                }

                // In this mode the vertical gap is closed first. Once the sprite shares the
                // player's tile row, it turns vertical and stands still if under 10 pixels away
                // horizontally. Otherwise it moves horizontally toward the player.
                if (distY <= sprite.sightRange && distY >= 0) {
                    if (distY == 0) {
                        if (Math.abs(sprite.x - player.x) < 10) {
                            if (sprite.y + sprite.height >= player.y + player.height) {
                                sprite.setDirection(1);
                                return;
                            }
                            sprite.setDirection(2);
                            return;
                        }
                        if (sprite.x > player.x) {
                            sprite.facing = 1;
                            sprite.setDirection(3);
                            walkForward(sprite);
                            return;
                        }
                        if (sprite.x < player.x) {
                            sprite.facing = -1;
                            sprite.setDirection(4);
                            walkForward(sprite);
                        }
                    } else {
                        if (sprite.y > player.y) {
                            sprite.setDirection(1);
                            walkForward(sprite);
                            return;
                        }
                        if (sprite.y < player.y) {
                            sprite.setDirection(2);
                            walkForward(sprite);
                        }
                    }
                    return;
                }
                if (distX > sprite.sightRange || distX < 0) {
                    return;
                }
                if (sprite.x > player.x) {
                    sprite.facing = 1;
                    sprite.setDirection(3);
                    walkForward(sprite);
                    return;
                }
                if (sprite.x < player.x) {
                    sprite.facing = -1;
                    sprite.setDirection(4);
                    walkForward(sprite);
                    return;
                }
                break;
        }
    }

    /**
     * Sets the idle animation of a sprite for its current direction.
     */
    private static void idleFace(Sprite sprite) {
        // Animations 0 to 2 are the idle set: 1 for direction 1, 0 for direction 2, and 2 for
        // directions 3 and 4 with facing 1 and -1. Any other direction gives animation 0 and leaves
        // facing unchanged.
        int anim = 0;
        switch (sprite.direction) {
            case 1:
                anim = 1;
                break;
            case 2:
                anim = 0;
                break;
            case 3:
                anim = 2;
                sprite.facing = 1;
                break;
            case 4:
                anim = 2;
                sprite.facing = -1;
                break;
        }
        if (sprite.action != anim) {
            sprite.setAction(anim);
        }
    }

    /**
     * Moves a sprite one step in its current direction, turning it around when blocked.
     */
    private void walkForward(Sprite sprite) {
        // Steps along the sprite's current direction and does not aim at the player itself, so
        // callers must pick the direction first. The walking animations are 4, 3, 5 and 5 for
        // directions 1 to 4.
        int anim = 0;
        switch (sprite.direction) {
            case 1:
                anim = 4;
                break;
            case 2:
                anim = 3;
                break;
            case 3:
                anim = 5;
                sprite.facing = 1;
                break;
            case 4:
                anim = 5;
                sprite.facing = -1;
                break;
        }
        if (sprite.action != anim) {
            sprite.setAction(anim);
        }

        // When blocked, the sprite only reverses, swapping 1 with 2 and 3 with 4, and takes no
        // step this call. hitWall and hitPlayer are neither read nor cleared here. A direction
        // outside 1 to 4 becomes direction 0 with animation 0.
        if (!canMove(sprite)) {
            int fallbackDir = 0;
            int moveAnim = 0;
            switch (sprite.direction) {
                case 1:
                    fallbackDir = 2;
                    moveAnim = 3;
                    break;
                case 2:
                    fallbackDir = 1;
                    moveAnim = 4;
                    break;
                case 3:
                    fallbackDir = 4;
                    moveAnim = 5;
                    sprite.facing = -1;
                    break;
                case 4:
                    fallbackDir = 3;
                    moveAnim = 5;
                    sprite.facing = 1;
                    break;
            }
            sprite.setDirection(fallbackDir);
            if (sprite.action != moveAnim) {
                sprite.setAction(moveAnim);
            }
            return;
        }
        stepSprite(sprite);
    }

    /**
     * Plays the attack animation for a sprite based on its direction.
     */
    private static void startAttack(Sprite sprite) {
        // Attack animations are 7 for direction 1, 6 for direction 2, and 8 for directions 3 and
        // 4. While one of these is showing, updateEnemy gives the sprite no further step.
        int anim = 0;
        switch (sprite.direction) {
            case 1:
                anim = 7;
                break;
            case 2:
                anim = 6;
                break;
            case 3:
                anim = 8;
                sprite.facing = 1;
                break;
            case 4:
                anim = 8;
                sprite.facing = -1;
                break;
        }
        if (sprite.action != anim) {
            sprite.setAction(anim);
        }
    }

    /**
     * Applies the player's hit to sprite. It sets the damage, starts hurtTimer, and plays either a
     * hurt action or a death action. On death it awards experience and shows a level-up message or
     * a gained-experience message.
     */
    public static void hurtEnemy(Sprite sprite) {
        int bonus=0;
        // specialHit 11 adds a one-time bonus and is then cleared. The bonus is 5 when isFireSpell is
        // true and 15 otherwise, plus half of strength. For example, strength 9 with isFireSpell false
        // gives 15 + 4 = 19.
        if (sprite.specialHit == 11) {
            bonus = isFireSpell ? 5 : 15;
            bonus += (player.strength/2);
            sprite.specialHit = 0;
        }
        // Damage is attack minus defense plus any special bonus. No floor is applied here.
        sprite.damage = player.attack - sprite.defense;
        sprite.damage += bonus;
        sprite.hp -= sprite.damage;
        sprite.hurtTimer = 20;

        if (sprite.hp > 0) {
            int action = 0;
            // Directions 1 to 4 pick an action. For 3 and 4 the facing is also set to 1 or -1. Any
            // other direction leaves action 0.
            switch (sprite.direction) {
                case 1:
                    action = 10;
                    break;
                case 2:
                    action = 9;
                    break;
                case 3: {
                    action = 11;
                    sprite.facing = 1;
                    break;
                }
                case 4: {
                    action = 11;
                    sprite.facing = -1;
                    break;
                }
            }
            // The action is only restarted when it differs, so repeated hits don't reset an
            // animation that is already playing.
            if (sprite.action != action) {
                sprite.setAction(action);
            }
        } else {
            int expAmount = 0;
            int action = 0;

            // Any positive targetIndex becomes -1 on a kill. Zero or negative values are left as they
            // are.
            if (targetIndex > 0) {
                targetIndex = -1;
            }
            switch (sprite.direction) {
                case 1:
                    action = 13;
                    break;
                case 2:
                    action = 12;
                    break;
                case 3: {
                    action = 14;
                    sprite.facing = 1;
                    break;
                }
                case 4: {
                    action = 14;
                    sprite.facing = -1;
                    break;
                }
            }

            if (sprite.action != action) {
                sprite.setAction(action);
            }
            // Example: attack 30, sprite level 5, player level 3 gives 60 + 100 + 10 = 170. A
            // sprite above level 8 adds 200 instead of 10. Below-level sprites can push the sum to
            // 0 or less, and then it is lifted to 10.
            expAmount = (sprite.attack << 1) + (sprite.level - player.level) * 50 + (sprite.level > 8 ? 200 : 10);
            if (expAmount <= 0) {
                expAmount = 10;
            }
            // expBonus works as a multiplier. expBonus 1 doubles the amount, so 170 becomes 340.
            expAmount *= (expBonus + 1);
            player.exp += expAmount;
            // The level-up action uses its own set of action numbers, with the same direction and
            // facing rules as above.
            if (tryLevelUp()) {
                int levelUpAction = 0;
                switch (player.direction) {
                    case 1:
                        levelUpAction = 16;
                        break;
                    case 2:
                        levelUpAction = 15;
                        break;
                    case 3: {
                        levelUpAction = 17;
                        player.facing = 1;
                        break;
                    }
                    case 4: {
                        levelUpAction = 17;
                        player.facing = -1;
                        break;
                    }
                }
                player.setAction(levelUpAction);
                showNotice(new StringBuffer().append("升级为").append(player.level).toString());
            } else {
                showNotice(new StringBuffer().append("获得").append(expAmount).append("经验").toString());
            }
        }

    }

    /**
     * Sets the sprite's state and zeroes its timer.
     */
    private static void setState(Sprite sprite, int state) {
        sprite.state = state;
        sprite.timer = 0;
    }

    /* Redraws the cached map image; after a scroll only the newly exposed tiles are drawn. */
    private void redrawMap() {
        // Full rebuild. It clears the cache to black and paints every visible cell, drawing ground
        // first and blocks on top.
        if (sceneChanged) {
            cacheGraphics.setColor(0);
            cacheGraphics.fillRect(0, 0, tileCacheImage.getWidth(), tileCacheImage.getHeight());
            // Tiles are 16 px, and the arithmetic shift floors toward negative infinity. cameraX =
            // -40 gives column 2, and cameraX = 5 gives column -1, which is a partly visible
            // column left of the map.
            int startCol = -cameraX >> 4;
            int startRow = -cameraY >> 4;
            // One extra column and row are painted so that a partial tile at the right or bottom
            // edge is still covered.
            int endCol = startCol + screenCols + 1;
            int endRow = startRow + screenRows + 1;
            // Number of 16 px tiles in one row of the tile sheet.
            int tilesPerRow = tilesetImage.getWidth() >> 4;
            for (int row = startRow; row < endRow; row++) {
                int py = (row - startRow) << 4;
                if (row >= 0 && row < mapRows) {
                    for (int col = startCol; col < endCol; col++) {
                        if (col >= 0 && col < mapCols) {
                            // Map arrays are indexed [col][row]. The sign of a tile value is
                            // ignored for drawing, and 0 means nothing is drawn.
                            int tileId = Math.abs(groundTiles[col][row]);
                            int px = (col - startCol) << 4;
                            cacheGraphics.setClip(px, py, tileWidth, tileHeight);
                            if (tileId != 0) {
                                // Tile ids are 1-based and count across the sheet row by row. With
                                // tilesPerRow 5, id 7 is sheet cell (1, 1), so the sheet is drawn
                                // shifted left 16 and up 16 under the clip.
                                cacheGraphics.drawImage(tilesetImage, px - (((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                            }
                            tileId = Math.abs(blockMap[col][row]);
                            if (tileId != 0) {
                                cacheGraphics.drawImage(tilesetImage, px - (((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                            }
                        }
                    }
                }
            }
            // These two fields hold the tile column and row that sit at the cache's top-left
            // corner. The incremental path compares against them.
            cacheCol = startCol;
            cacheRow = startRow;
            // Resets the clip. Otherwise later drawing into the cache would stay confined to the
            // last cell.
            cacheGraphics.setClip(0, 0, screenWidth, screenHeight);
            sceneChanged = false;
        } else {
            int startCol = -cameraX >> 4;
            int startRow = -cameraY >> 4;
            int visibleCols = screenCols + 1;
            int visibleRows = screenRows + 1;
            // The incremental path only shifts the cache by a single tile. A larger jump in the
            // tile origin still repaints just one strip, so such moves depend on sceneChanged being
            // set.
            if (cacheCol != startCol || cacheRow != startRow) {
                int lastRow = startRow + visibleRows - 1;
                int lastCol = startCol + visibleCols - 1;
                int tilesPerRow = tilesetImage.getWidth() >> 4;
                // Opens the clip to the whole cache so the shift copies aren't cut down to a
                // single cell.
                cacheGraphics.setClip(0, 0, tileCacheImage.getWidth(), tileCacheImage.getHeight());

                // A diagonal move exposes one column and one row. Both origins change together, so
                // both are updated at the end of this branch.
                if (cacheCol != startCol && cacheRow != startRow) {
                    cacheGraphics.setColor(0);
                    bufferGraphics.setColor(0);
                    if (cacheCol > startCol && cacheRow > startRow) {
                        // Camera moved one tile up and left, so the cache shifts one tile right
                        // and down. Rows are staged through bufferImage from the bottom up, so each
                        // row is copied before the row above lands on it.
                        for (int row = screenRows - 1; row >= 0; row--) {
                            bufferGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
                            bufferGraphics.drawImage(tileCacheImage, 0, -(row * tileHeight), 0);
                            cacheGraphics.drawImage(bufferImage, tileWidth, (row + 1) * tileHeight, 0);
                        }
                        if (startCol >= 0 && startCol < mapCols) {
                            for (int row = startRow; row < startRow + visibleRows; row++) {
                                if (row >= 0 && row < mapRows) {
                                    int py = (row - startRow) << 4;
                                    // The clip limits the tile-sheet draw to this one cell.
                                    // fillRect first clears the old pixels, so an empty cell (id
                                    // 0) ends up black and transparent tile pixels don't show
                                    // stale content.
                                    cacheGraphics.setClip(0, py, tileWidth, tileHeight);
                                    cacheGraphics.fillRect(0, py, tileWidth, tileHeight);
                                    int tileId = Math.abs(groundTiles[startCol][row]);
                                    if (tileId != 0) {
                                        cacheGraphics.drawImage(tilesetImage, -(((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                                    }

                                    tileId = Math.abs(blockMap[startCol][row]);//绘制地图
                                    if (tileId != 0) {
                                        cacheGraphics.drawImage(tilesetImage, -(((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }

                        if (startRow >= 0 && startRow < mapRows) {
                            // Starts at startCol + 1 because the corner tile was already painted
                            // by the column loop above.
                            for (int col = startCol + 1; col < startCol + visibleCols; col++) {
                                if (col >= 0 && col < mapCols) {
                                    int px = (col - startCol) << 4;
                                    cacheGraphics.setClip(px, 0, tileWidth, tileHeight);
                                    cacheGraphics.fillRect(px, 0, tileWidth, tileHeight);
                                    int tileId = Math.abs(groundTiles[col][startRow]);
                                    if (tileId != 0) {
                                        cacheGraphics.drawImage(tilesetImage, px - (((tileId - 1) % tilesPerRow) << 4), -(((tileId - 1) / tilesPerRow) << 4), 0);
                                    }
                                    tileId = Math.abs(blockMap[col][startRow]);//绘制地图
                                    if (tileId != 0) {
                                        cacheGraphics.drawImage(tilesetImage, px - (((tileId - 1) % tilesPerRow) << 4), -(((tileId - 1) / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }
                    } else if (cacheCol < startCol && cacheRow > startRow) {
                        for (int row = screenRows - 1; row >= 0; row--) {
                            bufferGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
                            bufferGraphics.drawImage(tileCacheImage, -tileWidth, -(row * tileHeight), 0);
                            cacheGraphics.drawImage(bufferImage, 0, (row + 1) * tileHeight, 0);
                        }
                        if (lastCol >= 0 && lastCol < mapCols) {
                            // Starts at startRow + 1 because the top-row loop below also covers
                            // lastCol.
                            for (int row = startRow + 1; row < startRow + visibleRows; row++) {
                                if (row >= 0 && row < mapRows) {
                                    int px = (lastCol - startCol) << 4;
                                    int py = (row - startRow) << 4;
                                    cacheGraphics.setClip(px, py, tileWidth, tileHeight);
                                    cacheGraphics.fillRect(px, py, tileWidth, tileHeight);
                                    int tileId = Math.abs(groundTiles[lastCol][row]);
                                    if (tileId != 0) {
                                        cacheGraphics.drawImage(tilesetImage, px - (((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                                    }

                                    tileId = Math.abs(blockMap[lastCol][row]);//绘制地图
                                    if (tileId != 0) {
                                        cacheGraphics.drawImage(tilesetImage, px - (((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }
                        if (startRow >= 0 && startRow < mapRows) {
                            for (int col = startCol; col < startCol + visibleCols; col++) {
                                if (col >= 0 && col < mapCols) {
                                    int px = (col - startCol) << 4;
                                    cacheGraphics.setClip(px, 0, tileWidth, tileHeight);
                                    cacheGraphics.fillRect(px, 0, tileWidth, tileHeight);
                                    int tileId = Math.abs(groundTiles[col][startRow]);
                                    if (tileId != 0) {
                                        cacheGraphics.drawImage(tilesetImage, px - (((tileId - 1) % tilesPerRow) << 4), -(((tileId - 1) / tilesPerRow) << 4), 0);
                                    }

                                    tileId = Math.abs(blockMap[col][startRow]);//绘制地图
                                    if (tileId != 0) {
                                        cacheGraphics.drawImage(tilesetImage, px - (((tileId - 1) % tilesPerRow) << 4), -(((tileId - 1) / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }
                    } else if (cacheCol > startCol && cacheRow < startRow) {
                        // Camera moved one tile left and down, so the cache shifts one tile right
                        // and up. Rows are staged through bufferImage from the top down, so each
                        // row is copied before the row below lands on it.
                        for (int row = 1; row <= screenRows; row++) {
                            bufferGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
                            bufferGraphics.drawImage(tileCacheImage, 0, -(row * tileHeight), 0);
                            cacheGraphics.drawImage(bufferImage, tileWidth, (row - 1) * tileHeight, 0);
                        }
                        if (startCol >= 0 && startCol < mapCols) {
                            for (int row = startRow; row < startRow + visibleRows; row++) {
                                if (row >= 0 && row < mapRows) {
                                    int py = (row - startRow) << 4;
                                    cacheGraphics.setClip(0, py, tileWidth, tileHeight);
                                    cacheGraphics.fillRect(0, py, tileWidth, tileHeight);
                                    int tileId = Math.abs(groundTiles[startCol][row]);
                                    if (tileId != 0) {
                                        cacheGraphics.drawImage(tilesetImage, -(((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                                    }

                                    tileId = Math.abs(blockMap[startCol][row]);//绘制地图
                                    if (tileId != 0) {
                                        cacheGraphics.drawImage(tilesetImage, -(((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }
                        if (lastRow >= 0 && lastRow < mapRows) {
                            for (int col = startCol + 1; col < startCol + visibleCols; col++) {
                                if (col >= 0 && col < mapCols) {
                                    int px = (col - startCol) << 4;
                                    int py = (lastRow - startRow) << 4;
                                    cacheGraphics.setClip(px, py, tileWidth, tileHeight);
                                    cacheGraphics.fillRect(px, py, tileWidth, tileHeight);
                                    int tileId = Math.abs(groundTiles[col][lastRow]);
                                    if (tileId != 0) {
                                        cacheGraphics.drawImage(tilesetImage, px - (((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                                    }
                                    tileId = Math.abs(blockMap[col][lastRow]);//绘制地图
                                    if (tileId != 0) {
                                        cacheGraphics.drawImage(tilesetImage, px - (((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }
                    } else if (cacheCol < startCol && cacheRow < startRow) {
                        for (int row = 1; row <= screenRows; row++) {
                            bufferGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
                            bufferGraphics.drawImage(tileCacheImage, -tileWidth, -(row * tileHeight), 0);
                            cacheGraphics.drawImage(bufferImage, 0, (row - 1) * tileHeight, 0);
                        }
                        if (lastCol >= 0 && lastCol < mapCols) {
                            for (int row = startRow; row < startRow + visibleRows; row++) {
                                if (row >= 0 && row < mapRows) {
                                    int px = (lastCol - startCol) << 4;
                                    int py = (row - startRow) << 4;
                                    cacheGraphics.setClip(px, py, tileWidth, tileHeight);
                                    cacheGraphics.fillRect(px, py, tileWidth, tileHeight);
                                    int tileId = Math.abs(groundTiles[lastCol][row]);
                                    if (tileId != 0) {
                                        cacheGraphics.drawImage(tilesetImage, px - (((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                                    }

                                    tileId = Math.abs(blockMap[lastCol][row]);//绘制地图
                                    if (tileId != 0) {
                                        cacheGraphics.drawImage(tilesetImage, px - (((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }
                        if (lastRow >= 0 && lastRow < mapRows) {
                            // Stops before lastCol because that corner tile was painted by the
                            // column loop above.
                            for (int col = startCol; col < lastCol; col++) {
                                if (col >= 0 && col < mapCols) {
                                    int px = (col - startCol) << 4;
                                    int py = (lastRow - startRow) << 4;
                                    cacheGraphics.setClip(px, py, tileWidth, tileHeight);
                                    cacheGraphics.fillRect(px, py, tileWidth, tileHeight);
                                    int tileId = Math.abs(groundTiles[col][lastRow]);
                                    if (tileId != 0) {
                                        cacheGraphics.drawImage(tilesetImage, px - (((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                                    }

                                    tileId = Math.abs(blockMap[col][lastRow]);//绘制地图
                                    if (tileId != 0) {
                                        cacheGraphics.drawImage(tilesetImage, px - (((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }
                    }

                    // Records the new origin so the next call only reacts to further movement.
                    cacheCol = startCol;
                    cacheRow = startRow;
                } else if (cacheCol < startCol) {
                    // Camera moved one tile right, so every cached row is copied out at -tileWidth
                    // into bufferImage and drawn back at x 0. The exposed right column is repainted
                    // after that.
                    for (int row = screenRows; row >= 0; row--) {
                        int offset = row * tileWidth;
                        bufferGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
                        bufferGraphics.drawImage(tileCacheImage, -tileWidth, -offset, 0);
                        cacheGraphics.drawImage(bufferImage, 0, offset, 0);
                    }

                    if (lastCol >= 0 && lastCol < mapCols) {
                        for (int row = startRow; row < startRow + visibleRows; row++) {
                            if (row >= 0 && row < mapRows) {
                                int tileId = Math.abs(groundTiles[lastCol][row]);
                                int py = (row - startRow) << 4;
                                cacheGraphics.setClip((lastCol - startCol) << 4, py, tileWidth, tileHeight);
                                cacheGraphics.fillRect((lastCol - startCol) << 4, py, tileWidth, tileHeight);
                                if (tileId != 0) {
                                    cacheGraphics.drawImage(tilesetImage, ((lastCol - startCol) << 4) - (((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);

                                }
                                tileId = Math.abs(blockMap[lastCol][row]);//绘制地图
                                if (tileId != 0) {
                                    cacheGraphics.drawImage(tilesetImage, ((lastCol - startCol) << 4) - (((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                                }
                            }
                        }
                    }
                    // Only the column origin moved, so the row origin stays as it is.
                    cacheCol = startCol;
                } else if (cacheCol > startCol) {
                    // Camera moved one tile left. Each row is drawn back one tile to the right,
                    // and then the exposed left column is repainted.
                    for (int row = screenRows; row >= 0; row--) {
                        bufferGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
                        bufferGraphics.drawImage(tileCacheImage, 0, -(row << 4), 0);
                        cacheGraphics.drawImage(bufferImage, tileWidth, (row << 4), 0);
                    }

                    if (startCol >= 0 && startCol < mapCols) {
                        for (int row = startRow; row < startRow + visibleRows; row++) {
                            if (row >= 0 && row < mapRows) {
                                int tileId = Math.abs(groundTiles[startCol][row]);
                                int py = (row - startRow) << 4;
                                cacheGraphics.setClip(0, py, tileWidth, tileHeight);
                                cacheGraphics.fillRect(0, py, tileWidth, tileHeight);
                                if (tileId != 0) {
                                    cacheGraphics.drawImage(tilesetImage, -(((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                                }
                                tileId = Math.abs(blockMap[startCol][row]);//绘制地图
                                if (tileId != 0) {
                                    cacheGraphics.drawImage(tilesetImage, -(((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                                }
                            }
                        }
                    }
                    cacheCol = startCol;
                } else if (cacheRow < startRow) {
                    // Camera moved one tile down, so the cache shifts up one row. Rows go
                    // top-down, so each row is copied into row - 1 before the row below
                    // overwrites it.
                    for (int row = 1; row <= screenRows; row++) {
                        bufferGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
                        bufferGraphics.drawImage(tileCacheImage, 0, -(row * tileHeight), 0);
                        cacheGraphics.drawImage(bufferImage, 0, (row - 1) * tileHeight, 0);
                    }

                    if (lastRow >= 0 && lastRow < mapRows) {
                        for (int col = startCol; col < startCol + visibleCols; col++) {
                            if (col >= 0 && col < mapCols) {
                                int tileId = Math.abs(groundTiles[col][lastRow]);
                                int py = (lastRow - startRow) << 4;
                                cacheGraphics.setClip((col - startCol) << 4, py, tileWidth, tileHeight);
                                cacheGraphics.fillRect((col - startCol) << 4, py, tileWidth, tileHeight);
                                if (tileId != 0) {
                                    cacheGraphics.drawImage(tilesetImage, ((col - startCol) << 4) - (((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                                }

                                tileId = Math.abs(blockMap[col][lastRow]);//绘制地图
                                if (tileId != 0) {
                                    cacheGraphics.drawImage(tilesetImage, ((col - startCol) << 4) - (((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                                }
                            }
                        }
                    }

                    // Only the row origin moved, so the column origin stays as it is.
                    cacheRow = startRow;
                } else if (cacheRow > startRow) {

                    // Camera moved one tile up, so the cache shifts down one row. Rows go
                    // bottom-up so that each row reaches row + 1 before row - 1
                    // overwrites it.
                    for (int row = screenRows; row >= 0; row--) {
                        bufferGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
                        bufferGraphics.drawImage(tileCacheImage, 0, -(row << 4), 0);
                        cacheGraphics.drawImage(bufferImage, 0, (row + 1) << 4, 0);
                    }

                    if (startRow >= 0 && startRow < mapRows) {
                        for (int col = startCol; col < startCol + visibleCols; col++) {
                            if (col >= 0 && col < mapCols) {
                                int tileId = Math.abs(groundTiles[col][startRow]);
                                cacheGraphics.setClip((col - startCol) << 4, 0, tileWidth, tileHeight);
                                cacheGraphics.fillRect((col - startCol) << 4, 0, tileWidth, tileHeight);
                                if (tileId != 0) {
                                    cacheGraphics.drawImage(tilesetImage, ((col - startCol) << 4) - (((tileId - 1) % tilesPerRow) << 4), -(((tileId - 1) / tilesPerRow) << 4), 0);
                                }
                                tileId = Math.abs(blockMap[col][startRow]);//绘制地图
                                if (tileId != 0) {
                                    cacheGraphics.drawImage(tilesetImage, ((col - startCol) << 4) - (((tileId - 1) % tilesPerRow) << 4), -(((tileId - 1) / tilesPerRow) << 4), 0);
                                }
                            }
                        }
                    }
                    cacheRow = startRow;
                }
            }

        }
    }

    private void drawMap(Graphics graphics) {
        // The remainder of the camera within one tile, always between -15 and 0. cameraX = -40
        // gives -40 + 32 = -8, so the cache that starts at column 2 is drawn 8 px left. cameraX =
        // 5 gives 5 - 16 = -11.
        int cacheX = cameraX + ((-cameraX >> 4) << 4);
        int cacheY = cameraY + ((-cameraY >> 4) << 4);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Draws the cached map in one call instead of drawing the tiles every frame.
        graphics.drawImage(tileCacheImage, cacheX, cacheY, 0);
    }

	private void drawExitMarkers(Graphics g) { // 绘制地图出口的提示箭头
		if (this.rightArrowImage == null) {
			this.rightArrowImage = loadImage("/right.png");
		}
		// Marker layout is chosen per map id. Ids above 11 draw nothing.
		switch (variables[2].value) {
			case 0:
				// Positions are tile coordinates times tile size plus the map offset, so markers
				// scroll with the map. gameTicks / 2 % 3 adds a 0 to 2 px bob that changes every
				// second tick.
				g.drawImage(this.rightArrowImage, 23 * this.tileWidth + cameraX + gameTicks / 2 % 3, 11 * this.tileHeight + cameraY - 8, 0);
				return;
			case 1:
				this.drawMirrored(g, this.rightArrowImage, 1 * this.tileWidth + cameraX + gameTicks / 2 % 3, 26 * this.tileHeight + cameraY - 8, 0);
				g.drawImage(this.upArrowImage, 14 * this.tileWidth + cameraX + 8, 2 * this.tileHeight + cameraY + gameTicks / 2 % 3 + 3, 0);
				g.drawImage(this.downArrowImage, 17 * this.tileWidth + cameraX + 8, 36 * this.tileHeight + cameraY + gameTicks / 2 % 3, 0);
				g.drawImage(this.rightArrowImage, 35 * this.tileWidth + cameraX + gameTicks / 2 % 3, 21 * this.tileHeight + cameraY - 8, 0);
				return;
			case 2:
				g.drawImage(this.downArrowImage, 4 * this.tileWidth + cameraX + 8, 27 * this.tileHeight + cameraY + gameTicks / 2 % 3, 0);
				g.drawImage(this.rightArrowImage, 27 * this.tileWidth + cameraX + gameTicks / 2 % 3, 11 * this.tileHeight + cameraY - 8, 0);
				return;
			case 3:
				this.drawMirrored(g, this.rightArrowImage, 2 * this.tileWidth + cameraX + gameTicks / 2 % 3, 3 * this.tileHeight + cameraY, 0);
				g.drawImage(this.rightArrowImage, 30 * this.tileWidth + cameraX + gameTicks / 2 % 3, 30 * this.tileHeight + cameraY - 8, 0);
				return;
			case 4:
				this.drawMirrored(g, this.rightArrowImage, 3 * this.tileWidth + cameraX + gameTicks / 2 % 3 - 5, 3 * this.tileHeight + cameraY - 12, 0);
				return;
			case 5:
				this.drawMirrored(g, this.rightArrowImage, 2 * this.tileWidth + cameraX + gameTicks / 2 % 3, 13 * this.tileHeight + cameraY - 13, 0);
				g.drawImage(this.downArrowImage, 21 * this.tileWidth + cameraX + 8, 30 * this.tileHeight + cameraY + gameTicks / 2 % 3, 0);
				return;
			case 6:
				this.drawMirrored(g, this.rightArrowImage, 2 * this.tileWidth + cameraX + gameTicks / 2 % 3, 17 * this.tileHeight + cameraY - 8, 0);
				g.drawImage(this.upArrowImage, 19 * this.tileWidth + cameraX + 8, 12 * this.tileHeight + cameraY + gameTicks / 2 % 3 + 3, 0);
				g.drawImage(this.holeImage, 19 * this.tileWidth + cameraX + 8, 8 * this.tileHeight + cameraY, 0);
				return;
			case 7:
				g.drawImage(this.upArrowImage, 18 * this.tileWidth + cameraX + 8, 2 * this.tileHeight + cameraY + gameTicks / 2 % 3, 0);
				g.drawImage(this.rightArrowImage, 30 * this.tileWidth + cameraX + gameTicks / 2 % 3, 9 * this.tileHeight + cameraY - 2, 0);
				return;
			case 8:
				this.drawMirrored(g, this.rightArrowImage, 2 * this.tileWidth + cameraX + gameTicks / 2 % 3, 12 * this.tileHeight + cameraY - 8, 0);
				g.drawImage(this.rightArrowImage, 23 * this.tileWidth + cameraX + gameTicks / 2 % 3, 12 * this.tileHeight + cameraY, 0);
				return;
			case 9:
				this.drawMirrored(g, this.rightArrowImage, 2 * this.tileWidth + cameraX + gameTicks / 2 % 3, 15 * this.tileHeight + cameraY - 8, 0);
				g.drawImage(this.rightArrowImage, 30 * this.tileWidth + cameraX + gameTicks / 2 % 3, 15 * this.tileHeight + cameraY, 0);
				return;
			case 10:
				this.drawMirrored(g, this.rightArrowImage, 2 * this.tileWidth + cameraX + gameTicks / 2 % 3, 30 * this.tileHeight + cameraY, 0);
				g.drawImage(this.downArrowImage, 24 * this.tileWidth + cameraX + 8, 30 * this.tileHeight + cameraY + gameTicks / 2 % 3, 0);
				return;
			case 11:
				this.drawMirrored(g, this.rightArrowImage, 2 * this.tileWidth + cameraX + gameTicks / 2 % 3, 30 * this.tileHeight + cameraY, 0);
				return;
			default:
				return;
		}
	}

	private void drawHud(Graphics g) { // 绘制物品栏和状态条
		int columnX = screenWidth - 22;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(this.cornerPadImage, 0, -3 + screenHeight, 0);
		g.drawImage(this.cornerPadImage, -5 + screenWidth, -3 + screenHeight, 0);
		/* 以下是显示右边的物品栏(加入动画) */
		int n; 
		// skillBarOffsetX runs from 0 to 23. Below 22 the right-hand column is drawn, shifted right by the
		// offset. Above 0 the copy entering from the left is drawn. Mid-slide both are drawn.
		if (this.skillBarOffsetX < 22) { // 滑入效果
			int slotX = columnX + this.skillBarOffsetX;
			for (n = 0; n < this.skillIcons.length; ++n) {
				g.drawImage(this.slotImage, slotX, 40 + (this.slotImage.getWidth() + 5) * n, 0); // 框框
				g.drawImage(this.skillIcons[n], slotX + 3, 43 + (this.slotImage.getWidth() + 5) * n, 0); // 物品图片
				// Only the first five slots show a hotkey, looked up through skillHotkeys, and have a
				// cooldown.
				if (n < 5) {
					this.drawDigits(g, "" + this.hotkeyDigits[this.skillHotkeys[n]], digitStripImage, slotX,
							40 + (this.slotImage.getWidth() + 5) * n);// 物品数量
					// Clip is restored after each hotkey so later images are not cut off.
					g.setClip(0, 0, screenWidth, screenHeight);
					if (this.skillReady[n]) {
						continue;
					}
					// Slot n counts down once every n + 1 ticks. Starting from 16, slot 2 is ready
					// again after 48 ticks, then flag is set and the timer is refilled.
					if (gameTicks % (n + 1) == 0) {
						--this.skillCooldowns[n];
					}
					if (this.skillCooldowns[n] <= 0) {
						this.skillReady[n] = true;
						this.skillCooldowns[n] = 16;
					}
				}
			}
		}
		if (this.skillBarOffsetX > 0) {
			int slideX = -22 + this.skillBarOffsetX;
			for (n = 0; n < this.skillIcons.length; ++n) {
				g.drawImage(this.slotImage, slideX, 40 + (this.slotImage.getWidth() + 5) * n, 0);
				g.drawImage(this.skillIcons[n], slideX + 3, 43 + (this.slotImage.getWidth() + 5) * n, 0);
				if (n < 5) {
					this.drawDigits(g, "" + this.hotkeyDigits[this.skillHotkeys[n]], digitStripImage, slideX,
							40 + (this.slotImage.getWidth() + 5) * n);
					g.setClip(0, 0, screenWidth, screenHeight);
					if (!this.skillReady[n]) {
						if (gameTicks % (n + 1) == 0) {
							--this.skillCooldowns[n];
						}
						if (this.skillCooldowns[n] <= 0) {
							this.skillReady[n] = true;
							this.skillCooldowns[n] = 16;
						}
					}
				}
			}
		}
		/* 以下显示上半部分(加入动画) */
		if (this.statusPanelOffsetY > -37) {
			g.drawImage(this.headImage, 5, 5 + this.statusPanelOffsetY, 0); // 玩家头像框
			g.drawImage(this.backImage, 37, 10 + this.statusPanelOffsetY, 0);
			g.drawImage(this.backImage, 37, 18 + this.statusPanelOffsetY, 0);
			g.drawImage(this.backImage, 37, 26 + this.statusPanelOffsetY, 0);
			if (player.crit == 1) {
				g.drawImage(this.skillIcons[2], 90, 18 + this.statusPanelOffsetY, 0); // 暴击图标
			}
			if (player.dodge == 1) {
				g.drawImage(this.skillIcons[3], 106, 18 + this.statusPanelOffsetY, 0); // 闪避图标
			}
			// Bar length is a clip width out of 42 px. hp 30 of maxHp 120 shows 10 px.
			g.setClip(42, 13 + this.statusPanelOffsetY, player.hp * 42 / player.maxHp, 5);
			g.drawImage(this.hpBarImage, 42, 13 + this.statusPanelOffsetY, 0); // 血条
			g.setClip(42, 21 + this.statusPanelOffsetY, player.mp * 42 / player.maxMp, 5);
			g.drawImage(this.mpBarImage, 42, 21 + this.statusPanelOffsetY, 0); // 蓝条
			// The exp bar shows progress inside the current level only, from expForLevel(level -
			// 1) up to expForLevel(level).
			g.setClip(42, 29 + this.statusPanelOffsetY, (player.exp - expForLevel(player.level - 1)) * 42
					/ (expForLevel(player.level) - expForLevel(player.level - 1)), 5);
			g.drawImage(this.expBarImage, 42, 29 + this.statusPanelOffsetY, 0); // 经验条
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		// statusPanelOffsetY slides from 0 down to -38. While it is negative, a second copy is drawn one
		// screen height lower.
		if (this.statusPanelOffsetY < 0) {
			g.drawImage(this.headImage, 5, screenHeight + 5 + this.statusPanelOffsetY, 0);
			g.drawImage(this.backImage, 37, screenHeight + 10 + this.statusPanelOffsetY, 0);
			g.drawImage(this.backImage, 37, screenHeight + 18 + this.statusPanelOffsetY, 0);
			g.drawImage(this.backImage, 37, screenHeight + 26 + this.statusPanelOffsetY, 0);
			if (player.crit == 1) {
				g.drawImage(this.skillIcons[2], 90, screenHeight + 18 + this.statusPanelOffsetY, 0);
			}
			if (player.dodge == 1) {
				g.drawImage(this.skillIcons[3], 106, screenHeight + 18 + this.statusPanelOffsetY, 0);
			}
			g.setClip(42, screenHeight + 13 + this.statusPanelOffsetY, player.hp * 42 / player.maxHp, 5);
			g.drawImage(this.hpBarImage, 42, screenHeight + 13 + this.statusPanelOffsetY, 0);
			g.setClip(42, screenHeight + 21 + this.statusPanelOffsetY, player.mp * 42 / player.maxMp, 5);
			g.drawImage(this.mpBarImage, 42, screenHeight + 21 + this.statusPanelOffsetY, 0);
			g.setClip(42, screenHeight + 29 + this.statusPanelOffsetY, (player.exp - expForLevel(player.level - 1)) * 42
					/ (expForLevel(player.level) - expForLevel(player.level - 1)), 5);
			g.drawImage(this.expBarImage, 42, screenHeight + 29 + this.statusPanelOffsetY, 0);
		}
	}

	private void takeExit(int exitIndex) { // 切换到出口对应的地图
		gameState = 42;
		// A fresh array each call, so /load0.png is always reloaded.
		loadScreenImages = new Image[1];
		for (int i = 0; i < loadScreenImages.length; ++i) {
			if (loadScreenImages[i] == null) {
				loadScreenImages[i] = loadImage("/load" + i + ".png");
			}
		}
		this.frameCounter = 0;
		startScript(currentPak, "/" + this.labels[exitIndex]);
		// Keeps exits disabled until scriptState returns to 5.
		scriptState = 3;
	}

	private void movePlayer(int direction) { // 主角移动, 走到地图边缘的出口时切换地图
		player.setDirection(direction);
		// Tile index of the hero's centre, row * mapCols + col. With 16 px tiles, mapCols 30 and
		// centre (40, 50), that is 3 * 30 + 2 = 92.
		int tileIndex = (player.y + player.offsetY + player.height / 2) / this.tileHeight * this.mapCols
				+ (player.x + player.offsetX + player.width / 2) / this.tileWidth;
		int k = 0;
		int exitIndex;
		while (true) {
			if (k >= this.labelOffsets.length) {
				exitIndex = -1;
				break;
			}
			if (tileIndex == this.labelOffsets[k] && this.labels[k] != null) {
				exitIndex = k;
				break;
			}
			++k;
		}
		// lastPlayerTile holds the tile from the previous call, so an exit fires or shows its message
		// once per arrival, not on every step taken while standing on it. Exits also need
		// scriptState at 5, and takeExit sets it to 3.
		if (exitIndex != -1 && this.lastPlayerTile != tileIndex && scriptState == 5) {
			// The exit is taken only while moving toward the nearby edge, for example moving up
			// within 7 rows of the top.
			if (player.direction == 1 && player.y / this.tileHeight < 7
					|| player.direction == 2 && player.y / this.tileHeight > this.mapRows - 4
					|| player.direction == 3 && player.x / this.tileWidth < 4
					|| player.direction == 4 && player.x / this.tileWidth > this.mapCols - 4) {
				// Maps 1, 6 and 10 have sealed exits that open only once progress.stage passes a
				// threshold. Every other exit loads at once.
				if (variables[2].value != 1 && variables[2].value != 6 && variables[2].value != 10) {
					this.takeExit(exitIndex);
					return;
				}
				if (variables[2].value == 1) {
					if (exitIndex != 7 && exitIndex != 6) {
						if (exitIndex != 2 && exitIndex != 3) {
							this.takeExit(exitIndex);
							return;
						}
						if (progress.stage > 5) {
							this.takeExit(exitIndex);
							return;
						}
						showNotice("未解除封印，暂不能进入");
					} else {
						if (progress.stage > 7) {
							this.takeExit(exitIndex);
							return;
						}
						showNotice("未解除封印，暂不能进入");
					}
				} else if (variables[2].value == 6) {
					if (exitIndex != 0 && exitIndex != 1) {
						this.takeExit(exitIndex);
						return;
					}
					if (progress.stage > 7) {
						this.takeExit(exitIndex);
						return;
					}
					showNotice("未解除封印，暂不能进入");
				} else if (variables[2].value == 10) {
					if (exitIndex != 2 && exitIndex != 3) {
						this.takeExit(exitIndex);
						return;
					}
					if (progress.stage > 10) {
						this.takeExit(exitIndex);
						return;
					}
					showNotice("扑灭毁灭火才能进入");
				}
			}
		}
		this.lastPlayerTile = tileIndex;
		// Puts back the direction read before the move, so the facing chosen at the top stays set
		// after move and scroll.
		byte dir = player.direction;
		player.move(player.direction);
		// The view scrolls only when canMove accepts the new position.
		if (this.canMove(player)) {
			this.scrollCamera(player.direction);
		}
		player.setDirection(dir);
	}

	public static void hurtPlayer(Sprite attacker) { // 主角受到角色攻击
		// While undeadDelay is positive the hero takes no damage.
		if (undeadDelay > 0) {
			return;
		}
		int damage = attacker.attack - player.defense;
		if (damage <= 0) {
			// Attacks that do not beat defense still deal 0 to 3 chip damage from the tick
			// counter. Math.abs keeps the result non-negative if gameTicks goes negative.
			damage = Math.abs(gameTicks % 4);
		}
		player.hp -= damage;
		player.damage = damage;
		player.hurtTimer = 20;
		int roleAction = 0;
		if (player.hp > 0) {
			// Hurt pose by direction: up uses 7, down uses 6, left and right use 8 with facing
			// mirrored. Any other direction leaves the action at 0.
			switch (player.direction) {
				case 1: {
					roleAction = 7;
					break;
				}
				case 2: {
					roleAction = 6;
					break;
				}
				case 3: {
					roleAction = 8;
					player.facing = 1;
					break;
				}
				case 4: {
					roleAction = 8;
					player.facing = -1;
					break;
				}
			}
			// The action is set only when it changes, so a running hurt animation is not
			// restarted.
			if (player.action != roleAction) {
				player.hurt = true;
				player.setAction(roleAction);
			}
			player.hurt = true;
		} else {
			switch (player.direction) {
				case 1: {
					roleAction = 7;
					break;
				}
				case 2: {
					roleAction = 6;
					break;
				}
				case 3: {
					roleAction = 8;
					player.facing = 1;
					break;
				}
				case 4: {
					roleAction = 8;
					player.facing = -1;
					break;
				}
			}
			if (player.action != roleAction) {
				player.hurt = true;
				player.setAction(roleAction);
			}
			// On death hp is clamped to 0, mp is halved and gameState 13 takes over.
			gameTicks = 0;
			player.hp = 0;
			player.mp /= 2;
			gameState = 13;
		}
	}

    /**
     * Pays the quest's reward: its first two items, each in the first empty bag slot, its money and
     * its experience, with a level check.
     */
    private void payReward() {
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i] == 0) {
                inventory[i] = progress.rewardItemIds[0];
                break;
            }
        }

        // This scan starts again at index 0. The slot filled just above is no
        // longer 0, so the second reward lands in the next empty slot, not the
        // same one.
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i] == 0) {
                inventory[i] = progress.rewardItemIds[1];
                break;
            }
        }

        player.gold += progress.rewardMoney;
        player.exp += progress.rewardExp;
        // The level-up action depends on direction. Directions 3 and 4 share action 17 and
        // differ only in the facing set. Any other direction keeps action 0 and
        // leaves facing unchanged.
        if (tryLevelUp()) {
            int levelUpAction = 0;
            switch (player.direction) {
                case 1:
                    levelUpAction = 16;
                    break;
                case 2:
                    levelUpAction = 15;
                    break;
                case 3:
                    levelUpAction = 17;
                    player.facing = 1;
                    break;
                case 4:
                    levelUpAction = 17;
                    player.facing = -1;
                    break;
            }

            player.setAction(levelUpAction);
            showNotice("升级为" + player.level);
        } else {
            showNotice("获得" + progress.rewardExp + "经验");
        }
    }

    /**
     * Runs the quest or menu action for the hotspot the player stands on, if the player's tile
     * lies inside the given inclusive tile rectangle. Which hotspots are checked depends on
     * variables[2].value.
     */
    private boolean handleAreaClick(int minX, int maxX, int minY, int maxY)
    {
        // Integer division turns pixel positions into tile indices. With tileWidth 16, x = 300
        // gives tile 18. A tileWidth of 0 throws ArithmeticException. Negative coordinates down to
        // -(tileWidth - 1) truncate toward zero and fall in tile 0.
        int tileX = player.x / tileWidth;
        int tileY = player.y / tileWidth;
        // Only react when the player's tile lies inside the given rectangle
        if (tileX < minX || tileX > maxX) return false;
        if (tileY< minY || tileY > maxY) return false;
        // Area 0 has one hotspot, reacting only while flag [1] is set. Stages 1, 2, 6, 7 and 8
        // each read messages[1] and increment step.
        if (variables[2].value == 0) {
            if(tileX >= 17 && tileX <= 19 && tileY  >= 13 && tileY <= 15 ){
                // Each quest giver has a messagePending flag. The branch clears its own flag so the
                // dialogue runs once, and some stages set another giver's flag to pass the chain
                // on. In this method [5] is set here at stage 2 and elsewhere at stage 4, [6] at
                // the stage 2 branch, [2] at the stage 3 warehouse branch, [3] at stage 5 and [4]
                // at stage 9.
                if (progress.messagePending[1]) {
                    if (progress.stage == 1) {
                        infoLines = splitText(progress.messages[1], screenWidth - 10, textFont, '\n');
                        progress.messagePending[1] = false;
                        progress.step++;
                        // The reward for stage 1 depends on progress.completed. Without it the
                        // dialogue still shows and step still advances.
                        if (progress.completed) {
                            // Bag slots holding 0 count as empty, and each reward item goes into
                            // the first one found. If no slot is 0 the item is dropped without
                            // notice, but the money and experience below are still added.
                            for (int i = 0; i < inventory.length; i++) {
                                if (inventory[i] == 0) {
                                    inventory[i] = progress.rewardItemIds[0];
                                    break;
                                }
                            }
                            player.gold += progress.rewardMoney;
                            showNotice("获得幸运宝石");
                        }
                    } else if (progress.stage == 2) {
                        infoLines = splitText(progress.messages[1], screenWidth - 10, textFont, '\n');
                        progress.messagePending[1] = false;
                        progress.messagePending[5] = true;
                        progress.step++;
                    } else if(progress.stage == 6){
                        infoLines = splitText(progress.messages[1], screenWidth - 10, textFont, '\n');
                        progress.messagePending[1] = false;
                        progress.step++;

                        // Stage 6 grants two items, money and experience with no completed check,
                        // unlike stage 1.
                        payReward();

                    }
                    else if(progress.stage == 7){
                        infoLines = splitText(progress.messages[1], screenWidth - 10, textFont, '\n');
                        progress.messagePending[1] = false;
                        progress.step++;
                    }else if(progress.stage ==8){
                        infoLines = splitText(progress.messages[1], screenWidth - 10, textFont, '\n');
                        progress.messagePending[1] = false;
                        progress.step++;
                    }
                    // Runs after any stage branch whenever flag [1] was set, even if no stage
                    // matched and nothing else changed.
                    showQuestDialog((byte)-1);


                }
            }
        }
        else if(variables[2].value== 6){
            // Area 6 reacts only at stage 7 with flag [1] set. It changes the hint before showing
            // messages[1].
            if(tileX >= 18 && tileX <= 20 && tileY  >= 8 && tileY <= 10){
                if(progress.messagePending[1] && progress.stage == 7){
                    progress.hint = "一口气摧毁封印之地的四个结界";
                    infoLines = splitText(progress.messages[1], screenWidth - 10, textFont, '\n');
                    progress.messagePending[1] = false;
                    progress.step++;
                    showQuestDialog((byte)-1);
                }

                }

            }
            else if(variables[2].value== 11){
            // Area 11 hotspot, shared by the stage 12 level load and the stage 11 corner quest.
            if(tileX >= 18 && tileX <= 20 && tileY  >= 19 && tileY <= 21){
                if(progress.stage == 12){
                    // The stage 12 check comes first and is separate from the stage 11 check
                    // below, so both are tested on the same visit.
                    loadLevel(12);
                }
                /* 四个角落 */
                if (progress.messagePending[4] && progress.stage == 11) {
                    // The completed path grants three items, the first two with bonus types 21 and 37,
                    // then money and experience.
                    if (progress.completed) {
                        infoLines = splitText(progress.messages[6], screenWidth - 10, textFont, '\n');
                        progress.messagePending[4] = false;

                        for (int i = 0; i < inventory.length; i++) {
                            if (inventory[i] == 0) {
                                inventory[i] = progress.rewardItemIds[0];
                                // bagBonusTypes is indexed in step with inventory. The bonus is
                                // written at the same index as the item placed, and only inside
                                // the loop, so a full bag writes no bonus either.
                                bagBonusTypes[i] = 21;
                                break;
                            }
                        }

                        for (int i = 0; i < inventory.length; i++) {
                            if (inventory[i] == 0) {
                                inventory[i] = progress.rewardItemIds[1];
                                bagBonusTypes[i] = 37;
                                break;
                            }
                        }
                        for (int i = 0; i < inventory.length; i++) {
                            if (inventory[i] == 0) {
                                inventory[i] = progress.rewardItemIds[2];
                                break;
                            }
                        }

                        player.gold += progress.rewardMoney;
                        player.exp += progress.rewardExp;
                        if (tryLevelUp()) {
                            int levelUpAction = 0;
                            switch (player.direction) {
                                case 1:
                                    levelUpAction = 16;
                                    break;
                                case 2:
                                    levelUpAction = 15;
                                    break;
                                case 3:
                                    levelUpAction = 17;
                                    player.facing = 1;
                                    break;
                                case 4:
                                    levelUpAction = 17;
                                    player.facing = -1;
                                    break;
                            }

                            player.setAction(levelUpAction);
                            showNotice("升级为" + player.level);
                        } else {
                            showNotice("获得" + progress.rewardExp + "经验");
                        }
                    }else{
                        // The unfinished path sets up the corner task instead of paying rewards. It
                        // advances step and rewrites the requirement arrays.
                        progress.hint = progress.messages[7];
                        infoLines = splitText(progress.messages[8], screenWidth - 10, textFont, '\n');
                        progress.messagePending[4] = false;

                        progress.step++;
                        // This hint replaces the one assigned from messages[7] a few lines up.
                        progress.hint = "把黑暗祭坛的四个角落的机关击破";
                        // The requirement arrays are replaced with single-entry arrays.
                        // targets[0] and currentCounts[0] stay at Java's default 0, and
                        // only the required count and name are filled in.
                        progress.targets = new byte[1];
                        progress.requiredCounts= new byte[1];
                        progress.currentCounts= new byte[1];
                        progress.targetNames= new String[1];
                        progress.requiredCounts[0] = 5;
                        progress.targetNames[0] = "击破机关";
                    }

                    // Runs whenever flag [4] was set at stage 11, on both the completed and unfinished
                    // paths.
                    showQuestDialog((byte)83);
                }
            }
        }else if(variables[2].value== 12){
            // Position, flag and stage are checked together. This hotspot does nothing outside
            // stage 12 with flag [4] set, and it opens no menu.
            if(tileX >= 8 && tileX <= 10 && tileY  >= 5 && tileY <= 7 && progress.messagePending[4] && progress.stage == 12){
                if (progress.completed) {
                    // This path neither advances step nor sets another giver's flag. It only
                    // clears flag [4] and hands out rewards.
                    infoLines = splitText(progress.messages[6], screenWidth - 10, textFont, '\n');
                    progress.messagePending[4] = false;

                    for (int i = 0; i < inventory.length; i++) {
                        if (inventory[i] == 0) {
                            inventory[i] = progress.rewardItemIds[0];
                            bagBonusTypes[i] = 24;
                            break;
                        }
                    }

                    for (int i = 0; i < inventory.length; i++) {
                        if (inventory[i] == 0) {
                            inventory[i] = progress.rewardItemIds[1];
                            bagBonusTypes[i] = 39;
                            break;
                        }
                    }
                    for (int i = 0; i < inventory.length; i++) {
                        if (inventory[i] == 0) {
                            inventory[i] = progress.rewardItemIds[2];
                            break;
                        }
                    }

                    player.gold += progress.rewardMoney;
                    player.exp += progress.rewardExp;
                    if (tryLevelUp()) {
                        int levelUpAction = 0;
                        switch (player.direction) {
                            case 1:
                                levelUpAction = 16;
                                break;
                            case 2:
                                levelUpAction = 15;
                                break;
                            case 3:
                                levelUpAction = 17;
                                player.facing = 1;
                                break;
                            case 4:
                                levelUpAction = 17;
                                player.facing = -1;
                                break;
                        }

                        player.setAction(levelUpAction);
                        showNotice("升级为" + player.level);
                    } else {
                        showNotice("获得" + progress.rewardExp + "经验");
                    }
                }
                // Runs whenever the tile is inside the rectangle, even if the flag or stage test
                // failed.
                showQuestDialog((byte)83);
            }
        }else if(variables[2].value== 1){
            // The area 1 hotspots are checked in order, and only the first rectangle containing
            // the tile runs.
            if(tileX >= 23 && tileX <= 25 && tileY  >= 24 && tileY <= 26){
                if (progress.messagePending[4]) {
                    if (progress.stage == 9) {
                        // When progress.completed is true, the split just below replaces this text,
                        // so infoLines ends up holding messages[9].
                        infoLines = splitText(progress.messages[4], screenWidth - 10, textFont, '\n');
                        progress.messagePending[4] = false;
                        progress.step++;
                        if (progress.completed) {
                            infoLines = splitText(progress.messages[9], screenWidth - 10, textFont, '\n');
                            for (int i = 0; i < inventory.length; i++) {
                                if (inventory[i] == 0) {
                                    inventory[i] = progress.rewardItemIds[0];
                                    break;
                                }
                            }

                            for (int i = 0; i < inventory.length; i++) {
                                if (inventory[i] == 0) {
                                    inventory[i] = progress.rewardItemIds[1];
                                    break;
                                }
                            }

                            player.gold += progress.rewardMoney;
                            player.exp += progress.rewardExp;
                            if (tryLevelUp()) {
                                int levelUpAction = 0;
                                switch (player.direction) {
                                    case 1:
                                        levelUpAction = 16;
                                        break;
                                    case 2:
                                        levelUpAction = 15;
                                        break;
                                    case 3:
                                        levelUpAction = 17;
                                        player.facing = 1;
                                        break;
                                    case 4:
                                        levelUpAction = 17;
                                        player.facing = -1;
                                        break;
                                }

                                player.setAction(levelUpAction);
                                showNotice("升级为" + player.level);
                            } else {
                                showNotice("获得" + progress.rewardExp + "经验");
                            }
                        }
                    } else if (progress.stage == 10) {
                        infoLines = splitText(progress.messages[4], screenWidth - 10, textFont, '\n');
                        progress.messagePending[4] = false;
                        progress.step++;

                        if (progress.completed) {
                            infoLines = splitText(progress.messages[9], screenWidth - 10, textFont, '\n');
                            for (int i = 0; i < inventory.length; i++) {
                                if (inventory[i] == 0) {
                                    inventory[i] = progress.rewardItemIds[0];
                                    break;
                                }
                            }

                            for (int i = 0; i < inventory.length; i++) {
                                if (inventory[i] == 0) {
                                    inventory[i] = progress.rewardItemIds[1];
                                    break;
                                }
                            }

                            player.gold += progress.rewardMoney;
                            player.exp += progress.rewardExp;
                            if (tryLevelUp()) {
                                int levelUpAction = 0;
                                switch (player.direction) {
                                    case 1:
                                        levelUpAction = 16;
                                        break;
                                    case 2:
                                        levelUpAction = 15;
                                        break;
                                    case 3:
                                        levelUpAction = 17;
                                        player.facing = 1;
                                        break;
                                    case 4:
                                        levelUpAction = 17;
                                        player.facing = -1;
                                        break;
                                }

                                player.setAction(levelUpAction);
                                showNotice("升级为" + player.level);
                            } else {
                                showNotice("获得" + progress.rewardExp + "经验");
                            }
                        }
                    } else if (progress.stage == 11) {
                        infoLines = splitText(progress.messages[4], screenWidth - 10, textFont, '\n');
                        progress.messagePending[4] = false;
                        progress.step++;
                    }
                    // Runs for any stage once flag [4] is set, including stages with no branch
                    // here.
                    showQuestDialog((byte)83);
                }else{
                    // With no pending dialogue the giver opens its service menu. The cursor is
                    // reset so the selection starts on the first item, and gameState switches to
                    // that menu's state.
                    cursor = 0;
                    // Menus are split at screenWidth - 35, narrower than the screenWidth - 10 used
                    // for dialogue text.
                    menuItems = splitText("技能学习\n任务相关\n", screenWidth - 35, textFont, '\n');
                    gameState = 58;
                }

            }else if(tileX >= 34 && tileX <= 36 && tileY  >= 22 && tileY <= 24){
                // Stage 2 starts the escort by raising the warehouse flag [6].
                if (progress.messagePending[5]) {
                    if (progress.stage == 2) {
                        infoLines = splitText(progress.messages[5], screenWidth - 10, textFont, '\n');
                        progress.messagePending[5] = false;
                        // Title and hint are overwritten here, so the next giver's text takes over
                        // the quest log.
                        progress.title = "护送合成宝典";
                        progress.hint = "把合成宝典交给仓库管理员，仓库管理员在九黎村的西北角。";
                        progress.messagePending[6] = true;
                        progress.step++;
                        // This stage pays fixed amounts, not rewardMoney and rewardExp. tryLevelUp is
                        // not called here, so the added experience is not checked for a level
                        // change at this point.
                        player.gold += 200;
                        player.exp += 80;
                        // Only the money is announced. The 80 experience is added without a
                        // message.
                        showNotice("获得金钱200");
                    } else if (progress.stage == 4) {
                        infoLines = splitText(progress.messages[5], screenWidth - 10, textFont, '\n');
                        progress.messagePending[5] = false;
                        progress.step++;

                        // Items and rewards are granted only when progress.completed is true. The
                        // dialogue, the flag change and the step increment happen either way.
                        if (progress.completed) {
                            for (int i = 0; i < inventory.length; i++) {
                                if (inventory[i] == 0) {
                                    inventory[i] = progress.rewardItemIds[0];
                                    // bagBonusTypes values are written only for the two items in this
                                    // branch. Other rewards leave the matching bagBonusTypes entry as
                                    // it was.
                                    bagBonusTypes[i] = 24;
                                    break;
                                }
                            }

                            for (int i = 0; i < inventory.length; i++) {
                                if (inventory[i] == 0) {
                                    inventory[i] = progress.rewardItemIds[1];
                                    bagBonusTypes[i] = 27;
                                    break;
                                }
                            }

                            player.gold += progress.rewardMoney;
                            player.exp += progress.rewardExp;
                            if (tryLevelUp()) {
                                int levelUpAction = 0;
                                switch (player.direction) {
                                    case 1:
                                        levelUpAction = 16;
                                        break;
                                    case 2:
                                        levelUpAction = 15;
                                        break;
                                    case 3:
                                        levelUpAction = 17;
                                        player.facing = 1;
                                        break;
                                    case 4:
                                        levelUpAction = 17;
                                        player.facing = -1;
                                        break;
                                }

                                player.setAction(levelUpAction);
                                showNotice("升级为" + player.level);
                            } else {
                                showNotice("获得" + progress.rewardExp + "经验");
                            }
                        }
                    }
                    else if(progress.stage == 5){
                        infoLines = splitText(progress.messages[5], screenWidth - 10, textFont, '\n');
                        progress.messagePending[5] = false;
                        progress.messagePending[3] = true;
                        progress.step++;
                    }
                    // Runs whenever flag [5] was set, whatever the stage.
                    showQuestDialog((byte)87);
                }else{
                    cursor = 0;
                    menuItems = splitText("我要合成\n任务相关\n", screenWidth - 35, textFont, '\n');
                    gameState = 61;
                }

            }else if(tileX >= 13 && tileX <= 15 && tileY  >= 7 && tileY <= 9){
                // Stage 3 pays when completed, and stage 4 raises flag [5].
                if (progress.messagePending[2]) {
                   if (progress.stage == 3) {
                        infoLines = splitText(progress.messages[2], screenWidth - 10, textFont, '\n');
                        progress.messagePending[2] = false;
                        progress.step++;
                        if (progress.completed) {
                            infoLines = splitText(progress.messages[9], screenWidth - 10, textFont, '\n');
                            for (int i = 0; i < inventory.length; i++) {
                                if (inventory[i] == 0) {
                                    inventory[i] = progress.rewardItemIds[0];
                                    bagBonusTypes[i] = 25;
                                    break;
                                }
                            }

                            for (int i = 0; i < inventory.length; i++) {
                                if (inventory[i] == 0) {
                                    inventory[i] = progress.rewardItemIds[1];
                                    bagBonusTypes[i] = 15;
                                    break;
                                }
                            }

                            player.gold += progress.rewardMoney;
                            player.exp += progress.rewardExp;
                            if (tryLevelUp()) {
                                int levelUpAction = 0;
                                switch (player.direction) {
                                    case 1:
                                        levelUpAction = 16;
                                        break;
                                    case 2:
                                        levelUpAction = 15;
                                        break;
                                    case 3:
                                        levelUpAction = 17;
                                        player.facing = 1;
                                        break;
                                    case 4:
                                        levelUpAction = 17;
                                        player.facing = -1;
                                        break;
                                }

                                player.setAction(levelUpAction);
                                showNotice("升级为" + player.level);
                            } else {
                                showNotice("获得" + progress.rewardExp + "经验");
                            }
                        }
                    } else if (progress.stage == 4) {
                       infoLines = splitText(progress.messages[2], screenWidth - 10, textFont, '\n');
                       progress.messagePending[2] = false;
                       progress.messagePending[5] = true;
                       progress.step++;
                   }

                    showQuestDialog((byte)86);
                }else{
                    cursor = 0;
                    menuItems = splitText("购买魔法药水\n任务相关\n升级药水能力\n", screenWidth - 35, textFont, '\n');
                    gameState = 54;
                }
            }else if(tileX >= 33 && tileX <= 35 && tileY  >  0 && tileY <= 3){
                if (progress.messagePending[3]) {

                    // Stage 5 pays when completed, and stage 6 only shows text.
                    if (progress.stage == 5) {
                        infoLines = splitText(progress.messages[3], screenWidth - 10, textFont, '\n');
                        progress.messagePending[3] = false;
                        progress.step++;
                        if (progress.completed) {
                            // When completed, this replaces the messages[3] text split just above.
                            infoLines = splitText(progress.messages[0], screenWidth - 10, textFont, '\n');
                            for (int i = 0; i < inventory.length; i++) {
                                if (inventory[i] == 0) {
                                    inventory[i] = progress.rewardItemIds[0];
                                    bagBonusTypes[i] = 25;
                                    break;
                                }
                            }

                            for (int i = 0; i < inventory.length; i++) {
                                if (inventory[i] == 0) {
                                    inventory[i] = progress.rewardItemIds[1];
                                    bagBonusTypes[i] = 10;
                                    break;
                                }
                            }

                            player.gold += progress.rewardMoney;
                            player.exp += progress.rewardExp;
                            if (tryLevelUp()) {
                                int levelUpAction = 0;
                                switch (player.direction) {
                                    case 1:
                                        levelUpAction = 16;
                                        break;
                                    case 2:
                                        levelUpAction = 15;
                                        break;
                                    case 3:
                                        levelUpAction = 17;
                                        player.facing = 1;
                                        break;
                                    case 4:
                                        levelUpAction = 17;
                                        player.facing = -1;
                                        break;
                                }

                                player.setAction(levelUpAction);
                                showNotice("升级为" + player.level);
                            } else {
                                showNotice("获得" + progress.rewardExp + "经验");
                            }
                        }
                    } else if (progress.stage == 6) {
                        infoLines = splitText(progress.messages[3], screenWidth - 10, textFont, '\n');
                        progress.messagePending[3] = false;
                        progress.step++;
                    }
                    showQuestDialog((byte)82);
                }else{
                    cursor = 0;
                    menuItems = splitText("购买装备\n出售物品\n任务相关\n", screenWidth - 35, textFont, '\n');
                    gameState = 23;
                }

            }
            else if(tileX >= 7 && tileX <= 9 && tileY  >= 2 && tileY <= 4){
                // At stage 2 this branch sets progress.completed, which the other givers check before
                // paying rewards. It pays its own reward at once and does not increment step.
                if (progress.messagePending[6]) {
                    if (progress.stage == 2) {
                        infoLines = splitText(progress.messages[6], screenWidth - 10, textFont, '\n');
                        // Set before the rewards are granted. Later visits to the other givers see
                        // the quest as completed.
                        progress.completed = true;
                        progress.messagePending[6] = false;
                        for (int i = 0; i < inventory.length; i++) {
                            if (inventory[i] == 0) {
                                inventory[i] = progress.rewardItemIds[0];
                                break;
                            }
                        }

                        for (int i = 0; i < inventory.length; i++) {
                            if (inventory[i] == 0) {
                                inventory[i] = progress.rewardItemIds[1];
                                break;
                            }
                        }

                        player.gold += progress.rewardMoney;
                        player.exp += progress.rewardExp;
                        if (tryLevelUp()) {
                            int levelUpAction = 0;
                            switch (player.direction) {
                                case 1:
                                    levelUpAction = 16;
                                    break;
                                case 2:
                                    levelUpAction = 15;
                                    break;
                                case 3:
                                    levelUpAction = 17;
                                    player.facing = 1;
                                    break;
                                case 4:
                                    levelUpAction = 17;
                                    player.facing = -1;
                                    break;
                            }

                            player.setAction(levelUpAction);
                            showNotice("升级为" + player.level);
                        } else {
                            showNotice("获得" + progress.rewardExp + "经验");
                        }
                    }
                    // 任务确认
                    else if(progress.stage == 3){
                        infoLines = splitText(progress.messages[6], screenWidth - 10, textFont, '\n');
                        progress.messagePending[6] = false;
                        progress.messagePending[2] = true;
                        progress.step++;
                    }

                    // Runs whenever flag [6] was set, whatever the stage.
                    showQuestDialog((byte)84);
                }else{
                    cursor = 0;
                    menuItems = splitText("仓库存储\n仓库支取\n任务相关\n", screenWidth - 35, textFont, '\n');
                    gameState = 56;
                }

            }
            else if(tileX >= 7 && tileX <= 9 && tileY  >= 21 && tileY <= 23){
                if (progress.messagePending[7]) {
                    if (progress.stage == 8) {
                        infoLines = splitText(progress.messages[7], screenWidth - 10, textFont, '\n');
                        // Like the warehouse at stage 2, this marks the quest completed and pays
                        // without incrementing step.
                        progress.completed = true;
                        progress.messagePending[7] = false;
                        for (int i = 0; i < inventory.length; i++) {
                            if (inventory[i] == 0) {
                                inventory[i] = progress.rewardItemIds[0];
                                break;
                            }
                        }

                        for (int i = 0; i < inventory.length; i++) {
                            if (inventory[i] == 0) {
                                inventory[i] = progress.rewardItemIds[1];
                                break;
                            }
                        }

                        player.gold += progress.rewardMoney;
                        player.exp += progress.rewardExp;
                        if (tryLevelUp()) {
                            int levelUpAction = 0;
                            switch (player.direction) {
                                case 1:
                                    levelUpAction = 16;
                                    break;
                                case 2:
                                    levelUpAction = 15;
                                    break;
                                case 3:
                                    levelUpAction = 17;
                                    player.facing = 1;
                                    break;
                                case 4:
                                    levelUpAction = 17;
                                    player.facing = -1;
                                    break;
                            }

                            player.setAction(levelUpAction);
                            showNotice("升级为" + player.level);
                        } else {
                            showNotice("获得" + progress.rewardExp + "经验");
                        }
                    }else if(progress.stage == 9){
                        infoLines = splitText(progress.messages[7], screenWidth - 10, textFont, '\n');
                        progress.messagePending[7] = false;
                        progress.messagePending[4] = true;
                        // The hint is set after flag [4] is raised and before step advances. Both
                        // happen in the same visit, so their order has no visible effect between
                        // them.
                        progress.hint = "先去找“九黎村”技能师商量如何带来冰元素。然后到“荒寂沙漠”收集6块神圣冰块。“荒寂沙漠”由“郁林山”往东。";
                        progress.step++;
                    }
                    // Runs whenever flag [7] was set, whatever the stage.
                    showQuestDialog((byte)89);
                } else {
                    cursor = 0;
                    menuItems = splitText("我要洗点\n保存游戏\n任务相关\n", screenWidth - 35, textFont, '\n');
                    gameState = 55;
                }
            }
        }

        // Every path, with or without an action, reaches this return, so the result is false
        // whatever the position.
        return false;

    }

  private boolean canMove(Sprite s)
  {
    // Both flags describe only the latest call.
    this.hitWall = false;
    this.hitPlayer = false;
    // Tile probes use the position after dx/dy plus the look-ahead. The map-edge test uses only
    // the current position plus the look-ahead.
    int newX = s.x + s.dx;
    int newY = s.y + s.dy;
    int headX = s.x;
    int headY = s.y;
    switch (s.direction)
    {
    case 1:
      // Every kind looks 2 pixels ahead the way stepSprite moves it; kind 0 looks 4 pixels
      // ahead horizontally.
      newY += -2;
      headY += -2;
      break;
    case 2:
      newY += 2;
      headY += 2;
      break;
    case 3:
      newX += (s.kind == 0 ? -4 : -2);
      headX += (s.kind == 0 ? -4 : -2);
      break;
    case 4:
      newX += (s.kind == 0 ? 4 : 2);
      headX += (s.kind == 0 ? 4 : 2);
    }if (s.kind == 0) {
      // Kind 0 leaving the map returns false without setting hitWall. Other kinds need a 10-pixel
      // margin and do set it.
      if ((headX < 4) || (headY < 0) || (headX >= this.mapCols * this.tileWidth) || (headY + s.height >= this.mapRows * this.tileHeight))
        return false;
    }
    else if ((headX < 10) || (headY < 10) || (headX + s.width >= this.mapCols * this.tileWidth) || (headY + s.height >= this.mapRows * this.tileHeight))
    {
      this.hitWall = true;
      return false;
    }

    // Nine probes cover the hit box: four corners, four edge midpoints and the centre. Any
    // impassable tile blocks the move.
    if (!isPassable((newX + s.hitW / 2) / this.tileWidth, newY / this.tileHeight))
    {
      this.hitWall = true;
      return false;
    }
    if (!isPassable((newX + s.hitW / 2) / this.tileWidth, (newY + s.hitH) / this.tileHeight))
    {
      this.hitWall = true;
      return false;
    }
    if (!isPassable(newX / this.tileWidth, (newY + s.hitH / 2) / this.tileHeight))
    {
      this.hitWall = true;
      return false;
    }
    if (!isPassable((newX + s.hitW) / this.tileWidth, (newY + s.hitH / 2) / this.tileHeight))
    {
      this.hitWall = true;
      return false;
    }
    if (!isPassable(newX / this.tileWidth, newY / this.tileHeight))
    {
      this.hitWall = true;
      return false;
    }
    if (!isPassable((newX + s.hitW) / this.tileWidth, newY / this.tileHeight))
    {
      this.hitWall = true;
      return false;
    }
    if (!isPassable((newX + s.hitW) / this.tileWidth, (newY + s.hitH) / this.tileHeight))
    {
      this.hitWall = true;
      return false;
    }
    if (!isPassable(newX / this.tileWidth, (newY + s.hitH) / this.tileHeight))
    {
      this.hitWall = true;
      return false;
    }
    if (!isPassable((newX + s.hitW / 2) / this.tileWidth, (newY + s.hitH / 2) / this.tileHeight))
    {
      this.hitWall = true;
      return false;
    }

    boolean ok = true;

    // Block on nearby visible actors of another group that overlap the next position
    for (int i = 0; i < actorCount; i++) {
      if (isVisible(actors[i]) && ((actors[i].kind < 20) || (actors[i].kind == 25)) && (actors[i].active)) {
        // These distances are in tiles. Only actors within 6 tiles on both axes are tested.
        int dx = Math.abs(actors[i].x - s.x) / this.tileWidth;
        int dy = Math.abs(actors[i].y - s.y) / this.tileHeight;
        if ((actors[i].group != s.group) && (dx < 6) && (dy < 6))
        {
          if (actors[i].contains(newX, newY))
            ok = false;
          else if (actors[i].contains(newX + s.hitW, newY))
            ok = false;
          else if (actors[i].contains(newX, newY + s.hitH))
            ok = false;
          else if (actors[i].contains(newX + s.hitW, newY + s.hitH))
            ok = false;
          else if (actors[i].contains(newX + s.hitW / 2, newY + s.hitH / 2)) {
            ok = false;
          }

          if (!ok)
          {
            // A non-player running into kind 0 sets hitPlayer. Kind 0 running into a living actor
            // sets neither flag. Every other block sets hitWall.
            if ((s.kind != 0) || (actors[i].hp <= 0)) {
              if ((s.kind != 0) && (actors[i].kind == 0))
                this.hitPlayer = true;
              else {
                this.hitWall = true;
              }
            }
            return false;
          }
        }
      }
    }

    return true;
  }

  private static void stepSprite(Sprite s)
  {
    if ((s == null) || (!s.active))
      return;
    switch (s.direction)
    {
    case 1:
      s.drawY -= 2;
      s.y -= 2;
      break;
    case 2:
      s.drawY += 2;
      s.y += 2;
      break;
    case 3:
      s.drawX -= 2;
      s.x -= 2;
      break;
    case 4:
      s.drawX += 2;
      s.x += 2;
    }
  }

  private boolean isPassable(int mapX, int mapY)
  {
    // Cells outside the map count as blocked. A cell is open only when its ground tile is positive
    // and its blockMap entry is not negative. Both arrays are indexed [column][row].
    if ((mapX >= 0) && (mapX < this.mapCols) && (mapY >= 0) && (mapY < this.mapRows) && (this.groundTiles[mapX][mapY] > 0) && (this.blockMap[mapX][mapY] >= 0))
    {
      return true;
    }
    return false;
  }

  private static boolean isVisible(Sprite s) {
    if ((s == null) || (!s.active))
      return false;
    // tryScroll keeps the camera offsets at or below 0, so their absolute value is the view's
    // world origin. There is a margin of two sprite widths on the left and one on the right. Kind
    // 27 counts as visible whenever it is active.
    if ((s.x + 2 * s.width > Math.abs(cameraX)) && (s.y + s.height > Math.abs(cameraY)) && (s.x - s.width < Math.abs(cameraX) + screenWidth) && (s.y < Math.abs(cameraY) + screenHeight) || (s.kind == 27))
    {
      return true;
    }
    return false;
  }

  private static boolean isPastCenter(int direction)
  {
    int centerX = player.drawX + player.width / 2;
    int centerY = player.drawY + player.height / 2;
    int halfScreenW = screenWidth >> 1;
    int halfScreenH = screenHeight >> 1;
    if (direction == 4) {
      if (centerX < halfScreenW)
        return false;
      return true;
    }
    if (direction == 3) {
      if (centerX > halfScreenW)
        return false;
      return true;
    }
    if (direction == 2) {
      if (centerY < halfScreenH)
        return false;
      return true;
    }
    if (direction == 1) {
      if (centerY > halfScreenH)
        return false;
      return true;
    }
    return true;
  }

  private boolean tryScroll(int direction, int speed) {
    switch (direction) {
    case 2:
      // The camera stays between screen size minus map size and 0, moving 2 pixels at a time. For
      // example, a 176-pixel screen over 40 tiles of 16 gives cameraX from -464 to 0.
      if (cameraY > screenHeight - this.mapRows * this.tileHeight) {
        cameraY -= 2;
        return true;
      }
      return false;
    case 1:
      if (cameraY < 0) {
        cameraY += 2;
        return true;
      }
      return false;
    case 4:
      if (cameraX > screenWidth - this.mapCols * this.tileWidth) {
        cameraX -= 2;
        return true;
      }
      return false;
    case 3:
      if (cameraX < 0) {
        cameraX += 2;
        return true;
      }
      return false;
    }
    // Unknown directions report success, so scrollCamera then calls moveToward.
    return true;
  }

  private void scrollCamera(int direction)
  {
    // The map scrolls only when the player's centre is at or past the screen centre and the camera
    // has room. Otherwise the sprite moves within the screen.
    if (isPastCenter(direction)) {
      if (tryScroll(direction, 2))
        player.moveToward(direction);
      else
        player.moveInView(direction, 0, 0, screenWidth, screenHeight, 2);
    }
    else
      player.moveInView(direction, 0, 0, screenWidth, screenHeight, 2);
  }

  private void placePlayer(int tileX, int tileY)
  {
    // The view is rebuilt by replaying 2-pixel scroll steps from the origin, so camera and player
    // end as if walked there. For example, tileX 5 with 16-pixel tiles gives 40 steps. player
    // must be set.
    cameraY = 0;
    cameraX = 0;
    player.reset();
    for (int i = 0; i < tileX * this.tileWidth; i += 2)
      scrollCamera(4);
    for (int i = 0; i < tileY * this.tileHeight; i += 2)
      scrollCamera(2);
  }

  private void clearLevel(boolean full)
  {
    // player is null afterwards, so nothing reading it may run until a level spawns one.
    // References are dropped before each System.gc() so the level data can be reclaimed.
    player = null;
    for (int i = 0; i < actorCount; i++)
      actors[i] = null;
    for (int i = 0; i < effectCount; i++)
      effects[i] = null;
    actorCount = 0;
    effectCount = 0;
    dialogBackground = null;
    this.tilesetImage = null;
    this.tileCacheImage = null;
    this.extraImage = null;
    clearScene();
    System.gc();
    this.groundTiles = (this.blockMap = null);
    commandPak = null;
    System.gc();
    this.frameCounter = 0;
  }

  private Sprite spawnSprite(int kind, int faction, int tileX, int tileY, int active, int level, int effectId)
  {
    // Ids start at 1. actors holds 30 entries, so at most 30 spawns fit between clearLevel calls.
    actorIndex += 1;
    Sprite s = new Sprite(kind, actorIndex);
    s.faction = faction;
    s.setDirection(faction == 1 ? 3 : 4);
    // tileX and tileY are tile coordinates scaled to pixels. The sprite starts active only when active is
    // 1.
    s.x = (tileX * this.tileWidth);
    s.y = (tileY * this.tileHeight);
    s.active = (active == 1);
    if (s.kind != 0) {
      s.level = level;
      s.exp = 10;
    }
    if (s.kind == 27)
      s.variant = faction;
    s.effectId = effectId;
    actors[actorCount] = s;
    actorCount += 1;

    return s;
  }

  private void setPendingMessage(String text) {
    gameTicks = 0;
    this.pendingMessage = text;
    targetIndex = -1;
    gameState = 9;
  }

  private void startLevel() {
    optionImages = null;
    commandPak = null;
    System.gc();
    this.frameCounter = 0;
    gameTicks = 0;
    showNotice(this.pendingMessage);

    if (pendingDeathPenalty < 0) {
      pendingDeathPenalty = 0;
      // The loss is 3 percent of the experience between the previous and current level. For
      // example, 600 and 1000 give 3*400/100 = 12. Gold drops by level*100, clamped at 0, and
      // pendingDeathPenalty is reset so this applies once.
      int loss = 3 * (expForLevel(player.level) - expForLevel(player.level - 1)) / 100;
      player.exp -= loss;
      int gold = player.level * 100;
      player.gold -= gold;
      if (player.gold < 0) {
        player.gold = 0;
      }
      showNotice("损失" + loss + "经验，" + player.level * 100 + "金钱");
    }
    if (variables[2].value == 0) {
      this.rightArrowImage = loadImage("/right.png");
    } else if (variables[2].value == 1) {
      this.rightArrowImage = loadImage("/right.png");
      upArrowImage = loadImage("/up.png");
      this.downArrowImage = loadImage("/down.png");
    } else if (variables[2].value == 2) {
      this.rightArrowImage = loadImage("/right.png");
      this.downArrowImage = loadImage("/down.png");
    } else if (variables[2].value == 3) {
      this.rightArrowImage = loadImage("/right.png");
    } else if (variables[2].value == 4) {
      this.rightArrowImage = loadImage("/right.png");
    } else if (variables[2].value == 5) {
      this.rightArrowImage = loadImage("/right.png");
      this.downArrowImage = loadImage("/down.png");
    } else if (variables[2].value == 6) {
      this.rightArrowImage = loadImage("/right.png");
      upArrowImage = loadImage("/up.png");
      this.holeImage = loadImage("/hole.png");
      if ((progress.stage == 7) && (!progress.completed)) {
        if ((progress.step == 0) && (!progress.messagePending[1]))
          progress.messagePending[1] = true;
        spawnSprite(1, 1, 19, 9, 1, 0, -1);
      }
    } else if (variables[2].value == 7) {
      this.rightArrowImage = loadImage("/right.png");
      upArrowImage = loadImage("/up.png");
    } else if (variables[2].value == 8) {
      this.rightArrowImage = loadImage("/right.png");
    } else if (variables[2].value == 9) {
      this.rightArrowImage = loadImage("/right.png");
    } else if (variables[2].value == 10) {
      this.rightArrowImage = loadImage("/right.png");
      this.downArrowImage = loadImage("/down.png");
    } else if (variables[2].value == 11) {
      if ((progress.stage == 11) && (!progress.completed) && (!progress.messagePending[4])) {
        if (progress.step == 1)
          progress.messagePending[4] = true;
        spawnSprite(4, 1, 19, 20, 1, 0, -1);
      }
      if (progress.stage == 12) {
        spawnSprite(4, 1, 19, 20, 1, 0, -1);
      }
      this.rightArrowImage = loadImage("/right.png");
    } else if (variables[2].value == 12) {
      fireFrames = new Image[2];
      for (int i = 0; i < fireFrames.length; i++) {
        fireFrames[i] = loadImage("/fire" + i + ".png");
      }
    }
    this.arrowImage4 = null;
    this.backgroundImage3 = null;
    this.fadeHeight = 0;
    gameState = 6;
    this.paused = false;
  }

  private void drawTextLines(Graphics g, int x, int y)
  {
    g.setColor(16777215);
    for (int i = 0; i < infoLines.length; i++)
    {
      // Tier n highlights line 0 and lines 3 to n+2, each tier in its own colour; tier 3 marks
      // lines 0, 3, 4 and 5. Tier 0 draws all lines white, and tiers above 4 draw nothing.
      if (bonusTier == 0) {
        g.drawString(infoLines[i], x, y + i * this.lineHeight, 0);
      } else if (bonusTier == 1) {
        if ((i == 0) || ((i > 2) && (i < 4)))
        {
          g.setColor(0, 255, 0);
          g.drawString(infoLines[i], x, y + i * this.lineHeight, 0);
        }
        else {
          g.setColor(16777215);
          g.drawString(infoLines[i], x, y + i * this.lineHeight, 0);
        }
      } else if (bonusTier == 2) {
        if ((i == 0) || ((i > 2) && (i < 5)))
        {
          g.setColor(15267336);
          g.drawString(infoLines[i], x, y + i * this.lineHeight, 0);
        }
        else {
          g.setColor(16777215);
          g.drawString(infoLines[i], x, y + i * this.lineHeight, 0);
        }
      } else if (bonusTier == 3) {
        if ((i == 0) || ((i > 2) && (i < 6)))
        {
          g.setColor(0, 0, 255);
          g.drawString(infoLines[i], x, y + i * this.lineHeight, 0);
        }
        else {
          g.setColor(16777215);
          g.drawString(infoLines[i], x, y + i * this.lineHeight, 0);
        }
      } else if (bonusTier == 4)
        if ((i == 0) || ((i > 2) && (i < 7)))
        {
          g.setColor(11143414);
          g.drawString(infoLines[i], x, y + i * this.lineHeight, 0);
        }
        else {
          g.setColor(16777215);
          g.drawString(infoLines[i], x, y + i * this.lineHeight, 0);
        }
    }
  }

  private void drawMinimap(Graphics g)
  {
    g.setClip(screenWidth - this.minimapImage.getWidth(), 0, this.minimapImage.getWidth(), this.minimapImage.getHeight());
    g.drawImage(this.minimapImage, screenWidth - this.minimapImage.getWidth(), 0, 0);
    g.setColor(65280);
    // The position is scaled onto a 20-by-20 grid at offset (7, 6) in the corner image. For
    // example, x 320 on a 640-pixel map gives cellX 10. The clip stays on the corner.
    int cellX = 20 * player.x / (this.mapCols * this.tileWidth);
    int cellY = 20 * player.y / (this.mapRows * this.tileHeight);
    g.fillRect(screenWidth - this.minimapImage.getWidth() + 7 + cellX, cellY + 6, 1, 1);
  }

  private static void drawMirrored(Graphics g, Image img, int x, int y, int anchor)
  {
    // Each of these helpers draws with anchor 0 (top-left), whatever anchor is passed.
    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x, y, 0);
  }

  private static void drawRotated270(Graphics g, Image img, int x, int y, int anchor)
  {
    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_ROT270, x, y, 0);
  }

  private static void drawRotated90(Graphics g, Image img, int x, int y, int anchor)
  {
    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_ROT90, x, y, 0);
  }

  private void drawTextBox(Graphics g, int x, int y, int w, int h)
  {
    g.setFont(this.textFont);
    g.setColor(16777215);
    // The inset fill leaves a 1-pixel white border.
    g.fillRect(x, y, w, h);
    g.setColor(5328462);
    g.fillRect(x + 1, y + 1, w - 2, h - 2);
  }

  private void drawFade(Graphics g, int step)
  {
    g.setColor(0);
    g.setClip(0, 0, screenWidth, screenHeight);
    // This is an 11-by-19 grid of 25-pixel cells, each drawn as a fadeWidth by fadeHeight black
    // square.
    for (int i = 0; i < 11; i++) {
      for (int j = 0; j < 19; j++) {
        g.fillRect(this.fadeX + i * 25, this.fadeY + j * 25, this.fadeWidth, this.fadeHeight);
      }
    }
    if (step == 0) {
      // Each call grows the squares by up to 3 pixels, to 16. Once fadeHeight is 16, every
      // remaining iteration calls loadLevel, so the caller must leave step 0 then. From 0 it takes
      // 6 calls, and the sixth runs loadLevel twice.
      for (int i = 0; i < 3; i++) {
        if (this.fadeX >= 0)
          this.fadeX -= 1;
        if (this.fadeWidth < 16)
          this.fadeWidth += 1;
        if (this.fadeY >= 0)
          this.fadeY -= 1;
        if (this.fadeHeight < 16)
          this.fadeHeight += 1;
        else {
          loadLevel(variables[2].value > 0 ? 1 : 0);
          pendingDeathPenalty = -1;
          player.setFrame(0);
        }
      }
    } else if (step == 1) {
      // Step 1 shrinks the squares back to 0 and moves their origin toward 8.
      for (int i = 0; i < 3; i++) {
        if (this.fadeX < 8)
          this.fadeX += 1;
        if (this.fadeWidth > 0)
          this.fadeWidth -= 1;
        if (this.fadeY < 8)
          this.fadeY += 1;
        if (this.fadeHeight > 0)
          this.fadeHeight -= 1;
      }
    }
  }

  // Reveals the intro image line by line with a sine wobble; true once the animation is nearly done
  private static boolean drawSpinIntro(Graphics g, int angle)
  {
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    if (++spinProgress >= 50)
      spinProgress = 50;
    int srcH = titleImage.getHeight();
    int cx = titleImage.getWidth() / 2;
    // Over 50 steps the slit widens to full width while the wobble shrinks to zero. For example,
    // width 160 at spinProgress 25 gives slitW 80 and offsetAmt 20.
    int slitW = titleImage.getWidth() * spinProgress / 50;
    int offsetAmt = titleImage.getWidth() * (50 - spinProgress) / 200;
    // Phase starts at spinProgress*7.2 degrees and each row adds 1440/srcH, so the wobble spans about four
    // periods down the image. For example, srcH 320 gives phaseStep 4 and 1280 degrees in all.
    // Images taller than 1440 rows get phaseStep 0 and one offset for every row.
    int phase = spinProgress * 360 / 50;
    int phaseStep = 1440 / srcH;
    for (int i = 0; i < srcH; i++) {
      int idx = phase % 360;
      // The table is scaled by 1024, so >>10 gives an offset between -offsetAmt and offsetAmt.
      int offset = offsetAmt * sineTable[idx] >> 10;
      g.setClip(cx + offset - slitW / 2, i, slitW, 1);
      g.drawImage(titleImage, offset, 0, Graphics.TOP | Graphics.LEFT);
      phase += phaseStep;
    }
    if (spinProgress >= 40)
      return true;
    return false;
  }

  // Builds a sine table with one entry per degree, scaled by 1024
  private static void initSineTable()
  {
    animFrame = arcDegrees >> 1;
    // This must run before drawSpinIntro, which indexes the table by phase % 360.
    sineTable = new short[arcDegrees];
    // degreesPerRadian in integers: 360*10000/2/31415 = 57. Each step turns a pair by one degree:
    // cosScaled holds the cosine and sinScaled the sine, both scaled by degreesPerRadian*1024, so
    // sinScaled/degreesPerRadian is the sine scaled by 1024.
    int degreesPerRadian = arcDegrees * 10000 / 2 / 31415;
    int cosScaled = degreesPerRadian * 1024;
    int sinScaled = 0;
    for (int i = 0; i < arcDegrees; i++) {
      int sine = sinScaled / degreesPerRadian;
      sineTable[i] = (short)sine;
      cosScaled -= sine;
      sinScaled += cosScaled / degreesPerRadian;
    }

    // Rounding drift in the recurrence leaves these entries slightly off, so they are pinned to
    // exact values. arcDegrees must stay above 270 for these indexes.
    sineTable[180] = 0;
    sineTable[270] = -1024;
  }

private int findFarthestEnemy() {
    int[] candidates=new int[actorCount];
    int candidateCount = 0;
    int maxDistance = 0;
    int result = 0;
    for (int i = 1; i < actorCount; i++) {      //找到视野内的敌人
        if ((actors[i].kind > 20) && (actors[i].kind != 25)&& (actors[i].kind != 27)
                && (actors[i].alive) && isVisible(actors[i])) {
            // An index equal to targetIndex is never a candidate.
            if (i == targetIndex) {
                continue;
            }
            // Entries are stored by sprite index, so a 0 marks an empty slot. Slot 0 is never
            // filled because the scan starts at 1.
            candidates[i]=i;
            candidateCount++;
        }
    }
    if (candidateCount == 0) {
        return -1;
    }

    // pick the candidate with the largest squared distance to the player
    for (int i = 0; i < candidates.length; i++) {
        // The value is the squared distance, which avoids a square root. Large screen offsets can
        // overflow int.
        if (candidates[i] > 0) {
            int distance = ((player.screenX() -
                    actors[candidates[i]].screenX()) * (player.screenX() -
                    actors[candidates[i]].screenX()) + (player.screenY() -
                    actors[candidates[i]].screenY()) * (player.screenY() -
                    actors[candidates[i]].screenY()));
            // The comparison is strict, so ties keep the earlier index. If every candidate has
            // distance 0, the method returns 0. For example, the player at (10,10) and an enemy at
            // (13,14) give 9 + 16 = 25.
            if (distance > maxDistance) {
                maxDistance = distance;
                result = candidates[i];
            }
        }
    }
    return result;
}

    // Draws the image in 6-pixel stripes whose visible height follows the frame counter
    private void drawAnimatedImage(Graphics g, Image img) {
        splashFrame++;
        // Leftover rows below the last whole 6-pixel stripe are never drawn. For example, height
        // 100 gives 16 stripes covering 96 rows.
        stripeCount = img.getHeight() / 6;
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        for (int stripe = 0; stripe < stripeCount; stripe++) {
            g.setClip((screenWidth - img.getWidth()) >> 1,
                    ((screenHeight - img.getHeight()) >> 1) + (stripe * 6), screenWidth, stripeHeight);
            g.drawImage(img, (screenWidth - img.getWidth()) >> 1,
                    (screenHeight - img.getHeight()) >> 1, 0);
        }
        // The clip is reset so that later drawing is not limited to the last stripe.
        g.setClip(0, 0, screenWidth, screenHeight);
        // stripeHeight is the visible height of each 6-pixel stripe, set after drawing, so each frame
        // uses the previous frame's value. It rises from 1 at frames 11-20 to 6, the full stripe,
        // at frames 41-90, then falls to 0 past frame 140. Frames up to 10 leave it unchanged.
        if (splashFrame > 10 * 14) {
            stripeHeight = 0;
        } else if (splashFrame > 10 * 13) {
            stripeHeight = 1;
        } else if (splashFrame > 10 * 12) {
            stripeHeight = 2;
        } else if (splashFrame > 10 * 11) {
            stripeHeight = 3;

        } else if (splashFrame > 10 * 10) {
            stripeHeight = 4;
        } else if (splashFrame > 10 * 9) {
            stripeHeight = 5;
        } else if (splashFrame > 10 * 6) {
            stripeHeight = 6;
        } else if (splashFrame > 10 * 5) {
            stripeHeight = 6;
        } else if (splashFrame > 10 * 4) {
            stripeHeight = 6;
        } else if (splashFrame > 10 * 3) {
            stripeHeight = 3;
        } else if (splashFrame > 10 * 2) {
            stripeHeight = 2;
        } else if (splashFrame > 10) {
            stripeHeight = 1;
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
        int oldColor = g.getColor();

        g.setColor(0xD8D8D8);
        // Text is drawn only in states 3 and 44. The clip set here stays in effect after return.
        if (gameState == 3 || gameState == 44) {

            g.setClip(0, 0, clipWidth, clipHeight);
            // Once the block's bottom rises above y = 30, it restarts at three quarters of the
            // screen. With height 320 that is 240.
            if (textTop + lineHeight * text.length < 30) {
                textTop = (screenHeight / 4) * 3;
            }
            // At height - 40 or lower, the offset jumps so that only the last 40 pixels of the
            // block sit above the top.
            if (textTop >= screenHeight - 40) {
                textTop = -(text.length * lineHeight) + 40;
            }
            for (int line = 0; line < text.length; line++) {
                g.drawString(text[line], screenWidth >> 1,
                             textTop + line * lineHeight,
                             Graphics.HCENTER | Graphics.TOP);
            }
        }
        g.setColor(oldColor);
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
                        // When facing is -1, the box extends left of drawX by the player's
                        // width.
                        player.hitX = player.drawX - ((player.facing == -1)?player.width:0);
                        player.hitY = cameraY + player.y + player.height - 44;
                        player.hitWidth = player.width;
                        player.hitHeight = 30;
                        break;
                    case 2:
                        player.hitX = player.drawX -((player.facing == -1)?player.width:0);
                        player.hitY = cameraY + player.y + player.height - 16;
                        player.hitWidth = player.width;
                        player.hitHeight = 20;
                        break;
                    case 3:
                        player.hitX = player.drawX - 19;
                        player.hitY = cameraY + player.y;
                        player.hitWidth = 22;
                        player.hitHeight = 28;
                        break;
                    case 4:
                        player.hitX = player.drawX - 8;
                        player.hitY = cameraY + player.y;
                        player.hitWidth = 20;
                        player.hitHeight = 28;
                        break;
                    default:
                        break;
                }
                for (int i = 1; i < actorCount; i++) {
                    if ((actors[i].kind > 20) && isVisible(sprite)) {
                        if ((actors[i].hp > 0) && (actors[i].alive)) {
                            // The player hits only while in states 9-11, and only targets in
                            // states below 6.
                            if ((actors[i].action < 6) &&
                                    (player.action >= 9) &&
                                    (player.action <= 11)) {
                                if((actors[i].kind!=25) && (actors[i].kind!=27) &&
                                    rectsOverlap(player.hitX, player.hitY,
                                                 player.hitWidth, player.hitHeight,
                                                 actors[i].screenX(),
                                                 actors[i].screenY(),
                                                 actors[i].width,
                                                 actors[i].height)&&
                                        ((player.direction==3 && (player.drawX+player.width)>=actors[i].drawX)||
                                        (player.direction==4 && (player.drawX-player.width)<=actors[i].drawX)||
                                        (player.direction==1 && (player.y+player.height)>=(
                                        actors[i].y+actors[i].height))||
                                        (player.direction==2 && (player.y+player.height)<=(
                                        actors[i].y+actors[i].height)))
                                    ) { //main hit sprite
                                        hurtEnemy(actors[i]);
                                } else if ((actors[i].kind==25) && ((progress.stage
                                        == 11 && progress.step == 2) ||
                                        (progress.stage == 7 &&
                                         progress.step == 1)) &&
                                           (actors[i].hurtTimer<=0)&&rectsOverlap(player.hitX, player.hitY,
                                                 player.hitWidth, player.hitHeight,
                                                 actors[i].x+cameraX,
                                                 actors[i].y+cameraY,
                                                 actors[i].width,
                                                 actors[i].height)&&
                                        ((player.direction==3 && (player.drawX+player.width)>=actors[i].drawX)||
                                        (player.direction==4 && (player.drawX-player.width)<=actors[i].drawX)||
                                        (player.direction==1 && (player.y+player.height)>=(
                                        actors[i].y+actors[i].height))||
                                        (player.direction==2 && (player.y+player.height)<=(
                                        actors[i].y+actors[i].height)))
                                       ) {
                                    // After a hit, hurtTimer blocks further hits from this attack
                                    // path for 20 ticks.
                                    actors[i].damage = player.attack - actors[i].defense;
                                    actors[i].hp -= actors[i].damage;
                                    actors[i].hurtTimer = 20;
                                    if (actors[i].hp <= 0) {
                                        actors[i].action = 13;
                                        actors[i].dead = true;
                                    }
                                }else if((actors[i].kind==27) && (actors[i].hurtTimer<=0)&&
                                        rectsOverlap(player.hitX, player.hitY, player.hitWidth, player.hitHeight,
                                        actors[i].x+cameraX+((actors[i].facing==1)?0:-actors[i].width),
                                        actors[i].y+cameraY-actors[i].height+37+((actors[i].frame>3 && actors[i].frame<7)?75:0),
                                        actors[i].width,
                                        actors[i].height)
                                        ) {
                                    actors[i].damage = player.attack - actors[i].defense;
                                    actors[i].hp -= actors[i].damage;
                                    actors[i].hurtTimer = 20;
                                    if (actors[i].hp <= 0) {
                                        actors[i].action = 13;
                                        actors[i].dead = true;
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
                if (sprite.action >= 6 &&
                    sprite.action <= 8 && sprite.stateTime > 3
                    && isVisible(sprite)) {
                     if ((rectsOverlap(sprite.attackX(), sprite.attackY(),
                                            sprite.attackWidth(), sprite.attackHeight(), player.screenX(),
                                                 player.screenY(), player.width,player.height)
                                            &&
                                            ((sprite.direction==4 && (sprite.drawX-sprite.width)<=player.drawX && Math.abs(sprite.y+sprite.height-player.y-player.height)<10)||
                                            (sprite.direction==3 && (sprite.drawX+sprite.width)>=player.drawX && Math.abs(sprite.y+sprite.height-player.y-player.height)<10)||
                                            (sprite.direction==1 &&
                                            (sprite.y+sprite.height)>=(
                                            player.y+player.height))||
                                            (sprite.direction==2 &&
                                            (sprite.y+sprite.height)<=(
                                            player.y+player.height)))


                            ) && player.hurtTimer <= 0) {
                        hurtPlayer(sprite);
                    }
                }
                break;

            default:
                break;
        }
    }

    private static void addEffect(Effect effect) {
        boolean placed = false;
        // The first null slot below effectCount is reused before the list grows. With 10 slots and
        // none free, the next append throws ArrayIndexOutOfBoundsException.
        for (int slot = 0; slot < effectCount; slot++) {
            if (effects[slot] == null) {
                effects[slot] = effect;
                placed = true;
                break;
            }
        }
        if (placed == false) {
            effects[effectCount] = effect;
            effectCount++;
        }
    }

    private void spawnEffect(int effectId, Sprite sprite) {
        int effectY;
        // Areas 2, 3, 8-11, 13-17 and 22-45 place the effect 35 pixels below y. All other
        // areas place it at y.
        switch (variables[2].value) {
            case 2:
            case 3:
                effectY = sprite.y + 35;
                break;
            case 6:
            case 7:
                effectY = sprite.y;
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
                effectY = sprite.y + 35;
                break;
            default:
                effectY = sprite.y;
                break;
        }
        if (effectId >= 0) {
            if (effectId < 100) {
                Effect e = new Effect(sprite.x, effectY, 0,
                                      effectId, sprite.owner);
                addEffect(e);
            } else {
                // Effect IDs 101-104 are offset around the sprite. 100 and anything above 104 spawn
                // nothing.
                if (effectId == 101) {
                    Effect e = new Effect(sprite.x + 80, effectY,
                                          0, effectId,
                                          sprite.owner);
                    addEffect(e);
                }
                if (effectId == 102) {
                    Effect e = new Effect(sprite.x - 40, effectY + 90,
                                          0, effectId,
                                          sprite.owner);
                    addEffect(e);
                }
                if (effectId == 103) {
                    Effect e = new Effect(sprite.x - 80, effectY,
                                          0, effectId,
                                          sprite.owner);
                    addEffect(e);
                }
                if (effectId == 104) {
                    Effect e = new Effect(sprite.x - 40, effectY - 80,
                                          0, effectId,
                                          sprite.owner);
                    addEffect(e);
                }
            }
        } else {
            int effectX;
            switch (player.direction) {
                case 1:
                    //向上
                case 2:
                    // 向下
                case 3:
                    // 向左
                case 4:
                    //向右
                    if (player.x <= actors[targetIndex].x) {
                        effectX = player.screenX() - cameraX + 6;
                        effectY = player.y + 24;
                    } else {
                        effectX = player.screenX() + player.width - cameraX - 6;
                        effectY = player.y + 24;
                    }
                    break;
               default:
                    effectX = 0;
                    effectY = 0;
                    break;
            }
            // Only -1 and -2 spawn an effect. Other negative IDs do nothing.
            if (effectId == -1) {
                Effect e = new Effect(effectX, effectY, 0, effectId,
                                      sprite.owner);
                addEffect(e);
            } else if (effectId == -2) {
                Effect e = new Effect(effectX, effectY, 0, effectId,
                                      sprite.owner);
                addEffect(e);
            }
        }
    }

       public static void addItem(byte itemID) {
        if (itemID == 0) {
            // Item 0 is gold scaled by variables[2].value, so area 2 gives (2 + 1) * 200 = 600.
            int money = ((variables[2].value + 1) * 200);
            showNotice("获得金币"+money);
            player.gold += money;
        } else {
            for (int slot = 0; slot < inventory.length; slot++) {
                // A 0 byte marks an empty slot. The new item starts with bonus and upgrade reset
                // to 0.
                if (inventory[slot] == 0) {
                    inventory[slot] = itemID;
                    bagBonusTypes[slot] = 0;
                    bagUpgrades[slot] = 0;
                    // Item IDs start at 1 and map to itemNames[itemID - 1].
                    showNotice("获得"+itemNames[itemID-1]);
                    return;
                }
            }
            showNotice("背包已满");
        }
    }

    private void loadInventory(int firstSlot) {
        // This copies visibleBagItems.length bytes starting at offset firstSlot, so firstSlot + visibleBagItems.length
        // must not exceed inventory.length.
        for (int i = 0; i < visibleBagItems.length; i++) {
            visibleBagItems[i] = inventory[firstSlot + i];
        }
    }

    private void loadSavedInventory(int firstSlot) {
        // This needs the same bound as loadInventory, checked against storageItems.length.
        for (int i = 0; i < visibleBagItems.length; i++) {
            visibleBagItems[i] = storageItems[firstSlot + i];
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

	/**
	 * Applies the tool item in one slot to the item in the other slot, or, when an
	 * inventory entry is selected, moves it into the first free slot.
	 */
	private void combineItems() {
		// tier of the tool held in each slot (items 26..33), 0 when the slot holds no tool
		byte[] toolTiers = new byte[2];
		// Stays 0 when no slot holds a tool; it is only used after the check below confirms
		// exactly one slot does. toolTiers has two entries, so synthesisItems must not be longer.
		byte toolSlot = 0;
		for (byte slot = 0; slot < synthesisItems.length; slot++) {
			if (synthesisItems[slot] >= 26 && synthesisItems[slot] <= 33) {
				if (synthesisItems[slot] <= 29) {
					toolTiers[slot] = 2;
				} else if (synthesisItems[slot] <= 31) {
					toolTiers[slot] = 3;
				} else {
					toolTiers[slot] = 4;
				}
				toolSlot = slot;
			}
		}
		// Slots are combined unless the inventory is focused (cursorSection 2 or more) with a
		// non-empty entry selected, in which case that entry is moved instead.
		if (cursorSection < 2 || inventory[bagCursor] <= 0) {
			// both slots filled, exactly one of them with a tool
			if (synthesisItems[0] != 0 && synthesisItems[1] != 0 && (toolTiers[0] <= 0 || toolTiers[1] <= 0)
					&& (toolTiers[0] > 0 || toolTiers[1] > 0)) {
				// Item ids start at 1, so the table row is id - 1. Tier-4 tools (32, 33) are
				// refused on targets whose column 0 is 0 and tier-3 tools (30, 31) on those whose
				// column 0 is 1. So tools 30/31 only reach the 10..24 variant family and 32/33
				// only the 25..39 family.
				if (itemTable[synthesisItems[1 - toolSlot] - 1][0] == 0 && toolTiers[toolSlot] == 4
						|| itemTable[synthesisItems[1 - toolSlot] - 1][0] == 1 && toolTiers[toolSlot] == 3) {
					pendingState = gameState;
					showMessage(27);
					return;
				}
				// Read before any tool changes the variant, so the success roll uses the target's
				// original trait.
				boolean primaryTrait = hasPrimaryTrait(synthesisBonusTypes[1 - toolSlot]);
				int variantTier = 0;
				bonusTier = 0;
				// The two variant families run in parallel, 15 apart: 10..13/25..28 are tier 1,
				// 14..19/29..34 tier 2, 20..23/35..38 tier 3, 24/39 tier 4, and anything else tier
				// 0.
				if (synthesisBonusTypes[1 - toolSlot] > 9 && synthesisBonusTypes[1 - toolSlot] < 14
						|| synthesisBonusTypes[1 - toolSlot] > 24 && synthesisBonusTypes[1 - toolSlot] < 29) {
					variantTier = 1;
				} else if (synthesisBonusTypes[1 - toolSlot] > 13 && synthesisBonusTypes[1 - toolSlot] < 20
						|| synthesisBonusTypes[1 - toolSlot] > 28 && synthesisBonusTypes[1 - toolSlot] < 35) {
					variantTier = 2;
				} else if (synthesisBonusTypes[1 - toolSlot] > 19 && synthesisBonusTypes[1 - toolSlot] < 24
						|| synthesisBonusTypes[1 - toolSlot] > 34 && synthesisBonusTypes[1 - toolSlot] < 39) {
					variantTier = 3;
				} else if (synthesisBonusTypes[1 - toolSlot] == 24 || synthesisBonusTypes[1 - toolSlot] == 39) {
					variantTier = 4;
				}
				// Every rejection returns before the tool slot is cleared, so the tool is kept.
				// Once a roll is made, the tool is used up whether it succeeds (message 10) or
				// fails (message 9).
				switch (synthesisItems[toolSlot]) {
					case 26:
						{
							// Raises a level below 5 by one on success; a failure leaves the level
							// unchanged.
							if (synthesisUpgrades[1 - toolSlot] >= 5) {
								pendingState = gameState;
								showMessage(27);
								return;
							}
							int roll;
							// Success when the roll is even, a multiple of 3, or equals 7 or 11
							// depending on the trait test. For example, 4 and 9 succeed, and 5
							// fails.
							if ((roll = nextRandom(10)) % 2 != 0 && roll % 3 != 0
									&& (hasPrimaryTrait(synthesisUpgrades[1 - toolSlot]) ? roll != 7 : roll != 11)) {
								pendingState = gameState;
								showMessage(9);
							} else {
								synthesisUpgrades[1 - toolSlot]++;
								pendingState = gameState;
								showMessage(10);
							}
							synthesisUpgrades[toolSlot] = 0;
							synthesisItems[toolSlot] = 0;
							synthesisBonusTypes[toolSlot] = 0;
							return;
						}
					case 27:
						{
							// Only levels 5..7 are accepted. Success raises the level by one, and
							// failure lowers it by one.
							if (synthesisUpgrades[1 - toolSlot] >= 8) {
								pendingState = gameState;
								showMessage(28);
								return;
							}
							if (synthesisUpgrades[1 - toolSlot] <= 4) {
								pendingState = gameState;
								showMessage(27);
								return;
							}
							int roll;
							// Success only when the roll is a multiple of 3. A primary-trait
							// target also succeeds on 7, and any other target on 11.
							if ((roll = nextRandom(10)) % 3 != 0 && (primaryTrait ? roll != 7 : roll != 11)) {
								synthesisUpgrades[1 - toolSlot]--;
								pendingState = gameState;
								showMessage(9);
							} else {
								synthesisUpgrades[1 - toolSlot]++;
								pendingState = gameState;
								showMessage(10);
							}
							synthesisUpgrades[toolSlot] = 0;
							synthesisItems[toolSlot] = 0;
							synthesisBonusTypes[toolSlot] = 0;
							return;
						}
					case 28:
						{
							// Every result below is in hasPrimaryTrait's set (e.g. 11 becomes 14,
							// and 19 is raised by 4 to 23), so this tool never applies twice to
							// one target.
							if (hasPrimaryTrait(synthesisBonusTypes[1 - toolSlot])) {
								pendingState = gameState;
								showMessage(29);
								return;
							}
							int roll;
							if ((roll = nextRandom(10)) % 3 != 0 && (primaryTrait ? roll != 7 : roll != 11)) {
								pendingState = gameState;
								showMessage(9);
							} else {
								// Tier 0 starts the target's family at its base: 10 when column 0
								// is 0, 25 otherwise.
								if (variantTier == 0) {
									if (itemTable[synthesisItems[1 - toolSlot] - 1][0] == 0) {
										synthesisBonusTypes[1 - toolSlot] = 10;
									} else {
										synthesisBonusTypes[1 - toolSlot] = 25;
									}
								} else if (variantTier == 1) {
									if (synthesisBonusTypes[1 - toolSlot] == 11) {
										synthesisBonusTypes[1 - toolSlot] = 14;
									} else if (synthesisBonusTypes[1 - toolSlot] == 12) {
										synthesisBonusTypes[1 - toolSlot] = 16;
									} else if (synthesisBonusTypes[1 - toolSlot] == 13) {
										synthesisBonusTypes[1 - toolSlot] = 15;
									} else if (synthesisBonusTypes[1 - toolSlot] == 26) {
										synthesisBonusTypes[1 - toolSlot] = 29;
									} else if (synthesisBonusTypes[1 - toolSlot] == 27) {
										synthesisBonusTypes[1 - toolSlot] = 31;
									}
									if (synthesisBonusTypes[1 - toolSlot] == 28) {
										synthesisBonusTypes[1 - toolSlot] = 30;
									}
								} else if (variantTier == 2) {
									if (synthesisBonusTypes[1 - toolSlot] != 19 && synthesisBonusTypes[1 - toolSlot] != 34) {
										if (synthesisBonusTypes[1 - toolSlot] == 17 || synthesisBonusTypes[1 - toolSlot] == 18
												|| synthesisBonusTypes[1 - toolSlot] == 32
												|| synthesisBonusTypes[1 - toolSlot] == 33) {
											synthesisBonusTypes[1 - toolSlot] += 3;
										}
									} else {
										synthesisBonusTypes[1 - toolSlot] += 4;
									}
								} else if (variantTier == 3) {
									if (itemTable[synthesisItems[1 - toolSlot] - 1][0] == 0) {
										synthesisBonusTypes[1 - toolSlot] = 24;
									} else {
										synthesisBonusTypes[1 - toolSlot] = 39;
									}
								}
								pendingState = gameState;
								showMessage(10);
							}
							synthesisUpgrades[toolSlot] = 0;
							synthesisItems[toolSlot] = 0;
							synthesisBonusTypes[toolSlot] = 0;
							return;
						}
					case 29:
						{
							byte variant;
							// The refused variants are exactly the results this tool can produce
							// (e.g. 15 is raised by 5 to 20, and 19 by 3 to 22), so it also
							// applies once per target.
							if (((variant = synthesisBonusTypes[1 - toolSlot]) != 11 && variant != 14 && variant != 17
									&& variant != 18 && variant != 20 && variant != 21 && variant != 22
									&& variant != 24 && variant != 26 && variant != 29 && variant != 32
									&& variant != 33 && variant != 35 && variant != 36 && variant != 37
									&& variant != 39 ? 0 : 1) != 0) {
								pendingState = gameState;
								showMessage(29);
								return;
							}
							int roll;
							if ((roll = nextRandom(10)) % 3 != 0 && (primaryTrait ? roll != 7 : roll != 11)) {
								pendingState = gameState;
								showMessage(9);
							} else {
								if (variantTier == 0) {
									if (itemTable[synthesisItems[1 - toolSlot] - 1][0] == 0) {
										synthesisBonusTypes[1 - toolSlot] = 11;
									} else {
										synthesisBonusTypes[1 - toolSlot] = 26;
									}
								} else if (variantTier == 1) {
									if (synthesisBonusTypes[1 - toolSlot] == 10) {
										synthesisBonusTypes[1 - toolSlot] = 14;
									} else if (synthesisBonusTypes[1 - toolSlot] == 12) {
										synthesisBonusTypes[1 - toolSlot] = 18;
									} else if (synthesisBonusTypes[1 - toolSlot] == 13) {
										synthesisBonusTypes[1 - toolSlot] = 17;
									} else if (synthesisBonusTypes[1 - toolSlot] == 25) {
										synthesisBonusTypes[1 - toolSlot] = 29;
									} else if (synthesisBonusTypes[1 - toolSlot] == 27) {
										synthesisBonusTypes[1 - toolSlot] = 33;
									}
									if (synthesisBonusTypes[1 - toolSlot] == 28) {
										synthesisBonusTypes[1 - toolSlot] = 32;
									}
								} else if (variantTier == 2) {
									if (synthesisBonusTypes[1 - toolSlot] != 19 && synthesisBonusTypes[1 - toolSlot] != 34) {
										if (synthesisBonusTypes[1 - toolSlot] == 15 || synthesisBonusTypes[1 - toolSlot] == 16
												|| synthesisBonusTypes[1 - toolSlot] == 30
												|| synthesisBonusTypes[1 - toolSlot] == 31) {
											synthesisBonusTypes[1 - toolSlot] += 5;
										}
									} else {
										synthesisBonusTypes[1 - toolSlot] += 3;
									}
								} else if (variantTier == 3) {
									if (itemTable[synthesisItems[1 - toolSlot] - 1][0] == 0) {
										synthesisBonusTypes[1 - toolSlot] = 24;
									} else {
										synthesisBonusTypes[1 - toolSlot] = 39;
									}
								}
								pendingState = gameState;
								showMessage(10);
							}
							synthesisUpgrades[toolSlot] = 0;
							synthesisItems[toolSlot] = 0;
							synthesisBonusTypes[toolSlot] = 0;
							return;
						}
					case 30:
						{
							byte variant;
							// Refused on any variant this tool could already have produced.
							if (((variant = synthesisBonusTypes[1 - toolSlot]) != 12 && variant != 16 && variant != 18
									&& variant != 19 && variant != 21 && variant != 22 && variant != 23
									&& variant != 24 ? 0 : 1) != 0) {
								pendingState = gameState;
								showMessage(29);
								return;
							}
							int roll;
							if ((roll = nextRandom(10)) % 3 != 0 && (primaryTrait ? roll != 7 : roll != 11)) {
								pendingState = gameState;
								showMessage(9);
							} else {
								// No family check is made here because tools 30 and 31 have
								// already been limited to targets whose column 0 is not 1.
								if (variantTier == 0) {
									synthesisBonusTypes[1 - toolSlot] = 12;
								} else if (variantTier == 1) {
									if (synthesisBonusTypes[1 - toolSlot] == 10) {
										synthesisBonusTypes[1 - toolSlot] = 16;
									} else if (synthesisBonusTypes[1 - toolSlot] == 11) {
										synthesisBonusTypes[1 - toolSlot] = 18;
									} else if (synthesisBonusTypes[1 - toolSlot] == 13) {
										synthesisBonusTypes[1 - toolSlot] = 19;
									}
								} else if (variantTier == 2) {
									if (synthesisBonusTypes[1 - toolSlot] == 14) {
										synthesisBonusTypes[1 - toolSlot] = 21;
									} else if (synthesisBonusTypes[1 - toolSlot] == 15) {
										synthesisBonusTypes[1 - toolSlot] = 23;
									} else if (synthesisBonusTypes[1 - toolSlot] == 17) {
										synthesisBonusTypes[1 - toolSlot] = 22;
									}
								} else if (variantTier == 3 && itemTable[synthesisItems[1 - toolSlot] - 1][0] == 0) {
									synthesisBonusTypes[1 - toolSlot] = 24;
								}
								pendingState = gameState;
								showMessage(10);
							}
							synthesisUpgrades[toolSlot] = 0;
							synthesisItems[toolSlot] = 0;
							synthesisBonusTypes[toolSlot] = 0;
							return;
						}
					case 31:
						{
							byte variant;
							// Same scheme as tool 30, with 13 as the base variant.
							if (((variant = synthesisBonusTypes[1 - toolSlot]) != 13 && variant != 15 && variant != 17
									&& variant != 19 && variant != 20 && variant != 22 && variant != 23
									&& variant != 24 ? 0 : 1) != 0) {
								pendingState = gameState;
								showMessage(29);
								return;
							}
							int roll;
							if ((roll = nextRandom(10)) % 3 != 0 && (primaryTrait ? roll != 7 : roll != 11)) {
								pendingState = gameState;
								showMessage(9);
							} else {
								if (variantTier == 0) {
									synthesisBonusTypes[1 - toolSlot] = 13;
								} else if (variantTier == 1) {
									if (synthesisBonusTypes[1 - toolSlot] == 10) {
										synthesisBonusTypes[1 - toolSlot] = 15;
									} else if (synthesisBonusTypes[1 - toolSlot] == 11) {
										synthesisBonusTypes[1 - toolSlot] = 17;
									} else if (synthesisBonusTypes[1 - toolSlot] == 13) {
										synthesisBonusTypes[1 - toolSlot] = 19;
									}
								} else if (variantTier == 2) {
									if (synthesisBonusTypes[1 - toolSlot] == 14) {
										synthesisBonusTypes[1 - toolSlot] = 20;
									} else if (synthesisBonusTypes[1 - toolSlot] == 16) {
										synthesisBonusTypes[1 - toolSlot] = 23;
									} else if (synthesisBonusTypes[1 - toolSlot] == 18) {
										synthesisBonusTypes[1 - toolSlot] = 22;
									}
								} else if (variantTier == 3 && itemTable[synthesisItems[1 - toolSlot] - 1][0] == 0) {
									synthesisBonusTypes[1 - toolSlot] = 24;
								}
								pendingState = gameState;
								showMessage(10);
							}
							synthesisUpgrades[toolSlot] = 0;
							synthesisItems[toolSlot] = 0;
							synthesisBonusTypes[toolSlot] = 0;
							return;
						}
					case 32:
						{
							byte variant;
							// Mirror of tool 30 in the 25..39 family (12 plus 15 gives 27); at
							// tier 3 the result is always 39.
							if (((variant = synthesisBonusTypes[1 - toolSlot]) != 27 && variant != 31 && variant != 33
									&& variant != 34 && variant != 36 && variant != 37 && variant != 38
									&& variant != 39 ? 0 : 1) != 0) {
								pendingState = gameState;
								showMessage(29);
								return;
							}
							int roll;
							if ((roll = nextRandom(10)) % 3 != 0 && (primaryTrait ? roll != 7 : roll != 11)) {
								pendingState = gameState;
								showMessage(9);
							} else {
								if (variantTier == 0) {
									synthesisBonusTypes[1 - toolSlot] = 27;
								} else if (variantTier == 1) {
									if (synthesisBonusTypes[1 - toolSlot] == 25) {
										synthesisBonusTypes[1 - toolSlot] = 31;
									} else if (synthesisBonusTypes[1 - toolSlot] == 26) {
										synthesisBonusTypes[1 - toolSlot] = 33;
									} else if (synthesisBonusTypes[1 - toolSlot] == 28) {
										synthesisBonusTypes[1 - toolSlot] = 34;
									}
								} else if (variantTier == 2) {
									if (synthesisBonusTypes[1 - toolSlot] == 29) {
										synthesisBonusTypes[1 - toolSlot] = 36;
									} else if (synthesisBonusTypes[1 - toolSlot] == 30) {
										synthesisBonusTypes[1 - toolSlot] = 38;
									} else if (synthesisBonusTypes[1 - toolSlot] == 32) {
										synthesisBonusTypes[1 - toolSlot] = 37;
									}
								} else if (variantTier == 3) {
									synthesisBonusTypes[1 - toolSlot] = 39;
								}
								pendingState = gameState;
								showMessage(10);
							}
							synthesisUpgrades[toolSlot] = 0;
							synthesisItems[toolSlot] = 0;
							synthesisBonusTypes[toolSlot] = 0;
							return;
						}
					case 33:
						{
							byte variant;
							if (((variant = synthesisBonusTypes[1 - toolSlot]) != 28 && variant != 30 && variant != 32
									&& variant != 34 && variant != 35 && variant != 37 && variant != 38
									&& variant != 39 ? 0 : 1) != 0) {
								pendingState = gameState;
								showMessage(29);
								return;
							}
							int roll;
							if ((roll = nextRandom(10)) % 3 != 0 && (primaryTrait ? roll != 7 : roll != 11)) {
								pendingState = gameState;
								showMessage(9);
							} else {
								if (variantTier == 0) {
									synthesisBonusTypes[1 - toolSlot] = 28;
								} else if (variantTier == 1) {
									if (synthesisBonusTypes[1 - toolSlot] == 25) {
										synthesisBonusTypes[1 - toolSlot] = 30;
									} else if (synthesisBonusTypes[1 - toolSlot] == 26) {
										synthesisBonusTypes[1 - toolSlot] = 32;
									} else if (synthesisBonusTypes[1 - toolSlot] == 27) {
										synthesisBonusTypes[1 - toolSlot] = 34;
									}
								} else if (variantTier == 2) {
									if (synthesisBonusTypes[1 - toolSlot] == 29) {
										synthesisBonusTypes[1 - toolSlot] = 35;
									} else if (synthesisBonusTypes[1 - toolSlot] == 31) {
										synthesisBonusTypes[1 - toolSlot] = 38;
									} else if (synthesisBonusTypes[1 - toolSlot] == 33) {
										synthesisBonusTypes[1 - toolSlot] = 37;
									}
								} else if (variantTier == 3) {
									synthesisBonusTypes[1 - toolSlot] = 39;
								}
								pendingState = gameState;
								showMessage(10);
							}
							synthesisUpgrades[toolSlot] = 0;
							synthesisItems[toolSlot] = 0;
							synthesisBonusTypes[toolSlot] = 0;
							break;
						}
					default:
						break;
				}
				return;
			}
			pendingState = gameState;
			showMessage(8);
			return;
		}
		// move the selected inventory entry into every empty slot
		int moved = 0;
		// After the first empty slot is filled, the inventory entry is zero, so any later empty
		// slot is written with zeros.
		for (int slot = 0; slot < synthesisItems.length; slot++) {
			if (synthesisItems[slot] == 0) {
				moved = 1;
				synthesisItems[slot] = inventory[bagCursor];
				synthesisBonusTypes[slot] = bagBonusTypes[bagCursor];
				synthesisUpgrades[slot] = bagUpgrades[bagCursor];
				inventory[bagCursor] = 0;
				bagBonusTypes[bagCursor] = 0;
				bagUpgrades[bagCursor] = 0;
				loadInventory(bagScroll);
			}
		}
		// Set on both outcomes; message 7 is shown only when no slot was empty.
		pendingState = gameState;
		if (moved == 0) {
			showMessage(7);
		}
	}

	/**
	 * True for 10, 14, 15, 16, 20, 21, 23 and 24 and for the same values plus 15 in the second
	 * family (25, 29, 30, 31, 35, 36, 38, 39); false for every other value, including 0.
	 */
	private static boolean hasPrimaryTrait(byte variant) {
		if (variant != 10 && variant != 14 && variant != 15 && variant != 16 && variant != 20 && variant != 21
				&& variant != 23 && variant != 24 && variant != 25 && variant != 29 && variant != 30
				&& variant != 31 && variant != 35 && variant != 36 && variant != 38 && variant != 39) {
			return false;
		}
		return true;
	}

    /**
     * Builds the popup text for ids[slot]. ids is reused afterwards for the bonus-type and
     * upgrade arrays of the current screen, so the item id is read into itemId first.
     */
    private void buildItemInfo(byte[] ids, int slot) {
        byte itemId;
        // An id of 0 or below is an empty slot and produces empty text.
        if ((itemId = ids[slot]) <= 0) {
            infoLines = splitText("", 100, textFont, '\n');
            return;
        }
        // pick the bonus-type array that belongs to the current screen
        if (gameState != 17 && gameState != 81) {
            if (gameState == 69) {
                ids = storageBonusTypes;
            } else if (gameState == 57 || gameState == 67 || gameState == 19) {
                ids = bagBonusTypes;
            }
        } else if (cursorSection < 2) {
            ids = equippedBonusTypes;
            if (gameState == 81) {
                ids = synthesisBonusTypes;
            }
        } else {
            ids = bagBonusTypes;
        }
        // number of extra bonuses carried by the bonus type
        bonusTier = 0;
        // Bonus types 10-24 and 25-39 form two parallel bands of 1, 2, 3 and 4 extra bonuses (for
        // example 10-13 give one, 24 gives four). Types below 10 add none.
        if (ids[slot] > 9 && ids[slot] < 14 || ids[slot] > 24 && ids[slot] < 29) {
            bonusTier = 1;
        } else if (ids[slot] > 13 && ids[slot] < 20 || ids[slot] > 28 && ids[slot] < 35) {
            bonusTier = 2;
        } else if (ids[slot] > 19 && ids[slot] < 24 || ids[slot] > 34 && ids[slot] < 39) {
            bonusTier = 3;
        } else if (ids[slot] == 24 || ids[slot] == 39) {
            bonusTier = 4;
        }
        String bonus1 = null;
        String bonus2 = null;
        String bonus3 = null;
        String bonus4 = null;
        switch (bonusTier) {
            case 1:
                switch (ids[slot]) {
                    case 10:
                    case 25:
                        bonus1 = bonusNames[1];
                        break;
                    case 11:
                    case 26:
                        bonus1 = bonusNames[2];
                        break;
                    case 12:
                        bonus1 = bonusNames[3];
                        break;
                    case 13:
                        bonus1 = bonusNames[4];
                        break;
                    case 27:
                        bonus1 = bonusNames[5];
                        break;
                    case 28:
                        bonus1 = bonusNames[6];
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (ids[slot]) {
                    case 14:
                    case 29:
                        bonus1 = bonusNames[1];
                        bonus2 = bonusNames[2];
                        break;
                    case 15:
                        bonus1 = bonusNames[1];
                        bonus2 = bonusNames[4];
                        break;
                    case 16:
                        bonus1 = bonusNames[1];
                        bonus2 = bonusNames[3];
                        break;
                    case 17:
                        bonus1 = bonusNames[2];
                        bonus2 = bonusNames[4];
                        break;
                    case 18:
                        bonus1 = bonusNames[2];
                        bonus2 = bonusNames[3];
                        break;
                    case 19:
                        bonus1 = bonusNames[3];
                        bonus2 = bonusNames[4];
                        break;
                    case 30:
                        bonus1 = bonusNames[1];
                        bonus2 = bonusNames[6];
                        break;
                    case 31:
                        bonus1 = bonusNames[1];
                        bonus2 = bonusNames[5];
                        break;
                    case 32:
                        bonus1 = bonusNames[2];
                        bonus2 = bonusNames[6];
                        break;
                    case 33:
                        bonus1 = bonusNames[2];
                        bonus2 = bonusNames[5];
                        break;
                    case 34:
                        bonus1 = bonusNames[5];
                        bonus2 = bonusNames[6];
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (ids[slot]) {
                    case 20:
                        bonus1 = bonusNames[1];
                        bonus2 = bonusNames[2];
                        bonus3 = bonusNames[4];
                        break;
                    case 21:
                        bonus1 = bonusNames[1];
                        bonus2 = bonusNames[2];
                        bonus3 = bonusNames[3];
                        break;
                    case 22:
                        bonus1 = bonusNames[2];
                        bonus2 = bonusNames[3];
                        bonus3 = bonusNames[4];
                        break;
                    case 23:
                        bonus1 = bonusNames[1];
                        bonus2 = bonusNames[3];
                        bonus3 = bonusNames[4];
                        break;
                    case 35:
                        bonus1 = bonusNames[1];
                        bonus2 = bonusNames[2];
                        bonus3 = bonusNames[6];
                        break;
                    case 36:
                        bonus1 = bonusNames[1];
                        bonus2 = bonusNames[2];
                        bonus3 = bonusNames[5];
                        break;
                    case 37:
                        bonus1 = bonusNames[2];
                        bonus2 = bonusNames[5];
                        bonus3 = bonusNames[6];
                        break;
                    case 38:
                        bonus1 = bonusNames[1];
                        bonus2 = bonusNames[5];
                        bonus3 = bonusNames[6];
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (ids[slot]) {
                    case 24:
                        bonus1 = bonusNames[1];
                        bonus2 = bonusNames[2];
                        bonus3 = bonusNames[3];
                        bonus4 = bonusNames[4];
                        break;
                    case 39:
                        bonus1 = bonusNames[1];
                        bonus2 = bonusNames[2];
                        bonus3 = bonusNames[5];
                        bonus4 = bonusNames[6];
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // pick the upgrade-level array that belongs to the current screen
        if (gameState != 17 && gameState != 81) {
            if (gameState == 69) {
                ids = storageUpgrades;
            } else if (gameState == 57 || gameState == 67 || gameState == 19) {
                ids = bagUpgrades;
            }
        } else if (cursorSection < 2) {
            ids = equippedUpgrades;
            if (gameState == 81) {
                ids = synthesisUpgrades;
            }
        } else {
            ids = bagUpgrades;
        }
        byte dataIndex;
        // Data entries 0..24 are gear with stats and a level line. Later entries take their text
        // from gemDescriptions at dataIndex - 25 and use column 2 as a slotRestrictions slot
        // rather than a level.
        if ((dataIndex = (byte) (itemId - 1)) < 25) {
            // The level line shows upgrade+1, so an unupgraded item reads as level 1. The sell
            // value (column 6 times 50) is appended only on screen 67, or on screen 19 while
            // variables[2].value is below 5.
            infoLines = splitText(new StringBuffer().append(itemNames[dataIndex]).append("(").append(classRestrictions[itemTable[dataIndex][1]]).append(")").append("\n")
                    .append(statLabels[2]).append("   ").append(ids[slot] + 1).append("\n").append(statLabels[itemTable[dataIndex][0]]).append("   ")
                    .append(itemTable[dataIndex][3])
                    .append(ids[slot] > 0
                    ? new StringBuffer().append("+").append(ids[slot] < 6 ? ids[slot] << 1 : ids[slot] * (2 + ids[slot] - 5))
                    .toString() : "").append("\n")
                    .append(bonus1 == null ? "" : new StringBuffer().append(bonus1).append("\n").toString())
                    .append(bonus2 == null ? "" : new StringBuffer().append(bonus2).append("\n").toString())
                    .append(bonus3 == null ? "" : new StringBuffer().append(bonus3).append("\n").toString())
                    .append(bonus4 == null ? "" : new StringBuffer().append(bonus4).append("\n").toString()).append(statLabels[3])
                    .append("   ").append(itemTable[dataIndex][2]).append("\n")
                    .append(gameState != 67 && (gameState != 19 || variables[2].value >= 5) ? ""
                    : new StringBuffer().append(statLabels[4]).append("   ").append(itemTable[dataIndex][6] * 50).toString()).toString(),
                    110, textFont, '\n');
            return;
        }
        infoLines = splitText(new StringBuffer().append(itemNames[dataIndex]).append("(").append(slotRestrictions[itemTable[dataIndex][2]]).append(")").append("\n")
                .append(gemDescriptions[dataIndex - 25]).toString(), 110, textFont, '\n');
    }

    /**
     * inventory, bagBonusTypes and bagUpgrades are parallel arrays and must always be shifted
     * together, or bonuses and upgrades end up on the wrong item.
     */
    private void compactBag() {
        // From the end down, so that a run of empty slots closes, and each shift empties the last.
        for (int i = inventory.length - 1; i >= 0; i--) {
            if (inventory[i] <= 0) {
                for (int k = i; k < inventory.length - 1; k++) {
                    inventory[k] = inventory[k + 1];
                    bagBonusTypes[k] = bagBonusTypes[k + 1];
                    bagUpgrades[k] = bagUpgrades[k + 1];
                }
                inventory[inventory.length - 1] = 0;
                bagBonusTypes[inventory.length - 1] = 0;
                bagUpgrades[inventory.length - 1] = 0;
            }
        }
        loadInventory(bagScroll);
    }

    /**
     * Moves the equipped item into the first bag slot whose id is 0. With no free slot it returns
     * false and leaves both the equipment and hero stats unchanged.
     */
    private boolean unequip(int slot) {
        int moved = 0;
        int i = 0;
        while (i < inventory.length) {
            if (inventory[i] != 0) {
                i++;
                continue;
            }
            inventory[i] = equippedItems[slot];
            bagBonusTypes[i] = equippedBonusTypes[slot];
            bagUpgrades[i] = equippedUpgrades[slot];
            moved = 1;
            break;
        }
        if (moved != 0) {
            // Base stats and the upgrade bonus are taken off before the slot is cleared, because
            // both are computed from the slot's current contents.
            applyItemStats(equippedItems[slot] - 1, -1);
            if (equippedUpgrades[slot] > 0) {
                if (slot == 0) {
                    // Upgrade bonus is u*2 below level 6 and u*(u-3) from 6 up, so 5 gives 10, 6
                    // gives 18 and 7 gives 28. The same formula is used in buildItemInfo, unequip
                    // and equip, and any change must be made in all of them or equip/unequip will
                    // drift the stat.
                    player.attack -= equippedUpgrades[slot] < 6 ? equippedUpgrades[slot] << 1 : equippedUpgrades[slot] * (2 + equippedUpgrades[slot] - 5);
                } else {
                    player.defense -= equippedUpgrades[slot] < 6 ? equippedUpgrades[slot] << 1 : equippedUpgrades[slot] * (2 + equippedUpgrades[slot] - 5);
                }
            }
            equippedItems[slot] = 0;
            equippedBonusTypes[slot] = 0;
            equippedUpgrades[slot] = 0;
            loadInventory(bagScroll);
            return true;
        }
        return false;
    }

    /**
     * The slot comes from data column 0 and the required level from column 2. The item is named by
     * visibleBagItems[row], but its bonus and upgrade are taken from bagCursor, so both must point
     * at the same bag entry. Returns false if the hero's level is too low.
     */
    private boolean equip(int row) {
        byte slot = itemTable[visibleBagItems[row] - 1][0];
        if (player.level >= itemTable[visibleBagItems[row] - 1][2]) {
            if (equippedItems[slot] == 0) {
                equippedItems[slot] = visibleBagItems[row];
                equippedBonusTypes[slot] = bagBonusTypes[bagCursor];
                equippedUpgrades[slot] = bagUpgrades[bagCursor];
                inventory[bagCursor] = 0;
                bagBonusTypes[bagCursor] = 0;
                bagUpgrades[bagCursor] = 0;
                applyItemStats(equippedItems[slot] - 1, 1);
                if (equippedUpgrades[slot] > 0) {
                    if (slot == 0) {
                        player.attack += equippedUpgrades[slot] < 6 ? equippedUpgrades[slot] << 1 : equippedUpgrades[slot] * (2 + equippedUpgrades[slot] - 5);
                    } else {
                        player.defense += equippedUpgrades[slot] < 6 ? equippedUpgrades[slot] << 1 : equippedUpgrades[slot] * (2 + equippedUpgrades[slot] - 5);
                    }
                }
            } else {
                // swap the equipped item with the one in the bag
                byte oldId = equippedItems[slot];
                byte oldBonusType = equippedBonusTypes[slot];
                byte oldUpgrade;
                // Order matters here. The old upgrade bonus is removed before equippedUpgrades is
                // overwritten, and applyItemStats(-1) runs while equippedItems still holds the old
                // id, so the outgoing item's own stats are the ones taken off.
                if ((oldUpgrade = equippedUpgrades[slot]) > 0) {
                    if (slot == 0) {
                        player.attack -= equippedUpgrades[slot] < 6 ? equippedUpgrades[slot] << 1 : equippedUpgrades[slot] * (2 + equippedUpgrades[slot] - 5);
                    } else {
                        player.defense -= equippedUpgrades[slot] < 6 ? equippedUpgrades[slot] << 1 : equippedUpgrades[slot] * (2 + equippedUpgrades[slot] - 5);
                    }
                }
                equippedBonusTypes[slot] = bagBonusTypes[bagCursor];
                equippedUpgrades[slot] = bagUpgrades[bagCursor];
                applyItemStats(equippedItems[slot] - 1, -1);
                equippedItems[slot] = visibleBagItems[row];
                inventory[bagCursor] = oldId;
                bagBonusTypes[bagCursor] = oldBonusType;
                bagUpgrades[bagCursor] = oldUpgrade;
                applyItemStats(equippedItems[slot] - 1, 1);
                if (equippedUpgrades[slot] > 0) {
                    if (slot == 0) {
                        player.attack += equippedUpgrades[slot] < 6 ? equippedUpgrades[slot] << 1 : equippedUpgrades[slot] * (2 + equippedUpgrades[slot] - 5);
                    } else {
                        player.defense += equippedUpgrades[slot] < 6 ? equippedUpgrades[slot] << 1 : equippedUpgrades[slot] * (2 + equippedUpgrades[slot] - 5);
                    }
                }
            }
            loadInventory(bagScroll);
            return true;
        }
        return false;
    }

    /**
     * sign is +1 to apply and -1 to remove. Type 0 changes attack by column 3, type 1 changes
     * defense by column 4, and any other type changes nothing.
     */
    private static void applyItemStats(int dataIndex, int sign) {
        switch (itemTable[dataIndex][0]) {
            case 0:
                player.attack += sign * itemTable[dataIndex][3];
                return;
            case 1:
                player.defense += sign * itemTable[dataIndex][4];
                break;
            default:
                break;
        }
    }

    /**
     * Restarts a sequence from frame 0 with a zero tick count and clears finished.
     */
    private static void startAnimation(AnimCursor cursor, int sequence) {
        cursor.sequence = sequence;
        cursor.tick = 0;
        cursor.frame = 0;
        cursor.finished = false;
    }

    private static void stepAnimation(AnimCursor cursor) {
        // Timings hold two values per frame, with the duration at index frame*2+1. A frame is
        // shown for duration+1 ticks because tick is compared before it is incremented.
        if (cursor.tick < cursor.timings[cursor.sequence][(cursor.frame << 1) + 1]) {
            cursor.tick++;
            return;
        }
        cursor.tick = 0;
        cursor.frame++;
        // After the last frame the cursor wraps to frame 0 and sets finished. It keeps cycling, so
        // callers must check finished themselves.
        if (cursor.frame >= cursor.frameCounts[cursor.sequence]) {
            cursor.frame = 0;
            cursor.finished = true;
        }
    }

    private void heal(int amount) {
        // Heals amount*potionLevel, capped at maxHp. There is no lower bound, so a negative product
        // lowers hp.
        player.hp += amount * potionLevel;
        if (player.hp > player.maxHp) {
            player.hp = player.maxHp;
        }
    }

    private static int expForLevel(int level) {
        if (level == 0) {
            return 0;
        }
        // Cumulative exp for a level is 30*(L^3 + 5L) - 80, so L=1 needs 100 and L=2 needs 460.
        // Level 0 is special-cased to 0 rather than -80.
        return 30 * (level * level * level + level * 5) - 80;
    }

    /**
     * Raises at most one level per call, even when exp already covers several. Callers repeat it
     * while it returns true. Each level refills hp and mp and grants 5 points.
     */
    private static boolean tryLevelUp() {
        player.nextExp = expForLevel(player.level);
        if (player.exp < player.nextExp) {
            return false;
        }
        player.level++;
        player.mp = player.maxMp;
        player.hp = player.maxHp;
        player.points += 5;
        return true;
    }

    /**
     * Draws the screen of the current gameState. Each call is one frame: it counts animTicks and
     * sets framePainted, the handshake that run() waits for after each repaint.
     */
    protected void paint(Graphics g) {
        animTicks++;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(textFont);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        switch (gameState) {
            case 1:
                if (startupImage != null) {
                    g.drawImage(startupImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                g.drawRect(40, screenHeight - 40, screenWidth - 80, 6);
                g.fillRect(40, screenHeight - 40, Math.min(animTicks, 160) * (screenWidth - 80) / 160, 6);
                break;
            case 101:
                if (startupImage != null) {
                    drawAnimatedImage(g, startupImage);
                }
                break;
            case 102:
            case 103:
                g.drawImage(volume > 0 ? musicOnIcon : musicOffIcon, screenWidth >> 1, 80, Graphics.HCENTER | Graphics.TOP);
                drawLines(g, screenWidth, screenHeight, new String[] {"声音：" + (volume > 0 ? "开 " + volume : "关"), "左右键调节音量"});
                drawSoftKeys(g, "确定", null);
                g.drawImage(confirmIcon, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                break;
            case 2:
                if (drawSpinIntro(g, 0)) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(optionImages[cursor], screenWidth >> 1, screenHeight - 60, Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(arrowImage, 30, screenHeight - 60, 0);
                    String label = optionTexts[cursor];
                    g.setColor(0xFFFF00);
                    g.drawString("<  " + label.substring(0, label.length() - 1) + "  >", screenWidth >> 1, screenHeight - 40, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case -3:
            case -2:
                g.drawImage(storyImages[0], screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
                if (revealedChars < storyLength) {
                    revealedChars++;
                }
                drawWrappedText(g, chapterText, revealedChars);
                drawSoftKeys(g, null, "继续");
                break;
            case 3:
            case 44:
                g.drawImage(dialogBackground, 0, 0, 0);
                textTop += keyUp ? 2 : keyDown ? -2 : 0;
                drawScrollingText(g, menuItems, 0xFFFFFF, 0, screenWidth, screenHeight - lineHeight - 4);
                g.setClip(0, 0, screenWidth, screenHeight);
                drawSoftKeys(g, null, "返回");
                break;
            case 107:
            case 108:
            case -124:
            case 110:
                // The menus load the dialog background for 107, 108 and -124; an interrupt can
                // come after clearLevel has dropped it.
                if (dialogBackground != null) {
                    g.drawImage(dialogBackground, 0, 0, 0);
                }
                drawLines(g, screenWidth, screenHeight, new String[] {gameState == 110 ? "游戏暂停"
                        : gameState == 107 ? "返回主菜单？" : gameState == 108 ? "退出游戏？" : "访问更多游戏？"});
                drawSoftKeys(g, gameState == 110 ? null : "确定", gameState == 110 ? "继续" : "返回");
                break;
            case 9:
            case -10:
            case 42:
                if (loadScreenImages != null && loadScreenImages[0] != null) {
                    g.drawImage(loadScreenImages[0], screenWidth >> 1, 60, Graphics.HCENTER | Graphics.TOP);
                }
                drawLines(g, screenWidth, screenHeight, splitText(tips[(gameTicks >> 6) % tips.length], screenWidth - 20, textFont, '\n'));
                break;
            case 6:
                drawScene(g);
                break;
            case 13:
                drawScene(g);
                drawFade(g, 0);
                break;
            case 8:
                drawScene(g);
                drawTextBox(g, 4, screenHeight - 3 * lineHeight - 16, screenWidth - 8, 2 * lineHeight + 12);
                g.setColor(0xFFFFFF);
                for (int i = 0; i < 2 && textScroll + i < menuItems.length; i++) {
                    g.drawString(menuItems[textScroll + i], 10, screenHeight - 3 * lineHeight - 10 + i * lineHeight, 0);
                }
                drawSoftKeys(g, "继续", null);
                break;
            case -1:
            case 82:
            case 83:
            case 84:
            case 86:
            case 87:
            case 89: {
                drawScene(g);
                int top = screenHeight - 150 - lineHeight;
                drawTextBox(g, 0, top, screenWidth, 146);
                g.drawImage(headerImage, 8, top - 20, 0);
                g.setColor(0xFFFF00);
                // h1..h7 head the dialogs of the villagers of kinds 1..7: the master, the potion
                // seller, the merchant, the skill master, the smith, the warehouse keeper and the
                // spirit stone.
                int kind = gameState == 86 ? 2 : gameState == 82 ? 3 : gameState == 83 ? 4
                        : gameState == 87 ? 5 : gameState == 84 ? 6 : gameState == 89 ? 7 : 1;
                g.drawString(spriteNames[kind], 10, top + 4, 0);
                if (infoLines == null) {
                    break;
                }
                int end = infoTextTop + infoLines.length * lineHeight;
                infoTextTop += keyUp && infoTextTop < 40 ? 2 : keyDown && end > 130 ? -2 : 0;
                g.setClip(0, top + 6 + lineHeight, screenWidth, 136 - lineHeight);
                g.setColor(0xFFFFFF);
                for (int i = 0; i < infoLines.length; i++) {
                    g.drawString(infoLines[i], 5, top + infoTextTop - 34 + lineHeight + i * lineHeight, 0);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                drawSoftKeys(g, null, "关闭");
                break;
            }
            case 11:
                drawList(g, null, menuItems, cursor);
                break;
            case 15:
                g.drawImage(statusMenuImage, 0, 0, 0);
                drawList(g, "等级" + player.level + "  金钱" + player.gold, new String[] {"人物属性", "装备", "物品", "任务"}, cursor);
                break;
            case 16: {
                String[] stats = {"力 " + player.strength, "敏 " + player.vitality, "体 " + player.stamina,
                        "智 " + player.intellect, "精 " + player.spirit};
                drawTextBox(g, 10, 40, screenWidth - 20, 200);
                g.setColor(0xFFFFFF);
                g.drawString("剩余点数 " + player.points, 20, 50, 0);
                for (int i = 0; i < stats.length; i++) {
                    int x = i < 3 ? 30 : 130;
                    int y = 80 + (i % 3) * 2 * lineHeight;
                    g.setColor(i == cursor ? 0xFFFF00 : 0xFFFFFF);
                    g.drawString((i == cursor ? "> " : "") + stats[i], x, y, 0);
                    if (plusImage != null && player.points > 0) {
                        g.drawImage(plusImage, x + 60, y, 0);
                    }
                }
                g.setColor(0xFFFFFF);
                g.drawString(statLabels[0] + " " + player.attack + "  " + statLabels[1] + " " + player.defense, 20, 190, 0);
                g.drawString("HP " + player.maxHp + "  MP " + player.maxMp, 20, 190 + lineHeight, 0);
                drawSoftKeys(g, "加点", "返回");
                break;
            }
            case 17:
            case 81:
            case 19:
            case 57:
            case 67:
            case 69: {
                int top = 10;
                if (gameState == 17 || gameState == 81) {
                    byte[] slots = gameState == 17 ? equippedItems : synthesisItems;
                    String[] names = gameState == 17 ? new String[] {"武器", "防具"} : new String[] {"物品", "宝石"};
                    for (int i = 0; i < 2; i++) {
                        g.setColor(cursorSection == i ? 0xFFFF00 : 0xFFFFFF);
                        g.drawString(names[i] + ":" + (slots[i] > 0 ? itemNames[slots[i] - 1] : "-"), 10 + i * 115, top, 0);
                    }
                    top += 2 * lineHeight;
                } else {
                    g.setColor(0xFFFFFF);
                    g.drawString((gameState == 19 ? "物品" : gameState == 57 ? "仓库存储" : gameState == 67 ? "出售物品" : "仓库支取")
                            + "  金钱" + player.gold, 10, top, 0);
                    top += 2 * lineHeight;
                }
                for (int i = 0; i < visibleBagItems.length; i++) {
                    boolean selected = (gameState != 17 && gameState != 81 || cursorSection >= 2) && bagCursor - bagScroll == i;
                    g.setColor(selected ? 0xFFFF00 : 0xFFFFFF);
                    g.drawString((selected ? "> " : "  ") + (bagScroll + i + 1) + ". "
                            + (visibleBagItems[i] > 0 ? itemNames[visibleBagItems[i] - 1] : "-"), 10, top + i * lineHeight, 0);
                }
                if (infoLines != null) {
                    drawTextBox(g, 10, top + 5 * lineHeight, screenWidth - 20, (infoLines.length + 1) * lineHeight);
                    drawTextLines(g, 16, top + 5 * lineHeight + 4);
                }
                drawSoftKeys(g, gameState == 67 ? "出售" : gameState == 57 ? "存储" : gameState == 69 ? "支取" : "确定", "返回");
                break;
            }
            case 21:
                drawList(g, "任务", new String[] {progress.title}, cursor);
                break;
            case 10:
                questTextTop -= keyDown && questTextTop + menuItems.length * lineHeight > screenHeight - 30 ? 2 : 0;
                g.setColor(0xFFFFFF);
                for (int i = 0; i < menuItems.length; i++) {
                    g.drawString(menuItems[i], 5, questTextTop + i * lineHeight, 0);
                }
                drawSoftKeys(g, null, "返回");
                break;
            case 22:
            case 24:
            case 25: {
                String[] lines = new String[gameState == 22 ? 4 : 3];
                for (int i = 0; i < 3; i++) {
                    byte id = gameState == 22 ? weaponShopItems[isMale ? 0 : 1][shopPage * 3 + i] : gameState == 24 ? armorShopItems[i] : gemShopItems[i];
                    lines[i] = itemNames[id - 1] + "  " + itemTable[id - 1][6] * 100 + "金";
                }
                if (gameState == 22) {
                    lines[3] = "翻页";
                }
                drawList(g, "金钱" + player.gold, lines, cursorSection);
                drawSoftKeys(g, "购买", "返回");
                break;
            }
            case 23:
            case 53:
            case 54:
            case 55:
            case 56:
            case 58:
            case 61:
            case 47:
            case 60:
                drawList(g, null, menuItems, cursor);
                drawSoftKeys(g, "确定", "返回");
                break;
            case 39:
            case 46: {
                String[] lines = new String[skillIcons.length];
                for (int i = 0; i < lines.length; i++) {
                    lines[i] = skillNames[i] + (gameState == 46 ? "  键" + hotkeyDigits[skillHotkeys[i]]
                            : player.rank > i ? "  已学" : "  " + i * 1000 + "金 等级" + i * 4);
                }
                drawList(g, gameState == 46 ? "热键设置" : "技能学习", lines, cursor);
                drawSoftKeys(g, gameState == 46 ? "设置" : "学习", "返回");
                break;
            }
            case 40: {
                String[] keys = new String[hotkeyDigits.length];
                for (int i = 0; i < keys.length; i++) {
                    keys[i] = "键" + hotkeyDigits[i];
                }
                drawList(g, skillNames[cursor], keys, cursorSection);
                drawSoftKeys(g, "确定", "返回");
                break;
            }
            case 97: {
                String[] places = {"灵洞", "东郊", "南郊", "西郊"};
                for (int i = 0; i < places.length; i++) {
                    places[i] += "  " + (i + 1) * 500 + "金";
                }
                if (travelMapImage != null) {
                    g.drawImage(travelMapImage, screenWidth >> 1, 30, Graphics.HCENTER | Graphics.TOP);
                }
                drawList(g, "金钱" + player.gold, places, cursor);
                drawSoftKeys(g, "确定", "返回");
                break;
            }
            case 65:
            case 66:
                g.drawImage(potionImage, screenWidth >> 1, 60, Graphics.HCENTER | Graphics.TOP);
                drawLines(g, screenWidth, screenHeight, new String[] {"魔法药水  现有" + (gameState == 65 ? ownedCounts : potionCounts)[isMale ? 0 : 1],
                        "< 购买 " + purchaseCount + " 瓶 >", "价格 " + purchaseCount * potionPrice + "  金钱 " + player.gold});
                drawSoftKeys(g, "购买", "返回");
                break;
            case 74:
            case 92: {
                String[] lines = menuItems;
                if (gameState == 74) {
                    lines = new String[] {menuItems[0], "需要" + ((player.strength + player.intellect + player.spirit + player.stamina + player.vitality) * 400 + 4000) + "金"};
                }
                drawLines(g, screenWidth, screenHeight, lines);
                drawSoftKeys(g, "确定", "返回");
                break;
            }
            case 93:
            case 94:
            case 95:
            case 96:
                drawMessage(g, gameState == 93 ? "升级成功" : gameState == 94 ? "金钱不足" : gameState == 95 ? "等级不够" : "保存成功");
                break;
            case 4: case 7: case 12: case 14: case 18: case 26: case 27: case 28: case 29: case 30:
            case 31: case 32: case 33: case 34: case 35: case 36: case 37: case 41: case 45: case 68:
            case 70: case 71: case 72: case 73: case 75: case 76: case 78: case 79: case 80: case 98:
            case 99:
                drawMessage(g, messageBoxText);
                break;
            default:
                break;
        }
        framePainted = 1;
    }

    /** The map, its exits, the sprites and effects, the HUD, the minimap and the message. */
    private void drawScene(Graphics g) {
        redrawMap();
        drawMap(g);
        drawExitMarkers(g);
        if (fireFrames != null) {
            g.drawImage(fireFrames[(gameTicks >> 2) & 1], cameraX, cameraY, 0);
            g.drawImage(fireFrames[(gameTicks >> 2) & 1], cameraX + mapCols * tileWidth, cameraY, Graphics.RIGHT | Graphics.TOP);
        }
        for (int i = 0; i < actorCount; i++) {
            Sprite s = actors[i];
            if (s.alive && isVisible(s)) {
                s.paint(g);
                if (s.kind > 0 && s.kind < 20) {
                    // A villager's name, and over it "?" while it has something to say about the
                    // quest, "!" once the quest is done.
                    g.setColor(0xFFFFFF);
                    g.drawString(spriteNames[s.kind], s.screenX() + s.width / 2, s.drawY, Graphics.HCENTER | Graphics.BOTTOM);
                    if (s.kind < progress.messagePending.length && progress.messagePending[s.kind]) {
                        g.drawImage(progress.completed ? exclamationMarkImage : questionMarkImage, s.screenX() + s.width / 2, s.drawY - lineHeight, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                }
            }
        }
        for (int j = 0; j < effectCount; j++) {
            if (effects[j] != null) {
                effects[j].paint(g);
            }
        }
        if (targetIndex > 0 && actors[targetIndex] != null) {
            // The skull marks the locked target.
            stepAnimation(targetMarkerAnim);
            targetMarkerAnim.paint(g, targetMarkerImage, actors[targetIndex].screenX(), actors[targetIndex].drawY - targetMarkerImage.getHeight());
        }
        if (spellPhase == 1) {
            // The spell's casting frame is on screen; the next tick launches the spell.
            g.setColor(0xFFFFFF);
            g.drawArc(player.screenX() - 4, player.drawY - 4, player.width + 8, player.height + 8, 0, 360);
            spellPhase = 2;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        drawHud(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        drawMinimap(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.drawString("HP " + player.hp + "/" + player.maxHp, 88, 4 + statusPanelOffsetY, 0);
        g.drawString("MP " + player.mp + "/" + player.maxMp, 88, 4 + lineHeight + statusPanelOffsetY, 0);
        g.drawString("Lv " + player.level, 88, 4 + 2 * lineHeight + statusPanelOffsetY, 0);
        if (noticeText.length() > 0) {
            // A message rises from the bottom edge and stays for about two seconds.
            if (noticeY > screenHeight - 90) {
                noticeY -= 6;
            }
            drawTextBox(g, 20, noticeY, screenWidth - 40, lineHeight + 8);
            g.setColor(0xFFFFFF);
            g.drawString(noticeText, screenWidth >> 1, noticeY + 4, Graphics.HCENTER | Graphics.TOP);
            if (++noticeTicks > 50) {
                noticeText = "";
            }
        }
    }

    /** A boxed list under an optional title, its selected line marked and drawn in yellow. */
    private void drawList(Graphics g, String title, String[] items, int selected) {
        int h = (items.length + 1) * lineHeight + 12;
        int y = (screenHeight - h) >> 1;
        drawTextBox(g, 20, y, screenWidth - 40, h);
        if (title != null) {
            g.setColor(0xFFFFFF);
            g.drawString(title, screenWidth >> 1, y + 4, Graphics.HCENTER | Graphics.TOP);
        }
        for (int i = 0; i < items.length; i++) {
            g.setColor(i == selected ? 0xFFFF00 : 0xFFFFFF);
            g.drawString((i == selected ? "> " : "  ") + items[i], 28, y + 6 + (i + 1) * lineHeight, 0);
        }
    }

    /** A message in a box of messageWidth by messageHeight at the middle of the screen. */
    private void drawMessage(Graphics g, String text) {
        int w = Math.max(messageWidth, textFont.stringWidth(text) + 10);
        int h = Math.max(messageHeight, lineHeight + 8);
        drawTextBox(g, (screenWidth - w) >> 1, (screenHeight - h) >> 1, w, h);
        g.setColor(0xFFFFFF);
        g.drawString(text, screenWidth >> 1, (screenHeight - lineHeight) >> 1, Graphics.HCENTER | Graphics.TOP);
    }

    /** The labels of the left and right soft keys, where they do something. */
    private void drawSoftKeys(Graphics g, String left, String right) {
        g.setColor(0xFFFFFF);
        if (left != null) {
            g.drawString(left, 2, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (right != null) {
            g.drawString(right, screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * A monster's attack (actions 6 to 8) or flinch (9 to 11) has played through: it stands again
     * facing its direction, and its AI takes over on the next step.
     */
    private void handleEnemyAction(Sprite sprite) {
        idleFace(sprite);
    }

    /** After knockBack turned the monster toward the blow, it is pushed up to 8 pixels away. */
    private void handleKnockback(Sprite sprite) {
        int dir = sprite.direction;
        sprite.setDirection(dir == 1 ? 2 : dir == 2 ? 1 : dir == 3 ? 4 : 3);
        for (int i = 0; i < 4 && canMove(sprite); i++) {
            stepSprite(sprite);
        }
        sprite.setDirection(dir);
        handleEnemyAction(sprite);
    }

    /** A note counts once: after the hit its digit no longer matches any key. */
    private void hitNote(FallingNote note, int points) {
        note.keyDigit = -1;
    }
}
