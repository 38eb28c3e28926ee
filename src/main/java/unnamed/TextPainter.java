/*
 * Static helpers for drawing text in the default font in one of seven colours, with a one-entry
 * cache for word wrapping. They also give random numbers from GameScene.random, rectangle overlap
 * and fixed-point sine and cosine. The readers pull signed bytes, shorts, ints and length-prefixed
 * UTF-8 strings from a stream and throw EOFException at its end. drawCenteredText calls wrap to
 * measure and drawWrappedText calls it again to draw, so the cached last text and width spare the
 * second pass. clear() empties that cache.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text and number drawing, the game's arithmetic helpers and the readers of binary data.
 */
public class TextPainter {
    public static boolean playerCanBeHit;
    // The number fonts 0 to 6 are the system font in these colours.
    private static final int[] FONT_COLORS = {16777215, 16776960, 16777215, 16777215, 16724016, 16768000, 16750848};
    /**
     * Each entry holds the default font's width of '0', one per number font.
     */
    public static int[] digitWidths = new int[FONT_COLORS.length];
    private static String wrappedText;
    private static int wrappedWidth;
    private static Vector wrappedLines;

    static {
        for (int i = 0; i < digitWidths.length; i++) {
            digitWidths[i] = Font.getDefaultFont().charWidth('0');
        }
    }

    /** A number in [0, n). */
    public static int random(int n) {
        // A range of zero or less gives 0 without calling nextInt.
        return n > 0 ? GameScene.random.nextInt(n) : 0;
    }

    /** A number in [min, max). */
    public static int random(int min, int max) {
        // For example random(3, 7) gives 3 plus a number in [0, 4), so 3 to 6, and max no greater
        // than min gives min.
        return min + random(max - min);
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // The comparisons are strict, so boxes that only share an edge, such as x1 = 0, w1 = 10
        // and x2 = 10, do not intersect.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** The sine of whole degrees, times 100000. */
    public static int sin(int degrees) {
        // The cast truncates toward zero; for example sin(90) is 100000 and cos(90) is 0.
        return (int) (Math.sin(Math.toRadians(degrees)) * 100000);
    }

    public static int cos(int degrees) {
        return (int) (Math.cos(Math.toRadians(degrees)) * 100000);
    }

    public static void drawDigits(int font, String digits, int x, int y, int layer) {
        // The font number only picks the colour from FONT_COLORS, and a number past 6 throws.
        Painter.drawText(digits, x, y, Graphics.TOP | Graphics.LEFT, FONT_COLORS[font], layer);
    }

    public static void drawSmallDigits(int font, String digits, int x, int y, int layer) {
        drawDigits(font, digits, x, y, layer);
    }

    public static void drawText(int font, String text, int x, int y, int layer) {
        drawDigits(font, text, x, y, layer);
    }

    public static void drawTextRight(int font, String text, int x, int y, int layer) {
        Painter.drawText(text, x, y, Graphics.TOP | Graphics.RIGHT, FONT_COLORS[font], layer);
    }

    /** A border in the first colour around a fill in the second; -1 leaves it unfilled. */
    public static void drawFrame(int x, int y, int width, int height, int border, int fill) {
        if (fill != -1) {
            // The fill is drawn before the border, so the border stays visible on the same layer.
            Painter.drawRect((byte) 1, x, y, width, height, true, 0, fill, 2000);
        }
        Painter.drawRect((byte) 1, x, y, width, height, false, 0, border, 2000);
    }

    public static void drawRoundRect(int x, int y, int width, int height, int fill, int border) {
        Painter.drawRect((byte) 2, x, y, width, height, true, 0, fill, 2000);
        Painter.drawRect((byte) 2, x, y, width, height, false, 0, border, 2000);
    }

    public static void drawPanelWithTint(int x, int y, int width, int height, int[] colors, int unused) {
        Painter.drawRect((byte) 8, x, y, width, height, true, 0, -2147483648 | colors[0], 2000);
    }

    /**
     * Lines break at "/n" and where the width is full; what does not fit in the height is left
     * out. The lines of the last text are kept until clear().
     */
    public static void drawWrappedText(String text, int x, int y, int width, int height, int anchor, int color) {
        Vector lines = wrap(text, width);
        // Only the horizontal bits are kept; with none of them set the lines are drawn from the
        // left.
        int align = anchor & (Graphics.HCENTER | Graphics.RIGHT);
        for (int i = 0; i < lines.size() && (i + 1) * GameCanvas.lineHeight <= height; i++) {
            Painter.drawText((String) lines.elementAt(i), x, y + i * GameCanvas.lineHeight, Graphics.TOP | (align == 0 ? Graphics.LEFT : align), color, 2000);
        }
    }

    /** Wrapped lines centred on (x, y). */
    public static void drawCenteredText(String text, int x, int y, int width, int anchor, int color) {
        // The height is that of every line, so starting half of it above y centres the block and
        // lets all lines through.
        int height = wrap(text, width).size() * GameCanvas.lineHeight;
        drawWrappedText(text, x, y - height / 2, width, height, Graphics.HCENTER, color);
    }

    private static Vector wrap(String text, int width) {
        if (text.equals(wrappedText) && width == wrappedWidth) {
            return wrappedLines;
        }
        Font font = Font.getDefaultFont();
        Vector lines = new Vector();
        int start = 0;
        int index = 0;
        while (index < text.length()) {
            // The break mark is the two characters slash and n, not a newline.
            if (text.startsWith("/n", index)) {
                lines.addElement(text.substring(start, index));
                index += 2;
                start = index;
            } else if (index > start && font.substringWidth(text, start, index - start + 1) > width) {
                lines.addElement(text.substring(start, index));
                start = index;
            } else {
                ++index;
            }
        }
        // The rest is always added, so empty text gives one empty line and text ending in "/n"
        // gives a trailing empty line.
        lines.addElement(text.substring(start));
        wrappedText = text;
        wrappedWidth = width;
        wrappedLines = lines;
        return lines;
    }

    public static void clear() {
        // A non-null text never equals null, so the next wrap recomputes.
        wrappedText = null;
    }

    public static String[] splitText(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int index;
        // Separators side by side give empty parts: "a,,b" splits into a, "", b, and text without
        // the separator gives one part.
        while ((index = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, index));
            start = index + 1;
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static int readByte(InputStream in) throws IOException {
        int value = in.read();
        if (value < 0) {
            throw new EOFException();
        }
        // The result is signed, -128 to 127; readNumber masks it with 255.
        return (byte) value;
    }

    /** Order 0 is big-endian, 1 little-endian. */
    private static int readNumber(InputStream in, int count, int order) throws IOException {
        int value = 0;
        for (int i = 0; i < count; i++) {
            int part = readByte(in) & 255;
            // With bytes 01 then 02, order 0 gives 0x0102 = 258 and order 1 gives 0x0201 = 513.
            value = order == 0 ? value << 8 | part : value | part << 8 * i;
        }
        return value;
    }

    public static int readInt(InputStream in, int order) throws IOException {
        return readNumber(in, 4, order);
    }

    public static int readShort(InputStream in, int order) throws IOException {
        // The cast sign-extends, so bytes FF FF give -1.
        return (short) readNumber(in, 2, order);
    }

    /** A two-byte length in that order, then UTF-8 bytes. */
    public static String readString(InputStream in, int order) throws IOException {
        // The length is read unsigned, so up to 65535 bytes, and a stream shorter than that ends
        // in EOFException.
        byte[] bytes = new byte[readNumber(in, 2, order)];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) readByte(in);
        }
        return new String(bytes, "UTF-8");
    }
}
