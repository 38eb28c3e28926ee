/*
 * Plays a level to a win through the harness and checks what follows. It fires a strong shot,
 * waits for the score screen to count up, then compares the menu's three scores with the scene's
 * totals. It also checks the stars earned, the saved slot and the stored byte, and the hero-select
 * overlay. A second win ends on stage select with level index 3.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WinTest extends GameHarness {
    private static void winAndCount(int level) {
        startLevel(level);
        strongShot();
        fire(20, 10);
        // The condition needs both menu state 12 and GameScreen.counter above 20, so the asserts
        // that follow read scores after counting has started.
        waitFor("the score screen to count up", new Condition() {
            public boolean holds() {
                return menu("state") == 12 && GameScreen.counter > 20;
            }
        });
    }

    @Test
    public void winScoresSavesAndOpensTheNextLevel() throws Exception {
        openStageSelect();
        // The first hero has 33 stars; this win's two make the 35 that open the second hero.
        for (int level = 5; level < 16; level++) {
            GameScene.levelStars[0][level] = 3;
        }
        winAndCount(1);
        // The scores array keeps kill, combo and hp scores in slots 0, 1 and 2.
        assertEquals(GameScene.killScore, GameCanvas.menu.scores[0]);
        assertEquals(GameScene.comboScore, GameCanvas.menu.scores[1]);
        assertEquals(GameScene.hpScore, GameCanvas.menu.scores[2]);
        assertEquals("82% of the best score", 2, GameScene.levelStars[0][1]);
        assertEquals(2, GameScene.saveSlots[0]);
        SaveStore store = new SaveStore();
        assertTrue(store.openStore("ddt1", 1));
        assertEquals("the next level is saved open", 2, store.readByte());
        press(FIRE);
        assertTrue(GameCanvas.overlayShown);
        assertEquals("hero select", 8, menu("subState"));
        assertEquals(1, GameScene.getLabel(88));

        sleep(1000);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        // Level 2 is won the same way, and a single fire press after it leads to stage select
        // rather than hero select.
        winAndCount(2);
        press(FIRE);
        assertEquals("stage select", 15, menu("state"));
        assertEquals("the next level is chosen", 3, menu("levelIndex"));
    }
}
