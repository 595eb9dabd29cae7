package unnamed;

import humagade.Sphinx;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Static helpers: the running MIDlet, clip saving, data reading and the text of
 * zero-terminated byte strings, drawn with MIDP's own fonts.
 */
public class AppHost {
    private static Font[] fonts = new Font[2];
    private static int currentFont = 0;
    private static Random random = new Random();

    public static MIDlet getMidlet() {
        return Sphinx.midlet;
    }

    public static MIDlet getApp() {
        return getMidlet();
    }

    /** Saves clip and translation into state[0..5]. */
    public static void pushClip(Graphics g, int[] state) {
        state[0] = g.getClipX();
        state[1] = g.getClipY();
        state[2] = g.getClipWidth();
        state[3] = g.getClipHeight();
        state[4] = g.getTranslateX();
        state[5] = g.getTranslateY();
    }

    /** Restores the clip and translation saved by pushClip. */
    public static void popClip(Graphics g, int[] state) {
        g.translate(state[4] - g.getTranslateX(), state[5] - g.getTranslateY());
        g.setClip(state[0], state[1], state[2], state[3]);
    }

    public static short readShort(byte[] data, int offset) {
        return (short) (((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff));
    }

    /** Length of the zero-terminated text at offset. */
    public static int readLength(byte[] data, int offset) {
        int length = 0;
        while (data[offset + length] != 0) {
            length++;
        }
        return length;
    }

    /** Reads the resource at path into the buffer; a missing required resource is an error. */
    public static void loadResource(String path, byte[] into, boolean required) {
        InputStream in = AppHost.class.getResourceAsStream(path);
        if (in == null) {
            if (required) {
                throw new RuntimeException("missing resource " + path);
            }
            return;
        }
        try {
            readBlock(new DataInputStream(in), into, into.length, 1);
            in.close();
        } catch (IOException e) {
        }
    }

    public static void loadFile(String path, byte[] into, boolean required) {
        loadResource(path, into, required);
    }

    public static void loadDataFile(String path, byte[] into, boolean required) {
        loadResource(path, into, required);
    }

    /** Reads up to n bytes, stopping at the end of the stream; the caller's last argument is not needed here. */
    public static int readBlock(DataInputStream in, byte[] into, int n, int unused) throws IOException {
        int done = 0;
        int got = 0;
        while (done < n && (got = in.read(into, done, n - done)) > 0) {
            done += got;
        }
        return done;
    }

    /** Font data at offset: MIDP face, style and size of the font. */
    public static void setImageData(Image image, byte[] data, int offset, int font) {
        fonts[font] = Font.getFont(data[offset], data[offset + 1], data[offset + 2]);
    }

    private static Font font(int font) {
        return fonts[font] == null ? Font.getDefaultFont() : fonts[font];
    }

    public static void setFont(int font) {
        currentFont = font;
    }

    public static void setFontSize(int font) {
        setFont(font);
    }

    /** The zero-terminated text at offset, one byte a character (ISO-8859-1). */
    private static String text(byte[] data, int offset) {
        int length = readLength(data, offset);
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (data[offset + i] & 0xff);
        }
        return new String(chars);
    }

    public static int measureWidth(byte[] data, int offset) {
        return font(currentFont).stringWidth(text(data, offset));
    }

    public static int measureText(byte[] data, int offset) {
        return measureWidth(data, offset);
    }

    public static void drawString(Graphics g, byte[] data, int offset, int x, int y, int reserved, int anchor) {
        g.setFont(font(currentFont));
        g.setColor(0xffffff);
        g.drawString(text(data, offset), x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public static void drawText(Graphics g, byte[] data, int offset, int x, int y, int reserved, int anchor) {
        drawString(g, data, offset, x, y, reserved, anchor);
    }

    public static int lineSpacing(int font) {
        return font(font).getHeight();
    }

    public static int lineHeight(int font) {
        return lineSpacing(font);
    }

    /** The font's descent: room kept below the last line. */
    public static int getExtraHeight(int font) {
        return font(font).getHeight() - font(font).getBaselinePosition();
    }

    /** A label box in a bottom corner: left soft key, or right soft key when rightSide. */
    public static void drawSoftkey(Graphics g, byte[] data, int offset, int font, boolean rightSide, int fill, int border, int pad) {
        setFont(font);
        int w = measureWidth(data, offset) + 2 * pad;
        int h = lineSpacing(font) + 2 * pad;
        int x = rightSide ? SceneView.viewWidth - w : 0;
        int y = SceneView.viewHeight - h;
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(border);
        g.drawRect(x, y, w - 1, h - 1);
        drawString(g, data, offset, x + pad, y + pad, 0, 0);
    }

    public static void drawTextBox(Graphics g, byte[] data, int offset, int font, boolean rightSide, int fill, int border, int pad) {
        drawSoftkey(g, data, offset, font, rightSide, fill, border, pad);
    }

    /** Writes n in decimal digits at offset; returns how many. */
    public static int writeNumber(int n, byte[] data, int offset) {
        String digits = String.valueOf(n);
        for (int i = 0; i < digits.length(); i++) {
            data[offset + i] = (byte) digits.charAt(i);
        }
        return digits.length();
    }

    public static int sign(int v) {
        return v > 0 ? 1 : (v < 0 ? -1 : 0);
    }

    /** Integer length of the vector (dx, dy). */
    public static int distance(int dx, int dy) {
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    /** A random number, never negative. */
    public static int randomInt() {
        return random.nextInt() >>> 1;
    }

    /** Floor division: the cell that v falls in. */
    public static int cellIndex(int v, int size) {
        return v >= 0 ? v / size : (v - size + 1) / size;
    }

    /** Which 32-pixel strip of the tile sheet (8 strips, two a tile) a half of the tile shows. */
    public static int halfFlag(int tile, int layer) {
        return (tile * 2 + layer) % 8;
    }

    /** Frame order showing one 64x32 frame of the menu background: B.png holds 2 columns by 4 rows. */
    public static int[] frameOrder(int col, int row) {
        int[] order = new int[1];
        order[0] = row * 2 + col;
        return order;
    }
}
