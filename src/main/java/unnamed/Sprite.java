package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame data read from a ".sprite" file, and the animation and frame shown. The file is text:
 * "frame W H" (the image holds one row of frames per animation), one "anim N" line per
 * animation of N frames, any number of "hit DX DY W H" parts and an optional "bounds DX DY W H"
 * solid box, all measured from the anchor at the bottom centre.
 */
public class Sprite {
    public int resId;
    private Image image;
    private int frameWidth;
    private int frameHeight;
    private int[] frameCounts;
    private short[][] hitBoxes;
    private short[] bounds;
    private int animation;
    private int frame;
    private boolean finished;

    Sprite(String data, Image image) {
        this.image = image;
        String[] rows = TextPainter.splitText(data, '\n');
        // Each list is sized to the number of rows, which bounds how many anim and hit lines there
        // can be.
        int[] counts = new int[rows.length];
        short[][] hits = new short[rows.length][];
        int animationCount = 0;
        int hitCount = 0;
        for (int i = 0; i < rows.length; i++) {
            // Blank rows and unknown keywords match none of the branches below and are ignored.
            String[] words = TextPainter.splitText(rows[i].trim(), ' ');
            if (words[0].equals("frame")) {
                frameWidth = Integer.parseInt(words[1]);
                frameHeight = Integer.parseInt(words[2]);
            } else if (words[0].equals("anim")) {
                counts[animationCount++] = Integer.parseInt(words[1]);
            } else if (words[0].equals("hit")) {
                hits[hitCount++] = toBox(words);
            } else if (words[0].equals("bounds")) {
                bounds = toBox(words);
            }
        }
        frameCounts = new int[animationCount];
        System.arraycopy(counts, 0, frameCounts, 0, animationCount);
        hitBoxes = new short[hitCount][];
        System.arraycopy(hits, 0, hitBoxes, 0, hitCount);
    }

    /**
     * The copy shares the parsed arrays and the image but has its own animation, frame and
     * finished flag. This lets several units use one loaded file.
     */
    Sprite(Sprite shared) {
        resId = shared.resId;
        image = shared.image;
        frameWidth = shared.frameWidth;
        frameHeight = shared.frameHeight;
        frameCounts = shared.frameCounts;
        hitBoxes = shared.hitBoxes;
        bounds = shared.bounds;
    }

    private static short[] toBox(String[] words) {
        short[] box = new short[4];
        for (int i = 0; i < 4; i++) {
            box[i] = (short) Integer.parseInt(words[i + 1]);
        }
        return box;
    }

    public int getWidth() {
        return frameWidth;
    }

    public int getHeight() {
        return frameHeight;
    }

    /** Hit part i as {dx, dy, w, h}, or null past the last. */
    public short[] getHitBox(int index) {
        return index < hitBoxes.length ? hitBoxes[index] : null;
    }

    public short[] getBounds() {
        return bounds;
    }

    /** Restarts only when the animation changes. */
    public void setAnimation(int animation) {
        // Setting the same animation again keeps the current frame, so callers may set it every
        // frame.
        if (animation != this.animation) {
            this.animation = animation;
            frame = 0;
            finished = false;
        }
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public int getFrameCount() {
        // Throws when the current animation has no anim line.
        return frameCounts[animation];
    }

    /** Advances and wraps; isFinished() is true just after the step that completed the animation. */
    public void nextFrame() {
        // finished is set on the wrapping step and cleared by the next one. A 3-frame animation
        // reports it once every 3 steps.
        finished = ++frame >= frameCounts[animation];
        if (finished) {
            frame = 0;
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public void draw(int x, int y, int layer) {
        // Frame f of animation a is cut at (f * W, a * H). For example, with W 32 and H 40, frame
        // 2 of animation 1 starts at (64, 40).
        Painter.drawRegion(image, frame * frameWidth, animation * frameHeight, frameWidth, frameHeight, 0, x, y, Graphics.BOTTOM | Graphics.HCENTER, layer);
    }
}
