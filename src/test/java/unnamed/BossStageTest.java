/*
 * Plays the final stage, from a continue at stage 10 through the boss fight to the ending. It
 * checks the boss's movement, its two attacks, its three damage stages, the exits that wait on
 * three targets, and the ending chosen by coinRewards. The phases share one method because each
 * builds on what the one before leaves: hit points, boss health, the shown exits and the save.
 * Phone.await waits until a Check's condition holds, and the values read are the game's own static
 * fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class BossStageTest {
    /**
     * Slot i of GameCanvas2.actors, the table every step here indexes; in this fight slot 19 is
     * the boss.
     */
    private static Unit actor(int i) {
        return GameCanvas2.actors[i];
    }

    /** Puts the hero's feet at the given offset from the boss's beam origin. */
    private static void heroNearBoss(Unit boss, int dx, int dy) {
        Unit hero = GameCanvas2.hero;
        // Subtracting hero.bounds[2] puts that offset of the hero's box at the boss centre plus 2
        // plus dx, not his sprite corner; for example, centre 100, dx 40 and bounds[2] 10 give
        // posX 132.
        hero.sprite.posX = boss.sprite.getCenterX() + 2 + dx - hero.bounds[2];
        // The vertical target is 6 pixels above the boss sprite's bottom edge, plus dy, less the
        // midpoint of bounds[3] and bounds[7].
        hero.sprite.posY = boss.sprite.posY + boss.sprite.height - 6 + dy - (hero.bounds[3] + hero.bounds[7]) / 2;
    }

    @Test
    public void theSphinxFightsFallsAndTheEndingFollows() {
        Phone.continueAt(10);
        assertTrue(GameCanvas2.briefingShown);
        Phone.skipTexts();
        // Declared final so the anonymous Check classes below can read game and boss.
        final GameCanvas2 game = GameData.playScreen;
        final Unit boss = game.boss;
        assertEquals(actor(19), boss);
        assertEquals(100, boss.health);
        int x = boss.sprite.posX;
        int y = boss.sprite.posY;
        Phone.frames(3);
        assertTrue("it bobs", boss.sprite.posY != y);
        Phone.frames(6);
        assertTrue("it walks its path", boss.sprite.posX > x);
        // While the boss lives, pixel (8, 32) is expected to show the dark red of its bar.
        assertEquals("its health bar", 0x800000, Phone.pixel(8, 32));
        for (int i = 23; i < 27; i++) {
            assertFalse(actor(i).sprite.visible);
        }

        // close and in its beam: knocked back, two hearts lost
        heroNearBoss(boss, 40, 20);
        // An offset of (40, 20) from the beam origin must bring heroState to 3, the knocked-back
        // state; the test then waits for it to return to 0.
        Phone.await(new Phone.Check() {
            public boolean holds() {
                return GameCanvas2.heroState == 3;
            }
        });
        // Three more frames let the loss settle before the hit points are read.
        Phone.frames(3);
        assertEquals("two hearts' worth of hit points", 4, GameData.hitPoints);
        Phone.await(new Phone.Check() {
            public boolean holds() {
                return GameCanvas2.heroState == 0;
            }
        });

        // far away: fire falls where the hero stands
        GameData.hitPoints = 6;
        // At (80, 470) the boss uses fire instead of the beam, and one fireball costs a single
        // point, 6 to 5.
        GameCanvas2.hero.sprite.posX = 80;
        GameCanvas2.hero.sprite.posY = 470;
        Phone.await(new Phone.Check() {
            public boolean holds() {
                return game.fireballVisible;
            }
        });
        Phone.await(new Phone.Check() {
            public boolean holds() {
                return GameData.hitPoints == 5;
            }
        });

        // worn down, it shows the exits in pairs and at 0 it vanishes
        boss.health = 68;
        // Health is set just above each threshold so that one hit crosses it: from 68, bossStage
        // becomes 1 and exits 23 and 24 show; from 35, it becomes 2 and exit 25 shows; from 2, the
        // boss is defeated.
        game.damageEnemy(19, true);
        assertEquals(1, game.bossStage);
        Phone.await(new Phone.Check() {
            public boolean holds() {
                return actor(23).sprite.visible && actor(24).sprite.visible;
            }
        });
        assertFalse(actor(25).sprite.visible);
        boss.health = 35;
        game.damageEnemy(19, true);
        assertEquals(2, game.bossStage);
        Phone.await(new Phone.Check() {
            public boolean holds() {
                return actor(25).sprite.visible;
            }
        });
        boss.health = 2;
        // The sprite is held in body so that its visibility is checked on the object the boss used
        // during the fight.
        AnimatedSprite body = boss.sprite;
        game.damageEnemy(19, true);
        assertTrue(game.bossDefeated);
        assertFalse(body.visible);

        // the exits lead on only once the three targets are destroyed
        GameData.hitPoints = 6;
        // Before the targets in slots 1 to 3 are struck, the exit leaves nextStage at -1.
        Phone.walkInto(actor(26), Phone.UP, 3);
        assertEquals(-1, GameCanvas2.nextStage);
        for (int i = 1; i < 4; i++) {
            Phone.walkInto(actor(i), Phone.RIGHT, 1);
            Phone.press('1');
        }
        assertEquals(3, game.targetsHit);
        Phone.frames(6);
        // coinRewards 3 selects ending 3; the last lines reload the text with 2 and expect ending
        // 4.
        GameData.coinRewards = 3;
        Phone.walkInto(actor(26), Phone.UP, 3);
        // 100 is the stage number the test expects to lead to the ending.
        assertEquals(100, GameCanvas2.nextStage);
        Phone.await(new Phone.Check() {
            public boolean holds() {
                return GameScreen2.endingShown;
            }
        });
        assertEquals("all three rewards: the first ending", 3, GameScreen2.endingIndex);
        while (GameScreen2.endingShown) {
            Phone.press(Phone.POUND);
        }
        assertFalse(GameData.saveExists);
        // MIDP's listRecordStores returns null when no store exists, so null and an empty array
        // both count as zero; finishing the game must leave no save.
        assertEquals(0, RecordStore.listRecordStores() == null ? 0 : RecordStore.listRecordStores().length);
        // screenState 2 is the title screen, as in the other tests.
        assertEquals(2, Phone.field(GameScreen2.class, "screenState"));

        GameData.coinRewards = 2;
        GameScreen2.loadEndingText();
        assertEquals("fewer rewards: the other ending", 4, GameScreen2.endingIndex);
    }
}
