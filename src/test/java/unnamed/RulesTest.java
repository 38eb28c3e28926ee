/*
 * Tests engine rules directly: the script line parser and script flow, the order in which queued
 * rectangles are drawn, and loading progress when no save record exists. Each test stops the game
 * first, so that the shared static state it checks changes only through the calls the test makes.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The engine's rules, with the game's frame thread stopped so that nothing else runs. */
public class RulesTest extends GameHarness {
    /**
     * Skipped once the MIDlet is gone, since all tests of this class share one JVM; the 300 ms
     * pause gives the frame thread time to end after quit.
     */
    private static void stopGame() {
        if (BeginMidlet.getInstance() != null) {
            canvas();
            BeginMidlet.quit();
            sleep(300);
        }
    }

    @Test
    public void scriptsBranchJumpStopAndWait() {
        stopGame();
        // The comment and blank lines drop out and the CRLF ends the only line, which leaves one
        // line. A quoted string stays one token and numbers become Integers.
        Object[][] lines = ScriptMessage.parse("  # a comment\n\nsay \"two words\" -3 true false\r\n");
        assertEquals(1, lines.length);
        assertEquals("say", lines[0][0]);
        assertEquals("two words", lines[0][1]);
        assertEquals(-3, ((Integer) lines[0][2]).intValue());
        assertEquals("true and false are 1 and 0", 1, ((Integer) lines[0][3]).intValue());
        assertEquals(0, ((Integer) lines[0][4]).intValue());

        // The script's effects are read back through GameScene labels 10 to 15.
        ScriptMessage top = Painter.loadScript("/flow.s");
        top.send("start");
        Painter.runScripts();
        assertEquals("send leaves the first message where it is", 0, GameScene.getLabel(10));
        assertEquals("if took the branch", 2, GameScene.getLabel(12));
        assertEquals("goto", -7, GameScene.getLabel(13));
        assertEquals("the question suspends it", 0, GameScene.getLabel(14));
        // Answering the pending dialog lets the next run carry on past the question.
        GameScene.pendingDialog.setActive(true);
        Painter.runScripts();
        assertEquals(1, GameScene.getLabel(14));
        assertEquals("an entry stops the message", 0, GameScene.getLabel(15));
        // Starting the script again runs only the lines before its first entry, which set label 10
        // to 1.
        Painter.startScript(top);
        Painter.runScripts();
        assertEquals("the lines before the first entry", 1, GameScene.getLabel(10));
        assertEquals(0, GameScene.getLabel(15));
    }

    @Test
    public void drawQueueKeepsLayersThenCallOrder() {
        stopGame();
        Image image = Image.createImage(4, 4);
        Graphics g = image.getGraphics();
        // The last argument acts as the layer. Blue fills all four columns on layer 5, green the
        // left half on layer 1, and red the right half on layer 5. Pixel 0 stays blue although
        // green was queued later, and pixel 3 turns red because red was queued after blue on the
        // same layer.
        Painter.drawRect((byte) 1, 0, 0, 4, 4, true, 0, 255, 5);
        Painter.drawRect((byte) 1, 0, 0, 2, 4, true, 0, 65280, 1);
        Painter.drawRect((byte) 1, 2, 0, 2, 4, true, 0, 16711680, 5);
        Painter.flush(g);
        int[] pixels = new int[16];
        image.getRGB(pixels, 0, 4, 0, 0, 4, 4);
        // The mask 16777215 keeps the RGB bits and drops alpha.
        assertEquals("the lower layer is covered", 255, pixels[0] & 16777215);
        assertEquals("equal layers: the later call on top", 16711680, pixels[3] & 16777215);
        Painter.flush(g);
    }

    @Test
    public void missingRecordLeavesTheProgress() {
        stopGame();
        // The store is deleted first, so openStore returns false.
        SaveStore.deleteStore("ddt1");
        assertFalse(new SaveStore().openStore("ddt1", 1));
        // A value set before loading must survive, since loadProgress finds no record.
        GameScene.levelStars[0][3] = 2;
        GameScene.loadProgress();
        assertEquals(2, GameScene.levelStars[0][3]);
    }
}
