import javax.microedition.lcdui.Graphics;

/**
 * The player (kind 0), the villagers (kinds 1 to 19) and the monsters (kinds above 20) on the map.
 *
 * Directions are 1 up, 2 down, 3 left and 4 right; facing is 1 while the sprite looks left and -1
 * while it looks right. x and y are the sprite's anchor in the world, drawX and drawY the same
 * point on the screen (world plus camera). The body hangs from the anchor toward the back: it
 * spans x to x + width while the sprite faces left, and x - width to x while it faces right.
 *
 * Each kind's size, stats and frames come from the sprite table "/spr.spr" that GameCanvas keeps
 * in spriteData. After its 2-byte count, the table holds one record per kind:
 * width, height, sight range (tiles), then hp, mp, attack and defense as 2-byte values, then the
 * number of actions; per action the number of frames and the ticks each frame shows; per frame
 * the number of rectangles and, for each, dx, dy (signed), w, h and the colour's red, green and
 * blue. A rectangle lies at anchor + (dx, dy) and is mirrored with the sprite.
 */
public final class Sprite {
    int kind, id, group, faction, variant, effectId, level, respawnTicks, owner;
    int x, y, drawX, drawY, width, height, offsetX, offsetY, hitW, hitH, dx, dy;
    int hitX, hitY, hitWidth, hitHeight, sightRange;
    byte direction;
    int facing;
    /** action is the animation being played; state, timer and aiState drive the monster AI. */
    int action, state, timer, aiState, frame, stateTime;
    boolean active, alive, dead, actionDone, hurt;
    int hp, maxHp, mp, maxMp, attack, defense, nextExp, exp, gold, rank, points;
    int strength, vitality, stamina, intellect, spirit, cooldown;
    int shieldActive, berserkActive, crit, dodge, damage, hurtTimer, specialHit;

    /** Offset of each action's frame list in spriteData, -1 where the kind has no such action. */
    private int[] actions;
    private int tick;

    Sprite(int kind, int id) {
        this.kind = kind;
        this.id = id;
        byte[] t = GameCanvas.spriteData;
        int p = 2;
        for (int k = 0; k < kind; k++) {
            p = skipRecord(t, p);
        }
        width = t[p] & 255;
        height = t[p + 1] & 255;
        sightRange = t[p + 2];
        maxHp = hp = readShort(t, p + 3);
        maxMp = mp = readShort(t, p + 5);
        attack = readShort(t, p + 7);
        defense = readShort(t, p + 9);
        actions = new int[t[p + 11]];
        p += 12;
        for (int a = 0; a < actions.length; a++) {
            actions[a] = p;
            p = skipFrames(t, p);
        }
        hitW = 4;
        hitH = height - 2;
        group = kind == 0 ? 0 : kind < 20 ? 1 : 2;
        owner = kind == 0 ? -1 : id;
        active = alive = true;
        facing = 1;
        direction = 2;
        if (kind == 0) {
            level = 1;
            rank = 2;
            nextExp = 100;
        }
    }

    private static int readShort(byte[] t, int p) {
        return (t[p] << 8) | (t[p + 1] & 255);
    }

    private static int skipFrames(byte[] t, int p) {
        int frames = t[p];
        p += 2;
        for (int f = 0; f < frames; f++) {
            p += 1 + 7 * t[p];
        }
        return p;
    }

    private static int skipRecord(byte[] t, int p) {
        int count = t[p + 11];
        p += 12;
        for (int a = 0; a < count; a++) {
            p = skipFrames(t, p);
        }
        return p;
    }

    private int frameCount() {
        return action >= 0 && action < actions.length ? GameCanvas.spriteData[actions[action]] : 0;
    }

    /** Starts action n at its first frame. */
    void setAction(int action) {
        this.action = action;
        frame = 0;
        tick = 0;
        stateTime = 0;
        actionDone = false;
    }

