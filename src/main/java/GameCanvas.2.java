import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A canvas that also drives its own game thread. Most game state is static and is shared by every
 * instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private String serverUrl = "http://games.example/gamecms/go/jpgd";
    private static int lineCounter;
    private boolean paused;
    private static byte expBonus;
    public static byte mode;
    public static int score;
    private AnimCursor activeAnim;
    private long startTime;
    private long lastTime;
    public static Image cursorImage;
    public static Image bannerImage2;
    public static Image iconImage;
    private Image backgroundImage2;
    private int speed = 100;
    private Image[] effectFrames;
    private Image cursorArrow;
    private Image[] images;
    private Image[] buttonImages2;
    private Image cancelIcon2;
    private Player bgmPlayer;
    private VolumeControl volumeControl;
    public static int dropRate;
    private byte menuState;
    private static byte difficulty;
    private Image cooldownImage;
    private String itemNoChangeText;
    private String itemAttrUpText;
    private String itemFullText;
    private String[] chatLines;
    private static String messageText = "";
    private static int introTicks;
    private static int levelCount;
    private static int goldCount;
    public static String[] spriteNames;
    private static String[] spriteTags;
    private byte pendingState;
    private static byte gameState;
    private int[] itemValues;
    private Font smallFont;
    private Font textFont;
    private int lineHeight;
    private int cameraY2;
    private Thread gameThread;
    private int frameDelay;
    private static ResourceCache battleState;
    private static ResourceCache commandPak;
    public static int screenWidth;
    public static int screenHeight;
    private Random random;
    private Image arrowImage;
    private static Image cachedImage;
    private static Image titleImage;
    private static Image[] cdImages;
    private static Image levelImage;
    private static Image anyKeyImage;
    static int lastSaveIndex;
    public static byte[] levelData;
    private static int actorCount;
    /**
     * Fixed 30 slots. actorCount tells how many at the front are in use.
     */
    static Sprite[] actors = new Sprite[30];
    private static Effect[] effects2 = new Effect[10];
    private static int expTotal;
    private int cursor;
    private int pendingKey;
    private byte[] bagItems;
    private byte[] attackBuf;
    private static byte[] inventory;
    private static byte[] bagLevels;
    private static byte[] bagUpgrades;
    private byte[] equippedLevels;
    private byte[] equippedUpgrades;
    private byte[] altEquippedLevels;
    private byte[] downBuffer;
    private byte[] altBagLevels;
    private byte[] altEquippedUpgrades;
    private byte[] effectBuffer;
    private byte[] altBagUpgrades;
    private boolean isGameOver;
    private static int dialogState;
    private String[] dialogLines;
    private int dialogCount;
    private int dialogIndex;
    public static MenuSlot[] variables = new MenuSlot[4];
    private int cursorX;
    private int cursorY;
    private String[] labels;
    private int[] labelOffsets;
    private String currentScript;
    private byte cursorRow;
    private int offsetX;
    private int offsetY;
    private byte cameraState;
    private byte introPhase;
    private short progressCurrent;
    private short progressTotal;
    private short pendingReward;
    private static byte lineWidth = 18;
    private static byte charSpacing = 0;
    private static byte charHeight = 0;
    private short progressStep;
    private int mapWidth;
    private String chapterText;
    private boolean storyShown;
    private int lastKey;
    private int cursorX2;
    private int cursorY2;
    private int fadeWidth;
    private int fadeHeight;
    private static int spinProgress = 0;
    private static int arcDegrees = 360;
    private static int animFrame;
    private static short[] collisionMap = null;
    private int battleRound;
    private int damageDealt2;
    private int animTicks;
    private int battleTimer;
    private boolean loadingStory;
    private String helpText;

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
        // cut off. Anchor 17 is HCENTER | TOP, so lines are centred on width/2, starting 20 pixels
        // above mid-height.
        g.setClip(0, 0, width, height - textFont.getHeight() - 5);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], width >> 1, (height >> 1) - 20 + i * textFont.getHeight(), 17);
        }
        g.setClip(0, 0, width, height);
    }

    public GameCanvas() {
        String[] menuItems = {"开始游戏s", "读取进度l", "声音：m", "游戏帮助h", "关于游戏a", "教学模式t", "退出游戏e"};
        itemNoChangeText = "物品无变化";
        itemAttrUpText = "物品属性增加";
        itemFullText = "物品已满";
        String[] optionItems = {"返回游戏", "声音：", "保存游戏", "退出游戏"};
        String[] onOffItems = {"关", "开"};
        chatLines = new String[]{"攻击", "防御", "物品等级", "需求等级", "价格"};
        itemValues = new int[]{0, 1, 3, 7, 9};
        // 64, 0, 8 are FACE_PROPORTIONAL, STYLE_PLAIN, SIZE_SMALL.
        smallFont = Font.getFont(64, 0, 8);
        textFont = Font.getFont(64, 0, 8);
        lineHeight = textFont.getHeight();
        cameraY2 = textFont.charWidth('中');
        random = new Random();
        isGameOver = true;
        dialogLines = new String[100];
        progressCurrent = 0;
        progressTotal = 0;
        pendingReward = 0;
        progressStep = 0;
        mapWidth = 0;
        chapterText = "祖辈的战争胜利，带来了短暂的和平。蚩尤挫败黄帝部落之后，黄帝以及他的后代并没有善罢甘休。九黎族的人们一直生活在自保当中。蚩尤的孙子，由于他的骁勇善战，受到族人崇拜，被族人拥为又一个蚩尤，再次挫败黄帝嫡系部落的重任自然落在他身上.这个有着和爷爷一样名字的勇者。";
        storyShown = false;
        cursorX2 = 8;
        cursorY2 = 8;
        fadeWidth = 0;
        fadeHeight = 0;
        helpText = "为了继承爷爷的遗志，为了保护族人的使命！我一定要努力成为一个优秀的首领，刚才师傅传召我过去，我还是问问他到底有什么事吧！n师傅就在右边的祭坛上，走到他面前按5键就可以和师傅对话了";
        ((Canvas) this).setFullScreenMode(true);
        if (textFont.charWidth('中') != 0) {
            textFont.charWidth('中');
        }
        initSineTable();
        screenWidth = 240;
        screenHeight = 320;
        charSpacing = (byte) smallFont.stringWidth("我");
        charHeight = (byte) smallFont.getHeight();
        // Characters per line from one full-width glyph and a 30-pixel margin: with 12-pixel
        // glyphs, (240 - 30) / 12 = 17.
        lineWidth = (byte) ((screenWidth - 30) / charSpacing);
        try {
            RecordStore store;
            (store = RecordStore.openRecordStore("cy3", false)).getRecord(1);
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
        try {
            RecordStore store;
            byte[] record;
            // The bonus is the first byte of record 1. With no such store it falls back to 0.
            expBonus = (record = (store = RecordStore.openRecordStore("cy2exp", false)).getRecord(1))[0];
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            expBonus = 0;
        }
        this.cursorArrow = loadImage("/mouse.png");
        if (this.cancelIcon2 == null) {
            this.cancelIcon2 = loadImage("/no.png");
        }
        lastSaveIndex = 1;
        bagItems = new byte[2];
        equippedLevels = new byte[2];
        equippedUpgrades = new byte[2];
        downBuffer = new byte[2];
        altBagLevels = new byte[2];
        altEquippedUpgrades = new byte[2];
        inventory = new byte[36];
        bagLevels = new byte[36];
        bagUpgrades = new byte[36];
        attackBuf = new byte[4];
        effectBuffer = new byte[36];
        altBagUpgrades = new byte[36];
        altEquippedLevels = new byte[36];
        cachedImage = null;
        System.gc();
        playMusic();
        if (levelImage == null) {
            levelImage = loadImage("/red0.png");
        }
        this.menuState = 101;
        loadLevelImages();
        // actors and effects2 are static and outlive an instance, so their slots are emptied here.
        for (int i = 0; i < actors.length; i++) {
            actors[i] = null;
        }
        for (int i = 0; i < effects2.length; i++) {
            effects2[i] = null;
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
            // failure leaves bgmPlayer null.
            this.bgmPlayer = Manager.createPlayer(((Object) this).getClass().getResourceAsStream(String.valueOf(0) + ".mid"), "audio/midi");
            this.bgmPlayer.realize();
        } catch (Exception ex) {
        }
        try {
            // -1 loops forever. With a null player the exception is swallowed here.
            this.bgmPlayer.setLoopCount(-1);
        } catch (Exception ex) {
        }
    }

    private void playMusic() {
        // dropRate is the volume level passed to VolumeControl (0 to 100). At 0 nothing is loaded
        // or played.
        if (dropRate == 0) {
            return;
        }
        if (this.bgmPlayer == null) {
            this.loadMusic();
        }
        Control[] controls = ((Controllable) this.bgmPlayer).getControls();
        for (int i = 0; i < controls.length; i++) {
            // If several controls match, the last one is kept.
            if (controls[i] instanceof VolumeControl) {
                this.volumeControl = (VolumeControl) controls[i];
            }
        }
        this.volumeControl.setLevel(dropRate);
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

    private static void setMessage(String message) {
        messageText = message;
        introTicks = 0;
        levelCount = screenHeight;
        goldCount = 0;
    }

    protected final void hideNotify() {
        // Saves the state to return to and switches to 110. This is skipped when already in 110 or
        // 132, so a second hide cannot overwrite the saved state.
        if (gameState != 110 && gameState != 132) {
            difficulty = GameCanvas.gameState;
            GameCanvas.gameState = 110;
            stopMusic();
        }
        // Releases the key held when the canvas was hidden so it does not stay pressed.
        this.keyReleased(this.pendingKey);
    }

    private void loadSprites() {
        int count;
        // The first two bytes of spr.spr are a big-endian count: 0x01 0x2C gives 300 names and 300
        // tags. levelData keeps the whole file.
        GameCanvas.spriteNames = new String[count = ((GameCanvas.levelData = GameCanvas.battleState.readBytes("/spr.spr"))[0] << 8 | (GameCanvas.levelData[1] & 255))];
        spriteTags = new String[count];
        String[] nameTarget = spriteNames;
        String[] tagTarget = spriteTags;

        String data = null;
        if (battleState != null)
            data = battleState.readText("/spr.sps");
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
                    nameTarget[field / 2] = new String(data.substring(start, i));
                } else {
                    tagTarget[field / 2] = new String(data.substring(start, i));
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

    private void reloadResources() {
        GameCanvas.cachedImage = null;
        System.gc();
        if (titleImage == null) {
            titleImage = loadImage("/title.png");
        }
        if (anyKeyImage == null) {
            anyKeyImage = loadImage("/anykey.png");
        }
        if (lastSaveIndex == 1) {
            playMusic();
        }
        loadLevelImages();
    }

    private void loadLevelImages() {
        expTotal = 0;
        anyKeyImage = null;
        GameCanvas.cachedImage = null;
        System.gc();
        cdImages = new Image[7];
        for (int i = 0; i < cdImages.length; i++) {
            cdImages[i] = loadImage(new StringBuffer().append("/cd").append(i).append(".png").toString());
        }
        cooldownImage = loadImage("/cdjt.png");
        if (titleImage == null) {
            titleImage = loadImage("/title.png");
        }
        offsetX = 0;
        offsetY = 0;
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
        // Only the first cursorY slots are searched, and names compare case-insensitively. cursorY
        // must not exceed variables.length, which is 4.
        for (int i = 0; i < cursorY; i++) {
            if (variables[i].name.toLowerCase().toString().compareTo(name.toLowerCase()) == 0) {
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
        // A lookup result of -1 means no such variable, so the text is then parsed as an integer,
        // and a non-numeric unknown name throws NumberFormatException. Example: "hp]10" with hp at
        // 12 gives 12 >= 10, true.
        if (variableValue(rightText) == -1) {
            String rightCopy = rightText;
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
        int index = 3;
        if (dir.compareTo("u") == 0) {
            index = 1;
        } else if (dir.compareTo("r") == 0) {
            index = 4;
        } else if (dir.compareTo("l") == 0) {
            index = 3;
        } else if (dir.compareTo("d") == 0) {
            index = 2;
        }
        return index;
    }

    private static Sprite findSpriteById(int id) {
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
        for (int i = 0; i < cursorY; i++) {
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
        if ((trimmed = new String(s.substring(1, s.length()).trim())).length() <= 0) {
            return null;
        }
        String joined;
        return splitToken(joined = new StringBuffer().append(trimmed).append(",").toString(), index, ",");
    }

    private int parseIntArgument(String s, int index) {
        // The argument is tried as a variable name first, then read as an integer.
        String text = getArgument(s, index).trim();
        if (indexOfVariable(text) >= 0) {
            return variableValue(text);
        }
        String raw;
        return Integer.valueOf(raw = getArgument(s, index));
    }

    // Returns the index-th (1-based) token of source, split by delimiter.
    private static String splitToken(String source, int index, String delimiter) {
        String sep = delimiter;
        int n = index;
        String src = source;
        int startPos;
        l1:
        {
            // Start is just past the (index-1)th delimiter. With fewer delimiters startPos is -1
            // and the substring call throws.
            if (n != 1) {
                int scan = 0;
                int count = 1;
                do {
                    int found;
                    if ((found = src.indexOf(sep, scan)) == -1) {
                        startPos = -1;
                        break l1;
                    }
                    ++count;
                    scan = found + sep.length();
                } while (count != n);
                startPos = scan;
            } else {
                startPos = 0;
            }
        }
        int start = startPos;
        String delim2 = delimiter;
        int target = index;
        String src2 = source;
        int seen = 0;
        int from = 0;
        int end;
        // End is the index-th delimiter, or the end of source when there are fewer. Example:
        // ("a,b,c,", 2, ",") gives start 2, end 3, so "b".
        while (true) {
            int found2;
            if ((found2 = src2.indexOf(delim2, from)) == -1) {
                end = src2.length();
                break;
            }
            if (++seen == target) {
                end = found2;
                break;
            }
            from = found2 + delim2.length();
        }
        int endPos = end;
        return new String(source.substring(start, endPos));
    }

    private void processDialog() {
        if (dialogState == 3) {
            if (dialogIndex < dialogCount) {
                // A line starting with '1' runs without advancing dialogIndex, so it runs again on
                // the next call unless runCommand moves the index.
                if (dialogLines[dialogIndex].charAt(0) == '1') {
                    runCommand(dialogLines[dialogIndex]);
                    return;
                }
                runCommand(dialogLines[dialogIndex]);
                dialogIndex++;
                return;
            } else {
                // After the last line the buffer is cleared and the dialog moves to state 5.
                clearLines();
                dialogState = 5;
            }
        }
    }
}
