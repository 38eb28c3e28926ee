/*
 * Walks the main menu's list of words, starting at index 0. Moving left wraps to 5, so there are
 * six words, and each chosen word opens its page, with SOFT_RIGHT going back to the list
 * (sub-state 1). The two text pages, the music option, the more-games confirm page and the exit
 * page are visited in turn. On the exit page SOFT_LEFT cancels, and SOFT_RIGHT quits the MIDlet.
 */
package unnamed;

import basic.BeginMidlet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MainMenuTest extends GameHarness {
    @Test
    public void menuWordsLeadToTheirPages() {
        openMainMenu();
        press(LEFT);
        assertEquals("the list wraps", 5, menu("selectedIndex"));
        // From 5, three steps right wrap through 0 and 1 to 2.
        press(RIGHT, 3);
        assertEquals(2, menu("selectedIndex"));
        assertEquals("帮助", GameScreen.menuWords.elementAt(2));
        press(FIRE);
        assertEquals(3, menu("subState"));
        assertEquals(GameScreen.helpContent, GameCanvas.menu.textContent);
        press(SOFT_RIGHT);
        assertEquals(1, menu("subState"));

        // Index 3 opens the second text page.
        press(RIGHT);
        press(FIRE);
        assertEquals(3, menu("subState"));
        assertTrue(GameCanvas.menu.textContent.startsWith("回合制炮击游戏"));
        press(SOFT_RIGHT);

        // 3 − 2 = 1, the music option.
        press(LEFT, 2);
        press(FIRE);
        assertEquals("the music option", 7, menu("subState"));
        press(RIGHT);
        // RIGHT sets the volume to 0 and LEFT sets it to 50.
        assertEquals(0, GameCanvas.volume);
        press(LEFT);
        assertEquals(50, GameCanvas.volume);
        press(SOFT_RIGHT);

        // 1 + 3 = 4, the more-games entry.
        press(RIGHT, 3);
        press(FIRE);
        assertEquals("the confirm page of more games", 5, menu("subState"));
        assertEquals("http://localhost/", menuField("url"));
        press(SOFT_RIGHT);

        // 4 + 1 = 5, the exit entry.
        press(RIGHT);
        press(FIRE);
        assertEquals("the exit page", 4, menu("subState"));
        // SOFT_LEFT returns to the list; FIRE then reopens the exit page, where SOFT_RIGHT quits.
        press(SOFT_LEFT);
        assertEquals(1, menu("subState"));
        press(FIRE);
        press(SOFT_RIGHT);
        assertNull("the MIDlet has quit", BeginMidlet.getInstance());
    }
}
