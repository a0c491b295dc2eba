/*
 * Takes the score store of a game on its main menu and checks how times rank within one grade's
 * row, then the layout of a single record and the time text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** ScoreStore's ranking of the five best times and its 16-byte record layout. */
public class ScoreStoreRulesTest {

    @Test
    public void timesRankFastestFirstAndKeepFive() throws Exception {
        ScoreStore store = Phone.mainMenu().canvas().scoreStore;
        assertTrue(store.isHighScore(500, 2));
        for (int time : new int[] {50, 30, 40, 60, 70}) {
            assertTrue(store.addScore(time, 2, "t" + time));
        }
        assertFalse(store.isHighScore(80, 2));
        // A time that equals the slowest of five full places does not rank; 45 does, and pushes 70
        // out.
        assertFalse(store.isHighScore(70, 2));
        assertTrue(store.isHighScore(45, 2));
        assertTrue(store.addScore(45, 2, "Bo"));
        // addScore returns false when the time does not rank.
        assertFalse(store.addScore(90, 2, "Cy"));

        store.loadScores();
        assertArrayEquals(new int[] {30, 40, 45, 50, 60}, ((int[][]) Phone.field(store, "times"))[2]);
        assertEquals("Bo", ((String[][]) Phone.field(store, "names"))[2][2].trim());
        // Other rows stay empty, with 0 in each place.
        assertArrayEquals(new int[] {0, 0, 0, 0, 0}, ((int[][]) Phone.field(store, "times"))[1]);
    }

    @Test
    public void recordHoldsKeyNameAndTime() throws Exception {
        ScoreStore store = Phone.mainMenu().canvas().scoreStore;
        byte[] record = store.encodeRecord(13, "Ann", 300);
        assertEquals(16, record.length);
        assertEquals(13, store.getRecordKey(record));
        assertEquals("Ann        ", store.decodeName(record));
        // The last four bytes hold the time big-endian: 300 is 1 * 256 + 44.
        assertArrayEquals(new byte[] {0, 0, 1, 44}, java.util.Arrays.copyOfRange(record, 12, 16));
        assertEquals(300, store.decodeTime(record));
        // Names are cut, or padded with spaces, to 11 characters.
        assertEquals("Abcdefghijk", store.decodeName(store.encodeRecord(1, "Abcdefghijklm", 1)));
        assertEquals("2m5s", ScoreStore.formatTime(125));
        assertEquals("Invalid Time", ScoreStore.formatTime(0));
    }
}
