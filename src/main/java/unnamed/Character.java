package unnamed;

import java.util.Vector;

/**
 * The player (kind 3) and the enemies (kind 5). States: 0 stand, 1 walk, 2 attack, 4 hit,
 * 5 dying, 6 dead, 7 the player's aiming turn; the sprite has one animation per state.
 */
public class Character extends Unit {
    private static final int WALK_SPEED = 2;
    /** Makes the enemies of later levels stronger, in percent. */
    public static short levelBonus;
    public static Character lastTarget;
    public short power;
    public short lastPower;
    public short angle;
    public short hp;
    public short defense;
    public short score;
    public short attackRange;
    public short moveRange;
    public short moveSteps;
    public short homeX;
    public short homeY;
    public short specialShot;
    short damage;
    byte hitChance;
    public byte attackCount;
    public byte statusTurns;
    /** 0 alive, 1 just died, 2 gone, 3 respawning. */
    public byte deathState;
    public byte category;
    public byte team;
    public byte respawns;
    public byte attackType;
    public byte flashTimer;
    public byte waitCounter;
    public byte waitTime;
    public boolean invincible;
    public boolean provoked;
    public boolean canAct;
    public boolean canBeHit = true;
    public int powerBonus;
    public int accuracyBonus;
    public int multiShot;
    public Bout bout;

    public Character(GameScene scene) {
        super(scene);
    }

    private void loadSprite(String path) {
        anim = Painter.loadAnimation(path, path);
        width = (short) anim.getWidth();
        height = (short) anim.getHeight();
        setState(0);
    }

    /** The player with hero type 0 or 1. */
    public void init(int type) {
        kind = 3;
        loadSprite("/role/hero" + type);
        hp = 100;
        damage = 60;
        hitChance = 100;
        direction = 1;
    }

    /**
     * An enemy from line type of the enemy table: sprite, hp, defense, damage, hit chance,
     * attack range, move range, wait time, score, category, attack type.
     */
    public void loadType(int type) {
        // The whole table is read and split on every call. Fields are comma separated and trimmed,
        // and a field that is not a number throws.
        String[] fields = TextPainter.splitText(Painter.split(Painter.readResource("/gamedb/enemy.db"), '\n')[type], ',');
        kind = 5;
        loadSprite("/role/" + fields[0].trim());
        hp = (short) Integer.parseInt(fields[1].trim());
        defense = (short) Integer.parseInt(fields[2].trim());
        damage = (short) Integer.parseInt(fields[3].trim());
        // Hit chance and wait time are stored in bytes, so the table values must stay within 127.
        hitChance = (byte) Integer.parseInt(fields[4].trim());
        attackRange = (short) Integer.parseInt(fields[5].trim());
        moveRange = (short) Integer.parseInt(fields[6].trim());
        waitTime = (byte) Integer.parseInt(fields[7].trim());
        score = (short) Integer.parseInt(fields[8].trim());
        category = (byte) Integer.parseInt(fields[9].trim());
        attackType = (byte) Integer.parseInt(fields[10].trim());
        falling = true;
        canAct = true;
    }

    public void setState(int state) {
        // The animation action follows the state number, so a sprite needs an action for every
        // state it enters.
        super.setState(state);
        setAction(state);
    }

    /** Stands ready, no longer walking or aiming. */
    public void setReady(boolean ready) {
        // Passing false leaves the state as it is.
        if (ready) {
            setState(0);
        }
    }

    public void reset() {
        powerBonus = 0;
        accuracyBonus = 0;
        multiShot = 0;
        specialShot = 0;
        statusTurns = 0;
        attackCount = 0;
        setState(0);
    }

    /** Before each enemy turn. */
    public void resetTurn() {
        canAct = true;
        provoked = false;
        attackCount = 0;
        moveSteps = 0;
    }

    public void enterAngerMode() {
        statusTurns = 3;
    }

    public void clearStatus() {
        statusTurns = 0;
    }

    public void setBout(Bout bout) {
        this.bout = bout;
    }

    public void addHp(int amount) {
        // Hp never drops below 0, so the hit state only needs to test hp > 0 to choose dying.
        hp = (short) Math.max(0, hp + amount);
    }

    /** The amount floats up from the character's head until the next player turn. */
    public void showDamage(int amount, boolean critical) {
        Unit text = new Unit(scene);
        text.id = (short) amount;
        text.setPosition(x, y - height);
        text.life = 1;
        // The list is made on first use.
        if (GameScene.floatingTexts == null) {
            GameScene.floatingTexts = new Vector();
        }
        GameScene.floatingTexts.addElement(text);
    }

    public int getWeapon() {
        return specialShot;
    }

    public int getAimAngle() {
        // The angle is kept as if facing right (direction 1). Facing left mirrors it, so 30
        // becomes 150.
        return direction == 1 ? angle : 180 - angle;
    }

    /** One attack a turn, two while the player has an item of type 0 in use. */
    public int getMaxAttacks() {
        int attacks = 1;
        // The kind test in the loop condition keeps enemies at one attack a turn.
        for (int i = GameScene.shortcutHistory.size() - 1; kind == 3 && i >= 0; i--) {
            if (((Shortcut) GameScene.shortcutHistory.elementAt(i)).type == 0) {
                attacks = 2;
            }
        }
        return attacks;
    }

    public int getHitChance() {
        return hitChance;
    }

    public void update() {
        super.update();
        switch (state) {
            case 1: {
                int nextX = x + (direction == 0 ? -WALK_SPEED : WALK_SPEED);
                // The walk limits apply only when moveRight > moveLeft; otherwise only the map
                // edges hold. A step that would cross a limit is not taken.
                boolean bounded = GameScene.moveRight > GameScene.moveLeft;
                if (nextX >= 0 && nextX <= GameScene.mapWidth && (!bounded || nextX >= GameScene.moveLeft && nextX <= GameScene.moveRight)) {
                    x = (short) nextX;
                }
                break;
            }
            case 2: {
                if (anim.isFinished()) {
                    setState(0);
                }
                break;
            }
            case 4: {
                if (anim.isFinished()) {
                    // After the hit animation, a character with no hp left goes on to dying.
                    setState(hp > 0 ? 0 : 5);
                }
                break;
            }
            case 5: {
                if (anim.isFinished()) {
                    setState(6);
                    // The death is marked once, when the dying animation ends, and the drop
                    // happens at the same moment.
                    deathState = 1;
                    dropItem();
                }
                break;
            }
            default:
                break;
        }
    }

    /** The drop weights' running totals pick the item; the last weight is dropping nothing. */
    private void dropItem() {
        if (kind != 5 || !GameScene.isDrop) {
            return;
        }
        // With totals {30, 50, 100}, a roll under 30 drops item 0 and 30 to 49 drops item 1. From
        // 50 up, nothing drops.
        int roll = TextPainter.random(GameScene.levelOffsets[GameScene.levelOffsets.length - 1]);
        int type = 0;
        while (roll >= GameScene.levelOffsets[type]) {
            ++type;
        }
        if (type < GameScene.levelOffsets.length - 1) {
            Shortcut item = Shortcut.create(type);
            item.setPosition(x, y - height / 2);
            item.setState(0);
            GameScene.addEffectSprite(item);
        }
    }
}
