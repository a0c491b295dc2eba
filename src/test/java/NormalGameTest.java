/*
 * Starts a Normal game and checks that its clues have one solution. It then plays an empty cell
 * with a digit, clearing with 0 and a note entered after FIRE, and checks that a clue cell ignores
 * another digit. Finally it types the solution and checks the solved state and the time text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 2: New game, Normal: digits, clearing, notes, and a solved board. */
public class NormalGameTest {

    @Test
    public void generatedBoardIsPlayedToWellDone() throws Exception {
        Phone phone = Phone.mainMenu();
        phone.newGame(1, 0);
        KillerBoard board = phone.canvas().board;
        byte[][] clues = (byte[][]) Phone.field(board, "clues");
        byte[][] values = (byte[][]) Phone.field(board, "values");
        byte[][] puzzle = new byte[9][9];
        SudokuSolver2.copyGrid(puzzle, clues);
        // Counting up to 2 is enough to tell a single solution from several.
        assertEquals(1, new SudokuSolver2().countSolutions(puzzle, 2, null));

        int cell = 0;
        while (clues[cell % 9][cell / 9] != 0) {
            cell++;
        }
        phone.moveTo(cell % 9, cell / 9);
        phone.key(Canvas.KEY_NUM7);
        assertEquals(7, values[cell % 9][cell / 9]);
        phone.key(Canvas.KEY_NUM0);
        assertEquals(0, values[cell % 9][cell / 9]);
        // After FIRE a digit goes in as a note: the value stays 0 and 4 becomes a candidate.
        phone.action(Canvas.FIRE);
        phone.key(Canvas.KEY_NUM4);
        assertEquals(0, values[cell % 9][cell / 9]);
        assertTrue(((CandidateGrid) Phone.field(board, "marks")).hasCandidate(cell % 9, cell / 9, 4));

        // FIRE again before the solution is typed, so that digits go in as values.
        phone.action(Canvas.FIRE);
        int clue = 0;
        while (clues[clue % 9][clue / 9] == 0) {
            clue++;
        }
        byte given = clues[clue % 9][clue / 9];
        phone.moveTo(clue % 9, clue / 9);
        // given % 9 + 1 always differs from the clue: 9 becomes 1, and any other d becomes d + 1.
        phone.key(Canvas.KEY_NUM0 + given % 9 + 1); // another digit, on a clue
        assertEquals(0, values[clue % 9][clue / 9]);
        assertEquals(given, clues[clue % 9][clue / 9]);

        phone.typeSolution();
        assertEquals(6, phone.canvas().state);
        assertTrue(ScoreStore.formatTime(board.getElapsed()).matches("\\d+m\\d+s"));
    }
}
