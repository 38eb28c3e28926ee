package unnamed;

/**
 * Anything on the map. x and y are the bottom centre. A unit without a sprite is a floating
 * damage number (its id), which rises for a moment.
 */
public class Unit {
    public short x;
    public short y;
    public short width;
    public short height;
    public short id;
    public Sprite anim;
    public boolean alive = true;
    public boolean passive;
    public boolean falling;
    /** 2 solid map object, 3 player, 5 enemy, 6 map extra. */
    public byte kind;
    public byte blockMode;
    public byte life;
    public byte state;
    /** 0 left, 1 right. */
    public byte direction;
    protected GameScene scene;
    private int depth = -1;

    public Unit(GameScene scene) {
        this.scene = scene;
    }

    public void setPosition(int x, int y) {
        this.x = (short) x;
        this.y = (short) y;
    }

    /** A fixed drawing layer instead of the unit's y. */
    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setAction(int action) {
        anim.setAnimation(action);
    }

    public void setState(int state) {
        this.state = (byte) state;
    }

    /** The 16 px tile of the feet. */
    public int getTileX() {
        // Integer division truncates toward zero, so any x from -15 to 15 is tile 0.
        return x / 16;
    }

    public int getTileY() {
        return y / 16;
    }

    public void update() {
        if (anim != null) {
            anim.nextFrame();
        } else if (state < 15) {
            ++state;
            --y;
        }
    }

    public void draw(int x, int y) {
        // Without a fixed depth, the layer is the y of the feet.
        draw(x, y, depth >= 0 ? depth : this.y);
    }

    public void draw(int x, int y, int layer) {
        if (anim != null) {
            anim.draw(x, y, layer);
        } else {
            TextPainter.drawDigits(4, String.valueOf(id), x, y, layer);
        }
    }
}
