/*
 * Holds one 9×9 board for classic and killer sudoku and drives its play, editing, saving and
 * drawing. A board is set up by newPuzzle (a generated classic grid or a killer record read by
 * loadPuzzle), by restoreState (a 328-byte snapshot decoded by readState) or by startEditing.
 * After that, keyPressed changes the shared grids and paint draws them. The values, solution,
 * clues, cageIds and colors grids and the cages array are shared by all these steps, and the state
 * and phase fields choose which key rules and which drawing path apply. In killer editing, colors
 * become cages through buildCages and sums are then typed into those cages. countSolutions or
 * solveAndStart must then find exactly one solution before play begins.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every grid is indexed [x][y]: the first index picks the horizontal cell and goes to cellX, the
 * second goes to cellY, which is why cursorCol is always the first index.
 */
public final class KillerBoard
{
    /**
     * Indexed by the values kept in colors; color editing stores digit keys 0 to 9, one for each
     * of the ten entries.
     */
    public static final int[] palette =
    {
        0xffffcc, // light yellow
        0xccff99, // light green
        0xffff99, // yellow
        0xccccff, // light blue
        0xff99cc, // pink
        0xffcc66, // orange
        0xccffff, // light cyan
        0x6699ff, // blue
        0x9966ff, // purple
        0xccff33  // yellow-green
    };
    /**
     * Layout set by newPuzzle, restoreState and startEditing: square cells of cellSize pixels with
     * the grid centred on the screen at originX, originY.
     */
    private int             screenWidth, screenHeight, originX, originY;
    private int             gridSize, cellCount, cellSize, cursorCol, cursorRow;
    private SudokuSolver    solver;
    private SudokuSolver2   generator;
    private Placement[]     cages;
    private byte[][]        values;
    private byte[][]        solution;
    private byte[][]        clues;
    private byte[][]        cageIds; // which cage a cell belongs to
    /**
     * One color per cell, taken from the low nibble of a puzzle record or typed during color
     * editing; touching cells of equal color are grouped into one cage.
     */
    private byte[][]        colors;
    private CandidateGrid   marks;
    public  boolean         killerMode;
    /**
     * Slots 0 to 9 hold tile set 0, used for cage totals, and slots 10 to 19 hold set 1, used for
     * candidates; paintNumber adds 10 times the set number to the digit.
     */
    Image[]                 tileImages;
    /**
     * 0 is value entry, 1 is candidate entry, 2 means the solution was revealed, 3 is editing, and
     * 4 shows a dialog instead of the board until the next key.
     */
    public  int             state;
    /**
     * Message code read by paint in state 4: -2 instructions, -1 invalid board, 0 no solution, 2
     * not unique (higher counts are clamped to 2), 3 sums missing, 4 a cage sums to 0, 5 total is
     * not 405.
     */
    public  int             solveResult;
    private int             lastDigit;
    private long            nowSeconds, startTime, elapsed;
    public  boolean         solved;
    /**
     * phase is -1 during play, 0 while coloring cages, 1 while typing sums and 2 after a killer
     * solve; newPuzzle stores the difficulty in it instead. renderMode 0 draws dotted cage
     * borders, and any other value draws color fills.
     */
    public  int             phase, renderMode;
    /**
     * Number of cages made by buildCages; it is passed to the killer solver.
     */
    private int             cageCount;

    
    /**
     * cellCount stays 0 until a layout method runs, so a reset before that changes nothing.
     */
    KillerBoard(int screenWidth, int screenHeight)
    {
        lastDigit = 0;
        cages = new Placement[60];
        solved = false;
        solver = new SudokuSolver();
        generator = new SudokuSolver2();
        values = new byte[9][9];
        solution = new byte[9][9];
        clues = new byte[9][9];
        cageIds = new byte[9][9];
        colors = new byte[9][9];
        tileImages = new Image[20];
        marks = new CandidateGrid();
        this.screenWidth = screenWidth; 
        this.screenHeight = screenHeight;
        // Loads twenty tiles; for example i = 4 loads "/04.png" into slot 4 and "/14.png" into
        // slot 14.
        for (int i = 0; i < 10; i++)
        {
            loadTile(0, i);
            loadTile(1, i);
        }
        renderMode = 0;
    }
    
    
    /**
     * Reads one packed killer record from the resource "puzzle.<which>", splits it into colors and
     * solution, then flood-fills the colors into numbered cages.
     */
    final void loadPuzzle(int which)
    {
        byte[][] data = new byte[9][9];
        // Each record is 81 bytes, so the stream skips copy * 81 bytes; record 3 starts at byte
        // 243.
        int copy = SudokuSolver.randomBelow(500);
        String name = "puzzle." + which;
        InputStream is = null;
        try
        {
            is = getClass().getResourceAsStream(name);
            if (is != null)
            {
                is.skip(copy * 81);
                
                for (int i = 0; i < 9; i++)
                {
                    // Each read fills data[i], so nine bytes in a row in the file share one x
                    // index.
                    is.read(data[i]);
                }
                is.close();
            }
            else
            {
                System.out.println("Could not load data");
            }
        }
        catch (IOException ex)
        {
            System.out.println("Could not load data");
        }
        // All grids are cleared before decoding, so earlier puzzle data cannot leak into cells the
        // record does not set.
        SudokuSolver.clearGrid(values);
        SudokuSolver.clearGrid(solution);
        SudokuSolver.clearGrid(clues);
        SudokuSolver.clearGrid(cageIds);
        SudokuSolver.clearGrid(colors);
        // read color in least significant half of byte
        // read answer in second half of byte
        for (int i = 0; i < 9; i++)
        {
            for (int j = 0; j < 9; j++)
            {
                // The low nibble is the color and the high nibble the answer: byte 0x73 gives
                // color 3 and solution 7. Masking with 15 after the shift drops the sign bits of
                // bytes at 0x80 and above.
                colors[i][j] = (byte)(data[i][j] & 15);
                data[i][j] >>= 4;
                solution[i][j] = (byte)(data[i][j] & 15);
            }
        }
        // Fresh Placement objects are made for all 60 slots so that no cells from an earlier
        // puzzle remain in any cage.
        for (int i = 0; i < 60; i++)
        {
            cages[i] = new Placement(solution, cageIds, i);
        }
        // data now receives a copy of colors, so floodCage can overwrite visited cells with -1 and
        // colors stays intact.
        SudokuSolver.copyGrid(data, colors);
        // now label the colors with cage numbers
        int cage = 0;
        // Each cell not yet visited starts the next cage number, in scan order. Touching areas of
        // equal color merge into one cage, while separate areas of the same color become different
        // cages.
        for (int i = 0; i < 9; i++)
        {
            for (int j = 0; j < 9; j++)
            {
                if (data[i][j] != -1)
                {
                    // traverse the color in data and place a cage 
                    floodCage(data, i, j, cages[cage]);
                    cage++;
                }
            }
        }
    }

    
    /**
     * Recursive four-neighbour fill from cell [i][j]. The cell is set to -1 before its neighbours
     * are tried, so no cell is placed twice, and -1 never equals a color, which is always in 0..15
     * after the mask.
     */
    final void floodCage(byte[][] data, int i, int j, Placement cage)
    {
        byte color = data[i][j];
        data[i][j] = -1;
        cage.place(i, j);
        if (i > 0 && data[i - 1][j] == color)
        {
            floodCage(data, i - 1, j, cage);
        }
        if (i < 8 && data[i + 1][j] == color)
        {
            floodCage(data, i + 1, j, cage);
        }
        if (j > 0 && data[i][j - 1] == color)
        {
            floodCage(data, i, j - 1, cage);
        }
        if (j < 8 && data[i][j + 1] == color)
        {
            floodCage(data, i, j + 1, cage);
        }
    }
    
    
    final void loadTile(int which, int n)
    {
        // The resource name is the set digit followed by the tile digit: which 1 and n 3 give
        // "/13.png", stored in slot 13.
        String name = "" + which;
        int index = which * 10;
        try 
        {
            name += n;
            tileImages[index + n] = Image.createImage("/" + name + ".png");
        } 
        catch (IOException ex) 
        {
            // On failure the slot stays as it was, null unless loaded before.
            System.out.println("ex + " + name);	
        }
    }
    

