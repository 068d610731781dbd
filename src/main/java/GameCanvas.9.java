import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private String serverUrl = "http://portal.example/gamecms/go/jpgd";
    private boolean running;
    public static byte mode;
    private long lastTime;
    public static Image titleImage2;
    public static Image iconImage;
    private Image backgroundImage2;
    private byte phase;
    private int speed = 100;
    private int pendingAmount;
    private Image backgroundImage3;
    private Image[] effectFrames;
    private Image animSheet;
    private Image bgScaled;
    private Image zoomBtnImg;
    private Image[] levelIconImages;
    private Image[] buttonImages;
    private Image backgroundImage3b;
    private Image cooldownImage;
    private Image sealImage;
    private Image frameImage;
    private Image hintImage;
    static Sprite player;
    /**
     * The array has 30 slots. The type-27 script writes slots 1 to 3 directly.
     */
    static Sprite[] actors = new Sprite[30];
    private int mapCols;
    private int mapRows;
    private int tileWidth;
    private int tileHeight;
    /**
     * These two flags are read, and hitWall is cleared, only after canMove fails in updateBoss.
     */
    private boolean hitWall;
    private boolean hitEnemy;
    /**
     * The parity of this total chooses the chase mode a sprite takes when it leaves the patrol.
     */
    private static int expTotal;

    /**
     * Handles boss and general monster AI based on their current state.
     */
    private void updateBoss(Sprite sprite) {
        // Type 25 is never driven here. Type 27 runs the scripted cycle below instead of the chase
        // AI.
        if (!sprite.active || sprite.type == 25) {
            return;
        }
        if (sprite.type == 27) { // directs actors 1 to 3 through a fixed cycle
            Sprite m;
            // Each pause state ends on the tick its timer first exceeds 20, or 10 in state 4.
            // States 1, 5, 9 and 13 also hold animation 8, 6, 8 and 7. States 3, 7, 11 and 15
            // reposition actors 1 to 3 in a single tick, so those slots must hold sprites by then.
            switch (sprite.state) {
                case 0:
                    if (++sprite.timer > 20) {
                        setAction(sprite, 1);
                        return;
                    }
                    break;

                case 1:
                    if (sprite.animId != 8) {
                        sprite.setAnimation(8);
                    }
                    if (++sprite.timer > 20) {
                        setAction(sprite, 2);
                        return;
                    }
                    break;

                case 2:
                    if (++sprite.timer > 20) {
                        setAction(sprite, 3);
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
                    m = actors[1];
                    m.setAnimation(0);
                    m = actors[2];
                    m.setAnimation(0);
                    m = actors[3];
                    m.setAnimation(0);
                    setAction(sprite, 4);
                    return;

                case 4:
                    if (++sprite.timer > 10) {
                        setAction(sprite, 5);
                        return;
                    }
                    break;

                case 5:
                    if (sprite.animId != 6) {
                        sprite.setAnimation(6);
                    }
                    if (++sprite.timer > 20) {
                        setAction(sprite, 6);
                        return;
                    }
                    break;

                case 6:
                    if (++sprite.timer > 20) {
                        setAction(sprite, 7);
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
                    m = actors[1];
                    m.setAnimation(2);
                    m = actors[2];
                    m.setAnimation(2);
                    m = actors[3];
                    m.setAnimation(2);
                    actors[3].facing = actors[2].facing = actors[1].facing = -1;
                    setAction(sprite, 8);
                    return;

                case 8:
                    if (++sprite.timer > 20) {
                        setAction(sprite, 9);
                        return;
                    }
                    break;

                case 9:
                    if (sprite.animId != 8) {
                        sprite.setAnimation(8);
                    }
                    if (++sprite.timer > 20) {
                        setAction(sprite, 10);
                        return;
                    }
                    break;

                case 10:
                    if (++sprite.timer > 20) {
                        setAction(sprite, 11);
                        return;
                    }
                    break;

                case 11:
                    // Uses the same multipliers 7, 10 and 13 as state 3, with animation 1 and
                    // facing 1.
                    actors[1].x = 7 * tileHeight;
                    actors[2].x = 10 * tileHeight;
                    actors[3].x = 13 * tileHeight;
                    actors[3].y = actors[2].y = actors[1].y = tileWidth * (mapRows - 2);
                    m = actors[1];
                    m.setAnimation(1);
                    m = actors[2];
                    m.setAnimation(1);
                    m = actors[3];
                    m.setAnimation(1);
                    actors[3].facing = actors[2].facing = actors[1].facing = 1;
                    setAction(sprite, 12);
                    return;

                case 12:
                    if (++sprite.timer > 20) {
                        setAction(sprite, 13);
                        return;
                    }
                    break;

                case 13:
                    if (sprite.animId != 7) {
                        sprite.setAnimation(7);
                    }
                    if (++sprite.timer > 20) {
                        setAction(sprite, 14);
                        return;
                    }
                    break;

                case 14:
                    if (++sprite.timer > 20) {
                        setAction(sprite, 15);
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
                    m = actors[1];
                    m.setAnimation(2);
                    m = actors[2];
                    m.setAnimation(2);
                    m = actors[3];
                    m.setAnimation(2);
                    actors[3].facing = actors[2].facing = actors[1].facing = 1;
                    setAction(sprite, 0);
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
            setAction(sprite, 0);
        }

        // Animations 6 to 8 are the attack poses set by attackSprite. While animId is 6 or more
        // the sprite takes no AI step, so an attack is never cut short by a move. This check
        // follows the -1 wait, so a sprite leaving that wait can still be held here.
        if (sprite.animId >= 6) {
            return;
        }

        switch (sprite.aiState) {
            case 0: {
                if (!canMove(sprite)) {
                    if (hitWall) {
                        // hitWall and hitEnemy are single fields shared by every sprite this
                        // canvas updates. Each is cleared as soon as it is read, so the next
                        // sprite that fails canMove does not react to this sprite's collision.
                        hitWall = false;
                        int fallbackDir = 0;
                        int anim = 0;
                        switch (sprite.dirIndex) {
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
                        if (sprite.animId != anim) {
                            sprite.setAnimation(anim);
                        }
                        // These two steps move away from the wall with no canMove check between
                        // them.
                        for (int i = 0; i < 2; i++) {
                            stepSprite(sprite);
                        }

                        // After a wall hit the sprite leaves the chase for the patrol in aiState
                        // 2. It returns to a chase only when that patrol reaches state 5.
                        sprite.aiState = 2;
                        // dirIndex now holds the reversed direction. Directions 1 and 2 are the
                        // ones picked from a y comparison, so a sprite that hit a wall while
                        // moving vertically turns horizontally toward the player, and the other
                        // way round. If the player is level on the new axis, the reversed
                        // direction is kept.
                        if (sprite.dirIndex <= 2) {
                            if (sprite.x > player.x) {
                                sprite.facing = 1;
                                sprite.setDirection(3);
                                if (sprite.animId != 5) {
                                    sprite.setAnimation(5);
                                }
                            } else if (sprite.x < player.x) {
                                sprite.facing = -1;
                                sprite.setDirection(4);
                                if (sprite.animId != 5) {
                                    sprite.setAnimation(5);
                                }
                            }
                        } else if (sprite.y > player.y) {
                            if (sprite.animId != 4) {
                                sprite.setAnimation(4);
                            }
                            sprite.setDirection(1);
                        } else if (sprite.y < player.y) {
                            if (sprite.animId != 3) {
                                sprite.setAnimation(3);
                            }
                            sprite.setDirection(2);
                        }
                        return;
                    }

                    if (hitEnemy) {
                        hitEnemy = false;
                        // Being blocked by another sprite turns into an attack. Only the
                        // horizontal directions set facing; 1 and 2 keep the current facing.
                        switch (sprite.dirIndex) {
                            case 4:
                                sprite.facing = -1;
                                break;
                            case 3:
                                sprite.facing = 1;
                                break;
                        }
                        attackSprite(sprite);
                        return;
                    }
                    return;
                }

                if (sprite.animId >= 6) {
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
                                setAction(sprite, 1);
                            }
                            break;

                        case 1:
                            sprite.setDirection(3);
                            moveTowardPlayer(sprite);
                            if (++sprite.timer > 15) {
                                setAction(sprite, 2);
                            }
                            break;

                        case 2:
                            sprite.setDirection(4);
                            moveTowardPlayer(sprite);
                            if (++sprite.timer > 15) {
                                setAction(sprite, 3);
                            }
                            break;

                        case 3:
                            sprite.setDirection(1);
                            moveTowardPlayer(sprite);
                            if (++sprite.timer > 15) {
                                setAction(sprite, 4);
                            }
                            break;

                        case 4:
                            sprite.setDirection(2);
                            moveTowardPlayer(sprite);
                            if (++sprite.timer > 15) {
                                setAction(sprite, 0);
                            }
                            break;
                    }
                    return;
                }
                // An attack needs both overlapping boxes and a sprite facing the player. For
                // directions 3 and 4, the sprite's near edge must reach the player's centerX and
                // the two bottoms (y + halfHeight) must be under 10 pixels apart, so a gap of 9
                // attacks and 10 does not. For 1 and 2, the sprite's bottom must lie on the side
                // of the player's bottom that selects that direction in the chase.
                if (rectsOverlap(sprite.getHitX(), sprite.getHitY(), sprite.getHitW(), sprite.getHitH(),
                        player.getBodyX(), player.getBodyY(), player.halfWidth, player.halfHeight)) {
                    if ((sprite.dirIndex == 4 && sprite.centerX - sprite.halfWidth <= player.centerX
                            && Math.abs(sprite.y + sprite.halfHeight - player.y - player.halfHeight) < 10)
                            || (sprite.dirIndex == 3 && sprite.centerX + sprite.halfWidth >= player.centerX
                            && Math.abs(sprite.y + sprite.halfHeight - player.y - player.halfHeight) < 10)
                            || (sprite.dirIndex == 1 && sprite.y + sprite.halfHeight >= player.y + player.halfHeight)
                            || (sprite.dirIndex == 2 && sprite.y + sprite.halfHeight <= player.y + player.halfHeight)) {
                        attackSprite(sprite);
                        return;
                    }
                }

                // In this mode the horizontal gap is closed first. distX is 0 for any gap under
                // one tile. Only a gap under 10 pixels switches the sprite to a vertical
                // direction. Any wider gap still inside the same tile keeps the current direction.
                if (distX <= sprite.sightRange && distX >= 0) {
                    if (distX == 0) {
                        if (Math.abs(sprite.x - player.x) < 10) {
                            if (sprite.y + sprite.halfHeight >= player.y + player.halfHeight) {
                                sprite.setDirection(1);
                            } else {
                                sprite.setDirection(2);
                            }
                        }
                    } else if (sprite.x > player.x) {
                        sprite.facing = 1;
                        sprite.setDirection(3);
                        if (sprite.animId != 5) {
                            sprite.setAnimation(5);
                        }
                    } else if (sprite.x < player.x) {
                        sprite.facing = -1;
                        sprite.setDirection(4);
                        if (sprite.animId != 5) {
                            sprite.setAnimation(5);
                        }
                    }
                    moveTowardPlayer(sprite);
                    return;
                }
                if (distY <= sprite.sightRange && distY >= 0) {
                    if (sprite.y > player.y) {
                        if (sprite.animId != 4) {
                            sprite.setAnimation(4);
                        }
                        sprite.setDirection(1);
                        return;
                    }
                    if (sprite.y < player.y) {
                        if (sprite.animId != 3) {
                            sprite.setAnimation(3);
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
                            setAction(sprite, 1);
                        }
                        break;

                    case 1:
                        sprite.setDirection(3);
                        moveTowardPlayer(sprite);
                        if (++sprite.timer > 15) {
                            setAction(sprite, 2);
                        }
                        break;

                    case 2:
                        sprite.setDirection(4);
                        moveTowardPlayer(sprite);
                        if (++sprite.timer > 15) {
                            setAction(sprite, 3);
                        }
                        break;

                    case 3:
                        sprite.setDirection(1);
                        moveTowardPlayer(sprite);
                        if (++sprite.timer > 15) {
                            setAction(sprite, 4);
                        }
                        break;

                    case 4:
                        sprite.setDirection(2);
                        moveTowardPlayer(sprite);
                        if (++sprite.timer > 15) {
                            setAction(sprite, 5);
                        }
                        break;
                    case 5:
                        sprite.state = 0;
                        // Ends the patrol by the parity of expTotal. An even value gives aiState
                        // 0, which closes the horizontal gap first. An odd value gives aiState 1,
                        // which closes the vertical gap first. state is set directly here rather
                        // than through setAction.
                        sprite.aiState = expTotal % 2;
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
                        switch (sprite.dirIndex) {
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
                        if (sprite.animId != anim) {
                            sprite.setAnimation(anim);
                        }
                        for (int i = 0; i < 2; i++) {
                            stepSprite(sprite);
                        }

                        sprite.aiState = 2;
                        if (sprite.dirIndex > 2) {
                            if (sprite.y > player.y) {
                                sprite.setDirection(1);
                                moveTowardPlayer(sprite);
                                return;
                            }
                            if (sprite.y < player.y) {
                                sprite.setDirection(2);
                                moveTowardPlayer(sprite);
                                return;
                            }
                        } else {
                            if (sprite.x > player.x) {
                                sprite.facing = 1;
                                sprite.setDirection(3);
                                moveTowardPlayer(sprite);
                                return;
                            }
                            if (sprite.x < player.x) {
                                sprite.facing = -1;
                                sprite.setDirection(4);
                                moveTowardPlayer(sprite);
                            }
                        }
                        return;
                    }

                    if (hitEnemy) {
                        hitEnemy = false;
                        switch (sprite.dirIndex) {
                            case 4:
                                sprite.facing = -1;
                                break;
                            case 3:
                                sprite.facing = 1;
                                break;
                        }
                        attackSprite(sprite);
                        return;
                    }
                    return;
                }

                if (sprite.animId >= 6) {
                    return;
                }

                if (distX > sprite.sightRange || distY > sprite.sightRange) {
                    switch (sprite.state) {
                        case 0:
                            idleFace(sprite);
                            if (++sprite.timer > 10) {
                                setAction(sprite, 1);
                            }
                            break;

                        case 1:
                            sprite.setDirection(3);
                            moveTowardPlayer(sprite);
                            if (++sprite.timer > 15) {
                                setAction(sprite, 2);
                            }
                            break;

                        case 2:
                            sprite.setDirection(4);
                            moveTowardPlayer(sprite);
                            if (++sprite.timer > 15) {
                                setAction(sprite, 3);
                            }
                            break;

                        case 3:
                            sprite.setDirection(1);
                            moveTowardPlayer(sprite);
                            if (++sprite.timer > 15) {
                                setAction(sprite, 4);
                            }
                            break;

                        case 4:
                            sprite.setDirection(2);
                            moveTowardPlayer(sprite);
                            if (++sprite.timer > 15) {
                                setAction(sprite, 0);
                            }
                            break;
                    }
                    return;
                }
                if (rectsOverlap(sprite.getHitX(), sprite.getHitY(), sprite.getHitW(), sprite.getHitH(),
                        player.getBodyX(), player.getBodyY(), player.halfWidth, player.halfHeight)) {
                    if ((sprite.dirIndex == 4 && sprite.centerX - sprite.halfWidth <= player.centerX
                            && Math.abs(sprite.y + sprite.halfHeight - player.y - player.halfHeight) < 10)
                            || (sprite.dirIndex == 3 && sprite.centerX + sprite.halfWidth >= player.centerX
                            && Math.abs(sprite.y + sprite.halfHeight - player.y - player.halfHeight) < 10)
                            || (sprite.dirIndex == 1 && sprite.y + sprite.halfHeight >= player.y + player.halfHeight)
                            || (sprite.dirIndex == 2 && sprite.y + sprite.halfHeight <= player.y + player.halfHeight)) {
                        attackSprite(sprite);
                        return;
                    }
                }

                // In this mode the vertical gap is closed first. Once the sprite shares the
                // player's tile row, it turns vertical and stands still if under 10 pixels away
                // horizontally. Otherwise it moves horizontally toward the player.
                if (distY <= sprite.sightRange && distY >= 0) {
                    if (distY == 0) {
                        if (Math.abs(sprite.x - player.x) < 10) {
                            if (sprite.y + sprite.halfHeight >= player.y + player.halfHeight) {
                                sprite.setDirection(1);
                                return;
                            }
                            sprite.setDirection(2);
                            return;
                        }
                        if (sprite.x > player.x) {
                            sprite.facing = 1;
                            sprite.setDirection(3);
                            moveTowardPlayer(sprite);
                            return;
                        }
                        if (sprite.x < player.x) {
                            sprite.facing = -1;
                            sprite.setDirection(4);
                            moveTowardPlayer(sprite);
                        }
                    } else {
                        if (sprite.y > player.y) {
                            sprite.setDirection(1);
                            moveTowardPlayer(sprite);
                            return;
                        }
                        if (sprite.y < player.y) {
                            sprite.setDirection(2);
                            moveTowardPlayer(sprite);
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
                    moveTowardPlayer(sprite);
                    return;
                }
                if (sprite.x < player.x) {
                    sprite.facing = -1;
                    sprite.setDirection(4);
                    moveTowardPlayer(sprite);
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
        // directions 3 and 4 with facing 1 and -1. Any other dirIndex gives animation 0 and leaves
        // facing unchanged.
        int anim = 0;
        switch (sprite.dirIndex) {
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
        if (sprite.animId != anim) {
            sprite.setAnimation(anim);
        }
    }

    /**
     * Moves a sprite one step in its current direction, turning it around when blocked.
     */
    private void moveTowardPlayer(Sprite sprite) {
        // Steps along the sprite's current direction and does not aim at the player itself, so
        // callers must pick the direction first. The walking animations are 4, 3, 5 and 5 for
        // directions 1 to 4.
        int anim = 0;
        switch (sprite.dirIndex) {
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
        if (sprite.animId != anim) {
            sprite.setAnimation(anim);
        }

        // When blocked, the sprite only reverses, swapping 1 with 2 and 3 with 4, and takes no
        // step this call. hitWall and hitEnemy are neither read nor cleared here. A dirIndex
        // outside 1 to 4 becomes direction 0 with animation 0.
        if (!canMove(sprite)) {
            int fallbackDir = 0;
            int moveAnim = 0;
            switch (sprite.dirIndex) {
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
            if (sprite.animId != moveAnim) {
                sprite.setAnimation(moveAnim);
            }
            return;
        }
        stepSprite(sprite);
    }

    /**
     * Plays the attack animation for a sprite based on its direction.
     */
    private static void attackSprite(Sprite sprite) {
        // Attack animations are 7 for direction 1, 6 for direction 2, and 8 for directions 3 and
        // 4. While one of these is showing, updateBoss gives the sprite no further step.
        int anim = 0;
        switch (sprite.dirIndex) {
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
        if (sprite.animId != anim) {
            sprite.setAnimation(anim);
        }
    }

}
