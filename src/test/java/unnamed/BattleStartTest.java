/*
 * With one save slot, the test moves right on stage select and confirms twice. It waits through
 * loading, with scene type 0 and the menu hidden, for level index 1's mission screen and checks
 * its title and four enemies. After closing that screen it expects bout 1's banner, then the
 * player's control and a falling turn timer.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BattleStartTest extends GameHarness {
    @Test
    public void loadingMissionThenThePlayersTurn() {
        GameScene.setSaveSlots(1);
        openStageSelect();
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        waitFor("the loading bar", new Condition() {
            public boolean holds() {
                return GameCanvas.gameData.sceneType == 0 && !GameCanvas.isShowing(GameCanvas.menu);
            }
        });
        waitForMission();
        assertEquals(1, GameScene.levelStage);
        assertEquals("第2关", GameScene.missionTitle);
        assertEquals(4, GameScene.enemies.size());
        press(FIRE);
        assertFalse(GameCanvas.isShowing(GameCanvas.menu));
        waitFor("the banner", new Condition() {
            public boolean holds() {
                return GameScene.battleStage == 1 && GameCanvas.gameData.isIntroRunning;
            }
        });
        assertEquals(1, GameScene.boutCount);
        waitForPlayerTurn();
        // The timer is sampled only once the player's turn has begun, so the two-second wait
        // measures its countdown.
        int timer = GameScene.turnTimer;
        sleep(2000);
        assertTrue("the turn timer counts down", GameScene.turnTimer < timer);
        assertTrue(GameScene.isControlled);
    }
}
