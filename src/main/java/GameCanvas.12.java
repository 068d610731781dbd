import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Full-screen game canvas. Quest progress, the player sprite, the bag and menu text are static, so
 * every instance and every caller reads and writes the same state.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    private String serverUrl = "http://games.example/cms/go/page";

    public static boolean soundOn;

    /**
     * Shared quest state, read and changed directly by the hotspot handlers.
     */
    public static QuestStage progress;

    public static Image iconImage;

    private Image[] images;

    private Player bgmPlayer;

    private static byte gameState;

    private Font textFont;

    public static int screenWidth;

    static Sprite player;

    private int tileWidth;

    private int cursor;

    private static String[] menuItems;

    private static String[] infoLines;

    /**
     * Bag item ids, where 0 marks an empty slot.
     */
    private static byte[] inventory;

    /**
     * Per-slot levels, indexed in step with inventory.
     */
    private static byte[] bagLevels;

    /**
     * Four shared slots. This method reads only index 2, whose mode selects the area's hotspots.
     */
    public static MenuSlot[] variables = new MenuSlot[4];

    /**
     * Runs the quest or menu action for the hotspot the player stands on, if the player's tile
     * lies inside the given inclusive tile rectangle. Which hotspots are checked depends on
     * variables[2].mode.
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
        // Mode 0 has one hotspot, reacting only while flag [1] is set. Stages 1, 2, 6, 7 and 8
        // each read messages[1] and increment step.
        if (variables[2].mode == 0) {
            if(tileX >= 17 && tileX <= 19 && tileY  >= 13 && tileY <= 15 ){
                // Each quest giver has a messageSeen flag. The branch clears its own flag so the
                // dialogue runs once, and some stages set another giver's flag to pass the chain
                // on. In this file [5] is set here and at the stage 2, 4, 7 and 8 branches, [6] at
                // the stage 2 branch, [2] at the stage 3 warehouse branch, [3] at stage 5 and [4]
                // at stage 9.
                if (progress.messageSeen[1]) {
                    if (progress.stage == 1) {
                        infoLines = splitText(progress.messages[1], screenWidth - 10, textFont, '\n');
                        progress.messageSeen[1] = false;
                        progress.step++;
                        // The reward for stage 1 depends on progress.active. Without it the
                        // dialogue still shows and step still advances.
                        if (progress.active) {
                            // Bag slots holding 0 count as empty, and each reward item goes into
                            // the first one found. If no slot is 0 the item is dropped without
                            // notice, but the money and experience below are still added.
                            for (int i = 0; i < inventory.length; i++) {
                                if (inventory[i] == 0) {
                                    inventory[i] = progress.rewardItemIds[0];
                                    break;
                                }
                            }
                            player.money += progress.rewardMoney;
                            setMessage("获得幸运宝石");
                        }
                    } else if (progress.stage == 2) {
                        infoLines = splitText(progress.messages[1], screenWidth - 10, textFont, '\n');
                        progress.messageSeen[1] = false;
                        progress.messageSeen[5] = true;
                        progress.step++;
                    } else if(progress.stage == 6){
                        infoLines = splitText(progress.messages[1], screenWidth - 10, textFont, '\n');
                        progress.messageSeen[1] = false;
                        progress.step++;

                        // Stage 6 grants two items, money and experience with no active check,
                        // unlike stage 1.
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

                        player.money += progress.rewardMoney;
                        player.experience += progress.rewardExp;
                        // The job image index depends on jobType. Jobs 3 and 4 share index 17 and
                        // differ only in the direction set. Any other jobType keeps index 0 and
                        // leaves direction unchanged.
                        if (levelUp()) {
                            int posIndex = 0;
                            switch (player.jobType) {
                                case 1:
                                    posIndex = 16;
                                    break;
                                case 2:
                                    posIndex = 15;
                                    break;
                                case 3:
                                    posIndex = 17;
                                    player.direction = 1;
                                    break;
                                case 4:
                                    posIndex = 17;
                                    player.direction = -1;
                                    break;
                            }

                            player.setJobImage(posIndex);
                            setMessage("升级为" + player.level);
                        } else {
                            setMessage("获得" + progress.rewardExp + "经验");
                        }

                    }
                    else if(progress.stage == 7){
                        infoLines = splitText(progress.messages[1], screenWidth - 10, textFont, '\n');
                        progress.messageSeen[1] = false;
                        progress.messageSeen[5] = true;
                        progress.step++;
                    }else if(progress.stage ==8){
                        infoLines = splitText(progress.messages[1], screenWidth - 10, textFont, '\n');
                        progress.messageSeen[1] = false;
                        progress.messageSeen[5] = true;
                        progress.step++;
                    }
                    // Runs after any stage branch whenever flag [1] was set, even if no stage
                    // matched and nothing else changed.
                    setStatusImage((byte)-1);


                }
            }
        }
        else if(variables[2].mode== 6){
            // Mode 6 reacts only at stage 7 with flag [1] set. It changes the hint before showing
            // messages[1].
            if(tileX >= 18 && tileX <= 20 && tileY  >= 8 && tileY <= 10){
                if(progress.messageSeen[1] && progress.stage == 7){
                    progress.hint = "一口气摧毁封印之地的四个结界";
                    infoLines = splitText(progress.messages[1], screenWidth - 10, textFont, '\n');
                    progress.messageSeen[1] = false;
                    progress.step++;
                    setStatusImage((byte)-1);
                }

                }

            }
            else if(variables[2].mode== 11){
            // Mode 11 hotspot, shared by the stage 12 level load and the stage 11 corner quest.
            if(tileX >= 18 && tileX <= 20 && tileY  >= 19 && tileY <= 21){
                if(progress.stage == 12){
                    // The stage 12 check comes first and is separate from the stage 11 check
                    // below, so both are tested on the same visit.
                    loadLevel(12);
                }
                /* 四个角落 */
                if (progress.messageSeen[4] && progress.stage == 11) {
                    // The active path grants three items, the first two with bag levels 21 and 37,
                    // then money and experience.
                    if (progress.active) {
                        infoLines = splitText(progress.messages[6], screenWidth - 10, textFont, '\n');
                        progress.messageSeen[4] = false;

                        for (int i = 0; i < inventory.length; i++) {
                            if (inventory[i] == 0) {
                                inventory[i] = progress.rewardItemIds[0];
                                // bagLevels is indexed in step with inventory. The level is
                                // written at the same index as the item placed, and only inside
                                // the loop, so a full bag writes no level either.
                                bagLevels[i] = 21;
                                break;
                            }
                        }

                        for (int i = 0; i < inventory.length; i++) {
                            if (inventory[i] == 0) {
                                inventory[i] = progress.rewardItemIds[1];
                                bagLevels[i] = 37;
                                break;
                            }
                        }
                        for (int i = 0; i < inventory.length; i++) {
                            if (inventory[i] == 0) {
                                inventory[i] = progress.rewardItemIds[2];
                                break;
                            }
                        }

                        player.money += progress.rewardMoney;
                        player.experience += progress.rewardExp;
                        if (levelUp()) {
                            int posIndex = 0;
                            switch (player.jobType) {
                                case 1:
                                    posIndex = 16;
                                    break;
                                case 2:
                                    posIndex = 15;
                                    break;
                                case 3:
                                    posIndex = 17;
                                    player.direction = 1;
                                    break;
                                case 4:
                                    posIndex = 17;
                                    player.direction = -1;
                                    break;
                            }

                            player.setJobImage(posIndex);
                            setMessage("升级为" + player.level);
                        } else {
                            setMessage("获得" + progress.rewardExp + "经验");
                        }
                    }else{
                        // The inactive path sets up the corner task instead of paying rewards. It
                        // advances step and rewrites the requirement arrays.
                        progress.hint = progress.messages[7];
                        infoLines = splitText(progress.messages[8], screenWidth - 10, textFont, '\n');
                        progress.messageSeen[4] = false;

                        progress.step++;
                        // This hint replaces the one assigned from messages[7] a few lines up.
                        progress.hint = "把黑暗祭坛的四个角落的机关击破";
                        // The requirement arrays are replaced with single-entry arrays.
                        // requiredStages[0] and secondaryItems[0] stay at Java's default 0, and
                        // only the item id and name are filled in.
                        progress.requiredStages = new byte[1];
                        progress.requiredItemIds= new byte[1];
                        progress.secondaryItems= new byte[1];
                        progress.requiredItemNames= new String[1];
                        progress.requiredItemIds[0] = (byte) 5;
                        progress.requiredItemNames[0] = "击破机关";
                    }

                    // Runs whenever flag [4] was set at stage 11, on both the active and inactive
                    // paths.
                    setStatusImage((byte)83);
                }
            }
        }else if(variables[2].mode== 12){
            // Position, flag and stage are checked together. This hotspot does nothing outside
            // stage 12 with flag [4] set, and it opens no menu.
            if(tileX >= 8 && tileX <= 10 && tileY  >= 5 && tileY <= 7 && progress.messageSeen[4] && progress.stage == 12){
                if (progress.active) {
                    // This path neither advances step nor sets another giver's flag. It only
                    // clears flag [4] and hands out rewards.
                    infoLines = splitText(progress.messages[6], screenWidth - 10, textFont, '\n');
                    progress.messageSeen[4] = false;

                    for (int i = 0; i < inventory.length; i++) {
                        if (inventory[i] == 0) {
                            inventory[i] = progress.rewardItemIds[0];
                            bagLevels[i] = 24;
                            break;
                        }
                    }

                    for (int i = 0; i < inventory.length; i++) {
                        if (inventory[i] == 0) {
                            inventory[i] = progress.rewardItemIds[1];
                            bagLevels[i] = 39;
                            break;
                        }
                    }
                    for (int i = 0; i < inventory.length; i++) {
                        if (inventory[i] == 0) {
                            inventory[i] = progress.rewardItemIds[2];
                            break;
                        }
                    }

                    player.money += progress.rewardMoney;
                    player.experience += progress.rewardExp;
                    if (levelUp()) {
                        int posIndex = 0;
                        switch (player.jobType) {
                            case 1:
                                posIndex = 16;
                                break;
                            case 2:
                                posIndex = 15;
                                break;
                            case 3:
                                posIndex = 17;
                                player.direction = 1;
                                break;
                            case 4:
                                posIndex = 17;
                                player.direction = -1;
                                break;
                        }

                        player.setJobImage(posIndex);
                        setMessage("升级为" + player.level);
                    } else {
                        setMessage("获得" + progress.rewardExp + "经验");
                    }
                }
                // Runs whenever the tile is inside the rectangle, even if the flag or stage test
                // failed.
                setStatusImage((byte)83);
            }
        }else if(variables[2].mode== 1){
            // The mode 1 hotspots are checked in order, and only the first rectangle containing
            // the tile runs.
            if(tileX >= 23 && tileX <= 25 && tileY  >= 24 && tileY <= 26){
                if (progress.messageSeen[4]) {
                    if (progress.stage == 9) {
                        // When progress.active is true, the split just below replaces this text,
                        // so infoLines ends up holding messages[9].
                        infoLines = splitText(progress.messages[4], screenWidth - 10, textFont, '\n');
                        progress.messageSeen[4] = false;
                        progress.step++;
                        if (progress.active) {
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

                            player.money += progress.rewardMoney;
                            player.experience += progress.rewardExp;
                            if (levelUp()) {
                                int posIndex = 0;
                                switch (player.jobType) {
                                    case 1:
                                        posIndex = 16;
                                        break;
                                    case 2:
                                        posIndex = 15;
                                        break;
                                    case 3:
                                        posIndex = 17;
                                        player.direction = 1;
                                        break;
                                    case 4:
                                        posIndex = 17;
                                        player.direction = -1;
                                        break;
                                }

                                player.setJobImage(posIndex);
                                setMessage("升级为" + player.level);
                            } else {
                                setMessage("获得" + progress.rewardExp + "经验");
                            }
                        }
                    } else if (progress.stage == 10) {
                        infoLines = splitText(progress.messages[4], screenWidth - 10, textFont, '\n');
                        progress.messageSeen[4] = false;
                        progress.step++;

                        if (progress.active) {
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

                            player.money += progress.rewardMoney;
                            player.experience += progress.rewardExp;
                            if (levelUp()) {
                                int posIndex = 0;
                                switch (player.jobType) {
                                    case 1:
                                        posIndex = 16;
                                        break;
                                    case 2:
                                        posIndex = 15;
                                        break;
                                    case 3:
                                        posIndex = 17;
                                        player.direction = 1;
                                        break;
                                    case 4:
                                        posIndex = 17;
                                        player.direction = -1;
                                        break;
                                }

                                player.setJobImage(posIndex);
                                setMessage("升级为" + player.level);
                            } else {
                                setMessage("获得" + progress.rewardExp + "经验");
                            }
                        }
                    } else if (progress.stage == 11) {
                        infoLines = splitText(progress.messages[4], screenWidth - 10, textFont, '\n');
                        progress.messageSeen[4] = false;
                        progress.step++;
                    }
                    // Runs for any stage once flag [4] is set, including stages with no branch
                    // here.
                    setStatusImage((byte)83);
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
                if (progress.messageSeen[5]) {
                    if (progress.stage == 2) {
                        infoLines = splitText(progress.messages[5], screenWidth - 10, textFont, '\n');
                        progress.messageSeen[5] = false;
                        // Title and hint are overwritten here, so the next giver's text takes over
                        // the quest log.
                        progress.title = "护送合成宝典";
                        progress.hint = "把合成宝典交给仓库管理员，仓库管理员在九黎村的西北角。";
                        progress.messageSeen[6] = true;
                        progress.step++;
                        // This stage pays fixed amounts, not rewardMoney and rewardExp. levelUp is
                        // not called here, so the added experience is not checked for a level
                        // change at this point.
                        player.money += 200;
                        player.experience += 80;
                        // Only the money is announced. The 80 experience is added without a
                        // message.
                        setMessage("获得金钱200");
                    } else if (progress.stage == 4) {
                        infoLines = splitText(progress.messages[5], screenWidth - 10, textFont, '\n');
                        progress.messageSeen[5] = false;
                        progress.step++;

                        // Items and rewards are granted only when progress.active is true. The
                        // dialogue, the flag change and the step increment happen either way.
                        if (progress.active) {
                            for (int i = 0; i < inventory.length; i++) {
                                if (inventory[i] == 0) {
                                    inventory[i] = progress.rewardItemIds[0];
                                    // bagLevels values are written only for the two items in this
                                    // branch. Other rewards leave the matching bagLevels entry as
                                    // it was.
                                    bagLevels[i] = 24;
                                    break;
                                }
                            }

                            for (int i = 0; i < inventory.length; i++) {
                                if (inventory[i] == 0) {
                                    inventory[i] = progress.rewardItemIds[1];
                                    bagLevels[i] = 27;
                                    break;
                                }
                            }

                            player.money += progress.rewardMoney;
                            player.experience += progress.rewardExp;
                            if (levelUp()) {
                                int posIndex = 0;
                                switch (player.jobType) {
                                    case 1:
                                        posIndex = 16;
                                        break;
                                    case 2:
                                        posIndex = 15;
                                        break;
                                    case 3:
                                        posIndex = 17;
                                        player.direction = 1;
                                        break;
                                    case 4:
                                        posIndex = 17;
                                        player.direction = -1;
                                        break;
                                }

                                player.setJobImage(posIndex);
                                setMessage("升级为" + player.level);
                            } else {
                                setMessage("获得" + progress.rewardExp + "经验");
                            }
                        }
                    }
                    else if(progress.stage == 5){
                        infoLines = splitText(progress.messages[5], screenWidth - 10, textFont, '\n');
                        progress.messageSeen[5] = false;
                        progress.messageSeen[3] = true;
                        progress.step++;
                    }
                    // Runs whenever flag [5] was set, whatever the stage.
                    setStatusImage((byte)87);
                }else{
                    cursor = 0;
                    menuItems = splitText("我要合成\n任务相关\n", screenWidth - 35, textFont, '\n');
                    gameState = 61;
                }

            }else if(tileX >= 13 && tileX <= 15 && tileY  >= 7 && tileY <= 9){
                // Stage 3 pays when active, and stage 4 raises flag [5].
                if (progress.messageSeen[2]) {
                   if (progress.stage == 3) {
                        infoLines = splitText(progress.messages[2], screenWidth - 10, textFont, '\n');
                        progress.messageSeen[2] = false;
                        progress.step++;
                        if (progress.active) {
                            infoLines = splitText(progress.messages[9], screenWidth - 10, textFont, '\n');
                            for (int i = 0; i < inventory.length; i++) {
                                if (inventory[i] == 0) {
                                    inventory[i] = progress.rewardItemIds[0];
                                    bagLevels[i] = 25;
                                    break;
                                }
                            }

                            for (int i = 0; i < inventory.length; i++) {
                                if (inventory[i] == 0) {
                                    inventory[i] = progress.rewardItemIds[1];
                                    bagLevels[i] = 15;
                                    break;
                                }
                            }

                            player.money += progress.rewardMoney;
                            player.experience += progress.rewardExp;
                            if (levelUp()) {
                                int posIndex = 0;
                                switch (player.jobType) {
                                    case 1:
                                        posIndex = 16;
                                        break;
                                    case 2:
                                        posIndex = 15;
                                        break;
                                    case 3:
                                        posIndex = 17;
                                        player.direction = 1;
                                        break;
                                    case 4:
                                        posIndex = 17;
                                        player.direction = -1;
                                        break;
                                }

                                player.setJobImage(posIndex);
                                setMessage("升级为" + player.level);
                            } else {
                                setMessage("获得" + progress.rewardExp + "经验");
                            }
                        }
                    } else if (progress.stage == 4) {
                       infoLines = splitText(progress.messages[2], screenWidth - 10, textFont, '\n');
                       progress.messageSeen[2] = false;
                       progress.messageSeen[5] = true;
                       progress.step++;
                   }

                    setStatusImage((byte)86);
                }else{
                    cursor = 0;
                    menuItems = splitText("购买魔法药水\n任务相关\n升级药水能力\n", screenWidth - 35, textFont, '\n');
                    gameState = 54;
                }
            }else if(tileX >= 33 && tileX <= 35 && tileY  >  0 && tileY <= 3){
                if (progress.messageSeen[3]) {

                    // Stage 5 pays when active, and stage 6 only shows text.
                    if (progress.stage == 5) {
                        infoLines = splitText(progress.messages[3], screenWidth - 10, textFont, '\n');
                        progress.messageSeen[3] = false;
                        progress.step++;
                        if (progress.active) {
                            // When active, this replaces the messages[3] text split just above.
                            infoLines = splitText(progress.messages[0], screenWidth - 10, textFont, '\n');
                            for (int i = 0; i < inventory.length; i++) {
                                if (inventory[i] == 0) {
                                    inventory[i] = progress.rewardItemIds[0];
                                    bagLevels[i] = 25;
                                    break;
                                }
                            }

                            for (int i = 0; i < inventory.length; i++) {
                                if (inventory[i] == 0) {
                                    inventory[i] = progress.rewardItemIds[1];
                                    bagLevels[i] = 10;
                                    break;
                                }
                            }

                            player.money += progress.rewardMoney;
                            player.experience += progress.rewardExp;
                            if (levelUp()) {
                                int posIndex = 0;
                                switch (player.jobType) {
                                    case 1:
                                        posIndex = 16;
                                        break;
                                    case 2:
                                        posIndex = 15;
                                        break;
                                    case 3:
                                        posIndex = 17;
                                        player.direction = 1;
                                        break;
                                    case 4:
                                        posIndex = 17;
                                        player.direction = -1;
                                        break;
                                }

                                player.setJobImage(posIndex);
                                setMessage("升级为" + player.level);
                            } else {
                                setMessage("获得" + progress.rewardExp + "经验");
                            }
                        }
                    } else if (progress.stage == 6) {
                        infoLines = splitText(progress.messages[3], screenWidth - 10, textFont, '\n');
                        progress.messageSeen[3] = false;
                        progress.step++;
                    }
                    setStatusImage((byte)82);
                }else{
                    cursor = 0;
                    menuItems = splitText("购买装备\n出售物品\n任务相关\n", screenWidth - 35, textFont, '\n');
                    gameState = 23;
                }

            }
            else if(tileX >= 7 && tileX <= 9 && tileY  >= 2 && tileY <= 4){
                // At stage 2 this branch sets progress.active, which the other givers check before
                // paying rewards. It pays its own reward at once and does not increment step.
                if (progress.messageSeen[6]) {
                    if (progress.stage == 2) {
                        infoLines = splitText(progress.messages[6], screenWidth - 10, textFont, '\n');
                        // Set before the rewards are granted. Later visits to the other givers see
                        // the quest as active.
                        progress.active = true;
                        progress.messageSeen[6] = false;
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

                        player.money += progress.rewardMoney;
                        player.experience += progress.rewardExp;
                        if (levelUp()) {
                            int posIndex = 0;
                            switch (player.jobType) {
                                case 1:
                                    posIndex = 16;
                                    break;
                                case 2:
                                    posIndex = 15;
                                    break;
                                case 3:
                                    posIndex = 17;
                                    player.direction = 1;
                                    break;
                                case 4:
                                    posIndex = 17;
                                    player.direction = -1;
                                    break;
                            }

                            player.setJobImage(posIndex);
                            setMessage("升级为" + player.level);
                        } else {
                            setMessage("获得" + progress.rewardExp + "经验");
                        }
                    }
                    // 任务确认
                    else if(progress.stage == 3){
                        infoLines = splitText(progress.messages[6], screenWidth - 10, textFont, '\n');
                        progress.messageSeen[6] = false;
                        progress.messageSeen[2] = true;
                        progress.step++;
                    }

                    // Runs whenever flag [6] was set, whatever the stage.
                    setStatusImage((byte)84);
                }else{
                    cursor = 0;
                    menuItems = splitText("仓库存储\n仓库支取\n任务相关\n", screenWidth - 35, textFont, '\n');
                    gameState = 56;
                }

            }
            else if(tileX >= 7 && tileX <= 9 && tileY  >= 21 && tileY <= 23){
                if (progress.messageSeen[7]) {
                    if (progress.stage == 8) {
                        infoLines = splitText(progress.messages[7], screenWidth - 10, textFont, '\n');
                        // Like the warehouse at stage 2, this marks the quest active and pays
                        // without incrementing step.
                        progress.active = true;
                        progress.messageSeen[7] = false;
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

                        player.money += progress.rewardMoney;
                        player.experience += progress.rewardExp;
                        if (levelUp()) {
                            int posIndex = 0;
                            switch (player.jobType) {
                                case 1:
                                    posIndex = 16;
                                    break;
                                case 2:
                                    posIndex = 15;
                                    break;
                                case 3:
                                    posIndex = 17;
                                    player.direction = 1;
                                    break;
                                case 4:
                                    posIndex = 17;
                                    player.direction = -1;
                                    break;
                            }

                            player.setJobImage(posIndex);
                            setMessage("升级为" + player.level);
                        } else {
                            setMessage("获得" + progress.rewardExp + "经验");
                        }
                    }else if(progress.stage == 9){
                        infoLines = splitText(progress.messages[7], screenWidth - 10, textFont, '\n');
                        progress.messageSeen[7] = false;
                        progress.messageSeen[4] = true;
                        // The hint is set after flag [4] is raised and before step advances. Both
                        // happen in the same visit, so their order has no visible effect between
                        // them.
                        progress.hint = "先去找“九黎村”技能师商量如何带来冰元素。然后到“荒寂沙漠”收集6块神圣冰块。“荒寂沙漠”由“郁林山”往东。";
                        progress.step++;
                    }
                    // Runs whenever flag [7] was set, whatever the stage.
                    setStatusImage((byte)89);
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
}
