/*
 * Drives the in-game menu: it freezes play, wraps its cursor over four entries, opens the mission
 * briefing and the scrolling help, and closes on Resume or *. It also opens by itself when the
 * canvas is hidden. The test then checks that progress saved at a stage start comes back through
 * Continue on the title, after quitting through the Yes/No prompt.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import humagade.Sphinx;

public class InGameMenuTest {
    private static int cursor() {
        // Reads GameCanvas2's menuCursor through Phone.field.
        return Phone.field(GameCanvas2.class, "menuCursor");
    }

    /** Whether a pixel of the first text row under the banner is lit between the two columns. */
    private static boolean firstRowLit(int from, int to) {
        // Scans x in [from, to) across the rows of one font-1 line starting at baseY; any non-zero
        // pixel counts as lit.
        for (int x = from; x < to; x++) {
            for (int y = GameScreen2.baseY; y < GameScreen2.baseY + AppHost.lineHeight(1); y++) {
                if (Phone.pixel(x, y) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theMenuPausesAndQuittingKeepsTheSaveForContinue() {
        Phone.newGame();
        Phone.skipTexts();
        Phone.press(Phone.POUND);
        assertTrue(GameCanvas2.menuOpen);
        Unit hero = GameCanvas2.hero;
        int x = hero.sprite.posX;
        Phone.hold(Phone.RIGHT, 3);
        assertEquals("the game waits behind the menu", x, hero.sprite.posX);
        // The cursor starts at 0, so Up wraps to 3 and two Downs go 3, 0, 1; entry 1 is the
        // mission briefing and entry 2 the help.
        Phone.press(Phone.UP);
        assertEquals(3, cursor());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(1, cursor());

        // Mission pages the briefing, * closes it
        Phone.press(Phone.POUND);
        assertTrue(GameCanvas2.briefingOpen);
        Phone.press(Phone.STAR);
        assertFalse(GameCanvas2.briefingOpen);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.POUND);
        assertTrue(GameCanvas2.helpOpen);
        // the help text shows, its centred title first, and Down scrolls it a line
        final int middle = SceneView.viewWidth / 2;
        Phone.await(new Phone.Check() {
            public boolean holds() {
                return firstRowLit(middle - 4, middle + 4) && !firstRowLit(0, middle / 2);
            }
        });
        Phone.press(Phone.DOWN);
        assertEquals(1, GameScreen2.scrollOffset);
        Phone.await(new Phone.Check() {
            public boolean holds() {
                return firstRowLit(0, middle / 2);
            }
        });
        Phone.press(Phone.STAR);
        // Two Ups from entry 2 reach entry 0, Resume.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.POUND);
        assertFalse("Resume", GameCanvas2.menuOpen);

        // hiding the game opens the menu
        Phone.display().setCurrent(new Form("call"));
        Phone.await(new Phone.Check() {
            public boolean holds() {
                return GameCanvas2.menuOpen;
            }
        });
        Phone.display().setCurrent(Sphinx.host);
        Phone.press(Phone.STAR);
        assertFalse(GameCanvas2.menuOpen);

        // progress is saved at each stage start and comes back with Continue
        Phone.press('5');
        GameData.counters[0] = 12;
        GameData.playerStats[1] = 33;
        GameCanvas2 game = GameData.playScreen;
        for (int i = 0; i < 2; i++) {
            game.damageEnemy(3, true);
            game.damageEnemy(4, true);
        }
        Phone.walkInto(GameCanvas2.actors[2], Phone.UP, 3);
        Phone.awaitStage(1, game);
        Phone.skipTexts();

        // * opens the quit prompt: No goes back, Yes returns to the title
        Phone.press(Phone.STAR);
        assertTrue(GameCanvas2.quitPromptOpen);
        // subCursor 1 is No; the Up press later moves it to 0, Yes.
        GameScreen2.subCursor = 1;
        Phone.press(Phone.POUND);
        assertFalse(GameCanvas2.quitPromptOpen);
        assertTrue("No goes back to the menu", GameCanvas2.menuOpen);
        Phone.press(Phone.STAR);
        assertFalse(GameCanvas2.menuOpen);
        Phone.press(Phone.STAR);
        assertTrue(GameCanvas2.quitPromptOpen);
        Phone.press(Phone.UP);
        assertEquals(0, GameScreen2.subCursor);
        Phone.press(Phone.POUND);
        assertEquals(2, Phone.field(GameScreen2.class, "screenState"));
        // These values are cleared so the checks after Continue can pass only if the values come
        // from the save.
        GameData.counters[0] = 0;
        GameData.playerStats[1] = 0;
        GameData.weaponIndex = 0;
        GameData.stepExits[0] = -1;
        // On the title, menuCursor 1 is taken as the Continue entry.
        while (Phone.field(GameScreen2.class, "menuCursor") != 1) {
            Phone.press(Phone.DOWN);
        }
        game = GameData.playScreen;
        Phone.press(Phone.FIRE);
        Phone.awaitStage(1, game);
        assertEquals(12, GameData.counters[0]);
        assertEquals(33, GameData.playerStats[1]);
        assertEquals(1, GameData.weaponIndex);
        assertEquals("stage 0 stays visited", 2, GameData.stepExits[0]);
    }
}
