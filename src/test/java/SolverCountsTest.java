/*
 * Checks the counts both solvers give. The classic SudokuSolver2 must find a generated puzzle
 * unique, stop counting at its limit on an almost empty grid, and give 0 when a cell has no digit
 * left. The Killer SudokuSolver must find exactly one solution for the first record of puzzle.2
 * once its colour regions are flood-filled into cages.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

/** The solvers' counts that the game's Solve, new games and Killer puzzles rest on. */
public class SolverCountsTest {

    @Test
    public void classicCountsTellNoneOneAndMany() {
        SudokuSolver2 solver = new SudokuSolver2();
        byte[][] solution = new byte[9][9], clues = new byte[9][9], grid = new byte[9][9];
        solver.generate(solution, clues, false);
        SudokuSolver2.copyGrid(grid, clues);
        // With limit 2, a result of 1 means no second solution was found.
        assertEquals(1, solver.countSolutions(grid, 2, null));
        // The clues are copied in again so the limit-1 run starts from the clues alone, and that
        // run is expected to leave its solution in grid.
        SudokuSolver2.copyGrid(grid, clues);
        assertEquals(1, solver.countSolutions(grid, 1, null));
        assertArrayEquals(solution, grid);

        grid = new byte[9][9];
        grid[0][0] = 5;
        // A single clue leaves many solutions, and the expected 2 shows the count stops at the
        // limit.
        assertEquals(2, solver.countSolutions(grid, 2, null));

        // Clues that break no rule, yet leave cell [0][0] nothing: 1-8 beside it and a 9 below.
        grid = new byte[9][9];
        for (int j = 1; j < 9; j++) {
            grid[0][j] = (byte) j;
        }
        grid[1][0] = 9;
        assertEquals(0, solver.countSolutions(grid, 2, null));
    }

    @Test
    public void killerPuzzleFromItsFileHasExactlyItsSolution() throws Exception {
        byte[] record = new byte[81];
        try (DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/puzzle.2"))) {
            in.readFully(record);
        }
        byte[][] grid = new byte[9][9], expected = new byte[9][9], cageIds = new byte[9][9];
        for (int n = 0; n < 81; n++) {
            // Each byte holds the digit in its high nibble and the colour in its low nibble, so
            // 0x53 gives digit 5. Both grid and expected start with the whole solution.
            grid[n / 9][n % 9] = expected[n / 9][n % 9] = (byte) ((record[n] >> 4) & 15);
        }
        // The cages as KillerBoard.loadPuzzle builds them: one per region of one colour.
        Placement[] cages = new Placement[60];
        int count = 0;
        boolean[] placed = new boolean[81];
        for (int n = 0; n < 81; n++) {
            if (!placed[n]) {
                cages[count] = new Placement(grid, cageIds, count);
                region(record, n, placed, cages[count++]);
            }
        }
        // Unused slots get empty cages so that all 60 can be copied below.
        for (int i = count; i < 60; i++) {
            cages[i] = new Placement(grid, cageIds, i);
        }
        // solve is given copies, so cages stays as built for the second run.
        Placement[] copy = new Placement[60];
        for (int i = 0; i < 60; i++) {
            copy[i] = new Placement(null, null, 0);
            copy[i].copyFrom(cages[i]);
        }
        assertEquals(1, new SudokuSolver().solve(grid, cageIds, copy, count, 2));
        // The copies are refreshed so the limit-1 run starts from the same cages as the limit-2
        // run.
        for (int i = 0; i < 60; i++) {
            copy[i].copyFrom(cages[i]);
        }
        assertEquals(1, new SudokuSolver().solve(grid, cageIds, copy, count, 1));
        assertArrayEquals(expected, grid);
    }

    private static void region(byte[] record, int n, boolean[] placed, Placement cage) {
        placed[n] = true;
        cage.place(n / 9, n % 9);
        // The neighbours are up, down, left and right. Left and right become -1 at a row's edge so
        // they cannot wrap into the next row: n = 9 gives -1, not 8. The range check drops the
        // cells past the top and bottom rows.
        int[] next = {n - 9, n + 9, n % 9 > 0 ? n - 1 : -1, n % 9 < 8 ? n + 1 : -1};
        for (int m : next) {
            // A neighbour joins the cage only if it has the same colour nibble.
            if (m >= 0 && m < 81 && !placed[m] && (record[m] & 15) == (record[n] & 15)) {
                region(record, m, placed, cage);
            }
        }
    }
}