    void setDirection(int direction) {
        this.direction = (byte) direction;
        if (direction == 3) {
            facing = 1;
        } else if (direction == 4) {
            facing = -1;
        }
    }

    void setFrame(int frame) {
        this.frame = frame;
        tick = 0;
    }

    /** Back to the world origin, standing and facing down; the stats stay. */
    void reset() {
        x = y = drawX = drawY = 0;
        facing = 1;
        setDirection(2);
        setAction(0);
        hurt = false;
        hurtTimer = 0;
    }

    /** One game tick: the frame and the action's time move on, and the timers count down. */
    void update() {
        drawX = x + GameCanvas.cameraX;
        drawY = y + GameCanvas.cameraY;
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        stateTime++;
        int frames = frameCount();
        if (frames == 0) {
            actionDone = true;
            return;
        }
        if (++tick >= GameCanvas.spriteData[actions[action] + 1]) {
            tick = 0;
            if (++frame >= frames) {
                // The action has played through; it starts over until GameCanvas picks the next.
                frame = 0;
                actionDone = true;
            }
        }
    }

    /** World x of the body's left edge. */
    private int left() {
        return facing < 0 ? x - width : x;
    }

    boolean contains(int px, int py) {
        return px >= left() && px < left() + width && py >= y && py < y + height;
    }

    /** Turns toward dir, the side the blow came from; GameCanvas.handleKnockback pushes it back. */
    void knockBack(int dir) {
        setDirection(dir);
    }

    /** Sets the look-ahead that GameCanvas.canMove adds to a step in direction dir. */
    void move(int dir) {
        dx = dir == 3 ? -2 : dir == 4 ? 2 : 0;
        dy = dir == 1 ? -2 : dir == 2 ? 2 : 0;
    }

    /** A 2-pixel step in the world while the camera follows, so the sprite stays put on screen. */
    void moveToward(int dir) {
        x += dir == 3 ? -2 : dir == 4 ? 2 : 0;
        y += dir == 1 ? -2 : dir == 2 ? 2 : 0;
    }

    /** A step on the screen and in the world, refused where it would leave the given view. */
    void moveInView(int dir, int minX, int minY, int maxX, int maxY, int speed) {
        int sx = dir == 3 ? -speed : dir == 4 ? speed : 0;
        int sy = dir == 1 ? -speed : dir == 2 ? speed : 0;
        int l = screenX() + sx;
        int t = drawY + sy;
        if (l >= minX && l + width <= maxX && t >= minY && t + height <= maxY) {
            x += sx;
            y += sy;
            drawX += sx;
            drawY += sy;
        }
    }

    /** Screen x of the body's left edge. */
    int screenX() {
        return left() + GameCanvas.cameraX;
    }

    int screenY() {
        return drawY;
    }

    /**
     * The reach of the sprite's attack on the screen: its body stretched 10 pixels ahead, and 12
     * pixels to each side when it strikes up or down.
     */
    int attackX() {
        return screenX() + (direction == 3 ? -10 : direction == 4 ? width - 4 : -12);
    }

    int attackY() {
        return drawY + (direction == 1 ? -10 : direction == 2 ? height - 4 : 0);
    }

    int attackWidth() {
        return direction > 2 ? 14 : width + 24;
    }

    int attackHeight() {
        return direction < 3 ? 14 : height;
    }

    /** Draws the current frame's rectangles at the screen anchor. */
    void paint(Graphics g) {
        if (frameCount() == 0) {
            return;
        }
        byte[] t = GameCanvas.spriteData;
        int p = actions[action] + 2;
        for (int f = 0; f < frame; f++) {
            p += 1 + 7 * t[p];
        }
        for (int r = t[p++]; r > 0; r--, p += 7) {
            int w = t[p + 2] & 255;
            g.setColor(t[p + 4] & 255, t[p + 5] & 255, t[p + 6] & 255);
            g.fillRect(facing < 0 ? drawX - t[p] - w : drawX + t[p], drawY + t[p + 1], w, t[p + 3] & 255);
        }
    }
}
