/*
 * Checks that every text in the five language files fits the screen. Each file is read whole into
 * a buffer of fixed size. An entry's text starts at 238 plus a 2-byte offset from the table at the
 * file's start and ends at a zero byte. One-line texts are measured against the view width less
 * the margins. Longer texts go through GameCanvas2.layoutText, and their line counts and line
 * widths are checked. A second test traces a small layout by hand.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;

public class TextLayoutTest {
    /**
     * FILES and BUFFERS are indexed by language in the same order.
     */
    private static final String[] FILES = {"/data-en.bin", "/data-fr.bin", "/data-it.bin", "/data-de.bin", "/data-es.bin"};
    private static final int[] BUFFERS = {0x10B0, 0x1258, 0x11CB, 0x128C, 0x11F8};
    /**
     * Entries measured in font 0 that must fit on one line within the view width less a margin on
     * each side.
     */
    private static final int[] SINGLE_LINES = {21, 22, 23, 24, 25, 27, 28, 29, 30, 31, 33, 34, 35, 36, 37, 40, 42, 43,
        44, 47, 48, 49, 50, 51, 52, 53, 54, 110, 118};

    private static byte[] load(int language) throws Exception {
        InputStream in = TextLayoutTest.class.getResourceAsStream(FILES[language]);
        byte[] data = new byte[BUFFERS[language]];
        int size = in.read(data);
        // A single read must take the whole file and still be shorter than the buffer, leaving at
        // least one spare byte.
        assertTrue(FILES[language] + " fits its buffer", in.read() == -1 && size < data.length);
        return data;
    }

    /**
     * Offsets in the table are relative to byte 238. Entry i reads the short at byte 2 * i.
     */
    private static int entry(byte[] data, int i) {
        return 238 + AppHost.readShort(data, 2 * i);
    }

    /** Lays the entry out as the game does and checks its line count and every line's width. */
    private static void checkWrapped(int language, int i, int width, int maxLines) throws Exception {
        byte[] data = load(language);
        // Receives the start offset of each laid-out line. Its 100 slots exceed the largest line
        // limit checked, which is 60.
        int[] lines = new int[100];
        // layoutText returns the line count, and (as the second test shows) it writes zero bytes
        // where it breaks. That is why measuring from each line's start stops at the end of that
        // line.
        int count = GameCanvas2.layoutText(data, entry(data, i), 1, lines, null, 10, width);
        assertTrue(FILES[language] + " entry " + i + " has " + count + " lines", count <= maxLines);
        for (int k = 0; k < count; k++) {
            assertTrue(FILES[language] + " entry " + i + " line " + k, AppHost.measureWidth(data, lines[k]) <= width);
        }
    }

    @Test
    public void everyTextFitsItsScreenInEachLanguage() throws Exception {
        Phone.start();
        int margin = GameScreen2.scaleWidth(5);
        for (int language = 0; language < 5; language++) {
            byte[] data = load(language);
            for (int i = 0; i < 119; i++) {
                // Walks each entry to its terminating zero. Only bytes 32 to 126 and 160 to 255
                // are accepted.
                for (int p = entry(data, i); data[p] != 0; p++) {
                    int c = data[p] & 0xff;
                    assertTrue(FILES[language] + " entry " + i + " is plain Latin-1", c >= 32 && c != 127 && (c < 128 || c >= 160));
                }
            }
            AppHost.setFont(1);
            // Entries 55 to 108, except 73 to 76, are measured in font 1 and may take up all but
            // one margin of the view width.
            for (int i = 55; i < 109; i++) {
                if (i < 73 || i > 76) {
                    assertTrue(FILES[language] + " line " + i, AppHost.measureWidth(data, entry(data, i)) <= SceneView.viewWidth - margin);
                }
            }
            for (int k = 0; k < SINGLE_LINES.length; k++) {
                AppHost.setFont(0);
                assertTrue(FILES[language] + " label " + SINGLE_LINES[k],
                        AppHost.measureWidth(data, entry(data, SINGLE_LINES[k])) <= SceneView.viewWidth - 2 * margin);
            }
            // Entries 0 to 8 may wrap to 30 lines at 90% of the width, and entries 10 to 19 to 15
            // lines.
            for (int i = 0; i < 9; i++) {
                checkWrapped(language, i, GameScreen2.widthPercent(90), 30);
            }
            for (int i = 10; i < 20; i++) {
                checkWrapped(language, i, GameScreen2.widthPercent(90), 15);
            }
            // Entry 45 must fit in 3 lines at 70% width, and entry 46 in 10 lines at 85%.
            checkWrapped(language, 45, GameScreen2.widthPercent(70), 3);
            checkWrapped(language, 46, GameScreen2.widthPercent(85), 10);
            // Entries 111 to 117 may take up to 60 lines each.
            for (int i = 111; i < 118; i++) {
                checkWrapped(language, i, GameScreen2.widthPercent(90), 60);
            }
        }
    }

    @Test
    public void layoutBreaksAtSpacesWithinTheWidth() throws Exception {
        Phone.start();
        byte[] text = "aaaa bbbb cccc dddd\0".getBytes("ISO-8859-1");
        int[] lines = new int[10];
        AppHost.setFont(1);
        // The width is one pixel more than "aaaa bbbb", so the third word does not fit on the
        // first line.
        int width = AppHost.measureWidth("aaaa bbbb\0".getBytes("ISO-8859-1"), 0) + 1;
        int count = GameCanvas2.layoutText(text, 0, 1, lines, null, 10, width);
        assertTrue(count == 2 && lines[1] == 10 && text[9] == 0);
        byte[] one = "word\0".getBytes("ISO-8859-1");
        // A single word with no space stays on one line.
        assertTrue(GameCanvas2.layoutText(one, 0, 1, lines, null, 10, 100) == 1);
    }
}
