/*
 * Follows guard 3 through patrol, lunge, knockback and death, then checks coin pickup, the 25-coin
 * reward and chest drops, all in stage 0 of a new game. Hit points are reset to 6 before each
 * walk, so every walk starts with full hearts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GuardsTest {
    /**
     * Phone.field returns a flag as an int, and 1 is taken as true; the wait ends once the named
     * GameCanvas2 field is set.
     */
    private static void awaitTrue(final String name) {
        Phone.await(new Phone.Check() {
            public boolean holds() {
                return Phone.field(GameCanvas2.class, name) == 1;
            }
        });
    }

    @Test
    public void guardsPatrolLungeAreStruckBackAndLeaveCoins() {
        Phone.newGame();
        // These two presses of # close the intro and then the briefing, the same order NewGameTest
        // checks.
        Phone.press(Phone.POUND);
        Phone.press(Phone.POUND);
        final Unit guard = GameCanvas2.actors[3];
        Unit hero = GameCanvas2.hero;
        int x = guard.sprite.posX;
        Phone.frames(10);
        assertTrue("the guard walks its path", guard.sprite.posX > x);
        assertEquals(0, guard.state);

        // close to the hero it notices him, lunges and costs hearts (hit sound, red flash)
        hero.sprite.posX = guard.sprite.posX - 40;
        hero.sprite.posY = guard.sprite.posY - 20;
        Phone.await(new Phone.Check() {
            public boolean holds() {
                return GameData.hitPoints < 6;
            }
        });
        assertTrue(GameCanvas2.hitFlash);
        assertEquals(1, guard.state);

        // struck, it is pushed back; struck again, it falls and leaves coins
        GameData.hitPoints = 6;
        Phone.walkInto(guard, Phone.RIGHT, 1);
        Phone.press('1');
        x = guard.sprite.posX;
        Phone.frames(4);
        // One strike leaves health 2; the second fells the guard, and kind 7 is the fallen state
        // that leaves a drop.
        assertEquals(2, guard.health);
        assertTrue("pushed the way the hero faces", guard.sprite.posX > x);
        Phone.walkInto(guard, Phone.RIGHT, 1);
        Phone.press('1');
        Phone.frames(4);
        assertEquals(7, guard.kind);
        assertEquals("coins", 5, guard.dropType);
        GameData.hitPoints = 6;
        Phone.walkInto(guard, Phone.RIGHT, 2);
        assertTrue(GameData.counters[0] > 0);
        assertTrue(GameData.coinMessageShown);
        awaitTrue("messageOpen");
        assertEquals("the first coins bring a message", 5, Phone.field(GameCanvas2.class, "messageIndex"));
        Phone.press(Phone.POUND);
        assertEquals(0, Phone.field(GameCanvas2.class, "messageOpen"));

        // 25 coins bring a reward
        GameData.counters[0] = 24;
        Unit other = GameCanvas2.actors[4];
        // Health 1 makes a single strike enough.
        other.health = 1;
        Phone.walkInto(other, Phone.RIGHT, 1);
        Phone.press('1');
        Phone.frames(4);
        GameData.hitPoints = 6;
        Phone.walkInto(other, Phone.RIGHT, 2);
        assertEquals(1, GameData.coinRewards);
        assertTrue(GameData.counters[0] < 25);
        assertEquals(6, Phone.field(GameCanvas2.class, "messageIndex"));
        Phone.press(Phone.POUND);

        // a chest leaves ammo or a heart; after three rewards no more come
        GameData.coinRewards = 3;
        GameData.counters[0] = 40;
        Unit chest = GameCanvas2.actors[6];
        Phone.walkInto(chest, Phone.RIGHT, 1);
        Phone.press('1');
        Phone.frames(4);
        assertTrue(chest.dropType >= 0 && chest.dropType <= 3);
        // dropType 0 to 2 adds one to that weapon's stock in playerStats; 3 is a heart, which
        // raises hit points from 3 to 6.
        int stock = chest.dropType < 3 ? GameData.playerStats[chest.dropType] : 0;
        GameData.hitPoints = 3;
        Phone.walkInto(chest, Phone.RIGHT, 2);
        if (chest.dropType < 3) {
            assertEquals(stock + 1, GameData.playerStats[chest.dropType]);
        } else {
            assertEquals("a heart is three hit points", 6, GameData.hitPoints);
        }
        // With coinRewards already at 3, counters[0] stays at 40 and no reward is added.
        assertEquals(3, GameData.coinRewards);
        assertEquals(40, GameData.counters[0]);
    }
}
