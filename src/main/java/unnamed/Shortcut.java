package unnamed;

/**
 * An item: 0 one more attack, 1 power, 2 accuracy, 3 more shells, 4 special shell, 5 all of
 * them (see GameScene.applyShortcut). State 0 is dropped on the map, 2 in a button slot, 3 in use.
 */
public class Shortcut extends Unit {
    /**
     * Both tables are indexed by type 0 to 5, and any other type throws in create().
     */
    private static final byte[] VALUES = {0, 1, 20, 2, 1, 0};
    private static final byte[] TURNS = {1, 2, 2, 1, 1, 1};
    // The drop animation follows the icons of the six types.
    private static final int DROP_ANIMATION = 6;
    private static String levelTable;
    public byte type;
    public byte turns;
    public int value;

    private Shortcut(GameScene scene) {
        super(scene);
    }

    public static Shortcut create(int type) {
        Shortcut shortcut = new Shortcut(GameCanvas.gameData);
        shortcut.type = (byte) type;
        shortcut.value = VALUES[type];
        shortcut.turns = TURNS[type];
        shortcut.anim = Painter.loadAnimation("/ui/item", "/ui/item");
        shortcut.setAction(type);
        shortcut.setDepth(2001);
        return shortcut;
    }

    /** The drop weights of the item types, then of dropping nothing. */
    public static String getLevelTable() {
        // Read once and kept until clearCache().
        if (levelTable == null) {
            levelTable = Painter.readResource("/gamedb/item.db");
        }
        return levelTable;
    }

    public static void clearCache() {
        levelTable = null;
    }

    public void setState(int state) {
        super.setState(state);
        // A dropped item shows the drop animation. In a slot or in use it shows its type's icon.
        setAction(state == 0 ? DROP_ANIMATION : type);
    }

    /** A dropped item goes to a free button once its drop animation ends. */
    public void update() {
        super.update();
        // isFinished() holds only on the frame that completes the animation, so this pushes once
        // per cycle while the item stays in state 0.
        if (state == 0 && anim.isFinished()) {
            GameScene.pushShortcut(this);
        }
    }
}
