/*
 * Plays level 5 to check items. Kills drop items into the shortcut buttons, and key 1 uses the
 * item in button 0 for one turn. Key 0 spends a full anger meter; a second use in the same level
 * is refused with a message unless isAnger is set.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ItemsTest extends GameHarness {
    @Test
    public void droppedItemsAndAngerMode() {
        openStageSelect();
        // Level 5: three enemies, then a second wave.
        startLevel(4);
        // Every kill drops an item of type 3 (two more shells).
        GameScene.levelOffsets = new short[]{0, 0, 0, 10, 10, 10, 10};
        strongShot();
        fire(20, 10);
        // The three kills fill buttons 0 to 2, so the wait checks the last one.
        waitFor("three items in the buttons", new Condition() {
            public boolean holds() {
                return GameScene.shortcuts[2] != null;
            }
        });
        waitForPlayerTurn();
        // Kept in a local so it can be found in shortcutHistory after its button is cleared.
        Shortcut item = GameScene.shortcuts[0];
        assertEquals(3, item.type);
        press(GameCanvas.KEY_NUM1);
        assertNull(GameScene.shortcuts[0]);
        assertTrue("in the row of active items", GameScene.shortcutHistory.contains(item));
        // Type 3 sets multiShot to 2 for this turn; passTurn ends it, so both history and
        // multiShot fall back to 0.
        assertEquals(2, GameScene.player.multiShot);
        passTurn();
        assertEquals("it lasted one turn", 0, GameScene.shortcutHistory.size());
        assertEquals(0, GameScene.player.multiShot);

        waitForPlayerTurn();
        // The meter is filled directly instead of being earned in battle.
        GameScene.angerValue = GameScene.angerMaxValue;
        press(GameCanvas.KEY_NUM0);
        assertEquals(0, GameScene.angerValue);
        assertEquals(3, GameScene.player.statusTurns);
        assertEquals("the four items of anger mode", 4, GameScene.shortcutHistory.size());
        GameScene.angerValue = GameScene.angerMaxValue;
        // A second use in the same level only shows the message and leaves the meter full.
        press(GameCanvas.KEY_NUM0);
        assertTrue("请于商城中开通", GameCanvas.overlayShown);
        assertEquals(GameScene.angerMaxValue, GameScene.angerValue);
        // Waits out the message box, which takes the keys while it is shown.
        sleep(2000);
        // Setting isAnger stands for a purchase, after which key 0 works again.
        GameScene.isAnger = true;
        press(GameCanvas.KEY_NUM0);
        assertEquals("bought anger has no limit", 0, GameScene.angerValue);
    }
}
