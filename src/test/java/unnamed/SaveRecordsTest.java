/*
 * Checks that saving then loading the game state round-trips every stored field.
 * GameScreen2.saveState writes the GameData fields into the record store named by
 * GameData.dataFileName, and GameScreen2.loadSave reads them back. Its flag controls whether the
 * continues count is restored. The sound setting comes back only when GameData.soundSettingLoaded
 * is false. Deleting the store clears GameData.saveExists on the next load.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveRecordsTest {
    @Test
    public void theSaveKeepsEveryRecordAndAContinueKeepsTheContinuesLeft() throws Exception {
        Phone.start();
        GameData.stage = 5;
        GameData.hitPoints = 4;
        GameData.counters[0] = 30;
        GameData.counters[1] = 7;
        GameData.weaponIndex = 2;
        GameData.playerStats[0] = 9;
        GameData.playerStats[1] = 8;
        GameData.playerStats[2] = 7;
        // Eight step exits, with -1 in the slots that have no exit; the whole array is compared
        // after the load.
        byte[] visited = {3, -1, 2, -1, -1, -1, -1, -1};
        System.arraycopy(visited, 0, GameData.stepExits, 0, 8);
        GameData.keyFound = true;
        GameData.soundOff = true;
        GameData.continues = 9;
        GameData.coinRewards = 2;
        GameData.coinMessageShown = true;
        GameScreen2.saveState();
        assertTrue(GameData.saveExists);
        // The save must leave exactly twelve records in the store.
        assertEquals(12, RecordStore.openRecordStore(GameData.dataFileName, false).getNumRecords());

        // Fields are overwritten with different values, so each later assert proves the value came
        // from the store and not from memory.
        GameData.stage = 0;
        GameData.hitPoints = 0;
        GameData.counters[0] = 0;
        GameData.weaponIndex = 0;
        GameData.playerStats[2] = 0;
        GameData.stepExits[0] = 0;
        GameData.keyFound = false;
        GameData.soundOff = false;
        // Set to 3, unlike the saved 9, so the next load shows whether continues were restored.
        GameData.continues = 3;
        GameData.coinRewards = 0;
        GameData.coinMessageShown = false;
        // Clearing this flag makes the next load count as the first one, which is when the saved
        // sound setting is applied.
        GameData.soundSettingLoaded = false;
        GameScreen2.loadSave(false);
        assertEquals(5, GameData.stage);
        assertEquals(4, GameData.hitPoints);
        assertEquals(30, GameData.counters[0]);
        assertEquals(7, GameData.counters[1]);
        assertEquals(2, GameData.weaponIndex);
        assertEquals(7, GameData.playerStats[2]);
        assertArrayEquals(visited, GameData.stepExits);
        assertTrue(GameData.keyFound && GameData.coinMessageShown);
        assertTrue("the sound setting comes back on the first load", GameData.soundOff);
        assertEquals(2, GameData.coinRewards);
        assertEquals("a continue does not reload the continues left", 3, GameData.continues);
        GameScreen2.loadSave(true);
        assertEquals(9, GameData.continues);

        // Flipped after a load, so the next load must leave the session's value alone rather than
        // reapply the saved true.
        GameData.soundOff = false;
        GameScreen2.loadSave(true);
        assertFalse("later loads keep the sound setting of the session", GameData.soundOff);

        // With the store deleted, loadSave must find no save and reset the flag the menu uses to
        // offer Continue.
        RecordStore.deleteRecordStore(GameData.dataFileName);
        GameScreen2.loadSave(true);
        assertFalse("no save, no Continue", GameData.saveExists);
    }
}
