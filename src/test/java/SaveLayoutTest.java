/*
 * Builds a Killer board of grade 2 and a Normal board of grade 0 and changes a value and notes by
 * hand. It then checks bytes of saveState's output and that restoreState brings back the values,
 * notes, clues, phase and cage totals.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** KillerBoard's 328-byte save layout and its reading back. */
public class SaveLayoutTest {

    @Test
    public void killerSaveKeepsEntriesNotesCagesAndPhase() throws Exception {
        Phone phone = Phone.mainMenu();
        phone.newGame(0, 2);
        KillerBoard board = phone.canvas().board;
        byte[][] values = (byte[][]) Phone.field(board, "values");
        CandidateGrid marks = (CandidateGrid) Phone.field(board, "marks");
        byte[][] solution = (byte[][]) Phone.field(board, "solution");
        values[2][3] = 5;
        marks.toggleCandidate(0, 0, 9);
        marks.toggleCandidate(0, 0, 1);
        int[] totals = totals(board);

        byte[] saved = board.saveState();
        // The byte at first index * 9 + second index holds the solution digit in its high four
        // bits and the entered value in its low four; for example solution 7 with value 5 gives
        // 0x75.
        assertEquals((solution[2][3] << 4 | 5) & 0xFF, saved[2 * 9 + 3] & 0xFF);
        assertEquals(1, saved[81]);
        assertEquals(4, saved[82] & 4);
        assertEquals(1, saved[82] & 1);
        // The high four bits of byte 82 read 3 for this grade-2 board, which restores with phase
        // 2.
        assertEquals(2 + 1, (saved[82] >> 4) & 15);

        values[2][3] = 0;
        marks.clearAll();
        board.restoreState(saved.clone());
        assertEquals(5, values[2][3]);
        assertTrue(marks.hasCandidate(0, 0, 9) && marks.hasCandidate(0, 0, 1));
        assertEquals(2, board.phase);
        assertTrue(board.killerMode);
        assertArrayEquals(totals, totals(board));
    }

    @Test
    public void classicSaveFlagsTheClues() throws Exception {
        Phone phone = Phone.mainMenu();
        phone.newGame(1, 0);
        KillerBoard board = phone.canvas().board;
        byte[][] clues = (byte[][]) Phone.field(board, "clues");
        byte[][] before = new byte[9][];
        for (int i = 0; i < 9; i++) {
            before[i] = clues[i].clone();
        }
        byte[] saved = board.saveState();
        for (int n = 0; n < 81; n++) {
            // Each cell n has two bytes from offset 82, and bit 2 of the first is set exactly for
            // the clue cells.
            assertEquals(before[n / 9][n % 9] != 0, (saved[82 + 2 * n] & 2) != 0);
        }
        board.restoreState(saved);
        assertArrayEquals(before, (byte[][]) Phone.field(board, "clues"));
        assertEquals(3, board.phase);
    }

    private static int[] totals(KillerBoard board) throws Exception {
        Placement[] cages = (Placement[]) Phone.field(board, "cages");
        int[] totals = new int[60];
        for (int i = 0; i < 60; i++) {
            totals[i] = cages[i].total;
        }
        return totals;
    }
}
