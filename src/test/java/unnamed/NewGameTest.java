/*
 * Starts a new game and checks the first moments of stage 0. The save is written, and # closes the
 * intro and then the briefing. The four directions move diagonally while the camera stays centred
 * on the hero. Walls and chests block him, 1 strikes, 5 cycles the weapons and 3 fires.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameLeadsIntoStageZeroAndTheHeroMovesStrikesAndShoots() {
        Phone.newGame();
        GameCanvas2 game = GameData.playScreen;
        assertTrue("New game saved", GameData.saveExists);
        assertEquals(0, GameData.stage);
        assertEquals(1, Phone.member(game, "introOpen"));
        assertTrue(GameCanvas2.briefingShown);
        Phone.press(Phone.POUND);
        assertEquals(0, Phone.member(game, "introOpen"));
        assertTrue("the briefing follows the intro on a first visit", GameCanvas2.briefingShown);
        Phone.press(Phone.POUND);
        assertFalse(GameCanvas2.briefingShown);

        // the four diagonals, and the camera follows
        Unit hero = GameCanvas2.hero;
        int x = hero.sprite.posX;
        int y = hero.sprite.posY;
        // Each direction moves on both axes: Right goes right and down, Up right and up, Down left
        // and down, Left left and up.
        Phone.hold(Phone.RIGHT, 3);
        assertTrue(hero.sprite.posX > x && hero.sprite.posY > y);
        x = hero.sprite.posX;
        y = hero.sprite.posY;
        Phone.hold(Phone.UP, 3);
        assertTrue(hero.sprite.posX > x && hero.sprite.posY < y);
        x = hero.sprite.posX;
        y = hero.sprite.posY;
        Phone.hold(Phone.DOWN, 3);
        assertTrue(hero.sprite.posX < x && hero.sprite.posY > y);
        x = hero.sprite.posX;
        y = hero.sprite.posY;
        Phone.hold(Phone.LEFT, 3);
        assertTrue(hero.sprite.posX < x && hero.sprite.posY < y);
        // The camera keeps the hero's centre in the middle of the view.
        assertEquals(hero.sprite.getCenterX() - SceneView.viewWidth / 2, SceneView.cameraX);
        assertEquals(hero.sprite.getCenterY() - SceneView.viewHeight / 2, SceneView.cameraY);

        // the wall on the left stops him
        Phone.hold(Phone.LEFT, 30);
        x = hero.sprite.posX;
        Phone.hold(Phone.LEFT, 5);
        assertEquals(x, hero.sprite.posX);
        assertTrue(x > 40);

        // a chest blocks him, and 1 strikes it open
        Unit chest = GameCanvas2.actors[6];
        Phone.walkInto(chest, Phone.RIGHT, 3);
        x = hero.sprite.posX;
        Phone.hold(Phone.RIGHT, 3);
        assertEquals("the chest blocks", x, hero.sprite.posX);
        Phone.press('1');
        Phone.frames(8);
        assertEquals("a struck chest breaks and leaves its drop", 7, chest.kind);

        // 5 cycles the three weapons; 3 shoots the nearest enemy ahead with the weapon's ammo
        Phone.press('5');
        assertEquals(1, GameData.weaponIndex);
        // Three presses go 0, 1, 2 and back to 0.
        Phone.press('5');
        Phone.press('5');
        assertEquals(0, GameData.weaponIndex);
        Unit target = GameCanvas2.actors[5];
        // This 2:1 offset matches the slope of the diagonal moves and puts slot 5 ahead of the
        // hero, so it becomes the target.
        hero.sprite.posX = target.sprite.posX - 50;
        hero.sprite.posY = target.sprite.posY - 25;
        Phone.frames(2);
        assertEquals("the target box marks the chest ahead", 5, Phone.field(GameCanvas2.class, "targetIndex"));
        Phone.press('3');
        Phone.frames(6);
        // One shot is expected to leave 19 in weapon 0's stock and destroy the target.
        assertEquals(19, GameData.playerStats[0]);
        assertEquals(7, target.kind);
    }
}
