/*
 * Drives the hero-select page with key presses. The second hero is refused with a toast while
 * stars are lacking, and the first hero leads through a note to stage select. Once all twelve
 * levels of row 0 hold three stars, the second hero opens without a toast.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HeroSelectTest extends GameHarness {
    @Test
    public void secondHeroOpensAtThirtyFiveStars() {
        openHeroSelect();
        assertEquals(8, menu("subState"));
        press(RIGHT);
        assertEquals(1, menu("heroIndex"));
        press(FIRE);
        assertTrue(GameScreen.toastVisible);
        assertEquals("未开启", menuField("toastText"));
        // The first FIRE dismisses the toast; LEFT returns to hero 0 before choosing it.
        press(FIRE);
        press(LEFT);
        press(FIRE);
        assertTrue("开始/返回", GameScreen.noteActive);
        press(FIRE);
        assertEquals("stage select", 15, menu("state"));
        assertEquals(3, GameScene.player.kind);
        assertEquals(0, GameScene.currentPlayerId);

        // 12 levels × 3 stars = 36 stars in row 0, at least the 35 named by the test.
        for (int level = 0; level < 12; level++) {
            GameScene.levelStars[0][level] = 3;
        }
        // SOFT_RIGHT goes back from stage select to hero select, sub-state 8.
        press(SOFT_RIGHT);
        assertEquals(8, menu("subState"));
        press(RIGHT);
        press(FIRE);
        assertFalse(GameScreen.toastVisible);
        press(FIRE);
        assertEquals(15, menu("state"));
        assertEquals(1, GameScene.currentPlayerId);
    }
}
