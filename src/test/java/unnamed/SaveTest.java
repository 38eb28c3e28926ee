/*
 * Saves progress in one run of the MIDlet and reads it back in a second run. Level stars, a save
 * slot and the isAnger flag are written by saveProgress, and then the MIDlet quits. A fresh start,
 * with a new GameScene class, must show the same values from the file record store. Before the
 * first start, user.home is set to a fresh path under target that does not yet exist.
 */
package unnamed;

import java.io.File;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

/**
 * Runs outside the game: each start of the MIDlet has a class loader of its own, so the game's
 * classes are reached by reflection. The record stores are files, as on a phone.
 */
public class SaveTest {
    /**
     * Launches the MIDlet and polls every 20 ms, for up to 30 s, until it is current. After 500 ms
     * more it loads GameScene through that run's class loader, so the statics read are that run's.
     */
    private static Class<?> start() throws Exception {
        Headless.main(new String[]{"--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320", "--rms",
                "file", "basic.BeginMidlet"});
        long end = System.currentTimeMillis() + 30000;
        while (MIDletBridge.getCurrentMIDlet() == null || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("basic.BeginMidlet")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not start");
            }
            Thread.sleep(20);
        }
        Thread.sleep(500);
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("unnamed.GameScene");
    }

    @Test
    public void progressSurvivesARestart() throws Exception {
        // createTempFile yields a unique name under target, and deleting the file leaves the path
        // free.
        File phone = File.createTempFile("phone", "", new File("target"));
        phone.delete();
        System.setProperty("user.home", phone.getPath());
        Class<?> scene = start();
        ((byte[][]) scene.getField("levelStars").get(null))[0][4] = 2;
        // setSaveSlots(5) is checked later as saveSlots[1] = 5.
        scene.getMethod("setSaveSlots", int.class).invoke(null, 5);
        scene.getField("isAnger").set(null, true);
        scene.getMethod("saveProgress").invoke(null);
        // quit is called by reflection, because BeginMidlet here belongs to the game's class
        // loader.
        scene.getClassLoader().loadClass("basic.BeginMidlet").getMethod("quit").invoke(null);

        Class<?> again = start();
        // A different class proves a new class loader, so the values can only come from the stored
        // record.
        assertNotSame(scene, again);
        assertEquals(2, ((byte[][]) again.getField("levelStars").get(null))[0][4]);
        assertEquals(5, ((byte[]) again.getField("saveSlots").get(null))[1]);
        assertEquals(true, again.getField("isAnger").get(null));
    }
}
