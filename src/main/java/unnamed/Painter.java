/*
 * Draw calls are queued as entries ordered by layer, and flush replays them onto a Graphics in
 * that order and then empties the queue. Images, sprite frame data and parsed scripts are cached
 * in hashtables keyed by id or path and kept until the matching release call. The clip set by
 * setClip is stored with each entry when it is queued, so it must be set before the draw calls it
 * should cover and reset after them. Each frame, runScripts executes the scripts that startScript
 * put on the running list.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A draw queue sorted by layer, the image, sprite and text resources, and the running scripts.
 * Calls without a layer draw at 2000.
 */
public class Painter {
    /**
     * Kind codes are the first int of every entry; flush switches on them, and any kind not
     * matched draws as text.
     */
    private static final int IMAGE = 0;
    private static final int RECT = 1;
    private static final int LINE = 2;
    private static final int TEXT = 3;
    // Each entry is {int[] {kind, layer, arguments...}, image or text, clip}.
    private static Vector queue = new Vector();
    /**
     * Each queued entry keeps a reference to this array; setClip makes a new one, so entries
     * queued earlier keep their area. Null means the whole screen.
     */
    private static int[] clip;
    private static Hashtable images = new Hashtable();
    private static Hashtable animations = new Hashtable();
    private static Hashtable scripts = new Hashtable();
    static Vector running = new Vector();

    private static void add(Object ref, int[] entry) {
        int index = queue.size();
        // Steps back only past entries of a strictly higher layer, so equal layers draw in call
        // order. Example: with layers 1999, 2000, 2000 queued, a new 2000 goes to index 3, and a
        // new 1999 stops at index 1, after the existing 1999.
        while (index > 0 && ((int[]) ((Object[]) queue.elementAt(index - 1))[0])[1] > entry[1]) {
            --index;
        }
        queue.insertElementAt(new Object[]{entry, ref, clip}, index);
    }

