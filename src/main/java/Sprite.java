import javax.microedition.lcdui.Graphics;

/** The player (kind 0) and every monster and NPC on the map. */
public final class Sprite {
    int kind, id, group, faction, variant, effectId, level, idleTicks, owner;
    int x, y, drawX, drawY, width, height, offsetX, offsetY, hitW, hitH, dx, dy;
    int hitX, hitY, hitWidth, hitHeight, sightRange;
    byte direction;
    int facing;
    int action, state, timer, aiState, frame, stateTime;
    boolean active, idle, dead, busy, hurt;
    int hp, maxHp, mp, maxMp, attack, defense, nextExp, exp, gold, rank, points;
    int strength, vitality, stamina, intellect, spirit, agility, luck, skillPoints, cooldown;
    int shieldActive, berserkActive, crit, dodge, damage, hurtTimer, specialHit;

    Sprite(int kind, int id) {
        this.kind = kind;
        this.id = id;
    }

    void setAction(int action) {
        this.action = action;
    }

    void setDirection(int direction) {
        this.direction = (byte) direction;
    }

    void setFrame(int frame) {
        this.frame = frame;
    }

    void reset() {
    }

    boolean contains(int px, int py) {
        return false;
    }

    void knockBack(int dir) {
    }

    void moveToward(int dir) {
    }

    void moveInView(int dir, int minX, int minY, int maxX, int maxY, int speed) {
    }

    void move(int dir) {
    }

    int screenX() {
        return drawX;
    }

    int screenY() {
        return drawY;
    }

    int attackX() {
        return drawX;
    }

    int attackY() {
        return drawY;
    }

    int attackWidth() {
        return width;
    }

    int attackHeight() {
        return height;
    }

    void paint(Graphics g) {
    }
}
