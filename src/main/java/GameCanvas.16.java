import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    private String serverUrl = "http://games.example/gamecms/go/jpgd";
    private static int frameCounter;
    public static Image iconImage;
    private byte healStep;
    private final byte[] specialItemIds = {26, 27, 34};
    private Image backgroundImage;
    private Image[] iconImages;
    private Image[] frameImages;
    private int[] imageOffsets;
    private Image[] effectImages;
    private Player musicPlayer;
    public static int stageIndex;
    private String[] statLabels;
    private static String[] classRestrictions = {"\u86a9\u5c24", "\u9b54\u5c0a", "\u901a\u7528"};
    private static String[] slotRestrictions = {"\u6b66\u5668\u4e13\u7528", "\u9632\u5177\u4e13\u7528", "\u901a\u7528"};
    private static String[] bonusNames = {"", "\u5e78\u8fd0\u73875%", "\u6389\u5b9d\u73873%", "\u5438\u8840\u73873%",
            "\u66b4\u51fb\u73874%", "\u751f\u547d+100", "\u7cbe\u6c14+100", "\u56de\u57ce"};
    private static byte gameState;
    private Font textFont;
    static Hero hero;
    private static String[] infoLines;
    private byte bonusCount;
    private byte[] equippedIds;
    private byte[] displayedIds;
    /**
     * These three bag arrays are indexed in step: one entry per bag slot, where an id of 0 marks
     * the slot as empty.
     */
    private static byte[] bagIds;
    private static byte[] bagBonusTypes;
    private static byte[] bagUpgrades;
    /**
     * Equipped arrays are indexed by slot. Slot 0 feeds attack and any other slot feeds defense.
     */
    private byte[] equippedBonusTypes;
    private byte[] equippedUpgrades;
    private byte[] viewUpgrades;
    private byte[] compareBonusTypes;
    private byte[] compareUpgrades;
    private byte[] viewBonusTypes;
    private int cursorSection;
    private int bagCursor;
    private int pageIndex;
    public static MenuSlot[] slots = new MenuSlot[4];

    /**
     * Builds the popup text for ids[index]. ids is reused afterwards for the bonus-type and
     * upgrade arrays of the current screen, so the item id is read into itemId first.
     */
    private void buildItemInfo(byte[] ids, int index) {
        byte itemId;
        // An id of 0 or below is an empty slot and produces empty text.
        if ((itemId = ids[index]) <= 0) {
            infoLines = splitText("", 100, textFont, '\n');
            return;
        }
        // pick the bonus-type array that belongs to the current screen
        if (gameState != 17 && gameState != 81) {
            if (gameState == 69) {
                ids = viewBonusTypes;
            } else if (gameState == 57 || gameState == 67 || gameState == 19) {
                ids = bagBonusTypes;
            }
        } else if (cursorSection < 2) {
            ids = equippedBonusTypes;
            if (gameState == 81) {
                ids = compareBonusTypes;
            }
        } else {
            ids = bagBonusTypes;
        }
        // number of extra bonuses carried by the bonus type
        bonusCount = 0;
        // Bonus types 10-24 and 25-39 form two parallel bands of 1, 2, 3 and 4 extra bonuses (for
        // example 10-13 give one, 24 gives four). Types below 10 add none.
        if (ids[index] > 9 && ids[index] < 14 || ids[index] > 24 && ids[index] < 29) {
            bonusCount = 1;
        } else if (ids[index] > 13 && ids[index] < 20 || ids[index] > 28 && ids[index] < 35) {
            bonusCount = 2;
        } else if (ids[index] > 19 && ids[index] < 24 || ids[index] > 34 && ids[index] < 39) {
            bonusCount = 3;
        } else if (ids[index] == 24 || ids[index] == 39) {
            bonusCount = 4;
        }
        String bonus1 = null;
        String bonus2 = null;
        String bonus3 = null;
        String bonus4 = null;
        switch (bonusCount) {
            case 1:
                switch (ids[index]) {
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
                switch (ids[index]) {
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
                switch (ids[index]) {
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
                switch (ids[index]) {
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
                ids = viewUpgrades;
            } else if (gameState == 57 || gameState == 67 || gameState == 19) {
                ids = bagUpgrades;
            }
        } else if (cursorSection < 2) {
            ids = equippedUpgrades;
            if (gameState == 81) {
                ids = compareUpgrades;
            }
        } else {
            ids = bagUpgrades;
        }
        byte dataIndex;
        // Data entries 0..24 are gear with stats and a level line. Later entries take their text
        // from itemDescriptions at dataIndex - 25 and use column 2 as a slotRestrictions index
        // rather than a level.
        if ((dataIndex = (byte) (itemId - 1)) < 25) {
            // The level line shows upgrade+1, so an unupgraded item reads as level 1. The sell
            // value (column 6 times 50) is appended only on screen 67, or on screen 19 while
            // slots[2].level is below 5.
            infoLines = splitText(new StringBuffer().append(itemNames[dataIndex]).append("(").append(classRestrictions[itemData[dataIndex][1]]).append(")").append("\n")
                    .append(statLabels[2]).append("   ").append(ids[index] + 1).append("\n").append(statLabels[itemData[dataIndex][0]]).append("   ")
                    .append(itemData[dataIndex][3])
                    .append(ids[index] > 0
                    ? new StringBuffer().append("+").append(ids[index] < 6 ? ids[index] << 1 : ids[index] * (2 + ids[index] - 5))
                    .toString() : "").append("\n")
                    .append(bonus1 == null ? "" : new StringBuffer().append(bonus1).append("\n").toString())
                    .append(bonus2 == null ? "" : new StringBuffer().append(bonus2).append("\n").toString())
                    .append(bonus3 == null ? "" : new StringBuffer().append(bonus3).append("\n").toString())
                    .append(bonus4 == null ? "" : new StringBuffer().append(bonus4).append("\n").toString()).append(statLabels[3])
                    .append("   ").append(itemData[dataIndex][2]).append("\n")
                    .append(gameState != 67 && (gameState != 19 || slots[2].level >= 5) ? ""
                    : new StringBuffer().append(statLabels[4]).append("   ").append(itemData[dataIndex][6] * 50).toString()).toString(),
                    110, textFont, '\n');
            return;
        }
        infoLines = splitText(new StringBuffer().append(itemNames[dataIndex]).append("(").append(slotRestrictions[itemData[dataIndex][2]]).append(")").append("\n")
                .append(itemDescriptions[dataIndex - 25]).toString(), 110, textFont, '\n');
    }

    /**
     * bagIds, bagBonusTypes and bagUpgrades are parallel arrays and must always be shifted
     * together, or bonuses and upgrades end up on the wrong item.
     */
    private void compactBag() {
        for (int i = 0; i < bagIds.length; i++) {
            if (bagIds[i] <= 0) {
                for (int k = i; k < bagIds.length - 1; k++) {
                    bagIds[k] = bagIds[k + 1];
                    bagBonusTypes[k] = bagBonusTypes[k + 1];
                    bagUpgrades[k] = bagUpgrades[k + 1];
                }
            }
        }
        updateInventoryView(pageIndex);
    }

    /**
     * Moves the equipped item into the first bag slot whose id is 0. With no free slot it returns
     * false and leaves both the equipment and hero stats unchanged.
     */
    private boolean unequip(int slot) {
        int moved = 0;
        int i = 0;
        while (i < bagIds.length) {
            if (bagIds[i] != 0) {
                i++;
                continue;
            }
            bagIds[i] = equippedIds[slot];
            bagBonusTypes[i] = equippedBonusTypes[slot];
            bagUpgrades[i] = equippedUpgrades[slot];
            moved = 1;
            break;
        }
        if (moved != 0) {
            // Base stats and the upgrade bonus are taken off before the slot is cleared, because
            // both are computed from the slot's current contents.
            applyItemStats(equippedIds[slot] - 1, -1);
            if (equippedUpgrades[slot] > 0) {
                if (slot == 0) {
                    // Upgrade bonus is u*2 below level 6 and u*(u-3) from 6 up, so 5 gives 10, 6
                    // gives 18 and 7 gives 28. The same formula is used in buildItemInfo, unequip
                    // and equip, and any change must be made in all of them or equip/unequip will
                    // drift the stat.
                    hero.attack -= equippedUpgrades[slot] < 6 ? equippedUpgrades[slot] << 1 : equippedUpgrades[slot] * (2 + equippedUpgrades[slot] - 5);
                } else {
                    hero.defense -= equippedUpgrades[slot] < 6 ? equippedUpgrades[slot] << 1 : equippedUpgrades[slot] * (2 + equippedUpgrades[slot] - 5);
                }
            }
            equippedIds[slot] = 0;
            equippedBonusTypes[slot] = 0;
            equippedUpgrades[slot] = 0;
            updateInventoryView(pageIndex);
            return true;
        }
        return false;
    }

    /**
     * The slot comes from data column 0 and the required level from column 2. The item is named by
     * displayedIds[index], but its bonus and upgrade are taken from bagCursor, so both must point
     * at the same bag entry. Returns false if the hero's level is too low.
     */
    private boolean equip(int index) {
        byte slot = itemData[displayedIds[index] - 1][0];
        if (hero.level >= itemData[displayedIds[index] - 1][2]) {
            if (equippedIds[slot] == 0) {
                equippedIds[slot] = displayedIds[index];
                equippedBonusTypes[slot] = bagBonusTypes[bagCursor];
                equippedUpgrades[slot] = bagUpgrades[bagCursor];
                bagIds[bagCursor] = 0;
                bagBonusTypes[bagCursor] = 0;
                bagUpgrades[bagCursor] = 0;
                applyItemStats(equippedIds[slot] - 1, 1);
                if (equippedUpgrades[slot] > 0) {
                    if (slot == 0) {
                        hero.attack += equippedUpgrades[slot] < 6 ? equippedUpgrades[slot] << 1 : equippedUpgrades[slot] * (2 + equippedUpgrades[slot] - 5);
                    } else {
                        hero.defense += equippedUpgrades[slot] < 6 ? equippedUpgrades[slot] << 1 : equippedUpgrades[slot] * (2 + equippedUpgrades[slot] - 5);
                    }
                }
            } else {
                // swap the equipped item with the one in the bag
                byte oldId = equippedIds[slot];
                byte oldBonusType = equippedBonusTypes[slot];
                byte oldUpgrade;
                // Order matters here. The old upgrade bonus is removed before equippedUpgrades is
                // overwritten, and applyItemStats(-1) runs while equippedIds still holds the old
                // id, so the outgoing item's own stats are the ones taken off.
                if ((oldUpgrade = equippedUpgrades[slot]) > 0) {
                    if (slot == 0) {
                        hero.attack -= equippedUpgrades[slot] < 6 ? equippedUpgrades[slot] << 1 : equippedUpgrades[slot] * (2 + equippedUpgrades[slot] - 5);
                    } else {
                        hero.defense -= equippedUpgrades[slot] < 6 ? equippedUpgrades[slot] << 1 : equippedUpgrades[slot] * (2 + equippedUpgrades[slot] - 5);
                    }
                }
                equippedBonusTypes[slot] = bagBonusTypes[bagCursor];
                equippedUpgrades[slot] = bagUpgrades[bagCursor];
                applyItemStats(equippedIds[slot] - 1, -1);
                equippedIds[slot] = displayedIds[index];
                bagIds[bagCursor] = oldId;
                bagBonusTypes[bagCursor] = oldBonusType;
                bagUpgrades[bagCursor] = oldUpgrade;
                applyItemStats(equippedIds[slot] - 1, 1);
                if (equippedUpgrades[slot] > 0) {
                    if (slot == 0) {
                        hero.attack += equippedUpgrades[slot] < 6 ? equippedUpgrades[slot] << 1 : equippedUpgrades[slot] * (2 + equippedUpgrades[slot] - 5);
                    } else {
                        hero.defense += equippedUpgrades[slot] < 6 ? equippedUpgrades[slot] << 1 : equippedUpgrades[slot] * (2 + equippedUpgrades[slot] - 5);
                    }
                }
            }
            updateInventoryView(pageIndex);
            return true;
        }
        return false;
    }

    /**
     * sign is +1 to apply and -1 to remove. Type 0 changes attack by column 3, type 1 changes
     * defense by column 4, and any other type changes nothing.
     */
    private static void applyItemStats(int dataIndex, int sign) {
        switch (itemData[dataIndex][0]) {
            case 0:
                hero.attack += sign * itemData[dataIndex][3];
                return;
            case 1:
                hero.defense += sign * itemData[dataIndex][4];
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
        // Heals amount*healStep, capped at maxHp. There is no lower bound, so a negative product
        // lowers hp.
        hero.hp += amount * healStep;
        if (hero.hp > hero.maxHp) {
            hero.hp = hero.maxHp;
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
        hero.nextExp = expForLevel(hero.level);
        if (hero.exp < hero.nextExp) {
            return false;
        }
        hero.level++;
        hero.mp = hero.maxMp;
        hero.hp = hero.maxHp;
        hero.points += 5;
        return true;
    }
}
