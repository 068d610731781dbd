import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    private String serverUrl = "http://games.example/gamecms/go/jpgd";
    private static byte expBonus;
    public static int score;
    public static boolean soundOn;
    private Image arrowImage2;
    private int speed = 100;
    private Image[] images;
    private Player bgmPlayer;
    private Image bonusImage;
    private Image fillImage;
    private Graphics cacheGraphics;
    private Graphics bufferGraphics;
    public static int screenWidth;
    public static int screenHeight;
    private byte[][] groundTiles;
    private byte[][] blockMap;
    private Image background;
    static Sprite player;
    static int cameraX;
    static int cameraY;
    private int mapCols;
    private int mapRows;
    private int tileWidth;
    private int tileHeight;
    private int cols;
    private int attackFrame;
    private int agilityStat;
    private int intellectStat;
    private boolean fullRedraw;

    /**
     * Applies the player's hit to sprite. It sets the damage, starts hitTimer, and plays either a
     * hurt action or a death action. On death it awards experience and shows a level-up message or
     * a gained-experience message.
     */
    public static void grantExperience(Sprite sprite) {
        int bonus=0;
        // specialHit 11 adds a one-time bonus and is then cleared. The bonus is 5 when soundOn is
        // true and 15 otherwise, plus half of strength. For example, strength 9 with sound off
        // gives 15 + 4 = 19.
        if (sprite.specialHit == 11) {
            bonus = soundOn ? 5 : 15;
            bonus += (player.strength/2);
            sprite.specialHit = 0;
        }
        // Damage is attack minus defense plus any special bonus. No floor is applied here.
        sprite.damage = player.attack - sprite.defense;
        sprite.damage += bonus;
        sprite.hp -= sprite.damage;
        sprite.hitTimer = 20;

        if (sprite.hp > 0) {
            Sprite sprite1 = sprite;
            int action = 0;
            // Directions 1 to 4 pick an action. For 3 and 4 the facing is also set to 1 or -1. Any
            // other direction leaves action 0.
            switch (sprite1.direction) {
                case 1:
                    action = 10;
                    break;
                case 2:
                    action = 9;
                    break;
                case 3: {
                    action = 11;
                    sprite1.facing = 1;
                    break;
                }
                case 4: {
                    action = 11;
                    sprite1.facing = -1;
                    break;
                }
            }
            // The action is only restarted when it differs, so repeated hits don't reset an
            // animation that is already playing.
            if (sprite1.action != action) {
                sprite1.changeAction(action);
            }
        } else {
            int expAmount = 0;
            int action = 0;

            // Any positive score becomes -1 on a kill. Zero or negative scores are left as they
            // are.
            if (score > 0) {
                score = -1;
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
                sprite.changeAction(action);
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
            player.experience += expAmount;
            // The level-up action uses its own set of action numbers, with the same direction and
            // facing rules as above.
            if (levelUp()) {
                int action2 = 0;
                switch (player.direction) {
                    case 1:
                        action2 = 16;
                        break;
                    case 2:
                        action2 = 15;
                        break;
                    case 3: {
                        action2 = 17;
                        player.facing = 1;
                        break;
                    }
                    case 4: {
                        action2 = 17;
                        player.facing = -1;
                        break;
                    }
                }
                player.changeAction(action2);
                setMessage(new StringBuffer().append("升级为").append(player.level).toString());
            } else {
                setMessage(new StringBuffer().append("获得").append(expAmount).append("经验").toString());
            }
        }

    }

    /**
     * Sets the sprite's state and zeroes its experience field.
     */
    private static void setAction(Sprite sprite, int action) {
        sprite.state = action;
        sprite.experience = 0;
    }

    /* Redraws the cached map image; after a scroll only the newly exposed tiles are drawn. */
    private void redrawMap() {
        // Full rebuild. It clears the cache to black and paints every visible cell, drawing ground
        // first and blocks on top.
        if (fullRedraw) {
            cacheGraphics.setColor(0);
            cacheGraphics.fillRect(0, 0, bonusImage.getWidth(), bonusImage.getHeight());
            // Tiles are 16 px, and the arithmetic shift floors toward negative infinity. cameraX =
            // -40 gives column 2, and cameraX = 5 gives column -1, which is a partly visible
            // column left of the map.
            int startCol = -cameraX >> 4;
            int startRow = -cameraY >> 4;
            // One extra column and row are painted so that a partial tile at the right or bottom
            // edge is still covered.
            int endCol = startCol + cols + 1;
            int endRow = startRow + attackFrame + 1;
            // Number of 16 px tiles in one row of the tile sheet.
            int tilesPerRow = background.getWidth() >> 4;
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
                                cacheGraphics.drawImage(background, px - (((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                            }
                            tileId = Math.abs(blockMap[col][row]);
                            if (tileId != 0) {
                                cacheGraphics.drawImage(background, px - (((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                            }
                        }
                    }
                }
            }
            // These two fields hold the tile column and row that sit at the cache's top-left
            // corner. The incremental path compares against them.
            agilityStat = startCol;
            intellectStat = startRow;
            // Resets the clip. Otherwise later drawing into the cache would stay confined to the
            // last cell.
            cacheGraphics.setClip(0, 0, screenWidth, screenHeight);
            fullRedraw = false;
        } else {
            int startCol = -cameraX >> 4;
            int startRow = -cameraY >> 4;
            int visibleCols = cols + 1;
            int visibleRows = attackFrame + 1;
            // The incremental path only shifts the cache by a single tile. A larger jump in the
            // tile origin still repaints just one strip, so such moves depend on fullRedraw being
            // set.
            if (agilityStat != startCol || intellectStat != startRow) {
                int lastRow = startRow + visibleRows - 1;
                int lastCol = startCol + visibleCols - 1;
                int tilesPerRow = background.getWidth() >> 4;
                // Opens the clip to the whole cache so the shift copies aren't cut down to a
                // single cell.
                cacheGraphics.setClip(0, 0, bonusImage.getWidth(), bonusImage.getHeight());

                // A diagonal move exposes one column and one row. Both origins change together, so
                // both are updated at the end of this branch.
                if (agilityStat != startCol && intellectStat != startRow) {
                    cacheGraphics.setColor(0);
                    bufferGraphics.setColor(0);
                    if (agilityStat > startCol && intellectStat > startRow) {
                        // Camera moved one tile up and left, so the cache shifts one tile right
                        // and down. Rows are staged through fillImage from the bottom up, so each
                        // row is copied before the row above lands on it.
                        for (int index = attackFrame - 1; index >= 0; index--) {
                            bufferGraphics.fillRect(0, 0, fillImage.getWidth(), fillImage.getHeight());
                            bufferGraphics.drawImage(bonusImage, 0, -(index * tileHeight), 0);
                            cacheGraphics.drawImage(fillImage, tileWidth, (index + 1) * tileHeight, 0);
                        }
                        if (startCol >= 0 && startCol < mapCols) {
                            for (int index = startRow; index < startRow + visibleRows; index++) {
                                if (index >= 0 && index < mapRows) {
                                    int py = (index - startRow) << 4;
                                    // The clip limits the tile-sheet draw to this one cell.
                                    // fillRect first clears the old pixels, so an empty cell (id
                                    // 0) ends up black and transparent tile pixels don't show
                                    // stale content.
                                    cacheGraphics.setClip(0, py, tileWidth, tileHeight);
                                    cacheGraphics.fillRect(0, py, tileWidth, tileHeight);
                                    int tileId = Math.abs(groundTiles[startCol][index]);
                                    if (tileId != 0) {
                                        cacheGraphics.drawImage(background, -(((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                                    }

                                    tileId = Math.abs(blockMap[startCol][index]);//绘制地图
                                    if (tileId != 0) {
                                        cacheGraphics.drawImage(background, -(((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }

                        if (startRow >= 0 && startRow < mapRows) {
                            // Starts at startCol + 1 because the corner tile was already painted
                            // by the column loop above.
                            for (int index = startCol + 1; index < startCol + visibleCols; index++) {
                                if (index >= 0 && index < mapCols) {
                                    int px = (index - startCol) << 4;
                                    cacheGraphics.setClip(px, 0, tileWidth, tileHeight);
                                    cacheGraphics.fillRect(px, 0, tileWidth, tileHeight);
                                    int tileId = Math.abs(groundTiles[index][startRow]);
                                    if (tileId != 0) {
                                        cacheGraphics.drawImage(background, px - (((tileId - 1) % tilesPerRow) << 4), -(((tileId - 1) / tilesPerRow) << 4), 0);
                                    }
                                    tileId = Math.abs(blockMap[index][startRow]);//绘制地图
                                    if (tileId != 0) {
                                        cacheGraphics.drawImage(background, px - (((tileId - 1) % tilesPerRow) << 4), -(((tileId - 1) / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }
                    } else if (agilityStat < startCol && intellectStat > startRow) {
                        for (int index = attackFrame - 1; index >= 0; index--) {
                            bufferGraphics.fillRect(0, 0, fillImage.getWidth(), fillImage.getHeight());
                            bufferGraphics.drawImage(bonusImage, -tileWidth, -(index * tileHeight), 0);
                            cacheGraphics.drawImage(fillImage, 0, (index + 1) * tileHeight, 0);
                        }
                        if (lastCol >= 0 && lastCol < mapCols) {
                            // Starts at startRow + 1 because the top-row loop below also covers
                            // lastCol.
                            for (int index = startRow + 1; index < startRow + visibleRows; index++) {
                                if (index >= 0 && index < mapRows) {
                                    int px = (lastCol - startCol) << 4;
                                    int py = (index - startRow) << 4;
                                    cacheGraphics.setClip(px, py, tileWidth, tileHeight);
                                    cacheGraphics.fillRect(px, py, tileWidth, tileHeight);
                                    int tileId = Math.abs(groundTiles[lastCol][index]);
                                    if (tileId != 0) {
                                        cacheGraphics.drawImage(background, px - (((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                                    }

                                    tileId = Math.abs(blockMap[lastCol][index]);//绘制地图
                                    if (tileId != 0) {
                                        cacheGraphics.drawImage(background, px - (((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }
                        if (startRow >= 0 && startRow < mapRows) {
                            for (int index = startCol; index < startCol + visibleCols; index++) {
                                if (index >= 0 && index < mapCols) {
                                    int px = (index - startCol) << 4;
                                    cacheGraphics.setClip(px, 0, tileWidth, tileHeight);
                                    cacheGraphics.fillRect(px, 0, tileWidth, tileHeight);
                                    int tileId = Math.abs(groundTiles[index][startRow]);
                                    if (tileId != 0) {
                                        cacheGraphics.drawImage(background, px - (((tileId - 1) % tilesPerRow) << 4), -(((tileId - 1) / tilesPerRow) << 4), 0);
                                    }

                                    tileId = Math.abs(blockMap[index][startRow]);//绘制地图
                                    if (tileId != 0) {
                                        cacheGraphics.drawImage(background, px - (((tileId - 1) % tilesPerRow) << 4), -(((tileId - 1) / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }
                    } else if (agilityStat > startCol && intellectStat < startRow) {
                        // Camera moved one tile left and down. The whole cache is drawn onto
                        // itself one tile right and one tile up in a single call.
                        cacheGraphics.drawImage(bonusImage, tileWidth, -tileHeight, 0);
                        if (startCol >= 0 && startCol < mapCols) {
                            for (int index = startRow; index < startRow + visibleRows; index++) {
                                if (index >= 0 && index < mapRows) {
                                    int py = (index - startRow) << 4;
                                    cacheGraphics.setClip(0, py, tileWidth, tileHeight);
                                    cacheGraphics.fillRect(0, py, tileWidth, tileHeight);
                                    int tileId = Math.abs(groundTiles[startCol][index]);
                                    if (tileId != 0) {
                                        cacheGraphics.drawImage(background, -(((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                                    }

                                    tileId = Math.abs(blockMap[startCol][index]);//绘制地图
                                    if (tileId != 0) {
                                        cacheGraphics.drawImage(background, -(((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }
                        if (lastRow >= 0 && lastRow < mapRows) {
                            for (int index = startCol + 1; index < startCol + visibleCols; index++) {
                                if (index >= 0 && index < mapCols) {
                                    int px = (index - startCol) << 4;
                                    int py = (lastRow - startRow) << 4;
                                    cacheGraphics.setClip(px, py, tileWidth, tileHeight);
                                    cacheGraphics.fillRect(px, py, tileWidth, tileHeight);
                                    int tileId = Math.abs(groundTiles[index][lastRow]);
                                    if (tileId != 0) {
                                        cacheGraphics.drawImage(background, px - (((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                                    }
                                    tileId = Math.abs(blockMap[index][lastRow]);//绘制地图
                                    if (tileId != 0) {
                                        cacheGraphics.drawImage(background, px - (((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }
                    } else if (agilityStat < startCol && intellectStat < startRow) {
                        cacheGraphics.drawImage(bonusImage, -tileWidth, -tileHeight, 0);
                        if (lastCol >= 0 && lastCol < mapCols) {
                            for (int index = startRow; index < startRow + visibleRows; index++) {
                                if (index >= 0 && index < mapRows) {
                                    int px = (lastCol - startCol) << 4;
                                    int py = (index - startRow) << 4;
                                    cacheGraphics.setClip(px, py, tileWidth, tileHeight);
                                    cacheGraphics.fillRect(px, py, tileWidth, tileHeight);
                                    int tileId = Math.abs(groundTiles[lastCol][index]);
                                    if (tileId != 0) {
                                        cacheGraphics.drawImage(background, px - (((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                                    }

                                    tileId = Math.abs(blockMap[lastCol][index]);//绘制地图
                                    if (tileId != 0) {
                                        cacheGraphics.drawImage(background, px - (((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }
                        if (lastRow >= 0 && lastRow < mapRows) {
                            // Stops before lastCol because that corner tile was painted by the
                            // column loop above.
                            for (int index = startCol; index < lastCol; index++) {
                                if (index >= 0 && index < mapCols) {
                                    int px = (index - startCol) << 4;
                                    int py = (lastRow - startRow) << 4;
                                    cacheGraphics.setClip(px, py, tileWidth, tileHeight);
                                    cacheGraphics.fillRect(px, py, tileWidth, tileHeight);
                                    int tileId = Math.abs(groundTiles[index][lastRow]);
                                    if (tileId != 0) {
                                        cacheGraphics.drawImage(background, px - (((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                                    }

                                    tileId = Math.abs(blockMap[index][lastRow]);//绘制地图
                                    if (tileId != 0) {
                                        cacheGraphics.drawImage(background, px - (((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }
                    }

                    // Records the new origin so the next call only reacts to further movement.
                    agilityStat = startCol;
                    intellectStat = startRow;
                } else if (agilityStat < startCol) {
                    // Camera moved one tile right, so every cached row is copied out at -tileWidth
                    // into fillImage and drawn back at x 0. The exposed right column is repainted
                    // after that.
                    for (int index = attackFrame; index >= 0; index--) {
                        int offset = index * tileWidth;
                        bufferGraphics.fillRect(0, 0, fillImage.getWidth(), fillImage.getHeight());
                        bufferGraphics.drawImage(bonusImage, -tileWidth, -offset, 0);
                        cacheGraphics.drawImage(fillImage, 0, offset, 0);
                    }

                    if (lastCol >= 0 && lastCol < mapCols) {
                        for (int index = startRow; index < startRow + visibleRows; index++) {
                            if (index >= 0 && index < mapRows) {
                                int tileId = Math.abs(groundTiles[lastCol][index]);
                                int py = (index - startRow) << 4;
                                cacheGraphics.setClip((lastCol - startCol) << 4, py, tileWidth, tileHeight);
                                cacheGraphics.fillRect((lastCol - startCol) << 4, py, tileWidth, tileHeight);
                                if (tileId != 0) {
                                    cacheGraphics.drawImage(background, ((lastCol - startCol) << 4) - (((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);

                                }
                                tileId = Math.abs(blockMap[lastCol][index]);//绘制地图
                                if (tileId != 0) {
                                    cacheGraphics.drawImage(background, ((lastCol - startCol) << 4) - (((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                                }
                            }
                        }
                    }
                    // Only the column origin moved, so the row origin stays as it is.
                    agilityStat = startCol;
                } else if (agilityStat > startCol) {
                    // Camera moved one tile left. Each row is drawn back one tile to the right,
                    // and then the exposed left column is repainted.
                    for (int index = attackFrame; index >= 0; index--) {
                        bufferGraphics.fillRect(0, 0, fillImage.getWidth(), fillImage.getHeight());
                        bufferGraphics.drawImage(bonusImage, 0, -(index << 4), 0);
                        cacheGraphics.drawImage(fillImage, tileWidth, (index << 4), 0);
                    }

                    if (startCol >= 0 && startCol < mapCols) {
                        for (int index = startRow; index < startRow + visibleRows; index++) {
                            if (index >= 0 && index < mapRows) {
                                int tileId = Math.abs(groundTiles[startCol][index]);
                                int py = (index - startRow) << 4;
                                cacheGraphics.setClip(0, py, tileWidth, tileHeight);
                                cacheGraphics.fillRect(0, py, tileWidth, tileHeight);
                                if (tileId != 0) {
                                    cacheGraphics.drawImage(background, -(((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                                }
                                tileId = Math.abs(blockMap[startCol][index]);//绘制地图
                                if (tileId != 0) {
                                    cacheGraphics.drawImage(background, -(((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                                }
                            }
                        }
                    }
                    agilityStat = startCol;
                } else if (intellectStat < startRow) {
                    // Camera moved one tile down, so the cache shifts up one row. Rows go
                    // top-down, so row index is copied into index - 1 before the row below
                    // overwrites it.
                    for (int index = 1; index <= attackFrame; index++) {
                        bufferGraphics.fillRect(0, 0, fillImage.getWidth(), fillImage.getHeight());
                        bufferGraphics.drawImage(bonusImage, 0, -(index * tileHeight), 0);
                        cacheGraphics.drawImage(fillImage, 0, (index - 1) * tileHeight, 0);
                    }

                    if (lastRow >= 0 && lastRow < mapRows) {
                        for (int index = startCol; index < startCol + visibleCols; index++) {
                            if (index >= 0 && index < mapCols) {
                                int tileId = Math.abs(groundTiles[index][lastRow]);
                                int py = (lastRow - startRow) << 4;
                                cacheGraphics.setClip((index - startCol) << 4, py, tileWidth, tileHeight);
                                cacheGraphics.fillRect((index - startCol) << 4, py, tileWidth, tileHeight);
                                if (tileId != 0) {
                                    cacheGraphics.drawImage(background, ((index - startCol) << 4) - (((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                                }

                                tileId = Math.abs(blockMap[index][lastRow]);//绘制地图
                                if (tileId != 0) {
                                    cacheGraphics.drawImage(background, ((index - startCol) << 4) - (((tileId - 1) % tilesPerRow) << 4), py - (((tileId - 1) / tilesPerRow) << 4), 0);
                                }
                            }
                        }
                    }

                    // Only the row origin moved, so the column origin stays as it is.
                    intellectStat = startRow;
                } else if (intellectStat > startRow) {

                    // Camera moved one tile up, so the cache shifts down one row. Rows go
                    // bottom-up so that row index reaches index + 1 before row index - 1
                    // overwrites it.
                    for (int index = attackFrame; index >= 0; index--) {
                        bufferGraphics.fillRect(0, 0, fillImage.getWidth(), fillImage.getHeight());
                        bufferGraphics.drawImage(bonusImage, 0, -(index << 4), 0);
                        cacheGraphics.drawImage(fillImage, 0, (index + 1) << 4, 0);
                    }

                    if (startRow >= 0 && startRow < mapRows) {
                        for (int index = startCol; index < startCol + visibleCols; index++) {
                            if (index >= 0 && index < mapCols) {
                                int tileId = Math.abs(groundTiles[index][startRow]);
                                cacheGraphics.setClip((index - startCol) << 4, 0, tileWidth, tileHeight);
                                cacheGraphics.fillRect((index - startCol) << 4, 0, tileWidth, tileHeight);
                                if (tileId != 0) {
                                    cacheGraphics.drawImage(background, ((index - startCol) << 4) - (((tileId - 1) % tilesPerRow) << 4), -(((tileId - 1) / tilesPerRow) << 4), 0);
                                }
                                tileId = Math.abs(blockMap[index][startRow]);//绘制地图
                                if (tileId != 0) {
                                    cacheGraphics.drawImage(background, ((index - startCol) << 4) - (((tileId - 1) % tilesPerRow) << 4), -(((tileId - 1) / tilesPerRow) << 4), 0);
                                }
                            }
                        }
                    }
                    intellectStat = startRow;
                }
            }

        }
    }

    private void drawMap(Graphics graphics) {
        // The remainder of the camera within one tile, always between -15 and 0. cameraX = -40
        // gives -40 + 32 = -8, so the cache that starts at column 2 is drawn 8 px left. cameraX =
        // 5 gives 5 - 16 = -11.
        int offsetX = cameraX + ((-cameraX >> 4) << 4);
        int offsetY = cameraY + ((-cameraY >> 4) << 4);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Draws the cached map in one call instead of drawing the tiles every frame.
        graphics.drawImage(bonusImage, offsetX, offsetY, 0);
    }
}
