/*
 * Checks the game-over screen: with continues left, # restarts the stage at full hearts and spends
 * one continue; with none, # is ignored and * ends at the title with the save deleted.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameOverTest {
    private static void loseLastHeart() {
        // One hit point plus the guard lunge offset used in GuardsTest, 40 left and 20 above, make
        // the next hit fatal; the wait also requires the fade to have ended.
        GameData.hitPoints = 1;
        Unit guard = GameCanvas2.actors[3];
        GameCanvas2.hero.sprite.posX = guard.sprite.posX - 40;
        GameCanvas2.hero.sprite.posY = guard.sprite.posY - 20;
        Phone.await(new Phone.Check() {
            public boolean holds() {
                return GameCanvas2.gameOver && !GameCanvas2.transitioning;
            }
        });
        assertEquals(0, GameData.hitPoints);
    }

    @Test
    public void gameOverOffersTheContinuesLeft() throws Exception {
        Phone.newGame();
        Phone.skipTexts();
        loseLastHeart();
        // A fresh game is expected to have 12 continues, and 11 after one is spent.
        assertEquals(12, GameCanvas2.continuesLeft);
        GameCanvas2 before = GameData.playScreen;
        Phone.press(Phone.POUND);
        Phone.awaitStage(0, before);
        assertFalse(GameCanvas2.gameOver);
        assertEquals("hearts full again", 6, GameData.hitPoints);
        assertEquals(11, GameData.continues);
        assertEquals(11, GameCanvas2.continuesLeft);

        // with no continues left, # does nothing, * returns to the title and the save is gone
        Phone.skipTexts();
        // Both copies are zeroed, GameData.continues and the screen's continuesLeft, so neither
        // one lets # restart.
        GameData.continues = 0;
        GameCanvas2.continuesLeft = 0;
        loseLastHeart();
        Phone.press(Phone.POUND);
        assertTrue(GameCanvas2.gameOver);
        Phone.press(Phone.STAR);
        assertEquals(2, Phone.field(GameScreen2.class, "screenState"));
        assertFalse(GameData.saveExists);
        assertEquals(0, RecordStore.listRecordStores() == null ? 0 : RecordStore.listRecordStores().length);
    }
}
