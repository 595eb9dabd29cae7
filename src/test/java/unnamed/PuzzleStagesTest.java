/*
 * Continues at stages 1, 3, 5, 7 and 9 and solves each puzzle in turn. These are a pit that ends
 * in game over, torches lit with fire, blocks frozen with ice, toggle switches, switches pressed
 * in a fixed order, and linked switches with a moving platform. Each cleared stage must hide its
 * gate and let its exit lead on. Each stage is reached from the title through quitToTitle and
 * continueAt, not by playing through in sequence.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PuzzleStagesTest {
    private static Unit actor(int i) {
        return GameCanvas2.actors[i];
    }

    /** The gate opens once the stage is cleared, and its exit leads on. */
    private static void leaveCleared(Unit gate, Unit exit, int next) {
        // A hidden gate sprite means the gate is open.
        assertFalse(gate.sprite.visible);
        GameCanvas2 before = GameData.playScreen;
        Phone.walkInto(exit, Phone.UP, 3);
        Phone.awaitStage(next, before);
    }

    private static void enteredAt(int door) {
        // A stage reached by continue places the hero 10 right of and 15 below the given door.
        assertEquals(actor(door).sprite.posX + 10, GameCanvas2.hero.sprite.posX);
        assertEquals(actor(door).sprite.posY + 15, GameCanvas2.hero.sprite.posY);
        assertTrue("a first visit shows the briefing", GameCanvas2.briefingShown);
        Phone.skipTexts();
    }

    private static void cross(Unit toggle) {
        // Walking right into a switch with a count of 8 is what these tests call crossing it.
        Phone.walkInto(toggle, Phone.RIGHT, 8);
    }

    @Test
    public void fireIceSwitchesPlatformsAndPits() {
        // stage 1: a pit makes the hero fall, then game over
        Phone.continueAt(1);
        Phone.skipTexts();
        Unit hero = GameCanvas2.hero;
        // The hero in stage 1 is expected to have switchType 9.
        assertEquals(9, hero.switchType);
        Phone.walkInto(actor(6), Phone.RIGHT, 2);
        // stageMode 3 is the falling mode: the sprite's cropLevel grows and the top row of the
        // view turns black.
        assertEquals(3, GameCanvas2.stageMode);
        Phone.frames(4);
        assertTrue("the sprite sinks", hero.sprite.cropLevel > 0);
        assertEquals("letterbox", 0, Phone.pixel(SceneView.viewWidth / 2, 2));
        Phone.await(new Phone.Check() {
            public boolean holds() {
                return GameCanvas2.gameOver && !GameCanvas2.transitioning;
            }
        });
        GameCanvas2 before = GameData.playScreen;
        Phone.press(Phone.POUND);
        Phone.awaitStage(1, before);

        // fire: the burning torch gives it, its meter runs down, it lights the other torches
        Phone.skipTexts();
        // The hero is read again after the restart instead of reusing the earlier reference.
        hero = GameCanvas2.hero;
        Phone.walkInto(actor(9), Phone.LEFT, 2);
        assertEquals(1, hero.state);
        Phone.hold(Phone.RIGHT, 4);
        // fadeTicks holds the fire meter, which must drop over 4 frames.
        int meter = hero.fadeTicks;
        Phone.frames(4);
        assertTrue(hero.fadeTicks < meter);
        assertEquals("the meter bar shows", 0xff0000, Phone.pixel(8, 12));
        Phone.walkInto(actor(1), Phone.LEFT, 2);
        assertEquals(1, actor(1).state);
        // With only torch 1 lit, gate 3 still stands; lighting torch 2 opens it.
        assertTrue(actor(3).sprite.visible);
        Phone.walkInto(actor(2), Phone.LEFT, 2);
        leaveCleared(actor(3), actor(5), 2);
        Phone.quitToTitle();

        // stage 3: ice from the ice stone freezes the blocks
        Phone.continueAt(3);
        enteredAt(17);
        hero = GameCanvas2.hero;
        Phone.walkInto(actor(1), Phone.LEFT, 2);
        // Touching block 1 before visiting the ice stone in slot 8 does nothing; after the stone,
        // the hero's state is 2 and blocks 1 and 2 freeze.
        assertEquals("no ice yet", 0, actor(1).state);
        Phone.walkInto(actor(8), Phone.LEFT, 2);
        assertEquals(2, hero.state);
        Phone.walkInto(actor(1), Phone.LEFT, 2);
        Phone.walkInto(actor(2), Phone.LEFT, 2);
        assertEquals(1, actor(2).state);
        leaveCleared(actor(3), actor(18), 4);
        Phone.quitToTitle();

        // stage 5: each new touch flips a switch; all on opens the gate
        Phone.continueAt(5);
        enteredAt(19);
        // Each crossing toggles switch 1: to 1, then 0, then 1 again.
        cross(actor(1));
        assertEquals(1, actor(1).state);
        cross(actor(1));
        assertEquals(0, actor(1).state);
        cross(actor(1));
        cross(actor(2));
        // With switches 1 and 2 on, gate 4 still stands; switch 3 completes the set.
        assertTrue(actor(4).sprite.visible);
        cross(actor(3));
        leaveCleared(actor(4), actor(20), 6);
        Phone.quitToTitle();

        // stage 7: the switches in the order 14, 10, 13, 11, 12; a wrong one resets them
        Phone.continueAt(7);
        enteredAt(19);
        cross(actor(14));
        cross(actor(10));
        assertEquals(1, actor(10).state);
        cross(actor(12));
        // Crossing 12 out of turn after 14 and 10 resets all three to 0.
        assertEquals(0, actor(14).state + actor(10).state + actor(12).state);
        int[] order = {14, 10, 13, 11, 12};
        for (int i = 0; i < 5; i++) {
            cross(actor(order[i]));
        }
        leaveCleared(actor(1), actor(20), 8);
        Phone.quitToTitle();

        // stage 9: 11 flips 10 and 13, 13 flips 10, 14 flips 12 and 13; a moving platform carries the hero
        Phone.continueAt(9);
        enteredAt(19);
        cross(actor(11));
        assertEquals(1, actor(11).state);
        // Crossing 11 flips 10 and 13 together, so they stay equal; crossing 14 does the same for
        // 12 and 13.
        assertEquals(actor(10).state, actor(13).state);
        cross(actor(14));
        assertEquals(1, actor(14).state);
        assertEquals(actor(10).state, actor(12).state);
        Unit platform = actor(10);
        // State 1 sets the platform moving.
        platform.state = 1;
        Phone.walkInto(platform, Phone.RIGHT, 1);
        int dx = hero().sprite.posX - platform.sprite.posX;
        int x = hero().sprite.posX;
        int y = hero().sprite.posY;
        int px = platform.sprite.posX;
        Phone.hold(Phone.RIGHT, 3);
        assertTrue("the platform moved", platform.sprite.posX != px);
        // Twice the vertical change is subtracted, so a plain step on the 2:1 slope, such as 4
        // right and 2 down, scores 0; only extra push from the platform makes the result positive.
        assertTrue("the hero moved with it, beyond his own steps", (hero().sprite.posX - x) - 2 * (hero().sprite.posY - y) > 0);
        // Forcing 11, 13 and 14 on completes the set, and two frames let the gate in slot 1 open.
        actor(11).state = 1;
        actor(13).state = 1;
        actor(14).state = 1;
        Phone.frames(2);
        leaveCleared(actor(1), actor(20), 10);
    }

    /**
     * Read afresh on each call, so every check sees the Unit the stage holds at that moment.
     */
    private static Unit hero() {
        return GameCanvas2.hero;
    }
}
