/*
 * Starts a Normal game, moves to its first empty cell, and uses the in-game menu, opened with the
 * Menu command, to hint, switch the view, clear, leave and resume, then show the solution,
 * checking the board's arrays after each.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: the in-game menu's Hint, Switch board view, Clear, Exit to Main and Solution. */
public class InGameMenuTest {

    @Test
    public void menuItemsActOnTheBoard() throws Exception {
        Phone phone = Phone.mainMenu();
        phone.newGame(1, 0);
        GameCanvas canvas = phone.canvas();
        KillerBoard board = canvas.board;
        byte[][] clues = (byte[][]) Phone.field(board, "clues");
        byte[][] values = (byte[][]) Phone.field(board, "values");
        byte[][] solution = (byte[][]) Phone.field(board, "solution");
        // Cell n is column n % 9, row n / 9, and the arrays are indexed [column][row]; for example
        // n = 10 is column 1, row 1.
        int cell = 0;
        while (clues[cell % 9][cell / 9] != 0) {
            cell++;
        }
        phone.moveTo(cell % 9, cell / 9);

        phone.command("Menu");
        phone.select(0); // Hint
        assertEquals(solution[cell % 9][cell / 9], values[cell % 9][cell / 9]);

        phone.command("Menu");
        phone.select(3); // Switch board view
        assertEquals(1, board.renderMode);

        phone.command("Menu");
        phone.select(2); // Clear
        assertEquals(0, values[cell % 9][cell / 9]);

        phone.command("Menu");
        phone.select(4); // Exit to Main
        assertTrue(canvas.currentMenu == canvas.mainMenu);
        // Leaving mid-game must leave a saved game behind for Resume to bring back.
        assertTrue(canvas.scoreStore.hasSavedGame);

        phone.select(1); // Resume
        phone.command("Menu");
        phone.select(1); // Solution
        assertEquals(2, board.state);
        for (int n = 0; n < 81; n++) {
            if (clues[n % 9][n / 9] == 0) {
                assertEquals(solution[n % 9][n / 9], values[n % 9][n / 9]);
            }
        }
    }
}
