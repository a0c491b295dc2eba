import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Makes the Killer puzzle files that KillerBoard.loadPuzzle reads: puzzle.0, puzzle.1 and
 * puzzle.2 for Easy, Medium and Hard, 500 records of 81 bytes each. Byte i * 9 + j holds the
 * solution digit of cell [i][j] in its high nibble and the colour (0-9) of its cage in the low one;
 * cages that touch never share a colour. The solution grids come from SudokuSolver2; cages grow at
 * random to 1-3, 2-4 and 3-5 cells, and a puzzle is kept only when SudokuSolver.solve, given the
 * cages as loadPuzzle builds them and limit 2 as countKillerSolutions runs it, finds exactly that
 * solution and no other. Each puzzle found also gives its seven turns and mirror images, each
 * checked the same way. A solver run that takes over 300 ms is stopped and the puzzle dropped.
 *
 * Run from the project folder, after mvn package, with Java 17 (for Thread.stop):
 *   javac -cp target/classes -d target/tools tools/KillerPuzzles.java
 *   java -cp target/classes:target/tools KillerPuzzles src/main/resources
 */
public final class KillerPuzzles {

    private static final int RECORDS = 500;
    private static final Random random = new Random();
    private static final SudokuSolver2 generator = new SudokuSolver2();
    private static int cagesMade, puzzlesMade;

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "src/main/resources");
        for (int grade = 0; grade < 3; grade++) {
            cagesMade = puzzlesMade = 0;
            int written = 0;
            try (OutputStream out = new FileOutputStream(new File(folder, "puzzle." + grade))) {
                while (written < RECORDS) {
                    for (byte[] record : makePuzzles(grade + 1)) {
                        if (written < RECORDS) {
                            out.write(record);
                            written++;
                        }
                    }
                }
            }
            System.err.println("puzzle." + grade + ": mean cage size " + 81f * puzzlesMade / cagesMade);
        }
    }

    /** One puzzle and its turns and mirror images, with cages of smallest to smallest + 2 cells. */
    static List<byte[]> makePuzzles(int smallest) {
        byte[][] solution = new byte[9][9];
        while (generator.countSolutions(solution, 1, null) == 0) {
            // a failed search leaves the grid empty: try again
        }
        byte[][] colors;
        do {
            int[][] cage = new int[9][9];
            colors = colorCages(cage, growCages(solution, cage, smallest));
        } while (colors == null || !isUnique(solution, colors));
        List<byte[]> records = new ArrayList<>();
        for (int turn = 0; turn < 8; turn++) {
            byte[][] s = new byte[9][9], c = new byte[9][9];
            for (int i = 0; i < 9; i++) {
                for (int j = 0; j < 9; j++) {
                    int x = (turn & 1) == 0 ? i : 8 - i, y = (turn & 2) == 0 ? j : 8 - j;
                    s[i][j] = (turn & 4) == 0 ? solution[x][y] : solution[y][x];
                    c[i][j] = (turn & 4) == 0 ? colors[x][y] : colors[y][x];
                }
            }
            if (turn == 0 || isUnique(s, c)) {
                byte[] record = new byte[81];
                for (int i = 0; i < 9; i++) {
                    for (int j = 0; j < 9; j++) {
                        record[i * 9 + j] = (byte) (s[i][j] << 4 | c[i][j]);
                    }
                }
                records.add(record);
            }
        }
        return records;
    }

    /** Splits the grid into cages of distinct digits, numbered in cage[][]; returns their count. */
    private static int growCages(byte[][] solution, int[][] cage, int smallest) {
        List<Integer> order = new ArrayList<>();
        for (int n = 0; n < 81; n++) {
            cage[n / 9][n % 9] = -1;
            order.add(n);
        }
        Collections.shuffle(order, random);
        int count = 0;
        for (int start : order) {
            if (cage[start / 9][start % 9] != -1) {
                continue;
            }
            List<Integer> members = new ArrayList<>();
            members.add(start);
            cage[start / 9][start % 9] = count;
            int size = smallest + random.nextInt(3);
            while (members.size() < size) {
                List<Integer> next = new ArrayList<>();
                for (int m : members) {
                    for (int n : neighbours(m)) {
                        if (cage[n / 9][n % 9] == -1 && !holdsDigit(solution, members, solution[n / 9][n % 9])) {
                            next.add(n);
                        }
                    }
                }
                if (next.isEmpty()) {
                    break;
                }
                int n = next.get(random.nextInt(next.size()));
                members.add(n);
                cage[n / 9][n % 9] = count;
            }
            count++;
        }
        return count;
    }

    private static boolean holdsDigit(byte[][] solution, List<Integer> members, byte digit) {
        for (int m : members) {
            if (solution[m / 9][m % 9] == digit) {
                return true;
            }
        }
        return false;
    }

    private static List<Integer> neighbours(int n) {
        List<Integer> result = new ArrayList<>();
        int i = n / 9, j = n % 9;
        if (i > 0) result.add(n - 9);
        if (i < 8) result.add(n + 9);
        if (j > 0) result.add(n - 1);
        if (j < 8) result.add(n + 1);
        return result;
    }

    /** Gives each cage a colour 0-9 that no touching cage has, or null where none is left. */
    private static byte[][] colorCages(int[][] cage, int count) {
        boolean[][] touches = new boolean[count][count];
        for (int n = 0; n < 81; n++) {
            for (int m : neighbours(n)) {
                touches[cage[n / 9][n % 9]][cage[m / 9][m % 9]] = true;
            }
        }
        int[] color = new int[count];
        for (int c = 0; c < count; c++) {
            List<Integer> free = new ArrayList<>();
            for (int k = 0; k < 10; k++) {
                free.add(k);
            }
            for (int d = 0; d < c; d++) {
                if (touches[c][d]) {
                    free.remove(Integer.valueOf(color[d]));
                }
            }
            if (free.isEmpty()) {
                return null;
            }
            color[c] = free.get(random.nextInt(free.size()));
        }
        byte[][] colors = new byte[9][9];
        for (int n = 0; n < 81; n++) {
            colors[n / 9][n % 9] = (byte) color[cage[n / 9][n % 9]];
        }
        return colors;
    }

    /** Builds the cages as KillerBoard.loadPuzzle does and solves them as countKillerSolutions does. */
    private static boolean isUnique(byte[][] solution, byte[][] colors) {
        byte[][] grid = new byte[9][9], cageIds = new byte[9][9], data = new byte[9][9];
        SudokuSolver.copyGrid(grid, solution);
        SudokuSolver.copyGrid(data, colors);
        Placement[] cages = new Placement[60], copy = new Placement[60];
        for (int i = 0; i < 60; i++) {
            cages[i] = new Placement(grid, cageIds, i);
        }
        int count = 0;
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                if (data[i][j] != -1) {
                    if (count == 60) {
                        return false;
                    }
                    floodCage(data, i, j, cages[count++]);
                }
            }
        }
        for (int i = 0; i < 60; i++) {
            copy[i] = new Placement(null, null, 0);
            copy[i].copyFrom(cages[i]);
        }
        if (solveWithin(grid, cageIds, copy, count, 2) != 1) {
            return false;
        }
        for (int i = 0; i < 60; i++) {
            copy[i].copyFrom(cages[i]);
        }
        if (solveWithin(grid, cageIds, copy, count, 1) != 1) {
            return false;
        }
        cagesMade += count;
        puzzlesMade++;
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                if (grid[i][j] != solution[i][j]) {
                    return false;
                }
            }
        }
        return true;
    }

    /** SudokuSolver.solve on a thread of its own; -2 when it is stopped after 300 ms. */
    @SuppressWarnings("removal")
    private static int solveWithin(byte[][] grid, byte[][] cageIds, Placement[] cages, int count, int limit) {
        int[] result = {-2};
        Thread run = new Thread(() -> result[0] = new SudokuSolver().solve(grid, cageIds, cages, count, limit));
        run.start();
        try {
            run.join(300);
            if (run.isAlive()) {
                run.stop();
                run.join();
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return result[0];
    }

    /** As KillerBoard.floodCage: the connected cells of one colour form one cage. */
    private static void floodCage(byte[][] data, int i, int j, Placement cage) {
        byte color = data[i][j];
        data[i][j] = -1;
        cage.place(i, j);
        if (i > 0 && data[i - 1][j] == color) floodCage(data, i - 1, j, cage);
        if (i < 8 && data[i + 1][j] == color) floodCage(data, i + 1, j, cage);
        if (j > 0 && data[i][j - 1] == color) floodCage(data, i, j - 1, cage);
        if (j < 8 && data[i][j + 1] == color) floodCage(data, i, j + 1, cage);
    }
}