    /**
     * Packs the board into 328 bytes: bytes 0..80 hold solution and value nibbles, 81..242 hold
     * two candidate bytes per cell, 243..323 hold cage ids, and 324..327 hold elapsed seconds.
     * readState decodes the same layout.
     */
    final byte[] saveState()
    {
        byte[] result = new byte[328];
        

        for (int i = 0; i < 9; i++)
        {
            for (int j = 0; j < 9; j++)
            {   
                // store in least signicant half of byte the value
                // in the most signifcant half of the byte store the solution
                result[i * 9 + j] = solution[i][j];
                // The solution goes to the high nibble and the value is ORed into the low one, so
                // solution 9 with value 5 gives 0x95.
                result[i * 9 + j] <<= 4;
                result[i * 9 + j] |= values[i][j]; // user value
            }
        }
        for (int i = 0; i < 9; i++)
        {
            for (int j = 0; j < 9; j++)
            {
                // The candidate short is split into its low byte first and its high byte second.
                result[81 + (i * 9 + j) * 2] = (byte)(marks.candidates[i][j] & 0xff);
                result[81 + (i * 9 + j) * 2 + 1] = (byte)((marks.candidates[i][j] >> 8) & 0xff);
                // Only the flag is saved for a clue; readState takes the clue's digit from the
                // solution nibble.
                if (!killerMode && clues[i][j] != 0)
                {
                    // flag the cell as a clue
                    result[81 + (i * 9 + j) * 2 + 1] |= 2;
                }
                result[243 + i * 9 + j] = cageIds[i][j];
            }
        }
        // killer mode flag in bit 2 of byte 82
        // phase + 1 in the upper half of byte 82
        if (killerMode) 
        {
            // Byte 82 is also the high candidate byte of cell [0][0]. The flags use bit 2 and bits
            // 4 to 7, so bit 0, which readState reads back as candidate 9, is kept.
            result[82] |= 4;
        }
        // phase -1 is stored as 0 and phase 1 as 0x20; readState subtracts the 1 again.
        result[82] |= (byte)(((phase + 1) << 4) & 0xff);
        // timer
        updateTimer();
        ScoreStore.writeInt(result, 324, (int)elapsed);
        return result;
    }
    
    
    /**
     * Decodes a saveState snapshot into the grids, candidates, mode, phase, cages and timer. The
     * first 81 bytes of data are shifted in place, so the caller's array is changed.
     */
    private void readState(byte[] data)
    {
        SudokuSolver.clearGrid(values);
        SudokuSolver.clearGrid(solution);
        SudokuSolver.clearGrid(cageIds);
        SudokuSolver.clearGrid(colors);
        
        for (int i = 0; i < 9; i++)
        {
            for (int j = 0; j < 9; j++)
            {   
                // store in least signicant half of byte the value
                // in the most signifcant half of the byte store the solution
                values[i][j] =  (byte)(data[i * 9 + j] & 15);
                // A byte such as 0x95 is -107 in Java; shifting gives -7, and masking with 15
                // turns that into solution 9.
                data[i * 9 + j] >>= 4;
                solution[i][j] = (byte)(data[i * 9 + j] & 15);
            }
        }
        for (int i = 0; i < 9; i++)
        {
            for (int j = 0; j < 9; j++)
            {
                // The low byte is copied whole. From the high byte only bit 0 is read back, as
                // candidate 9, because its higher bits carry the clue flag and, in byte 82, the
                // mode and phase.
                marks.candidates[i][j] = (short)(data[81 + (i * 9 + j) * 2] & 0xff);
                if ((data[81 + (i * 9 + j) * 2 + 1] & 1) != 0)
                {
                    marks.addCandidate(i, j, 9);
                }
                if ((data[81 + (i * 9 + j) * 2 + 1] & 2) != 0)
                {
                    // A flagged clue takes its digit from the decoded solution.
                    clues[i][j] = solution[i][j];
                }
                else
                {
                    clues[i][j] = 0;
                }
                cageIds[i][j] = data[243 + i * 9 + j];
            }
        }

        // puzzle mode in byte 82
        if ((data[82] & 4) != 0)
        {
            killerMode = true;
        }
        else
        {
            killerMode = false;
        }
        // An upper nibble of 2 gives phase 1; 0 gives -1.
        phase = (data[82] >> 4) - 1;
        for (int i = 0; i < 60; i++)
        {
            cages[i] = new Placement(solution, cageIds, i);
        }
        // Killer cages are rebuilt from the stored ids, and propagateConstraints is then called
        // with them and colors.
        if (killerMode)
        {   
            for (int i = 0; i < 9; i++)
            {
                for (int j = 0; j < 9; j++)
                {
                    cages[cageIds[i][j]].place(i, j);
                }
            }
            SudokuSolver.propagateConstraints(cages, colors);
        }
        // The timer resumes from the saved count; restoreState sets startTime afterwards.
        elapsed = ScoreStore.readInt(data, 324);
    }
    
    
    /**
     * Recursively adds to cage every cell that touches [i][j], has the same color and is still in
     * cells. Each cell is removed from cells before it is placed, so it is reached only once. A
     * failed place makes the result false, but the recursion still goes on, so the whole region is
     * taken out of cells.
     */
    private boolean checkCage(Placement cage, byte[][] colors, int i, int j, CandidateSet cells)
    {
        boolean result = true;
        if (i > 0 && colors[i][j] == colors[i - 1][j] && cells.hasCell(i - 1, j))
        {
            cells.removeCell(i - 1, j);
            if (!cage.place(i - 1, j))
            {
                result = false;
            }
            if (!checkCage(cage, colors, i - 1, j, cells))
            {
                result = false;
            }
        }   
        if (j > 0 && colors[i][j] == colors[i][j - 1] && cells.hasCell(i, j - 1))
        {
            cells.removeCell(i, j - 1);
            if (!cage.place(i, j - 1))
            {
                result = false;
            }
            if (!checkCage(cage, colors, i, j - 1, cells))
            {
                result = false;
            }
        }   
        if (i < 8 && colors[i][j] == colors[i + 1][j] && cells.hasCell(i + 1, j))
        {
            cells.removeCell(i + 1, j);
            if (!cage.place(i + 1, j))
            {
                result = false;
            }
            if (!checkCage(cage, colors, i + 1, j, cells))
            {
                result = false;
            }
        }   
        if (j < 8 && colors[i][j] == colors[i][j + 1] && cells.hasCell(i, j + 1))
        {
            cells.removeCell(i, j + 1);
            if (!cage.place(i, j + 1))
            {
                result = false;
            }
            if (!checkCage(cage, colors, i, j + 1, cells))
            {
                result = false;
            }
        }
        return result;
    } 
    
    
    /**
     * Turns the colored board into cages by repeated flood fills from random free cells, then
     * moves editing to the sum step. It returns false, and sets state 4 with solveResult -1, if
     * there are more than 60 regions or any placement fails.
     */
    public final boolean buildCages()
    {
        CandidateSet cells = new CandidateSet(81);
        int cellId;
        for (int i = 0; i < 60; i++)
        {
            // These cages are built on values, not on solution as in loadPuzzle.
            cages[i] = new Placement(values, cageIds, i);
        }
        SudokuSolver.clearGrid(cageIds);
        int cage = 0;
        cells.fill(true);
        cageCount = 0;
        // Each pass takes a random unclaimed cell as the seed of a new cage, and checkCage claims
        // every cell joined to it by equal color; the loop ends once all 81 cells are claimed.
        while (cells.getCount() > 0)
        {
            cellId = cells.randomElement();
            cells.remove(cellId);
            // randomElement() and remove() use ids one above the row-major index: id 12 is index 11,
            // which is col 1, row 2.
            cellId--;
            // col is the first, x index, as in every grid here.
            int col = cellId / 9;
            int row = cellId % 9;    
            // mark the beginning of the cage; more regions than the 60 cage slots make an
            // invalid board
            boolean ok = cage < 60;
            if (ok)
            {
                cages[cage].place(col, row);
                ok = checkCage(cages[cage], colors, col, row, cells);
            }
            if (!ok)
            {
                // On failure cageIds gets a copy of colors, and paint shows "Invalid Board".
                SudokuSolver.copyGrid(cageIds, colors);
                state = 4;
                solveResult = -1;
                return false;
            }
            cage++;
        }
        // phase 1 switches keyPressed and paint to typing cage sums.
        cageCount = cage;
        phase = 1;
        return true;
    }
    
    
    /**
     * Sets phase 0, which keyPressed and paint treat as the color-editing step.
     */
    public final boolean startSums()
    {
        phase = 0;
        return true;
    }
    
    
    /**
     * In the killer color step there are no sums yet, so it reports code 3 and returns -1;
     * otherwise it runs the counter for the current mode.
     */
    public final int countSolutions()
    {
        if (killerMode && phase == 0)
        {
            solveResult = 3;
            state = 4;
            return -1;
        }
        if (killerMode)
        {
            return countKillerSolutions();
        }
        else
        {
            return countClassicSolutions();
        }
    }
    
    
    /**
     * Checks that every cage has a nonzero total and that all totals add up to 405, then counts
     * solutions up to two. It copies solution into values and sets the result code.
     */
    private int countKillerSolutions()
    {
        int sols = 0; // assume no solutions
        int sum = 0;
        Placement[] copy = new Placement[60];
        // check that no cage sum is zero
        for (int i = 0; i < 9; i++)
        {
            for (int j = 0; j < 9; j++)
            {
                if (cages[cageIds[i][j]].total == 0)
                {
                    state = 4;
                    solveResult = 4;
                    return -1;
                }
            }
        }
        // 405 is 9 × 45, the sum of 1..9 over the nine rows. The solver is given copies, so cages
        // itself is never passed to it.
        for (int i = 0; i < 60; i++)
        {
            sum += cages[i].total;
            copy[i] = new Placement(null, null, 0);
            copy[i].copyFrom(cages[i]);
        }
        if (sum != 405)
        {
            state = 4;
            solveResult = 5;
            return -1;
        }
        // A limit of 2 is enough to tell none, exactly one, and more than one apart.
        sols = solver.solve(solution, cageIds, copy, cageCount, 2);
        if (sols == 1)
        {
            // restore the cage copies before solving again
            for (int j = 0; j < 60; j++)
            {
                copy[j].copyFrom(cages[j]);
            }
            // A second run with limit 1 starts from copies restored from cages; its grid is read
            // from solution below.
            solver.solve(solution, cageIds, copy, cageCount, 1);
        }
        // phase becomes 2 whatever the count is.
        phase = 2;
        for (int i = 0; i < 9; i++)
        {
            for (int j = 0; j < 9; j++)
            {
                values[i][j] = solution[i][j];
            }
        }
        solveResult = sols;
        if (solveResult > 2)
        {
            solveResult = 2;
        }
        // When the count is not 1, state 4 shows the matching dialog; a unique count leaves state
        // unchanged.
        if (sols != 1)
        {
            state = 4;
        }
        return sols;
    }
    
    
    /**
     * Checks each clue against the others, then counts solutions of the clue grid up to two and
     * fills the non-clue cells of values from solution.
     */
    private int countClassicSolutions()
    {
        int sols = 0; // assume no solutions
        // check that clues do not break the rules of sudoku
        for (int i = 0; i < 9; i++)
        {
            for (int j = 0; j < 9; j++)
            {
                if (clues[i][j] != 0)
                {
                    if (!generator.isValidPlacement(clues, i, j, clues[i][j], null))
                    {
                        // break leaves only the inner loop, but sols stays -1, so counting is
                        // still skipped.
                        sols = -1;
                        break;
                    }
                }
            }
        }
        if (sols != -1)
        {
            // solution is reloaded from clues before each count, since counting works on that
            // grid.
            SudokuSolver2.copyGrid(solution, clues);
            sols = generator.countSolutions(solution, 2, null);
            if (sols == 1)
            {
                SudokuSolver2.copyGrid(solution, clues);
                sols = generator.countSolutions(solution, 1, null);
            }
            for (int i = 0; i < 9; i++)
            {
                for (int j = 0; j < 9; j++)
                {
                    if (clues[i][j] == 0)
                    {
                        values[i][j] = solution[i][j];
                    }
                }
            }
        }
        solveResult = sols;
        if (solveResult > 2)
        {
            solveResult = 2;
        }
        if (sols != 1)
        {
            state = 4;
        }
        return sols;
    }
    
    
    /**
     * Counts solutions and, when there is exactly one, starts play: phase -1, timer reset, entry
     * state. values and marks are cleared in every case, so the solver's answer is not left on the
     * board.
     */
    public final void solveAndStart()
    {
        int sols = countSolutions();
        System.out.println("sols = " + sols);
        if (sols == 1)
        {
            phase = -1;
            elapsed = 0;
            state = 0;
            startTime = System.currentTimeMillis() / 1000;
            solved = false;
        }
        for (int i = 0; i < 9; i++)
        {
            for (int j = 0; j < 9; j++)
            {
                values[i][j] = 0;
                marks.candidates[i][j] = 0;
            }
        }
    }

    
    /**
     * Returns -1 when no time has been counted yet (elapsed 0 or less).
     */
    public final long getElapsed()
    {
        if (elapsed <= 0)
        {
            return -1;
        }
        else
        {
            return elapsed;
        }
    }

	
    /**
     * Lays out the grid, clears the board, fills it with a generated classic puzzle or a loaded
     * killer record, picks a font and starts the timer.
     */
    public final void newPuzzle(GameCanvas c, int difficulty, boolean killer)
    {
        int key = 0; 
        // cellSize is the smaller of width/9 and height/9. A 176×208 screen gives 19; the grid is
        // then 171 pixels with origin (2, 18).
        int side1 = screenWidth / 9;
        int side2 = screenHeight / 9;
        cellCount = 9;
        cellSize = side1;
        if (side2 < cellSize)
        {
            cellSize = side2;
        }
        gridSize = cellSize * 9;
        originX = (screenWidth  - gridSize) / 2;
        originY = (screenHeight  - gridSize) / 2;
        cursorRow = 0;
        cursorCol = 0;
        // reset runs before killerMode and phase are set, so it acts on the previous mode; coming
        // from editing (state 3 or 4) it also clears clues.
        reset();
        killerMode = killer;
        // Killer difficulties keep their value and classic ones add 3, so difficulties 0..2 give
        // phases 0..2 and 3..5.
        phase = difficulty;
        if (!killer)
        {
            phase += 3;
        }
        SudokuSolver.clearGrid(clues);
        SudokuSolver.clearGrid(cageIds);
        SudokuSolver.clearGrid(solution);
        if (!killer)
        {
            // Difficulty 0, difficulty 1 and any other value each use a different generator
            // method.
            if (difficulty == 0)
            {
                generator.generateBounded(solution, clues, 33, false);
            }
            else if (difficulty == 1)
            {
                generator.generateLimited(solution, clues, 5, false);
            }
            else
            {
                generator.generate(solution, clues, false);
            }
        }
        else
        {
            loadPuzzle(difficulty);
        }
        // Picks the largest font whose height plus 2 pixels is less than cellSize. If large were
        // 22 pixels high and medium 16, a 19-pixel cell would get medium.
        if (cellSize > largeFont.getHeight() + 2)
        {
            font = largeFont;
        }
        else if (cellSize > mediumFont.getHeight() + 2)
        {
            font = mediumFont;
        }
        else
        {
            font = smallFont;
        }
        startTime = System.currentTimeMillis() / 1000;
        state = 0;
        key = noteColumns();
        solved = false;
        elapsed = 0;
        c.state = 1;
        c.repaint();
    }
    
    
    /**
     * Uses the same layout as newPuzzle, but the font test has no 2-pixel margin. The board comes
     * from readState, and startTime is set to now so that elapsed goes on from the saved count.
     */
    public final void restoreState(byte[] data)
    {
        int key = 0; 
        int side1 = screenWidth / 9;
        int side2 = screenHeight / 9;
        cellCount = 9;
        cellSize = side1;
        if (side2 < cellSize)
        {
            cellSize = side2;
        }
        gridSize = cellSize * 9;
        originX = (screenWidth  - gridSize) / 2;
        originY = (screenHeight  - gridSize) / 2;
        cursorRow = 0;
        cursorCol = 0;
        if (cellSize > largeFont.getHeight())
        {
            font = largeFont;
        }
        else if (cellSize > mediumFont.getHeight())
        {
            font = mediumFont;
        }
        else
        {
            font = smallFont;
        }
        readState(data);
        state = 0;
        key = noteColumns();
        solved = false;
        startTime = System.currentTimeMillis() / 1000;
    }

	
    /**
     * Prepares an empty board for building a puzzle by hand. State 4 with solveResult -2 shows the
     * instructions, and the first key moves to editing state 3.
     */
    public final void startEditing(boolean killer)
    {
        int side1 = screenWidth / 9;
        int side2 = screenHeight / 9;
        cellCount = 9;
        cellSize = side1;
        if (side2 < cellSize)
        {
            cellSize = side2;
        }
        gridSize = cellSize * 9;
        originX = (screenWidth  - gridSize) / 2;
        originY = (screenHeight  - gridSize) / 2;
        cursorRow = 0;
        cursorCol = 0;
        killerMode = killer;
        if (cellSize > largeFont.getHeight())
        {
            font = largeFont;
        }
        else if (cellSize > mediumFont.getHeight())
        {
            font = mediumFont;
        }
        else
        {
            font = smallFont;
        }
        state = 4;
        reset();
        // reset clears colors only if phase is already 0, and phase is set after it, so cageIds
        // and colors are cleared here directly.
        SudokuSolver.clearGrid(cageIds);
        SudokuSolver.clearGrid(colors);
        solveResult = -2;
        phase = 0;
        solved = false;
    }
    
    
    /**
     * Adds the seconds since startTime to elapsed without moving startTime, so each call adds the
     * whole span since startTime again.
     */
    public final void updateTimer()
    {
        nowSeconds = System.currentTimeMillis() / 1000;
        elapsed += nowSeconds - startTime;
    }
    
    
    /**
     * Clears all candidates and writes the solution into every non-clue cell. State 2 keeps
     * isSolved false, so revealing does not count as a win.
     */
    public final void resetEntries()
    {
        state = 2;
        for (int i = 0; i < 9; i++)
        {
            for (int j = 0; j < 9; j++)
            {
                marks.candidates[i][j] = 0;
                // reveal the solution in every cell that is not a clue
                if (clues[i][j] == 0)
                {
                    values[i][j] = solution[i][j];
                }
            }
        }
        phase = -1;
    }

	
    /**
     * The non-clue cell under the cursor gets its solution digit and loses its candidates; clue
     * cells are left alone.
     */
    public final void clearCell()
    {
        if (clues[cursorCol][cursorRow] == 0)
        {
            values[cursorCol][cursorRow] = solution[cursorCol][cursorRow];
            marks.candidates[cursorCol][cursorRow] = 0;
        }
        phase = -1;
    }
    
    
    /**
     * States 2, 3 and 4 never count as solved. In classic mode clue cells are skipped and every
     * other cell must equal the solution; in killer mode all 81 cells must match.
     */
    public final boolean isSolved()
    {
        if (state == 2 || state == 3 || state == 4)
        {
            return false;
        }
        for (int i = 0; i < 9; i++)
        {
            for (int j = 0; j < 9; j++)
            {
                if (!killerMode)
                {
                    if (clues[i][j] != 0)
                    {
                        continue;
                    }
                    else if (solution[i][j] != values[i][j])
                    {
                        return false;
                    }
                }
                else
                {
                    // in killer mode we dont add clues at the beginning
                    if (solution[i][j] != values[i][j])
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }
    
    
    /**
     * In state 4 only the dialog for solveResult is drawn. Otherwise layers are drawn in order,
     * each over the last: background, white grid area, cage fills or borders, candidates, totals,
     * values, grid lines and cursor.
     */
    public final void paint(Graphics g)
    {
        if (state == 4)
        {
            // give instructions for editing mode
            if (solveResult == -2 && !killerMode)
            {
                Dialogs.drawThreeLineDialog(g, "Place numbers on the", "board and have the solver", "find a solution");
            }
            else if (solveResult == -2 && killerMode)
            {
                Dialogs.drawThreeLineDialog(g, "Color the boxes to form the", "cages then fill in the sums", "for each cage");
            }
            else if (solveResult == -1)
            {
                // invalid board
                Dialogs.drawPlainMessage(g, "Invalid Board");
            }
            else if (solveResult == 0)
            {
                // no solution
                Dialogs.drawPlainMessage(g, "No solution found");
            }	
            else if (solveResult == 2)
            {
                // no unique solution
                Dialogs.drawPlainMessage(g, "No unique solution");
            }
            else if (solveResult == 3)
            {
                Dialogs.drawPlainDialog(g, "Invalid Board", "Fill in the sums first");
            }
            else if (solveResult == 4)
            {
                Dialogs.drawPlainDialog(g, "Invalid Board", "Some cages have some of 0");
            }
            else if (solveResult == 5)
            {
                Dialogs.drawPlainDialog(g, "No unique solution", "Sums do not add up to 405");
            }
            return;
        }
        Dialogs.fillColorRect(g, 0xffff66, 0, 0, screenWidth, screenHeight);
        Dialogs.fillColorRect(g, 0xffffff, originX, originY, gridSize, gridSize);
        // Killer editing view: colors and sums, then grid and cursor, with no values or
        // candidates.
        if (killerMode && state == 3 && phase < 2)
        {
            paintCageSums(g);
            paintGrid(g);
            paintCursor(g);
            return;
        }
        if (!killerMode)
        {
            // paintMarks draws the classic clues.
            paintMarks(g);
        }
        if (killerMode)
        {
            if (renderMode == 0)
            {
                paintCageBorders(g);
            }
            else
            {
                paintCageFills(g);
            }
        }
        paintCandidates(g);
        if (killerMode)
        {
            paintCageTotals(g);
        }
        paintValues(g);
        paintGrid(g);
        paintCursor(g);
    }
    
    
    /**
     * Fills each cell with its palette color, leaving a one-pixel margin. In the sum step it also
     * writes the cage total in every cell, so all cells of a cage show the same number.
     */
    private void paintCageSums(Graphics g)
    {
        // fill every cell with its color
        for (int i = 0; i < cellCount; i++)
        {
            for (int j = 0; j < cellCount; j++)
            {
                g.setColor(palette[colors[i][j]]);
                g.fillRect(cellX(i) + 1, cellY(j) + 1, cellSize - 2, cellSize - 2);
            }
        }
        if (phase == 0)
        {
            // nothing more to paint
            return;
        }
        g.setColor(0x000000);
        g.setFont(smallFont);
        String value;
        int yOfs = (cellSize - smallFont.getHeight()) / 2;
        for (int i = 0; i < cellCount; i++)
        {
            for (int j = 0; j < cellCount; j++)
            {
            	value = "" + cages[cageIds[i][j]].total;
                g.drawString(value, cellX(i) + cellSize / 2, cellY(j) + yOfs, Graphics.HCENTER | Graphics.TOP);      
            }
        }
    }
     
    
    /**
     * Two nested rectangles make a 2-pixel frame, yellow for value entry and red in state 1
     * (candidate entry).
     */
    private void paintCursor(Graphics g)
    {
        int color = 0xffff00; // yellow
        if (state == 1)
        {
            color = 0xff0000;
        }
        g.setColor(color);
        g.drawRect(cellX(cursorCol), cellY(cursorRow), cellSize, cellSize);
        g.drawRect(cellX(cursorCol) + 1, cellY(cursorRow) + 1, cellSize - 2, cellSize - 2);
    }
    
    
    /**
     * Lines at every third cell are drawn one pixel inside the thin lines that paintGrid adds, so
     * box edges come out 2 pixels wide.
     */
    private void paintThickGrid(Graphics g)
    {
        g.setColor(0x000000);
        for (int i = 0; i <= cellCount; i += 3)
        {
            g.drawLine(originX + 1, originY + cellSize * i + 1, originX + cellSize * cellCount, originY + cellSize * i + 1);
            g.drawLine(originX + cellSize * i + 1, originY, originX + cellSize * i + 1, originY + cellSize * cellCount);
        }
        // draw last lines at the borders
        g.drawLine(originX, originY + cellSize * cellCount, originX + cellSize * cellCount, originY + cellSize * cellCount);
        g.drawLine(originX + cellSize * cellCount, originY, originX + cellSize * cellCount, originY + cellSize * cellCount);
    }
    
    
    private void paintGrid(Graphics g)
    {
        paintThickGrid(g);
        g.setColor(0x000000);
        // There are ten lines each way for nine cells, because the count includes cellCount.
        for (int i = 0; i <= cellCount; i++)
        {
            g.drawLine(originX, originY + cellSize * i, originX + cellSize * cellCount, originY + cellSize * i);
            g.drawLine(originX + cellSize * i, originY, originX + cellSize * i, originY + cellSize * cellCount);
        }
    }


    /**
     * Fills each cell of each cage with its palette color. Slot 0 is always drawn first, and empty
     * slots after it are skipped.
     */
    private void paintCageFills(Graphics g)
    {
        int index = 0;
        int c;
        do
        {
            g.setColor(0xff0000);
            for (c = 0; c < cages[index].count; c++)
            {
                // rows holds the x index and cols the y index, the reverse of their names.
                int col = cages[index].rows[c];
                int row = cages[index].cols[c];
                g.setColor(palette[colors[col][row]]);
                // col is the x of the cell and row is the y of the cell
                g.fillRect(cellX(col), cellY(row), cellSize, cellSize);
            }
            // go to next cage
            do
            {
                index++;
            } while (index < 60 && cages[index].count == 0);
        } while (index < 60);
    }


    
    /**
     * Draws dotted red lines s pixels inside each cell edge that borders a cell outside the cage,
     * so each cage gets an inset outline.
     */
    private void paintCageBorders(Graphics g)
    {
        int index = 0;
        int c;
        g.setStrokeStyle(Graphics.DOTTED);
        // The inset grows with cell size: a 25-pixel cell gives 5, 22 gives 4, and smaller cells
        // give 3.
        int s = 3;
        if (cellSize > 24)
        {
            s = 5;
        }
        else if (cellSize > 21)
        {
            s = 4;
        }
        
        do
        {
            g.setColor(0xff0000);
            for (c = 0; c < cages[index].count; c++)
            {
                int col = cages[index].rows[c];
                int row = cages[index].cols[c];
                if (!cages[index].isPlaced(col - 1, row))
                {
                    // get a vertical line along the west edge
                    int ofy1 = s, ofy2 = s;
                    // When the neighbour along the edge is in the same cage, the offset is negated
                    // so the line runs s pixels past the shared edge. With s = 3 a west line then
                    // starts 3 pixels above the cell and overlaps the neighbour's line, leaving no
                    // gap; otherwise it starts 3 pixels inside and meets the north line at a
                    // corner.
                    if (cages[index].isPlaced(col, row - 1))
                    {
                        ofy1 *= -1;
                    }
                    if (cages[index].isPlaced(col, row + 1))
                    {
                        ofy2 *= -1;
                    }
                    g.drawLine(cellX(col) + s, cellY(row) + ofy1, cellX(col) + s, cellY(row) + cellSize - ofy2);
                }
                if (!cages[index].isPlaced(col + 1, row))
                {
                    // get a vertical line along the east edge
                    int ofy1 = s, ofy2 = s;
                    if (cages[index].isPlaced(col, row - 1))
                    {
                        ofy1 *= -1;
                    }
                    if (cages[index].isPlaced(col, row + 1))
                    {
                        ofy2 *= -1;
                    }
                    g.drawLine(cellX(col) + cellSize - s, cellY(row) + ofy1, cellX(col) + cellSize - s, cellY(row) + cellSize - ofy2);
                }
                if (!cages[index].isPlaced(col, row - 1))
                {
                    // get a horizontal line along the north edge of the cell
                    int ofx1 = s, ofx2 = s;
                    if (cages[index].isPlaced(col - 1, row))
                    {
                        ofx1 *= -1;
                    }
                    if (cages[index].isPlaced(col + 1, row))
                    {
                        ofx2 *= -1;
                    }
                    g.drawLine(cellX(col) + ofx1, cellY(row) + s, cellX(col) + cellSize - ofx2, cellY(row) + s);
                }
                if (!cages[index].isPlaced(col, row + 1))
                {
                    // get a horizontal line along the south edge of the cell
                    int ofx1 = s, ofx2 = s;
                    if (cages[index].isPlaced(col - 1, row))
                    {
                        ofx1 *= -1;
                    }
                    if (cages[index].isPlaced(col + 1, row))
                    {
                        ofx2 *= -1;
                    }
                    g.drawLine(cellX(col) + ofx1, cellY(row) + cellSize - s, cellX(col) + cellSize - ofx2, cellY(row) + cellSize - s);
                }
            }
            
            // go to next cage
            do
            {
                index++;
            } while (index < 60 && cages[index].count == 0);
        } while (index < 60);
        g.setStrokeStyle(Graphics.SOLID);
    }
    
    
    /**
     * Draws each cage total at the bottom-left of the cage's first stored cell, using tile set 0;
     * slot 0 is drawn even if empty.
     */
    private void paintCageTotals(Graphics g)
    {
        int index = 0;
        do
        {
            int col = cages[index].firstRow();
            int row = cages[index].firstCol();
            paintNumber(g, 0, cages[index].total, cellX(col) + 1, cellY(row) + cellSize - 1, Graphics.LEFT | Graphics.BOTTOM);

            // go to next cage
            do
            {
                index++;
            } while (index < 60 && cages[index].count == 0);
        } while (index < 60);
    }
    
    
    /**
     * Draws n from digit tiles. For n above 9 the tens tile is drawn and x moves right by its
     * width, so 23 draws tile 2 and then tile 3. n must be below 100 to stay within one set of ten
     * tiles.
     */
    private void paintNumber(Graphics g, int which, int n, int x, int y, int anchor)
    {
        int index = which * 10;
        if (n > 9)
        {
            g.drawImage(tileImages[index + n / 10], x, y, anchor);
            x += tileImages[index + n / 10].getWidth();
        }
        g.drawImage(tileImages[index + n % 10], x, y, anchor);
    }
    
    
    /**
     * Draws each positive value centred in its cell with the chosen font.
     */
    private void paintValues(Graphics g)
    {
        int h = font.getHeight();
        int yOfs = (cellSize - h) / 2;
        g.setFont(font);
        g.setColor(0x000000);
        String s;
        for (int i = 0; i < cellCount; i++)
        {
            for (int j = 0; j < cellCount; j++)
            {
                if (values[i][j] > 0)
                {
                    s = "" + values[i][j];
                    g.drawString(s, cellX(i) + cellSize / 2, cellY(j) + yOfs, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
    }
    
    
    /**
     * Draws the classic clues in blue, centred using the measured string width.
     */
    private void paintMarks(Graphics g)
    {
        int h = font.getHeight();
        int yOfs = (cellSize - h) / 2;
        g.setFont(font);
        g.setColor(0x3399ff);
        String s;
        for (int i = 0; i < cellCount; i++)
        {
            for (int j = 0; j < cellCount; j++)
            {
                if (clues[i][j] > 0)
                {
                    s = "" + clues[i][j];
                    int w = font.stringWidth(s);
                    int xOfs = (cellSize - w) / 2;
                    g.drawString(s, cellX(i) + xOfs, cellY(j) + yOfs, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
    
    
    /**
     * Returns 2 with the small font, or when two small-font lines plus 2 pixels each do not fit in
     * a cell, and 4 otherwise. With a 12-pixel small font, a 27-pixel cell gives 2 and a 30-pixel
     * cell gives 4.
     */
    private int noteColumns()
    {
        if (font == smallFont)
        {
            return 2;
        }
        int h = smallFont.getHeight() + 2;
        if (h * 2 > cellSize)
        {
            return 2;
        }
        return 4;
    }
    
    
    /**
     * Draws up to four candidates from tile set 1 in the cell corners, in order top-left,
     * top-right, bottom-left, bottom-right; any fifth candidate is not shown.
     */
    private void paintCandidates(Graphics g)
    {
        g.setFont(smallFont);
        g.setColor(0xff0000);
        int count;
        for (int i = 0; i < cellCount; i++)
        {
            for (int j = 0; j < cellCount; j++)
            {
                if (marks.candidates[i][j] > 0)
                {
                    count = marks.countCandidates(i, j);
                    if (count > 0)
                    {
                        paintNumber(g, 1, marks.nthCandidate(i, j, 0), cellX(i) + 2, cellY(j) + 2, Graphics.TOP | Graphics.LEFT);
                    }
                    if (count > 1)
                    {
                        paintNumber(g, 1, marks.nthCandidate(i, j, 1), cellX(i) + cellSize - 2, cellY(j) + 2, Graphics.TOP | Graphics.RIGHT);
                    }
                    if (count > 2)
                    {
                        paintNumber(g, 1, marks.nthCandidate(i, j, 2), cellX(i) + 2, cellY(j) + cellSize - 2, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    if (count > 3)
                    {
                        paintNumber(g, 1, marks.nthCandidate(i, j, 3), cellX(i) + cellSize - 2, cellY(j) + cellSize - 2, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }
            }
        }
    }
    

    /**
     * With originX 2 and cellSize 19, column 3 starts at x 59.
     */
    private int cellX(int col)
    {
        return originX + col * cellSize;
    }


    private int cellY(int row)
    {
        return originY + row * cellSize;
    }

    
    public final void moveColumn(int dir)
    {
        // Adding cellCount keeps the sum non-negative, so the cursor wraps: column 0 moved by -1
        // gives (0 + 9 - 1) % 9 = 8.
        cursorCol = (cursorCol + cellCount + dir) % cellCount;
    }

    
    public final void moveRow(int dir)
    {
        cursorRow = (cursorRow + cellCount + dir) % cellCount;
    }

    
    /**
     * Handles one key. A digit (key above -1) changes the cell under the cursor according to state
     * and phase, and action moves the cursor or switches modes. It then checks for a win and
     * repaints only the areas that changed.
     */
    public final void keyPressed(Canvas c, int action, int key)
    {
        boolean reRenderEntry = false;
        // Any key only closes the dialog and enters editing state 3; the key itself is not used.
        if (state == 4)
        {
            state = 3;
            c.repaint();
            return;
        }
        // The start cell and whether it shows candidates are kept so it can be repainted after the
        // cursor moves.
        int startCol = cursorCol, startRow = cursorRow;
        if (values[startCol][startRow] == 0 && marks.candidates[startCol][startRow] != 0)
        {
            reRenderEntry = true;
        }
        // Classic clue cells take no entry and no candidates.
        if (key > -1 && clues[cursorCol][cursorRow] == 0)
        {
            if (state == 0) // entry mode
            {
                // A value replaces the cell's candidates; in candidate mode the value is cleared
                // instead.
                values[cursorCol][cursorRow] = (byte)key;
                marks.candidates[cursorCol][cursorRow] = 0;
            }
            else if (state == 1)
            {
                values[cursorCol][cursorRow] = 0;
                marks.toggleCandidate(cursorCol, cursorRow, key);
            }
        }

        if (key > -1 && !killerMode && state == 3) // clue mode
        { 
            values[cursorCol][cursorRow] = 0; // clue mode overrides any entry
            clues[cursorCol][cursorRow] = (byte)key;
        }
        else if (key > -1 && killerMode && phase == 0 && state == 3) // edit color mode
        { 
            colors[cursorCol][cursorRow] = (byte)key;
            lastDigit = key;
        } 
        else if (key > -1 && killerMode && phase == 1 && state == 3) // edit cell sums
        {
            // Digits build the sum in decimal: total 2 then key 3 gives 23. A result above 45, the
            // largest cage sum, or below zero starts over with the new digit, so 4 then 7 gives 7.
            cages[cageIds[cursorCol][cursorRow]].total = cages[cageIds[cursorCol][cursorRow]].total * 10 + key;
            if (cages[cageIds[cursorCol][cursorRow]].total > 45 || cages[cageIds[cursorCol][cursorRow]].total < 0)
            {
                cages[cageIds[cursorCol][cursorRow]].total =  (byte)key;
            }
        }
        
        switch (action)
        {
            case Canvas.UP:
                moveRow(-1);
                break;
                
            case Canvas.LEFT:
                moveColumn(-1);
                break;
                
            case Canvas.RIGHT:
                moveColumn(1);
                break;
                
            case Canvas.DOWN:
                moveRow(1);
                break;
            
            case Canvas.FIRE:
            case Canvas.GAME_A:
            case Canvas.GAME_B:
            case Canvas.GAME_C:
                // In states 2 and 3 the confirm keys do not switch modes; during color editing
                // they repeat the last color typed.
                if (state == 3 || state == 2)
                {
                    // paint the the last color in the cell under the cursor
                    if (state == 3 && killerMode && phase == 0)
                    {
                        colors[cursorCol][cursorRow] = (byte)lastDigit;
                    }
                    break;
                }
                // Switches between entry state 0 and candidate state 1.
                state++;
                state %= 2;
                break;

            default:
                // A key that is neither a digit nor a handled action returns with no repaint.
                if (key == -1)
                {
                    return;
                }
                break;
        }
        
        // On a win the canvas moves to its state 6, the menu command is removed, and the timer is
        // updated last to hold the final time.
        if (isSolved())
        {
            ((GameCanvas)c).state = 6;
            c.removeCommand(((GameCanvas)c).midlet.menuCommand);
            c.repaint();
            updateTimer();
            return;
        }
        // The whole board is repainted while typing sums, since every cell of the cage shows the
        // changed total.
        if (state == 3 && killerMode && phase == 1)
        {
            c.repaint();
            return;
        }
        boolean entryMarker = false;
        if (values[cursorCol][cursorRow] == 0 && marks.candidates[cursorCol][cursorRow] != 0)
        {
            entryMarker = true;
        }
        if (entryMarker) // repaint entire cell if there are marks
        { 
            // A cell with candidates gets a five-cell square repainted around it; otherwise only
            // the cell and a 2-pixel border for the cursor.
            c.repaint(cellX(cursorCol) - cellSize * 2, cellY(cursorRow) - cellSize * 2, 5 * cellSize, 5 * cellSize);
        }
        else 
        {
            c.repaint(cellX(cursorCol) - 2, cellY(cursorRow) - 2, cellSize + 4, cellSize + 4);
        } 
        // The old cell is repainted when the cursor moved or when its candidate display changed.
        if (startCol != cursorCol || startRow != cursorRow || reRenderEntry != entryMarker)
        {
            if (reRenderEntry) // repaint entire cell if there are marks
            { 
                c.repaint(cellX(startCol) - cellSize, cellY(startRow) - cellSize, 3 * cellSize, 3 * cellSize);
            }
            else 
            { 
                c.repaint(cellX(startCol) - 2, cellY(startRow) - 2, cellSize + 4, cellSize + 4);
            }
        }
    }
    
    
    /**
     * Clears values and candidates. In states 3 and 4 it also clears clues, clears colors in the
     * killer color step, and sets all 60 cage totals to 0 in the killer sum step. It needs
     * cellCount set first.
     */
    public final void reset()
    {
        for (int i = 0; i < cellCount; i++)
        {
            for (int j = 0; j < cellCount; j++)
            {
                values[i][j] = 0;
                marks.candidates[i][j] = 0;
                if (state == 3 || state == 4)
                {
                    clues[i][j] = 0;
                    if (killerMode && phase == 0)
                    {
                        colors[i][j] = 0;
                    }
                }
            }
        }
        if ((state == 3 || state == 4) && killerMode && phase == 1)
        {
            for (int i = 0; i < 60; i++)
            {
                cages[i].total = 0;
            }
        }
    }
    

    /**
     * The three fonts are shared by all instances; font holds the one chosen for values and clues
     * by the layout methods.
     */
    private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    Font   font;
}
