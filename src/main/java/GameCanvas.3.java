import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private String serverUrl = "http://portal.example/cms/go/jpgd";
    private Image logoImage;
    private static int hudTick;
    private boolean paused;
    private Image backgroundImage;
    private static byte expBonus;
    public static byte mode;

    public static int score;
    private long startTime;
    private long lastTime;
    public static Image cursorImage;
    public static Image iconImage;

    private Image arrowImage3;
    private final byte[][] actionTable = {{1, 2, 3, 4, 5, 6}, {11, 12, 13, 14, 15, 16}};

    private int speed = 100;

    private Image[] effectFrames;
    private Image[] images;

    private Image cooldownImage;
    private Image tileCacheImage;
    private Image bufferImage;
    private Graphics cacheGraphics;
    private Graphics bufferGraphics;
    private static byte gameState;
    private Font smallFont;

    private static ResourceCache battleState;
    private static ResourceCache commandPak;
    public static int screenWidth;
    public static int screenHeight;
    private byte[][] groundTiles;
    private byte[][] blockMap;
    private Image background;
    static Sprite player;
    private static int actorCount;
    static Sprite[] actors = new Sprite[30];
    static int cameraX, cameraY;
    private int mapCols;
    private int mapRows;
    private int tileWidth;
    private int tileHeight;
    private int cols;
    private int rows;
    private int readIndex;
    private int actorIndex;
    private static String[] menuItems;
    private boolean sceneChanged;
    private static int dialogState;
    private String[] dialogLines;
    private int dialogCount;
    private int dialogIndex;
    public static MenuSlot[] variables = new MenuSlot[4];
    private int cursorX;
    private int cursorY;
    private String[] labels;
    private int[] labelOffsets;
    private int menu;
    private String messageText;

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
            case '1':                                                             // dialog text
                showText(battleState, getArgument(command, 1));
                return;
            case '2':
                setPendingMessage(getArgument(command, 1));
                return;
            case '3': {
                //
                // init map data start
                //
                String mapName = getArgument(command, 1);
                String bgName = getArgument(command, 2);
                cameraY = 0;
                cameraX = 0;
                sceneChanged = true;
                clearScene();
                clearSprites();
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
                    player.state = 0;
                } else {
                    actors[actorCount++] = player;
                }

                // map info
                readIndex = 0;
                background = loadImage(bgName);
                // The map data is cols, rows, tile width and tile height, one byte each, then two
                // bytes per cell (ground, then block), then the label count and labels.
                byte[] arr = battleState.loadBytes(mapName);
                mapCols = arr[readIndex++];
                mapRows = arr[readIndex++];
                tileWidth = arr[readIndex++];
                tileHeight = arr[readIndex++];

                groundTiles = new byte[mapCols][mapRows];
                blockMap = new byte[mapCols][mapRows];
                // Cells are stored row by row with x varying fastest, but both arrays are indexed
                // [x][y].
                for (int y = 0; y < mapRows; y++) {
                    for (int x = 0; x < mapCols; x++) {
                        groundTiles[x][y] = arr[readIndex++];
                        blockMap[x][y] = arr[readIndex++];
                    }
                }

                // The count is a signed byte, so a stored value above 127 is negative and the
                // array allocation throws.
                byte count = arr[readIndex++];
                labels = new String[count];
                labelOffsets = new int[count];

                for (int i = 0; i < count; i++) {
                    // This is a big-endian 16-bit offset, and only the low byte is masked, so the
                    // high byte stays signed; bytes 0x01 and 0x2C give 300.
                    int offset = arr[readIndex++] << 8 | arr[readIndex++] & 255;
                    // The length is also a signed byte, which limits a label to 127 bytes.
                    byte len = arr[readIndex++];
                    labelOffsets[i] = offset;
                    labels[i] = new String(arr, readIndex, len);
                    readIndex += len;
                }
                //
                // init map data end ...
                //

                if (screenWidth / tileWidth == 0) {
                    cols = screenWidth / tileWidth;
                } else {
                    cols = 1 + screenWidth / tileWidth;
                }
                if (screenHeight / tileHeight == 0) {
                    rows = screenHeight / tileHeight;
                } else {
                    rows = 1 + screenHeight / tileHeight;
                }

                if (tileCacheImage == null) {
                    // The cache is sized in fixed 16-pixel steps plus one spare tile, so 12
                    // columns give 208 pixels. It is created only once, so later scenes keep the
                    // first size.
                    tileCacheImage = Image.createImage((1 + cols) << 4, (1 + rows) << 4);
                }
                if (bufferImage == null) {
                    bufferImage = Image.createImage((1 + cols) << 4, tileHeight);
                }

                cacheGraphics = tileCacheImage.getGraphics();
                bufferGraphics = bufferImage.getGraphics();

                background.getWidth();
                background.getHeight();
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
                findSpriteById(parseIntArgument(command, 1)).direction = (byte) directionToIndex(getArgument(command, 2).toLowerCase());
                return;
            case '7':
                loadLevel();
                return;
            case '8':
                panView(parseIntArgument(command, 1), parseIntArgument(command, 2));
                return;
            case '9':
                getArgument(command, 1);
                getArgument(command, 2);
                parseIntArgument(command, 3);
                menuItems = splitText(messageText, screenWidth - 20, smallFont, 'n');
                menu = 0;
                gameState = 8;
                dialogState = 4;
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
                variables[cursorX++] = s;
                cursorY++;
                return;
            }
            case ';':
                // On a false condition, dialogIndex moves to the next "<" line, or to dialogCount
                // if there is none.
                if (!evaluateExpression(getArgument(command, 1))) {
                    for (int i = dialogIndex; i < dialogCount; i++) {
                        if (dialogLines[i].compareTo("<") == 0) {
                            break;
                        }
                        dialogIndex++;
                    }
                    return;
                }
                return;
            case '<':
                return;
            case '>':
                dialogState = 5;
                clearLines();
                return;
            case ':': {
                // The first of these operators found anywhere in the text wins. For ":hp = hp - 5"
                // the operator is '-', the left operand is "hp" and the right is "5".
                String[] Areh = {"+", "-", "*", "/", "%"};
                String ds = command.substring(1, command.length());
                String item = splitToken(ds, 1, "=");
                int vn = indexOfVariable(item.trim());
                int arg2 = ds.indexOf('=');
                int arg1 = 0;
                int opt = -1;

                for (int i = 0; i < Areh.length; i++) {
                    arg1 = ds.indexOf(Areh[i]);
                    if (arg1 >= 0) {
                        opt = i;
                        break;
                    }

                }
                if (opt >= 0) {
                    String va = ds.substring(arg2 + 1, arg1).trim();
                    String vb = ds.substring(arg1 + 1, ds.length()).trim();
                    int na = 0, nb = 0, res = 0;
                    // When variableValue returns -1, the operand text is parsed as a number
                    // instead.
                    if ((na = variableValue(va)) == -1) {
                        na = Integer.valueOf(va).intValue();
                    }
                    if ((nb = variableValue(vb)) == -1) {
                        nb = Integer.valueOf(vb).intValue();
                    }
                    switch (opt) {
                        case 0:
                            res = na + nb;
                            break;
                        case 1:
                            res = na - nb;
                            break;
                        case 2:
                            res = na * nb;
                            break;
                        case 3:
                            // Division or remainder by zero logs an error and stores 0.
                            if (nb != 0) {
                                res = na / nb;
                            } else {
                                System.out.println("cmd error!");
                            }
                            break;
                        case 4:
                            if (nb != 0) {
                                res = na % nb;
                            } else {
                                System.out.println("cmd error!");
                            }
                            break;
                    }
                    variables[vn].value = res;

                    return;
                }
                // With no operator, the right side is taken from a variable if one has that name,
                // otherwise it is parsed as a number.
                item = ds.substring(arg2 + 1, ds.length()).trim();
                if (indexOfVariable(item) >= 0) {
                    variables[vn].value = variableValue(item);
                    return;
                }

                variables[vn].value = Integer.valueOf(item).intValue();
                return;
            }
            case 'H':
                gameState = (byte) parseIntArgument(command, 1);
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

    private void clearLines() {

        for (int i = 0; i < dialogCount; i++) {

            // Nulling the entries lets the old strings be collected.
            dialogLines[i] = null;
        }

        dialogIndex = 0;
        dialogCount = 0;
    }

    private boolean showText(ResourceCache source, String text) {
        if (text != null && text.trim().length() > 0) {
            // Text not found in the given cache is loaded from commandPak instead.
            if (source.findEntry(text) >= 0) {
            } else {
                source = commandPak;
            }
            // The appended '\r' makes the loop emit the last line as well.
            String content = new StringBuffer().append(source.loadText(text)).append('\r').toString();
            int start = 0;
            clearLines();
            for (int i = 0; i < content.length(); i++) {
                if (content.charAt(i) == '\r') {
                    String line = new String(content.substring(start, i).trim());
                    // The next substring starts at the '\r' itself, and trim removes it; lines
                    // that are blank after trimming are dropped.
                    start = i;
                    if (line.trim().length() > 0) {
                        dialogLines[dialogCount++] = line;
                    }
                }
            }
            dialogState = 3;
            return true;
        }
        return false;
    }

    private void jumpToLabel(String label) {
        for (int i = 0; i < dialogCount; i++) {
            // The match ignores case and compares against the label plus ':'. If no line matches,
            // dialogIndex stays unchanged.
            if (dialogLines[i].toLowerCase().compareTo(new StringBuffer().append(label.toLowerCase()).append(":").toString()) == 0) {
                dialogIndex = i;
                return;
            }
        }
    }

}
