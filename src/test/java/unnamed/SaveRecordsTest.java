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
        GameData.lives = 5;
        GameData.rowStride = 4;
        GameData.counters[0] = 30;
        GameData.counters[1] = 7;
        GameData.weaponIndex = 2;
        GameData.playerStats[0] = 9;
        GameData.playerStats[1] = 8;
        GameData.playerStats[2] = 7;
        byte[] visited = {3, -1, 2, -1, -1, -1, -1, -1};
        System.arraycopy(visited, 0, GameData.rowBytes, 0, 8);
        GameData.sfxEnabled = true;
        GameData.paused = true;
        GameData.continues = 9;
        GameData.coinRewards = 2;
        GameData.inGame = true;
        GameScreen2.saveState();
        assertTrue(GameData.bonusActive);
        assertEquals(12, RecordStore.openRecordStore(GameData.dataFileName, false).getNumRecords());

        GameData.lives = 0;
        GameData.rowStride = 0;
        GameData.counters[0] = 0;
        GameData.weaponIndex = 0;
        GameData.playerStats[2] = 0;
        GameData.rowBytes[0] = 0;
        GameData.sfxEnabled = false;
        GameData.paused = false;
        GameData.continues = 3;
        GameData.coinRewards = 0;
        GameData.inGame = false;
        GameData.soundReady = false;
        GameScreen2.loadSave(false);
        assertEquals(5, GameData.lives);
        assertEquals(4, GameData.rowStride);
        assertEquals(30, GameData.counters[0]);
        assertEquals(7, GameData.counters[1]);
        assertEquals(2, GameData.weaponIndex);
        assertEquals(7, GameData.playerStats[2]);
        assertArrayEquals(visited, GameData.rowBytes);
        assertTrue(GameData.sfxEnabled && GameData.inGame);
        assertTrue("the sound setting comes back on the first load", GameData.paused);
        assertEquals(2, GameData.coinRewards);
        assertEquals("a continue does not reload the continues left", 3, GameData.continues);
        GameScreen2.loadSave(true);
        assertEquals(9, GameData.continues);

        GameData.paused = false;
        GameScreen2.loadSave(true);
        assertFalse("later loads keep the sound setting of the session", GameData.paused);

        RecordStore.deleteRecordStore(GameData.dataFileName);
        GameScreen2.loadSave(true);
        assertFalse("no save, no Continue", GameData.bonusActive);
    }
}
