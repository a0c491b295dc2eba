import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 8: the Normal solver: clues by key, Solve's three answers, Play board. */
public class SolverNormalTest {

    @Test
    public void solveReportsAndPlayBoardStartsPlay() throws Exception {
        Phone phone = Phone.mainMenu();
        GameCanvas canvas = phone.canvas();
        KillerBoard board = canvas.board;
        byte[][] solution = new byte[9][9], clues = new byte[9][9];
        new SudokuSolver2().generate(solution, clues, false);

        openSolver(phone);
        for (int n = 0; n < 81; n++) {
            if (clues[n % 9][n / 9] != 0) {
                phone.moveTo(n % 9, n / 9);
                phone.key(Canvas.KEY_NUM0 + clues[n % 9][n / 9]);
            }
        }
        phone.command("Menu");
        phone.select(1); // Solve
        phone.waitFor(() -> canvas.state == 1, "the solver");
        assertEquals(1, board.solveResult);

        phone.command("Menu");
        phone.select(0); // Play board
        phone.waitFor(() -> canvas.state == 1, "play");
        assertEquals(-1, board.phase);
        assertEquals(0, board.state);

        phone.command("Menu");
        phone.select(4); // Exit to Main
        openSolver(phone);
        phone.key(Canvas.KEY_NUM5);
        phone.command("Menu");
        phone.select(1); // Solve: one clue leaves many solutions
        phone.waitFor(() -> canvas.state == 1, "the solver");
        assertEquals(2, board.solveResult);
        assertEquals(4, board.state);

        phone.key(Canvas.KEY_NUM1); // dismisses the dialog
        phone.moveTo(3, 0);
        phone.key(Canvas.KEY_NUM5); // a second 5 in the row
        phone.command("Menu");
        phone.select(1); // Solve
        phone.waitFor(() -> canvas.state == 1, "the solver");
        assertEquals(-1, board.solveResult);
    }

    /** Solver, Normal, and the key that closes the help dialog. */
    private static void openSolver(Phone phone) throws Exception {
        phone.select(2); // Solver
        phone.select(1); // Normal
        phone.key(Canvas.KEY_NUM1);
    }
}
