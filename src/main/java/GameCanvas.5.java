import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
    private String serverUrl = "http://portal.example/gamecms/go/jpgd";
    private Image logoImage;
    private static int hudTick;
    private boolean paused;
    private Image backgroundImage;
    private static int statGrowth;
    public static byte mode;
    private AnimCursor activeAnim;
    private Image bgImage;
    public static boolean soundOn;
    public static Image[] fireFrames;
    private Image buttonImage;
    public static QuestStage progress;
    public static Image titleImage2;
    public static Image cursorImage;
    public static Image bannerImage2;
    public static Image iconImage;
    private Image arrowImage2;
    private Image arrowImage3;
    private Image backgroundImage2;
    public static Image[] faceImages;
    public static Image[] buttonImages;
    private byte phase;
    private int speed = 100;
    private int[] ownedCounts;
    private int[] potionCounts;
    private int frameCounter2;
    private Image backgroundImage3;
    private Image buttonImage2;
    private Image arrowImage4;
    private Image[] animFrames;
    private Image[] effectFrames;
    private static boolean isMale;
    private AnimCursor[] effects;
    private Image hpBarImage;
    private Image letterImage;
    private Image expBarImage;
    private Image backImage;
    private Image headImage;
    private Image slotImage;
    private Image[] images;
    private int[] animDelays;
    private boolean[] flags;
    private byte[] equipSlots;
    private byte[] jobOrderB;
    private Image[] indexedImages;
    private Image boxImage;
    private Image equipImage;
    private RecordStore saveStore;
    private static int saveRecordId = 0;
    private Image nextImage;
    private static byte gameState;
    private int frameDelay;
    private static ResourceCache battleState;
    private static ResourceCache commandPak;
    public static int screenWidth;
    public static int screenHeight;
    private static Image[] loadImages;
    static Image edgeImage;
    static Image roadImage;
    static Image caveImage;
    static Image forestImage;
    static Image rockImage;
    static Image desertImage;
    static Image grassImage;
    private Image background;
    static Sprite player;
    private static int actorCount;
    private static int effectCount;
    static Sprite[] actors = new Sprite[30];
    private static Effect[] effects2 = new Effect[10];
    static int cameraX;
    static int cameraY;
    private static int expTotal;
    private int cursor;
    private static String[] menuItems;
    private int frameCounter;
    private byte[] bagItems;
    private byte[] attackBuf;
    private static byte[] inventory;
    private static byte[] bagLevels;
    private static byte[] bagUpgrades;
    private byte[] equippedLevels;
    private byte[] equippedUpgrades;
    private byte[] altEquippedLevels;
    private byte[] effectBuffer;
    private byte[] altBagUpgrades;
    private int baseY;
    private static int dialogState;
    private int dialogCount;
    public static MenuSlot[] variables = new MenuSlot[4];
    private int cursorX;
    private int cursorY;
    private int offsetX;
    private int offsetY;
    private short progressCurrent;
    private short pendingReward;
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
    private short progressStep;
    private int mapWidth;

    // Loads "/<id>.png" once for every positive id, stored at index id.
    private void loadIndexedImages(byte[] ids) {
        // Each id is used as its own index, so every positive id must be below ids.length.
        // Repeated ids load once, and zero or negative ids are skipped.
        int[] positiveIds = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] > 0) {
                positiveIds[i] = ids[i];
            }
        }
        indexedImages = new Image[ids.length];
        for (int i = 0; i < ids.length; i++) {
            if (positiveIds[i] > 0 && indexedImages[positiveIds[i]] == null) {
                indexedImages[positiveIds[i]] = loadImage("/" + positiveIds[i] + ".png");
            }
        }
    }

    /**
     * listRecordStores gives null when no stores exist, which returns false here.
     */
    private static boolean recordStoreExists(String storeName) {
        String[] records = RecordStore.listRecordStores();
        if (records != null) {
            for (byte i = 0; i < records.length; i++) {
                if (records[i].equals(storeName)) {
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
            // The record is 300 bytes plus one per messageSeen entry: 16 ints (64), phase (1), two
            // counts (8), three progress bytes (3), one byte and one boolean (2), three 2-byte bag
            // arrays (6) and six 36-byte arrays (216). loadData reads the same fields in the same
            // order.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Player stats
            dos.writeInt(player.money);
            System.out.println("read role.money = " + player.money);
            dos.writeInt(player.hp);
            dos.writeInt(player.maxHp);
            dos.writeInt(player.mp);
            dos.writeInt(player.maxMp);
            dos.writeInt(player.attack);
            dos.writeInt(player.defense);
            dos.writeInt(player.agility);
            dos.writeInt(player.luck);
            dos.writeInt(player.level);
            dos.writeInt(player.exp);
            dos.writeInt(player.nextExp);
            dos.writeInt(player.skillPoints);
            dos.writeInt(player.statPoints);
            dos.writeInt(player.rank);
            dos.writeInt(player.id);

            // Game state
            dos.writeByte(phase);
            dos.writeInt(ownedCounts[isMale ? 0 : 1]);
            dos.writeInt(potionCounts[isMale ? 0 : 1]);

            dos.writeByte(progress.stage);
            dos.writeByte(progress.difficulty);
            dos.writeByte(progress.finalBattle);

            for (int i = 0; i < progress.messageSeen.length; i++) {
                dos.writeBoolean(progress.messageSeen[i]);
            }
            dos.writeByte(progress.secondaryItems[0]);
            dos.writeBoolean(progress.active);

            // Equip bags
            for (int i = 0; i < bagItems.length; i++) {
                dos.writeByte(bagItems[i]);
            }
            for (int i = 0; i < bagItems.length; i++) {
                dos.writeByte(equippedLevels[i]);
            }
            for (int i = 0; i < bagItems.length; i++) {
                dos.writeByte(equippedUpgrades[i]);
            }

            // Bag levels
            for (int i = 0; i < inventory.length; i++) {
                dos.writeByte(inventory[i]);
            }
            for (int i = 0; i < inventory.length; i++) {
                dos.writeByte(bagLevels[i]);
            }
            for (int i = 0; i < inventory.length; i++) {
                dos.writeByte(bagUpgrades[i]);
            }
            for (int i = 0; i < inventory.length; i++) {
                dos.writeByte(effectBuffer[i]);
            }
            for (int i = 0; i < inventory.length; i++) {
                dos.writeByte(altBagUpgrades[i]);
            }
            for (int i = 0; i < inventory.length; i++) {
                dos.writeByte(altEquippedLevels[i]);
            }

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
        final byte rmsSize = 4;

        for (int i = 0; i < rmsSize; i++) {
            data[i] = 0;
        }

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
                player.money = dis.readInt();
                System.out.println("read role.money = " + player.money);
                player.hp = dis.readInt();
                player.maxHp = dis.readInt();
                player.mp = dis.readInt();
                player.maxMp = dis.readInt();
                player.attack = dis.readInt();
                player.defense = dis.readInt();
                player.agility = dis.readInt();
                player.luck = dis.readInt();
                player.level = dis.readInt();
                player.exp = dis.readInt();
                player.nextExp = dis.readInt();
                player.skillPoints = dis.readInt();
                player.statPoints = dis.readInt();
                player.rank = dis.readInt();
                player.id = dis.readInt();

                // Game state
                phase = dis.readByte();
                ownedCounts[cursor == 0 ? 0 : 1] = dis.readInt();
                potionCounts[cursor == 0 ? 0 : 1] = dis.readInt();

                progress.stage = dis.readByte();
                // Keep the stage before progress is replaced. The fresh QuestStage built from it
                // receives every field read after this point, so difficulty, finalBattle,
                // messageSeen and the rest must be read only after the swap.
                byte savedStage = progress.stage;
                progress = new QuestStage(savedStage);
                progress.difficulty = dis.readByte();
                progress.finalBattle = dis.readByte();

                // messageSeen's length comes from the QuestStage constructor and must equal the
                // length saveData wrote, or every later field shifts.
                for (int i = 0; i < progress.messageSeen.length; i++) {
                    progress.messageSeen[i] = dis.readBoolean();
                }
                // At stage 2, when message 6 has been seen but message 5 has not, the stage's
                // title and hint are replaced with this quest text.
                if (progress.messageSeen[6] && !progress.messageSeen[5] && progress.stage == 2) {
                    progress.title = "护送合成宝典";
                    progress.hint = "把合成宝典交给仓库管理员，仓库管理员在九黎村的西北角。";
                }
                progress.secondaryItems[0] = dis.readByte();
                progress.active = dis.readBoolean();

                // Equip bags
                for (int i = 0; i < 2; i++) {
                    // The fixed counts of 2 here and 36 below match the array sizes set in
                    // initGame. saveData writes by array length, so the sizes and these counts
                    // must change together.
                    bagItems[i] = dis.readByte();
                }
                for (int i = 0; i < 2; i++) {
                    equippedLevels[i] = dis.readByte();
                }
                for (int i = 0; i < 2; i++) {
                    equippedUpgrades[i] = dis.readByte();
                }

                // Bag levels
                for (int i = 0; i < 36; i++) {
                    inventory[i] = dis.readByte();
                }
                for (int i = 0; i < 36; i++) {
                    bagLevels[i] = dis.readByte();
                }
                for (int i = 0; i < 36; i++) {
                    bagUpgrades[i] = dis.readByte();
                }
                for (int i = 0; i < 36; i++) {
                    effectBuffer[i] = dis.readByte();
                }
                for (int i = 0; i < 36; i++) {
                    altBagUpgrades[i] = dis.readByte();
                }
                for (int i = 0; i < 36; i++) {
                    altEquippedLevels[i] = dis.readByte();
                }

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
        images = null;
        effects = null;
        animFrames = null;
        effectFrames = null;
    }

    // Draws the text in lines of lineWidth characters; lines past the bottom only record their start index.
    private void drawWrappedText(Graphics g, String text, int endIndex) {
        // startIndex is the y position in pixels, and yOffset is the character index where each
        // line starts.
        int startIndex = this.progressStep;
        int yOffset = this.pendingReward;
        // MIDP's setColor(int) uses only the low 24 bits, so this is white.
        g.setColor(0xFFFFFFFF);
        // The loop runs while yOffset <= endIndex, so a length that is an exact multiple of
        // lineWidth ends with an empty line. With 36 and 18, lines start at 0, 18 and 36; the last
        // draws nothing at x 18 but still moves y down.
        while (yOffset <= endIndex) {
            if (startIndex > screenHeight - charHeight) {
                // Each line past the bottom overwrites mapWidth, so it ends as the start index of
                // the last hidden line.
                this.mapWidth = (short) yOffset;
            } else {
                if (endIndex < yOffset + lineWidth) {
                    int charCount = endIndex - yOffset;
                    int xOffset = 18;
                    if (charCount != 0) {
                        // The last partial line is centred. For example, 6 characters at 12 pixels
                        // spacing on a 176-wide screen give x = 88 - 36 = 52.
                        xOffset = (screenWidth >> 1) - (charCount * charSpacing >> 1);
                    }
                    g.drawString(text.substring(yOffset, endIndex), xOffset, startIndex, 0);
                } else {
                    g.drawString(text.substring(yOffset, yOffset + lineWidth), 18, startIndex, 0);
                }
                startIndex += charHeight;
            }
            yOffset += lineWidth;
        }
    }

    private void initStory(byte level) {
        this.effectFrames = new Image[1];

        this.effectFrames[0] = loadImage("/story.png");

        gameState = -2;
        progressCurrent = 0;
        pendingReward = 0;
        frameDelay = 50;
        baseY = screenHeight;
        expTotal = 0;
        offsetX = 16;
        offsetY = 16;
    }

    private void initGame(byte mode) {
        this.offsetX = 0;
        this.offsetY = 0;
        this.backgroundImage = loadImage("/rightpad.png");

        isMale = true;

        phase = 1;

        ownedCounts = new int[2];
        potionCounts = new int[2];

        // These four arrays and images share one length. The loop below walks flags.length and
        // indexes animDelays with it.
        this.flags = new boolean[isMale ? 5 : 6];
        this.animDelays = new int[isMale ? 5 : 6];
        this.equipSlots = new byte[isMale ? 5 : 6];
        this.jobOrderB = new byte[isMale ? 5 : 6];

        GameCanvas canvas = this;

        if (isMale) {
            canvas.equipSlots[0] = 1;
            canvas.equipSlots[1] = 2;
            canvas.equipSlots[2] = 3;
            canvas.equipSlots[3] = 4;
            canvas.equipSlots[4] = 0;

            canvas.jobOrderB[0] = 1;
            canvas.jobOrderB[1] = 2;
            canvas.jobOrderB[2] = 3;
            canvas.jobOrderB[3] = 4;
            canvas.jobOrderB[4] = 5;

        } else {
            canvas.equipSlots[0] = 2;
            canvas.equipSlots[1] = 1;
            canvas.equipSlots[2] = 3;
            canvas.equipSlots[3] = 4;
            canvas.equipSlots[4] = 5;
            canvas.equipSlots[5] = 0;
            canvas.jobOrderB[0] = 3;
            canvas.jobOrderB[1] = 4;
            canvas.jobOrderB[2] = 5;
            canvas.jobOrderB[3] = 6;
            canvas.jobOrderB[4] = 7;
            canvas.jobOrderB[5] = 8;
        }

        for (int i = 0; i < this.flags.length; i++) {
            this.flags[i] = true;
            this.animDelays[i] = 16;
        }

        this.images = new Image[isMale ? 5 : 6];
        for (int j = 0; j < this.images.length; j++) {
            // Names run /jn0.png to /jn4.png, or from /jnm0.png for the six-entry set.
            this.images[j] = loadImage("/jn" + (isMale ? "" : "m") + j + ".png");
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
        this.activeAnim = new AnimCursor();
        this.activeAnim.load(new DataInputStream(this.getClass().getResourceAsStream("/kulou.dat")));
        this.bgImage = loadImage("/kulou.png");
        this.equipImage = loadImage("/map.png");
        bannerImage2 = loadImage("/gold.png");
        iconImage = loadImage("/star.png");

        this.boxImage = loadImage("/box.png");
        this.slotImage = loadImage("/35.png");
        this.hpBarImage = loadImage("/hp.png");
        this.letterImage = loadImage("/mp.png");
        this.expBarImage = loadImage("/exp.png");
        this.backImage = loadImage("/back.png");
        this.headImage = loadImage("/head.png");
        // edgeImage is static, so it is loaded once and kept across later calls.
        if (edgeImage == null) {
            edgeImage = loadImage("/number.png");
        }

        clearLines();
        dialogState = 5;
        cursorX = 0;
        cursorY = 0;

        variables = new MenuSlot[4];

        loadImages = new Image[1];
        for (int i = 0; i < loadImages.length; i++) {
            loadImages[i] = loadImage("/load" + i + ".png");
        }

        titleImage2 = loadImage("/why");
        cursorImage = loadImage("/oh");
        setPendingMessage("");
        menuItems = null;
        battleState = new ResourceCache("/m.pak");
        loadSprites();
        battleState.load();

        commandPak = new ResourceCache("/co");
        cameraY = 0;
        cameraX = 0;
        progress = new QuestStage(1);
        this.bagItems = new byte[2];
        this.equippedLevels = new byte[2];
        this.equippedUpgrades = new byte[2];
        inventory = new byte[36];
        bagLevels = new byte[36];
        bagUpgrades = new byte[36];
        this.attackBuf = new byte[4];
        this.effectBuffer = new byte[36];
        this.altBagUpgrades = new byte[36];
        this.altEquippedLevels = new byte[36];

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
        showText(commandPak, "/var.s");
        for (int i = 0; i < this.dialogCount; i++) {
            processDialog();
        }
        // Mode 0 starts a new game and mode 1 continues from the save. Any other mode runs neither
        // script.
        if (mode == 0) {
            showText(commandPak, "/start.s");
        } else if (mode == 1) {
            // Loading comes after the bag arrays, progress and player exist, since loadData writes
            // straight into them.
            loadData();
            showText(commandPak, "/start1.s");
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
        arrowImage2 = null;
        arrowImage3 = null;
        backgroundImage2 = null;
        buttonImage = null;
        actorCount = 0;
        // Actors and scene images are dropped before the next level loads. System.gc only requests
        // a collection.
        System.gc();
    }

    private void loadScene(String mapFile) {
        // Clearing before the new cache is created frees the previous scene first.
        clearScene();
        clearSprites();
        battleState = new ResourceCache(mapFile);
    }

    private void loadLevel(int levelId) {
        gameState = -10;
        clearScene();
        clearSprites();
        loadImages = new Image[1];
        for (int i = 0; i < loadImages.length; i++) {
            loadImages[i] = loadImage("/load" + i + ".png");
        }
        this.frameCounter = 0;
        dialogState = 3;

        loadScene("/" + levelId);
        showText(battleState, "/1.s");
    }

    private void clearSprites() {
        for (int i = 0; i < effectCount; i++) {
            effects2[i] = null;
        }
        effectCount = 0;
        background = null;
        System.gc();
    }

    /**
     * Game-key codes and the number keys 2, 8, 4, 6 and 5 (ASCII 50, 56, 52, 54, 53) map onto one
     * code per action. Any other key returns -1, the same as the first case.
     */
    private static int mapKeyCode(int keyCode) {
        int action = -1;
        switch (keyCode) {
            case -1:
            case 50:
                action = -1;
                break;
            case -2:
            case 56:
                action = -2;
                break;
            case -3:
            case 52:
                action = -3;
                break;
            case -4:
            case 54:
                action = -4;
                break;
            case -6:
            case -5:
            case 53:
                action = -5;
                break;
            case -7:
                action = -7;
                break;
        }
        return action;
    }

}
