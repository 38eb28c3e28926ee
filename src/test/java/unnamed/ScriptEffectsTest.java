/*
 * Follows the tutorial script through its screen effects. The black bars hold back the first
 * message until the question comes, and answering no with SOFT_RIGHT skips the explanation. The
 * lesson then starts with flashColor 16777215, flashTime 3 and the map name shown. After the
 * messages, the banner and the flash have gone, one shot ends the battle at stage 4 and the script
 * clears shortcutTeachList.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ScriptEffectsTest extends GameHarness {
    @Test
    public void tutorialScriptRunsThroughItsEffects() {
        openTutorial();
        assertTrue(GameScene.blackScreenActive);
        assertFalse("the script waits for the bars", GameScene.messages.contains("欢迎来到新手教学"));
        waitForQuestion();
        // Once the question is shown, the bars target 50.
        assertEquals(50, GameScene.blackScreenTo);
        press(SOFT_RIGHT);
        waitFor("the lesson", new Condition() {
            public boolean holds() {
                return GameScene.shortcutTeachList != null;
            }
        });
        // SOFT_RIGHT answers no; TutorialTest answers yes with SOFT_LEFT.
        assertFalse("no: no explanation", GameScene.messages.contains("敌人会走向基地并向它开炮"));
        assertTrue(GameScene.messages.contains("方向键上、下调整角度"));
        assertFalse(GameScene.blackScreenActive);
        assertEquals(16777215, GameScene.flashColor);
        assertEquals(3, GameScene.flashTime);
        assertTrue(GameScene.showsMapName);
        // All three must clear before the player's turn is awaited.
        waitFor("the cues, the banner and the flash drawn and gone", new Condition() {
            public boolean holds() {
                return GameScene.messages.isEmpty() && !GameScene.showsMapName && !GameScene.flashActive;
            }
        });
        waitForPlayerTurn();
        strongShot();
        fire(20, 10);
        waitFor("the end of the script", new Condition() {
            public boolean holds() {
                return GameScene.battleStage == 4 && GameScene.shortcutTeachList == null;
            }
        });
    }
}
