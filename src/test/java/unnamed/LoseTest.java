/*
 * Checks both ways a level is lost: the base's hp falls to zero, or the bout count reaches the
 * level's limit. Either way the result screen, menu state 13, follows. Its first entry restarts
 * the level at bout 1, and the second, reached with DOWN, returns to stage select on the same
 * level.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class LoseTest extends GameHarness {
    /**
     * Both the menu being shown and state 13 are required.
     */
    private static void waitForResult() {
        waitFor("the result screen", new Condition() {
            public boolean holds() {
                return GameCanvas.isShowing(GameCanvas.menu) && menu("state") == 13;
            }
        });
    }

    @Test
    public void lostBaseOrBoutsEndTheLevel() {
        openStageSelect();
        startLevel(1);
        // Subtracting hpMax empties hp whatever its value was.
        GameScene.addHp(-GameScene.hpMax);
        waitForResult();
        assertEquals("/music/10.mid", GameCanvas.currentMusic);
        assertArrayEquals(new int[]{10, 8}, (int[]) menuField("menuOrder"));
        press(FIRE);
        waitForMission();
        press(FIRE);
        waitForPlayerTurn();
        assertEquals("the level starts again", GameScene.hpMax, GameScene.hp);
        assertEquals(1, GameScene.boutCount);

        startLevel(5);
        assertEquals("level 6 allows twelve bouts", 12, GameScene.boutLimit);
        // The count is set to the limit of 12, so passing the turn ends the level.
        GameScene.boutCount = 12;
        passTurn();
        waitForResult();
        press(DOWN);
        press(FIRE);
        assertEquals("stage select", 15, menu("state"));
        assertEquals(5, menu("levelIndex"));
    }
}
