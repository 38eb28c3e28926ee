/*
 * Opens the pause menu (state 101) from a battle and tries each entry. These are resume, the pages
 * behind entries 3 to 6, restart, return to stage select and return to the title screen. The
 * cursor moves from currentPos towards targetPos over several frames, so checks of its place wait
 * until the two meet.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PauseMenuTest extends GameHarness {
    /**
     * Counts DOWN presses from the current highlight, which stays where it was after a page
     * closes.
     */
    private static void choose(int downs, int subState) {
        press(DOWN, downs);
        press(FIRE);
        assertEquals(subState, menu("subState"));
    }

    private static void cursorAtChosenButton() {
        waitFor("the cursor beside the chosen button", new Condition() {
            public boolean holds() {
                return GameScreen.currentPos[0] == GameScreen.targetPos[0] && GameScreen.currentPos[1] == GameScreen.targetPos[1];
            }
        });
    }

    @Test
    public void everyEntryOfThePauseMenu() {
        openStageSelect();
        startLevel(1);
        press(SOFT_LEFT);
        assertTrue(GameCanvas.isShowing(GameCanvas.menu));
        assertEquals(101, menu("state"));
        // One DOWN moves the target one button lower, so the cursor must settle 38 pixels below
        // where it started.
        int cursorY = GameScreen.targetPos[1];
        press(DOWN);
        cursorAtChosenButton();
        assertEquals(cursorY + 38, GameScreen.currentPos[1]);
        press(UP);
        // Fire is held past the resume: the press was the menu's, so the battle neither charges nor fires.
        canvas().keyPressed(FIRE);
        waitFor("back in the game", new Condition() {
            public boolean holds() {
                return !GameCanvas.isShowing(GameCanvas.menu);
            }
        });
        // The 300 ms waits give the battle frames time to act on the held and then released FIRE,
        // so the asserts would catch a charge or a shot.
        sleep(300);
        canvas().keyReleased(FIRE);
        sleep(300);
        assertFalse("the turn is not spent", GameScene.playerTurnDone);
        assertNull("no shell", GameScene.activeEffect);
        assertEquals(1, GameScene.battleStage);

        press(SOFT_LEFT);
        choose(3, 4);
        press(SOFT_RIGHT);
        // The cursor returns to the highlighted button after the page closes, and the wait lets it
        // settle before the next keys.
        cursorAtChosenButton();
        // From entry 3, each call moves one entry down: entries 4, 5 and 6 open sub-states 1, 2
        // and 3.
        choose(1, 1);
        press(RIGHT);
        assertEquals(0, GameCanvas.volume);
        press(LEFT);
        assertEquals(50, GameCanvas.volume);
        press(SOFT_RIGHT);
        choose(1, 2);
        press(SOFT_RIGHT);
        choose(1, 3);
        press(SOFT_RIGHT);
        assertEquals(0, menu("subState"));

        // Bout 5 makes the restart visible, since the new start puts the count back to 1.
        GameScene.boutCount = 5;
        // Five presses up from entry 6 reach entry 1, the restart.
        press(UP, 5);
        press(FIRE);
        waitForMission();
        press(FIRE);
        waitForPlayerTurn();
        assertEquals(1, GameScene.boutCount);

        // The menu reopens at the top, so two downs reach entry 2, whose page 5 sends FIRE to
        // stage select.
        press(SOFT_LEFT);
        choose(2, 5);
        press(FIRE);
        assertEquals("stage select", 15, menu("state"));

        startLevel(1);
        press(SOFT_LEFT);
        // UP from the top wraps to the last entry, whose page 3 sends FIRE to the title screen.
        press(UP);
        press(FIRE);
        assertEquals(3, menu("subState"));
        press(FIRE);
        assertEquals("the title screen", 30, menu("state"));
        assertEquals(0, menu("subState"));
    }
}
