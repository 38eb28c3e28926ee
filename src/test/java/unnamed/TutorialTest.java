/*
 * Plays the tutorial, answering yes so that the explanation is shown. Keys not yet taught, RIGHT
 * to scroll and 0 for anger, do nothing. A shop visit ended by OK alone lets play go on, and the
 * first kill drops an item. Each later turn uses that item with key 1 and fires at the last enemy,
 * until the battle reaches stage 4 within five turns. Level 0 then has three stars in both star
 * rows.
 */
package unnamed;

import javax.microedition.lcdui.Command;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TutorialTest extends GameHarness {
    @Test
    public void tutorialIsPlayedWithTheTaughtKeys() {
        openTutorial();
        waitForQuestion();
        press(SOFT_LEFT);
        assertTrue("yes: the explanation", GameScene.messages.contains("敌人会走向基地并向它开炮"));
        waitForPlayerTurn();
        assertTrue(GameScene.isTeach);

        GameCanvas canvas = canvas();
        // The view's position before RIGHT is kept to show that it did not scroll.
        int cameraX = GameScene.cameraX;
        canvas.keyPressed(RIGHT);
        sleep(500);
        canvas.keyReleased(RIGHT);
        GameScene.angerValue = GameScene.angerMaxValue;
        press(GameCanvas.KEY_NUM0);
        assertEquals("right is not taught yet", cameraX, GameScene.cameraX);
        assertEquals("nor anger", GameScene.angerMaxValue, GameScene.angerValue);

        press(SOFT_RIGHT);
        // OK on the form without a paid result only returns to the battle, as in ShopTest.
        SmsForm form = buy();
        form.commandAction(new Command("ok", Command.OK, 1), form);
        leave();
        fire(45, powerToHit(enemy(0)));
        waitFor("the item of the next lesson", new Condition() {
            public boolean holds() {
                return GameScene.shortcuts[0] != null;
            }
        });
        waitFor("one hit to kill", new Condition() {
            public boolean holds() {
                return GameScene.killCount == 1;
            }
        });
        // Fails after five turns; the check right after the wait catches a win that came during
        // the enemies' turn.
        for (int turn = 0; GameScene.battleStage != 4; turn++) {
            assertTrue("the tutorial is won in a few turns", turn < 5);
            waitForPlayerTurn();
            if (GameScene.battleStage == 4) {
                break;
            }
            press(GameCanvas.KEY_NUM1);
            // Aims at the last enemy in the list, since earlier ones may already be dead.
            fire(45, powerToHit(enemy(GameScene.enemies.size() - 1)));
            waitForPlayerTurn();
        }
        assertEquals("three stars", 3, GameScene.levelStars[0][0]);
        assertEquals(3, GameScene.levelStars[1][0]);
        waitFor("the end of the lesson script", new Condition() {
            public boolean holds() {
                return GameScene.shortcutTeachList == null;
            }
        });
    }
}
