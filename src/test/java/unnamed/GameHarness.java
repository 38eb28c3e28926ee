package unnamed;

import basic.BeginMidlet;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * What the tests share: the running game's canvas, its keys, waiting, and the screen's private
 * state.
 */
@RunWith(InGame.class)
public abstract class GameHarness {
    /**
     * Key codes the canvas receives for the arrows, fire and the two soft keys.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    interface Condition {
        boolean holds();
    }

    static GameCanvas canvas() {
        waitFor("the game canvas", new Condition() {
            public boolean holds() {
                // Every key helper starts here, so a press waits until the game canvas is current
                // and the menu's scene state is 1.
                return BeginMidlet.getInstance() != null && Display.getDisplay(BeginMidlet.getInstance()).getCurrent() instanceof GameCanvas
                        && GameCanvas.menu.sceneState == 1;
            }
        });
        return (GameCanvas) Display.getDisplay(BeginMidlet.getInstance()).getCurrent();
    }

    static void waitFor(String what, Condition condition) {
        // Each wait allows 30 seconds, polled every 20 ms. Running out fails the test and names
        // what was awaited.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A key press that the game sees for one frame at least. */
    static void press(int keyCode) {
        GameCanvas canvas = canvas();
        canvas.keyPressed(keyCode);
        // 100 ms held and 200 ms after the release let the game loop see the press and the release
        // on separate frames.
        sleep(100);
        canvas.keyReleased(keyCode);
        sleep(200);
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** A private field of the menu screen (GameScreen), such as its state. */
    static Object menuField(String name) {
        try {
            // Reflection reaches private fields. A wrong name throws as a RuntimeException.
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(GameCanvas.menu);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int menu(String name) {
        return ((Number) menuField(name)).intValue();
    }

    /** From the title screen to the list of menu words. */
    static void openMainMenu() {
        canvas();
        waitFor("the title", new Condition() {
            public boolean holds() {
                return GameScreen.counter > 6;
            }
        });
        press(FIRE);
    }

    /** The first menu word starts the game: hero select. */
    static void openHeroSelect() {
        openMainMenu();
        press(FIRE);
    }

    /** The first hero, then stage select. */
    static void openStageSelect() {
        openHeroSelect();
        press(FIRE);
        press(FIRE);
    }

    /** Starts the level as stage select's 开始 does, closes its mission screen and waits for the player's turn. */
    static void startLevel(int level) {
        // Sets the level directly instead of moving through stage select with keys.
        GameScene.setLevel(level);
        waitForMission();
        press(FIRE);
        waitForPlayerTurn();
    }

    /** The level has loaded and shows its mission screen. */
    static void waitForMission() {
        waitFor("the mission screen", new Condition() {
            public boolean holds() {
                return GameCanvas.gameData.sceneType == 1 && GameCanvas.isShowing(GameCanvas.menu) && menu("state") == 14;
            }
        });
    }

    static void waitForPlayerTurn() {
        waitFor("the player's turn", new Condition() {
            public boolean holds() {
                // && binds tighter than ||, so either all three turn conditions hold or stage 4,
                // the win, ends the wait.
                return GameScene.battleStage == 1 && GameScene.canAttack && GameScene.activeEffect == null || GameScene.battleStage == 4;
            }
        });
    }

    /** The next shell's blast covers the whole map and no enemy survives it. */
    static void strongShot() {
        short[] blast = Painter.loadAnimation("/fx/boom", "/fx/boom").getHitBox(0);
        // From the anchor, the box reaches 1000 px in every direction.
        blast[0] = -1000;
        blast[1] = -1000;
        blast[2] = 2000;
        blast[3] = 2000;
        GameScene.player.damage = 10000;
    }

    /** Aims, charges to about that power and lets go of fire. */
    static void fire(int angle, int power) {
        GameScene.player.angle = (short) angle;
        GameScene.player.power = (short) (power - 1);
        GameCanvas canvas = canvas();
        // Fire stays held until the turn is marked done, and the release then shoots.
        canvas.keyPressed(FIRE);
        waitFor("charging", new Condition() {
            public boolean holds() {
                return GameScene.playerTurnDone;
            }
        });
        canvas.keyReleased(FIRE);
        waitFor("the shot", new Condition() {
            public boolean holds() {
                return GameScene.activeEffect != null;
            }
        });
    }

    /** The power that lands a shell fired at 45 degrees at the unit's feet. */
    static int powerToHit(Unit target) {
        // Example: with dx 200 and up 0, sqrt(0.5 * 40000 / 200) is 10, and 10 * 100 / 24 rounds
        // to 42. dx must be greater than up.
        double dx = target.x - (GameScene.player.x + 37);
        double up = GameScene.player.y - 27 - target.y;
        return (int) Math.round(Math.sqrt(0.5 * dx * dx / (dx - up)) * 100 / 24);
    }

    static Character enemy(int index) {
        return (Character) GameScene.enemies.elementAt(index);
    }

    /** Lets the turn timer run out, and waits for the player's next turn or the defeat. */
    static void passTurn() {
        final int bout = GameScene.boutCount;
        // A timer of 1 runs out on the next tick, and stage 2 follows.
        GameScene.turnTimer = 1;
        waitFor("the time running out", new Condition() {
            public boolean holds() {
                return GameScene.battleStage == 2;
            }
        });
        waitFor("the enemies' turn to end", new Condition() {
            public boolean holds() {
                // A new bout means the player's turn again. Stage 5 is the defeat.
                return GameScene.boutCount > bout || GameScene.battleStage == 5;
            }
        });
    }

    /** Starts the tutorial (level 1) from stage select and closes its mission screen. */
    static void openTutorial() {
        openStageSelect();
        // Stage select starts on the tutorial, and two FIREs start it.
        press(FIRE);
        press(FIRE);
        waitForMission();
        press(FIRE);
    }

    /** Waits for the script's question once its black bars have arrived. */
    static void waitForQuestion() {
        waitFor("the question", new Condition() {
            public boolean holds() {
                return GameScene.messages.contains("欢迎来到新手教学") && GameScene.pendingDialog != null;
            }
        });
    }

    /** From the shop's list: the chosen item's details, then the SMS form that the left soft key opens. */
    static SmsForm buy() {
        press(FIRE);
        // The details are shown when noteState equals the chosen item's note value.
        assertEquals("the item's details", GameScreen.noteValues[GameScreen.noteIndex], GameScreen.noteState);
        // The key is let go on the form, as a player's finger does, so the canvas never sees it.
        canvas().keyPressed(SOFT_LEFT);
        waitFor("the SMS form", new Condition() {
            public boolean holds() {
                return Display.getDisplay(BeginMidlet.getInstance()).getCurrent() instanceof SmsForm;
            }
        });
        return (SmsForm) Display.getDisplay(BeginMidlet.getInstance()).getCurrent();
    }

    /** After the outcome's cue, back to the list and back to the battle. */
    static void leave() {
        waitFor("the outcome", new Condition() {
            public boolean holds() {
                return !GameScreen.smsPending && GameCanvas.overlayShown;
            }
        });
        // Lets the outcome's cue pass before the soft keys are pressed.
        sleep(2100);
        press(SOFT_RIGHT);
        // The first right soft key closes the details, leaving note state -1. The second leaves
        // the shop.
        assertEquals(-1, GameScreen.noteState);
        press(SOFT_RIGHT);
        assertFalse(GameCanvas.isShowing(GameCanvas.menu));
    }
}
