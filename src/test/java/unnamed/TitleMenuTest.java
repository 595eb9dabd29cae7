/*
 * Drives the title flow with simulated key presses and frame waits. It covers choosing a language,
 * two intro pages, loading, the main menu and its Sound, More and Exit entries, the New game
 * prompt with a save present, and quitting through Yes. Private fields of GameScreen2 are read by
 * name through Phone.field and Phone.object. Each step starts from the screen and cursor the
 * previous step left, so the presses only work in this order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleMenuTest {
    /**
     * Screen states seen below: 0 intro pages, 1 loading, 2 main menu, 3 New game prompt, 5 More,
     * 6 Exit prompt, 7 to 9 the three text screens.
     */
    private static int screen() {
        return Phone.field(GameScreen2.class, "screenState");
    }

    /**
     * Same offset rule as the language files: the text starts at 238 plus the short at byte 2 *
     * entry of the loaded data.
     */
    private static int text(int entry) {
        return 238 + AppHost.readShort(GameCanvas.levelData, 2 * entry);
    }

    @Test
    public void titleScreensInFrench() {
        Phone.start();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.POUND);
        // 0x1258 is the buffer size of the French file, so the loaded data's length identifies it.
        assertEquals("the French file is loaded", 0x1258, GameCanvas.levelData.length);
        assertEquals(0, Phone.field(GameScreen2.class, "languageMode"));

        // two intro pages: the red one leaves on a soft key, the black one after two seconds
        Phone.await(new Phone.Check() {
            public boolean holds() {
                return Phone.pixel(1, 1) == 0xb30000;
            }
        });
        // Taken when the red page appears, so the later check covers the black page's time on
        // screen as well.
        long shown = System.currentTimeMillis();
        Phone.press(Phone.STAR);
        Phone.frames(2);
        assertEquals(0, Phone.pixel(1, 1));
        assertEquals(1, Phone.field(GameScreen2.class, "tapCount"));
        assertEquals(0, screen());
        Phone.await(new Phone.Check() {
            public boolean holds() {
                return screen() == 1;
            }
        });
        assertTrue("the black page stays about two seconds", System.currentTimeMillis() - shown > 1500);
        Phone.await(new Phone.Check() {
            public boolean holds() {
                return Phone.field(GameScreen2.class, "progressPercent") == 100;
            }
        });
        // After loading reaches 100%, two frames bring up the main menu.
        Phone.frames(2);
        assertEquals(2, screen());

        // no save: Continue is skipped, Sound toggles its label and the music setting
        Phone.press(Phone.DOWN);
        // With no save, one press down from the first item skips Continue (index 1) and lands on
        // Sound (index 2).
        assertEquals(2, Phone.field(GameScreen2.class, "menuCursor"));
        Phone.press(Phone.FIRE);
        assertTrue(GameData.soundOff);
        // Sound off shows entry 33 as its label and leaves no music player; switching it back on
        // shows entry 23.
        assertEquals(text(33), ((int[]) Phone.object(GameScreen2.class, "menuItems"))[2]);
        assertEquals(null, GameData.musicPlayer);
        Phone.press(Phone.FIRE);
        assertFalse(GameData.soundOff);
        assertEquals(text(23), ((int[]) Phone.object(GameScreen2.class, "menuItems"))[2]);

        // More: three scrolling text screens, * goes back
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(5, screen());
        // Line counts of the three text screens. The third is read from lineCount while More is
        // open, since the About screen's lines are already built then.
        int[] lines = {18, 32, Phone.field(GameScreen2.class, "lineCount")};
        int[] about = (int[]) Phone.object(GameScreen2.class, "lineIdsB");
        assertEquals("the About screen opens on its title", text(110), about[0]);
        int separators = 0;
        for (int i = 0; i < lines[2]; i++) {
            // Counts the About lines that equal the separator text, entry 118.
            separators += about[i] == text(118) ? 1 : 0;
        }
        assertEquals("seven blocks, each closed by the separator", 7, separators);
        for (int option = 0; option < 3; option++) {
            Phone.press(Phone.FIRE);
            assertEquals(7 + option, screen());
            for (int i = 0; i < lines[option]; i++) {
                // Pressing down once per line overshoots, so the scroll must stop at lineCount -
                // visibleRows.
                Phone.press(Phone.DOWN);
            }
            assertEquals(lines[option] - GameScreen2.visibleRows, GameScreen2.scrollOffset);
            assertEquals("the down arrow is gone at the end", 2, GameScreen2.scrollState);
            Phone.press(Phone.UP);
            assertEquals(1, GameScreen2.scrollState);
            Phone.press(Phone.STAR);
            assertEquals(5, screen());
            // Moves the More cursor to the next option before the next loop pass.
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.STAR);
        assertEquals(2, screen());

        // Exit asks first: No returns, and * on the menu opens the same prompt
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(6, screen());
        assertEquals(1, GameScreen2.subCursor);
        Phone.press(Phone.FIRE);
        assertEquals(2, screen());

        // with a save present, New game asks first
        GameScreen2.saveState();
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.field(GameScreen2.class, "menuCursor"));
        Phone.press(Phone.FIRE);
        assertEquals(3, screen());
        Phone.press(Phone.STAR);
        assertEquals(2, screen());

        // A distinct hit-point value that the save written on quitting must carry.
        GameData.hitPoints = 4;
        Phone.press(Phone.STAR);
        assertEquals(6, screen());
        // Up moves the prompt from No to Yes before confirming.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.await(new Phone.Check() {
            public boolean holds() {
                return Phone.quit();
            }
        });
        GameData.hitPoints = 0;
        // Reloading after clearing hitPoints proves that choosing Yes wrote the save before the
        // app quit.
        GameScreen2.loadSave(true);
        assertEquals("Yes saved before quitting", 4, GameData.hitPoints);
    }
}
