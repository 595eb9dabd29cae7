/*
 * Checks the stage exits: stage 0's door opens only after both guards fall, and stage 1's way back
 * opens after its three torches are lit. Stage 2's door leads on once the key from the chest is
 * picked up, and stage 6 leads on through its portal. leaveBy is the shared step: walk into a
 * door, expect the fade to start, then wait until a new play screen for the given stage replaces
 * the old one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitsTest {
    private static void leaveBy(Unit door, int stage) {
        // The old screen is kept so awaitStage can tell the replacement apart from it.
        GameCanvas2 before = GameData.playScreen;
        Phone.walkInto(door, Phone.UP, 3);
        assertTrue("the exit fades out", GameCanvas2.transitioning && GameCanvas2.fadeOut);
        Phone.awaitStage(stage, before);
    }

    @Test
    public void stagesAreLeftThroughTheirExitsOnceTheirTaskIsDone() {
        Phone.newGame();
        Phone.skipTexts();
        GameCanvas2 game = GameData.playScreen;
        Unit door = GameCanvas2.actors[2];
        Phone.walkInto(door, Phone.UP, 4);
        assertEquals("guards left: the door stays shut", 0, GameCanvas2.stageId);
        assertEquals(-1, GameCanvas2.nextStage);
        // Here each of guards 3 and 4 is felled by two hits.
        game.damageEnemy(3, true);
        game.damageEnemy(3, true);
        game.damageEnemy(4, true);
        game.damageEnemy(4, true);
        leaveBy(door, 1);
        assertEquals("stage 0 is marked visited", 2, GameData.stepExits[0]);
        assertTrue(GameCanvas2.briefingShown);
        Phone.skipTexts();

        // light the torches to open the way back, and stage 0 comes back without guards or briefing
        Phone.walkInto(GameCanvas2.actors[9], Phone.LEFT, 2);
        Phone.walkInto(GameCanvas2.actors[1], Phone.LEFT, 2);
        Phone.walkInto(GameCanvas2.actors[2], Phone.LEFT, 2);
        leaveBy(GameCanvas2.actors[4], 0);
        // On return, kind -1 in slot 3 and a hidden slot 4 show that cleared guards stay gone.
        assertEquals(-1, GameCanvas2.actors[3].kind);
        assertFalse(GameCanvas2.actors[4].sprite.visible);
        Phone.skipTexts();
        assertFalse(GameCanvas2.briefingShown);
        Phone.quitToTitle();

        // stage 2 opens with the item a chest drops
        Phone.continueAt(2);
        Phone.skipTexts();
        Phone.walkInto(GameCanvas2.actors[2], Phone.UP, 4);
        assertEquals(2, GameCanvas2.stageId);
        Unit chest = GameCanvas2.actors[4];
        GameData.playScreen.damageEnemy(4, true);
        // Drop type 4 sets keyFound when the hero walks over it.
        assertEquals(4, chest.dropType);
        Phone.walkInto(chest, Phone.RIGHT, 2);
        assertTrue(GameData.keyFound);
        leaveBy(GameCanvas2.actors[2], 3);
        Phone.quitToTitle();

        // stage 6 only through its portal, actor 7
        Phone.continueAt(6);
        Phone.skipTexts();
        assertEquals(GameCanvas2.actors[7], GameCanvas2.portalActor);
        Phone.walkInto(GameCanvas2.actors[1], Phone.UP, 4);
        assertEquals(6, GameCanvas2.stageId);
        leaveBy(GameCanvas2.actors[7], 7);
    }
}
