import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the canvas can be handed to a Thread as the body of its own loop. Most
 * state is static and therefore shared by every instance of the class.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private String url = "http://portal.example/go/game";
    private Image titleImage;
    /**
     * Static, so the current state is shared across instances rather than held per canvas.
     */
    private static int gameState;
    private boolean isSoundOn;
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
    private Image titleImage2;
    private static int frameCounter2;
    private static byte expBonus;
    public static byte mode;
    public static int score;
    private AnimCursor activeAnim;
    private Image arrowImage;
    private long lastTime;
    private long startTime;
    public static boolean soundOn;
    public static Image[] fireFrames;
    private Image arrowImage2;
    public static QuestStage progress;
    private Image arrowImage3;
    public static Image arrow;
    public static Image cursorImage;
    public static Image boxImage;
    public static Image frameImage;
    private Image bagPanel;
    private Image slotImage;
    private Image equipImage;
    public static Image[] buttonImages;
    public static Image[] buttonImages2;
    private byte phase;
    /**
     * Two rows of six ids; each entry in row 1 is the matching row 0 entry plus 10, for example 3
     * becomes 13.
     */
    private final byte[][] actionTable = {
            {1, 2, 3, 4, 5, 6},
            {11, 12, 13, 14, 15, 16}
    };
    private final byte[] rewardIds = {21, 22, 23};
    private final byte[] bonusIds = {26, 27, 34};
    private int speed = 100;
    private Image cursorArrow;
    private int[] itemValues;
    private int[] ownedCounts;
    private int columnIndex;
    private Image buttonImage;
    private Image buttonImage2;
    private Image backgroundImage;
    private int levelCount;
    private Image[] effectFrames;
    private Image[] faceImages;
    private static boolean isMale;
    private AnimCursor[] cursors;
    private Image backImage;
    private Image bannerImage;
    private Image bannerImage2;
    private Image arrowImage4;
    private int[] potionCounts;
    private int[] mapWidths;
    private Image headImage;
    private Image hpBarImage;
    private Image expBarImage;
    private Image backgroundImage2;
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
    private byte[] equippedLevels;
    private byte[] equippedUpgrades;
    private Image[] ballFrames;
    private Image letterImage;
    private Image iconImage;
    private Image armorImage;
    private Image confirmIcon;
    private Image cancelIcon;
    private Image logoImage;
    private Image musicOnIcon;
    private Image coinImage;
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
    public static int dropRate;
    private byte menuState;
    private static byte difficulty;
    private Image badgeImage;
    private Image bgImage;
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
    private String hintText;
    private String[] infoLines;
    // 物品名称
    static final String[] itemNames = {"柳叶", "狼牙", "钩镰", "紫龙", "乌玉",
            "奔雷", "玉神", "碧火", "乾坤", "天尊", "天衣珠",
            "躬龙球", "闪电球", "红龙丸", "赤兔球",
            "狮龙丸", "屠魔契", "霸酋旗", "冥王珠",
            "神圣珠", "黑铁", "黄金", "传说", "星云", "无极",
            "上古宝石", "神圣宝石", "幸运宝石",
            "祝福宝石", "恶魔宝石", "卓越宝石",
            "生命宝石", "灵魂宝石", "回城石"};
    private static String messageText2 = "";
    private static int goldCount;
    private static int expTotal;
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
    private boolean action1KeyHeld;
    private boolean inBattle;
    private boolean action2KeyHeld;
    private boolean confirmRequested;
    private boolean cancelRequested;
    private boolean isSkillOpen;
    private boolean isInventoryOpen;
    private boolean fireKeyHeld;
    private boolean downKeyHeld;
    private boolean downPressed;
    private boolean isLoaded;
    private boolean fullRedraw;
    private boolean isDialogOpen;
    // ===== 字体 =====
    private Font smallFont;
    private Font textFont;
    private int lineHeight;
    private int lineIndex;
    // ===== 线程 / 时间 =====
    private Thread gameThread;
    private int frameDelay;
    // ===== 资源缓存 =====
    private static ResourceCache cacheStore;
    private static ResourceCache battleState;
    public static int screenWidth;
    public static int screenHeight;
    private Random random;
    private Image bufferImage;
    private static Image splashImage;
    private static Image loadingImage;
    private static Image[] cdImages;
    private static Image[] loadImages;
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
    static int lastSaveIndex;
    // 瓦片数据
    private byte[][] groundTiles;
    private byte[][] blockMap;
    /**
     * Kept as a byte, so any level cap set here must stay at 127 or below.
     */
    public static byte maxLevel = 30;
    public static byte[] levelData;
    private Image mapBuffer;
    // 角色
    static Sprite player;
    private static int actorCount;
    private static int frameCounter3;
    /**
     * Created with room for exactly 30 sprites; the array is never resized in the code shown, so
     * more actors need a larger allocation here.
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
    private int mapWidth;
    private int mapHeight;
    /**
     * A byte, so the cooldown value must stay within -128 to 127.
     */
    private static byte attackCooldown = 20;
    private boolean hitWall;
    private boolean hitEnemy;
    private int attackFrame;
    private int hitCount;
    private int damageDealt;
    private static int comboCount;
    private int currentMana;
    private int maxMana;
    private static String[] dialogLines;
    private static String[] optionTexts;
    private static int dialogState;
    private static int dialogIndex;
    private byte skillCursor;
    private int currentHealth;
    private boolean pauseFrame;
    private int cursor;
    private int baseY;
    private int arrowOffset;
    private boolean partnerAlive;
    // ===== 道具 =====
    private static byte[] levelRequirements = {1, 6, 2, 5, 20, 22, 21};
    /**
     * Holds -(i + 1) for each index i, for example index 4 holds -5; it has the same seven entries
     * as levelRequirements, so the two stay aligned by index.
     */
    private static byte[] negativeMarks = {-1, -2, -3, -4, -5, -6, -7};
    private byte[] bagItems;
    private byte[] bagDecor;
    private static byte[] bagLevels;
    private static byte[] inventory;
    private static byte[] bagTypes;
    private byte[] bagUpgrades;
    private byte[] altBagLevels;
    private byte[] attackBuf;
    private byte[] altEquippedUpgrades;
    private byte[] effectBuffer;
    private byte[] altBagUpgrades;
    private byte[] bagLevels2;
    private byte[] storeItems;
    private int experience;
    private int cols;
    private int itemsGained;
    private int pendingAmount;
    private int currentPage;
    private int extraGold;
    private int numCount;
    // ===== 战斗 =====
    private boolean isBossFight;
    private static int tickCount;
    private String[] storeLabels;
}
