/*
 * Starts a Killer game of each of the three grades from the main menu, checks that its solution is
 * a valid Sudoku and that its cages agree with it, then leaves through Exit to Main so that the
 * next round starts from the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 3: New game, Killer builds each grade's puzzle from its puzzle file. */
public class KillerNewGameTest {

    @Test
    public void eachGradeHasCagesOfDistinctDigitsOverAValidSolution() throws Exception {
        Phone phone = Phone.mainMenu();
        GameCanvas canvas = phone.canvas();
        for (int grade = 0; grade < 3; grade++) {
            phone.select(0); // New game
            phone.select(0); // Killer
            phone.select(grade);
            phone.waitFor(() -> canvas.state == 1 && !canvas.board.solved, "a Killer puzzle");

            byte[][] solution = (byte[][]) Phone.field(canvas.board, "solution");
            assertValidSudoku(solution);
            int sum = 0;
            for (Placement cage : (Placement[]) Phone.field(canvas.board, "cages")) {
                int digits = 0, total = 0;
                for (int c = 0; c < cage.count; c++) {
                    int digit = solution[cage.rows[c]][cage.cols[c]];
                    // Each digit sets its own bit, so a bit that is already set means the digit
                    // repeats in the cage.
                    assertEquals("digit " + digit + " twice in a cage", 0, digits & 1 << digit);
                    digits |= 1 << digit;
                    total += digit;
                }
                assertEquals(total, cage.total);
                sum += cage.total;
            }
            // All cage totals together must equal the grid's sum: 9 rows of 1 to 9, 45 each, 405.
            assertEquals(405, sum);

            phone.command("Menu");
            phone.select(4); // Exit to Main
        }
    }

    /** Every row, column and box of a [column][row] grid holds 1 to 9. */
    static void assertValidSudoku(byte[][] grid) {
        for (int a = 0; a < 9; a++) {
            int row = 0, column = 0, box = 0;
            for (int b = 0; b < 9; b++) {
                row |= 1 << grid[b][a];
                column |= 1 << grid[a][b];
                // Box a holds column a / 3 * 3 + b / 3 and row a % 3 * 3 + b % 3; for example a =
                // 4, b = 5 gives column 4, row 5.
                box |= 1 << grid[a / 3 * 3 + b / 3][a % 3 * 3 + b % 3];
            }
            // Bits 1 to 9 make 0x3FE; a missing digit leaves a bit clear, and a 0 sets bit 0, so
            // either one fails.
            assertEquals(0x3FE, row);
            assertEquals(0x3FE, column);
            assertEquals(0x3FE, box);
        }
    }
}
