import javax.microedition.lcdui.Graphics;

/**
 * Something on the map for a while, at world position x, y: the player's spell flying to the
 * locked target (spell -1 or -2, owner below 0), a boss's blast (101 to 104) or what a dying
 * monster leaves behind (0 to 99: the item it drops, 0 for gold). owner is the id of the
 * sprite that made it.
 */
public final class Effect {
    int x, y, effectId, owner;
    boolean finished;
    private int size;
    private int ticks;

    Effect(int x, int y, int z, int effectId, int owner) {
        this.x = x;
        this.y = y;
        this.effectId = effectId;
        this.owner = owner;
        size = effectId > 100 ? 48 : effectId < 0 ? 8 : 10;
    }

    private static Sprite target() {
        return GameCanvas.targetIndex > 0 ? GameCanvas.actors[GameCanvas.targetIndex] : null;
    }

    /** One tick: a spell flies 6 pixels toward its target; every effect lasts only so long. */
    void update() {
        ticks++;
        if (effectId < 0) {
            Sprite t = target();
            if (t == null) {
                finished = true;
                return;
            }
            x += step(t.screenX() - GameCanvas.cameraX + (t.width - size) / 2 - x);
            y += step(t.y + (t.height - size) / 2 - y);
        }
        if (ticks > (effectId < 0 ? 60 : effectId > 100 ? 16 : 400)) {
            finished = true;
        }
    }

    private static int step(int d) {
        return d > 6 ? 6 : d < -6 ? -6 : d;
    }

    /** Acts once, on the first tick that target overlaps it: hurts it, or pays it the drop. */
    void checkHit(Sprite target) {
        int left = target.screenX() - GameCanvas.cameraX;
        if (finished || !target.alive || x >= left + target.width || x + size <= left
                || y >= target.y + target.height || y + size <= target.y) {
            return;
        }
        finished = true;
        if (effectId < 0) {
            target.specialHit = 11;
            GameCanvas.hurtEnemy(target);
        } else if (effectId > 100) {
            Sprite boss = GameCanvas.findSpriteById(owner);
            if (boss != null) {
                GameCanvas.hurtPlayer(boss);
            }
        } else {
            GameCanvas.addItem((byte) effectId);
        }
    }

    void paint(Graphics g) {
        g.setColor(effectId == -1 ? 0xFF4020 : effectId < 0 ? 0x40A0FF : effectId > 100 ? 0xFF8000 : 0xFFE040);
        g.fillRect(x + GameCanvas.cameraX, y + GameCanvas.cameraY, size, size);
    }
}
