/*
 * For each level index from 1 up to levelCount - 1, the test starts the level, checks that it has
 * enemies and makes every shell's blast cover the map with overwhelming damage. It then fires
 * until battleStage reaches 4, checks that save slot 0 opens the next level and waits for menu
 * state 12.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AllLevelsTest extends GameHarness {
    @Test
    public void everyLevelAfterTheTutorialLoadsAndCanBeWon() {
        openStageSelect();
        // Level 1, the tutorial, is played in TutorialTest.
        for (int level = 1; level < GameScene.levelCount; level++) {
            startLevel(level);
            assertTrue("level " + (level + 1) + " has enemies", GameScene.enemies.size() > 0);
            for (int turn = 0; GameScene.battleStage != 4; turn++) {
                // Four shots at most per level; a fifth pass of the loop fails.
                assertTrue("level " + (level + 1) + " is won in a few turns", turn < 4);
                strongShot();
                fire(20, 10);
                waitForPlayerTurn();
            }
            assertEquals("the next level is open", level + 1, GameScene.saveSlots[0]);
            waitFor("the score screen", new Condition() {
                public boolean holds() {
                    return menu("state") == 12;
                }
            });
        }
    }
}
