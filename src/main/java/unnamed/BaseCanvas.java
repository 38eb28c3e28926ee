package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameCanvas keeps on its stack: the battle (GameScene) or the menus (GameScreen).
 */
public abstract class BaseCanvas {
    public int viewWidth;
    public byte sceneType;
    public byte sceneState;
    public int loadTimer;
    public GameCanvas renderer;
    public int rendererId;

    /**
     * Only the width is kept; the height is not stored.
     */
    public BaseCanvas(int width, int height) {
        viewWidth = width;
    }

    public void setSceneType(int type) {
        sceneType = (byte) type;
        // A new scene type starts its load timer again at 0.
        loadTimer = 0;
    }

    public void changeScene(int scene) {
        sceneState = (byte) scene;
    }

    public void update() {
    }

    public void render(Graphics graphics) {
    }
}
