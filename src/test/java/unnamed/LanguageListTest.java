/*
 * Checks the five-row language list shown at start: the highlight bar follows the cursor, Up wraps
 * from row 0 to row 4, and * quits and clears GameCanvas.levelData.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LanguageListTest {
    @Test
    public void barMovesOverTheFiveRowsAndStarQuits() {
        Phone.start();
        Phone.frames(2);
        int lineHeight = AppHost.lineHeight(1);
        // The five rows are centred on the screen: with lineHeight 20 and viewHeight 320, top is
        // 110 and the middle of row 0 is at 120.
        int top = SceneView.viewHeight / 2 - 5 * lineHeight / 2;
        assertEquals(0xcd4a1e, Phone.pixel(2, top + lineHeight / 2));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, Phone.field(GameScreen2.class, "languageCursor"));
        Phone.frames(2);
        assertEquals(0xcd4a1e, Phone.pixel(2, top + 2 * lineHeight + lineHeight / 2));
        assertEquals(0, Phone.pixel(2, top + lineHeight / 2));
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals("up from the first row wraps to the last", 4, Phone.field(GameScreen2.class, "languageCursor"));
        Phone.press(Phone.STAR);
        Phone.await(new Phone.Check() {
            public boolean holds() {
                return Phone.quit();
            }
        });
        assertTrue(GameCanvas.levelData == null);
    }
}
