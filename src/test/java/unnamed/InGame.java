package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as the phone does (MicroEmulator's Headless launcher at 240x320, whose class
 * loader adapts the MIDlet's classes for the emulator) and runs the test methods inside that class
 * loader, so that they see the game's own classes. Each test class runs in a JVM of its own.
 * The launcher's --usesystemclassloader is not used: without the adapting class loader,
 * GameScene's "a".getClass().getResourceAsStream finds no map on Java 9 and later.
 */
public class InGame extends Runner {
    private final Class<?> testClass;
    private final Description description;

    public InGame(Class<?> testClass) {
        this.testClass = testClass;
        description = Description.createSuiteDescription(testClass);
        // getMethods includes inherited public methods and gives no fixed order, so only @Test
        // names are kept and they are sorted.
        Method[] methods = testClass.getMethods();
        String[] names = new String[methods.length];
        int count = 0;
        for (Method method : methods) {
            if (method.isAnnotationPresent(Test.class)) {
                names[count++] = method.getName();
            }
        }
        // Only the first count slots are filled; the rest of the array stays null and is not
        // sorted.
        Arrays.sort(names, 0, count);
        for (int i = 0; i < count; i++) {
            description.addChild(Description.createTestDescription(testClass, names[i]));
        }
    }

    public Description getDescription() {
        return description;
    }

    public void run(RunNotifier notifier) {
        Class<?> inGame;
        try {
            Headless.main(new String[]{"--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320",
                    "basic.BeginMidlet"});
            // Polls every 20 ms for up to 30 seconds until BeginMidlet is the current MIDlet;
            // otherwise the whole class fails.
            long end = System.currentTimeMillis() + 30000;
            while (MIDletBridge.getCurrentMIDlet() == null || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("basic.BeginMidlet")) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the game did not start");
                }
                Thread.sleep(20);
            }
            // The test class is loaded again through the game's class loader, so its fields and
            // calls reach the running game's classes.
            inGame = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(testClass.getName());
        } catch (Throwable e) {
            notifier.fireTestFailure(new Failure(description, e));
            return;
        }
        for (Description test : description.getChildren()) {
            notifier.fireTestStarted(test);
            try {
                // Each method gets a new instance; a test's own failure comes wrapped, so its
                // cause is reported.
                inGame.getMethod(test.getMethodName()).invoke(inGame.newInstance());
            } catch (InvocationTargetException e) {
                notifier.fireTestFailure(new Failure(test, e.getCause()));
            } catch (Exception e) {
                notifier.fireTestFailure(new Failure(test, e));
            }
            // Finished is fired whether the test passed or failed.
            notifier.fireTestFinished(test);
        }
    }
}
