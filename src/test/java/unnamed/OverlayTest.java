/*
 * Checks a message box shown over the main menu. It takes the key presses so that the menu never
 * sees them, and a key closes it only after its delay. A box given a display time vanishes by
 * itself. As the two calls show, showMessage's second argument acts as the display time and its
 * third as the delay before a key may close it.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OverlayTest extends GameHarness {
    @Test
    public void messageBoxTakesTheKeysAndClosesAfterItsDelay() {
        openMainMenu();
        GameCanvas.showMessage("message", 0, 1000);
        press(RIGHT);
        assertTrue("too early to close", GameCanvas.overlayShown);
        assertEquals("the menu did not get the key", 0, menu("selectedIndex"));
        sleep(1000);
        // This key closes the box but still does not reach the menu, so the index stays 0.
        press(RIGHT);
        assertFalse(GameCanvas.overlayShown);
        assertEquals(0, menu("selectedIndex"));
        GameCanvas.showMessage("message", 500, 0);
        // 700 ms covers the 500 ms display time with margin.
        sleep(700);
        assertFalse("gone after its time", GameCanvas.overlayShown);
    }
}
