package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One attack: its shells fly under gravity (positions and speeds in hundredths of a pixel), then
 * explode. A shell's state is 0 flying, 1 exploding, 2 ended.
 */
public class Bout {
    private static final int GRAVITY = 50;
    public Character owner;
    public Unit[] shots;
    public int shotCount;
    public boolean active;
    public boolean canDamage = true;
    private GameScene scene;
    private int weapon;
    private int[] shotX;
    private int[] shotY;
    private int[] speedX;
    private int[] speedY;

    public Bout(GameScene scene, Character owner) {
        this.scene = scene;
        this.owner = owner;
    }

    private void createShots(int count, int mode, int x, int y) {
        shotCount = count;
        shots = new Unit[count];
        shotX = new int[count];
        shotY = new int[count];
        speedX = new int[count];
        speedY = new int[count];
        for (int j = 0; j < count; j++) {
            Unit shot = new Unit(scene);
            shot.anim = Painter.loadAnimation("/fx/shell", "/fx/shell");
            shot.setAction(mode);
            shot.width = (short) shot.anim.getWidth();
            shot.height = (short) shot.anim.getHeight();
            shot.setPosition(x, y);
            // Positions are kept in hundredths of a pixel so that speeds under one pixel a frame
            // still add up; the unit gets the whole pixels.
            shotX[j] = x * 100;
            shotY[j] = y * 100;
            shots[j] = shot;
        }
        active = true;
    }

    /**
     * The player's attack: 1 + multiShot shells from the muzzle, their speed from the power,
     * spread less with more accuracy.
     */
    public void fire(int mode, int weapon, int angle, int power, boolean register) {
        this.weapon = weapon;
        createShots(1 + owner.multiShot, mode, owner.x + (owner.direction == 0 ? -37 : 37), owner.y - 27);
        // With accuracyBonus 30 the shells are 8 - 3 = 5 degrees apart; from 70 up the spread
        // stays 1.
        int spread = Math.max(1, 8 - owner.accuracyBonus / 10);
        for (int j = 0; j < shotCount; j++) {
            // The shells fan around the aim: 3 shells with spread 5 fly at angle-5, angle and
            // angle+5. With 2 shells the angles are angle-5 and angle.
            int shotAngle = angle + (j - shotCount / 2) * spread;
            speedX[j] = TextPainter.cos(shotAngle) * power * 24 / 100000;
            // The sine is negated because screen y grows downward. The multiplication comes before
            // the division so integer math keeps the small values.
            speedY[j] = -TextPainter.sin(shotAngle) * power * 24 / 100000;
        }
        // Each enemy can be hurt once by the shells of one attack.
        for (int i = GameScene.enemies.size() - 1; i >= 0; i--) {
            ((Character) GameScene.enemies.elementAt(i)).canBeHit = true;
        }
        if (register) {
            scene.addBout(this);
        }
    }

    /** An enemy's attack: one shell on the arc that reaches the point. */
    public void fireAt(int mode, int targetX, int targetY, boolean register) {
        int startY = owner.y - owner.height / 2;
        createShots(1, mode, owner.x, startY);
        // Flight time in frames is one frame per 6 pixels, but never under 20; a target 300 px
        // away gives 50 frames.
        int time = Math.max(20, Math.abs(targetX - owner.x) / 6);
        speedX[0] = (targetX - owner.x) * 100 / time;
        // Each frame moves by the speed and only then adds gravity, so after t frames the drop is
        // t*vy + GRAVITY*t*(t-1)/2. Solving for vy makes the shell end near targetY.
        speedY[0] = ((targetY - startY) * 100 - GRAVITY * time * (time - 1) / 2) / time;
        if (register) {
            scene.addBout(this);
        }
    }

    public void update() {
        // After the loop, active is true only if some shell is still flying or exploding.
        active = false;
        for (int j = 0; j < shotCount; j++) {
            Unit shot = shots[j];
            if (shot.state == 0) {
                shotX[j] += speedX[j];
                shotY[j] += speedY[j];
                speedY[j] += GRAVITY;
                shot.setPosition(shotX[j] / 100, shotY[j] / 100);
            }
            if (shot.state < 2) {
                shot.update();
                // An explosion ends when its animation finishes.
                if (shot.state == 1 && shot.anim.isFinished()) {
                    shot.state = 2;
                }
            }
            active |= shot.state < 2;
        }
    }

    public void impact(int shotIndex) {
        shots[shotIndex].state = 1;
        shots[shotIndex].anim = Painter.loadAnimation("/fx/boom", "/fx/boom");
    }

    public void discard(int shotIndex) {
        shots[shotIndex].state = 2;
    }

    /** Shell j is exploding and its blast meets the unit. */
    public boolean hits(int shotIndex, Unit unit) {
        Unit shot = shots[shotIndex];
        if (shot.state != 1) {
            return false;
        }
        short[] blast = shot.anim.getHitBox(0);
        // A unit with no size set uses its animation's size. Units are anchored at their bottom
        // centre.
        int width = unit.width > 0 ? unit.width : unit.anim.getWidth();
        int height = unit.height > 0 ? unit.height : unit.anim.getHeight();
        return TextPainter.intersects(shot.x + blast[0], shot.y + blast[1], blast[2], blast[3], unit.x - width / 2, unit.y - height, width, height);
    }

    /** The player's shell by its weapon and power bonus; an enemy's grows with the level. */
    public int getDamage() {
        if (owner.kind == 3) {
            // Damage 60 with weapon 1 and powerBonus 0 gives (60 + 40) * 1 = 100; powerBonus 1
            // doubles it.
            return (owner.damage + 40 * weapon) * (1 + owner.powerBonus);
        }
        // With levelBonus 25, an enemy damage of 80 becomes 100.
        return owner.damage * (100 + Character.levelBonus) / 100;
    }

    public void draw(Graphics graphics) {
        for (int j = 0; j < shotCount; j++) {
            if (shots[j].state < 2) {
                // Layer 1999 draws the shells just under anything queued at the default 2000.
                shots[j].draw(shots[j].x - GameScene.cameraX, shots[j].y - GameScene.cameraY, 1999);
            }
        }
    }
}
