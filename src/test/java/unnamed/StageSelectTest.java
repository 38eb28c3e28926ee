/*
 * Checks the stage grid of 20 levels. The cursor stops at the top and left edges and at the last
 * row, which starts at 15. A locked level shows a toast, while level 0 opens a note with the
 * options {7, 8}. Two SOFT_RIGHTs close the note and return to hero select.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StageSelectTest extends GameHarness {
    @Test
    public void cursorStaysInTheGridAndLockedLevelsStayShut() {
        openStageSelect();
        assertEquals(20, ((short[][]) menuField("itemX"))[0].length);
        press(UP);
        press(LEFT);
        assertEquals(0, menu("levelIndex"));
        // Four DOWNs end on 15 in the last row, and three UPs then bring the cursor back to the
        // top row.
        press(DOWN, 4);
        assertEquals("the last row", 15, menu("levelIndex"));
        press(UP, 3);
        press(RIGHT);
        assertEquals(1, menu("levelIndex"));
        press(FIRE);
        assertEquals("关卡未解锁", menuField("toastText"));
        press(FIRE);
        press(LEFT);
        press(FIRE);
        assertTrue(GameScreen.noteActive);
        assertArrayEquals(new int[]{7, 8}, (int[]) menuField("menuOrder"));
        press(SOFT_RIGHT);
        assertFalse(GameScreen.noteActive);
        press(SOFT_RIGHT);
        assertEquals("back to hero select", 8, menu("subState"));
    }
}
