/*
 * Runs one turn-based battle in which a player and enemies trade angle-and-power shots. It covers
 * loading a map's object file in timed steps, alternating player and enemy turns aimed at a shared
 * base, and drawing the field, HUD and minimap. Almost all state lives in static fields, so the
 * script handlers reached through handleScriptMessage, the static helpers and the single scene
 * instance all read and write the same values. Each update moves the camera, applies shake,
 * updates sprites, enemies, bouts and blocks and counts down a delayed turn switch; render draws
 * everything, runs the turn timer and finally rebuilds the sprites array when dirtyFlag is set.
 * Scripts are suspended with setActive(false) while the scene holds them, and resumed when the
 * camera arrives, loading ends or a turn condition is met.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps the battle's state in static fields, so the script handlers, the static helpers and the
 * instance share one camera, one set of object lists, scores and flags. Only the intro banner,
 * combo counter, hit spots, removed enemies, load phase and map stream belong to the instance.
 */
public class GameScene
extends BaseCanvas
implements Renderable {
    /**
     * Caps how many pixels updateCamera moves per axis in one frame. resetScene sets it to 32, and
     * the setCameraSpeed command replaces it, truncated to a byte.
     */
    public static byte cameraSpeed = 100;
    /**
     * Selects what updateCamera aims at: 1 follows targetX/targetY and 2 follows cameraTarget. For
     * any other value the goal stays at -1, and the clamping then lifts it to at least cameraMinX
     * and cameraMinY.
     */
    private static byte cameraMode;
    private static short targetX;
    private static short targetY;
    /**
     * Unit that camera mode 2 tracks. While it is null, updateCamera returns without moving;
     * onExit clears it.
     */
    private static Unit cameraTarget;
    /**
     * Script suspended by setPendingCallback until the camera reaches its goal. updateCamera then
     * reactivates and clears it, and updateEnemies waits for it to be null before leaving battle
     * stage 6.
     */
    public static ScriptMessage pendingCallback;
    /**
     * Flat list that runSpriteActions updates and drawSprites draws. updateSprites rebuilds it
     * from the vectors whenever flushDirty finds dirtyFlag set.
     */
    public static Unit[] sprites;
    public static Character player;
    /**
     * Projectiles used as terrain. Collision tests, snapToSolid, the minimap and updateBlocks all
     * read this list; removeBlock takes entries out of it.
     */
    private static Vector blocks = new Vector();
    /**
     * Enemy characters. Dead ones leave through flushDirty, and clearEnemy and clearSprites also
     * remove entries. They are part of sprites only while enemyVisible is true.
     */
    public static Vector enemies = new Vector();
    private static Vector bouts = new Vector();
    /**
     * Units updated and drawn on their own every frame and never copied into sprites, which is why
     * addNpc does not set dirtyFlag.
     */
    private static Vector npcs = new Vector();
    /**
     * Background and decoration units of kind 6 placed by addObject; in sprites they follow the
     * blocks and enemies.
     */
    private static Vector extraUnits = new Vector();
    /**
     * Shortcuts lying in the field. pushShortcut takes one out when it moves into a button slot.
     */
    public static Vector effectSprites = new Vector();
    /**
     * handleMain reads player input only while this is 1. setTeachKey, setControl and setMapState
     * set it, and handleLoadStage and onExit reset it to 0.
     */
    public static byte scriptState;
    /**
     * Script suspended by toYESNO, or by a setBlackScreen whose scaled end differs from its start,
     * held here while it waits.
     */
    public static ScriptMessage pendingDialog;
    public static ScriptMessage pendingReturn;
    /**
     * Must be true for handleMain to pass input to handleKeys and for updateTurnTimer to count
     * down.
     */
    public static boolean isControlled;
    /**
     * Lets the fire key charge power. playerBoutStart clears it, and the intro banner sets it
     * again once it has left the screen. An overcharge that drains power back to 0 also clears it,
     * which ends charging.
     */
    public static boolean canAttack = true;
    /**
     * Tutorial mode. In it, onHit removes all of an enemy's hp at once and enemyApproach picks
     * short walks. addMoreEnemy packs enemies into 80 pixels, and endBout grants 3 stars.
     */
    public static boolean isTeach;
    /**
     * Script suspended by pauseTeach. startBout resumes it when the step equals pausedState, and
     * endBout resumes it when pausedState is 4.
     */
    public static ScriptMessage pausedTarget;
    public static byte pausedState;
    /**
     * Output of the collision queries. After a blocked isClearOfColliders it holds top - 1, bottom
     * + 1, left and right of the chosen box, and isOutOfField fills it with the camera bounds. The
     * constructor allocates it.
     */
    private static short[] hitBox = null;
    /**
     * Camera limits in pixels; setCamera multiplies tile counts by 16. updateCamera and focusOn
     * keep the view inside them, isOutOfField treats them as the playing field, and spawned
     * enemies are kept at or left of cameraMaxX.
     */
    static short cameraMinX;
    static short cameraMinY;
    static short cameraMaxX;
    static short cameraMaxY;
    /**
     * Set only through setMoveBounds: from the setCanMove command in pixels, or zeroed by
     * resetScene.
     */
    static short moveLeft;
    static short moveTop;
    static short moveRight;
    static short moveBottom;
    /**
     * Current level. endBout writes stars into this column of levelStars and unlocks levelStage +
     * 1, so it must stay below levelCount.
     */
    public static byte levelStage;
    /**
     * One entry per player id holding the highest unlocked level. setSaveSlots always writes the
     * same value to each, and saveProgress stores them first.
     */
    public static byte[] saveSlots = new byte[2];
    /**
     * Read once when levelStars is created during class initialisation; changing it afterwards
     * does not resize that table.
     */
    public static byte levelCount = 20;
    /**
     * Row index into saveSlots and levelStars, and the attack mode passed to startAttack for the
     * player. It also selects 20 or 35 combo units in endBout's maximum score.
     */
    public static byte currentPlayerId;
    /**
     * handleKeys keeps the player's angle inside angleMin..angleMax, changing it by one per frame
     * while a key is held.
     */
    public static short angleMax = 80;
    public static short angleMin = 20;
    /**
     * Highest power the fire key can charge to, and the divisor that scales power to the width of
     * the power bar.
     */
    public static short vigorMax = 70;
    public static boolean isDrawAnger = true;
    /**
     * Full mark of the anger meter. addAnger clamps angerValue to it, and the anger key acts only
     * once angerValue has reached it.
     */
    public static short angerMaxValue = 100;
    public static short angerValue = 0;
    /**
     * When true, startGame starts the meter full and the anger key works even after angerNum has
     * run out.
     */
    public static boolean isAnger;
    /**
     * Remaining anger uses. startGame sets it to 1, and each use in handleKeys takes one away.
     */
    public static byte angerNum;
    /**
     * Block of type 5 created by addObject. Enemy shots aim at it, land on it and damage hp
     * through it, and its state 1 plays the hurt animation in updateBlocks.
     */
    public static Projectile playerBase;
    /**
     * Pending turn switch, counted down once per update through actionTimer. At 0, a value of 1
     * starts the player's turn and 2 the enemies' turn, and update then resets the value to 0.
     */
    public static byte pendingAction = 0;
    public static byte actionTimer = 0;
    /**
     * Phase of the battle: 1 player turn, 2 enemy turn, 3 waiting for a turn switch, 4 won, 5
     * stage over, 6 waiting after an addEnemyEnd script resumed, 7 lost.
     */
    public static byte battleStage = 0;
    /**
     * Player turns played. playerBoutStart raises it as its last step, so the first turn after
     * startGame is shown as 1. isLoseCondition compares it with boutLimit.
     */
    public static byte boutCount = 10;
    public static short vigor = 20;
    /**
     * Threshold for the addEnemyEnd command. When an enemy turn ends with fewer enemies than this,
     * the suspended script is resumed.
     */
    public static short enemyEndCount = 20;
    public static short killCount = 20;
    /**
     * Shared health of the player side, kept by addHp between 0 and hpMax. The HUD, the base's
     * damaged look and isLoseCondition all read it.
     */
    public static short hp = 20;
    public static short hpMax = 100;
    /**
     * Stars per [player id][level], from 0 to 3. endBout only ever raises them and copies the new
     * value into each player row.
     */
    public static byte[][] levelStars = new byte[2][GameScene.levelCount];
    /**
     * Turn countdown shown at the top of the screen. updateTurnTimer takes one off every 12 frames
     * and starts the enemy turn at 0.
     */
    public static short turnTimer = 0;
    /**
     * Set once the charge reaches vigorMax; from then on each held frame lowers power instead of
     * raising it.
     */
    public static boolean playerPowerFull;
    /**
     * Set on the first frame the fire key is held in a turn. From then on shortcuts, anger and
     * target panning are locked and the turn timer stops. Releasing every handled key fires the
     * shot.
     */
    public static boolean playerTurnDone;
    public static String[] labelNames;
    /**
     * Script suspended by addEnemyEnd. updateEnemies resumes it when an enemy turn ends with fewer
     * enemies than enemyEndCount. While it is set, isWinCondition only reports a kill win through
     * the bout limit.
     */
    static ScriptMessage enemyEndTarget;
    public static boolean isDrop = true;
    public static byte sceneTimer;
    /**
     * Running totals of the level table, built in startGame.
     */
    public static short[] levelOffsets;
    public static short effectCount;
    /**
     * Points given per hit of the best combo; endBout multiplies it by maxCombo to get comboScore.
     */
    public static short comboBonus = 50;
    public static short killScore;
    public static short comboScore;
    public static short hpScore;
    public static short totalScore;
    /**
     * Intro banner of a player turn, animated by isIntroShowing: whether it runs, its phase, its
     * horizontal speed and its position.
     */
    boolean isIntroRunning;
    byte introPhase;
    short introVelocity;
    short introX;
    short introY;
    public static boolean canKeyKill = false;
    public static boolean canKeyNum1 = true;
    public static boolean tempCanKill;
    /**
     * Key values the tutorial expects. While this is non-null, handleKeys ignores input unless one
     * of them is held or GameCanvas.canSkipTeach allows it.
     */
    static Vector shortcutTeachList;
    /**
     * Parallel to shortcutTeachList; an entry becomes true once its key has been held.
     */
    boolean[] teachKeyDone;
    public static Vector messages = new Vector();
    /**
     * The player's bout in flight. While it is set, player input is ignored and blocks and enemies
     * test its shots for hits. updateBouts clears it once the bout turns inactive.
     */
    public static Bout activeEffect;
    public static Unit focusSprite;
    public static boolean canKeyNum2 = true;
    /**
     * When false, updateEnemies does nothing and flushDirty rebuilds sprites without the enemies.
     */
    public static boolean enemyVisible = true;
    public static boolean canKeyNum3 = true;
    /**
     * Set by each change to the lists that feed sprites. flushDirty, at the end of render,
     * rebuilds sprites and clears it.
     */
    public static boolean dirtyFlag;
    public static short[] enemyTypes;
    /**
     * Spawn sites from initEnemySite, as parallel x and y arrays indexed by the site number that
     * addRandomEnemy and addMoreEnemy read.
     */
    public static short[] enemySites;
    public static short[] enemySiteY;
    public static String missionTitle = "\u627e\u56de\u5931\u843d\u7684\u8bb0\u5fc6";
    public static String missionText = "\u627e\u56de\u5931\u843d\u7684\u8bb0\u5fc6\u770b\u89c1\u523b\u5f55\u673a\u627e\u56de\u5931\u843d\u7684\u8bb0\u5fc6\u4f7f\u5f97\u6492\u5a07\u7684";
    /**
     * Animation resource ids in use, stored as decimal strings without duplicates.
     */
    static Vector resourceIds = new Vector();
    /**
     * Frames since the last reset. update adds one, while spawnShake, playFlash and
     * playerBoutStart set it to 0. Shake parity, the turn-timer tick, the blinking and the anger
     * flash all read it.
     */
    public static int frameCount = 0;
    /**
     * Shake pattern used by updateShake: 0 none, 1 vertical, 2 horizontal, 3 a four-step square, 4
     * a one-pixel diagonal jitter. The other two fields hold its size in pixels and the frames
     * left; a negative duration never runs out.
     */
    private static byte shakeMode = 0;
    public static byte shakeAmount;
    public static int shakeDuration = 0;
    /**
     * When false, updateEnemies skips every enemy; handleLoadStage sets it back to true.
     */
    public static boolean isEnemyRun = true;
    /**
     * When false, enemies take no action in their turn, though they still fall and can be hit.
     */
    public static boolean enemyCanAct = true;
    /**
     * Win by kills. A winEnemyId of -1 disables the win, 0 counts every kill, and any other id
     * counts kills of enemies with that id. killsRemaining is how many such kills are still
     * needed. boutLimit, when positive, makes isLoseCondition true once boutCount exceeds it.
     */
    public static short winEnemyId = -1;
    public static short killsRemaining = -1;
    public static short boutLimit = -1;
    /**
     * Enemies whose death was scored and that do not respawn. flushDirty takes them out of enemies
     * after the frame has been drawn.
     */
    private Vector removedEnemies = new Vector();
    /**
     * Set by setRevival. When the battle is lost, update then refills hp and kills every enemy
     * instead of ending the stage.
     */
    public boolean revivalPending;
    /**
     * Units whose life is counted in player turns. playerBoutStart lowers life and drops those
     * that reach 0, updateBouts updates them and drawBouts draws them. clearSprites sets the
     * vector to null.
     */
    static Vector floatingTexts = null;
    /**
     * Positions {x, y} from which enemies have fired during this enemy turn. enemyBoutStart clears
     * it, and enemyAttack reads it.
     */
    Vector hitSpots = new Vector();
    /**
     * Loading mode read by drawLoading: 1 runs handleLoadStage for the current loadTimer and then
     * advances it, 2 only advances it.
     */
    public byte loadPhase;
    public static boolean sceneFinishing;
    /**
     * Enemy the camera moves to at the start of the enemy turn, chosen by enemyBoutStart.
     */
    static Character nextTarget;
    int backgroundColor;
    public static boolean isTutorialDone = false;
    /**
     * Minimap cells indexed [column][row]: 0 empty, 1 ground row, 2 breakable block, 3 base
     * column, 4 player, 5 enemy. Cells 2 and 5 are cleared once drawn, and updateBlocks and
     * updateEnemies write them again in each update.
     */
    public static byte[][] mapGrid;
    /**
     * Enemy hits in the current player turn; startBout keeps the largest value in maxCombo.
     */
    short comboCount;
    static short maxCombo;
    byte popupTimer = 50;
    /**
     * Screen positions of the four shortcut buttons, in the same order as buttonLabels and
     * shortcuts. They are computed once from the screen size at class initialisation.
     */
    public static short[][] buttonPositions = {{40, (short) (GameCanvas.screenHeight - 36)}, {63, (short) (GameCanvas.screenHeight - 36)},
            {(short) (GameCanvas.screenWidth - 86), (short) (GameCanvas.screenHeight - 36)}, {(short) (GameCanvas.screenWidth - 63), (short) (GameCanvas.screenHeight - 36)}};
    static String[] buttonLabels = {"1", "3", "7", "9"};
    /**
     * Four button slots, filled in order by pushShortcut and emptied by useShortcut. startGame
     * replaces the array with an empty one.
     */
    static Shortcut[] shortcuts = new Shortcut[4];
    /**
     * Shortcuts in effect, oldest first, at most 8. playerBoutStart counts down each one's turns,
     * and its effect is undone when they reach 0.
     */
    static Vector shortcutHistory = new Vector();
    /**
     * Black-screen settings written by setBlackScreen and closeBlackScreen; blackScreenTo is
     * stored already scaled to the screen height.
     */
    public static boolean blackScreenOn;
    public static boolean blackScreenActive;
    public static short blackScreenTimer;
    public static short blackScreenFrom = 3;
    public static short blackScreenTo = 50;
    public static boolean drawPlayerState = true;
    public static boolean flashActive;
    public static int flashColor;
    public static int flashTime = 0;
    public static SaveStore musicPlayer = null;
    public static String objectFile;
    public static String mapTitle = "\u5730\u56fe";
    /**
     * Map-name banner animated by drawHudTop: its width, its growing height, the frames shown
     * since it opened, and whether it is visible.
     */
    public static short nameBannerW;
    public static short nameBannerH;
    public static byte nameBannerTimer;
    public static boolean showsMapName;
    /**
     * Label bytes that scripts read and write through getLabel and setLabel; saveProgress stores
     * all 100 after the stars.
     */
    public static byte[] labels = new byte[100];
    public static byte[] saveLabels = new byte[30];
    public static String mapDir;
    /**
     * Map size in pixels, set at loading step 5 to 16 times mapCols and mapRows.
     */
    public static short mapWidth;
    public static short mapHeight;
    /**
     * Map size in tiles. loadMapSlot(1) starts them at 38 by 20, and a background object with an
     * extra value above 15 replaces the column count.
     */
    protected static int mapCols;
    protected static int mapRows;
    /**
     * Top-left corner of the view in map pixels, and the view size. setCameraPosition keeps the
     * corner inside the map, while updateShake adds offsets to it directly.
     */
    public static int cameraX;
    public static int cameraY;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * True from a successful openMapFile until loading step 5; loadMapSlot returns false without
     * reading while it is false.
     */
    boolean mapLoaded;
    InputStream mapStream = null;
    public static boolean geoLoaded;
    public static Sprite unusedRef;
    public static byte[] unusedBytesD;
    public static short[] unusedShortsD;
    public static short[] unusedShortsE;
    public static byte[] unusedBytesE;
    public static byte[] unusedBytesF;
    public static byte[] unusedBytesG;
    public static byte unusedCount = 50;
    private static boolean unusedFlagH;
    public static short[][] unusedGrid;
    public static byte[] unusedBytesC;
    public static short[] unusedShortsC;
    public static byte unusedByteA = 10;
    public static byte unusedByteB = 1;
    public static Random random = new Random();
    static boolean unusedFlagF;
    static byte[] unusedBytes;
    static Sprite[] unusedList;
    static boolean unusedFlagG;
    static short[] unusedShortsA;
    static short[] unusedShortsB;

    public GameScene(int width, int height) {
        super(width, height);
        hitBox = new short[4];
    }

    /**
     * With wait true, the script is held until updateCamera finds the camera has reached the unit.
     * With wait false, the camera still glides there but the script continues at once.
     */
    public void setCameraFocus(Unit unit, ScriptMessage scriptMessage, boolean wait) {
        GameScene.cameraTarget = unit;
        GameScene.setCameraMode(2);
        this.setPendingCallback(scriptMessage, wait);
    }

    /**
     * With wait true the message is suspended and stored; with wait false any message still stored
     * is dropped without being resumed.
     */
    private void setPendingCallback(ScriptMessage scriptMessage, boolean wait) {
        if (wait) {
            GameScene.pendingCallback = scriptMessage;
            GameScene.pendingCallback.setActive(false);
        } else {
            GameScene.pendingCallback = null;
        }
    }

    public static void setScriptState(int state) {
        scriptState = (byte) state;
    }

    public static void setCameraMode(int mode) {
        cameraMode = (byte) mode;
    }

    /**
     * Kind 6 marks the unit as scenery; dirtyFlag makes the next flushDirty add it to sprites.
     */
    public static void addExtra(Unit unit) {
        unit.kind = 6;
        extraUnits.addElement(unit);
        dirtyFlag = true;
    }

    /**
     * Searches from the end, so when two units share an id the one added last is returned; null
     * means no match.
     */
    public static Unit findUnit(int id, Vector vector) {
        int index = vector.size() - 1;
        while (index >= 0) {
            Unit unit = (Unit) vector.elementAt(index);
            if (unit.id == id) {
                return unit;
            }
            --index;
        }
        return null;
    }

    public static void addBlock(Projectile block) {
        GameScene.addResourceId(block.anim.resId);
        blocks.addElement(block);
        dirtyFlag = true;
    }

    public static void addEnemy(Character enemy) {
        GameScene.addResourceId(enemy.anim.resId);
        enemies.addElement(enemy);
        dirtyFlag = true;
    }

    public static void addNpc(Unit npc) {
        GameScene.addResourceId(npc.anim.resId);
        npcs.addElement(npc);
    }

    public static void setPlayer(Character hero) {
        GameScene.player = hero;
    }

    /**
     * Rebuilds the flat draw/update array in a fixed order: player at index 0, then blocks,
     * enemies (only when withEnemies), extraUnits, effectSprites. For example, 1 player + 3
     * blocks + 2 enemies + 4 extras gives a length of 10, with the enemies at indices 4 and 5.
     */
    public static void updateSprites(boolean withEnemies) {
        // Slot 0 is reserved even without a player, so sprites[0] stays null in that case; the
        // loops over sprites check for null entries.
        int playerSlots = 1;
        int blockCount = blocks.size();
        int enemyCount = enemies.size();
        if (!withEnemies) {
            enemyCount = 0;
        }
        int extraCount = extraUnits.size();
        int effectCount = effectSprites.size();
        sprites = new Unit[playerSlots + blockCount + enemyCount + extraCount + effectCount];
        if (player != null) {
            GameScene.sprites[0] = player;
        }
        for (int i = 0; i < blockCount; i++) {
            GameScene.sprites[i + playerSlots] = (Unit) blocks.elementAt(i);
        }
        for (int i = 0; i < enemyCount; i++) {
            GameScene.sprites[i + playerSlots + blockCount] = (Unit) enemies.elementAt(i);
        }
        for (int i = 0; i < extraCount; i++) {
            GameScene.sprites[i + playerSlots + blockCount + enemyCount] = (Unit) extraUnits.elementAt(i);
        }
        for (int i = 0; i < effectCount; i++) {
            GameScene.sprites[i + playerSlots + blockCount + enemyCount + extraCount] = (Unit) effectSprites.elementAt(i);
        }
    }

    /**
     * Units are anchored at their bottom centre: a unit at (100, 200) with a 40 by 30 animation
     * covers x 80..120 and y 170..200. A unit without an animation counts as off screen and is not
     * drawn.
     */
    public static boolean isOffScreen(Unit unit) {
        if (unit != null && unit.anim != null) {
            short unitX = unit.x;
            short unitY = unit.y;
            int width = unit.anim.getWidth();
            int height = unit.anim.getHeight();
            return GameScene.isRectOffScreen(unitX - (width >> 1), unitY - height, width, height);
        }
        return true;
    }

    public static boolean isRectOffScreen(int x, int y, int width, int height) {
        int viewW = GameScene.getViewWidth();
        int viewH = GameScene.getViewHeight();
        return !TextPainter.intersects(x, y, width, height, GameScene.getCameraX(), GameScene.getCameraY(), viewW, viewH);
    }

    public static void setMoveBounds(int left, int top, int right, int bottom) {
        moveLeft = (short) left;
        moveTop = (short) top;
        moveRight = (short) right;
        moveBottom = (short) bottom;
    }

    /**
     * Glides the camera toward its goal. The goal centres the target and is clamped so the screen
     * stays inside the camera bounds. Each frame covers half the remaining distance, capped at
     * cameraSpeed, and lands exactly once a step would be 2 pixels or less. Going from X 0 toward
     * 100 at speed 32, the camera reaches 32, 64, 82, 91, 95 and then 100.
     */
    public void updateCamera() {
        int goalX = -1;
        int goalY = -1;
        // A missing target leaves the camera still, and any waiting script stays suspended.
        if (cameraMode == 2) {
            if (cameraTarget == null) {
                return;
            }
            goalX = cameraTarget.x - GameScene.getViewWidth() / 2;
            goalY = cameraTarget.y - GameScene.getViewHeight() / 2;
        } else if (cameraMode == 1) {
            goalX = targetX - GameScene.getViewWidth() / 2;
            goalY = targetY - GameScene.getViewHeight() / 2;
        }
        // The upper clamp runs before the lower one, so when the bounds are narrower than the
        // screen, cameraMinX and cameraMinY win.
        int clampedX = Math.min(goalX, cameraMaxX - GameCanvas.screenWidth);
        int clampedY = Math.min(goalY, cameraMaxY - GameCanvas.screenHeight);
        clampedX = Math.max(clampedX, cameraMinX);
        clampedY = Math.max(clampedY, cameraMinY);
        int stepX = Math.min(cameraSpeed, Math.abs(clampedX - GameScene.getCameraX()) / 2);
        int stepY = Math.min(cameraSpeed, Math.abs(clampedY - GameScene.getCameraY()) / 2);
        int dx = 0;
        int dy = 0;
        if (GameScene.getCameraY() < clampedY) {
            dy = stepY <= 2 ? clampedY - GameScene.getCameraY() : stepY;
        } else if (GameScene.getCameraY() > clampedY) {
            dy = stepY <= 2 ? clampedY - GameScene.getCameraY() : -stepY;
        }
        if (GameScene.getCameraX() < clampedX) {
            dx = stepX <= 2 ? clampedX - GameScene.getCameraX() : stepX;
        } else if (GameScene.getCameraX() > clampedX) {
            dx = stepX <= 2 ? clampedX - GameScene.getCameraX() : -stepX;
        }
        // setCameraPosition, reached through moveCamera, clamps the result again to the map.
        this.moveCamera(dx, dy);
        // Only an exact arrival on both axes releases the waiting script.
        if (GameScene.getCameraX() == clampedX && GameScene.getCameraY() == clampedY && pendingCallback != null) {
            pendingCallback.setActive(true);
            pendingCallback = null;
        }
    }

    /**
     * Returns true when no block overlaps the rectangle. When it returns false, hitBox holds the
     * nearest top edge (side 1).
     */
    public static boolean isClearOfBlocks(int x, int y, int width, int height) {
        return GameScene.isClearOfColliders(1, x, y, width, height, blocks);
    }

    // Stores the nearest blocking edge in hitBox; returns true when nothing blocks the rectangle.
    public static boolean isClearOfColliders(int side, int x, int y, int width, int height, Vector vector) {
        // Walks the list from the end. A hit is kept when it is the first one or its chosen edge
        // is nearer: odd sides keep the smallest value, even sides the largest. nearest 0 also
        // means nothing found, so a hit whose edge is exactly 0 leaves the result true.
        int size = vector.size();
        short[] box = new short[4];
        short nearest = 0;
        int index = size - 1;
        while (index >= 0) {
            Unit unit = (Unit) vector.elementAt(index);
            // Only living units take part, and a passive unit only when its blockMode is not 0.
            if (unit.alive && (!unit.passive || unit.blockMode != 0)) {
                // Characters block with their body box unless they are dying, in state 5 or 6, or
                // invincible.
                if (unit.kind == 5) {
                    Character character = (Character) unit;
                    if (character.deathState == 0 && character.state != 5 && character.state != 6 && !character.invincible
                            && TextPainter.intersects(x, y, width, height, unit.x - unit.width / 2, unit.y - unit.height, unit.width, unit.height)) {
                        box[0] = (short) (unit.y - unit.height - 1);
                        box[1] = (short) (unit.y + 1);
                        box[2] = (short) (unit.x - unit.width / 2);
                        box[3] = (short) (unit.x + unit.width / 2);
                        // side ^ 1 picks the edge to compare. Side 1 reads box[0] (top - 1), side
                        // 0 box[1], side 3 box[2] and side 2 box[3].
                        short edge = box[side ^ 1];
                        if (nearest == 0 || (side % 2 == 1 ? nearest > edge : nearest < edge)) {
                            nearest = edge;
                            hitBox = box;
                        }
                    }
                } else if (unit.kind == 2) {
                    // Kind 2 units block with each hit box of their animation, read by index until
                    // getHitBox returns null; the offsets are relative to the unit's position.
                    short[] part;
                    for (int partIndex = 0; (part = unit.anim.getHitBox(partIndex)) != null; partIndex++) {
                        if (TextPainter.intersects(unit.x + part[0], unit.y + part[1], part[2], part[3], x, y, width, height)) {
                            box[0] = (short) (unit.y + part[1]);
                            box[1] = (short) (unit.y + part[1] + part[3]);
                            box[2] = (short) (unit.x + part[0]);
                            box[3] = (short) (unit.x + part[0] + part[2]);
                            short edge = box[side ^ 1];
                            if (nearest == 0 || (side % 2 == 1 ? nearest > edge : nearest < edge)) {
                                nearest = edge;
                                hitBox = box;
                                // A fresh array is needed after storing, so that later parts do
                                // not overwrite the box hitBox now refers to.
                                box = new short[4];
                            }
                        }
                    }
                }
            }
            --index;
        }
        return nearest == 0;
    }

    /**
     * Returns false while the point is within the horizontal camera range and above cameraMaxY.
     * Otherwise it stores the camera bounds in hitBox and returns true: the point has left the
     * field.
     */
    public static boolean isOutOfField(int x, int y) {
        // There is no check against cameraMinY, so a point above the top of the field still counts
        // as inside.
        if (x >= cameraMinX && x < cameraMaxX && y < cameraMaxY) {
            return false;
        }
        hitBox[0] = (short) (cameraMaxY - 1);
        hitBox[1] = cameraMinY;
        hitBox[2] = cameraMaxX;
        hitBox[3] = cameraMinX;
        return true;
    }

    public static boolean overlaps(Unit a, Unit b) {
        return TextPainter.intersects(a.x - a.width / 2, a.y - a.height, a.width, a.height, b.x - b.width / 2, b.y - b.height, b.width, b.height);
    }

    /**
     * Clamps hp into 0..hpMax. Only a result below zero marks the base with state 1: hp 5 plus -8
     * gives -3, stored as 0 with the base hurt, while hp 5 plus -5 gives 0 and leaves the base
     * unchanged.
     */
    public static void addHp(int amount) {
        hp += amount;
        if (hp < 0) {
            hp = 0;
            playerBase.state = 1;
        } else if (hp > hpMax) {
            hp = hpMax;
        }
    }

    public static void setSaveSlots(int level) {
        int index = 0;
        while (index < saveSlots.length) {
            saveSlots[index] = (byte) level;
            ++index;
        }
    }

    public static void setLevel(int level) {
        GameScene.levelStage = (byte) level;
        Painter.stopScripts();
        Painter.loadScript("/gamess/selectLevels.s").run("main");
    }

    /**
     * Resets scores and counters for a new battle and leaves it in stage 3 until a BoutStart
     * command chooses the first turn. player must already be set.
     */
    public static void startGame(int maxHp, int maxVigor) {
        GameScene.battleStage = 3;
        GameScene.boutCount = 0;
        GameScene.killCount = 0;
        GameScene.maxCombo = 0;
        GameScene.killScore = 0;
        GameScene.comboScore = 0;
        GameScene.hpScore = 0;
        GameScene.totalScore = 0;
        GameScene.angerValue = 0;
        player.lastPower = 0;
        player.power = 0;
        player.angle = 45;
        GameScene.vigor = (short) maxVigor;
        hpMax = (short) maxHp;
        GameScene.hp = GameScene.hpMax;
        GameScene.playerPowerFull = false;
        GameScene.playerTurnDone = false;
        GameScene.winEnemyId = -1;
        GameScene.killsRemaining = 0;
        GameScene.boutLimit = -1;
        GameScene.sceneTimer = 30;
        // Each part of the level table becomes a running sum: parts "3", "5", "2" give offsets 3,
        // 8 and 10.
        String[] parts = Painter.split(Shortcut.getLevelTable(), 6);
        levelOffsets = new short[parts.length];
        int index = 0;
        while (index < parts.length) {
            levelOffsets[index] = (short) (Integer.parseInt(parts[index]) + (index > 0 ? levelOffsets[index - 1] : 0));
            ++index;
        }
        shortcuts = new Shortcut[4];
        shortcutHistory.removeAllElements();
        player.reset();
        // Integer division groups levels by five. Stage 7 gives 50 and stage 19 gives 150, and the
        // cap of 200 applies from stage 20.
        Character.levelBonus = (short) Math.min(200, GameScene.levelStage / 5 * 50);
        angerNum = 1;
        if (isAnger) {
            GameScene.angerValue = angerMaxValue;
        }
    }

    public void setMission(String title, String text) {
        GameScene.missionTitle = title;
        GameScene.missionText = text;
        GameCanvas.openMenu();
        GameCanvas.menu.initStoryScreen();
    }

    /**
     * Starts a player turn in stage 1. Attacks stay locked until the intro banner passes, last
     * turn's power is kept for the ghost bar, the timer is set to 20, the combo restarts and the
     * camera jumps to the player. Status, shortcut and floating-text lifetimes each lose one turn
     * here.
     */
    public void playerBoutStart() {
        GameScene.battleStage = 1;
        GameScene.canAttack = false;
        GameScene.playerPowerFull = false;
        GameScene.playerTurnDone = false;
        GameScene.player.lastPower = GameScene.player.power;
        GameScene.player.power = 0;
        GameScene.player.state = 7;
        GameScene.player.attackCount = 0;
        turnTimer = 20;
        GameScene.frameCount = 0;
        this.comboCount = 0;
        GameScene.comboScore = 0;
        GameScene.effectCount = 0;
        // Status effects last whole player turns; clearStatus runs once the count is 0 or less.
        GameScene.player.statusTurns--;
        if (GameScene.player.statusTurns <= 0) {
            GameScene.player.clearStatus();
        }
        this.setCameraTarget(GameScene.player.x, GameScene.player.y, false, null);
        // Restarts the intro banner; canAttack becomes true again when the banner leaves the
        // screen.
        this.resetBoutState();
        this.updateShortcuts();
        if (floatingTexts != null) {
            int index = floatingTexts.size() - 1;
            while (index >= 0) {
                Unit text = (Unit) floatingTexts.elementAt(index);
                text.life--;
                if (text.life <= 0) {
                    floatingTexts.removeElementAt(index);
                }
                --index;
            }
        }
        ++boutCount;
    }

    /**
     * Walks backwards, so removing an expired shortcut does not skip the next one; each removal
     * also undoes its effect on the player.
     */
    private void updateShortcuts() {
        int index = shortcutHistory.size() - 1;
        while (index >= 0) {
            Shortcut shortcut = (Shortcut) shortcutHistory.elementAt(index);
            shortcut.turns--;
            if (shortcut.turns <= 0) {
                this.removeShortcut(shortcut);
                shortcutHistory.removeElementAt(index);
            }
            --index;
        }
    }

    /**
     * Starts the enemy turn. Every living enemy gets resetTurn, the spot list is cleared, and the
     * camera glides to the enemy chosen below without holding any script.
     */
    public void enemyBoutStart() {
        GameScene.battleStage = 2;
        this.hitSpots.removeAllElements();
        int size = enemies.size();
        short edgeX = 0;
        int index = 0;
        while (index < size) {
            Character enemy = (Character) enemies.elementAt(index);
            if (enemy.deathState == 0) {
                enemy.resetTurn();
                // The first living enemy is always taken, because edgeX is still 0. After that, an
                // enemy facing 0 replaces it when further left, and one facing 1 when further
                // right. With enemies facing 0 at x 300 and 200 and one facing 1 at 250, the one
                // at 250 is chosen.
                if (enemy.direction == 0 && edgeX > enemy.x || edgeX == 0) {
                    edgeX = enemy.x;
                    nextTarget = enemy;
                } else if (enemy.direction == 1 && edgeX < enemy.x) {
                    edgeX = enemy.x;
                    nextTarget = enemy;
                }
            }
            ++index;
        }
        GameScene.player.setReady(true);
        this.setCameraFocus(nextTarget, null, false);
    }

    /**
     * With screenWidth 240, the banner starts at x 240 and moves left 80 pixels in its first
     * frame.
     */
    public void resetBoutState() {
        this.introPhase = 0;
        this.isIntroRunning = true;
        this.introVelocity = (short) (-GameCanvas.screenWidth / 3);
        this.introX = GameCanvas.screenWidth;
        this.introY = (short) (GameCanvas.screenHeight / 2 - 50);
    }

    /**
     * Schedules the next turn: 1 for the player, 2 for the enemies. A repeat of the step already
     * pending is ignored. The turn starts after 10 or 5 updates, unless the battle is already won;
     * then endBout runs and nothing is scheduled.
     */
    public void startBout(int step) {
        if (pendingAction != step) {
            GameScene.battleStage = 3;
            GameScene.pendingAction = (byte) step;
            if (this.comboCount > GameScene.maxCombo) {
                GameScene.maxCombo = this.comboCount;
            }
            // A pauseTeach script waiting for this step resumes here.
            if (GameScene.pausedState == step && pausedTarget != null) {
                pausedTarget.setActive(true);
                pausedTarget = null;
            }
            // Dropping the player's bout stops blocks and enemies from testing its shots.
            activeEffect = null;
            if (GameScene.pendingAction == 1) {
                if (this.isWinCondition()) {
                    GameScene.endBout();
                    GameScene.pendingAction = 0;
                } else {
                    GameScene.actionTimer = 10;
                }
            } else if (GameScene.pendingAction == 2) {
                if (this.isWinCondition()) {
                    GameScene.endBout();
                    GameScene.pendingAction = 0;
                } else {
                    GameScene.actionTimer = 5;
                }
            }
        }
    }

    /**
     * Counts the attack, creates its Bout and fires it. The player (kind 3) fires by aim angle and
     * power, and an enemy (kind 5) fires at a point 20 pixels above the base. The camera glides to
     * the middle shot, and only the player's bout becomes activeEffect.
     */
    public void startAttack(Character character, int mode) {
        ++character.attackCount;
        Bout bout = new Bout(this, character);
        if (character.kind == 3) {
            bout.fire(mode, character.getWeapon(), character.getAimAngle(), character.power, true);
        } else if (character.kind == 5) {
            // An enemy standing more than 20 pixels above the base shifts its target sideways by
            // 20 times a value from TextPainter.random(-3, 3); lower enemies aim straight at the
            // base.
            if (character.y < GameScene.playerBase.y - 20) {
                bout.fireAt(mode, GameScene.playerBase.x + 20 * TextPainter.random(-3, 3), GameScene.playerBase.y - 20, true);
            } else {
                bout.fireAt(mode, GameScene.playerBase.x, GameScene.playerBase.y - 20, true);
            }
        }
        character.setState(2);
        character.setBout(bout);
        if (bout.shots != null) {
            // For shotCount 3, the camera follows shots[1].
            this.setCameraFocus(bout.shots[bout.shotCount / 2], null, false);
        }
        if (character.kind == 3) {
            activeEffect = bout;
        }
    }

    /**
     * Reads the player's keys once per frame. The tutorial filter runs first, and input then stops
     * unless it is stage 1 with no shot in flight. Shortcut and anger keys act only before
     * charging, and charging, panning, aiming and firing on release come last.
     */
    public void handleKeys() {
        if (hp <= 0) {
            return;
        }
        if (shortcutTeachList != null) {
            int size = shortcutTeachList.size();
            // Starts true when the tutorial may be skipped; otherwise one of the listed keys must
            // be held.
            boolean pressed = GameCanvas.canSkipTeach();
            int index = size - 1;
            while (index >= 0) {
                // Scans the teach keys from the end and stops at the first held one, marking it
                // done.
                if (!GameCanvas.isKeyHeld((Integer) shortcutTeachList.elementAt(index))) {
                    --index;
                    continue;
                }
                pressed = true;
                if (!this.teachKeyDone[index]) {
                    this.teachKeyDone[index] = true;
                }
                break;
            }
            if (!pressed) {
                return;
            }
        }
        // Outside the player's turn, while the player is in state 2, or while its bout flies, keys
        // do nothing.
        if (GameScene.battleStage != 1 || GameScene.player.state == 2 || activeEffect != null) {
            return;
        }
        if (!GameScene.playerTurnDone) {
            // The four shortcut keys use slots 0 to 3: the values setTeachKeys maps from "1", "3",
            // "7" and "9", matching buttonLabels. Each returns, so only one acts per frame.
            if (GameCanvas.isKeyPressed(4)) {
                this.useShortcut(0);
                return;
            }
            if (GameCanvas.isKeyPressed(16)) {
                this.useShortcut(1);
                return;
            }
            if (GameCanvas.isKeyPressed(256)) {
                this.useShortcut(2);
                return;
            }
            if (GameCanvas.isKeyPressed(1024)) {
                this.useShortcut(3);
                return;
            }
            // The anger key acts only on a full meter; without isAnger it also needs a remaining
            // use, otherwise the message is shown instead.
            if (GameCanvas.isKeyPressed(2)) {
                if (isDrawAnger && GameScene.angerValue >= angerMaxValue) {
                    if (!isAnger && angerNum <= 0) {
                        GameCanvas.showMessage("\u8bf7\u4e8e\u5546\u57ce\u4e2d\u5f00\u901a", 2000, 500);
                    } else {
                        --angerNum;
                        GameScene.angerValue = 0;
                        this.useAnger();
                    }
                }
                return;
            }
        }
        // Holding the value mapped from "5" charges power by one per frame up to vigorMax, then
        // lowers it. At 0, power is set to 10 and canAttack is cleared, which ends charging. With
        // vigorMax 70, 70 held frames reach full power.
        if (canAttack && GameCanvas.isKeyHeld(131136)) {
            if (!GameScene.playerTurnDone) {
                // The first charging frame locks the turn and recentres the camera on the player
                // at once.
                GameScene.playerTurnDone = true;
                this.setCameraTarget(player.x, player.y, false, null);
            }
            if (GameScene.playerPowerFull) {
                --GameScene.player.power;
                if (GameScene.player.power <= 0) {
                    GameScene.player.power = 10;
                    GameScene.canAttack = false;
                }
            } else if (GameScene.player.power < GameScene.vigorMax) {
                ++GameScene.player.power;
            } else {
                GameScene.playerPowerFull = true;
            }
        } else if (GameCanvas.isKeyHeld(32800)) {
            if (GameScene.player.x > GameScene.cameraX + GameCanvas.screenWidth / 2) {
                GameScene.player.direction = 0;
            }
            if (!GameScene.playerTurnDone) {
                GameScene.targetX = (short) Math.max(0, GameScene.targetX - 30);
            }
        } else if (GameCanvas.isKeyHeld(65664)) {
            if (GameScene.player.x < GameScene.cameraX + GameCanvas.screenWidth / 2) {
                GameScene.player.direction = 1;
            }
            if (!GameScene.playerTurnDone) {
                GameScene.targetX = (short) Math.min(cameraMaxX, GameScene.targetX + 30);
            }
        } else if (GameCanvas.isKeyHeld(8200)) {
            // The angle is clamped between angleMin and angleMax.
            if (GameScene.player.angle < angleMax) {
                ++GameScene.player.angle;
            }
        } else if (GameCanvas.isKeyHeld(16896)) {
            if (GameScene.player.angle > angleMin) {
                --GameScene.player.angle;
            }
        } else {
            GameCanvas.keyRepeat = 0;
            if (GameScene.playerTurnDone && activeEffect == null) {
                this.startAttack(GameScene.player, GameScene.currentPlayerId);
            }
        }
    }

    /**
     * Enters anger mode and applies shortcut types 0, 3, 4 and 5 through applyShortcut, each
     * lasting two turns.
     */
    private void useAnger() {
        player.enterAngerMode();
        int[] types = new int[]{0, 3, 4, 5};
        int index = 0;
        while (index < types.length) {
            Shortcut shortcut = Shortcut.create(types[index]);
            shortcut.turns = 2;
            this.applyShortcut(GameScene.player, shortcut);
            ++index;
        }
    }

    private void clearTeachKeys() {
        shortcutTeachList = null;
    }

    public static void addMessage(String string) {
        GameScene.messages.addElement(string);
    }

    // Drops a falling unit by up to dy pixels until it lands on terrain.
    public void applyGravity(Unit unit, int dx, int dy) {
        // Only falling units move. A 2 by 2 probe just above the feet moves down the remaining
        // distance in one step. If a block is there, the unit lands on hitBox[0], the edge
        // isClearOfBlocks found, and stops falling. With dy 10, as updateEnemies passes, each call
        // makes a single probe.
        if (unit.falling) {
            short unitX = unit.x;
            short unitY = unit.y;
            int probeW = 2;
            int probeH = 2;
            short halfW = (short) (probeW / 2);
            short probeY = (short) (unitY - probeH);
            if (dy != 0) {
                int moved = 0;
                while (moved < Math.abs(dy)) {
                    int step = Math.max(Math.abs(dy) - moved, 1);
                    if (!GameScene.isClearOfBlocks(unitX - halfW, probeY + step, probeW, probeH)) {
                        unitY = hitBox[0];
                        unit.falling = false;
                        break;
                    }
                    unitY += step;
                    moved += Math.abs(step);
                }
            }
            unit.setPosition(unitX, unitY);
        }
    }

    /**
     * Runs only once loading has set sceneType to 1, and only in script state 1. The two menu keys
     * return at once; otherwise the player's keys are handled when isControlled is set.
     */
    public void handleMain() {
        if (this.sceneType == 1) {
            switch (GameScene.scriptState) {
                case 1: {
                    if (GameCanvas.isKeyPressed(262144)) {
                        GameCanvas.openMenu();
                        GameCanvas.menu.initMenu();
                        return;
                    }
                    if (GameCanvas.isKeyPressed(524288)) {
                        GameScreen.runScript("init");
                        return;
                    }
                    if (isControlled) {
                        this.handleKeys();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Creates one map object from the object file. A resource is either one name under /map/, used
     * for both Painter.loadAnimation paths, or two comma-separated paths used as given. Types are
     * 0 background, 1 decoration, 3 and 4 rows of blocks, 5 the base and 6 a marker; others are
     * ignored. It always returns true.
     */
    public boolean addObject(int type, int param, int x, int y, String resource, int extra) {
        String[] parts = TextPainter.splitText(resource, ',');
        String[] paths;
        if (parts.length == 1) {
            paths = new String[]{"/map/" + parts[0], "/map/" + parts[0]};
        } else {
            paths = parts;
        }
        switch (type) {
            case 0: {
                // The background colour depends only on whether the resource is "bg1".
                if (resource.equals("bg1")) {
                    this.backgroundColor = 15376647;
                } else {
                    this.backgroundColor = 4963582;
                }
                if (!isTutorialDone) {
                    if (x < GameCanvas.screenWidth) {
                        // An extra above 15 sets the map's column count, replacing the 38 that
                        // loadMapSlot(1) set before reading objects.
                        if (extra > 15) {
                            GameScene.mapCols = extra;
                        }
                        // Three background copies, 240 pixels apart at y 320, all at depth 1.
                        for (int i = 0; i < 3; i++) {
                            Unit background = new Unit(this);
                            background.anim = Painter.loadAnimation(paths[0], paths[1]);
                            background.setPosition(120 + 240 * i, 320);
                            background.setDepth(1);
                            GameScene.addExtra(background);
                        }
                    }
                    break;
                }
                if (extra > 15) {
                    GameScene.mapCols = extra;
                }
                break;
            }
            case 1: {
                Unit decoration = new Unit(this);
                decoration.setPosition(x, y);
                decoration.anim = Painter.loadAnimation(paths[0], paths[1]);
                decoration.anim.setAnimation(param);
                // A random starting frame means decorations that share an animation do not play in
                // step.
                decoration.anim.setFrame((byte) TextPainter.random(decoration.anim.getFrameCount()));
                if (extra > 0) {
                    decoration.setDepth(extra);
                }
                GameScene.addExtra(decoration);
                break;
            }
            case 3:
            case 4: {
                // param is the number of blocks, laid side by side from x: blocks 32 wide with
                // param 3 sit at x, x + 32 and x + 64.
                for (int i = 0; i < param; i++) {
                    Projectile block = new Projectile(this, type);
                    block.anim = Painter.loadAnimation(paths[0], paths[1]);
                    block.setPosition(x + block.anim.getWidth() * i, y);
                    if (extra > 0) {
                        block.setDepth(extra);
                    }
                    GameScene.addBlock(block);
                }
                break;
            }
            case 5: {
                // The base gets a 55 by 55 box, depth 100 and a fixed position; both its facing
                // and its animation come from param.
                Projectile base = new Projectile(this, type);
                base.setPosition(x, y);
                base.direction = (byte) param;
                base.anim = Painter.loadAnimation(paths[0], paths[1]);
                base.anim.setAnimation(param);
                base.width = 55;
                base.height = 55;
                base.setDepth(100);
                base.fixed = true;
                GameScene.playerBase = base;
                GameScene.addBlock(base);
                break;
            }
            case 6: {
                this.spawnArrow(param, x, y);
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Offers the command name to each handler group in turn, exact names first. After those, a
     * name merely containing "Npc", "Player" or "Enemy" picks the group. Names nobody handles are
     * ignored.
     */
    public void handleScriptMessage(ScriptMessage scriptMessage, String string) {
        if (this.handleCameraMessage(scriptMessage, string)) {
            return;
        }
        if (this.handleTeachMessage(scriptMessage, string)) {
            return;
        }
        if (this.handleMissionMessage(scriptMessage, string)) {
            return;
        }
        if (this.handleLabelMessage(scriptMessage, string)) {
            return;
        }
        if (string.indexOf("Npc") != -1) {
            this.handleNpcMessage(scriptMessage, string);
            return;
        }
        if (string.indexOf("Player") != -1) {
            this.handlePlayerMessage(scriptMessage, string);
            return;
        }
        if (string.indexOf("Enemy") != -1) {
            this.handleEnemyMessage(scriptMessage, string);
            return;
        }
    }

    /**
     * Tutorial, control and battle-flow commands, each reading its arguments from the last one
     * back. So for startGame the first value read is maxVigor and the second maxHp, and for
     * winKillEnemy the kill count comes before the enemy id.
     */
    private boolean handleTeachMessage(ScriptMessage scriptMessage, String string) {
        if (string.equals("setTeachKey")) {
            String keys = scriptMessage.readString();
            GameScene.isControlled = true;
            GameScene.setScriptState(1);
            this.setCameraFocus(GameScene.player, null, false);
            this.setTeachKeys(keys);
        } else if (string.equals("clearTeachKey")) {
            this.clearTeachKeys();
        } else if (string.equals("isEnemyRun")) {
            isEnemyRun = scriptMessage.readBoolean();
        } else if (string.equals("canKeyNum1")) {
            canKeyNum1 = scriptMessage.readBoolean();
        } else if (string.equals("tempCanKill")) {
            tempCanKill = scriptMessage.readBoolean();
        } else if (string.equals("canKeyKill")) {
            canKeyKill = scriptMessage.readBoolean();
        } else if (string.equals("isTeach")) {
            isTeach = scriptMessage.readBoolean();
        } else if (string.equals("pauseTeach")) {
            GameScene.pausedState = (byte) scriptMessage.readInt();
            GameScene.pausedTarget = scriptMessage;
            scriptMessage.setActive(false);
        } else if (string.equals("getIsSave")) {
            scriptMessage.returnBoolean(GameScreen.saveEnabled);
        } else if (string.equals("setControl")) {
            // Giving control suspends nothing: the camera glides to the player, and the message,
            // passed with wait false, is not stored.
            if (!scriptMessage.readBoolean()) {
                GameScene.isControlled = false;
                GameScene.player.setReady(false);
            } else {
                GameScene.isControlled = true;
                GameScene.setScriptState(1);
                this.setCameraFocus(GameScene.player, scriptMessage, false);
            }
        } else if (string.equals("setMapState")) {
            GameScene.setScriptState(scriptMessage.readInt());
        } else if (string.equals("setCanAttack")) {
            canAttack = scriptMessage.readBoolean();
        } else if (string.equals("playSkill")) {
            this.startAttack(GameScene.player, currentPlayerId);
        } else if (string.equals("getPlayerID")) {
            scriptMessage.returnInt(currentPlayerId);
        } else if (string.equals("toYESNO")) {
            GameCanvas.showConfirm(scriptMessage.readString(), 0);
            GameScene.pendingDialog = scriptMessage;
            scriptMessage.setActive(false);
        } else if (string.equals("playerBoutStart")) {
            this.playerBoutStart();
        } else if (string.equals("enemyBoutStart")) {
            this.enemyBoutStart();
        } else if (string.equals("BoutStart")) {
            this.startBout(scriptMessage.readInt());
        } else if (string.equals("startGame")) {
            int maxVigor = scriptMessage.readInt();
            GameScene.startGame(scriptMessage.readInt(), maxVigor);
        } else if (string.equals("winKillEnemy")) {
            GameScene.killsRemaining = (short) scriptMessage.readInt();
            GameScene.winEnemyId = (short) scriptMessage.readInt();
            // A negative kill count becomes 0, which already meets the kill part of the win
            // condition.
            if (GameScene.killsRemaining < 0) {
                GameScene.killsRemaining = 0;
            }
        } else if (string.equals("winBout")) {
            GameScene.boutLimit = (short) scriptMessage.readInt();
        } else if (string.equals("Bout")) {
            GameScene.boutLimit = (short) scriptMessage.readInt();
        } else if (string.equals("getLevels")) {
            scriptMessage.returnInt(levelStage);
        } else if (string.equals("toLevels")) {
            GameScene.setLevel(scriptMessage.readInt());
        } else if (string.equals("objToSay")) {
            // accepted without any effect
        } else if (string.equals("setIsAnger")) {
            // A change to the anger unlock is saved at once.
            isAnger = scriptMessage.readBoolean();
            GameScreen.saveRecords();
        } else if (string.equals("getIsAnger")) {
            scriptMessage.returnBoolean(isAnger);
        } else if (string.equals("addShortcut")) {
            // A newly created shortcut goes straight into a free button slot.
            GameScene.pushShortcut(Shortcut.create(scriptMessage.readInt()));
        } else if (string.equals("isDrop")) {
            GameScene.isDrop = scriptMessage.readBoolean();
        } else if (string.equals("isDrawAnger")) {
            GameScene.isDrawAnger = scriptMessage.readBoolean();
        } else if (string.equals("setAngerNum")) {
            angerNum = (byte) scriptMessage.readInt();
        } else if (string.equals("setRevival")) {
            this.revivalPending = true;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Camera, screen-effect and map-loading commands, each reading its arguments from the last one
     * back.
     */
    private boolean handleCameraMessage(ScriptMessage scriptMessage, String string) {
        if (string.equals("toMapCue")) {
            GameScene.addMessage(scriptMessage.readString());
        } else if (string.equals("showMapName")) {
            GameScene.setNameBanner(scriptMessage.readString());
        } else if (string.equals("setMapView")) {
            // Reads wait, then y, then x, and moves the camera there; when wait is true the move
            // is a glide that holds the script.
            boolean wait = scriptMessage.readBoolean();
            int viewY = scriptMessage.readInt();
            this.setCameraTarget(scriptMessage.readInt(), viewY, wait, scriptMessage);
        } else if (string.equals("setViewToEnemy")) {
            boolean wait = scriptMessage.readBoolean();
            int enemyId = scriptMessage.readInt();
            // An unknown enemy id is only logged, and the script continues.
            Unit unit = GameScene.findUnit(enemyId, enemies);
            if (unit == null) {
                GameCanvas.log("setViewToNpc id \u9519\u8bef\uff1a" + enemyId);
            } else {
                this.setCameraFocus(unit, scriptMessage, wait);
            }
        } else if (string.equals("setViewToPlayer")) {
            this.setCameraFocus(GameScene.player, scriptMessage, scriptMessage.readBoolean());
        } else if (string.equals("setCameraSpeed")) {
            GameScene.cameraSpeed = (byte) scriptMessage.readInt();
        } else if (string.equals("loadMap")) {
            this.loadMap(scriptMessage.readString(), scriptMessage);
        } else if (string.equals("setBlackScreen")) {
            blackScreenFrom = (short) scriptMessage.readInt();
            blackScreenTo = (short) scriptMessage.readInt();
            // The end value assumes a 320-pixel-high screen and is scaled: 50 stays 50 at 320
            // pixels and becomes 100 at 640. The script waits only when the scaled end differs
            // from the start.
            blackScreenTo = (short) (GameCanvas.screenHeight * GameScene.blackScreenTo / 320);
            blackScreenOn = scriptMessage.readBoolean();
            if (GameScene.blackScreenOn) {
                blackScreenTimer = 0;
            }
            GameScene.blackScreenActive = true;
            if (GameScene.blackScreenTo != GameScene.blackScreenFrom) {
                pendingDialog = scriptMessage;
                scriptMessage.setActive(false);
            }
        } else if (string.equals("closeBlackScreen")) {
            GameScene.blackScreenActive = false;
        } else if (string.equals("playFlash")) {
            // The script gives the time, then the colour as a hexadecimal string. Arguments are
            // read from the last one back, so the colour comes first.
            GameScene.playFlash(Integer.parseInt(scriptMessage.readString(), 16), scriptMessage.readInt());
        } else if (string.equals("tremorScreen")) {
            int duration = scriptMessage.readInt();
            // The second value read is the shake mode, and the first is the duration; the amount
            // is always 2.
            GameScene.spawnShake(scriptMessage.readInt(), 2, duration);
        } else if (string.equals("setCamera")) {
            // Bounds come in tiles of 16 pixels, read as maxY, maxX, minY, minX: a script value of
            // 3 becomes 48 pixels.
            GameScene.cameraMaxY = (short) (scriptMessage.readInt() * 16);
            GameScene.cameraMaxX = (short) (scriptMessage.readInt() * 16);
            GameScene.cameraMinY = (short) (scriptMessage.readInt() * 16);
            GameScene.cameraMinX = (short) (scriptMessage.readInt() * 16);
        } else if (string.equals("setNowCamera")) {
            // Locks the camera bounds to exactly what is on screen now.
            GameScene.cameraMaxY = (short) (GameScene.getCameraY() + GameCanvas.screenHeight);
            GameScene.cameraMaxX = (short) (GameScene.getCameraX() + GameCanvas.screenWidth);
            GameScene.cameraMinY = (short) GameScene.getCameraY();
            GameScene.cameraMinX = (short) GameScene.getCameraX();
        } else if (string.equals("setOldCamera")) {
            GameScene.cameraMaxY = GameScene.mapHeight;
            GameScene.cameraMaxX = GameScene.mapWidth;
            GameScene.cameraMinY = 0;
            GameScene.cameraMinX = 0;
        } else if (string.equals("setCanMove")) {
            // Move bounds also come in tiles; the last value read is the left edge.
            int bottom = scriptMessage.readInt() * 16;
            int right = scriptMessage.readInt() * 16;
            int top = scriptMessage.readInt() * 16;
            GameScene.setMoveBounds(scriptMessage.readInt() * 16, top, right, bottom);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Sets a fixed camera goal. Without wait, the camera jumps there at once, clamped to the map:
     * on a 608-pixel map with a 240-pixel view, target x 500 gives a left edge of 368. With wait,
     * it glides there and holds the script.
     */
    private void setCameraTarget(int x, int y, boolean wait, ScriptMessage scriptMessage) {
        targetX = (short) x;
        targetY = (short) y;
        if (!wait) {
            int left = targetX - GameScene.getViewWidth() / 2;
            int top = targetY - GameScene.getViewHeight() / 2;
            int clampedX = Math.max(left, 0);
            int clampedY = Math.max(top, 0);
            GameScene.setCameraPosition(Math.min(clampedX, GameScene.mapWidth - GameScene.getViewWidth()), Math.min(clampedY, GameScene.mapHeight - GameScene.getViewHeight()));
        }
        GameScene.setCameraMode(1);
        this.setPendingCallback(scriptMessage, wait);
    }

    private boolean handlePlayerMessage(ScriptMessage message, String prefix) {
        switch (prefix) {
            case "initPlayer":
                GameScene.player.init(message.readInt());
                break;
            case "drawPlayerState":
                drawPlayerState = message.readBoolean();
                break;
            case "setPlayerTo":
                // Reads keepCamera, direction, y, then x. A negative direction keeps the current
                // facing, and unless keepCamera is true the camera jumps to the player.
                boolean keepCamera = message.readBoolean();
                int dir = message.readInt();
                int y = message.readInt();
                int x = message.readInt();
                GameScene.player.setPosition(x, y);
                if (dir >= 0) {
                    GameScene.player.direction = (byte) dir;
                    GameScene.player.setReady(true);
                }
                if (!keepCamera) {
                    GameScene.focusOn(player);
                }
                break;
            case "getPlayerMapX":
                message.returnInt(GameScene.player.getTileX());
                break;
            case "getPlayerMapY":
                message.returnInt(GameScene.player.getTileY());
                break;
            case "getPlayerX":
                message.returnInt(GameScene.player.x);
                break;
            case "getPlayerY":
                message.returnInt(GameScene.player.y);
                break;
            case "setPlayerAction":
                GameScene.player.setAction(message.readInt());
                GameScene.player.setState(0);
                break;
            case "setPlayerAlive":
                GameScene.player.alive = message.readBoolean();
                break;
            case "getPlayerDir":
                message.returnInt(GameScene.player.direction);
                break;
            case "addPlayerHp":
                GameScene.player.addHp(message.readInt());
                break;
            case "setPlayerAV":
                // power is read before angle, so the script gives the angle first.
                GameScene.player.power = (short) message.readInt();
                GameScene.player.angle = (short) message.readInt();
                break;
            case "getPlayerVigor":
                message.returnInt(GameScene.player.power);
                break;
            case "setPlayerAnger":
                angerValue = (short) message.readInt();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Enemy spawning and control. Each spawn x is clamped to at least 5 and at most cameraMaxX,
     * and a dir of 0 places enemies left of the given point, any other dir to the right.
     */
    private boolean handleEnemyMessage(ScriptMessage scriptMessage, String string) {
        if (string.equals("addEnemy")) {
            int dir = scriptMessage.readInt();
            int y = scriptMessage.readInt();
            int x = scriptMessage.readInt();
            int count = scriptMessage.readInt();
            GameScene.enemyTypes = new short[count];
            // Types are filled from the last index down, so they end up in the script's order.
            int index = GameScene.enemyTypes.length - 1;
            while (index >= 0) {
                GameScene.enemyTypes[index] = (short) scriptMessage.readInt();
                --index;
            }
            index = 0;
            while (index < count) {
                // Each enemy gets its own 10-pixel band: the offset comes from
                // TextPainter.random(-5 + 10 i, 10 (i + 1)), so enemy 2 lands 15 to 30 pixels away
                // from x.
                int spawnX = x + TextPainter.random(-5 + index * 10, (index + 1) * 10) * (dir == 0 ? -1 : 1);
                int spawnY = y;
                int minX = Math.max(5, spawnX);
                int clampedX = Math.min(cameraMaxX, minX);
                this.spawnEnemy(GameScene.enemyTypes[index], 0, clampedX, spawnY, dir, false);
                ++index;
            }
        } else if (string.equals("initEnemySite")) {
            int count = scriptMessage.readInt();
            GameScene.enemySites = new short[count];
            GameScene.enemySiteY = new short[count];
            // Sites are filled from the last index down, with y read before x for each.
            int index = count - 1;
            while (index >= 0) {
                GameScene.enemySiteY[index] = (short) scriptMessage.readInt();
                GameScene.enemySites[index] = (short) scriptMessage.readInt();
                --index;
            }
        } else if (string.equals("addRandomEnemy")) {
            int site = scriptMessage.readInt();
            int dir = scriptMessage.readInt();
            int count = scriptMessage.readInt();
            int typeCount = scriptMessage.readInt();
            GameScene.enemyTypes = new short[typeCount];
            int index = GameScene.enemyTypes.length - 1;
            while (index >= 0) {
                GameScene.enemyTypes[index] = (short) scriptMessage.readInt();
                --index;
            }
            index = 0;
            while (index < count) {
                // Enemies share a 120-pixel stretch in equal bands that start 9 pixels early: with
                // count 3, offsets come from -9..40, 31..80 and 71..120. Each enemy takes a random
                // type from the list.
                int spawnX = enemySites[site] + TextPainter.random(-9 + index * 120 / count, (index + 1) * 120 / count) * (dir == 0 ? -1 : 1);
                short spawnY = enemySiteY[site];
                int minX = Math.max(5, spawnX);
                int clampedX = Math.min(cameraMaxX, minX);
                this.spawnEnemy(GameScene.enemyTypes[TextPainter.random(typeCount)], 0, clampedX, spawnY, dir, false);
                ++index;
            }
            // The camera then glides to the site, and the script waits for it.
            this.setCameraTarget(enemySites[site], enemySiteY[site], true, scriptMessage);
        } else if (string.equals("addMoreEnemy")) {
            int site = scriptMessage.readInt();
            int dir = scriptMessage.readInt();
            int count = scriptMessage.readInt();
            GameScene.enemyTypes = new short[count];
            int index = count - 1;
            while (index >= 0) {
                GameScene.enemyTypes[index] = (short) scriptMessage.readInt();
                --index;
            }
            index = 0;
            while (index < count) {
                int spawnX = enemySites[site] + TextPainter.random(-9 + index * 120 / count, (index + 1) * 120 / count) * (dir == 0 ? -1 : 1);
                if (isTeach) {
                    // In tutorial mode the bands cover 80 pixels without the early start: count 3
                    // gives 0..26, 26..52 and 52..78.
                    spawnX = enemySites[site] + TextPainter.random(80 / count * index, 80 / count * (index + 1)) * (dir == 0 ? -1 : 1);
                }
                short spawnY = enemySiteY[site];
                int minX = Math.max(5, spawnX);
                int clampedX = Math.min(cameraMaxX, minX);
                this.spawnEnemy(GameScene.enemyTypes[index], 0, clampedX, spawnY, dir, false);
                ++index;
            }
            // The camera glides to the enemy spawned last, and the script waits until it arrives.
            this.setCameraFocus((Unit) GameScene.enemies.elementAt(GameScene.enemies.size() - 1), scriptMessage, true);
        } else if (string.equals("addEnemyEnd")) {
            GameScene.enemyEndCount = (short) scriptMessage.readInt();
            GameScene.enemyEndTarget = scriptMessage;
            scriptMessage.setActive(false);
        } else if (string.equals("hideEnemy")) {
            GameScene.enemyVisible = false;
            GameScene.dirtyFlag = true;
        } else if (string.equals("showEnemy")) {
            GameScene.enemyVisible = true;
            GameScene.dirtyFlag = true;
        } else if (string.equals("getEnemyNum")) {
            scriptMessage.returnInt(enemies.size());
        } else if (string.equals("clearEnemy")) {
            // Category 0 removes every enemy; any other value removes only enemies of that
            // category. The backward walk keeps indices valid while removing.
            int category = scriptMessage.readInt();
            if (category == 0) {
                GameScene.enemies.removeAllElements();
            } else {
                int index = GameScene.enemies.size() - 1;
                while (index >= 0) {
                    if (((Character) GameScene.enemies.elementAt(index)).category == category) {
                        GameScene.enemies.removeElementAt(index);
                    }
                    --index;
                }
            }
            GameScene.dirtyFlag = true;
        } else if (string.equals("allEnemyAttack")) {
            // Every enemy is provoked, so canReach treats each one as in range and it attacks
            // instead of walking.
            this.enemyBoutStart();
            int index = GameScene.enemies.size() - 1;
            while (index >= 0) {
                ((Character) GameScene.enemies.elementAt(index)).provoked = true;
                --index;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Always returns false, so Npc commands have no effect.
     */
    private boolean handleNpcMessage(ScriptMessage scriptMessage, String string) {
        return false;
    }

    /**
     * The mission text is read before the title; initMission also opens the story screen.
     */
    private boolean handleMissionMessage(ScriptMessage scriptMessage, String string) {
        if (string.equals("addMission")) {
            GameScene.missionText = scriptMessage.readString();
            GameScene.missionTitle = scriptMessage.readString();
        } else if (string.equals("initMission")) {
            GameScene.missionText = scriptMessage.readString();
            GameScene.missionTitle = scriptMessage.readString();
            this.setMission(missionTitle, missionText);
        } else {
            return false;
        }
        return true;
    }

    /**
     * The direction is taken modulo 4, and the home position is the spawn point. With respawns 0,
     * a killed enemy is removed for good.
     */
    private void spawnEnemy(int type, int team, int x, int y, int dir, boolean flag) {
        Character enemy = new Character(this);
        enemy.loadType(type);
        enemy.team = (byte) team;
        enemy.respawns = 0;
        enemy.homeX = (short) x;
        enemy.homeY = (short) y;
        enemy.setPosition(enemy.homeX, enemy.homeY);
        enemy.direction = (byte) (dir % 4);
        enemy.setReady(true);
        GameScene.addEnemy(enemy);
    }

    /**
     * The marker uses param as both its id and its action. Because it is passive with blockMode 0,
     * the collision queries skip it.
     */
    private void spawnArrow(int id, int x, int y) {
        Unit arrow = new Unit(this);
        arrow.setPosition(y, x);
        arrow.anim = Painter.loadAnimation("/arrow", "/arrow");
        arrow.id = (short) id;
        arrow.setAction(id);
        arrow.passive = true;
        arrow.blockMode = 0;
        GameScene.addNpc(arrow);
    }

    /**
     * Every kill counts toward killCount, but only kills matching winEnemyId, or any kill when it
     * is 0, lower killsRemaining.
     */
    public static void onEnemyKilled(int id) {
        ++GameScene.killCount;
        if (id == GameScene.winEnemyId || GameScene.winEnemyId == 0) {
            --GameScene.killsRemaining;
        }
    }

    /**
     * Starts loading a map; "/map/a" becomes "/map/a_object.obj". The scene becomes the only
     * screen, in loading mode, and the script waits in pendingReturn until loading step 10 resumes
     * it. scriptMessage must not be null.
     */
    public void loadMap(String file, ScriptMessage scriptMessage) {
        GameScene.objectFile = file;
        if (!GameScene.objectFile.endsWith("_object.obj")) {
            GameScene.objectFile += "_object.obj";
        }
        this.setSceneType(0);
        this.loadPhase = 1;
        GameCanvas.overlayShown = false;
        if (GameCanvas.isShowing(GameCanvas.menu)) {
            GameCanvas.menu.release();
        }
        GameCanvas.clearScreens();
        GameCanvas.setScreen(this);
        GameScene.pendingReturn = scriptMessage;
        GameScene.pendingReturn.setActive(false);
    }

    public static void removeBlock(Projectile block) {
        blocks.removeElement(block);
        dirtyFlag = true;
    }

    /**
     * Does a linear search over the string forms, so each id is stored once however often it is
     * added.
     */
    public static void addResourceId(int id) {
        int index = resourceIds.size() - 1;
        while (index >= 0) {
            if (resourceIds.elementAt(index).equals("" + id)) {
                return;
            }
            --index;
        }
        resourceIds.addElement("" + id);
    }

    /**
     * Empties every object list. In the old sprites array only entries of kind 3 survive, and they
     * stay there until the next rebuild.
     */
    public static void clearSprites() {
        blocks.removeAllElements();
        enemies.removeAllElements();
        npcs.removeAllElements();
        extraUnits.removeAllElements();
        effectSprites.removeAllElements();
        bouts.removeAllElements();
        if (sprites != null) {
            int index = 0;
            while (index < sprites.length) {
                if (sprites[index] != null && sprites[index].kind != 3) {
                    sprites[index] = null;
                }
                ++index;
            }
        }
        GameScene.focusSprite = null;
        GameScene.nextTarget = null;
        GameScene.floatingTexts = null;
    }

    /**
     * Returns the scene to a blank state between maps. Lists, timers, flags and the tutorial
     * filter are cleared, cached images, animations, scripts and shortcuts are released, and
     * mapGrid is dropped so drawMinimap rebuilds it.
     */
    public static void resetScene() {
        GameScene.clearSprites();
        GameScene.frameCount = 0;
        GameScene.setMoveBounds(0, 0, 0, 0);
        GameScene.enemyCanAct = true;
        GameScene.isDrop = true;
        GameScene.isDrawAnger = true;
        // The camera speed resets to 32, not to the 100 the field starts with.
        cameraSpeed = 32;
        GameScene.killsRemaining = -1;
        messages = new Vector();
        GameScene.blackScreenActive = false;
        GameScene.flashActive = false;
        GameScene.isTeach = false;
        GameScene.resetStatics();
        GameScene.pausedTarget = null;
        GameScene.enemyEndTarget = null;
        GameScene.drawPlayerState = true;
        shortcutTeachList = null;
        Painter.releaseImages();
        Painter.releaseAnimations();
        Painter.releaseScripts();
        Shortcut.clearCache();
        Character.lastTarget = null;
        activeEffect = null;
        GameScene.mapGrid = null;
    }

    /**
     * Leaves the scene with sceneType 2, loading mode 1 and script state 0, dropping sprites and
     * the camera target before the full reset.
     */
    public void onExit() {
        this.setSceneType(2);
        this.loadPhase = 1;
        scriptState = 0;
        sprites = null;
        cameraTarget = null;
        GameScene.resetScene();
    }

    /**
     * A new shake starts only when none is running or when mode 0 is requested, which stops the
     * current one. Resetting frameCount lets updateShake double the amount on the next frame.
     */
    public static void spawnShake(int mode, int amount, int duration) {
        if (shakeMode == 0 || mode == 0) {
            shakeMode = (byte) mode;
            shakeAmount = (byte) amount;
            shakeDuration = duration;
            frameCount = 0;
        }
    }

    /**
     * Advances one frame. A lost battle (stage 7) waits for the menu to close, then either revives
     * or ends the stage. Camera and shake come first, then sprites, enemies, bouts and blocks
     * inside one try block, so an exception there is printed and the frame goes on. Shortcuts then
     * tick, a pending turn switch counts down, and the lose check runs last.
     */
    @Override
    public void update() {
        ++frameCount;
        if (battleStage == 7) {
            if (GameCanvas.isShowing(GameCanvas.menu)) {
                return;
            }
            // Revival refills hp, restarts the turn count, puts every enemy into state 4 with 0
            // hp, drops all bouts and returns to the enemy-turn stage.
            if (this.revivalPending) {
                hp = hpMax;
                boutCount = 0;
                int size = enemies.size();
                int index = 0;
                while (index < size) {
                    Character enemy = (Character) enemies.elementAt(index);
                    enemy.hp = 0;
                    enemy.setState(4);
                    ++index;
                }
                bouts.removeAllElements();
                battleStage = 2;
                this.revivalPending = false;
            } else {
                GameScene.endStage();
            }
        }
        this.updateCamera();
        this.updateShake();
        try {
            if (sprites != null) {
                this.runSpriteActions();
            }
            this.updateEnemies();
            this.updateBouts();
            this.updateBlocks();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        this.updateShortcutsDraw();
        // When actionTimer reaches 0 the scheduled turn starts; pendingAction is cleared even for
        // values other than 1 and 2.
        if (pendingAction > 0) {
            --actionTimer;
            if (actionTimer <= 0) {
                if (pendingAction == 1) {
                    this.playerBoutStart();
                } else if (pendingAction == 2) {
                    this.enemyBoutStart();
                }
                pendingAction = 0;
            }
        }
        // Stages 5 and 7 are excluded, so the lose music and the stage change happen only once.
        if (battleStage != 5 && battleStage != 7 && this.isLoseCondition()) {
            GameCanvas.playMusic("/music/10.mid", -1);
            battleStage = 7;
            pendingAction = 0;
        }
    }

    /**
     * Updates every living sprite, then every NPC whether or not it is alive.
     */
    private void runSpriteActions() {
        int index = 0;
        while (index < sprites.length) {
            if (sprites[index] != null && sprites[index].alive) {
                sprites[index].update();
            }
            ++index;
        }
        index = npcs.size() - 1;
        while (index >= 0) {
            ((Unit) npcs.elementAt(index)).update();
            --index;
        }
    }

    /**
     * Stage 5 stops the lose check, and the menu shows the results.
     */
    public static void endStage() {
        battleStage = 5;
        GameCanvas.openMenu();
        GameCanvas.menu.initResultScreen();
    }

    /**
     * Never true while winEnemyId is -1. Otherwise the battle is won when no more kills are needed
     * and no addEnemyEnd script waits, or when boutCount has reached boutLimit with no kills
     * needed. After winKillEnemy 3 for id 0, the third kill of any enemy wins at the next
     * startBout.
     */
    public boolean isWinCondition() {
        if (GameScene.winEnemyId >= 0) {
            if (boutCount >= boutLimit && killsRemaining <= 0) {
                return true;
            }
            if (killsRemaining <= 0 && enemyEndTarget == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * With boutLimit 10, the battle is lost once the 11th player turn has started; a boutLimit of
     * 0 or less never causes a loss by turns.
     */
    public boolean isLoseCondition() {
        if (boutLimit > 0 && boutCount > boutLimit) {
            return true;
        }
        if (GameScene.hp <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Records a win. When this level was the highest unlocked, the next one is unlocked for every
     * player. It then computes scores and stars, shows the score screen, resumes a pauseTeach
     * script waiting on step 4, and saves.
     */
    public static void endBout() {
        battleStage = 4;
        if (levelStage >= saveSlots[currentPlayerId]) {
            GameScene.setSaveSlots(levelStage + 1);
        }
        GameScene.hpScore = GameScene.hp;
        GameScene.comboScore = (short) (GameScene.comboBonus * GameScene.maxCombo);
        GameScene.totalScore = (short) (GameScene.killScore + comboScore + hpScore);
        if (isTeach) {
            for (int i = 0; i < levelStars.length; ++i) {
                GameScene.levelStars[i][levelStage] = 3;
            }
        } else {
            // Stars compare the score with a maximum of killScore, plus 20 or 35 combo units, plus
            // hpMax. With killScore 300, hp 60, hpMax 100 and player 0, a best combo of 18 scores
            // 1260 of 1400, which is 90 percent and 3 stars. A best combo of 4 scores 560, which
            // is 40 percent and no stars.
            short maxScore = (short) (killScore + comboBonus * (GameScene.currentPlayerId == 0 ? 20 : 35) + hpMax);
            int percent = GameScene.totalScore * 100 / maxScore;
            byte stars = (byte) (percent >= 90 ? 3 : (percent >= 70 ? 2 : (percent >= 50 ? 1 : 0)));
            // Stars never go down, and a better result is written into each player's row.
            if (stars > levelStars[currentPlayerId][levelStage]) {
                for (int i = 0; i < levelStars.length; ++i) {
                    GameScene.levelStars[i][levelStage] = stars;
                }
            }
        }
        GameCanvas.openMenu();
        GameCanvas.menu.initScoreScreen();
        if (GameScene.pausedState == 4 && pausedTarget != null) {
            pausedTarget.setActive(true);
            pausedTarget = null;
        }
        GameScene.saveProgress();
    }

    public static int sumLevelStars(int playerId) {
        int total = 0;
        int index = 0;
        while (index < GameScene.levelStars[playerId].length) {
            total += GameScene.levelStars[playerId][index];
            ++index;
        }
        return total;
    }

    /**
     * Walks backwards because blocks can remove themselves.
     */
    private void updateBlocks() {
        for (int i = GameScene.blocks.size() - 1; i >= 0; --i) {
            Projectile block = (Projectile) GameScene.blocks.elementAt(i);
            if (block == null) continue;
            switch (block.type) {
                // Breakable block. In state 0 a hit from the player's shots raises state by one
                // and starts a 10-frame cooldown. State 1 plays action 1 and then becomes 2, and a
                // further hit makes 3, which plays action 3 and removes the block when it ends;
                // two hits destroy it.
                case 4: {
                    // Marks the block on the minimap in every update, because drawMinimap clears
                    // those cells after drawing them.
                    if (mapGrid != null) {
                        int tileX = block.getTileX();
                        int tileY = block.getTileY();
                        if (tileX >= 0 && tileX < getMapCols()) {
                            mapGrid[tileX][tileY] = 2;
                        }
                    }
                    if (block.state != 0 && block.state != 2) {
                        if (block.state == 1) {
                            block.setAction(1);
                            if (block.anim.isFinished()) {
                                block.state = 2;
                            }
                            break;
                        }
                        block.setAction(3);
                        if (block.anim.isFinished()) {
                            GameScene.removeBlock(block);
                        }
                        break;
                    }
                    block.setAction(block.state);
                    // Hits are tested only when the cooldown is 0 or less, so the same shot cannot
                    // count again within the next 10 frames; otherwise the cooldown counts down.
                    if (block.cooldown <= 0) {
                        if (activeEffect != null) {
                            for (int j = 0; j < activeEffect.shotCount; ++j) {
                                if (activeEffect.hits(j, block)) {
                                    ++block.state;
                                    block.cooldown = 10;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    --block.cooldown;
                    break;
                }
                // The base shows action 0 plus its direction when idle, and 2 plus its direction
                // for the hurt state 1, which returns to 0 once its animation ends. 4 is added
                // while hp is below half of hpMax, for example hp 49 of 100.
                case 5: {
                    int offset = 0;
                    if (hp < hpMax / 2) {
                        offset = 4;
                    }
                    switch (block.state) {
                        case 0:
                            block.setAction(0 + block.direction + offset);
                            // continue moves straight on to the next block.
                            continue;
                        case 1:
                            block.setAction(2 + block.direction + offset);
                            if (block.anim.isFinished()) {
                                block.state = 0;
                            }
                            continue;
                        default:
                            continue;
                    }
                }
                // Loses one life each time its animation finishes, and is removed at 0.
                case 6: {
                    if (block.anim.isFinished()) {
                        block.life--;
                        if (block.life <= 0) {
                            GameScene.removeBlock(block);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Adds this frame's offset to the camera after updateCamera has moved it. Modes 1 and 2
     * alternate plus and minus shakeAmount on one axis, mode 3 moves 4 pixels right, up, left and
     * down over four frames, and mode 4 jitters one pixel diagonally.
     */
    private void updateShake() {
        switch (shakeMode) {
            case 1: {
                if (frameCount % 2 == 1) {
                    GameScene.cameraY += shakeAmount;
                    break;
                }
                GameScene.cameraY -= shakeAmount;
                break;
            }
            case 2: {
                if (frameCount % 2 == 0) {
                    GameScene.cameraX += shakeAmount;
                    break;
                }
                GameScene.cameraX -= shakeAmount;
                break;
            }
            case 3: {
                if (frameCount % 4 == 0) {
                    GameScene.cameraX += 4;
                } else if (frameCount % 4 == 2) {
                    GameScene.cameraX -= 4;
                }
                if (frameCount % 4 == 1) {
                    GameScene.cameraY -= 4;
                    break;
                }
                if (frameCount % 4 == 3) {
                    GameScene.cameraY += 4;
                }
                break;
            }
            case 4: {
                if (frameCount % 2 == 0) {
                    GameScene.cameraX += 1;
                } else {
                    GameScene.cameraX -= 1;
                }
                if (frameCount % 2 == 0) {
                    GameScene.cameraY += 1;
                    break;
                }
                GameScene.cameraY -= 1;
                break;
            }
            default:
                break;
        }
        // Duration 0 ends the shake, and a positive duration counts down. The amount doubles on
        // frame 1 and halves back on the last frame, so tremorScreen's amount 2 shakes by 4
        // pixels. A negative duration keeps shaking until a mode 0 request.
        if (shakeDuration == 0) {
            shakeMode = 0;
        } else if (shakeDuration > 0) {
            shakeDuration--;
            if (frameCount == 1) {
                shakeAmount *= 2;
            }
            if (shakeDuration == 0) {
                shakeAmount /= 2;
            }
        }
    }

    /**
     * Handles every enemy each frame, walking backwards. It scores deaths, marks the minimap,
     * drops living enemies by gravity, tests them against the player's shots and, during the enemy
     * turn, lets them act.
     */
    private void updateEnemies() {
        if (!enemyVisible || !isEnemyRun) {
            return;
        }
        int size = enemies.size();
        int idleCount = 0;
        int index = size - 1;
        while (index >= 0) {
            Character enemy = (Character) enemies.elementAt(index);
            if (enemy != null && enemy.alive) {
                // deathState 1 is a fresh death, scored and counted once. It then becomes 2 with
                // removal queued, or 3 when the enemy respawns.
                if (enemy.deathState == 1) {
                    killScore += enemy.score;
                    GameScene.onEnemyKilled(enemy.id);
                    if (enemy.respawns == 0) {
                        enemy.deathState = 2;
                        removedEnemies.addElement(enemy);
                        dirtyFlag = true;
                    } else {
                        enemy.deathState = 3;
                    }
                }
                if (mapGrid != null) {
                    int tileX = enemy.getTileX();
                    int tileY = enemy.getTileY();
                    if (tileX >= 0 && tileX < getMapCols() && tileY < getMapRows()) {
                        mapGrid[tileX][tileY] = 5;
                    }
                }
                // Enemies that are dying, or in state 4, 5 or 6, skip gravity, hit tests and
                // actions.
                if (enemy.deathState == 0 && enemy.state != 5 && enemy.state != 6 && enemy.state != 4) {
                    this.applyGravity(enemy, 0, 10);
                    // canBeHit is read once before the loop, so several shots of one bout may hit
                    // in the same frame. onHit then clears it for later frames, and each hit sets
                    // the enemy falling again.
                    if (enemy.canBeHit && activeEffect != null) {
                        for (int j = 0; j < activeEffect.shotCount; ++j) {
                            if (enemy.hp > 0 && activeEffect.hits(j, enemy)) {
                                this.onHit(activeEffect, enemy);
                                enemy.falling = true;
                            }
                        }
                    }
                    if (enemy.hp > 0 && enemyCanAct && battleStage == 2) {
                        if (enemy.category == 4) {
                            this.enemyMelee(enemy, enemy.attackType);
                        } else {
                            this.enemyAttack(enemy, enemy.attackType);
                        }
                        // An enemy that has finished acting counts as idle.
                        if (!enemy.canAct) {
                            ++idleCount;
                        }
                    }
                }
            }
            --index;
        }
        // The enemy turn ends only when idleCount reaches the full list size and no bout is left.
        // If an addEnemyEnd script waits and fewer enemies than enemyEndCount remain, the script
        // resumes and stage 6 waits; otherwise the player's turn is scheduled.
        if (battleStage == 2 && idleCount >= size && bouts.size() == 0) {
            if (enemyEndTarget != null && enemies.size() < enemyEndCount) {
                enemyEndTarget.setActive(true);
                enemyEndTarget = null;
                battleStage = 6;
                actionTimer = 10;
            } else {
                this.startBout(1);
            }
        }
        // Stage 6 first waits for any camera callback to clear, then counts actionTimer down.
        // Because of the post-decrement, a value of 10 gives 11 frames before the player's turn is
        // scheduled.
        if (battleStage == 6 && pendingCallback == null && actionTimer-- <= 0) {
            this.startBout(1);
        }
    }

    /**
     * Lands a unit on the first block, from the end of the list, whose animation bounds overlap
     * the unit's box shortened by 2 pixels at the top; the unit's y moves to the top of those
     * bounds. Mode 3 checks every block except the base, mode 5 only type 3 ground, and any other
     * mode every block.
     */
    public boolean snapToSolid(int mode, int unused, Unit unit) {
        int left = unit.x - unit.width / 2;
        int top = unit.y - unit.height + 2;
        short width = unit.width;
        short height = unit.height;
        int size = GameScene.blocks.size();
        int index = size - 1;
        while (index >= 0) {
            Projectile block = (Projectile) GameScene.blocks.elementAt(index);
            if (mode == 3 ? block.type != 5 : mode != 5 || block.type == 3) {
                short[] bounds = block.anim.getBounds();
                if (bounds != null && TextPainter.intersects(block.x + bounds[0], block.y + bounds[1], bounds[2], bounds[3], left, top, width, height)) {
                    unit.y = (short) (block.y + bounds[1]);
                    return true;
                }
            }
            --index;
        }
        return false;
    }

    /**
     * Closes the player's bout first: while attacks remain it fires again and skips the rest of
     * this frame, otherwise it schedules the enemy turn. Each bout is then checked shot by shot
     * and updated, and the floating texts are updated.
     */
    private void updateBouts() {
        if (activeEffect != null && !activeEffect.active) {
            activeEffect = null;
            if (player.attackCount < player.getMaxAttacks()) {
                this.startAttack(GameScene.player, currentPlayerId);
                return;
            }
            this.startBout(2);
        }
        int index = bouts.size() - 1;
        while (index >= 0) {
            Bout bout = (Bout) bouts.elementAt(index);
            if (bout == null) {
                bouts.removeElementAt(index);
            } else {
                if (!bout.active) {
                    bouts.removeElementAt(index);
                } else {
                    Unit[] shots = bout.shots;
                    if (shots != null) {
                        for (int j = 0; j < shots.length; j++) {
                            if (shots[j] != null) {
                                switch (shots[j].state) {
                                    // State 0 is a shot in flight. The player's shots explode on
                                    // any block but the base, and an enemy's shots explode on
                                    // touching the base or reaching its y, where they are pinned
                                    // to it. Shots leaving the field are discarded.
                                    case 0: {
                                        if (bout.owner.kind == 3) {
                                            if (this.snapToSolid(3, 1, shots[j])) {
                                                bout.impact(j);
                                            }
                                        } else if (bout.owner.kind == 5) {
                                            if (GameScene.overlaps(shots[j], playerBase)) {
                                                bout.impact(j);
                                            } else if (shots[j].y >= playerBase.y) {
                                                shots[j].y = playerBase.y;
                                                bout.impact(j);
                                            }
                                        }
                                        if (GameScene.isOutOfField(shots[j].x, shots[j].y)) {
                                            bout.discard(j);
                                        }
                                        break;
                                    }
                                    case 1: {
                                        // In state 1, an enemy bout damages the base at most once,
                                        // through canDamage, and only when TextPainter.random(100)
                                        // is below the owner's hit chance.
                                        if (bout.owner.kind == 5 && bout.canDamage && bout.hits(j, playerBase)) {
                                            bout.canDamage = false;
                                            if (TextPainter.random(100) < bout.owner.getHitChance()) {
                                                GameScene.addHp(-bout.getDamage());
                                            }
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
                bout.update();
            }
            --index;
        }
        if (floatingTexts != null) {
            int textIndex = floatingTexts.size() - 1;
            while (textIndex >= 0) {
                ((Unit) floatingTexts.elementAt(textIndex)).update();
                --textIndex;
            }
        }
    }

    /**
     * Applies one hit. The player takes hits only while TextPainter.playerCanBeHit is set, and a
     * hit enemy raises the combo and anger. Damage is the bout's damage minus defense but at least
     * 1: 30 against defense 10 takes 20, and 5 against defense 10 takes 1. In tutorial mode the
     * hit takes the whole hp.
     */
    public void onHit(Bout bout, Character character) {
        if (character.equals(GameScene.player)) {
            if (!TextPainter.playerCanBeHit) {
                return;
            }
        } else {
            this.addAnger();
        }
        character.setState(4);
        character.flashTimer = 10;
        character.canBeHit = false;
        // The minus sign turns the damage into a change for addHp; a result of zero or above means
        // defense absorbed it all.
        int damage = (short) -(bout.getDamage() - character.defense);
        if (isTeach) {
            damage = -character.hp;
        }
        if (damage >= 0) {
            damage = -1;
        }
        character.addHp(damage);
        character.showDamage(damage, false);
    }

    public void addBout(Bout bout) {
        if (bout != null) {
            bouts.addElement(bout);
            dirtyFlag = true;
        }
    }

    /**
     * One frame of a ranged enemy's turn. When the base is in reach and the enemy is not walking,
     * it fires with mode 2 unless its last bout is still active. If another enemy already fired
     * within 10 pixels sideways and 5 up or down, it skips this frame when TextPainter.random(10)
     * is below 2. Out of reach, it walks.
     */
    public void enemyAttack(Character character, int attackType) {
        if (character.state == 4 || !character.canAct) {
            return;
        }
        ++character.waitCounter;
        if (character.state != 1 && this.canReach(character, playerBase)) {
            character.waitCounter = character.waitTime;
            if (character.bout == null || !character.bout.active) {
                int size = this.hitSpots.size();
                int index = 0;
                while (index < size) {
                    int[] spot = (int[]) this.hitSpots.elementAt(index);
                    if (TextPainter.intersects(spot[0] - 10, spot[1] - 5, 20, 10, character.x, character.y, 1, 1) && TextPainter.random(10) < 2) {
                        return;
                    }
                    ++index;
                }
                this.hitSpots.addElement(new int[]{character.x, character.y});
                this.startAttack(character, 2);
                // Once attackCount reaches getMaxAttacks, the enemy is done for this turn.
                if (character.attackCount >= character.getMaxAttacks()) {
                    character.canAct = false;
                }
            }
        } else {
            this.enemyApproach(character);
        }
    }

    /**
     * Walks an enemy; entering state 1 picks a starting step count, and each call adds one. A 2 by
     * 2 probe 16 to 35 pixels ahead in its facing tests the ground. Over open air it falls, and
     * within one and a half screens of the base it stops and is provoked when
     * TextPainter.random(10) is below 6.
     */
    public void enemyApproach(Character character) {
        if (character.state != 1) {
            character.setState(1);
            if (isTeach) {
                // Tutorial walks start at 2 to 6 steps; otherwise the start is up to half of
                // moveRange, so the walk lasts only the remainder.
                character.moveSteps = (short) (byte) TextPainter.random(2, 6);
            } else {
                character.moveSteps = (short) (byte) TextPainter.random(character.moveRange / 2);
            }
        }
        ++character.moveSteps;
        if (GameScene.isClearOfBlocks(character.x + (character.direction == 0 ? -16 - TextPainter.random(20) : 16 + TextPainter.random(20)), character.y, 2, 2)) {
            character.falling = true;
            if (Math.abs(character.x - playerBase.x) <= GameCanvas.screenWidth * 3 / 2 && TextPainter.random(10) < 6) {
                character.setReady(true);
                character.provoked = true;
            }
        } else if (character.moveSteps > character.moveRange / 2 && Math.abs(character.x - playerBase.x) <= character.attackRange + 50) {
            character.setReady(true);
            if (TextPainter.random(10) < 5) {
                character.provoked = true;
            }
        } else if (character.moveSteps >= character.moveRange) {
            character.canAct = false;
            character.setReady(true);
            character.waitCounter = (byte) TextPainter.random(character.waitTime);
        }
    }

    /**
     * The melee version of enemyAttack: it uses the same reach and walking rules but skips the
     * shared spot check.
     */
    public void enemyMelee(Character character, int attackType) {
        if (character.state == 4 || !character.canAct) {
            return;
        }
        ++character.waitCounter;
        if (character.state != 1 && this.canReach(character, playerBase)) {
            character.waitCounter = character.waitTime;
            if (character.bout == null || !character.bout.active) {
                this.startAttack(character, 2);
                if (character.attackCount >= character.getMaxAttacks()) {
                    character.canAct = false;
                }
            }
        } else {
            this.enemyApproach(character);
        }
    }

    /**
     * A provoked enemy is always in reach; otherwise its horizontal distance must be within
     * attackRange.
     */
    private boolean canReach(Character character, Unit target) {
        return Math.abs(character.x - target.x) <= character.attackRange || character.provoked;
    }

    /**
     * Drives loading one step per frame. In phase 1 handleLoadStage runs the step for loadTimer,
     * and then the timer advances; nothing advances while BeginMidlet.paused is set. The timer
     * stops at 11. Once step 10 has set sceneFinishing, the load ends: images are released, a
     * still-waiting script resumes, and sceneType 1 enables play.
     */
    public void drawLoading(Graphics graphics) {
        if (!BeginMidlet.paused) {
            switch (this.loadPhase) {
                case 1: {
                    this.handleLoadStage();
                    ++this.loadTimer;
                    break;
                }
                case 2: {
                    ++this.loadTimer;
                    break;
                }
                default:
                    break;
            }
        }
        if (this.loadTimer >= 11) {
            this.loadTimer = 11;
            if (sceneFinishing) {
                sceneFinishing = false;
                Painter.releaseImages();
                if (pendingReturn != null) {
                    pendingReturn.setActive(true);
                    pendingReturn = null;
                }
                this.sceneType = 1;
            }
        }
        GameScene.drawLoadingBar(this.loadTimer);
    }

    public static void drawLoadingBar(int progress) {
        Painter.drawRect((byte) 1, 0, GameCanvas.screenHeight / 2 - 19, GameCanvas.screenWidth, 38, true, 0, 0, 2000);
        Painter.drawRect((byte) 1, 0, GameCanvas.screenHeight / 2 - 19, GameCanvas.screenWidth, 1, true, 0, 16777215, 2000);
        Painter.drawRect((byte) 1, 0, GameCanvas.screenHeight / 2 + 19, GameCanvas.screenWidth, 1, true, 0, 16777215, 2000);
        Painter.drawText("\u52a0\u8f7d\u4e2d...", GameCanvas.screenWidth / 2, (GameCanvas.screenHeight - GameCanvas.fontHeight) / 2, 17, 16777215, 2000);
    }

    /**
     * Loading steps, keyed by loadTimer. Step 1 resets the scene, 2 stops any shake and re-enables
     * enemies and saving, 3 opens the object file, 4 reads its objects, 5 sets the map size, view
     * and camera bounds, and 10 releases the waiting script. Steps 6 to 9 do nothing, so the
     * loading bar stays up for those frames.
     */
    private void handleLoadStage() {
        switch (this.loadTimer) {
            case 1: {
                sceneFinishing = false;
                player.alive = true;
                GameScene.isControlled = false;
                GameScene.scriptState = 0;
                Painter.removeScript(pendingReturn);
                GameScene.resetScene();
                System.gc();
                break;
            }
            case 2: {
                GameScene.spawnShake(0, 2, 0);
                GameScene.enemyVisible = true;
                GameScreen.saveEnabled = true;
                break;
            }
            case 3: {
                this.openMapFile(objectFile);
                // Slots 0 and 2 read nothing. Slot 1 reads the objects and must run before slot 3
                // computes the pixel size, because objects can change mapCols.
                this.loadMapSlot(0);
                break;
            }
            case 4: {
                this.loadMapSlot(1);
                this.loadMapSlot(2);
                break;
            }
            case 5: {
                // Slot 3 clears mapLoaded, so slot 4 returns false without reading.
                this.loadMapSlot(3);
                this.loadMapSlot(4);
                this.setViewSize(GameCanvas.screenWidth, GameCanvas.screenHeight);
                GameScene.isEnemyRun = true;
                // The camera bounds start as the whole map; setCamera commands can narrow them
                // later.
                GameScene.cameraMinX = 0;
                GameScene.cameraMinY = 0;
                GameScene.cameraMaxX = GameScene.mapWidth;
                GameScene.cameraMaxY = GameScene.mapHeight;
                break;
            }
            case 10: {
                sceneFinishing = true;
                if (pendingReturn != null) {
                    pendingReturn.setActive(true);
                    pendingReturn = null;
                }
                break;
            }
            default:
                break;
        }
    }

    private static void resetStatics() {
        GameScene.resetSaveData();
        GameScene.resetEnemyData();
        GameScene.resetSiteData();
        GameScene.resetAll();
    }

    public static void addEffectSprite(Shortcut shortcut) {
        ++GameScene.effectCount;
        effectSprites.addElement(shortcut);
        dirtyFlag = true;
    }

    public static void removeEffectSprite(Shortcut shortcut) {
        --GameScene.effectCount;
        effectSprites.removeElement(shortcut);
        dirtyFlag = true;
    }

    /**
     * Draws back to front, then runs the turn timer, and ends with flushDirty. So list changes
     * made during the frame rebuild sprites after drawing and before the next update.
     */
    @Override
    public void render(Graphics graphics) {
        Painter.drawRect((byte) 1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, 0, this.backgroundColor, -1);
        this.drawHudTop(GameCanvas.screenWidth / 2, 40);
        this.drawSprites(graphics);
        this.drawBouts(graphics);
        this.drawPlayerHud();
        this.drawTurnTimer(graphics);
        this.drawAnger();
        GameScene.drawMinimap(graphics);
        this.flushDirty();
    }

    /**
     * Builds the minimap from blocks, last block first, using only blocks whose own cell is still
     * empty. Ground fills its whole row, and a breakable block fills one cell. The base fills a
     * column from one row below it to seven rows above, so tileY 12 gives rows 13 down to 5. The
     * player's cell is marked last.
     */
    public static void buildMapGrid() {
        GameScene.mapGrid = new byte[GameScene.getMapCols()][GameScene.getMapRows()];
        int index = GameScene.blocks.size() - 1;
        while (index >= 0) {
            Projectile block = (Projectile) GameScene.blocks.elementAt(index);
            int tileX = block.getTileX();
            int tileY = block.getTileY();
            if (tileX < GameScene.getMapCols() && tileY < GameScene.getMapRows() && GameScene.mapGrid[tileX][tileY] == 0) {
                if (block.type == 3) {
                    for (int col = 0; col < GameScene.mapGrid.length; ++col) {
                        GameScene.mapGrid[col][tileY] = 1;
                    }
                } else if (block.type == 4) {
                    GameScene.mapGrid[tileX][tileY] = 2;
                } else if (block.type == 5) {
                    for (int row = tileY + 1; row > tileY - 8; --row) {
                        GameScene.mapGrid[tileX][row] = 3;
                    }
                }
            }
            --index;
        }
        if (GameScene.player != null) {
            short playerTileX = (short) GameScene.player.getTileX();
            short playerTileY = (short) GameScene.player.getTileY();
            GameScene.mapGrid[playerTileX][playerTileY] = 4;
        }
    }

    /**
     * Draws the grid one pixel per cell in the top-right corner inside a one-pixel frame, building
     * the grid first when missing. Cells 2 and 5 are cleared after drawing, so blocks and enemies
     * appear only when an update marked them this frame; ground is drawn two pixels wide.
     */
    public static void drawMinimap(Graphics graphics) {
        if (GameScene.mapGrid == null) {
            GameScene.buildMapGrid();
        }
        int width = GameScene.getMapCols() + 2;
        int height = GameScene.getMapRows() + 2;
        int drawX = GameCanvas.screenWidth - width + 1;
        Painter.drawRect((byte) 1, GameCanvas.screenWidth - width, 0, width, height, false, 0, 16777215, 2000);
        Painter.drawRect((byte) 8, drawX, 1, width - 2, height - 2, false, 0, -1308622848, 2000);
        int col = 0;
        while (col < GameScene.mapGrid.length) {
            int drawY = 1;
            int row = 0;
            while (row < GameScene.mapGrid[col].length) {
                switch (GameScene.mapGrid[col][row]) {
                    case 1:
                    case 2: {
                        Painter.drawRect((byte) 1, drawX, drawY, 2, 1, true, 0, 11974328, 2000);
                        if (GameScene.mapGrid[col][row] == 2) {
                            GameScene.mapGrid[col][row] = 0;
                        }
                        break;
                    }
                    case 3: {
                        Painter.drawRect((byte) 1, drawX, drawY, 1, 1, true, 0, 11974328, 2000);
                        break;
                    }
                    case 4: {
                        Painter.drawRect((byte) 1, drawX - 1, drawY - 1, 2, 2, true, 0, 65311, 2000);
                        break;
                    }
                    case 5: {
                        Painter.drawRect((byte) 1, drawX - 1, drawY - 1, 2, 2, true, 0, 16713479, 2000);
                        GameScene.mapGrid[col][row] = 0;
                        break;
                    }
                    default:
                        break;
                }
                ++drawY;
                ++row;
            }
            ++drawX;
            ++col;
        }
    }

    /**
     * Draws the top-left panel with turn count, kills and hp gauge, the bottom power bar and angle
     * dial, and the anger gauge. It also draws the aiming dots during the player's turn, the
     * active shortcuts and the four buttons.
     */
    private void drawPlayerHud() {
        if (!drawPlayerState) {
            return;
        }
        int left = 3;
        int top = 0;
        GameScreen.drawPanel(0, 0, 57, 65);
        Painter.drawImage(80, left, top + 4, 0);
        TextPainter.drawSmallDigits(0, GameScene.boutCount < 10 ? "0" + boutCount : "" + boutCount, left + 45, top + 5, 2000);
        Painter.drawImage(29, left, top + 22, 0);
        Painter.drawImage(13, left, top + 43, 0);
        TextPainter.drawSmallDigits(1, "" + GameScene.killCount, left + 45, top + 26, 2000);
        TextPainter.drawFrame(left + 20, top + 44, 30, 15, 7603468, -1);
        Painter.drawRect((byte) 1, left + 21, top + 45, 27, 12, false, 0, 16777215, 2000);
        // The hp bar is 26 pixels wide at full health: hp 50 of 100 fills 13.
        Painter.drawRect((byte) 1, left + 22, top + 46, GameScene.hp * 26 / GameScene.hpMax, 11, true, 0, 16711680, 2000);
        // Any positive hp below one percent of hpMax would read 0 percent, so "1" is shown
        // instead: hp 3 of 500 shows 1.
        if (GameScene.hp > 0 && GameScene.hp < GameScene.hpMax / 100) {
            TextPainter.drawSmallDigits(2, "1", left + 46, top + 47, 2000);
        } else {
            TextPainter.drawSmallDigits(2, "" + GameScene.hp * 100 / GameScene.hpMax, left + 46, top + 47, 2000);
        }
        Painter.drawImageTransformed(69, 0, GameCanvas.screenHeight, 36, 2, 2000);
        Painter.drawImage(69, GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
        Painter.drawImageRegion(75, 0, GameCanvas.screenHeight - 2, 0, 0, 29, 16, 36);
        Painter.drawImageRegion(75, GameCanvas.screenWidth, GameCanvas.screenHeight - 2, 0, 16, 29, 16, 40);
        int barX = 30;
        int barWidth = GameCanvas.screenWidth - 79;
        TextPainter.drawFrame(barX, GameCanvas.screenHeight - 13, barWidth, 13, 6696456, 4069632);
        // The previous turn's power is drawn first and the current power over it, both scaled to
        // barWidth - 4. On a 240-pixel screen the bar is 161 wide, and power 35 of vigorMax 70
        // fills 78 pixels.
        Painter.drawRect((byte) 1, barX + 2, GameCanvas.screenHeight - 11, player.lastPower * (barWidth - 4) / GameScene.vigorMax, 9, true, 0, 2188462, 2000);
        Painter.drawRect((byte) 1, barX + 2, GameCanvas.screenHeight - 11, player.power * (barWidth - 4) / GameScene.vigorMax, 9, true, 0, 16753970, 2000);
        Painter.setClip(barX, GameCanvas.screenHeight - 11, barWidth, 5);
        for (int i = 0; i < barWidth / 15 + 1; i++) {
            Painter.drawImage(22, barX + 5 + 15 * i, GameCanvas.screenHeight - 11, 0);
        }
        Painter.resetClip();
        Painter.drawImage(21, barX - 3 + player.power * (barWidth - 4) / GameScene.vigorMax, GameCanvas.screenHeight - 13, 0);
        TextPainter.drawSmallDigits(1, "" + player.power, GameCanvas.screenWidth - barX, GameCanvas.screenHeight - 13, 2000);
        Painter.drawImage(20, 0, GameCanvas.screenHeight - 66, 0);
        // The dial needle is 16 pixels long; each trig result is multiplied by that radius and
        // divided by 100000.
        int dialX = TextPainter.cos(player.angle) * 16 / 100000;
        int dialY = TextPainter.sin(player.angle) * 16 / 100000;
        Painter.drawLine(20, GameCanvas.screenHeight - 47, 20 + dialX, GameCanvas.screenHeight - 47 - dialY, 0, 65140, 2000);
        Painter.drawLine(20, GameCanvas.screenHeight - 46, 20 + dialX, GameCanvas.screenHeight - 46 - dialY, 0, 65140, 2000);
        Painter.drawRect((byte) 1, 18, GameCanvas.screenHeight - 46, 5, 2, true, 0, 16711680, 2000);
        Painter.drawRect((byte) 1, 19, GameCanvas.screenHeight - 48, 3, 5, true, 0, 16711680, 2000);
        TextPainter.drawDigits(1, GameScene.player.angle < 10 ? "0" + GameScene.player.angle : "" + GameScene.player.angle, 10, GameCanvas.screenHeight - 42, 2000);
        if (isDrawAnger) {
            TextPainter.drawFrame(GameCanvas.screenWidth - 30, GameCanvas.screenHeight - 50, 30, 30, 16774001, -1);
            Painter.drawRect((byte) 1, GameCanvas.screenWidth - 29, GameCanvas.screenHeight - 49, 27, 27, false, 0, 10632964, 2000);
            Painter.drawRect((byte) 1, GameCanvas.screenWidth - 28, GameCanvas.screenHeight - 48, 25, 25, false, 0, 13662470, 2000);
            // The anger gauge fills up from the bottom and is 24 pixels full at angerMaxValue, so
            // anger 50 of 100 fills 12. A full gauge flashes every third frame.
            Painter.drawRect((byte) 1, GameCanvas.screenWidth - 27, GameCanvas.screenHeight - 23 - GameScene.angerValue * 24 / angerMaxValue, 24, GameScene.angerValue * 24 / angerMaxValue, true, 0, 16707595, 2000);
            if (angerValue >= angerMaxValue && frameCount % 3 == 1) {
                Painter.drawRect((byte) 1, GameCanvas.screenWidth - 27, GameCanvas.screenHeight - 47, 24, 24, true, 0, 16691467, 2000);
            }
            Painter.drawImage(51, GameCanvas.screenWidth - 25, GameCanvas.screenHeight - 45, 20);
        }
        if (battleStage == 1) {
            // Ten aiming dots start 37 pixels ahead of the player and 27 above its feet, and step
            // along the aim angle.
            int aimX = TextPainter.cos(GameScene.player.getAimAngle()) * 50 / 10;
            int aimY = TextPainter.sin(GameScene.player.getAimAngle()) * 50 / 10;
            int startX = GameScene.player.x + (GameScene.player.direction == 0 ? -37 : 37) - GameScene.cameraX;
            int startY = GameScene.player.y - 27 - GameScene.cameraY;
            for (int i = 0; i < 10; i++) {
                Painter.drawRect((byte) 1, startX + aimX * i / 100000, startY - aimY * i / 100000, 3, 3, true, 0, 16721160, GameScene.player.y - 1);
            }
            // Until charging starts, two arrows at the screen edges move by a pixel every two
            // frames.
            if (!GameScene.playerTurnDone) {
                Painter.drawImageTransformed(62, 0 + (frameCount % 4 > 1 ? -1 : 1), GameCanvas.screenHeight / 2 - 12, 20, 6, 2000);
                Painter.drawImageTransformed(62, GameCanvas.screenWidth + (frameCount % 4 > 1 ? 1 : -1), GameCanvas.screenHeight / 2 - 12, 24, 5, 2000);
            }
        }
        this.drawShortcuts();
        GameScene.drawButtons();
    }

    private void drawShortcuts() {
        int size = shortcutHistory.size();
        int index = 0;
        while (index < size) {
            Shortcut shortcut = (Shortcut) shortcutHistory.elementAt(index);
            shortcut.draw(52 + 21 * index, GameCanvas.screenHeight - 42);
            ++index;
        }
    }

    private void updateShortcutsDraw() {
        int index = shortcutHistory.size() - 1;
        while (index >= 0) {
            Shortcut shortcut = (Shortcut) shortcutHistory.elementAt(index);
            shortcut.update();
            --index;
        }
    }

    /**
     * Counts the turn timer only once the intro banner has left; isIntroShowing also advances and
     * draws the banner.
     */
    private void drawTurnTimer(Graphics graphics) {
        if (!this.isIntroShowing()) {
            this.updateTurnTimer();
        }
    }

    /**
     * With turnTimer 20 the turn lasts 240 counted frames; at 0 the enemy turn starts. The timer
     * is shown with two digits.
     */
    private void updateTurnTimer() {
        if (battleStage == 1) {
            if (!Config.freezeTimer && GameScene.isControlled && !GameScene.playerTurnDone && GameScene.frameCount % 12 == 0) {
                --turnTimer;
            }
            if (turnTimer <= 0) {
                this.enemyBoutStart();
            }
            TextPainter.drawDigits(5, turnTimer > 9 ? "" + turnTimer : "0" + turnTimer, GameCanvas.screenWidth / 2 - TextPainter.digitWidths[5], 3, 2000);
        }
    }

    // Slides the bout banner across the screen; returns true while it is shown.
    private boolean isIntroShowing() {
        // Phase 0 slides in from the right at a speed that falls by screenWidth / 15 each frame:
        // 80, 64, 48 pixels on a 240-pixel screen. The banner snaps to the centre once past it.
        // Later phases count frames; after phase 5 it accelerates left by 30 more each frame and
        // ends below x -200, unlocking attacks. With hp at 0 it is not shown.
        if (this.isIntroRunning && GameScene.hp > 0) {
            this.introX += this.introVelocity;
            if (this.introPhase == 0) {
                this.introVelocity += GameCanvas.screenWidth / 15;
                if (this.introX < GameCanvas.screenWidth / 2 - Painter.getImageWidth(17) / 2) {
                    this.introX = (short) (GameCanvas.screenWidth / 2 - Painter.getImageWidth(17) / 2);
                    this.introVelocity = 0;
                    ++this.introPhase;
                }
            } else {
                ++this.introPhase;
                if (this.introPhase > 5) {
                    this.introVelocity -= 30;
                }
                if (this.introX < -200) {
                    this.isIntroRunning = false;
                    GameScene.canAttack = true;
                }
            }
            Painter.drawImage(17, this.introX, this.introY, 0);
            return true;
        }
        return false;
    }

    /**
     * Each enemy hit adds one to the combo and 4 to anger, capped at angerMaxValue, so 25 hits
     * fill a meter of 100. It also shows the combo popup for 30 frames.
     */
    public void addAnger() {
        ++this.comboCount;
        GameScene.angerValue += 4;
        if (angerValue >= angerMaxValue) {
            GameScene.angerValue = angerMaxValue;
        }
        this.popupTimer = 30;
    }

    private void drawAnger() {
        if (this.comboCount > 0 && this.popupTimer > 0) {
            --this.popupTimer;
            Painter.drawImage(11, GameCanvas.screenWidth - 2, GameCanvas.screenHeight / 3, 24);
            TextPainter.drawSmallDigits(6, (this.comboCount < 10 ? "0" : "") + this.comboCount, GameCanvas.screenWidth - 37, GameCanvas.screenHeight / 3 + 7, 2000);
        }
    }

    /**
     * Removes the enemies queued in removedEnemies, then rebuilds sprites, including enemies only
     * when enemyVisible is set.
     */
    private synchronized void flushDirty() {
        int size = this.removedEnemies.size();
        if (dirtyFlag || size > 0) {
            int index = size - 1;
            while (index >= 0) {
                enemies.removeElement(this.removedEnemies.elementAt(index));
                this.removedEnemies.removeElementAt(index);
                --index;
            }
            GameScene.updateSprites(enemyVisible);
            dirtyFlag = false;
        }
    }

    /**
     * The name banner grows by (fontHeight + 2) / 4 pixels a frame until it is fontHeight + 4
     * tall; with fontHeight 14 it takes five frames to reach 20. It then shows the title and hides
     * after 21 more frames. Nothing is shown while an overlay is up.
     */
    private void drawHudTop(int x, int y) {
        if (!showsMapName || GameCanvas.overlayShown) {
            return;
        }
        boolean opened = true;
        nameBannerW = (short) (GameCanvas.screenWidth + 8);
        if (nameBannerH < GameCanvas.fontHeight + 4) {
            nameBannerH += (GameCanvas.fontHeight + 2) / 4;
            opened = false;
        }
        if (nameBannerH > 0) {
            GameCanvas.drawBox(x - nameBannerW / 2, y - nameBannerH / 2, nameBannerW, nameBannerH);
        }
        if (opened) {
            ++nameBannerTimer;
            if (nameBannerTimer > 20) {
                GameScene.showsMapName = false;
            }
            Painter.drawText(mapTitle, x, y - GameCanvas.fontHeight / 2, 17, 16777215, 2000);
        }
    }

    /**
     * Each character of the string becomes one key value, and characters other than the digits, *
     * and # are skipped. teachKeyDone is sized to match the list.
     */
    private void setTeachKeys(String string) {
        if (shortcutTeachList == null) {
            shortcutTeachList = new Vector();
        }
        shortcutTeachList.removeAllElements();
        int length = string.length();
        int index = 0;
        while (index < length) {
            String key = string.substring(index, index + 1);
            if (key.equals("2")) {
                shortcutTeachList.addElement(new Integer(8200));
            } else if (key.equals("4")) {
                shortcutTeachList.addElement(new Integer(32800));
            } else if (key.equals("6")) {
                shortcutTeachList.addElement(new Integer(65664));
            } else if (key.equals("8")) {
                shortcutTeachList.addElement(new Integer(16896));
            } else if (key.equals("5")) {
                shortcutTeachList.addElement(new Integer(131136));
            } else if (key.equals("*")) {
                shortcutTeachList.addElement(new Integer(2048));
            } else if (key.equals("#")) {
                shortcutTeachList.addElement(new Integer(4096));
            } else if (key.equals("7")) {
                shortcutTeachList.addElement(new Integer(256));
            } else if (key.equals("9")) {
                shortcutTeachList.addElement(new Integer(1024));
            } else if (key.equals("0")) {
                shortcutTeachList.addElement(new Integer(2));
            } else if (key.equals("1")) {
                shortcutTeachList.addElement(new Integer(4));
            } else if (key.equals("3")) {
                shortcutTeachList.addElement(new Integer(16));
            }
            ++index;
        }
        this.teachKeyDone = new boolean[shortcutTeachList.size()];
    }

    /**
     * Also resets frameCount, which drives the shake parity and the turn-timer ticks as well.
     */
    public static void playFlash(int color, int time) {
        GameScene.flashActive = true;
        GameScene.frameCount = 0;
        GameScene.flashColor = color;
        GameScene.flashTime = time;
    }

    /**
     * Draws each slot's button image, the shortcut it holds (updating it here too), and its label.
     */
    public static void drawButtons() {
        int index = 0;
        while (index < buttonPositions.length) {
            Painter.drawImage(24, buttonPositions[index][0], buttonPositions[index][1], 20);
            if (shortcuts[index] != null) {
                shortcuts[index].update();
                shortcuts[index].draw(buttonPositions[index][0] + 12, buttonPositions[index][1] + 20);
            }
            TextPainter.drawDigits(2, buttonLabels[index], buttonPositions[index][0], buttonPositions[index][1], 2000);
            ++index;
        }
    }

    /**
     * Moves a shortcut from the field into the first free slot; when all four are full, it is not
     * stored anywhere.
     */
    public static void pushShortcut(Shortcut shortcut) {
        GameScene.removeEffectSprite(shortcut);
        shortcut.setState(2);
        int index = 0;
        while (index < shortcuts.length) {
            if (shortcuts[index] == null) {
                shortcuts[index] = shortcut;
                break;
            }
            ++index;
        }
    }

    public static void clearShortcut(int slot) {
        shortcuts[slot] = null;
    }

    /**
     * An empty slot does nothing, and the slot is emptied after use.
     */
    public void useShortcut(int slot) {
        this.applyShortcut(GameScene.player, shortcuts[slot]);
        GameScene.clearShortcut(slot);
    }

    /**
     * Activates a shortcut on a character. The history holds at most 8, and when full the oldest
     * is dropped and undone on the player. An active shortcut of the same type is taken out first:
     * for type 1 only when its value matches, never for type 2, so accuracy boosts stack. The new
     * one is then added and applied: type 1 adds power, 2 adds accuracy, 3 sets multi-shot, 4 sets
     * special shot, and 5 sets all three.
     */
    public void applyShortcut(Character character, Shortcut shortcut) {
        if (shortcut == null) {
            return;
        }
        shortcut.setState(3);
        if (shortcutHistory.size() >= 8) {
            Shortcut oldest = (Shortcut) shortcutHistory.elementAt(0);
            shortcutHistory.removeElementAt(0);
            this.removeShortcut(oldest);
        }
        int size = shortcutHistory.size();
        int index = 0;
        while (index < size) {
            Shortcut active = (Shortcut) shortcutHistory.elementAt(index);
            if (active.type == shortcut.type) {
                if (active.type == 1) {
                    if (shortcut.value == active.value) {
                        shortcutHistory.removeElementAt(index);
                        this.removeShortcut(shortcut);
                        break;
                    }
                } else if (active.type != 2) {
                    shortcutHistory.removeElementAt(index);
                    this.removeShortcut(shortcut);
                    break;
                }
            }
            ++index;
        }
        shortcutHistory.addElement(shortcut);
        switch (shortcut.type) {
            case 1: {
                character.powerBonus += shortcut.value;
                return;
            }
            case 2: {
                character.accuracyBonus += shortcut.value;
                return;
            }
            case 3: {
                character.multiShot = shortcut.value;
                return;
            }
            case 4: {
                character.specialShot = (short) shortcut.value;
                return;
            }
            case 5: {
                character.powerBonus = 2;
                character.accuracyBonus = 50;
                character.multiShot = 2;
                return;
            }
            default:
                return;
        }
    }

    /**
     * Undoes a shortcut on the player, whichever character it was applied to: additive types
     * subtract their value, and the others reset to 0.
     */
    public void removeShortcut(Shortcut shortcut) {
        switch (shortcut.type) {
            case 1: {
                GameScene.player.powerBonus -= shortcut.value;
                break;
            }
            case 2: {
                GameScene.player.accuracyBonus -= shortcut.value;
                break;
            }
            case 3: {
                GameScene.player.multiShot = 0;
                break;
            }
            case 4: {
                GameScene.player.specialShot = 0;
                break;
            }
            case 5: {
                GameScene.player.powerBonus = 0;
                GameScene.player.accuracyBonus = 0;
                GameScene.player.multiShot = 0;
                break;
            }
            default:
                break;
        }
    }

    private void drawBouts(Graphics graphics) {
        int size = bouts.size();
        int index = 0;
        while (index < size) {
            ((Bout) bouts.elementAt(index)).draw(graphics);
            ++index;
        }
        if (floatingTexts != null) {
            int textIndex = floatingTexts.size() - 1;
            while (textIndex >= 0) {
                Unit text = (Unit) floatingTexts.elementAt(textIndex);
                text.draw(text.x - cameraX, text.y - cameraY, 2000);
                --textIndex;
            }
        }
    }

    /**
     * Draws sprites in array order, skipping those off screen; NPCs are drawn without that check.
     */
    private void drawSprites(Graphics graphics) {
        if (sprites != null) {
            int length = sprites.length;
            int index = 0;
            while (index < length) {
                if (sprites[index] != null && sprites[index].alive && !GameScene.isOffScreen(sprites[index])) {
                    sprites[index].draw(sprites[index].x - GameScene.getCameraX(), sprites[index].y - GameScene.getCameraY());
                }
                ++index;
            }
        }
        int npcIndex = npcs.size() - 1;
        while (npcIndex >= 0) {
            Unit npc = (Unit) npcs.elementAt(npcIndex);
            npc.draw(npc.x - GameScene.getCameraX(), npc.y - GameScene.getCameraY());
            --npcIndex;
        }
    }

    /**
     * Jumps the camera so the unit is centred within the camera bounds, then keeps following it in
     * mode 2.
     */
    public static void focusOn(Unit unit) {
        if (unit == null) {
            return;
        }
        int left = unit.x - GameScene.getViewWidth() / 2;
        int top = unit.y - GameScene.getViewHeight() / 2;
        int clampedX = Math.max(left, cameraMinX);
        int clampedY = Math.max(top, cameraMinY);
        GameScene.setCameraPosition(Math.min(clampedX, cameraMaxX - GameScene.getViewWidth()), Math.min(clampedY, cameraMaxY - GameScene.getViewHeight()));
        cameraMode = 2;
        GameScene.cameraTarget = unit;
    }

    public static void setNameBanner(String string) {
        GameScene.mapTitle = string;
        GameScene.nameBannerW = 0;
        GameScene.nameBannerH = 0;
        GameScene.nameBannerTimer = 0;
        GameScene.showsMapName = true;
    }

    public void spawnPlayer(int type) {
        Character hero = new Character(this);
        hero.init(type);
        GameScene.setPlayer(hero);
    }

    /**
     * Rewrites the "ddt1" store from scratch in a fixed order: saveSlots (2 bytes), levelStars by
     * player then level (40), and labels (100), 142 bytes in all. loadProgress must read in the
     * same order. Write errors are ignored, and GameScreen.saveRecords runs in any case.
     */
    public static void saveProgress() {
        SaveStore store = new SaveStore();
        SaveStore.deleteStore("ddt1");
        store.openStore("ddt1", 6);
        try {
            for (int i = 0; i < saveSlots.length; i++) {
                store.writeByte(saveSlots[i]);
            }
            for (int i = 0; i < levelStars.length; i++) {
                for (int j = 0; j < levelStars[i].length; j++) {
                    store.writeByte(levelStars[i][j]);
                }
            }
            int length = labels.length;
            for (int i = 0; i < length; i++) {
                store.writeByte(labels[i]);
            }
            store.close();
        } catch (Exception exception) {
        }
        GameScreen.saveRecords();
    }

    /**
     * Reads back in the order saveProgress writes. Without the store the current values stay, and
     * a read error keeps the bytes read so far.
     */
    public static void loadProgress() {
        SaveStore store = new SaveStore();
        if (store.openStore("ddt1", 1)) {
            try {
                for (int i = 0; i < saveSlots.length; i++) {
                    saveSlots[i] = store.readByte();
                }
                for (int i = 0; i < levelStars.length; i++) {
                    for (int j = 0; j < levelStars[i].length; j++) {
                        levelStars[i][j] = store.readByte();
                    }
                }
                int length = labels.length;
                for (int i = 0; i < length; i++) {
                    labels[i] = store.readByte();
                }
                store.close();
            } catch (Exception exception) {
            }
        }
    }

    public static void noop() {
    }

    /**
     * An index past the end is logged and gives -1 instead of a value.
     */
    public static int getLabel(int index) {
        if (index >= labels.length) {
            GameCanvas.log("getLabel wrong:" + index + " >=" + labels.length);
            return -1;
        }
        return labels[index];
    }

    /**
     * An index past the end is logged, and the write is skipped. Values are stored as bytes, so
     * 200 reads back as -56.
     */
    public static void setLabel(int index, int value) {
        if (index >= labels.length) {
            GameCanvas.log("setLabel wrong:" + index + " >=" + labels.length);
            return;
        }
        labels[index] = (byte) value;
    }

    public static int getSaveLabel(int index) {
        if (index >= saveLabels.length) {
            GameCanvas.log("getSaveLabel wrong:" + index + " >=" + saveLabels.length);
            return -1;
        }
        return saveLabels[index];
    }

    public static void setSaveLabel(int index, int value) {
        if (index >= saveLabels.length) {
            GameCanvas.log("setSaveLabel wrong:" + index + " >=" + saveLabels.length);
            return;
        }
        saveLabels[index] = (byte) value;
    }

    /**
     * Label commands. setLabel and setSaveLabel read the value before the index, so scripts give
     * the index first; getLabel and setLabel also print a trace to standard output.
     */
    private boolean handleLabelMessage(ScriptMessage scriptMessage, String string) {
        if (string.equals("getLabel")) {
            int index = scriptMessage.readInt();
            scriptMessage.returnInt(GameScene.getLabel(index));
            System.out.println("-----getLabel------  " + index + " " + GameScene.getLabel(index));
        } else if (string.equals("setLabel")) {
            int value = scriptMessage.readInt();
            int index = scriptMessage.readInt();
            GameScene.setLabel(index, value);
            System.out.println("-----setLabel------  " + index + " " + value);
        } else if (string.equals("getSaveLabel")) {
            scriptMessage.returnInt(GameScene.getSaveLabel(scriptMessage.readInt()));
        } else if (string.equals("setSaveLabel")) {
            int value = scriptMessage.readInt();
            GameScene.setSaveLabel(scriptMessage.readInt(), value);
            GameScreen.saveRecords();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Remembers the directory of the path ("/map/a_object.obj" gives "/map", "a.obj" gives "") and
     * opens the file as a class resource; the result also sets mapLoaded for loadMapSlot.
     */
    public boolean openMapFile(String path) {
        int slash = path.lastIndexOf('/');
        mapDir = null;
        if (slash < 1)
            mapDir = "";
        else
            mapDir = path.substring(0, slash);
        // "a".getClass() is String.class, and a path starting with "/" is looked up from the root
        // of the resources.
        mapStream = "a".getClass().getResourceAsStream(path);
        mapLoaded = mapStream != null;
        if (!mapLoaded)
            System.out.println("\u5730\u56fe\u6587\u4ef6\u8bfb\u53d6\u9519\u8bef  " + path);
        return mapLoaded;
    }

    /**
     * Reads the map in slots that handleLoadStage calls one after another. Slot 1 sets the default
     * 38 by 20 tiles, checks the 4-byte header and a version byte of 1, and reads a 2-byte object
     * count. Each object then gives a type byte, a param byte, x and y shorts, a resource string
     * and an extra int, passed to addObject. A bad header returns false, a read error is only
     * logged, and the stream is closed either way.
     */
    public boolean loadMapSlot(int id) {
        if (!mapLoaded) return false;
        switch (id) {
            case 0:
            case 2:
                break;
            case 1:
                mapCols = 38;
                mapRows = 20;
                if (mapStream != null) {
                    try {
                        if (TextPainter.readInt(mapStream, 0) != 1112490570)
                            return false;
                        if (TextPainter.readByte(mapStream) != 1)
                            return false;
                        int count = TextPainter.readShort(mapStream, 1);
                        for (int idx = 0; idx < count; idx++) {
                            int type = TextPainter.readByte(mapStream);
                            int sprite = TextPainter.readByte(mapStream);
                            int x = TextPainter.readShort(mapStream, 1);
                            int y = TextPainter.readShort(mapStream, 1);
                            String key = TextPainter.readString(mapStream, 0);
                            int extra = TextPainter.readInt(mapStream, 1);
                            if (!addObject(type, sprite, x, y, key, extra))
                                return false;
                        }
                    } catch (IOException e) {
                        GameCanvas.log("\u5bf9\u8c61\u52a0\u8f7d\u51fa\u9519:" + mapTitle);
                    } finally {
                        try {
                            mapStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case 3:
                // 38 by 20 tiles give a map of 608 by 320 pixels.
                mapWidth = (short) (mapCols * 16);
                mapHeight = (short) (mapRows * 16);
                mapLoaded = false;
                break;
            default:
                mapLoaded = false;
                break;
        }
        return true;
    }

    public static int getMapCols() {
        return mapCols;
    }

    public static int getMapRows() {
        return mapRows;
    }

    /**
     * Clamps each axis to 0..map size - view size, and to 0 when the view is larger than the map:
     * with a 608-pixel map and a 240-pixel view, x 400 becomes 368.
     */
    public static void setCameraPosition(int x, int y) {
        if (x < 0) {
            GameScene.cameraX = 0;
        } else if (x + viewWidth > mapWidth) {
            GameScene.cameraX = mapWidth - viewWidth;
            if (GameScene.cameraX < 0) {
                GameScene.cameraX = 0;
            }
        } else {
            GameScene.cameraX = x;
        }
        if (y < 0) {
            GameScene.cameraY = 0;
        } else if (y + viewHeight > mapHeight) {
            GameScene.cameraY = mapHeight - viewHeight;
            if (GameScene.cameraY < 0) {
                GameScene.cameraY = 0;
            }
        } else {
            GameScene.cameraY = y;
        }
    }

    /**
     * Negative sizes become 0; any other size is taken as given, even when it is larger than the
     * map.
     */
    public void setViewSize(int width, int height) {
        if (width < 0) {
            GameScene.viewWidth = 0;
        } else if (width > mapWidth) {
            GameScene.viewWidth = width;
        } else {
            GameScene.viewWidth = width;
        }
        if (height < 0) {
            GameScene.viewHeight = 0;
        } else if (height > mapHeight) {
            GameScene.viewHeight = height;
        } else {
            GameScene.viewHeight = height;
        }
    }

    public void moveCamera(int dx, int dy) {
        GameScene.setCameraPosition(cameraX + dx, cameraY + dy);
    }

    public static int getCameraX() {
        return cameraX;
    }

    public static int getCameraY() {
        return cameraY;
    }

    public static int getViewWidth() {
        return viewWidth;
    }

    public static int getViewHeight() {
        return viewHeight;
    }

    public static void resetEnemyData() {
        geoLoaded = false;
        unusedRef = null;
        unusedBytesD = null;
        unusedShortsD = null;
        unusedShortsE = null;
        unusedBytesE = null;
        unusedBytesF = null;
        unusedBytesG = null;
    }

    public static void resetSaveData() {
        unusedGrid = null;
        unusedBytesC = null;
        unusedShortsC = null;
        unusedFlagH = false;
    }

    public static void resetSiteData() {
        unusedList = null;
        unusedBytes = null;
        unusedFlagF = false;
    }

    public static void resetAll() {
        unusedFlagG = false;
        unusedShortsA = null;
        unusedShortsB = null;
    }
}
