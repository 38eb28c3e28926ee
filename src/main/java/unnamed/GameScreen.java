/*
 * Runs the menu screens around gameplay as one state machine keyed on the static byte state plus a
 * per-screen subState. The screens are the title menu, hero select, stage select, pause menu,
 * score and result screens, a mission panel and a script-driven note screen. On each tick
 * updateState sends input to the handle method for the current state, and paint calls the matching
 * draw method. Both read the same static fields: panel rectangles, menuOrder, noteIndex and the
 * cursor positions. Scripts loaded through Painter call back into handleMessage to set options,
 * text and states, and to read values through returnInt. run() or an SmsForm writes a text-message
 * outcome into smsResult, and process() later hands it to the waiting script.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.io.Connector;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class GameScreen extends BaseCanvas implements MessageHandler, Renderable, Runnable {
    /**
     * While true, update, process and paint all return at once. openScreen and clearMainMenu set
     * it; resetGame and release clear it.
     */
    public static boolean paused = false;
    public static boolean saveEnabled;
    public static boolean soundOn = true;
    public static boolean debugMode = false;
    /**
     * Set by setOrigin to centre an originX-wide area in the view. Stage and hero slot x positions
     * add it.
     */
    public static short offsetX;
    public static short offsetY;
    /**
     * Size last passed to setOrigin. The toast box uses originX as its width and half of originY
     * as its vertical centre.
     */
    private static short originX;
    private static short originY;
    /**
     * Current screen code; both updateState and paint switch on it. Starts at 101, the pause menu.
     * Value 20, set by openScreen, matches no case, so this screen then neither takes input nor
     * draws.
     */
    private static byte state = 101;
    /**
     * Row 0 holds one position per grid item. startStage fills it with one entry per level and
     * enterHeroSelect with two hero slots, so code that reads it must run after one of those.
     */
    private short[][] itemX;
    private short[][] itemY;
    /**
     * Panel rectangles for the current screen, replaced by each init or enter method. Index 0 is
     * the main panel; the note screen adds a second rectangle at index 1.
     */
    private static short[] buttonX;
    private static short[] buttonY;
    private static short[] buttonW;
    private static short[] buttonH;
    /**
     * Frame count that gates input. handleTitleMenu waits for it to pass 6 and handleScoreScreen
     * waits for it to pass 20.
     */
    public static byte counter;
    public String textContent;
    private String url;
    private String exitUrl;
    /**
     * Number of title menu entries, written by the setMenuNum and initMenuWord script commands.
     */
    byte menuCount;
    static ScriptMessage mainMenuScript;
    /**
     * Highlighted row in the pause menu or the title menu. Scripts read it through getMenuSelect.
     */
    private short selectedIndex;
    private short heroIndex;
    /**
     * Sub-screen inside the current state; each state gives its values its own meanings. Scripts
     * can read and write it through getMainState and setMainState.
     */
    private byte subState;
    /**
     * Index of the first visible row in the scrolling pause and title menus.
     */
    private byte scrollOffset;
    private byte columns = 5;
    private byte visibleRows = 4;
    /**
     * Runs 0 to 99 in paint. Its value modulo 4 makes the arrow images bob one pixel every two
     * frames.
     */
    private static byte frameCounter;
    /**
     * Shown by the help sub-screen and by the toHelp command. The setHelpText command can replace
     * it.
     */
    public static String helpContent = "按键控制/n移动：/n方向键上、下、左、右或数字键2、4、6、8/n选定或攻击：/n确定键或数字键5/n游戏菜单：/n左软键/n系统菜单：/n右软键";
    public static short noteOption;
    /**
     * Whether the pop-up option list is open. Only setMenuOrder changes it, and drawNoteMenu draws
     * nothing while it is false.
     */
    public static boolean noteActive;
    /**
     * Labels picked by index through menuOrder. For example, the order {7, 8} shows the entries at
     * 7 and 8, the start and back labels.
     */
    static String[] menuLabels = { "返回游戏", "重开本关", "退出关卡", "回主菜单", "帮助", "音乐", "任务", "开始", "返回", "总分",
            "重来", "下一关", "取消", "疯狂怒气", "疯狂炮弹", "QQ社区" };
    /**
     * Highlighted row of the pop-up list, moved by moveNoteCursor. The note screen also uses it to
     * index noteNames and noteValues.
     */
    public static byte noteIndex;
    /**
     * Indices into menuLabels. initMenu, setMenuOrder and setNoteImgOption all write it, so
     * whichever ran last decides what the pause menu and the pop-up list show.
     */
    private static int[] menuOrder;
    private static short[][] noteGrid;
    /**
     * Width and height pairs. This class uses only row 1, as the frame size when it cuts frames
     * from sprite image 75.
     */
    public static short[][] spriteSizes = { { 0, 0 }, { 29, 16 }, { 27, 26 }, { 73, 19 }, { 59, 16 }, { 81, 17 },
            { 79, 16 } };
    /**
     * Set by the constructor so that static code and hero selection can reach the owning canvas.
     */
    private static GameCanvas canvas;
    private static String toastText;
    public static boolean toastVisible;
    /**
     * When true, updateState returns before it handles any input.
     */
    private boolean locked;
    public static boolean drawEnabled = true;
    /**
     * Swapped for a fresh array whenever GameCanvas.consumeKeys returns true.
     */
    private boolean[] keyHandled = new boolean[10];
    private byte lastKey = -1;
    /**
     * Two 60 by 40 rectangles in the bottom-left and bottom-right corners. They are computed once,
     * from the screen size at class load.
     */
    public static int[][] buttonRects = {
            { 0, GameCanvas.screenHeight - 40, 60, 40 },
            { GameCanvas.screenWidth - 60, GameCanvas.screenHeight - 40, 60, 40 }
    };
    public byte selectedSlot;
    public static boolean initialized = true;
    /**
     * Where the cursor sprite is drawn. The pair {0, 0} means "not placed yet", so the next
     * updateCursor jumps straight to targetPos instead of sliding.
     */
    public static int[] currentPos = new int[2];
    /**
     * Destination set by the draw methods for whatever item is highlighted; updateCursor slides
     * currentPos toward it.
     */
    public static int[] targetPos = new int[2];
    /**
     * Whether updateCursor moves and draws the cursor. reset turns it on; resetScroll turns it
     * off.
     */
    public static boolean scrolling = false;
    public static Sprite cursorSprite;
    /**
     * Added to an item's anchor point so that the cursor sits beside the highlighted button.
     */
    public static short cursorOffsetX = 50;
    public static short cursorOffsetY = 20;
    /**
     * Running values shown for the three score parts. drawScoreScreen counts them up toward the
     * real scores.
     */
    public short[] scores = new short[3];
    boolean pending;
    public byte noteType;
    public byte levelIndex;
    /**
     * The grid layout in startStage reduces level indices modulo this value, so level 20 takes the
     * same cell as level 0.
     */
    public byte itemsPerPage = 20;
    /**
     * Hero descriptions split from a resource, one per hero slot. Entry 1 is replaced while that
     * hero is locked.
     */
    String[] menuItems;
    /**
     * Star total per hero, summed by enterHeroSelect.
     */
    short[] heroStars = new short[2];
    short totalStars;
    /**
     * Stars hero 0 needs before hero 1 unlocks. unlockHero and enterHeroSelect both compare
     * against it.
     */
    short unlockStars = 35;
    boolean heroLocked;
    Sprite heroSprite;
    /**
     * One palette per button style: style 0 for the highlighted button, style 1 for the rest.
     * Entries 0 and 3 go to drawRoundRect; entries 1 and 2 are the two inset outline colours.
     */
    static int[][] colorPalettes = { { 2112073, 14547453, 2112073, 16765440 },
            { 2112073, 14547453, 2112073, 3314899 } };
    /**
     * Button width and height: 108 pixels wide, one text line plus 10 pixels tall.
     */
    static int[] panelSize = { 108, GameCanvas.lineHeight + 10 };
    /**
     * Option chosen on the note screen. setNoteInfo copies it into noteState, and getSelect
     * returns it to scripts.
     */
    public static byte selectedNote = 0;
    public static byte[] noteValues;
    public static String[] noteNames;
    /**
     * Value -1 means the note screen shows its option list; any other value means it shows the
     * detail page.
     */
    public static byte noteState = -1;
    /**
     * State to go back to when the note screen closes. The value 6 means going back to the note
     * screen's own option list.
     */
    public static byte returnState = 0;
    /**
     * Script paused by the initNote command. handleNoteReturn either resumes it or ends it.
     */
    public static ScriptMessage pendingScript;
    /**
     * Script that receives the "send" and "main" commands and, in process, the outcome of a
     * message send.
     */
    public static ScriptMessage smsScript;
    /**
     * Title menu labels in display order, filled by initMenuWord.
     */
    static Vector menuWords = new Vector();
    private String smsAddress;
    private String smsBody;
    /**
     * Set by setNoteSelection. A following enterNoteShop then keeps the chosen option and return
     * state instead of resetting them.
     */
    static boolean smsSent;
    /**
     * True from the start of a send until process reports the outcome. updateState ignores all
     * input while it is true and smsResult is still -1.
     */
    public static boolean smsPending;
    /**
     * Set by the returnSend command. process then sends "main" on its next call and clears the
     * flag.
     */
    public boolean returnSent;
    public String[] noteTitles;
    public String[] noteSubtitles;
    public static byte noteSelection = 0;
    /**
     * Digits of the amount from setNoteInfo, tens first when the amount has two digits.
     */
    public byte[] noteMoney;
    /**
     * Outcome of a send: -1 still waiting, 0 failed, 1 sent.
     */
    public byte smsResult = -1;
    public static Thread smsThread;

    public GameScreen(int width, int height, GameCanvas owner) {
        // Passes the size on; the owner is kept in a static field shared by all instances.
        super(width, height);
        GameScreen.canvas = owner;
    }

    public void setOrigin(int x, int y) {
        originX = (short) x;
        originY = (short) y;
        // Centres an area of width x horizontally. For example, a view width of 240 and x of 176
        // give offsetX 32.
        offsetX = (short) ((viewWidth - x) / 2);
        offsetY = 0;
    }

    public void resetGame() {
        // Marks the map as not loaded and moves to scene 1, the only scene update acts on.
        GameCanvas.gameData.mapLoaded = false;
        changeScene(1);
        paused = false;
    }

    public void update() {
        if (!paused) {
            // Only scene 1 takes input; any other sceneState does nothing here.
            switch (sceneState) {
                case 1:
                    updateState();
            }
        }
    }

    public void updateState() {
        // The guards run in order. A send that is still waiting blocks everything. After that, a
        // lock blocks everything. After that, an open toast swallows input until key mask 393280
        // is pressed.
        if (smsPending && smsResult == -1) {
            return;
        } else if (locked) {
            return;
        } else if (toastVisible) {
            if (GameCanvas.isKeyPressed(393280)) {
                toastVisible = false;
            }
            return;
        } else {
            switch (sceneState) {
                case 1:
                    switch (state) {
                        case 4:
                            handleSubMenu();
                            break;
                        case 6:
                            handleNoteShop();
                            break;
                        case 12:
                            handleScoreScreen();
                            break;
                        case 13:
                            handleResultScreen();
                            break;
                        case 14:
                            handleStoryScreen();
                            break;
                        case 15:
                            handleStageSelect();
                            break;
                        case 30:
                            handleTitleMenu();
                            break;
                        case 101:
                            handlePauseMenu();
                            break;
                    }
            }
            // consumeKeys is called once per handled tick, after the state handler, and a true
            // result clears keyHandled.
            keyHandled = GameCanvas.consumeKeys() ? new boolean[10] : keyHandled;
        }
    }

    private void handleResultScreen() {
        // The options here are menuOrder {10, 8} from initResultScreen. Row 0 replays the current
        // stage; row 1 opens stage select in mode 13, which keeps the current level selected.
        moveNoteCursor();
        if (GameCanvas.isKeyPressed(393280)) {
            if (noteIndex == 0) {
                GameScene.setLevel(GameScene.levelStage);
            } else {
                startStage(13);
            }
            // The list is closed on either choice, so it does not stay open on the next screen.
            setMenuOrder(null, 0);
        }

    }

    public void unlockHero() {
        // Label 88 is a one-time flag. The first time hero 0 reaches 35 stars, this shows the
        // unlock message, sets the flag and goes to hero select. Otherwise it opens stage select
        // in mode 12, which preselects the next level.
        if (GameScene.getLabel(88) == 0 && GameScene.sumLevelStars(0) >= unlockStars) {
            GameCanvas.showMessage("恭喜您！！！兔女郎已成功解锁，现在快去感觉女主角的魅力吧。", 0, 1000);
            GameScene.setLabel(88, 1);
            enterHeroSelect();
        } else {
            startStage(12);
        }

    }

    private void handleScoreScreen() {
        // counter only starts to advance once drawScoreScreen has finished counting every part.
        // Input is therefore taken about 21 frames after the scores settle.
        if (subState == 0 && counter > 20) {
            if (GameCanvas.isKeyPressed(131136)) {
                unlockHero();
            }
        }
    }

    private void handlePauseMenu() {
        // Row actions are tied to the row index, not to menuOrder. Reordering menuOrder in
        // initMenu would change the labels but not the actions.
        if (subState == 0) {
            if (GameCanvas.isKeyPressed(16896)) {
                if (selectedIndex < menuOrder.length - 1) {
                    selectedIndex++;
                    // Scrolling starts once the selection passes row 2. With 7 rows and 4 visible,
                    // moving down to rows 3, 4 and 5 raises scrollOffset to 1, 2 and 3. Row 6
                    // leaves it at 3, so rows 3 to 6 show. One more press wraps back to row 0.
                    if (selectedIndex > 2 && scrollOffset + visibleRows < menuOrder.length) {
                        scrollOffset++;
                    }
                } else {
                    scrollOffset = 0;
                    selectedIndex = scrollOffset;
                }
            } else if (!GameCanvas.isKeyPressed(8200)) {
                if (GameCanvas.isKeyPressed(393280)) {
                    if (selectedIndex == 0) {
                        // Row 0 resumes the game and row 1 restarts the stage. Rows 2 and 6 open
                        // the exit and main-menu confirmations, row 3 the mission panel, row 4
                        // music and row 5 help.
                        openScreen(0);
                    } else if (selectedIndex == 1) {
                        GameScene.setLevel(GameScene.levelStage);
                    } else if (selectedIndex == 2) {
                        subState = 5;
                    } else if (selectedIndex == 3) {
                        subState = 4;
                    } else if (selectedIndex == 4) {
                        subState = 1;
                    } else if (selectedIndex == 5) {
                        subState = 2;
                    } else if (selectedIndex == 6) {
                        subState = 3;
                    }

                    if (selectedIndex > 1) {
                        // Rows above 1 open sub-screens, so the cursor is hidden. reset shows it
                        // again when a sub-screen is left.
                        resetScroll();
                    }
                } else if (GameCanvas.isKeyPressed(524288)) {
                    openScreen(0);
                }
            } else if (selectedIndex > 0) {
                --selectedIndex;
                // Scrolls back once the selection comes within two rows of the top. For example,
                // with scrollOffset 3, moving up to row 4 leaves 4 - 3 = 1, below 2, so
                // scrollOffset drops to 2.
                if (scrollOffset > 0 && selectedIndex - scrollOffset < 2) {
                    --scrollOffset;
                }
            } else {
                // Wrapping up from row 0 shows the last visible page. With 7 rows and 4 visible,
                // scrollOffset becomes 3 and the selection becomes 6.
                scrollOffset = (byte) Math.max(0, menuOrder.length - visibleRows);
                selectedIndex = (byte) (menuOrder.length - 1);
            }
        } else if (subState == 3) {
            if (GameCanvas.isKeyPressed(393280)) {
                initMainMenu();
            } else if (GameCanvas.isKeyPressed(524288)) {
                subState = 0;
                reset();
            }
        } else if (subState == 5) {
            if (GameCanvas.isKeyPressed(393280)) {
                // Mode 101 is neither 12 nor 13, so startStage opens stage select with level 0
                // selected.
                startStage(101);
            } else if (GameCanvas.isKeyPressed(524288)) {
                subState = 0;
                reset();
            }
        } else {
            // Sub-screens 1, 2 and 4 (music, help and mission) share the handling used by state 4.
            handleSubMenu();
        }

    }

    private void handleSubMenu() {
        if (subState == 0) {
            // Needs menuOrder to be set already, since moveNoteCursor wraps against its length.
            moveNoteCursor();
            if (GameCanvas.isKeyPressed(131136)) {
                if (noteIndex == 0) {
                    // Option 0 opens the mission panel, option 1 music and option 2 help. These
                    // match the subState numbers drawSubMenuOverlay draws.
                    subState = 4;
                } else if (noteIndex == 1) {
                    subState = 1;
                } else if (noteIndex == 2) {
                    subState = 2;
                }

                resetScroll();
            } else if (GameCanvas.isKeyPressed(524288)) {
                openScreen(0);
                setMenuOrder(null, 0);
            }
        } else if (subState == 4) {
            if (GameCanvas.isKeyPressed(524288)) {
                subState = 0;
                reset();
            }
        } else if (subState == 2) {
            if (GameCanvas.isKeyPressed(524288)) {
                subState = 0;
                reset();
            }
        } else if (subState == 1) {
            if (GameCanvas.isKeyPressed(65664)) {
                // Key mask 65664 sets volume 0 and 32800 sets volume 50. drawMusicOption shows off
                // only when the volume is 0.
                GameCanvas.setVolume(0);
            } else {
                if (GameCanvas.isKeyPressed(32800)) {
                    GameCanvas.setVolume(50);
                } else if (GameCanvas.isKeyPressed(524288)) {
                    subState = 0;
                    reset();
                }
            }
        }

    }

    /**
     * Sets up the in-game menu with seven rows taken from menuLabels through menuOrder. It also
     * closes any open option menu first.
     */
    public void initMenu() {
        state = 101;
        subState = 0;
        // A null order only clears noteActive. menuOrder is replaced on the next line with the
        // pause list.
        setMenuOrder(null, 0);
        menuOrder = new int[] { 0, 1, 2, 6, 5, 4, 3 };
        selectedIndex = 0;
        scrollOffset = 0;
        // This single panel rectangle is used by the pause menu's confirm dialogs and the help
        // sub-screen.
        buttonX = new short[] { 16 };
        buttonY = new short[] { 35 };
        buttonW = new short[] { (short) (GameCanvas.screenWidth - 32) };
        buttonH = new short[] { (short) (GameCanvas.screenHeight - 60) };
        pending = false;
        reset();
    }

    private void handleNoteShop() {
        if (noteState == -1) {
            moveNoteCursor();
            if (GameCanvas.isKeyPressed(393280)) {
                // Passes the value behind the highlighted option, with state 6 as the return
                // state, so backing out of the detail page comes back to this list.
                setNoteSelection(noteValues[noteIndex], state);
            }
        }

        // Back works in both views. The extra key mask 262144 sends the script "send", and only in
        // the detail view.
        if (GameCanvas.isKeyPressed(524288)) {
            handleNoteReturn();
        } else if (GameCanvas.isKeyPressed(262144) && noteState != -1) {
            sendSmsCommand("send");
        }

    }

    private void handleNoteReturn() {
        // In the detail view, a return state of 6 only switches back to the list. Any other return
        // state leaves the note screen, drops the message script and ends the script paused by
        // initNote.
        if (noteState != -1 && returnState != -1) {
            if (returnState == 6) {
                noteState = -1;
            } else {
                smsScript = null;
                state = returnState;
                if (returnState == 15) {
                    // startStage resets levelIndex according to the mode, so the level that was
                    // selected before is restored afterward.
                    byte savedLevel = levelIndex;
                    startStage(noteType);
                    levelIndex = savedLevel;
                }

                if (pendingScript != null) {
                    Painter.endScript(pendingScript, true);
                    pendingScript = null;
                }
            }
        } else {
            // From the list view, back resumes any paused script instead of ending it, then hands
            // control to screen 6.
            if (pendingScript != null) {
                pendingScript.setActive(true);
                pendingScript = null;
            }

            openScreen(6);
        }

    }

    /**
     * Moves the option cursor up or down by one and wraps at both ends. menuOrder must be
     * non-null here.
     */
    public static void moveNoteCursor() {
        if (GameCanvas.isKeyPressed(8200)) {
            // noteIndex is a byte, so stepping below 0 is caught and wrapped. For example, with
            // two options, moving up from row 0 selects row 1.
            noteIndex--;
            if (noteIndex < 0) {
                noteIndex = (byte) (menuOrder.length - 1);
            }
        } else if (GameCanvas.isKeyPressed(16896)) {
            noteIndex++;
            if (noteIndex >= menuOrder.length) {
                noteIndex = 0;
            }
        }
    }

    public void release() {
        // Clears script references, the toast, the cursor and the option list, so the next screen
        // starts from nothing left over.
        smsScript = null;
        mainMenuScript = null;
        toastVisible = false;
        resetScroll();
        menuItems = null;
        paused = false;
        setMenuOrder(null, 0);
        pending = false;
    }

    public void openScreen(int screen) {
        // State 20 matches no case in updateState or paint, so this screen stays idle until
        // another init method sets a new state.
        paused = true;
        state = 20;
        renderer.switchScreen(rendererId, screen, 0);
    }

    public void process() {
        if (paused) {
            return;
        }
        // Only the note screen has work to do between frames.
        switch (state) {
            case 6:
                if (returnSent) {
                    returnSent = false;
                    // Sends "main" one call after the returnSend command set the flag, outside
                    // handleMessage.
                    sendSmsCommand("main");
                }
                // report the finished SMS to the waiting script
                if (smsPending && smsResult != -1) {
                    // smsScript was set by the sendSms command. It gets the outcome as a boolean
                    // and is then made active again.
                    if (smsResult == 1) {
                        smsScript.returnBoolean(true);
                    } else {
                        smsScript.returnBoolean(false);
                    }
                    smsScript.setActive(true);
                    smsPending = false;
                    smsThread = null;
                }
                break;
            default:
                break;
        }
    }

    public void prepare(Graphics graphics) {
        // Scene 1 is the only scene that update and updateState act on.
        sceneState = 1;
    }

    public void paint(Graphics graphics) {
        if (paused) {
            return;
        }
        // Wraps from 99 to 0. The arrow bobbing uses only its value modulo 4.
        frameCounter = (byte) (++frameCounter % 100);
        switch (state) {
            case 4:
                drawSubMenu(graphics);
                break;
            case 6:
                drawNoteShop(graphics);
                break;
            case 12:
                drawScoreScreen(graphics);
                break;
            case 13:
                drawResultScreen(graphics);
                break;
            case 14:
                drawStoryScreen(graphics, false);
                break;
            case 15:
                drawStageSelect();
                break;
            case 30:
                drawTitleMenu(graphics);
                break;
            case 101:
                drawPauseMenu(graphics);
                break;
            default:
                break;
        }
        // The cursor is drawn after the screen contents, at the position the draw call just
        // requested.
        updateCursor();
        if (toastVisible) {
            // The box is as wide as originX and starts 24 pixels above the middle of the origin
            // area. Its text is centred 4 pixels lower.
            GameCanvas.drawBox(offsetX, offsetY + originY / 2 - 24, originX, GameCanvas.lineHeight + 10);
            Painter.drawText(toastText, offsetX + originX / 2, offsetY + originY / 2 - 20, 17, 16777215, 2000);
        }
    }

    public static void reset() {
        // Leaves currentPos as it is, so the cursor slides from its last spot to the next target.
        scrolling = true;
    }

    public static void resetScroll() {
        scrolling = false;
        // A zero position makes the next updateCursor jump to its target instead of sliding in
        // from the corner.
        currentPos = new int[2];
    }

    public static void setTargetPos(int x, int y) {
        targetPos[0] = x;
        targetPos[1] = y;
    }

    public static void updateCursor() {
        if (!scrolling) {
            return;
        }
        // A real position of exactly (0, 0) is also treated as "not placed".
        if (currentPos[0] == 0 && currentPos[1] == 0) {
            currentPos[0] = targetPos[0];
            currentPos[1] = targetPos[1];
        }
        // move halfway toward the target, snapping when close
        if (currentPos[0] != targetPos[0] || currentPos[1] != targetPos[1]) {
            int dx = Math.abs(targetPos[0] - currentPos[0]);
            int dy = Math.abs(targetPos[1] - currentPos[1]);
            // Covers half the gap each frame and finishes in one step once half the gap is 2 or
            // less. For example, a gap of 40 closes by 20, 10 and 5, and then by the last 5, since
            // 5 / 2 = 2.
            int stepX = dx / 2;
            int stepY = dy / 2;
            if (stepX <= 2) {
                stepX = dx;
            }
            if (stepY <= 2) {
                stepY = dy;
            }
            int moveX = targetPos[0] - currentPos[0] > 0 ? stepX : -stepX;
            int moveY = targetPos[1] - currentPos[1] > 0 ? stepY : -stepY;
            currentPos[0] += moveX;
            currentPos[1] += moveY;
        }
        // The sprite loads the first time the cursor is shown. When its animation finishes it
        // restarts at frame 0, so it loops.
        if (cursorSprite == null) {
            cursorSprite = Painter.loadAnimation("/ui/sz.sprite", "/ui/sz.png");
        }
        cursorSprite.nextFrame();
        if (cursorSprite.isFinished()) {
            cursorSprite.setFrame(0);
        }
        cursorSprite.draw(currentPos[0], currentPos[1], 2001);
    }

    public void initScoreScreen() {
        state = 12;
        subState = 0;
        // Zeroes the running scores so that drawScoreScreen counts them up from 0, and resets
        // counter to hold input until the count ends.
        scores = new short[3];
        counter = 0;
        buttonX = new short[] { 16 };
        buttonY = new short[] { 30 };
        buttonW = new short[] { (short) (GameCanvas.screenWidth - 32) };
        buttonH = new short[] { (short) (GameCanvas.screenHeight - 60) };
    }

    public void initResultScreen() {
        state = 13;
        buttonX = new short[] { 16 };
        buttonY = new short[] { 30 };
        buttonW = new short[] { (short) (GameCanvas.screenWidth - 32) };
        buttonH = new short[] { (short) (GameCanvas.screenHeight - 60) };
        // Opens the two-option list: retry (label 10) and back (label 8). handleResultScreen acts
        // on it.
        setMenuOrder(new int[] { 10, 8 }, 0);
        reset();
    }

    private void drawResultScreen(Graphics graphics) {
        drawFrame(buttonX[0], buttonY[0], buttonW[0], buttonH[0]);
        Painter.drawImage(58, GameCanvas.screenWidth / 2, buttonY[0] + 30, 33);
        // The option list starts 100 pixels above the bottom of the panel.
        drawNoteMenu(GameCanvas.screenWidth / 2, buttonY[0] + buttonH[0] - 100);
    }

    private void drawScoreScreen(Graphics graphics) {
        if (subState == 0) {
            drawFrame(buttonX[0], buttonY[0], buttonW[0], buttonH[0]);
            int top = 30;
            Painter.drawImage(59, GameCanvas.screenWidth / 2, buttonY[0] + top, 33);
            for (int row = 0; row < 3; row++) {
                // Three score rows, 24 pixels apart. The total goes on a fourth row, 72 pixels
                // below the first.
                Painter.drawImage(10, buttonX[0] + 58, buttonY[0] + top + 7 + 24 * row, 0);
            }
            Painter.drawImage(29, buttonX[0] + 30, buttonY[0] + top + 3, 0);
            Painter.drawImage(19, buttonX[0] + 30, buttonY[0] + top + 27, 0);
            Painter.drawImage(13, buttonX[0] + 30, buttonY[0] + top + 3 + 48, 0);
            drawShadowText("总  分", buttonX[0] + 26, buttonY[0] + top + 3 + 72, 0, 16777215, 2000, 0);
            // Final values for the kill, combo and hp parts, in the order of the rows drawn above.
            short[] targets = { GameScene.killScore, GameScene.comboScore, GameScene.hpScore };
            int finished = 0;
            // count each score up toward its final value
            for (int part = 0; part < scores.length; part++) {
                if (scores[part] >= targets[part]) {
                    scores[part] = targets[part];
                    finished++;
                } else {
                    // The step comes from TextPainter.random called with the value so far plus 10.
                    // The value is clamped so it never passes its target.
                    scores[part] += TextPainter.random(scores[part] + 10);
                    if (scores[part] >= targets[part]) {
                        scores[part] = targets[part];
                    }
                }
                TextPainter.drawText(0, "" + scores[part],
                        buttonX[0] + 80, buttonY[0] + top + 7 + 24 * part, 2000);
            }
            // The total and the stars appear only after every part has finished counting. Only
            // then does counter start to advance, and handleScoreScreen waits for counter > 20
            // before taking input.
            if (finished == scores.length) {
                counter = (byte) (++counter % 100);
                TextPainter.drawText(0, "" + GameScene.totalScore,
                        buttonX[0] + 80, buttonY[0] + top + 7 + 72, 2000);
                // Draws as many stars as the current player earned on the current stage, 13 pixels
                // apart.
                for (int star = 0; star < GameScene.levelStars[GameScene.currentPlayerId][GameScene.levelStage]; star++) {
                    Painter.drawImage(73, buttonX[0] + buttonW[0] / 2 - 20 + 13 * star, buttonY[0] + top + 100, 0);
                }
            }
        }
    }

    private void drawPauseMenu(Graphics graphics) {
        drawScreenBackground();
        switch (subState) {
            case 0:
                {
                    int centerX = GameCanvas.screenWidth / 2;
                    // Centres a block of visibleRows rows, each 38 pixels tall. For example, a
                    // screen height of 320 with 4 rows gives top 160 - 76 = 84, with the arrows
                    // near 77 and 236.
                    int top = GameCanvas.screenHeight / 2 - visibleRows * 38 / 2;
                    drawArrows(centerX, top - 7, centerX, top + 38 * visibleRows);
                    // Draws rows scrollOffset to scrollOffset + visibleRows - 1, so menuOrder must
                    // hold at least visibleRows entries.
                    for (int row = scrollOffset; row < scrollOffset + visibleRows; row++) {
                        int rowY = top + 38 * (row - scrollOffset);
                        if (selectedIndex == row) {
                            drawButton(0, centerX - panelSize[0] / 2, rowY, panelSize[0], panelSize[1]);
                            setTargetPos(centerX + cursorOffsetX, rowY + cursorOffsetY);
                        } else {
                            drawButton(1, centerX - panelSize[0] / 2, rowY, panelSize[0], panelSize[1]);
                        }
                        Painter.drawText(menuLabels[menuOrder[row]], centerX, rowY + 5, 17, 0, 2000);
                    }
                    break;
                }
            case 3:
                drawPanel(buttonX[0], buttonY[0], buttonW[0], buttonH[0]);
                Painter.drawText("是否返回主菜单", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 33, 16777215,
                        2000);
                break;
            case 5:
                drawPanel(buttonX[0], buttonY[0], buttonW[0], buttonH[0]);
                TextPainter.drawCenteredText("是否退出本关，进入选择关卡", GameCanvas.screenWidth / 2,
                        GameCanvas.screenHeight / 2, buttonW[0] - 10, 33, 16777215);
                break;
            default:
                break;
        }
        // Draws music, help or mission content over the background for sub-screens 1, 2 and 4.
        drawSubMenuOverlay(graphics);
    }

    public void initStoryScreen() {
        state = 14;
        // A fixed 146 by 165 panel, shifted by offsetX.
        buttonX = new short[] { (short) (16 + offsetX) };
        buttonY = new short[] { 23 };
        buttonW = new short[] { 146 };
        buttonH = new short[] { 165 };
        reset();
    }

    private void drawStoryScreen(Graphics graphics, boolean isPartial) {
        // The mission sub-screen passes true and gets a plain panel with no start button. The
        // story screen passes false and gets the framed panel and the start button.
        if (!isPartial) {
            drawFrame(buttonX[0], buttonY[0], buttonW[0], buttonH[0]);
        } else {
            drawPanel(buttonX[0], buttonY[0], buttonW[0], buttonH[0]);
        }

        // Two 16 by 16 cuts from image 76, placed on either side of the stage number.
        Painter.drawSpriteFrame(76, GameCanvas.screenWidth / 2 - 35, buttonY[0] + 9, 0, 0, 16, 16, 0, 0, 2000);
        Painter.drawSpriteFrame(76, GameCanvas.screenWidth / 2 + 19, buttonY[0] + 9, 16, 0, 16, 16, 0, 0, 2000);
        TextPainter.drawText(0,
                (GameScene.levelStage < 9 ? "0" : "") + (GameScene.levelStage + 1),
                GameCanvas.screenWidth / 2 - 10, buttonY[0] + 10, 2000);
        TextPainter.drawWrappedText(GameScene.missionText, buttonX[0] + 10, buttonY[0] + 33, buttonW[0] - 20,
                buttonH[0] - 80, 20, 16777215);
        if (!isPartial) {
            drawButton(0, (GameCanvas.screenWidth >> 1) - panelSize[0] / 2, buttonY[0] + buttonH[0] - 35, panelSize[0],
                    GameCanvas.lineHeight + 6);
            Painter.drawText("开    始", GameCanvas.screenWidth >> 1, buttonY[0] + buttonH[0] - 32, 17, 0, 2000);
            setTargetPos(GameCanvas.screenWidth / 2 + cursorOffsetX, buttonY[0] + buttonH[0] - 10);
        }

    }

    private void handleStoryScreen() {
        // Either key mask leaves this screen through openScreen(14).
        if (GameCanvas.isKeyPressed(131136) || GameCanvas.isKeyPressed(262144)) {
            openScreen(14);
        }

    }

    public void initMainMenu() {
        mainMenuScript = Painter.loadScript("/gamess/mainmenu.s");
        // The -1 passed with the menu music is also used in startStage when the music is restarted
        // there.
        GameCanvas.playMusic("/music/menu.mid", -1);
        sendMainMenuCommand("init");
        Painter.startScript(mainMenuScript);
        selectedIndex = 0;
        state = 30;
        subState = 0;
        reset();
        // Places the cursor target before the first frame is drawn. Drawing later moves it to the
        // highlighted item.
        setTargetPos(GameCanvas.screenWidth / 2 + cursorOffsetX, 178 + cursorOffsetY);
        counter = 0;
        scrollOffset = 0;
        visibleRows = 4;
    }

    private void drawTitleMenu(Graphics graphics) {
        switch (subState) {
            // Sub-screen 0 shows the splash and waits for a key press. Sub-screen 1 shows the
            // title menu one entry at a time with arrows on both sides. Sub-screens 3 to 8 show
            // text, confirm prompts, music and hero select.
            case 0:
                Painter.drawImage(53, 0, 0, 20);
                Painter.drawImage(60, GameCanvas.screenWidth / 2, 0, 17);
                // Stops at 100, so the counter > 6 gate in handleTitleMenu stays open once
                // reached.
                counter = (byte) Math.min(counter + 1, 100);
                drawButton(0, (GameCanvas.screenWidth >> 1) - panelSize[0] / 2, GameCanvas.screenHeight - 50,
                        panelSize[0], panelSize[1]);
                Painter.drawText("请按确定键", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 45, 17, 0, 2000);
                setTargetPos(GameCanvas.screenWidth / 2 + cursorOffsetX, GameCanvas.screenHeight - 50 + cursorOffsetY);
                break;
            case 1:
                {
                    Painter.drawImage(53, 0, 0, 20);
                    Painter.drawImage(60, GameCanvas.screenWidth >> 1, 0, 17);
                    int centerX = GameCanvas.screenWidth >> 1;
                    int top = GameCanvas.screenHeight - 50;
                    Painter.drawImageTransformed(62, centerX - 65 + (frameCounter % 4 > 1 ? -1 : 1), top + 3, 24, 6,
                            2000);
                    Painter.drawImageTransformed(62, centerX + 65 + (frameCounter % 4 > 1 ? 1 : -1), top + 3, 20, 5,
                            2000);
                    drawButton(1, centerX - panelSize[0] / 2, top, panelSize[0], panelSize[1]);
                    // menuWords must hold an entry at selectedIndex. The initMenuWord command
                    // fills it.
                    String label = (String) menuWords.elementAt(selectedIndex);
                    // One particular label is drawn in a different colour from the rest.
                    Painter.drawText(label, centerX, top + 5, 17, label.equals("QQ游戏中心") ? 16711680 : 16776960, 2000);
                    setTargetPos(centerX + cursorOffsetX, top + cursorOffsetY);
                    break;
                }
            case 3:
                Painter.drawRect((byte) 1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, 0, 0, 2000);
                TextPainter.drawWrappedText(textContent, 5, 5, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 30,
                        20, 16777215);
                drawShadowText("返回", GameCanvas.screenWidth - 8, GameCanvas.screenHeight - 5, 40, 16777215, 2000, 0);
                break;
            case 4:
                Painter.drawRect((byte) 1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, 0, 0, 2000);
                drawShadowText("确定退出", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 33, 16777215, 2000, 0);
                drawShadowText("否", 5, GameCanvas.screenHeight - 5, 36, 16777215, 2000, 0);
                drawShadowText("是", GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5, 40, 16777215, 2000, 0);
                break;
            case 5:
                Painter.drawRect((byte) 1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, 0, 0, 2000);
                TextPainter.drawWrappedText("是否连接网址/n退出游戏", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
                        GameCanvas.screenWidth, GameCanvas.screenHeight, 17, 16777215);
                drawShadowText("确定", 5, GameCanvas.screenHeight - 5, 36, 16777215, 2000, 0);
                drawShadowText("返回", GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5, 40, 16777215, 2000, 0);
                break;
            case 6:
                drawShadowText("更多劲爆免费游戏", GameCanvas.screenWidth / 2,
                        GameCanvas.screenHeight / 2 - GameCanvas.lineHeight / 2, 33, 16777215, 2000, 0);
                drawShadowText("应用请确认进入", GameCanvas.screenWidth / 2,
                        GameCanvas.screenHeight / 2 + GameCanvas.lineHeight / 2 + 2, 33, 16777215, 2000, 0);
                drawShadowText("确认", 5, GameCanvas.screenHeight - 5, 36, 16777215, 2000, 0);
                drawShadowText("退出", GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5, 40, 16777215, 2000, 0);
                break;
            case 7:
                drawBackground(false);
                drawMusicOption();
                Painter.drawImageTransformed(69, GameCanvas.screenWidth, GameCanvas.screenHeight, 40, 0, 2000);
                Painter.drawSpriteFrame(75, GameCanvas.screenWidth, GameCanvas.screenHeight - 2, 0,
                        3 * spriteSizes[1][1], spriteSizes[1][0], spriteSizes[1][1], 40, 0, 2001);
                break;
            case 8:
                drawBackground(true);
                drawShadowText("选择主角", GameCanvas.screenWidth >> 1, 18, 17, 16777215, 2000, 0);
                for (int hero = 0; hero < 2; hero++) {
                    if (heroIndex == hero) {
                        // Style 0 marks the highlighted hero; both slots are 76 by 71.
                        drawButton(0, itemX[0][hero], itemY[0][hero], 76, 71);
                    } else {
                        drawButton(1, itemX[0][hero], itemY[0][hero], 76, 71);
                    }
                    if (hero == 1) {
                        Painter.drawImage(52, itemX[0][hero] + 3, itemY[0][hero] - 6, 0);
                        // The locked animation is drawn over hero slot 1, anchored at the slot's
                        // bottom-right corner.
                        if (heroLocked) {
                            heroSprite.nextFrame();
                            heroSprite.draw(itemX[0][hero] + 76, itemY[0][hero] + 71, 2000);
                        }
                    } else if (hero == 0) {
                        Painter.drawImage(50, itemX[0][hero] - 1, itemY[0][hero] - 4, 0);
                    }
                }
                drawPanel(buttonX[0], buttonY[0], buttonW[0], buttonH[0]);
                // The hero text and star count are hidden while the confirm list is open.
                if (!noteActive) {
                    TextPainter.drawWrappedText(menuItems[heroIndex], buttonX[0] + 7, buttonY[0] + 7, buttonW[0] - 14,
                            buttonH[0] - 28, 0, 16777215);
                    Painter.drawImage(73, buttonX[0] + buttonW[0] - 40, buttonY[0] + buttonH[0] - 17, 0);
                    TextPainter.drawTextRight(1, "" + heroStars[heroIndex],
                            buttonX[0] + buttonW[0] - 8, buttonY[0] + buttonH[0] - 17, 2000);
                }
                drawNoteMenu(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 38);
                break;
            default:
                break;
        }
    }

    public void startStage(int stage) {
        state = 15;
        // Restarts the menu music only when something else is playing, so it is not restarted when
        // coming from another menu.
        if (!"/music/menu.mid".equals(GameCanvas.currentMusic)) {
            GameCanvas.playMusic("/music/menu.mid", -1);
        }
        noteType = (byte) stage;
        columns = 5;
        levelIndex = 0;
        if (noteType == 12) {
            // Mode 12 preselects the stage after the current one, capped at the last stage. Label
            // 77 makes the all-stages message appear only once.
            levelIndex = (byte) Math.min(GameScene.levelStage + 1, GameScene.levelCount - 1);
            if (GameScene.getLabel(77) == 0 && GameScene.levelStage == GameScene.levelCount - 1) {
                GameCanvas.showMessage("关卡已全部开启", 2000, 500);
                GameScene.setLabel(77, 1);
            }
        } else if (noteType == 13) {
            levelIndex = GameScene.levelStage;
        }
        itemX = new short[1][GameScene.levelCount];
        itemY = new short[1][GameScene.levelCount];
        // lay the stage icons out in a grid of columns
        for (int level = 0; level < itemX[0].length; level++) {
            // A grid of columns cells, 33 pixels wide and 38 pixels tall. For example, level 7
            // with 5 columns lands at x = 6 + offsetX + 66 and y = 35 + 38.
            itemX[0][level] = (short) (6 + offsetX + 33 * (level % itemsPerPage % columns));
            itemY[0][level] = (short) (35 + 38 * (level % itemsPerPage / columns));
        }
        setMenuOrder(null, 0);
        reset();
        // Points the cursor at level 0 first; drawStageSelect moves it to levelIndex on the first
        // frame.
        setTargetPos(itemX[0][0] + 25, itemY[0][0] + 33);
    }

    private void drawStageSelect() {
        drawScreenBackground();
        drawShadowText("选择关卡", GameCanvas.screenWidth >> 1, 12, 17, 16777215, 2000, 0);
        int count = itemX[0].length;
        for (int level = 0; level < count; level++) {
            if (levelIndex == level) {
                Painter.drawImage(72, itemX[0][level] - 1, itemY[0][level] - 1, 0);
                setTargetPos(itemX[0][level] + 25, itemY[0][level] + 33);
            } else {
                Painter.drawImage(71, itemX[0][level], itemY[0][level], 0);
            }
            // Levels up to the saved slot index show their number. Levels strictly below it show
            // three star slots as well. Later levels show only the lock image.
            if (level <= GameScene.saveSlots[GameScene.currentPlayerId]) {
                TextPainter.drawText(0, "" + (level + 1),
                        itemX[0][level] + (level < 9 ? 8 : 3), itemY[0][level] + 9, 2000);
                if (level < GameScene.saveSlots[GameScene.currentPlayerId]) {
                    for (int star = 0; star < 3; star++) {
                        if (star < GameScene.levelStars[GameScene.currentPlayerId][level]) {
                            Painter.drawImage(73, itemX[0][level] + 9 * star, itemY[0][level] + 28, 20);
                        } else {
                            Painter.drawImage(74, itemX[0][level] + 9 * star, itemY[0][level] + 28, 20);
                        }
                    }
                }
            } else {
                Painter.drawImage(67, itemX[0][level] + 5, itemY[0][level] + 5, 0);
            }
        }
        if (noteActive) {
            drawNoteMenu(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 38);
        }
    }

    public void handleStageSelect() {
        // While the confirm list is open, only the list takes input. Row 0 starts the selected
        // level; any choice or back closes the list.
        if (noteActive) {
            moveNoteCursor();
            if (GameCanvas.isKeyPressed(393280)) {
                if (noteIndex == 0) {
                    GameScene.setLevel(levelIndex);
                }

                setMenuOrder(null, 0);
            } else if (GameCanvas.isKeyPressed(524288)) {
                setMenuOrder(null, 0);
            }
        } else if (GameCanvas.isKeyPressed(65664)) {
            // Keys move the selection by 1 sideways or by columns up and down, clamped rather than
            // wrapped. For example, with 12 levels, moving down from 8 is refused, since 8 is not
            // below 12 - 5.
            if (levelIndex < GameScene.levelCount - 1) {
                ++levelIndex;
            }
        } else if (GameCanvas.isKeyPressed(32800)) {
            if (levelIndex > 0) {
                --levelIndex;
            }
        } else if (GameCanvas.isKeyPressed(8200)) {
            if (levelIndex >= columns) {
                levelIndex = (byte) (levelIndex - columns);
            }
        } else if (GameCanvas.isKeyPressed(16896)) {
            if (levelIndex < GameScene.levelCount - columns) {
                levelIndex = (byte) (levelIndex + columns);
            }
        } else if (GameCanvas.isKeyPressed(393280)) {
            // Only levels up to the saved slot index can be opened. A later level shows a toast
            // instead.
            if (levelIndex <= GameScene.saveSlots[GameScene.currentPlayerId]) {
                setMenuOrder(new int[] { 7, 8 }, 0);
            } else {
                showToast("关卡未解锁");
            }
        } else if (GameCanvas.isKeyPressed(524288)) {
            pending = false;
            enterHeroSelect();
        }

    }

    private static void drawShadowText(String text, int x, int y, int anchor, int color, int layer, int shadowColor) {
        // The shadow is drawn first, one pixel to the right, so the text is painted over it.
        Painter.drawText(text, x + 1, y, anchor, shadowColor, layer);
        Painter.drawText(text, x, y, anchor, color, layer);
    }

    public void handleTitleMenu() {
        switch (subState) {
            case 0:
                // Waits until the splash has been drawn more than 6 times before taking the start
                // key.
                if (counter > 6) {
                    if (GameCanvas.isKeyPressed(131136)) {
                        counter = 0;
                        subState = 1;
                        GameCanvas.teachStage = 0;
                        reset();
                    }
                }
                break;
            case 1:
                if (GameCanvas.isKeyPressed(65664)) {
                    // Wrapping and scrolling work as in the pause menu, but against menuCount from
                    // the script.
                    if (selectedIndex < menuCount - 1) {
                        ++selectedIndex;
                        if (selectedIndex > 2 && scrollOffset + visibleRows < menuCount) {
                            ++scrollOffset;
                        }
                    } else {
                        selectedIndex = 0;
                        scrollOffset = 0;
                    }
                } else if (GameCanvas.isKeyPressed(32800)) {
                    if (selectedIndex > 0) {
                        --selectedIndex;
                        if (scrollOffset > 0 && selectedIndex - scrollOffset < 2) {
                            --scrollOffset;
                        }
                    } else {
                        selectedIndex = (byte) (menuCount - 1);
                        scrollOffset = (byte) (menuCount - visibleRows);
                    }
                } else if (GameCanvas.isKeyPressed(393280)) {
                    // Row 0 goes to hero select. Any other row is forwarded to the main-menu
                    // script, which can read the row through getMenuSelect.
                    if (selectedIndex == 0) {
                        enterHeroSelect();
                    } else {
                        resetScroll();
                        sendMainMenuCommand("main");
                    }
                }
                break;
            case 3:
                if (GameCanvas.isKeyPressed(524288)) {
                    subState = 1;
                }
                break;
            case 4:
                if (GameCanvas.isKeyPressed(262144)) {
                    subState = 1;
                } else if (GameCanvas.isKeyPressed(524288)) {
                    // Quits the whole program from the exit confirmation.
                    BeginMidlet.quit();
                }
                break;
            case 5:
                if (GameCanvas.isKeyPressed(262144)) {
                    // The URL was supplied earlier by the setMore command.
                    BeginMidlet.openUrl(url, true);
                } else if (GameCanvas.isKeyPressed(524288)) {
                    subState = 1;
                }
                break;
            case 6:
                if (!GameCanvas.isKeyPressed(262144) && GameCanvas.isKeyPressed(524288)) {
                    BeginMidlet.quit();
                }
                break;
            case 7:
                if (GameCanvas.isKeyPressed(65664)) {
                    GameCanvas.setVolume(0);
                } else if (GameCanvas.isKeyPressed(32800)) {
                    GameCanvas.setVolume(50);
                } else if (GameCanvas.isKeyPressed(524288)) {
                    subState = 1;
                }
                break;
            case 8:
                if (noteActive) {
                    moveNoteCursor();
                    if (GameCanvas.isKeyPressed(393280)) {
                        if (noteIndex == 0) {
                            // Confirming option 0 makes the chosen hero the current player and
                            // spawns it. It then opens stage select in mode 30, which starts at
                            // level 0.
                            GameScene.currentPlayerId = (byte) heroIndex;
                            canvas.gameData.spawnPlayer(GameScene.currentPlayerId);
                            startStage(30);
                        }

                        setMenuOrder(null, 0);
                    } else if (GameCanvas.isKeyPressed(524288)) {
                        setMenuOrder(null, 0);
                    }
                } else if (GameCanvas.isKeyPressed(65664)) {
                    heroIndex = 1;
                } else if (GameCanvas.isKeyPressed(32800)) {
                    heroIndex = 0;
                } else if (GameCanvas.isKeyPressed(393280)) {
                    // Hero 1 cannot be confirmed while locked; the lock state is worked out in
                    // enterHeroSelect.
                    if (heroIndex == 1 && heroLocked) {
                        showToast("未开启");
                    } else {
                        setMenuOrder(new int[] { 7, 8 }, 0);
                    }
                } else if (GameCanvas.isKeyPressed(524288)) {
                    subState = 1;
                }
        }

    }

    private void enterHeroSelect() {
        // Drops the main-menu script; sendMainMenuCommand reloads it if it is needed again.
        mainMenuScript = null;
        state = 30;
        subState = 8;
        selectedIndex = 0;
        heroIndex = 0;
        itemX = new short[1][2];
        itemY = new short[1][2];

        for (int hero = 0; hero < itemX[0].length; ++hero) {
            // Two hero slots 90 pixels apart, shifted by offsetX.
            itemX[0][hero] = (short) (4 + offsetX + 90 * hero);
            itemY[0][hero] = 39;
        }

        buttonX = new short[] { 7 };
        buttonY = new short[] { 113 };
        buttonW = new short[] { (short) (GameCanvas.screenWidth - 14) };
        buttonH = new short[] { (short) (GameCanvas.screenHeight - 133) };
        this.menuItems = Painter.split(Painter.readResource("/gamedb/zhujue.db"), 6);
        // Three stars per level.
        totalStars = (short) (GameScene.levelCount * 3);

        for (int hero = 0; hero < 2; ++hero) {
            heroStars[hero] = (short) GameScene.sumLevelStars(hero);
        }

        // Hero 1 stays locked until hero 0 has at least unlockStars stars. While locked, its
        // description is replaced with the unlock requirement.
        if (heroStars[0] < unlockStars) {
            heroLocked = true;
            heroSprite = Painter.loadAnimation("/ui/wkq", "/ui/wkq");
            menuItems[1] = "聪明兔女郎，需男主角荣誉积满" + unlockStars + "星开启。你还在等什么，快快行动吧。";
        } else {
            heroLocked = false;
        }

        reset();
    }

    private void drawSubMenu(Graphics graphics) {
        drawScreenBackground();
        if (subState == 0) {
            // The option list is shown only on the base sub-screen. Sub-screens 1, 2 and 4 are
            // drawn by the overlay.
            drawNoteMenu(GameCanvas.screenWidth / 2, 81);
        }
        drawSubMenuOverlay(graphics);
    }

    private void drawSubMenuOverlay(Graphics graphics) {
        int top = 6;
        int centerX = GameCanvas.screenWidth / 2;
        // Sub-screen 1 shows the music option, 2 the help text and 4 the mission panel. Each has a
        // title button 6 pixels from the top.
        switch (subState) {
            case 1:
                drawMusicOption();
                break;
            case 2:
                drawButton(0, centerX - panelSize[0] / 2, top, panelSize[0], GameCanvas.lineHeight + 6);
                Painter.drawText(menuLabels[4], centerX, top + 3, 17, 0, 2000);
                drawPanel(buttonX[0], buttonY[0], buttonW[0], buttonH[0]);
                TextPainter.drawWrappedText(helpContent, buttonX[0] + 10, buttonY[0] + 10, buttonW[0] - 20,
                        buttonH[0] - 20, 0, 16777215);
                break;
            case 4:
                drawButton(0, centerX - panelSize[0] / 2, top, panelSize[0], GameCanvas.lineHeight + 6);
                Painter.drawText(menuLabels[6], centerX, top + 3, 17, 0, 2000);
                drawStoryScreen(graphics, true);
                break;
            default:
                break;
        }
    }

    public static void drawMusicOption() {
        int centerX = GameCanvas.screenWidth / 2;
        int top = 10;
        drawButton(0, centerX - panelSize[0] / 2, top, panelSize[0], panelSize[1]);
        Painter.drawText(menuLabels[5], centerX, top + 5, 17, 0, 2000);
        // The two arrows on either side of the music label bob in opposite directions every two
        // frames.
        Painter.drawImageTransformed(62, centerX - 35 + (frameCounter % 4 > 1 ? -1 : 1), GameCanvas.screenHeight / 2 + 3,
                24, 6, 2000);
        Painter.drawImageTransformed(62, centerX + 35 + (frameCounter % 4 > 1 ? 1 : -1), GameCanvas.screenHeight / 2 + 3,
                20, 5, 2000);
        drawShadowText("音乐：" + (GameCanvas.volume == 0 ? "关" : "开"),
                centerX, GameCanvas.screenHeight / 2, 17, 16777215, 2000, 0);
    }

    public static void drawPanel(int x, int y, int width, int height) {
        TextPainter.drawRoundRect(x, y, width, height, 79420, 79420);
    }

    private static void drawFrame(int x, int y, int width, int height) {
        // Fill first, then outline, so the border stays visible.
        Painter.drawRect((byte) 1, x, y, width, height, true, 0, 3659497, 2000);
        Painter.drawRect((byte) 1, x, y, width, height, false, 0, 1871513, 2000);
    }

    public static void drawButton(int style, int x, int y, int width, int height) {
        TextPainter.drawRoundRect(x, y, width, height, colorPalettes[style][0], colorPalettes[style][3]);
        // The outlines are inset by 1 and 2 pixels, inside the rounded rectangle.
        Painter.drawRect((byte) 1, x + 1, y + 1, width - 3, height - 3, false, 0, colorPalettes[style][1], 2000);
        Painter.drawRect((byte) 1, x + 2, y + 2, width - 5, height - 5, false, 0, colorPalettes[style][2], 2000);
    }

    /**
     * Draws one button every 38 pixels for each entry in menuOrder, plus bobbing arrows above and
     * below. Nothing is drawn while the menu is inactive.
     */
    public static void drawNoteMenu(int x, int y) {
        if (noteActive) {
            // The list height is 38 pixels per option. For example, two options at y 100 put the
            // bottom arrow at 176.
            drawArrows(x, y - 7, x, y + 38 * menuOrder.length);
            for (int option = 0; option < menuOrder.length; option++) {
                if (noteIndex == option) {
                    drawButton(0, x - panelSize[0] / 2, y + 38 * option, panelSize[0], panelSize[1]);
                    setTargetPos(x + cursorOffsetX, y + 38 * option + cursorOffsetY);
                } else {
                    drawButton(1, x - panelSize[0] / 2, y + 38 * option, panelSize[0], panelSize[1]);
                }
                Painter.drawText(menuLabels[menuOrder[option]], x, y + 38 * option + 5, 17, 0, 2000);
            }
        }
    }

    private static void drawArrows(int topX, int topY, int bottomX, int bottomY) {
        // For frameCounter modulo 4 values of 0 and 1, the top arrow sits 1 lower and the bottom
        // one 1 higher. For 2 and 3 they move the other way, so the two arrows pulse together and
        // apart.
        Painter.drawImage(62, topX, topY + (frameCounter % 4 > 1 ? -1 : 1), 33);
        Painter.drawImageTransformed(62, bottomX, bottomY + (frameCounter % 4 > 1 ? 1 : -1), 17, 3, 2000);
    }

    public void drawBackground(boolean withCorners) {
        Painter.drawRect((byte) 1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, 0, 3197403, 2000);
        drawFrame(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (withCorners) {
            // Corner images and sprite cuts are drawn at layer 2001, over the frame.
            Painter.drawImageTransformed(69, 0, GameCanvas.screenHeight, 36, 2, 2001);
            Painter.drawImageTransformed(69, GameCanvas.screenWidth, GameCanvas.screenHeight, 40, 0, 2001);
            Painter.drawSpriteFrame(75, 0, GameCanvas.screenHeight - 2, 0, 2 * spriteSizes[1][1], spriteSizes[1][0],
                    spriteSizes[1][1], 36, 0, 2001);
            Painter.drawSpriteFrame(75, GameCanvas.screenWidth, GameCanvas.screenHeight - 2, 0, 3 * spriteSizes[1][1],
                    spriteSizes[1][0], spriteSizes[1][1], 40, 0, 2001);
        }
    }

    public void drawScreenBackground() {
        drawBackground(true);
    }

    public void enterNoteShop() {
        // Does nothing if the note screen is already up, which keeps the current list and detail
        // state.
        if (state != 6) {
            state = 6;
            resetScroll();
            // Without a fresh setNoteSelection, the option is reset to the list view. returnState
            // becomes 6 because state was already set above, so back from the detail view returns
            // to the list.
            if (!smsSent) {
                noteSelection = 0;
                noteState = -1;
                returnState = state;
            }

            smsSent = false;
            // Panel 0 sits under the option list and holds the highlighted option's text. Panel 1
            // nearly fills the screen and holds the detail page.
            buttonX = new short[] { 10, 12 };
            buttonY = new short[] { 100, 12 };
            buttonW = new short[] { (short) (GameCanvas.screenWidth - 20), (short) (GameCanvas.screenWidth - 24) };
            buttonH = new short[] { (short) (GameCanvas.screenHeight - 120), (short) (GameCanvas.screenHeight - 24) };
        }

    }

    private void drawNoteShop(Graphics graphics) {
        drawBackground(true);
        if (noteState == -1) {
            // The list view needs noteNames to have an entry at noteIndex, filled by setNoteOption
            // or setNoteImgOption.
            drawNoteMenu(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 80);
            TextPainter.drawPanelWithTint(buttonX[0], buttonY[0], buttonW[0], buttonH[0], new int[] { 1928566 }, 0);
            TextPainter.drawWrappedText(noteNames[noteIndex], buttonX[0] + 4, buttonY[0] + 4, buttonW[0] - 8,
                    buttonH[0] - 8, 20, 16777215);
        } else {
            drawPanel(buttonX[1], buttonY[1], buttonW[1], buttonH[1]);
            // The detail view needs noteSubtitles, filled by setNoteInfo.
            TextPainter.drawWrappedText(noteSubtitles[noteSelection], buttonX[1] + 4, buttonY[1] + 4, buttonW[1] - 8,
                    buttonH[1] - 8, 20, 16777215);
        }

    }

    public static void sendSmsCommand(String command) {
        // The message script is loaded lazily; later calls reuse it until release or
        // handleNoteReturn drops it.
        if (smsScript == null) {
            smsScript = Painter.loadScript("/gamess/sms.s");
        }

        smsScript.send(command);
    }

    public static void runScript(String command) {
        // Opens the menu and switches it to the note screen before sending the command.
        GameCanvas.openMenu();
        GameCanvas.menu.enterNoteShop();
        sendSmsCommand(command);
    }

    public static void sendMainMenuCommand(String command) {
        if (mainMenuScript == null) {
            mainMenuScript = Painter.loadScript("/gamess/mainmenu.s");
        }

        mainMenuScript.send(command);
    }

    public static void setMenuOrder(int[] order, int option) {
        // A null order only closes the list and keeps the previous menuOrder, so moveNoteCursor
        // still has an array to read. A new order resets the highlight to row 0.
        if (order != null) {
            noteOption = (short) option;
            noteIndex = 0;
            noteActive = true;
            menuOrder = order;
            noteGrid = new short[order.length][4];
        } else {
            noteActive = false;
        }

    }

    public static void showToast(String text) {
        // While visible, updateState only waits for key mask 393280 to close the toast, and paint
        // draws it on top of the screen.
        toastText = text;
        toastVisible = true;
    }

    public void handleMessage(ScriptMessage msg, String command) {
        // Commands are checked in two separate if chains, the second for title-menu commands, so
        // every command string goes through both.
        if (command.equals("setNoteOption")) {
            int count = msg.readInt();
            noteValues = new byte[count];
            noteNames = new String[count];

            // Reads count pairs of name and value. Names fill from the last index down while
            // values fill from the first index up. For count 3, the first pair goes to
            // noteNames[2] and noteValues[0].
            for (int index = count - 1; index >= 0; --index) {
                noteNames[index] = msg.readString();
                noteValues[count - index - 1] = (byte) msg.readInt();
            }
        } else if (command.equals("setNoteImgOption")) {
            int count = msg.readInt();
            noteValues = new byte[count];
            int[] order = new int[count];
            noteNames = new String[count];

            for (int index = count - 1; index >= 0; --index) {
                noteNames[index] = msg.readString();
                noteValues[index] = (byte) msg.readInt();
                // Unlike setNoteOption, name and value share one index. The values become
                // menuOrder, so they also select labels from menuLabels when drawn.
                order[index] = noteValues[index];
            }

            setMenuOrder(order, 0);
        } else if (command.equals("initNote")) {
            returnState = (byte) msg.readInt();
            noteIndex = (byte) msg.readInt();
            setNoteSelection(noteIndex, returnState);
            pendingScript = msg;
            // Pauses the calling script until handleNoteReturn either resumes it or ends it.
            msg.setActive(false);
        } else if (command.equals("getSelect")) {
            msg.returnInt(selectedNote);
        } else if (command.equals("getNoteState")) {
            msg.returnInt(noteState);
        } else if (command.equals("getNoteSelect")) {
            msg.returnInt(noteSelection);
        } else if (command.equals("setNoteInfo")) {
            String subtitles = msg.readString();
            String titles = msg.readString();
            // An empty title string clears the titles and sets subState 2; otherwise the titles
            // are split on the bar character.
            if (titles.equals("")) {
                noteTitles = null;
                subState = 2;
            } else {
                noteTitles = TextPainter.splitText(titles, '|');
                subState = 0;
            }

            noteSubtitles = TextPainter.splitText(subtitles, '|');
            int money = msg.readInt();
            // Splits the amount into digits. For example, 25 gives an array of length 3 holding 2
            // and 5, and 7 gives an array of length 1 holding 7.
            noteMoney = new byte[money / 10 + 1];
            if (noteMoney.length == 1) {
                noteMoney[0] = (byte) (money % 10);
            } else {
                noteMoney[0] = (byte) (money / 10);
                noteMoney[1] = (byte) (money % 10);
            }

            // Copying the chosen option into noteState switches the note screen to its detail
            // view.
            noteState = selectedNote;
        } else if (command.equals("setCue")) {
            // Once a result is known, any toast is hidden before the cue message shows.
            if (smsResult != -1) {
                toastVisible = false;
            }

            GameCanvas.showMessage(msg.readString(), 2000, 200);
        } else if (command.equals("sendSms")) {
            msg.setActive(false);
            // The calling script is paused and kept, so that process can report the outcome to it.
            smsScript = msg;
            sendSms();
        } else if (command.equals("return")) {
            handleNoteReturn();
        } else if (command.equals("setReturnState")) {
            returnState = (byte) msg.readInt();
        } else if (command.equals("getReturnState")) {
            msg.returnInt(returnState);
        } else if (command.equals("getNoteMoney")) {
            msg.returnInt(getNoteMoney());
        } else if (command.equals("returnSend")) {
            returnSent = true;
        }

        if (command.equals("setMore")) {
            boolean confirm = msg.readBoolean();
            url = msg.readString();
            if (confirm) {
                // With confirm set, the URL opens only after the prompt on sub-screen 5; without
                // it, the URL opens at once.
                subState = 5;
                TextPainter.clear();
            } else {
                BeginMidlet.openUrl(url, true);
            }
        } else if (command.equals("getMenuSelect")) {
            msg.returnInt(selectedIndex);
        } else if (command.equals("clearMainMenu")) {
            // Like openScreen, but keeps the current state and passes it as the screen number.
            paused = true;
            renderer.switchScreen(rendererId, state, 0);
        } else if (command.equals("setMainState")) {
            subState = (byte) msg.readInt();
        } else if (command.equals("getMainState")) {
            msg.returnInt(subState);
        } else if (command.equals("setMenuNum")) {
            menuCount = (byte) msg.readInt();
        } else if (command.equals("setText")) {
            subState = 3;
            TextPainter.clear();
            textContent = msg.readString();
        } else if (command.equals("toHelp")) {
            subState = 3;
            TextPainter.clear();
            textContent = helpContent;
        } else if (command.equals("setExitUrl")) {
            exitUrl = msg.readString();
        } else if (command.equals("initMenuWord")) {
            menuCount = (byte) msg.readInt();
            menuWords.removeAllElements();
            String[] words = new String[menuCount];

            // Reads the words from the last index down, then appends them in index order, so
            // menuWords follows the array order.
            for (int index = menuCount - 1; index >= 0; --index) {
                words[index] = msg.readString();
            }

            for (int index = 0; index < words.length; ++index) {
                menuWords.addElement(words[index]);
            }
        } else if (command.equals("setHelpText")) {
            helpContent = msg.readString();
        }

    }

    public static void setNoteSelection(int option, int returnTo) {
        // Records where to return and which option was chosen, and resets the detail selection.
        // Setting smsSent makes the next enterNoteShop keep these values.
        returnState = (byte) returnTo;
        selectedNote = (byte) option;
        noteSelection = 0;
        smsSent = true;
        sendSmsCommand("main");
    }

    public int getNoteMoney() {
        // Returns the digit at noteSelection, or the first digit when the selection is past the
        // end. For example, with digits {2, 5, 0}, selection 1 gives 5 and selection 4 gives 2.
        byte money = noteMoney[0];
        if (noteSelection < noteMoney.length) {
            money = noteMoney[noteSelection];
        }

        return money;
    }

    public void run() {
        // Marks a send as under way; smsResult stays -1 until one of the outcomes below sets it.
        smsPending = true;
        MessageConnection connection = null;

        try {
            String address;
            if (smsAddress.startsWith("sms://")) {
                address = smsAddress;
            } else {
                address = "sms://" + smsAddress;
            }

            connection = (MessageConnection) Connector.open(address);
            TextMessage message = (TextMessage) connection.newMessage("text");
            if (connection.newMessage("text") != null && connection instanceof MessageConnection) {
                message.setAddress(address);
                message.setPayloadText(smsBody);
                connection.send(message);
            } else {
                smsResult = 0;
                return;
            }
        } catch (IOException e) {
            smsResult = 0;
            return;
        } catch (Throwable e) {
            // Any other failure during open or send is also reported as a failed send.
            smsResult = 0;
            return;
        }

        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
                smsResult = 0;
                return;
            }

            // Reports success only after both the send and the close have finished without an
            // exception.
            smsResult = 1;
        } else {
            smsResult = 0;
        }

    }

    public static void saveRecords() {
        SaveStore store = new SaveStore();
        // The store is deleted and recreated, so each save replaces the whole record set.
        SaveStore.deleteStore("ddtnote1");
        store.openStore("ddtnote1", 6);

        try {
            int length = GameScene.saveLabels.length;

            // Writes one byte per save label and then the anger flag. loadRecords reads the same
            // fields in the same order, so the two must change together.
            for (int index = 0; index < length; ++index) {
                store.writeByte(GameScene.saveLabels[index]);
            }

            store.writeByte(GameScene.isAnger ? 1 : 0);
            store.close();
        } catch (Exception e) {
        }

    }

    public static void loadRecords() {
        SaveStore store = new SaveStore();
        // Reads only when the store opens; otherwise the labels and the anger flag keep their
        // current values.
        if (store.openStore("ddtnote1", 1)) {
            try {
                int length = GameScene.saveLabels.length;

                for (int index = 0; index < length; ++index) {
                    GameScene.saveLabels[index] = store.readByte();
                }

                GameScene.isAnger = store.readByte() != 0;
                store.close();
            } catch (Exception e) {
            }
        }

    }

    private void sendSms() {
        // Sets the waiting state before the form appears, so updateState ignores input until
        // setSmsResult or run records an outcome.
        smsResult = -1;
        smsPending = true;
        SmsForm form = new SmsForm(BeginMidlet.getInstance(), GameCanvas.getUserId(), "431", "046", "00", "000", 2,
                noteTitles[noteSelection], noteSubtitles[noteIndex], "010-55500000");
        // This screen becomes the form's handler, and the form is shown in place of the game
        // canvas.
        form.setHandler(this);
        Display.getDisplay(BeginMidlet.getInstance()).setCurrent(form);
    }

    public void setSmsResult(boolean status) {
        // Maps the form's outcome onto smsResult: 1 for success and 0 for failure. process passes
        // it on to the script.
        smsResult = (byte) (status ? 1 : 0);
    }
}
