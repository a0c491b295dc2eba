/*
 * Drives the Killer solver through the phone's keys and commands. The first test colours each cell
 * from puzzle.0 and presses Sums. It solves once with every total at 0, then types each cage's
 * total and solves again, expecting the record's digits. It then checks Edit and Play board. The
 * second test builds a board with more regions than cage slots.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 9: the Killer solver: cages coloured by key, Sums, totals typed, Solve, Edit, Play board. */
public class SolverKillerTest {

    @Test
    public void colouredCagesWithTheirTotalsSolve() throws Exception {
        byte[] puzzle = new byte[81];
        try (DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/puzzle.0"))) {
            in.readFully(puzzle);
        }
        Phone phone = Phone.mainMenu();
        GameCanvas canvas = phone.canvas();
        KillerBoard board = canvas.board;
        phone.select(2); // Solver
        phone.select(0); // Killer
        phone.key(Canvas.KEY_NUM1); // closes the help dialog
        for (int n = 0; n < 81; n++) {
            // Cells of colour 0 get no key press. Any other colour c is typed as KEY_NUM0 + c.
            if ((puzzle[n] & 15) != 0) {
                phone.moveTo(n / 9, n % 9);
                phone.key(Canvas.KEY_NUM0 + (puzzle[n] & 15));
            }
        }
        phone.command("Sums");
        assertEquals(1, board.phase);

        phone.command("Menu");
        phone.select(1); // Solve, with every total still 0
        phone.waitFor(() -> canvas.state == 1, "the solver");
        // Totals that are still 0 are expected to give result 4, with the board in state 4 and a
        // dialog showing.
        assertEquals(4, board.solveResult);
        assertEquals(4, board.state);
        phone.key(Canvas.KEY_NUM1); // closes the dialog

        for (Placement cage : (Placement[]) Phone.field(board, "cages")) {
            int total = 0;
            for (int c = 0; c < cage.count; c++) {
                // A cage's total is the sum of its cells' digit nibbles.
                total += (puzzle[cage.rows[c] * 9 + cage.cols[c]] >> 4) & 15;
            }
            // Empty cage slots have no first cell, so they are skipped.
            if (cage.count > 0) {
                phone.moveTo(cage.rows[0], cage.cols[0]);
                // MIDP digit key codes equal the characters '0' to '9', so a total of 17 is typed
                // as '1' and then '7'.
                for (char digit : String.valueOf(total).toCharArray()) {
                    phone.key(digit);
                }
            }
        }
        phone.command("Menu");
        phone.select(1); // Solve
        phone.waitFor(() -> canvas.state == 1, "the solver");
        assertEquals(1, board.solveResult);
        byte[][] values = (byte[][]) Phone.field(board, "values");
        for (int n = 0; n < 81; n++) {
            assertEquals((puzzle[n] >> 4) & 15, values[n / 9][n % 9]);
        }

        phone.command("Edit");
        assertEquals(1, board.phase);

        phone.command("Menu");
        phone.select(0); // Play board
        phone.waitFor(() -> canvas.state == 1, "play");
        assertEquals(-1, board.phase);
        for (String solverCommand : new String[] {"Sums", "Cages", "Edit"}) {
            assertNull(solverCommand, phone.findCommand(solverCommand));
        }
        assertNotNull(phone.findCommand("Menu"));
    }

    @Test
    public void moreRegionsThanCageSlotsShowInvalidBoard() throws Exception {
        Phone phone = Phone.mainMenu();
        KillerBoard board = phone.canvas().board;
        phone.select(2); // Solver
        phone.select(0); // Killer
        phone.key(Canvas.KEY_NUM1); // closes the help dialog
        // (row + col) % 2 alternates colours 1 and 2, so no two neighbours share a colour.
        for (int n = 0; n < 81; n++) { // two colours in a chequerboard: 81 regions of one cell
            phone.moveTo(n / 9, n % 9);
            phone.key(Canvas.KEY_NUM1 + (n / 9 + n % 9) % 2);
        }
        phone.command("Sums");
        assertEquals(4, board.state);
        assertEquals(-1, board.solveResult);
    }
}
