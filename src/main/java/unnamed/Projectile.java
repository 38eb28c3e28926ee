package unnamed;

/**
 * A map block: type 3 ground, 4 breakable, 5 the player's base, 6 timed. Its sprite's hit parts
 * are solid, so units land and walk on them.
 */
public class Projectile extends Unit {
    public byte type;
    public byte cooldown;
    public boolean fixed;

    public Projectile(GameScene scene, int type) {
        super(scene);
        this.type = (byte) type;
        // Kind 2 makes it a solid map object, as Unit.kind lists.
        kind = 2;
    }
}
