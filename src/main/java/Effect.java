/** A spell, a boss attack or a monster's drop on the map. */
public final class Effect {
    int x, y, spellId, ownerType;
    boolean finished;

    Effect(int x, int y, int z, int spellId, int ownerType) {
        this.x = x;
        this.y = y;
        this.spellId = spellId;
        this.ownerType = ownerType;
    }

    void update() {
    }

    void checkHit(Sprite target) {
    }
}
