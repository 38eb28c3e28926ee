package unnamed;

import basic.BeginMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's canvas: the screen stack, the frame thread, the keys, the message boxes, the
 * effects over the battle and the music.
 */
public class GameCanvas extends Canvas implements Runnable {
    public static short screenWidth;
    public static short screenHeight;
    public static int fontHeight;
    public static int lineHeight;
    public static int keyRepeat;
    public static int volume = 50;
    public static byte teachStage;
    public static String currentMusic;
    public static boolean overlayShown;
    public static GameScreen menu;
    public static GameScene gameData;
    private static GameCanvas instance;
    private static Vector screens = new Vector();
    // Key masks: pressed since the last frame, pressed in this frame, and down now.
    private static int pendingKeys;
    private static int frameKeys;
    private static int heldKeys;
    private static String messageText;
    private static long messageStart;
    private static int messageTime;
    private static int messageDelay;
    private static String confirmText;
    private static int cueTimer;
    private static Player music;
    private Image buffer;

    /**
     * The screen size is known before GameScene and GameScreen are first touched, since their
     * static fields read it. The menus are laid out for 176x208, centred.
     */
    public GameCanvas() {
        // Full screen mode is set before the size is read, since getWidth and getHeight change
        // with it.
        setFullScreenMode(true);
        instance = this;
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        fontHeight = Font.getDefaultFont().getHeight();
        lineHeight = fontHeight + 2;
        // The game thread draws each frame into this off-screen image, and paint only copies it.
        buffer = Image.createImage(screenWidth, screenHeight);
        clearScreens();
        gameData = new GameScene(screenWidth, screenHeight);
        menu = new GameScreen(screenWidth, screenHeight, this);
        menu.setOrigin(176, 208);
        GameScene.loadProgress();
        GameScreen.loadRecords();
        openMenu();
        menu.initMainMenu();
    }

