import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Main game canvas and thread body. Every screen is identified by the static byte state, and
 * processKey decides what each screen does with one key press.
 */
public final class GameCanvas
  extends Canvas
  implements Runnable
{
  private String portalUrl = "http://portal.example/go";
  private Image backgroundImage;
  private static int tickCount;
  private boolean running;
  private Image panelImage;
  private static int loadStep;
  private static byte loadingStage;
  public static byte gameMode;
  public static int selectedSlot;
  private Image frameImage;
  private long lastFrameTime;
  public static boolean paused;
  public static Image[] heroImages;
  private Image dialogImage;
  public static Quest currentQuest;
  private Image questImage;
  public static Image shadowImage;
  public static Image hudImage;
  public static Image digitsImage;
  private Image itemFrameImage;
  private Image menuFrameImage;
  private Image cursorImage;
  public static Image[] effectImages;
  private byte potionLevel;
  /**
   * Rows are chosen by isMale (row 0 when set). Each row holds two pages of three ids.
   */
  private final byte[][] weaponShopItems = { { 1, 2, 3, 4, 5, 6 }, { 11, 12, 13, 14, 15, 16 } };
  private final byte[] armorShopItems = { 21, 22, 23 };
  private final byte[] gemShopItems = { 26, 27, 34 };
  private int potionPrice = 100;
  private Image potionImage;
  private int[] hpPotionCounts;
  private int[] mpPotionCounts;
  private int purchaseCount;
  private Image travelMapImage;
  private Image selectArrowImage;
  private int miniGameScore;
  private Image[] miniGameFrames;
  private Image[] effectFrames;
  private static boolean isMale;
  private FallingNote[] notes;
  private Image miniGameBackground;
  private Image yesImage;
  private Image noImage;
  private int[] noteSpeeds;
  private int[] notePositions;
  private Image[] upgradeIcons;
  private byte[] shortcutKeys;
  private Image[] itemImages;
  private Image boxImage;
  private Image plusImage;
  private Image loadingImage;
  private VolumeControl volumeControl;
  public static int volume;
  private byte previousState;
  private static byte pausedState;
  private byte returnState;
  private static byte state;
  private boolean keyUp;
  private boolean keyDown;
  private boolean keyLeft;
  private boolean keyRight;
  private boolean keyStar;
  private boolean keyPound;
  private boolean keyFire;
  private boolean keyNum0;
  private boolean keyNum1;
  private boolean keyNum2;
  private boolean keyNum3;
  private boolean keyNum7;
  private boolean keyNum8;
  private boolean keyNum9;
  private Font font;
  public static int screenWidth;
  public static int screenHeight;
  private static Image titleImage;
  private static Image[] titleImages;
  private static Image dialogBackground;
  private static Image miniGameOverlay;
  static int loadProgress;
  static Hero hero;
  private static int miniGameTimer;
  private int menuIndex;
  private static String[] textLines;
  private static String[] questTextLines;
  private boolean keyPending;
  private int lastKeyCode;
  private byte[] equippedItems;
  private byte[] visibleBagItems;
  /**
   * bagItems, bagItemLevels and bagItemGems are parallel by slot and must always be moved
   * together. The storage and synthesis arrays follow the same rule.
   */
  private static byte[] bagItems;
  private static byte[] bagItemLevels;
  private static byte[] bagItemGems;
  private byte[] storageItemGems;
  private byte[] synthesisItems;
  private byte[] synthesisLevels;
  private byte[] synthesisGems;
  private byte[] storageItems;
  private byte[] storageItemLevels;
  private int shopPage;
  private int cursorX;
  private int bagCursor;
  private int bagScroll;
  private int textTop;
  private int questTextTop;
  /**
   * Index 2 holds the current map, and its mapId drives the map checks in processKey.
   */
  public static MapLayer[] mapLayers = new MapLayer[4];
  private byte questCount;
  private short revealedChars;
  private short storyLength;
  private short storyDelay;
  private static byte revealStep = 18;
  private short storySpeed;
  private int pendingDelay;
  private String storyText;
  private int textScroll;
  private boolean storyMode;

  // Handles the pending key press according to the current screen state.
  private void processKey()
  {
    if (!keyPending) {
      return;
    }
    switch (state) {
      // Exit screen. Fire opens the portal URL and then ends the MIDlet. A failed request is
      // swallowed so that the exit still happens. The -7 key exits without opening the URL.
      case -124:
        if (mapKeyCode(lastKeyCode) == -5) {
          try {
            ((MIDlet) ARPGMIDlet.instance).platformRequest(this.portalUrl);
          } catch (Exception e) {}
          ((MIDlet) ARPGMIDlet.instance).notifyDestroyed();
        }
        if (mapKeyCode(lastKeyCode) == -7) {
          ((MIDlet) ARPGMIDlet.instance).notifyDestroyed();
        }
        break;
      case -3:
        // Intro text screens. On -3 or -2, the -7 key skips straight into a new game with isMale
        // set. Down, or KEY_NUM8 (56), only raises keyDown.
        if (lastKeyCode == -7) {
          freeMenuResources();
          isMale = true;
          startGame((byte) 0);
          break;
        }
        if (lastKeyCode != -2 && lastKeyCode != 56) {
          break;
        }
        keyDown = true;
        break;
      case -2:
        if (lastKeyCode == -7) {
          // A queued delay is copied into storyDelay on the first press only, then zeroed so later
          // presses do not reapply it.
          if (pendingDelay > 0) {
            storyDelay = (short) pendingDelay;
            pendingDelay = 0;
          }
          // Once the whole text is revealed, the next press starts the game.
          if (revealedChars >= storyLength) {
            freeMenuResources();
            isMale = true;
            startGame((byte) 0);
            break;
          }
          // Advances by one full step only while that stays below storyLength. Example: length
          // 100, revealed 90, step 18 gives 108, so this press does nothing and the rest appears
          // on its own.
          if (revealedChars + revealStep < storyLength) {
            revealedChars += revealStep;
            if (revealedChars > storyLength) {
              revealedChars = storyLength;
            }
          }
          break;
        }
        if (lastKeyCode != -2 && lastKeyCode != 56) {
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
        if (mapKeyCode(lastKeyCode) == -7) {
          // Closing any quest dialog frees its images and then advances the quest chain by at most
          // one step, and only when the current quest is completed. The dialog state tells which
          // step applies: -1 covers 1→2, 6→7 and 7→8; 84 covers 2→3; 86 covers 3→4; 87 covers 4→5;
          // 82 covers 5→6; 89 covers 8→9; 83 covers 9→10 through 12→13.
          questImage = null;
          selectArrowImage = null;
          System.gc();
          if (state == -1) {
            if (currentQuest.completed) {
              if (currentQuest.id == 1) {
                currentQuest = new Quest(2);
              } else if (currentQuest.id == 6) {
                currentQuest = new Quest(7);
              } else if (currentQuest.id == 7) {
                // This transition and the ones at 231 and 236 load a map and break before the
                // state = 6 below, so state is left as loadMap sets it.
                currentQuest = new Quest(8);
                loadMap(0);
                break;
              }
            }
          } else if (state == 84) {
            if (currentQuest.completed && currentQuest.id == 2) {
              currentQuest = new Quest(3);
            }
          } else if (state == 86) {
            if (currentQuest.completed && currentQuest.id == 3) {
              currentQuest = new Quest(4);
            }
          } else if (state == 87) {
            if (currentQuest.completed && currentQuest.id == 4) {
              currentQuest = new Quest(5);
            }
          } else if (state == 82) {
            if (currentQuest.completed && currentQuest.id == 5) {
              currentQuest = new Quest(6);
            }
          } else if (state == 89) {
            if (currentQuest.completed && currentQuest.id == 8) {
              currentQuest = new Quest(9);
            }
          } else if (state == 83 && currentQuest.completed) {
            if (currentQuest.id == 9) {
              currentQuest = new Quest(10);
            } else if (currentQuest.id == 10) {
              currentQuest = new Quest(11);
            } else {
              if (currentQuest.id == 11) {
                currentQuest = new Quest(12);
                loadMap(12);
                break;
              }
              if (currentQuest.id == 12) {
                currentQuest = new Quest(13);
                loadMap(0);
                break;
              }
            }
          }
          // Reached by every close that did not load a map, whether or not the quest advanced.
          state = 6;
          break;
        }
        if (mapKeyCode(lastKeyCode) == -2) {
          keyDown = true;
          break;
        }
        if (mapKeyCode(lastKeyCode) == -1) {
          keyUp = true;
        }
        break;
      case 2:
        switch (mapKeyCode(lastKeyCode)) {
          case -5:
            // Title menu with items 0 to 6. Items 3 to 5 record previousState = 2, so their
            // screens come back here: see 347 and 1902.
            switch (menuIndex) {
              case 0:
                revealedChars = 0;
                storyLength = (short) storyText.length();
                storySpeed = 150;
                storyMode = true;
                // The title images are dropped before the intro loads its own. System.gc() is only
                // a hint to the VM.
                titleImages = null;
                titleImage = null;
                System.gc();
                menuIndex = 0;
                startIntro((byte) 0);
                break;
              case 1:
                storyMode = false;
                titleImages = null;
                titleImage = null;
                System.gc();
                menuIndex = 0;
                // Continue only starts when a "MAN" save exists. Otherwise the menu stays on this
                // state with the title images already released.
                if (hasSaveData("MAN")) {
                  startGame((byte) 1);
                }
                break;
              case 2:
                try {
                  ((MIDlet) ARPGMIDlet.instance).platformRequest(this.portalUrl);
                } catch (Exception e) {}
                ((MIDlet) ARPGMIDlet.instance).notifyDestroyed();
                break;
              case 3:
                previousState = state;
                titleImage = null;
                if (dialogBackground == null) {
                  dialogBackground = loadImage("/red0.png");
                }
                state = 103;
                break;
              case 4:
                previousState = state;
                titleImage = null;
                if (dialogBackground == null) {
                  dialogBackground = loadImage("/red0.png");
                }
                textLines = wrapText(helpTexts[0], screenWidth - 10, font, '\n');
                textTop = 45;
                state = 3;
                break;
              case 5:
                previousState = state;
                titleImage = null;
                if (dialogBackground == null) {
                  dialogBackground = loadImage("/red0.png");
                }
                textLines = wrapText(helpTexts[1], screenWidth - 10, font, '\n');
                textTop = 35;
                state = 44;
                break;
              case 6:
                if (dialogBackground == null) {
                  dialogBackground = loadImage("/red0.png");
                }
                state = 108;
                break;
              default:
                break;
            }
            break;
          case -4:
            // Item 1 (continue) is skipped in both directions when no "MAN" save exists. The index
            // wraps from 7 to 0 and from -1 to 6.
            menuIndex++;
            if (menuIndex == 1 && !hasSaveData("MAN")) {
              menuIndex++;
            }
            if (menuIndex == 7) {
              menuIndex = 0;
            }
            break;
          case -3:
            menuIndex--;
            if (menuIndex == 1 && !hasSaveData("MAN")) {
              menuIndex--;
            }
            if (menuIndex == -1) {
              menuIndex = 6;
            }
            break;
          default:
            break;
        }
        break;
      case 3:
      case 44:
        if (lastKeyCode == -7) {
          // Help text opened from the title returns to the title and reloads its image. Opened
          // from anywhere else, it returns to the pause menu.
          if (previousState == 2) {
            textLines = null;
            dialogBackground = null;
            System.gc();
            if (titleImage == null) {
              titleImage = loadImage("/title.png");
            }
            state = 2;
            break;
          }
          openPauseMenu();
          break;
        }
        // Up accepts -1 or KEY_NUM2 (50). Down accepts -2 or KEY_NUM8 (56).
        if (lastKeyCode != -2 && lastKeyCode != 56) {
          if (lastKeyCode != -1 && lastKeyCode != 50) {
            break;
          }
          keyUp = true;
          break;
        }
        keyDown = true;
        break;
      // Message screens close on any key and return to returnState. Every caller must set
      // returnState before entering one of these states.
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
        state = returnState;
        break;
      case 6:
        switch (lastKeyCode) {
          case -7:
            openStatusMenu();
            break;
          case -6:
            openPauseMenu();
            break;
          case -5:
          case 53:
            // On maps with id above 1, other than 6, 11 and 12, fire only raises keyFire. Maps 0,
            // 1, 6, 11 and 12 first check each listed interactArea, each given by four bounds,
            // before the flag is set.
            if (mapLayers[2].mapId > 1 && mapLayers[2].mapId != 6 && mapLayers[2].mapId != 11 && mapLayers[2].mapId != 12) {
              keyFire = true;
              break;
            }
            if (mapLayers[2].mapId == 0) {
              interactArea(17, 19, 13, 15);
              keyFire = true;
              break;
            }
            if (mapLayers[2].mapId == 1) {
              interactArea(23, 25, 24, 26);
              interactArea(34, 36, 22, 24);
              interactArea(7, 9, 21, 23);
              interactArea(13, 15, 7, 9);
              interactArea(7, 9, 2, 4);
              interactArea(33, 35, 1, 3);
              keyFire = true;
              break;
            }
            if (mapLayers[2].mapId == 6) {
              interactArea(18, 20, 8, 10);
              keyFire = true;
              break;
            }
            if (mapLayers[2].mapId == 11) {
              interactArea(18, 20, 19, 21);
              keyFire = true;
              break;
            }
            if (mapLayers[2].mapId == 12) {
              interactArea(8, 10, 5, 7);
              keyFire = true;
            }
            break;
          case -4:
          // KEY_NUM4 and KEY_NUM6 only move. KEY_NUM2 and KEY_NUM8 below raise both their digit
          // flag and a direction flag.
          case 54:
            keyRight = true;
            break;
          case -3:
          case 52:
            keyLeft = true;
            break;
          case -2:
            keyDown = true;
            break;
          case -1:
            keyUp = true;
            break;
          case 35:
            keyPound = true;
            break;
          case 42:
            keyStar = true;
            break;
          case 48:
            keyNum0 = true;
            break;
          case 49:
            keyNum1 = true;
            break;
          case 50:
            keyNum2 = true;
            keyUp = true;
            break;
          case 51:
            keyNum3 = true;
            break;
          case 55:
            keyNum7 = true;
            break;
          case 56:
            keyNum8 = true;
            keyDown = true;
            break;
          case 57:
            keyNum9 = true;
            break;
          default:
            break;
        }
        break;
      // Like the group at 369: any key returns to returnState.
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
        state = returnState;
        break;
      case 8:
        if (mapKeyCode(lastKeyCode) == -5) {
          // Pages through textLines two lines at a time. When fewer than three lines remain past
          // textScroll, fire closes the text and returns to play. Example with 5 lines: scroll
          // 0→2→4, then the next press closes.
          if (textScroll < textLines.length - 2) {
            if (textLines.length - textScroll > 1) {
              textScroll += 2;
              break;
            }
            textScroll++;
            break;
          }
          state = 6;
        }
        break;
      case 10:
        if (mapKeyCode(lastKeyCode) == -7) {
          state = 21;
          break;
        }
        if (lastKeyCode != -2 && lastKeyCode != 56) {
          break;
        }
        keyDown = true;
        break;
      case 11:
        switch (mapKeyCode(lastKeyCode)) {
          case -7:
            menuIndex = 0;
            state = 6;
            break;
          case -5:
            // Pause menu items 0 to 4: resume, volume (102), help, shortcut setup (46), and
            // save-and-quit confirm (107). Up and down wrap around.
            switch (menuIndex) {
              case 0:
                menuIndex = 0;
                state = 6;
                break;
              case 1:
                state = 102;
                break;
              case 2:
                previousState = state;
                if (dialogBackground == null) {
                  dialogBackground = loadImage("/red0.png");
                }
                textLines = wrapText(helpTexts[0], screenWidth - 10, font, '\n');
                textTop = 45;
                state = 3;
                break;
              case 3:
                if (selectArrowImage == null) {
                  selectArrowImage = loadImage("/selarr.png");
                }
                menuIndex = 0;
                state = 46;
                break;
              case 4:
                if (dialogBackground == null) {
                  dialogBackground = loadImage("/red0.png");
                }
                state = 107;
                break;
              default:
                break;
            }
            break;
          case -2:
            if (++menuIndex > 4) {
              menuIndex = 0;
            }
            break;
          case -1:
            if (--menuIndex < 0) {
              menuIndex = 4;
            }
            break;
          default:
            break;
        }
        break;
      case 15:
        switch (mapKeyCode(lastKeyCode)) {
          case -7:
            menuIndex = 0;
            state = 6;
            break;
          case -5:
            switch (menuIndex) {
              case 0:
                // The plus marker is loaded only when there are points to spend. Screen 16
                // releases it when it closes.
                if (hero.freePoints > 0) {
                  plusImage = loadImage("/+.png");
                }
                menuIndex = 0;
                returnState = 15;
                state = 16;
                break;
              case 1:
                if (boxImage == null) {
                  boxImage = loadImage("/box.png");
                }
                refreshBag(0);
                returnState = 15;
                bagScroll = 0;
                bagCursor = 0;
                shopPage = 0;
                cursorX = 0;
                compactItems(bagItems);
                // Item images are indexed by item id and named "/<id>.png". Only equipped items
                // that are still missing an image are loaded.
                for (int i = 0; i < equippedItems.length; i++) {
                  if (equippedItems[i] > 0 && itemImages[equippedItems[i]] == null) {
                    itemImages[equippedItems[i]] = loadImage(new StringBuffer().append("/").append(equippedItems[i]).append(".png")
                        .toString());
                  }
                }
                if (selectArrowImage == null) {
                  selectArrowImage = loadImage("/selarr.png");
                }
                state = 17;
                selectItem(equippedItems, 0);
                break;
              case 2:
                compactItems(bagItems);
                bagScroll = 0;
                bagCursor = 0;
                shopPage = 0;
                cursorX = 0;
                refreshBag(0);
                returnState = state;
                if (selectArrowImage == null) {
                  selectArrowImage = loadImage("/selarr.png");
                }
                state = 19;
                selectItem(visibleBagItems, 0);
                break;
              case 3:
                menuIndex = 0;
                questCount = 1;
                state = 21;
                break;
              default:
                break;
            }
            break;
          case -2:
            if (++menuIndex > 3) {
              menuIndex = 0;
            }
            break;
          case -1:
            if (--menuIndex < 0) {
              menuIndex = 3;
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
        switch (mapKeyCode(lastKeyCode)) {
          case -7:
            if (plusImage != null) {
              plusImage = null;
            }
            menuIndex = 0;
            state = returnState;
            break;
          case -5:
            switch (menuIndex) {
              case 0:
                if (hero.freePoints > 0) {
                  hero.strength++;
                  // Attack rises on every odd strength value. Example: 0→1 adds 1 attack, 1→2 adds
                  // none, 2→3 adds 1. Vitality adds defense the same way, and intellect adds
                  // attack only when isMale is false.
                  if ((hero.strength - 1) % 2 == 0) {
                    hero.attack++;
                  }
                }
                break;
              case 1:
                if (hero.freePoints > 0) {
                  hero.vitality++;
                  if ((hero.vitality - 1) % 2 == 0) {
                    hero.defense++;
                  }
                }
                break;
              case 2:
                if (hero.freePoints > 0) {
                  hero.stamina++;
                  hero.maxHp += 5;
                }
                break;
              case 3:
                if (hero.freePoints > 0) {
                  hero.intellect++;
                  if ((hero.intellect - 1) % 2 == 0 && !isMale) {
                    hero.attack++;
                  }
                }
                break;
              case 4:
                if (hero.freePoints > 0) {
                  hero.spirit++;
                  hero.maxMp += 4;
                }
                break;
              default:
                break;
            }
            // One free point is spent per fire press, after the attribute change above. Nothing
            // changes once the points reach zero.
            if (hero.freePoints > 0) {
              hero.freePoints--;
            }
            break;
          case -4:
            if (menuIndex == 0) {
              menuIndex = 3;
              break;
            }
            if (menuIndex == 1) {
              menuIndex = 4;
            }
            break;
          case -3:
            if (menuIndex == 3) {
              menuIndex = 0;
              break;
            }
            if (menuIndex == 4) {
              menuIndex = 1;
            }
            break;
          case -2:
            if (menuIndex == 0) {
              menuIndex = 1;
              break;
            }
            if (menuIndex == 1) {
              menuIndex = 2;
              break;
            }
            if (menuIndex == 3) {
              menuIndex = 4;
            }
            break;
          case -1:
            if (menuIndex == 2) {
              menuIndex = 1;
              break;
            }
            if (menuIndex == 1) {
              menuIndex = 0;
              break;
            }
            if (menuIndex == 4) {
              menuIndex = 3;
            }
            break;
          default:
            break;
        }
        break;
      // Equipment screen (17) and synthesis screen (81). cursorX 0 and 1 are the two slots.
      // cursorX stays 2 while the cursor is in the bag list, and bagCursor then picks the bag
      // index.
      case 17:
      case 81:
        switch (mapKeyCode(lastKeyCode)) {
          case -7:
            if (state == 17) {
              itemImages = null;
              state = 15;
              break;
            }
            if (state == 81) {
              // In synthesis, the back key with the cursor on a filled slot returns only that
              // slot's item to the first empty bag slot and stays on the screen. Otherwise both
              // slots are emptied into the bag and the screen returns to menu 61. An item that
              // finds no empty bag slot stays in its synthesis slot.
              if (cursorX < 2) {
                if (synthesisItems[0] == 0 && synthesisItems[1] == 0) {
                  itemImages = null;
                  menuIndex = 0;
                  textLines = wrapText("\u6211\u8981\u5408\u6210\n\u4efb\u52a1\u76f8\u5173\n", screenWidth - 35, font,
                      '\n');
                  state = 61;
                } else {
                  if (synthesisItems[cursorX] > 0) {
                    for (int i = 0; i < bagItems.length; i++) {
                      if (bagItems[i] == 0) {
                        bagItems[i] = synthesisItems[cursorX];
                        bagItemLevels[i] = synthesisLevels[cursorX];
                        bagItemGems[i] = synthesisGems[cursorX];
                        synthesisItems[cursorX] = 0;
                        synthesisLevels[cursorX] = 0;
                        synthesisGems[cursorX] = 0;
                        refreshBag(bagScroll);
                        break;
                      }
                    }
                    break;
                  }
                  for (int i = 0; i < 2; i++) {
                    if (synthesisItems[i] > 0) {
                      for (int slot = 0; slot < bagItems.length; slot++) {
                        if (bagItems[slot] == 0) {
                          bagItems[slot] = synthesisItems[i];
                          bagItemLevels[slot] = synthesisLevels[i];
                          bagItemGems[slot] = synthesisGems[i];
                          synthesisItems[i] = 0;
                          synthesisLevels[i] = 0;
                          synthesisGems[i] = 0;
                          break;
                        }
                      }
                    }
                  }
                  itemImages = null;
                  menuIndex = 0;
                  textLines = wrapText("\u6211\u8981\u5408\u6210\n\u4efb\u52a1\u76f8\u5173\n", screenWidth - 35, font,
                      '\n');
                  state = 61;
                }
              } else {
                for (int i = 0; i < 2; i++) {
                  if (synthesisItems[i] > 0) {
                    for (int slot = 0; slot < bagItems.length; slot++) {
                      if (bagItems[slot] == 0) {
                        bagItems[slot] = synthesisItems[i];
                        bagItemLevels[slot] = synthesisLevels[i];
                        bagItemGems[slot] = synthesisGems[i];
                        synthesisItems[i] = 0;
                        synthesisLevels[i] = 0;
                        synthesisGems[i] = 0;
                        break;
                      }
                    }
                  }
                }
                itemImages = null;
                menuIndex = 0;
                textLines = wrapText("\u6211\u8981\u5408\u6210\n\u4efb\u52a1\u76f8\u5173\n", screenWidth - 35, font, '\n');
                state = 61;
              }
            }
            break;
          case -5:
            if (state == 17) {
              boolean hasItem = false;
              // visibleBagItems holds only the rows on screen, so it is indexed by bagCursor -
              // bagScroll, while bagItems is indexed by bagCursor.
              if (cursorX < 2) {
                if (equippedItems[cursorX] > 0) {
                  hasItem = true;
                }
              } else if (visibleBagItems[bagCursor - bagScroll] > 0) {
                hasItem = true;
              }
              // Bag item ids above 25 cannot be equipped and show message 24.
              if (bagItems[bagCursor] > 25 && cursorX >= 2) {
                returnState = state;
              } else {
                if (!hasItem) {
                  break;
                }
                returnState = state;
                if (cursorX < 2) {
                  if (!unequipSlot(cursorX)) {
                    showMessage(26);
                  }
                  break;
                }
                // Item ids are 1-based rows of itemTable. The item is equipped only when column 1
                // differs from the isMale flag (1 or 0). A match falls through to message 24.
                if (itemTable[bagItems[bagCursor] - 1][1] != (isMale ? 1 : 0)) {
                  if (!equipFromBag(bagCursor - bagScroll)) {
                    showMessage(25);
                  }
                  break;
                }
              }
              showMessage(24);
              break;
            }
            handleSynthesis();
            break;
          case -4:
            if (cursorX == 0) {
              cursorX = 1;
              selectItem(state == 17 ? equippedItems : synthesisItems, cursorX);
            }
            break;
          case -3:
            if (cursorX == 1) {
              cursorX = 0;
              selectItem(state == 17 ? equippedItems : synthesisItems, cursorX);
            }
            break;
          case -2:
            // Down from slot 0 does nothing. Down from slot 1 enters the bag list.
            if (cursorX != 0) {
              if (cursorX < 2) {
                cursorX++;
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
                  refreshBag(bagScroll);
                }
                updateItemInfo();
              }
              selectItem(bagItems, bagCursor);
            }
            break;
          case -1:
            if (cursorX >= 2) {
              // Up from the top bag row, with no scroll, returns the cursor to slot 1.
              if (cursorX == 2 && bagCursor == 0 && bagScroll == 0) {
                cursorX = 1;
                updateItemInfo();
                selectItem(state == 17 ? equippedItems : synthesisItems, cursorX);
              } else {
                if (--bagCursor < 0) {
                  bagCursor = 0;
                }
                if (bagCursor < bagScroll) {
                  bagScroll--;
                  if (bagScroll < 0) {
                    bagScroll = 0;
                  }
                  refreshBag(bagScroll);
                }
                selectItem(bagItems, bagCursor);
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
        switch (mapKeyCode(lastKeyCode)) {
          case -7:
            itemImages = null;
            selectArrowImage = null;
            menuIndex = 0;
            bagScroll = 0;
            bagCursor = 0;
            shopPage = 0;
            cursorX = 0;
            if (state == 67) {
              textLines = wrapText("\u8d2d\u4e70\u88c5\u5907\n\u51fa\u552e\u7269\u54c1\n\u4efb\u52a1\u76f8\u5173\n",
                  screenWidth - 35, font, '\n');
              state = 23;
              break;
            }
            if (state == 57) {
              textLines = wrapText("\u4ed3\u5e93\u5b58\u50a8\n\u4ed3\u5e93\u652f\u53d6\n\u4efb\u52a1\u76f8\u5173\n",
                  screenWidth - 35, font, '\n');
              state = 56;
              break;
            }
            if (state == 19) {
              state = 15;
            }
            break;
          case -5:
            if (state == 67) {
              if (bagItems[bagCursor] > 0) {
                // The sell price is itemTable column 6 × 50, half the shop price of column 6 ×
                // 100. Example: a column value of 3 sells for 150 and costs 300.
                hero.gold += itemTable[bagItems[bagCursor] - 1][6] * 50;
                bagItems[bagCursor] = 0;
                bagItemLevels[bagCursor] = 0;
                bagItemGems[bagCursor] = 0;
                refreshBag(bagScroll);
                returnState = 67;
                showMessage(16);
              }
              break;
            }
            if (state == 57) {
              // The deposit goes into the first empty storage slot. If that slot exists but the
              // bag cell is empty, no message is shown. Message 19 means storage is full.
              boolean foundSlot = false;
              int result = 0;
              for (int i = 0; i < storageItems.length; i++) {
                if (storageItems[i] != 0) {
                  continue;
                }
                if (bagItems[bagCursor] > 0) {
                  storageItems[i] = bagItems[bagCursor];
                  storageItemLevels[i] = bagItemLevels[bagCursor];
                  storageItemGems[i] = bagItemGems[bagCursor];
                  bagItemLevels[bagCursor] = 0;
                  bagItemGems[bagCursor] = 0;
                  bagItems[bagCursor] = 0;
                  refreshBag(bagScroll);
                  result = 3;
                }
                foundSlot = true;
                break;
              }
              if (!foundSlot) {
                result = 2;
              }
              returnState = state;
              if (result == 3) {
                showMessage(18);
                break;
              }
              if (result == 2) {
                showMessage(19);
              }
              break;
            }
            if (state == 19) {
              // Items sell only on maps 0 and 1. Elsewhere, fire discards the item, except id 34,
              // which is consumed and loads map 1.
              if (mapLayers[2].mapId < 2) {
                if (bagItems[bagCursor] > 0) {
                  hero.gold += itemTable[bagItems[bagCursor] - 1][6] * 50;
                  bagItems[bagCursor] = 0;
                  bagItemLevels[bagCursor] = 0;
                  bagItemGems[bagCursor] = 0;
                  refreshBag(bagScroll);
                  returnState = 19;
                  showMessage(16);
                }
              } else if (bagItems[bagCursor] == 34) {
                bagItems[bagCursor] = 0;
                loadMap(1);
              } else if (bagItems[bagCursor] > 0) {
                bagItems[bagCursor] = 0;
                bagItemLevels[bagCursor] = 0;
                bagItemGems[bagCursor] = 0;
                refreshBag(bagScroll);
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
              refreshBag(bagScroll);
            }
            updateItemInfo();
            selectItem(bagItems, bagCursor);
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
              refreshBag(bagScroll);
            }
            selectItem(bagItems, bagCursor);
            updateItemInfo();
            break;
          default:
            break;
        }
        break;
      case 21:
        switch (mapKeyCode(lastKeyCode)) {
          case -7:
            menuIndex = 0;
            state = 6;
            break;
          case -5:
            {
              String text = currentQuest.description;
              // When the quest needs kills, the kill progress is added under the description. An
              // inactive quest shows texts[10] in place of all of this.
              if (currentQuest.requiredCounts[0] != 0) {
                if (currentQuest.targets.length > 1) {
                  text = new StringBuffer().append(currentQuest.description).append("\n").append(currentQuest.targetNames[0])
                      .append(currentQuest.killCounts[0]).append("/").append(currentQuest.targetNames[1]).append("\n")
                      .append(currentQuest.targetNames[1]).append(currentQuest.killCounts[1]).append("/").append(currentQuest.targetNames[1])
                      .toString();
                } else {
                  text = new StringBuffer().append(currentQuest.description).append("\n").append(currentQuest.targetNames[0])
                      .append(currentQuest.killCounts[0]).append("/").append(currentQuest.requiredCounts[0]).toString();
                }
              }
              if (currentQuest.active == 0) {
                text = currentQuest.texts[10];
              }
              questTextTop = 40;
              textLines = wrapText(text, screenWidth - 10, font, '\n');
              state = 10;
              break;
            }
          case -2:
            // The quest list wraps within questCount, which screen 15 sets to 1 before opening it.
            if (++menuIndex > questCount - 1) {
              menuIndex = 0;
            }
            break;
          case -1:
            if (--menuIndex < 0) {
              menuIndex = questCount - 1;
            }
            break;
          default:
            break;
        }
        break;
      case 22:
      case 24:
      case 25:
        switch (mapKeyCode(lastKeyCode)) {
          case -7:
            itemImages = null;
            textLines = wrapText("\u8d2d\u4e70\u6b66\u5668\n\u8d2d\u4e70\u9632\u5177\n\u8d2d\u4e70\u5b9d\u77f3\n",
                screenWidth - 35, font, '\n');
            state = 53;
            break;
          case -5:
            {
              boolean foundSlot = false;
              int result = 0;
              // Weapon shop cursorX 3 switches between the two pages of three items, and no
              // purchase is made. The armor and gem shops have only cursorX 0 to 2.
              if (cursorX != 3) {
                for (int i = 0; i < bagItems.length; i++) {
                  if (bagItems[i] != 0) {
                    continue;
                  }
                  if (state == 22) {
                    // The weapon row is chosen by isMale, and the item index is shopPage * 3 +
                    // cursorX. Example: page 1, cursor 2 gives index 5. The price is column 6 ×
                    // 100, and the item goes into the first empty bag slot.
                    if (hero.gold >= itemTable[weaponShopItems[isMale ? 0 : 1][shopPage * 3 + cursorX] - 1][6] * 100) {
                      bagItems[i] = weaponShopItems[isMale ? 0 : 1][shopPage * 3 + cursorX];
                      hero.gold -= itemTable[weaponShopItems[isMale ? 0 : 1][shopPage * 3 + cursorX] - 1][6] * 100;
                      result = 3;
                    } else {
                      result = 1;
                    }
                  } else if (state == 24) {
                    if (hero.gold >= itemTable[armorShopItems[cursorX] - 1][6] * 100) {
                      bagItems[i] = armorShopItems[cursorX];
                      hero.gold -= itemTable[armorShopItems[cursorX] - 1][6] * 100;
                      result = 3;
                    } else {
                      result = 1;
                    }
                  } else if (state == 25) {
                    if (hero.gold >= itemTable[this.gemShopItems[cursorX] - 1][6] * 100) {
                      bagItems[i] = this.gemShopItems[cursorX];
                      hero.gold -= itemTable[this.gemShopItems[cursorX] - 1][6] * 100;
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
              returnState = state;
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
            if (state == 22) {
              if (++cursorX > 3) {
                cursorX = 0;
              }
              break;
            }
            if (state == 24) {
              if (++cursorX > 2) {
                cursorX = 0;
              }
              break;
            }
            if (state == 25 && ++cursorX > 2) {
              cursorX = 0;
            }
            break;
          case -1:
            if (--cursorX < 0) {
              if (state == 22) {
                cursorX = 3;
              } else if (state == 24) {
                cursorX = 2;
              } else if (state == 25) {
                cursorX = 2;
              }
            }
            break;
          default:
            break;
        }
        break;
      // Three-item NPC menus: 23 buy/sell/quest, 53 weapons/armor/gems, 56 deposit/withdraw/quest,
      // 55 reset/save/quest. Their quest entries open dialogs 82, 84 and 89, which select the
      // quest step at 189.
      case 23:
      case 53:
      case 55:
      case 56:
        if (mapKeyCode(lastKeyCode) == -5) {
          if (menuIndex == 0) {
            if (state == 23) {
              textLines = wrapText("\u8d2d\u4e70\u6b66\u5668\n\u8d2d\u4e70\u9632\u5177\n\u8d2d\u4e70\u5b9d\u77f3\n",
                  screenWidth - 35, font, '\n');
              state = 53;
              break;
            }
            if (state == 53) {
              // This array is indexed by item id, not by slot, so bagItems.length must exceed the
              // largest shop id, 34.
              itemImages = new Image[bagItems.length];
              for (int i = 0; i < 6; i++) {
                itemImages[weaponShopItems[isMale ? 0 : 1][i]] = loadImage(new StringBuffer().append("/")
                    .append(weaponShopItems[isMale ? 0 : 1][i]).append(".png").toString());
              }
              bagScroll = 0;
              bagCursor = 0;
              shopPage = 0;
              cursorX = 0;
              state = 22;
              break;
            }
            if (state == 56) {
              compactItems(bagItems);
              bagScroll = 0;
              bagCursor = 0;
              shopPage = 0;
              cursorX = 0;
              refreshBag(0);
              returnState = state;
              if (selectArrowImage == null) {
                selectArrowImage = loadImage("/selarr.png");
              }
              state = 57;
              selectItem(visibleBagItems, 0);
              break;
            }
            if (state == 55) {
              textLines = wrapText("\u6211\u53ef\u4ee5\u4e3a\u60a8\u6e05\u6d17\u8eab\u4e0a\u7684\u5c5e\u6027\u70b9\u3002\n",
                  screenWidth - 35, font, '\n');
              state = 74;
            }
            break;
          }
          if (menuIndex == 1) {
            if (state == 23) {
              compactItems(bagItems);
              bagScroll = 0;
              bagCursor = 0;
              shopPage = 0;
              cursorX = 0;
              refreshBag(0);
              returnState = state;
              if (selectArrowImage == null) {
                selectArrowImage = loadImage("/selarr.png");
              }
              state = 67;
              selectItem(visibleBagItems, 0);
              break;
            }
            if (state == 53) {
              itemImages = new Image[bagItems.length];
              for (int i = 0; i < 3; i++) {
                itemImages[armorShopItems[i]] = loadImage(new StringBuffer().append("/").append(armorShopItems[i]).append(".png")
                    .toString());
              }
              bagScroll = 0;
              bagCursor = 0;
              shopPage = 0;
              cursorX = 0;
              state = 24;
              break;
            }
            if (state == 56) {
              compactItems(storageItems);
              bagScroll = 0;
              bagCursor = 0;
              shopPage = 0;
              cursorX = 0;
              refreshStorage(0);
              returnState = state;
              if (selectArrowImage == null) {
                selectArrowImage = loadImage("/selarr.png");
              }
              state = 69;
              selectItem(visibleBagItems, 0);
              break;
            }
            if (state == 55) {
              saveProgress();
              showMessage(31);
            }
            break;
          }
          if (menuIndex == 2) {
            if (state == 23) {
              String text;
              if (currentQuest.active == 0) {
                text = currentQuest.texts[10];
              } else {
                text = currentQuest.description;
              }
              questTextLines = wrapText(text, screenWidth - 10, font, '\n');
              showQuestDialog((byte) 82);
              break;
            }
            if (state == 53) {
              itemImages = new Image[bagItems.length];
              for (int i = 0; i < this.gemShopItems.length; i++) {
                itemImages[this.gemShopItems[i]] = loadImage(new StringBuffer().append("/").append(this.gemShopItems[i]).append(".png")
                    .toString());
              }
              bagScroll = 0;
              bagCursor = 0;
              shopPage = 0;
              cursorX = 0;
              state = 25;
              break;
            }
            if (state == 56) {
              String text;
              if (currentQuest.active == 0) {
                text = currentQuest.texts[10];
              } else {
                text = currentQuest.description;
              }
              questTextLines = wrapText(text, screenWidth - 10, font, '\n');
              showQuestDialog((byte) 84);
              break;
            }
            if (state == 55) {
              String text;
              if (currentQuest.active == 0) {
                text = currentQuest.texts[10];
              } else {
                text = currentQuest.description;
              }
              questTextLines = wrapText(text, screenWidth - 10, font, '\n');
              showQuestDialog((byte) 89);
            }
          }
          break;
        }
        if (mapKeyCode(lastKeyCode) == -1) {
          if (--menuIndex < 0) {
            menuIndex = 2;
          }
          break;
        }
        if (mapKeyCode(lastKeyCode) == -2) {
          if (++menuIndex > 2) {
            menuIndex = 0;
          }
          break;
        }
        if (mapKeyCode(lastKeyCode) == -7) {
          bagScroll = 0;
          bagCursor = 0;
          shopPage = 0;
          cursorX = 0;
          // Back from the category menu 53 returns to merchant menu 23. Menus 23, 55 and 56 return
          // to play.
          if (state != 23 && state != 55) {
            if (state == 53) {
              menuIndex = 0;
              textLines = wrapText("\u8d2d\u4e70\u88c5\u5907\n\u51fa\u552e\u7269\u54c1\n\u4efb\u52a1\u76f8\u5173\n",
                  screenWidth - 35, font, '\n');
              state = 23;
              break;
            }
            if (state == 56) {
              state = 6;
            }
            break;
          }
          state = 6;
        }
        break;
      case 39:
      case 46:
        switch (mapKeyCode(lastKeyCode)) {
          case -7:
            menuIndex = 0;
            selectArrowImage = null;
            if (state == 46) {
              state = 11;
              break;
            }
            state = 6;
            break;
          case -5:
            if (state == 46) {
              cursorX = 0;
              state = 40;
              break;
            }
            if (state == 39) {
              returnState = state;
              switch (menuIndex) {
                case 0:
                case 1:
                  showMessage(12);
                  break;
                case 2:
                case 3:
                case 4:
                case 5:
                  if (hero.rank < menuIndex) {
                    showMessage(13);
                    break;
                  }
                  if (hero.rank > menuIndex) {
                    showMessage(12);
                    break;
                  }
                  // Rank step menuIndex 2 to 5 requires rank == menuIndex, gold of at least
                  // menuIndex × 1000 and a level of at least menuIndex × 4. Example: index 3 needs
                  // rank 3, 3000 gold and level 12, and gives rank 4.
                  if (hero.gold < menuIndex * 1000) {
                    showMessage(11);
                    break;
                  }
                  if (hero.level < menuIndex << 2) {
                    showMessage(33);
                    break;
                  }
                  if (hero.rank == menuIndex) {
                    hero.rank++;
                    hero.gold -= menuIndex * 1000;
                    showMessage(14);
                  }
                  break;
                default:
                  break;
              }
            }
            break;
          case -4:
            // Screens 39 and 46 share this wrap, so upgradeIcons must be loaded on both.
            if (++menuIndex > upgradeIcons.length - 1) {
              menuIndex = 0;
            }
            break;
          case -3:
            if (--menuIndex < 0) {
              menuIndex = upgradeIcons.length - 1;
            }
            break;
          default:
            break;
        }
        break;
      case 40:
        switch (mapKeyCode(lastKeyCode)) {
          case -7:
            state = 46;
            break;
          case -5:
            // Swap the chosen shortcut with the slot that already holds it.
            for (int i = 0; i < shortcutKeys.length; i++) {
              // The shortcut values stay unique. Example: {0,1,2} with slot 0 set to 2 becomes
              // {2,1,0}.
              if (shortcutKeys[i] == (byte) cursorX) {
                shortcutKeys[i] = shortcutKeys[menuIndex];
              }
            }
            shortcutKeys[menuIndex] = (byte) cursorX;
            returnState = state;
            showMessage(30);
            break;
          case -4:
            // A shortcut value is one of 0 to 4 and wraps at both ends.
            if (++cursorX > 4) {
              cursorX = 0;
            }
            break;
          case -3:
            if (--cursorX < 0) {
              cursorX = 4;
            }
            break;
          default:
            break;
        }
        break;
      // Two-option menus: 61 opens synthesis or quest 87, 58 opens rank upgrade or quest 83, and
      // 60 opens the point reset. Any listed up or down code flips menuIndex between 0 and 1.
      case 47:
      case 58:
      case 60:
      case 61:
        if (lastKeyCode == -7) {
          state = 6;
          break;
        }
        if (mapKeyCode(lastKeyCode) == -5) {
          if (menuIndex == 0) {
            if (state != 47) {
              if (state == 60) {
                textLines = wrapText("\u6211\u53ef\u4ee5\u4e3a\u60a8\u6e05\u6d17\u8eab\u4e0a\u7684\u5c5e\u6027\u70b9\n",
                    screenWidth - 35, font, '\n');
                state = 74;
                break;
              }
              if (state == 61) {
                compactItems(bagItems);
                bagScroll = 0;
                bagCursor = 0;
                shopPage = 0;
                cursorX = 0;
                refreshBag(0);
                returnState = state;
                if (selectArrowImage == null) {
                  selectArrowImage = loadImage("/selarr.png");
                }
                state = 81;
                selectItem(equippedItems, 0);
                break;
              }
              if (state == 58) {
                if (selectArrowImage == null) {
                  selectArrowImage = loadImage("/selarr.png");
                }
                menuIndex = 0;
                state = 39;
              }
            }
            break;
          }
          if (menuIndex == 1 && state != 47 && state != 60) {
            if (state == 61) {
              String text;
              if (currentQuest.active == 0) {
                text = currentQuest.texts[10];
              } else {
                text = currentQuest.description;
              }
              questTextLines = wrapText(text, screenWidth - 10, font, '\n');
              showQuestDialog((byte) 87);
              break;
            }
            if (state == 58) {
              String text;
              if (currentQuest.active == 0) {
                text = currentQuest.texts[10];
              } else {
                text = currentQuest.description;
              }
              questTextLines = wrapText(text, screenWidth - 10, font, '\n');
              showQuestDialog((byte) 83);
            }
          }
          break;
        }
        if (lastKeyCode != -2 && lastKeyCode != 56 && lastKeyCode != -1 && lastKeyCode != 52) {
          break;
        }
        menuIndex = 1 - menuIndex;
        break;
      case 48:
        if (lastKeyCode == -7) {
          state = 47;
        }
        break;
      case 49:
      case 63:
        switch (mapKeyCode(lastKeyCode)) {
          case -7:
          case -5:
            menuIndex = 0;
            yesImage = loadImage("/shi.png");
            noImage = loadImage("/fou.png");
            state = 64;
            break;
          default:
            break;
        }
        break;
      case 51:
        for (int i = 0; i < ((Object[]) null).length; i++) {
          if (lastKeyCode - 48 == ((FallingNote) null).keyDigit && ((int[]) null)[i] < screenHeight - 25 && ((int[]) null)[i] > 30) {
            hitNote((FallingNote) null, 10);
            miniGameScore += 10;
          }
        }
        break;
      case 54:
        if (mapKeyCode(lastKeyCode) == -5) {
          if (menuIndex == 0) {
            state = 66;
            purchaseCount = 0;
            selectArrowImage = loadImage("/selarr.png");
            potionImage = loadImage("/36.png");
            break;
          }
          if (menuIndex == 1) {
            questTextLines = wrapText(currentQuest.description, screenWidth - 10, font, '\n');
            showQuestDialog((byte) 86);
            break;
          }
          if (menuIndex == 2) {
            // The next potion level needs hero level potionLevel × 10 and potionLevel² × 10000
            // gold. Example: level 2 needs hero level 20 and 40000 gold. A byte level of at most
            // 127 keeps the cost below the int limit, at 161290000.
            textLines = wrapText(new StringBuffer().append("\u5f53\u524d\u836f\u6c34\u7b49\u7ea7\u4e3a").append(potionLevel)
                .append("\u7ea7\uff0c\u9700\u8981").append(potionLevel * 10).append("\u7ea7\u548c")
                .append(10000 * potionLevel * potionLevel)
                .append("\u91d1\u5e01\uff0c\u786e\u5b9a\u8981\u5347\u7ea7\u836f\u6c34\u5417\uff1f")
                .toString(), screenWidth - 20, font, '\n');
            state = 92;
          }
          break;
        }
        if (mapKeyCode(lastKeyCode) == -1) {
          if (--menuIndex < 0) {
            menuIndex = 2;
          }
          break;
        }
        if (mapKeyCode(lastKeyCode) == -2) {
          if (++menuIndex > 2) {
            menuIndex = 0;
          }
          break;
        }
        if (mapKeyCode(lastKeyCode) == -7) {
          state = 6;
        }
        break;
      case 62:
        switch (mapKeyCode(lastKeyCode)) {
          case -5:
            // The four speeds are fixed per run. The score starts at the selected option index.
            noteSpeeds = new int[4];
            noteSpeeds[0] = 33;
            noteSpeeds[1] = 23;
            noteSpeeds[2] = 11;
            noteSpeeds[3] = 0;
            miniGameTimer = 0;
            state = 48;
            miniGameScore = menuIndex;
            break;
          case -4:
            if (++menuIndex > 3) {
              menuIndex = 0;
            }
            break;
          case -3:
            if (--menuIndex < 0) {
              menuIndex = 3;
            }
            break;
          default:
            break;
        }
        break;
      case 64:
        switch (mapKeyCode(lastKeyCode)) {
          case -5:
            if (menuIndex == 0) {
              yesImage = null;
              noImage = null;
              menuIndex = 0;
              state = 62;
              break;
            }
            // "No" releases every mini-game resource before returning to play.
            menuIndex = 0;
            state = 6;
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
            menuIndex = 1 - menuIndex;
            break;
          default:
            break;
        }
        break;
      case 65:
      case 66:
        if (mapKeyCode(lastKeyCode) == -5) {
          // A purchase applies only when gold covers purchaseCount × potionPrice, and the count is
          // reset afterwards. State 65 adds to the HP stock, 66 to the MP stock, each at index 0
          // when isMale is set and 1 otherwise.
          if (hero.gold >= purchaseCount * potionPrice) {
            if (state == 65) {
              hpPotionCounts[isMale ? 0 : 1] += purchaseCount;
            } else {
              mpPotionCounts[isMale ? 0 : 1] += purchaseCount;
            }
            hero.gold -= purchaseCount * potionPrice;
            purchaseCount = 0;
          }
          break;
        }
        if (mapKeyCode(lastKeyCode) == -3) {
          if (purchaseCount > 0) {
            purchaseCount--;
          }
          break;
        }
        if (mapKeyCode(lastKeyCode) == -4) {
          // The stock plus the pending count stays at most 99. Example: stock 97 allows a count of
          // 2, giving 99.
          if (hero.gold >= purchaseCount * potionPrice && (state == 65 ? hpPotionCounts[isMale ? 0 : 1] : mpPotionCounts[isMale ? 0 : 1]) + purchaseCount < 99) {
            purchaseCount++;
          }
          break;
        }
        if (mapKeyCode(lastKeyCode) == -7) {
          selectArrowImage = null;
          potionImage = null;
          state = 54;
        }
        break;
      case 69:
        switch (mapKeyCode(lastKeyCode)) {
          case -7:
            itemImages = null;
            selectArrowImage = null;
            menuIndex = 0;
            bagScroll = 0;
            bagCursor = 0;
            shopPage = 0;
            cursorX = 0;
            textLines = wrapText("\u4ed3\u5e93\u5b58\u50a8\n\u4ed3\u5e93\u652f\u53d6\n\u4efb\u52a1\u76f8\u5173\n",
                screenWidth - 35, font, '\n');
            state = 56;
            break;
          case -5:
            {
              // The withdrawal mirrors the deposit at 958: it goes into the first empty bag slot.
              // Message 21 means the bag is full.
              boolean foundSlot = false;
              int result = 0;
              for (int i = 0; i < bagItems.length; i++) {
                if (bagItems[i] != 0) {
                  continue;
                }
                if (storageItems[bagCursor] > 0) {
                  bagItems[i] = storageItems[bagCursor];
                  bagItemLevels[i] = storageItemLevels[bagCursor];
                  bagItemGems[i] = storageItemGems[bagCursor];
                  storageItems[bagCursor] = 0;
                  storageItemLevels[bagCursor] = 0;
                  storageItemGems[bagCursor] = 0;
                  refreshStorage(bagScroll);
                  result = 3;
                }
                foundSlot = true;
                break;
              }
              if (!foundSlot) {
                result = 2;
              }
              returnState = state;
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
              refreshStorage(bagScroll);
            }
            selectItem(storageItems, bagCursor);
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
              refreshStorage(bagScroll);
            }
            selectItem(storageItems, bagCursor);
            break;
          default:
            break;
        }
        break;
      case 74:
        switch (mapKeyCode(lastKeyCode)) {
          case -7:
            menuIndex = 0;
            state = 6;
            break;
          case -5:
            {
              returnState = state;
              // The cost is the sum of the five attributes × 400 + 4000. Example: 10 points cost
              // 8000 gold. All spent points return to freePoints, and the derived stats reset to
              // the fixed base values with HP and MP full.
              int cost = (hero.strength + hero.intellect + hero.spirit + hero.stamina + hero.vitality) * 400 + 4000;
              if (hero.gold >= cost) {
                hero.freePoints = hero.freePoints + hero.strength + hero.intellect + hero.spirit + hero.stamina + hero.vitality;
                hero.vitality = 0;
                hero.stamina = 0;
                hero.spirit = 0;
                hero.intellect = 0;
                hero.strength = 0;
                hero.gold -= cost;
                hero.attack = 7;
                hero.defense = 2;
                hero.maxHp = 100;
                hero.hp = 100;
                hero.maxMp = 55;
                hero.mp = 55;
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
        if (mapKeyCode(lastKeyCode) == -7) {
          state = 6;
          break;
        }
        if (mapKeyCode(lastKeyCode) == -5) {
          // Gold is checked first (94), then level (95). Success (93) raises the potion level.
          if (hero.gold >= 10000 * potionLevel * potionLevel) {
            if (hero.level >= potionLevel * 10) {
              hero.gold -= 10000 * potionLevel * potionLevel;
              potionLevel++;
              state = 93;
              break;
            }
            state = 95;
            break;
          }
          state = 94;
        }
        break;
      case 93:
      case 94:
      case 95:
        // Any key rebuilds the prompt with the current level numbers and returns to the confirm
        // screen 92.
        textLines = wrapText(new StringBuffer().append("\u5f53\u524d\u836f\u6c34\u7b49\u7ea7\u4e3a").append(potionLevel)
            .append("\u7ea7\uff0c\u9700\u8981").append(potionLevel * 10).append("\u7ea7\u548c")
            .append(10000 * potionLevel * potionLevel)
            .append("\u91d1\u5e01\uff0c\u786e\u5b9a\u8981\u5347\u7ea7\u836f\u6c34\u5417\uff1f").toString(),
            screenWidth - 20, font, '\n');
        state = 92;
        break;
      case 96:
        menuIndex = 0;
        textLines = wrapText("\u6211\u8981\u6d17\u70b9\n\u4fdd\u5b58\u6e38\u620f\n\u4efb\u52a1\u76f8\u5173\n", screenWidth - 35,
            font, '\n');
        state = 55;
        break;
      case 97:
        if (mapKeyCode(lastKeyCode) == -5) {
          // Gold must exceed the fare of (menuIndex + 1) × 500, so gold equal to the fare is
          // refused. The destination is map 10 + menuIndex × 4. Example: index 2 costs 1500 and
          // goes to map 18.
          if (hero.gold > (menuIndex + 1) * 500) {
            hero.gold -= (menuIndex + 1) * 500;
            loadMap(10 + (menuIndex << 2));
            break;
          }
          returnState = state;
          showMessage(32);
          break;
        }
        if (mapKeyCode(lastKeyCode) == -7) {
          selectArrowImage = null;
          travelMapImage = null;
          menuIndex = 0;
          state = 6;
          break;
        }
        if (mapKeyCode(lastKeyCode) == -3) {
          if (menuIndex > 0) {
            menuIndex--;
            break;
          }
          menuIndex = 3;
          break;
        }
        if (mapKeyCode(lastKeyCode) == -4) {
          if (menuIndex < 3) {
            menuIndex++;
            break;
          }
          menuIndex = 0;
        }
        break;
      case 102:
        if (mapKeyCode(lastKeyCode) == -5) {
          state = 11;
          break;
        }
        if (mapKeyCode(lastKeyCode) == -3) {
          // Volume moves in steps of 10. Left at 0 stops the music and leaves the level unchanged.
          // Right stops once the volume reaches 99 or more, so from 90 it ends at 100, the top of
          // the VolumeControl 0 to 100 range.
          if (volume <= 0) {
            stopMusic();
            break;
          }
          volume -= 10;
          playMusic();
          volumeControl.setLevel(volume);
          break;
        }
        if (mapKeyCode(lastKeyCode) == -4) {
          if (volume < 99) {
            volume += 10;
          }
          playMusic();
          volumeControl.setLevel(volume);
        }
        break;
      case 103:
        if (mapKeyCode(lastKeyCode) == -5) {
          // The settings screen opened at startup (101) continues loading, while the one opened
          // from the title returns there.
          if (previousState == 101) {
            loadProgress = 0;
            loadingImage = null;
            startLoading();
            break;
          }
          if (previousState == 2) {
            if (titleImage == null) {
              titleImage = loadImage("/title.png");
            }
            state = 2;
          }
          break;
        }
        if (mapKeyCode(lastKeyCode) == -3) {
          if (volume <= 0) {
            stopMusic();
            break;
          }
          volume -= 10;
          playMusic();
          volumeControl.setLevel(volume);
          break;
        }
        if (mapKeyCode(lastKeyCode) == -4) {
          if (volume < 99) {
            volume += 10;
          }
          playMusic();
          volumeControl.setLevel(volume);
        }
        break;
      case 105:
        if (mapKeyCode(lastKeyCode) == -5) {
          // menuIndex 0 sets isMale. Option 1 clears it and selects the "WOMEN" save record.
          isMale = menuIndex == 0;
          startGame((byte) 0);
          break;
        }
        if (mapKeyCode(lastKeyCode) != -3 && mapKeyCode(lastKeyCode) != -4) {
          break;
        }
        menuIndex = 1 - menuIndex;
        break;
      case 106:
        if (mapKeyCode(lastKeyCode) == -5) {
          isMale = menuIndex == 0;
          String saveName = "MAN";
          if (menuIndex == 1) {
            saveName = "WOMEN";
          }
          if (hasSaveData(saveName)) {
            startGame((byte) 1);
          }
          break;
        }
        if (mapKeyCode(lastKeyCode) != -3 && mapKeyCode(lastKeyCode) != -4) {
          if (mapKeyCode(lastKeyCode) == -7) {
            returnToTitle();
          }
          break;
        }
        menuIndex = 1 - menuIndex;
        break;
      case 107:
        if (mapKeyCode(lastKeyCode) == -5) {
          saveGame(true);
          returnToTitle();
          break;
        }
        if (mapKeyCode(lastKeyCode) == -7) {
          state = 11;
        }
        break;
      case 108:
        if (mapKeyCode(lastKeyCode) == -7) {
          state = 2;
          break;
        }
        if (mapKeyCode(lastKeyCode) == -5) {
          // Confirm on the exit prompt goes to exit screen -124.
          state = -124;
        }
        break;
      case 110:
        if (lastKeyCode == -7) {
          // Resumes the state saved on pause and restarts the music.
          state = pausedState;
          playMusic();
        }
        break;
      case 117:
      case 119:
        state = 6;
        break;
      case 126:
        // Dialog text: -7 or fire closes it to play, and up or down scroll the text.
        if (lastKeyCode != -7 && mapKeyCode(lastKeyCode) != -5) {
          if (lastKeyCode != -2 && lastKeyCode != 56) {
            if (lastKeyCode != -1 && lastKeyCode != 50) {
              break;
            }
            keyUp = true;
            break;
          }
          keyDown = true;
          break;
        }
        state = 6;
        break;
      default:
        break;
    }
    // Cleared after every state, including states that ignore the key, so a press is never handled
    // twice. No branch returns early, so this line always runs.
    keyPending = false;
  }
}