    static void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor, int layer) {
        if (image != null) {
            // A null image queues nothing, and anchor 0 becomes TOP|LEFT.
            add(image, new int[]{IMAGE, layer, srcX, srcY, width, height, transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor});
        }
    }

    public static void drawImage(int imageId, int x, int y, int anchor) {
        drawImageTransformed(imageId, x, y, anchor, 0, 2000);
    }

    public static void drawImageTransformed(int imageId, int x, int y, int anchor, int transform, int layer) {
        Image image = getImage(imageId);
        if (image != null) {
            drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor, layer);
        }
    }

    public static void drawImageRegion(int imageId, int x, int y, int srcX, int srcY, int width, int height, int anchor) {
        drawSpriteFrame(imageId, x, y, srcX, srcY, width, height, anchor, 0, 2000);
    }

    public static void drawSpriteFrame(int imageId, int x, int y, int srcX, int srcY, int width, int height, int anchor, int transform, int layer) {
        drawRegion(getImage(imageId), srcX, srcY, width, height, transform, x, y, anchor, layer);
    }

    public static int getImageWidth(int imageId) {
        Image image = getImage(imageId);
        return image == null ? 0 : image.getWidth();
    }

    /**
     * Mode 1 is a plain rectangle, 2 a rounded one and 8 a translucent fill in ARGB.
     */
    public static void drawRect(byte mode, int x, int y, int width, int height, boolean fill, int unused, int color, int layer) {
        // Index 2 holds the mode that picks the branch in flush, index 7 the fill flag as 1 or 0,
        // and index 8 the color.
        add(null, new int[]{RECT, layer, mode, x, y, width, height, fill ? 1 : 0, color});
    }

    public static void drawLine(int x1, int y1, int x2, int y2, int unused, int color, int layer) {
        add(null, new int[]{LINE, layer, x1, y1, x2, y2, color});
    }

    public static void drawText(String text, int x, int y, int anchor, int color, int layer) {
        add(text, new int[]{TEXT, layer, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor, color});
    }

    public static void setClip(int x, int y, int width, int height) {
        clip = new int[]{x, y, width, height};
    }

    public static void resetClip() {
        clip = null;
    }

    public static void flush(Graphics g) {
        g.setFont(Font.getDefaultFont());
        int size = queue.size();
        for (int i = 0; i < size; i++) {
            Object[] item = (Object[]) queue.elementAt(i);
            int[] e = (int[]) item[0];
            int[] area = (int[]) item[2];
            // Every entry sets its own clip, so one entry's area never carries over to the next.
            if (area == null) {
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            } else {
                g.setClip(area[0], area[1], area[2], area[3]);
            }
            switch (e[0]) {
                case IMAGE:
                    g.drawRegion((Image) item[1], e[2], e[3], e[4], e[5], e[6], e[7], e[8], e[9]);
                    break;
                case RECT:
                    g.setColor(e[8]);
                    if (e[2] == 8) {
                        // The pixels are cut to the screen first: the emulator's drawRGB does not clip.
                        int left = Math.max(e[3], 0);
                        int top = Math.max(e[4], 0);
                        // Example on a 176-wide screen: x -5 and width 20 give left 0 and width
                        // 15.
                        int width = Math.min(e[3] + e[5], GameCanvas.screenWidth) - left;
                        int height = Math.min(e[4] + e[6], GameCanvas.screenHeight) - top;
                        // A rectangle wholly off screen gets a negative width or height, clamped
                        // to 0, so the array is empty and nothing is drawn.
                        int[] argb = new int[Math.max(0, width) * Math.max(0, height)];
                        for (int j = 0; j < argb.length; j++) {
                            argb[j] = e[8];
                        }
                        if (argb.length > 0) {
                            // The scan length equals the width because the array holds only the
                            // cut area, and processAlpha true makes the high byte of the color act
                            // as alpha.
                            g.drawRGB(argb, 0, width, left, top, width, height, true);
                        }
                    } else if (e[2] == 2) {
                        if (e[7] != 0) {
                            g.fillRoundRect(e[3], e[4], e[5], e[6], 8, 8);
                        } else {
                            // The outline is drawn one pixel smaller so it covers the same width
                            // by height pixels as the filled shape.
                            g.drawRoundRect(e[3], e[4], e[5] - 1, e[6] - 1, 8, 8);
                        }
                    } else if (e[7] != 0) {
                        g.fillRect(e[3], e[4], e[5], e[6]);
                    } else {
                        g.drawRect(e[3], e[4], e[5] - 1, e[6] - 1);
                    }
                    break;
                case LINE:
                    g.setColor(e[6]);
                    g.drawLine(e[2], e[3], e[4], e[5]);
                    break;
                default:
                    g.setColor(e[5]);
                    g.drawString((String) item[1], e[2], e[3], e[4]);
                    break;
            }
        }
        queue.removeAllElements();
    }

    private static Image getImage(int imageId) {
        Integer key = new Integer(imageId);
        Image image = (Image) images.get(key);
        // A failed load is not stored, so a missing image is tried again and logged on every call.
        if (image == null) {
            image = loadImage("/img/" + imageId + ".png");
            if (image != null) {
                images.put(key, image);
            }
        }
        return image;
    }

    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            GameCanvas.log("image missing: " + path);
            return null;
        }
    }

    public static void releaseImages() {
        images.clear();
    }

    /**
     * A new sprite over the frame data of the file, which is read once and kept until
     * releaseAnimations. The paths get ".sprite" and ".png" when they lack them.
     */
    public static Sprite loadAnimation(String data, String image) {
        if (!data.endsWith(".sprite")) {
            data += ".sprite";
        }
        if (!image.endsWith(".png")) {
            image += ".png";
        }
        Sprite shared = (Sprite) animations.get(data);
        if (shared == null) {
            shared = new Sprite(readResource(data), loadImage(image));
            // The id is the number of cached sprites before this one, so ids run 0, 1, 2 until
            // releaseAnimations clears the table.
            shared.resId = animations.size();
            animations.put(data, shared);
        }
        // Each caller gets a new Sprite made from the shared one, built from the cached data.
        return new Sprite(shared);
    }

    public static void releaseAnimations() {
        animations.clear();
    }

    public static String readResource(String path) {
        try {
            InputStream in = Painter.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int count;
            // Reads until read returns 0 or -1, then decodes all bytes as UTF-8; a missing
            // resource throws inside the try and yields an empty string.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            GameCanvas.log("resource missing: " + path);
            return "";
        }
    }

    public static String[] split(String text, int code) {
        return TextPainter.splitText(text, (char) code);
    }

    /**
     * A new message at the top of the script file, not yet running. The parsed file is shared
     * until releaseScripts.
     */
    public static ScriptMessage loadScript(String path) {
        Object[][] lines = (Object[][]) scripts.get(path);
        if (lines == null) {
            // The script is parsed once per path; later loads reuse the same line table.
            lines = ScriptMessage.parse(readResource(path));
            scripts.put(path, lines);
        }
        return new ScriptMessage(lines);
    }

    public static void startScript(ScriptMessage script) {
        // The check keeps a script from being executed twice in one frame.
        if (!running.contains(script)) {
            running.addElement(script);
        }
    }

    /**
     * Takes the message off the running list without stopping it: setActive(true) brings it back.
     */
    public static void removeScript(ScriptMessage script) {
        running.removeElement(script);
    }

    public static void endScript(ScriptMessage script, boolean result) {
        // The result is handed over before reactivation so the script sees it when it resumes, as
        // GameCanvas does for an answered question.
        script.returnBoolean(result);
        script.setActive(true);
    }

    public static void stopScripts() {
        running.removeAllElements();
    }

    public static void releaseScripts() {
        stopScripts();
        scripts.clear();
    }

    static void runScripts() {
        // Scripts run from a copy, so one that starts, removes or stops scripts during execute
        // does not disturb this loop; such changes take effect next frame.
        ScriptMessage[] list = new ScriptMessage[running.size()];
        running.copyInto(list);
        for (int i = 0; i < list.length; i++) {
            list[i].execute();
        }
    }
}