    /** About 80 ms a frame until the MIDlet that started it is destroyed. */
    public void run() {
        BeginMidlet midlet = BeginMidlet.getInstance();
        // The loop compares against the MIDlet that started the thread, so it ends once destroyApp
        // clears the instance.
        while (BeginMidlet.getInstance() == midlet) {
            long start = System.currentTimeMillis();
            try {
                step();
                draw(buffer.getGraphics());
            } catch (Exception e) {
                e.printStackTrace();
            }
            repaint();
            // serviceRepaints waits until paint has copied the buffer before the next frame draws
            // into it.
            serviceRepaints();
            try {
                // The frame's own time is taken off 80 ms: a 50 ms frame sleeps 30 ms, and a 100
                // ms frame still sleeps 10 ms so that key and paint events get a turn.
                Thread.sleep(Math.max(10, 80 - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
            }
        }
    }

    private static BaseCanvas topScreen() {
        return screens.isEmpty() ? null : (BaseCanvas) screens.lastElement();
    }

    private void step() {
        // Keys arrive on the event thread. Swapping the masks under the lock makes each press land
        // in exactly one frame.
        synchronized (GameCanvas.class) {
            frameKeys = pendingKeys;
            pendingKeys = 0;
        }
        // keyRepeat counts frames while any key is down and returns to 0 when all keys are up.
        keyRepeat = heldKeys != 0 ? keyRepeat + 1 : 0;
        // A message box or a question takes the keys while it shows.
        if (confirmText != null) {
            // These are the masks that toMask gives key codes -6 and -7; the first answers yes.
            if (isKeyPressed(262144) || isKeyPressed(524288)) {
                confirmText = null;
                if (GameScene.pendingDialog != null) {
                    // The answer is handed over before the script is made active again, so it is
                    // there when the script resumes.
                    GameScene.pendingDialog.returnBoolean(isKeyPressed(262144));
                    GameScene.pendingDialog.setActive(true);
                    GameScene.pendingDialog = null;
                }
            }
            // The keys are dropped so the screen below does not act on them as well.
            frameKeys = 0;
        } else if (overlayShown) {
            long shown = System.currentTimeMillis() - messageStart;
            // A timed message closes on its own, and any message closes on a key once delay has
            // passed. With time 0, only a key closes it.
            if (messageTime > 0 && shown >= messageTime || frameKeys != 0 && shown >= messageDelay) {
                overlayShown = false;
            }
            frameKeys = 0;
        }
        BaseCanvas top = topScreen();
        if (top == menu) {
            menu.update();
            menu.process();
        } else if (top == gameData && gameData.sceneType == 1) {
            gameData.handleMain();
            gameData.update();
        }
        // Scripts run every frame, even while a message box shows.
        Painter.runScripts();
        // A press is seen for one frame only; anything left unused is dropped here.
        frameKeys = 0;
    }

    private void draw(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        BaseCanvas top = topScreen();
        if (top == gameData) {
            if (gameData.sceneType == 0) {
                gameData.drawLoading(g);
            } else if (gameData.sceneType == 1) {
                gameData.render(g);
                drawSceneEffects();
            }
        } else if (top == menu) {
            menu.prepare(g);
            menu.paint(g);
        }
        if (confirmText != null) {
            drawMessage(confirmText);
            // Labels in the bottom corners sit over the two soft keys.
            Painter.drawText("\u662f", 5, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT, 16777215, 2000);
            Painter.drawText("\u5426", screenWidth - 5, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT, 16777215, 2000);
        } else if (overlayShown) {
            drawMessage(messageText);
        }
        // Nothing reaches the buffer until flush draws the queue in layer order.
        Painter.flush(g);
    }

    private static void drawMessage(String text) {
        // The box is four lines high and centred; with lineHeight 14 it starts 28 px above the
        // middle.
        int top = screenHeight / 2 - 2 * lineHeight;
        drawBox(10, top, screenWidth - 20, 4 * lineHeight + 8);
        TextPainter.drawWrappedText(text, 14, top + 4, screenWidth - 28, 4 * lineHeight, 0, 16777215);
    }

    /**
     * The map cues one at a time, the black bars, and the flash, over the battle.
     */
    private static void drawSceneEffects() {
        if (!GameScene.messages.isEmpty()) {
            drawBox(8, 70, screenWidth - 16, lineHeight + 6);
            Painter.drawText((String) GameScene.messages.elementAt(0), screenWidth / 2, 73, Graphics.TOP | Graphics.HCENTER, 16777215, 2000);
            // Each cue stays 26 frames, about two seconds at 80 ms, before the next one shows.
            if (++cueTimer > 25) {
                cueTimer = 0;
                GameScene.messages.removeElementAt(0);
            }
        }
        if (GameScene.blackScreenActive) {
            int height = GameScene.blackScreenTo;
            if (GameScene.blackScreenOn && GameScene.blackScreenTimer < 8) {
                // The bars grow from blackScreenFrom to blackScreenTo over 8 drawn frames; 0 to 40
                // gives 5, 10, up to 40.
                height = GameScene.blackScreenFrom + (GameScene.blackScreenTo - GameScene.blackScreenFrom) * ++GameScene.blackScreenTimer / 8;
            }
            Painter.drawRect((byte) 1, 0, 0, screenWidth, height, true, 0, 0, 2000);
            Painter.drawRect((byte) 1, 0, screenHeight - height, screenWidth, height, true, 0, 0, 2000);
            // The bars have arrived: the script that set them goes on, unless it waits on a question.
            if (height == GameScene.blackScreenTo && GameScene.pendingDialog != null && confirmText == null) {
                GameScene.pendingDialog.setActive(true);
                GameScene.pendingDialog = null;
            }
        }
        if (GameScene.flashActive) {
            // The flash turns itself off once frameCount reaches flashTime.
            if (GameScene.frameCount < GameScene.flashTime) {
                Painter.drawRect((byte) 1, 0, 0, screenWidth, screenHeight, true, 0, GameScene.flashColor, 2000);
            } else {
                GameScene.flashActive = false;
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private int toMask(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // Digits take bits 1 to 10, so KEY_NUM5 gives 1 << 6 = 64.
            return 1 << keyCode - KEY_NUM0 + 1;
        }
        if (keyCode == KEY_STAR) {
            return 2048;
        }
        if (keyCode == KEY_POUND) {
            return 4096;
        }
        if (keyCode == -6) {
            return 262144;
        }
        if (keyCode == -7) {
            return 524288;
        }
        // Digit keys have already returned above, so only the other keys reach the game-action
        // mapping.
        switch (getGameAction(keyCode)) {
            case UP:
                return 8192;
            case DOWN:
                return 16384;
            case LEFT:
                return 32768;
            case RIGHT:
                return 65536;
            case FIRE:
                return 131072;
            default:
                // Keys with no mapping give 0 and leave the masks as they were.
                return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        int mask = toMask(keyCode);
        synchronized (GameCanvas.class) {
            // pendingKeys keeps a press until the next frame, even if the key is released before
            // then.
            pendingKeys |= mask;
            heldKeys |= mask;
        }
    }

    protected void keyReleased(int keyCode) {
        int mask = toMask(keyCode);
        synchronized (GameCanvas.class) {
            heldKeys &= ~mask;
        }
    }

    /** A key released while another screen shows is never seen here, so none stays held. */
    protected void hideNotify() {
        heldKeys = 0;
    }

    /** Pressed since the last frame. */
    public static boolean isKeyPressed(int mask) {
        return (frameKeys & mask) != 0;
    }

    /** Down now. */
    public static boolean isKeyHeld(int mask) {
        return (heldKeys & mask) != 0;
    }

    /** Whether any key was pressed; forgets them. */
    public static boolean consumeKeys() {
        boolean any = frameKeys != 0;
        // A screen calls this so that the rest of the frame does not see the same press.
        frameKeys = 0;
        return any;
    }

    /** True while no key is held, so releasing fire in a lesson still fires. */
    public static boolean canSkipTeach() {
        return heldKeys == 0;
    }

    /**
     * Shows the text for time ms, or until a key when time is 0; a key closes it only after delay
     * ms.
     */
    public static void showMessage(String text, int time, int delay) {
        messageText = text;
        messageTime = time;
        messageDelay = delay;
        messageStart = System.currentTimeMillis();
        overlayShown = true;
    }

    /** A yes/no box: the left soft key answers yes to the script in GameScene.pendingDialog. */
    public static void showConfirm(String text, int type) {
        confirmText = text;
    }

    public static void drawBox(int x, int y, int width, int height) {
        // A translucent fill (mode 8) with a white border drawn over it.
        Painter.drawRect((byte) 8, x, y, width, height, true, 0, -1325400064, 2000);
        Painter.drawRect((byte) 1, x, y, width, height, false, 0, 16777215, 2000);
    }

    public static void setScreen(BaseCanvas screen) {
        screen.renderer = instance;
        // rendererId is the screen's place on the stack, which is the id switchScreen takes.
        screen.rendererId = screens.size();
        screens.addElement(screen);
    }

    public static void clearScreens() {
        screens.removeAllElements();
    }

    public static boolean isShowing(BaseCanvas screen) {
        return screens.contains(screen);
    }

    /** Puts the menu over the current screen. */
    public static void openMenu() {
        // The menu is pushed only once; opening it again only unpauses it.
        if (!isShowing(menu)) {
            setScreen(menu);
        }
        GameScreen.paused = false;
    }

    /**
     * The screen at that place on the stack hands control back to the one below. A key still down
     * was pressed for the screen that goes, so the one below does not take it as held.
     */
    public void switchScreen(int id, int screen, int arg) {
        // An id past the top removes nothing, but held keys are cleared either way.
        if (id < screens.size()) {
            screens.removeElementAt(id);
        }
        heldKeys = 0;
    }

    /** Plays a MIDI resource; a phone without sound goes on without it. */
    public static void playMusic(String path, int loops) {
        currentMusic = path;
        // The path is kept even at volume 0, so setVolume can start this music again later.
        stopMusic();
        if (volume == 0) {
            return;
        }
        try {
            music = Manager.createPlayer(GameCanvas.class.getResourceAsStream(path), "audio/midi");
            music.setLoopCount(loops);
            music.start();
        } catch (Throwable e) {
            log("no sound: " + e);
            music = null;
        }
    }

    private static void stopMusic() {
        if (music != null) {
            try {
                music.close();
            } catch (Throwable e) {
            }
            music = null;
        }
    }

    /** 0 stops the music; any other volume plays the current music again. */
    public static void setVolume(int value) {
        volume = value;
        if (value == 0) {
            stopMusic();
        } else if (currentMusic != null) {
            // A loop count of -1 plays the music endlessly, whatever count it was started with.
            playMusic(currentMusic, -1);
        }
    }

    public static void log(String text) {
        System.out.println(text);
    }

    public static String getUserId() {
        String id = BeginMidlet.getInstance().getAppProperty("UserId");
        // An absent UserId property gives the empty string, never null.
        return id == null ? "" : id;
    }
}
