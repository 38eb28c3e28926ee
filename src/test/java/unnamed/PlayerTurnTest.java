/*
 * Plays the player's turn on level 2 with raw key presses and releases. UP and DOWN change the
 * angle within 20 to 80, and RIGHT turns the hero and scrolls the view. Holding FIRE charges
 * power, which is fired on release. It then checks the shell's explosion, the enemy's loss of hp
 * and the anger gained per combo. On level 4 it breaks a type-4 box in two hits, the first leaving
 * it cracked (state 2).
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlayerTurnTest extends GameHarness {
    @Test
    public void aimChargeFireAndHit() {
        openStageSelect();
        startLevel(1);
        assertEquals(1, GameScene.boutCount);
        GameCanvas canvas = canvas();
        // Starting two degrees short of each limit, so that half a second of held key runs into
        // the clamp.
        GameScene.player.angle = 78;
        canvas.keyPressed(UP);
        sleep(500);
        canvas.keyReleased(UP);
        assertEquals("the angle stops at 80", 80, GameScene.player.angle);
        GameScene.player.angle = 22;
        canvas.keyPressed(DOWN);
        sleep(500);
        canvas.keyReleased(DOWN);
        assertEquals("the angle stops at 20", 20, GameScene.player.angle);
        // Direction 0 is set first, so that RIGHT visibly turns the hero to 1.
        GameScene.player.direction = 0;
        canvas.keyPressed(RIGHT);
        sleep(500);
        canvas.keyReleased(RIGHT);
        assertEquals(1, GameScene.player.direction);
        assertTrue("the view moved along the map", GameScene.cameraX > 100);

        final Character target = enemy(0);
        canvas.keyPressed(FIRE);
        // Charges until power is within one of the power needed to reach the target.
        waitFor("the power to reach the enemy", new Condition() {
            public boolean holds() {
                return GameScene.player.power >= powerToHit(target) - 1;
            }
        });
        // The angle is set to 45 before release, the same angle the later fire(45,
        // powerToHit(...)) calls use.
        GameScene.player.angle = 45;
        canvas.keyReleased(FIRE);
        waitFor("the shot", new Condition() {
            public boolean holds() {
                return GameScene.activeEffect != null;
            }
        });
        // Held in a local so the later waits read this bout even if activeEffect changes.
        final Bout bout = GameScene.activeEffect;
        waitFor("the explosion", new Condition() {
            public boolean holds() {
                return bout.shots[0].state == 1;
            }
        });
        assertTrue("the view followed the shell", GameScene.cameraX > 200);
        // The shell stopped at ground height y = 286.
        assertEquals("it exploded on the ground", 286, bout.shots[0].y);
        waitFor("the enemies' turn", new Condition() {
            public boolean holds() {
                return GameScene.battleStage == 2;
            }
        });
        // Any hp under 50 counts as a hit.
        assertTrue("an enemy was hit", target.hp < 50);
        assertTrue(GameScene.floatingTexts.size() > 0);
        // Anger grows by 4 for each combo; two combos, for example, give 8.
        assertEquals(4 * GameCanvas.gameData.comboCount, GameScene.angerValue);
        assertTrue(GameCanvas.gameData.comboCount > 0);

        startLevel(3);
        Projectile box = null;
        // The last type-4 projectile found among the sprites is taken as the box.
        for (int i = 0; i < GameScene.sprites.length; i++) {
            if (GameScene.sprites[i] instanceof Projectile && ((Projectile) GameScene.sprites[i]).type == 4) {
                box = (Projectile) GameScene.sprites[i];
            }
        }
        final Projectile hitBox = box;
        // The same aim both times; the second hit removes the box from sprites, which the wait
        // checks by identity.
        fire(45, powerToHit(hitBox));
        waitFor("the cracked box", new Condition() {
            public boolean holds() {
                return hitBox.state == 2;
            }
        });
        waitForPlayerTurn();
        fire(45, powerToHit(hitBox));
        waitFor("the box broken", new Condition() {
            public boolean holds() {
                for (int i = 0; i < GameScene.sprites.length; i++) {
                    if (GameScene.sprites[i] == hitBox) {
                        return false;
                    }
                }
                return true;
            }
        });
    }
}
