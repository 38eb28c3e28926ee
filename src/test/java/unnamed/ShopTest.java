/*
 * Opens the shop from a battle with SOFT_RIGHT (state 6) and buys through the SMS form three
 * times. OK on the form alone leaves anger unbought and the battle as it was. A purchase counts
 * only after setSmsResult(true), with the canvas put back on the display by hand. Bought anger is
 * saved in record store ddtnote1 after one byte per save label. The second entry, once paid, adds
 * a type-3 item, and the next level starts with a full meter.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ShopTest extends GameHarness {
    @Test
    public void shopAnswersUnpaidUnlessTheBillingSaysPaid() throws Exception {
        openStageSelect();
        startLevel(1);
        GameCanvas canvas = canvas();
        press(SOFT_RIGHT);
        assertEquals("the shop", 6, menu("state"));
        assertArrayEquals(new int[]{13, 14}, (int[]) menuField("menuOrder"));
        press(DOWN);
        // DOWN moves noteIndex to 1, and UP returns to entry 0 before buying.
        assertEquals(1, GameScreen.noteIndex);
        press(UP);
        SmsForm form = buy();
        form.commandAction(new Command("ok", Command.OK, 1), form);
        leave();
        assertFalse(GameScene.isAnger);
        assertEquals("the battle goes on", 1, GameScene.battleStage);
        assertEquals(1, GameScene.boutCount);

        press(SOFT_RIGHT);
        buy();
        GameCanvas.menu.setSmsResult(true);
        // The canvas is made current by hand, since the form's command is not used here.
        Display.getDisplay(BeginMidlet.getInstance()).setCurrent(canvas);
        leave();
        assertTrue(GameScene.isAnger);
        SaveStore store = new SaveStore();
        assertTrue(store.openStore("ddtnote1", 1));
        // One byte is skipped per save label to reach the anger flag.
        for (int i = 0; i < GameScene.saveLabels.length; i++) {
            store.readByte();
        }
        assertEquals("saved", 1, store.readByte());

        press(SOFT_RIGHT);
        press(DOWN);
        buy();
        GameCanvas.menu.setSmsResult(true);
        Display.getDisplay(BeginMidlet.getInstance()).setCurrent(canvas);
        leave();
        assertEquals("疯狂炮弹 is an item of more shells", 3, GameScene.shortcuts[0].type);
        startLevel(2);
        assertEquals("the anger meter starts full", GameScene.angerMaxValue, GameScene.angerValue);
    }
}
