/*
 * After launch, the title screen (state 30, sub-state 0) plays the menu music, and FIRE, after an
 * 800 ms pause, opens the list of menu words.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest extends GameHarness {
    @Test
    public void titleScreenOpensTheMenuList() {
        canvas();
        assertEquals(30, menu("state"));
        assertEquals(0, menu("subState"));
        assertEquals("/music/menu.mid", GameCanvas.currentMusic);
        sleep(800);
        press(FIRE);
        assertEquals(1, menu("subState"));
        assertEquals("开始游戏", GameScreen.menuWords.elementAt(0));
    }
}
