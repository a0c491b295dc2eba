/*
 * Solves a sum-cage sudoku held as a 9x9 byte grid, where cellConstraints maps each cell to a
 * Placement in constraints and each cell's candidates are a short bitmask in a CandidateGrid.
 * solve zeroes the grid and seeds candidates from each cell's Placement bound. It then repeats the
 * unit, box-group and row/column-window sum passes and a hidden-single pass until that pass places
 * no cell. searchSolutions branches on the empty cell with fewest candidates through assignCell,
 * which logs removed bits in a scratch grid and placed cells in a flag array so undoAssignments
 * can restore both. The passes share CandidateSet and counter fields, so one instance runs one
 * solve at a time. propagateConstraints and addPeerValues stand apart, giving each cage a value
 * unlike its orthogonal neighbours.
 */
import java.util.Random;

public final class SudokuSolver {
    /**
     * groupCount bounds how many constraints every pass scans. minCandidates is the smallest
     * candidate count seen in searchSolutions' current scan, with 10 meaning no empty cell was
     * found. row and col are that scan's indices, and row later holds the hidden-single result.
     * deletedCandidates carries the bits assignCell strips from one cage cell.
     */
    private int groupCount, minCandidates,
            row, col, i, deletedCandidates;
    /**
     * Grid being searched, where 0 marks an empty cell; solve sets it just before the search
     * starts.
     */
    private byte[][] grid;
    /**
     * Stop rule for searchSolutions: 1 returns at the first solution, 0 follows only cells with a
     * single candidate, and any other value returns once more than one solution has been counted.
     */
    private int solutionLimit;

    /* When maxSteps is positive, solve() returns -2 once searchSolutions()
     * has been entered more than maxSteps times. */
    private long maxSteps = -1,
            stepCount;
    /**
     * Candidate masks shared by every level of the search; each level changes them in place and
     * restores them through undoAssignments.
     */
    private CandidateGrid candidates;
    /**
     * One generator shared by all instances; randomBelow draws from it.
     */
    private static Random random = new Random();

    /**
     * Groups of box numbers for applyCellGroups. Box b covers rows (b % 3) * 3 to +2 and columns
     * (b / 3) * 3 to +2, as cellRowInBox and cellColInBox compute, so {0, 1} joins the top-left
     * box with the box below it. Within one array every row has the same length, which
     * applyCellGroups needs because it reads the length from the first row only.
     */
    int[][] cellPairs = {
        {0, 1},
        {0, 3},
        {1, 2},
        {1, 4},
        {2, 3},
        {3, 6},
        {3, 4},
        {4, 5},
        {4, 7},
        {5, 8},
        {6, 7},
        {7, 8}
    },
            cellTriples = {
                    {0, 1, 2},
                    {0, 3, 6},
                    {1, 4, 7},
                    {2, 5, 8},
                    {3, 4, 5},
                    {6, 7, 8},
                    {0, 1, 3},
                    {3, 6, 7},
                    {1, 3, 4},
                    {3, 4, 7},
                    {3, 4, 6},
                    {0, 1, 4},
                    {0, 3, 4},
                    {1, 2, 4},
                    {1, 2, 5},
                    {1, 4, 5},
                    {2, 4, 5},
                    {4, 5, 6},
                    {4, 7, 8},
                    {5, 7, 8}
            },
            cellQuads = {
                    {0, 1, 3, 4},
                    {0, 1, 2, 3},
                    {0, 3, 4, 7},
                    {0, 1, 4, 7},
                    {0, 3, 6, 7},
                    {3, 4, 6, 7},
                    {5, 6, 7, 8},
                    {2, 5, 7, 8},
                    {3, 6, 7, 8},
                    {3, 4, 5, 8},
                    {1, 3, 4, 7},
                    {1, 2, 4, 5},
                    {1, 4, 7, 8},
                    {1, 4, 5, 8},
                    {1, 2, 5, 8},
                    {1, 3, 4, 5},
                    {2, 3, 4, 5},
                    {2, 4, 5, 7},
                    {4, 5, 7, 8}
            },
            cellQuints = {
                    {0, 1, 2, 3, 4},
                    {1, 2, 3, 4, 5},
                    {2, 3, 4, 5, 6},
                    {3, 4, 5, 6, 7},
                    {4, 5, 6, 7, 8},
                    {0, 3, 4, 6, 7},
                    {4, 5, 6, 7, 8},
                    {1, 2, 4, 5, 7},
                    {1, 3, 4, 5, 7},
                    {0, 3, 6, 7, 8},
                    {0, 1, 2, 5, 6}
            };
    /**
     * Indexed by the values in cellConstraints; solve stores both before its propagation loop
     * because assignCell and the passes read them through these fields.
     */
    Placement[] constraints;
    /**
     * cellConstraints[r][c] is the index in constraints of the Placement that owns cell (r, c).
     */
    byte[][] cellConstraints;

    /**
     * Runs the static init of CandidateGrid and Placement before any solve can read their masks
     * and tables.
     */
    public SudokuSolver() {
        CandidateGrid.init();
        Placement.init();
    }

    public final int solve(byte[][] grid, byte[][] cellConstraints,
                           Placement[] constraints, int groupCount, int solutionLimit) {
        // hints counts cells placed before the search starts; a -1 from a failed hidden-single
        // pass lowers it by one.
        int hints = 0, h;
        CandidateGrid candidates = new CandidateGrid(), scratch = new CandidateGrid();
        this.constraints = constraints;
        this.cellConstraints = cellConstraints;
        // Turns the step limit off, because searchSolutions counts steps only when maxSteps is
        // positive.
        maxSteps = -1;
        this.groupCount = groupCount;
        // Any digits passed in are wiped, so every placement comes from what the Placements allow.
        clearGrid(grid);
        initCandidates(cellConstraints, candidates, constraints);
        // Each round narrows candidates by sum reasoning and then places forced cells. Placing
        // cells removes candidates, which can let the sum passes narrow more in the next round.
        // The loop ends once the hidden-single pass returns 0, or -1 on a contradiction.
        do {
            applyCountConstraints(candidates);
            applySumConstraints(candidates);
            applyCellGroups(candidates, cellPairs);
            applyCellGroups(candidates, cellTriples);
            applyCellGroups(candidates, cellQuads);
            applyCellGroups(candidates, cellQuints);
            applyWindowSums(candidates, 2);
            applyWindowSums(candidates, 3);
            applyWindowSums(candidates, 4);
            applyWindowSums(candidates, 5);
            applyWindowSums(candidates, 6);
            // Null assignedCells means assignCell records nothing to undo, so cells placed here
            // stay fixed through the search.
            h = applyHiddenSingles(candidates, grid, scratch, null);
            hints += h;
        } while (h > 0);
        // searchSolutions recurses without arguments, so it reads the grid, limit and candidates
        // from these fields.
        this.grid = grid;
        this.solutionLimit = solutionLimit;
        this.candidates = candidates;
        this.constraints = constraints;
        this.cellConstraints = cellConstraints;
        // The step counter starts from zero for every solve.
        stepCount = 0;
        System.out.println("hints = " + hints);
        // Returns 0 when no solution exists, 1 for one solution, and a count above 1 once several
        // are found. With solutionLimit 1, the first solution found stays in grid.
        return searchSolutions();
    }

    /**
     * Starts each cell from fullMask and keeps only the digits its Placement's lookupBound allows.
     * A bound of -1 has every bit set, so the AND leaves the cell at fullMask.
     */
    public final void initCandidates(byte[][] cellConstraints, CandidateGrid candidates,
                                     Placement[] constraints) {
        for (int rows = 0; rows < 9; rows++) {
            for (int cols = 0; cols < 9; cols++) {
                candidates.candidates[rows][cols] = CandidateGrid.fullMask;
                candidates.candidates[rows][cols] &=
                        constraints[cellConstraints[rows][cols]].lookupBound();
            }
        }
    }

    /**
     * For each unit index u, scans box u, row u and column u together. The Placement calls fill
     * boxSet, rowSet and colSet with cells they cover and return the sums added. A unit's digits
     * total 45, so when fewer than six cells stay unmarked they are limited to
     * lookupTable[count][45 - sum]. For example, if the marked cells of a row sum to 30 and leave
     * 4 cells free, those 4 must total 15 and use lookupTable[4][15].
     */
    final void applyCountConstraints(CandidateGrid candidates) {
        int boxRemaining, rowRemaining, colRemaining;
        for (int unit = 0; unit < 9; unit++) {
            int boxSum = 0, rowSum = 0, colSum = 0;
            boxSet.fill(false);
            rowSet.fill(false);
            colSet.fill(false);
            for (int constraint = 0; constraint < groupCount; constraint++) {
                int i;
                if ((i = constraints[constraint].eliminateDigit(unit, boxSet)) != 0) {
                    boxSum += i;
                }
                if ((i = constraints[constraint].eliminateRow(unit, rowSet)) != 0) {
                    rowSum += i;
                }
                if ((i = constraints[constraint].eliminateColumn(unit, colSet)) != 0) {
                    colSum += i;
                }
            }
            // Box u starts at row (u % 3) * 3 and column (u / 3) * 3, and cell walks it down
            // columns first.
            if ((boxRemaining = 9 - boxSet.getCount()) < 6) {
                int sumRemaining = 45 - boxSum;
                for (int cell = 0; cell < 9; cell++) {
                    int cellRow = cellRowInBox(unit, cell);
                    int cellCol = cellColInBox(unit, cell);
                    if (!boxSet.hasCell(cellRow, cellCol)) {
                        candidates.candidates[cellRow][cellCol] &=
                                Placement.lookupTable[boxRemaining][sumRemaining];
                    }
                }
            }
            if ((rowRemaining = 9 - rowSet.getCount()) < 6) {
                int sumRemaining = 45 - rowSum;
                for (int cell = 0; cell < 9; cell++) {
                    if (!rowSet.hasCell(unit, cell)) {
                        candidates.candidates[unit][cell] &=
                                Placement.lookupTable[rowRemaining][sumRemaining];
                    }
                }
            }
            if ((colRemaining = 9 - colSet.getCount()) < 6) {
                int sumRemaining = 45 - colSum;
                for (int cell = 0; cell < 9; cell++) {
                    if (!colSet.hasCell(cell, unit)) {
                        candidates.candidates[cell][unit] &=
                                Placement.lookupTable[colRemaining][sumRemaining];
                    }
                }
            }
        }
    }

    /**
     * Returns the largest number of set members that share one row, one column or one box, and at
     * least 1 even for an empty set. For cells (0,0), (0,1) and (1,0), row 0 and column 0 each
     * hold 2, but box 0 holds 3, so the result is 3. The random draw order does not change the
     * tallies.
     */
    final int maxUnitCount(CandidateSet remainingBounds) {
        int max = 1;
        // Works on a copy, so the caller's set still holds its cells for the narrowing loop that
        // follows.
        tempSet.copyFrom(remainingBounds);
        while (!tempSet.isEmpty()) {
            int candidate = tempSet.randomElement();
            tempSet.remove(candidate);
            // Members are cell hashes row * 9 + col + 1, so 1 is subtracted before splitting; hash
            // 11 gives row 1, column 1.
            candidate--;
            int cellRow = candidate / 9;
            int cellCol = candidate % 9;
            rowCounts[cellRow]++;
            colCounts[cellCol]++;
            boxCounts[columnMajorBox(cellRow, cellCol)]++;
        }
        for (int index = 0; index < 9; index++) {
            if (rowCounts[index] > max) {
                max = rowCounts[index];
            }
            if (colCounts[index] > max) {
                max = colCounts[index];
            }
            if (boxCounts[index] > max) {
                max = boxCounts[index];
            }
            // Counters are zeroed here, so the next call starts from nothing.
            rowCounts[index] = colCounts[index] = boxCounts[index] = 0;
        }
        return max;
    }

    /* Preempt search from key sum/count constraints. */
    public final boolean applySumConstraints(CandidateGrid candidates) {
        // The Others calls collect cells into the sets and sums into the three totals. The
        // collected cells are narrowed as if they hold total - 45 together. For example, rowTotal
        // 52 with two collected cells uses candidateTable[2][vals][7]. The box branch accepts 1 to
        // 5 cells, while the row and column branches accept 1 to 4.
        int boxRemaining, rowRemaining, colRemaining;
        for (int unit = 0; unit < 9; unit++) {
            colTotal = boxTotal = rowTotal = 0;
            boxSet.fill(false);
            rowSet.fill(false);
            colSet.fill(false);
            for (int constraint = 0; constraint < groupCount; constraint++) {
                short i;
                if ((i = constraints[constraint].eliminateBoxOthers(unit, boxSet)) != 0) {
                    boxTotal += i;
                }
                if ((i = constraints[constraint].eliminateRowOthers(unit, rowSet)) != 0) {
                    rowTotal += i;
                }
                if ((i = constraints[constraint].eliminateColumnOthers(unit, colSet)) != 0) {
                    colTotal += i;
                }
            }

            // Only the cells left in boxSet are narrowed, to the candidateTable entry for their
            // number, the most of them in one unit, and the sum boxTotal - 45.
            if ((boxRemaining = boxSet.getCount()) > 0 && boxRemaining <= 5) {
                int sumRemaining = boxTotal - 45;
                // lastMaxHidden, the largest number of collected cells sharing a row, column or
                // box, selects the middle index of candidateTable.
                lastMaxHidden = maxUnitCount(boxSet);
                while (!boxSet.isEmpty()) {
                    short cellhash = boxSet.randomElement();
                    boxSet.remove(cellhash);
                    // The pre-decrement turns the 1-based hash into row * 9 + col before it is
                    // split.
                    int cellRow = --cellhash / 9;
                    int cellCol = cellhash % 9;
                    candidates.candidates[cellRow][cellCol] &=
                            Placement.candidateTable[boxRemaining][lastMaxHidden][sumRemaining];
                }
            }

            if ((rowRemaining = rowSet.getCount()) > 0 && rowRemaining < 5) {
                int sumRemaining = rowTotal - 45;
                lastMaxHidden = maxUnitCount(rowSet);
                while (!rowSet.isEmpty()) {
                    short cellhash = rowSet.randomElement();
                    rowSet.remove(cellhash);
                    int cellRow = --cellhash / 9;
                    int cellCol = cellhash % 9;
                    candidates.candidates[cellRow][cellCol] &=
                            Placement.candidateTable[rowRemaining][lastMaxHidden][sumRemaining];
                }
            }

            if ((colRemaining = colSet.getCount()) > 0 && colRemaining < 5) {
                int sumRemaining = colTotal - 45;
                lastMaxHidden = maxUnitCount(colSet);
                while (!colSet.isEmpty()) {
                    short cellhash = colSet.randomElement();
                    colSet.remove(cellhash);
                    int cellRow = --cellhash / 9;
                    int cellCol = cellhash % 9;
                    candidates.candidates[cellRow][cellCol] &=
                            Placement.candidateTable[colRemaining][lastMaxHidden][sumRemaining];
                }
            }
        }
        // Always false, and solve ignores the result.
        return false;
    }

    /**
     * Scratch copy used by maxUnitCount, so that the set it is given is not emptied.
     */
    CandidateSet tempSet = new CandidateSet(81);

    /**
     * Per-row, per-column and per-box tallies for maxUnitCount, all zero between calls.
     */
    int[] rowCounts = new int[9], colCounts = new int[9], boxCounts = new int[9];
    /**
     * rowTotal, colTotal and boxTotal hold the sums for the current unit in applySumConstraints;
     * lastMaxHidden holds its latest maxUnitCount result.
     */
    int rowTotal, colTotal, boxTotal, lastMaxHidden;

    /**
     * Shared scratch sets that several passes reuse, some under other local names; each pass
     * clears a set before filling it.
     */
    CandidateSet rowSet = new CandidateSet(81),
            colSet = new CandidateSet(81),
            boxSet = new CandidateSet(81),
            groupSet = new CandidateSet(81);

    /* Preempt the search from key sum/count constraints over a group of cells. */
    public final void applyCellGroups(CandidateGrid candidates, int[][] groups) {
        // digitCount is the number of boxes per group, from 2 to 5 for the four tables, and it is
        // read from the first group.
        int digitCount = groups[0].length,
                groupRemaining, othersTotal, groupTotal;
        short[] groupRows = new short[6], unitRows = new short[6];
        // These locals rename the shared fields: allowed is the field rowSet, the local rowSet is
        // the field colSet, and the local colSet is the field boxSet. The field names are shadowed
        // inside this method.
        CandidateSet allowed = this.rowSet,
                rowSet = this.colSet,
                colSet = this.boxSet;
        for (int group = 0; group < groups.length; group++) {
            othersTotal = groupTotal = 0;
            allowed.fill(false);
            rowSet.fill(false);
            // Bit p + 1 of groupRows[c] marks position p of the group's c-th box as reported
            // covered; positions are counted as in cellRowInBox.
            for (int k = 0; k < 6; k++) {
                groupRows[k] = 0;
            }
            for (int constraint = 0; constraint < groupCount; constraint++) {
                // unitRows is cleared for each Placement, so only positive reports are ORed into
                // groupRows.
                for (int k = 0; k < 6; k++) {
                    unitRows[k] = 0;
                }
                int totalEliminated;
                if ((totalEliminated =
                        constraints[constraint].eliminateDigits(groups[group], unitRows, allowed)) > 0) {
                    groupTotal += totalEliminated;
                    for (int k = 0; k < digitCount; k++) {
                        groupRows[k] |= unitRows[k];
                    }
                }
                short boxEliminated;
                if ((boxEliminated = constraints[constraint].eliminateBoxes(groups[group], rowSet)) != 0) {
                    othersTotal += boxEliminated;
                }
            }

            // A group of d boxes holds d * 9 cells whose digits sum to d * 45. When 1 to 5 cells
            // stay uncovered, they get candidateTable[uncovered][vals][d * 45 - groupTotal]. For
            // example, a pair with 14 covered cells totalling 75 leaves 4 cells that must sum to
            // 15.
            if ((groupRemaining = digitCount * 9 - allowed.getCount()) > 0 &&
                    groupRemaining <= 5) {
                int sumRemaining = digitCount * 45 - groupTotal;
                colSet.fill(false);
                /* Look along every group row, building cells to eliminate: */
                for (int groupRow = 0; groupRow < 9; groupRow++) {
                    for (int cell = 0; cell < digitCount; cell++) {
                        if (!CandidateGrid.maskHas(groupRows[cell], groupRow + 1)) {
                            // Builds the 1-based hash of position groupRow in the box, matching
                            // what maxUnitCount decodes.
                            colSet.add((cellRowInBox(groups[group][cell], groupRow) * 9) +
                                    (cellColInBox(groups[group][cell], groupRow)) + 1);
                        }
                    }
                }
                int vals = maxUnitCount(colSet);
                while (!colSet.isEmpty()) {
                    short cell = colSet.randomElement();
                    colSet.remove(cell);
                    cell--;
                    int cellRow = cell / 9;
                    int cellCol = cell % 9;
                    candidates.candidates[cellRow][cellCol] &=
                            Placement.candidateTable[groupRemaining][vals][sumRemaining];
                }
            }
            int rowRemaining;
            // Cells that eliminateBoxes gathered into the local rowSet are narrowed only when
            // there are 1 to 4 of them.
            if ((rowRemaining = rowSet.getCount()) > 0 && rowRemaining < 5) {
                // Cells gathered by eliminateBoxes hold othersTotal minus digitCount * 45.
                int sumRemaining = othersTotal - digitCount * 45;
                int vals = maxUnitCount(rowSet);
                while (!rowSet.isEmpty()) {
                    short cell = rowSet.randomElement();
                    rowSet.remove(cell);
                    cell--;
                    int cellRow = cell / 9;
                    int cellCol = cell % 9;
                    candidates.candidates[cellRow][cellCol] &=
                            Placement.candidateTable[rowRemaining][vals][sumRemaining];
                }
            }
        }
    }

    /* Preempt search from key sum/count constraints over windows of contiguous
     * rows and columns. */
    public final void applyWindowSums(CandidateGrid candidates, int windowSize) {
        // Treats windowSize consecutive rows, and then windowSize consecutive columns, as one
        // region of windowSize * 9 cells whose digits total windowSize * 45. start runs from 0 to
        // 9 - windowSize, so a size of 3 gives windows starting at 0 through 6.
        int rowRemaining, colRemaining, windowRemaining;
        int rangeTotal, rangeOthersTotal, columnTotal, columnOthersTotal;
        // groupRows[o] and unitRows[o] hold, for row or column start + o of the window, a mask of
        // covered indices with bit v + 1 for index v. Six slots fit the largest windowSize that
        // solve passes.
        short[] groupRows = new short[6], unitRows = new short[6];
        // Allocated on each call, unlike the shared sets.
        CandidateSet unitCandidates = new CandidateSet(81);
        for (int start = 0; start < 10 - windowSize; start++) {
            columnOthersTotal = columnTotal = 0;
            rangeOthersTotal = rangeTotal = 0;
            groupSet.fill(false);
            rowSet.fill(false);
            colSet.fill(false);
            boxSet.fill(false);
            // The masks are cleared once per window, not once per Placement as in applyCellGroups.
            for (int k = 0; k < 6; k++) {
                groupRows[k] = 0;
            }
            for (int k = 0; k < 6; k++) {
                unitRows[k] = 0;
            }
            for (int constraint = 0; constraint < groupCount; constraint++) {
                int c;
                if ((c = constraints[constraint].eliminateRowRange(start, windowSize,
                        groupRows, rowSet)) > 0) {
                    rangeTotal += c;
                }
                if ((c = constraints[constraint].eliminateRowRangeOthers(start, windowSize,
                        colSet)) != 0) {
                    rangeOthersTotal += c;
                }
                if ((c = constraints[constraint].eliminateColumnRange(start, windowSize,
                        unitRows, boxSet)) > 0) {
                    columnTotal += c;
                }
                if ((c = constraints[constraint].eliminateColumnRangeOthers(start, windowSize,
                        groupSet)) != 0) {
                    columnOthersTotal += c;
                }
            }

            // For example, two rows with 15 covered cells totalling 80 leave 3 cells that must sum
            // to 10.
            if ((rowRemaining = windowSize * 9 - rowSet.getCount()) > 0 && rowRemaining <= 5) {
                int sumRemaining = windowSize * 45 - rangeTotal;
                unitCandidates.fill(false);
                for (int value = 0; value < 9; value++) {
                    for (int offset = 0; offset < windowSize; offset++) {
                        if (!CandidateGrid.maskHas(groupRows[offset], value + 1)) {
                            // value is a column index here, so the hash is row start + offset,
                            // column value.
                            unitCandidates.add((start + offset) * 9 + value + 1);
                        }
                    }
                }
                int vals = maxUnitCount(unitCandidates);
                while (!unitCandidates.isEmpty()) {
                    short cell = unitCandidates.randomElement();
                    unitCandidates.remove(cell);
                    cell--;
                    int cellRow = cell / 9;
                    int cellCol = cell % 9;
                    candidates.candidates[cellRow][cellCol] &=
                            Placement.candidateTable[rowRemaining][vals][sumRemaining];
                }
            }
            // Cells gathered by eliminateRowRangeOthers count as holding rangeOthersTotal -
            // windowSize * 45 and are narrowed when there are 1 to 4 of them.
            if ((colRemaining = colSet.getCount()) > 0 && colRemaining < 5) {
                int sumRemaining = rangeOthersTotal - windowSize * 45;
                int vals = maxUnitCount(colSet);
                while (!colSet.isEmpty()) {
                    short cell = colSet.randomElement();
                    colSet.remove(cell);
                    cell--;
                    int cellRow = cell / 9;
                    int cellCol = cell % 9;
                    candidates.candidates[cellRow][cellCol] &=
                            Placement.candidateTable[colRemaining][vals][sumRemaining];
                }
            }

            if ((windowRemaining = windowSize * 9 - boxSet.getCount()) > 0 && windowRemaining <= 5) {
                int sumRemaining = windowSize * 45 - columnTotal;
                unitCandidates.fill(false);
                for (int value = 0; value < 9; value++) {
                    for (int offset = 0; offset < windowSize; offset++) {
                        if (!CandidateGrid.maskHas(unitRows[offset], value + 1)) {
                            // Transposed from the row case: row value, column start + offset.
                            unitCandidates.add(value * 9 + (start + offset) + 1);
                        }
                    }
                }
                int vals = maxUnitCount(unitCandidates);
                while (!unitCandidates.isEmpty()) {
                    short cell = unitCandidates.randomElement();
                    unitCandidates.remove(cell);
                    cell--;
                    int cellRow = cell / 9;
                    int cellCol = cell % 9;
                    candidates.candidates[cellRow][cellCol] &=
                            Placement.candidateTable[windowRemaining][vals][sumRemaining];
                }
            }
            // windowRemaining is reused here for the number of cells gathered outside the column
            // window.
            if ((windowRemaining = groupSet.getCount()) > 0 && windowRemaining < 5) {
                int sumRemaining = columnOthersTotal - windowSize * 45;
                int vals = maxUnitCount(groupSet);
                while (!groupSet.isEmpty()) {
                    short cell = groupSet.randomElement();
                    groupSet.remove(cell);
                    cell--;
                    int cellRow = cell / 9;
                    int cellCol = cell % 9;
                    candidates.candidates[cellRow][cellCol] &=
                            Placement.candidateTable[windowRemaining][vals][sumRemaining];
                }
            }
        }
    }

    /**
     * The destination comes first: values flow from oldgr into newgr.
     */
    public final static void copyGrid(byte[][] newgr, byte[][] oldgr) {
        for (int i = 0; i < 9; i++) {
            for (int k = 0; k < 9; k++) {
                newgr[i][k] = oldgr[i][k];
            }
        }
    }

    /**
     * Each call handles one branch level and returns the solutions found below it, 0 at a dead
     * end, or -2 once the step limit is passed.
     */
    private int searchSolutions() {
        int i;
        int totalSolutions = 0, bestRow, bestCol;
        bestCol = -1;
        bestRow = -1;
        minCandidates = 10;
        if (maxSteps > 0) {
            stepCount++;
            if (stepCount > maxSteps) {
                return -2;
            }
        }
        // Scans rows in order for the empty cell with the fewest candidates. The strict < keeps
        // the first cell of a tie, and an empty cell with no candidates ends this branch with 0.
        for (this.row = 0; this.row < 9; this.row++)
            for (this.col = 0; this.col < 9; this.col++) {
                if (grid[this.row][this.col] == 0) {
                    if (candidates.countCandidates(this.row, this.col) < minCandidates) {
                        bestCol = this.col;
                        bestRow = this.row;
                        minCandidates = candidates.countCandidates(this.row, this.col);
                        if (minCandidates == 0) {
                            return 0;
                        }
                    }
                }
            }        // Return 1 if we've reached a solution.
        if (minCandidates == 10) {
            return 1;
        }
        // Snapshot of the chosen cell's candidates, taken before assignments below change the live
        // masks.
        short mask = candidates.candidates[bestRow][bestCol];

        // With limit 0, only cells that have a single candidate are followed.
        if ((solutionLimit == 0) && (minCandidates > 1)) {
            return 0;
        }
        // Fresh per level, so a deeper call cannot overwrite this level's undo log.
        boolean[][] assignedCells = new boolean[9][9];
        CandidateGrid scratch = new CandidateGrid();

        while (mask != 0) {
            // Tries candidates in random order, clearing each one from the snapshot so the loop
            // ends after every bit has been tried.
            i = candidates.randomCandidateIn(mask);
            mask = ((short) (mask & (~CandidateGrid.bitMasks[i])));
            scratch.clearAll();
            clearFlags(assignedCells);
            if (assignCell(grid, candidates, bestRow, bestCol, i, scratch, assignedCells)) {
                do {
                    // this.row is free to reuse because the scan above no longer needs it. Passes
                    // repeat until one places nothing (0) or fails (-1).
                    this.row =
                            applyHiddenSingles(candidates, grid, scratch, assignedCells);
                } while (this.row > 0);
                if (this.row != -1) {
                    // Only a positive child result is added; 0 adds nothing.
                    if ((i = searchSolutions()) > 0) {
                        totalSolutions += i;
                        if (totalSolutions > 0) {
                            if (solutionLimit == 1) {
                                // Returning here skips undoAssignments at every level, so grid
                                // keeps the solution found.
                                return totalSolutions;
                            }
                        }

                        // With any other limit, the search stops as soon as more than one solution
                        // is known.
                        if (totalSolutions > 1) {
                            return totalSolutions;
                        }
                    }
                    if (i == -2) {
                        return -2;
                    }
                }
            }
            // Runs after every candidate that did not return early, including one whose assignCell
            // or hidden-single pass failed. assignedCells names every cell placed in this try and
            // scratch every candidate bit removed, so grid and candidates return to their state
            // before the try.
            undoAssignments(grid, candidates, bestRow, bestCol, scratch, assignedCells);
        }
        return totalSolutions;
    }

    /**
     * Places val at (row, col) and strips val from its peers and the cage bound, logging each
     * removed bit in scratch. The cell is flagged and written before advance is asked, so in
     * searchSolutions a refused cell is still reset by undoAssignments. scratch must be non-null,
     * since only the last block checks it.
     */
    private boolean assignCell(byte[][] grid, CandidateGrid candidates,
                               int row, int col, int val,
                               CandidateGrid scratch, boolean[][] assignedCells) {
        byte constraint = cellConstraints[row][col];
        int x, y, i;
        if (assignedCells != null) {
            assignedCells[row][col] = true;
        }
        grid[row][col] = (byte) val;

        if (!constraints[constraint].advance(val)) {
            return false;
        }

        for (int k = 0; k < 9; k++) {
            // The column loop also reaches (row, col) itself, so the placed cell loses val's bit
            // but keeps its other bits; grid, not the mask, marks it as filled.
            if ((candidates.candidates[k][col] & CandidateGrid.bitMasks[val]) != 0) {
                scratch.candidates[k][col] |=
                        CandidateGrid.bitMasks[val];
                candidates.candidates[k][col] &=
                        ~CandidateGrid.bitMasks[val];
            }
            if ((candidates.candidates[row][k] & CandidateGrid.bitMasks[val]) != 0) {
                scratch.candidates[row][k] |=
                        CandidateGrid.bitMasks[val];
                candidates.candidates[row][k] &=
                        ~CandidateGrid.bitMasks[val];
            }
        }

        // Prune col major box:
        int box = columnMajorBox(row, col);
        // Cells sharing the row or column were cleared above, so this loop only handles the four
        // box cells off both lines.
        for (int k = 0; k < 9; k++) {
            x = cellRowInBox(box, k);
            y = cellColInBox(box, k);
            if ((x != row) && (y != col)) {
                if ((candidates.candidates[x][y] & CandidateGrid.bitMasks[val]) != 0) {
                    scratch.addCandidate(x, y, val);
                    candidates.candidates[x][y] &= ~CandidateGrid.bitMasks[val];
                }
            }
        }
        // A bound of -1 means none. Otherwise every cell of the Placement is cut to that mask and
        // the cut bits are logged. For example, bound 0b0110 on a cell holding 0b1110 removes
        // 0b1000.
        if ((i = constraints[constraint].lookupBound()) != -1) {
            for (int k = 0; k < constraints[constraint].count; k++) {
                deletedCandidates =
                        candidates.candidates[constraints[constraint].rows[k]]
                                [constraints[constraint].cols[k]] & (~i);
                candidates.candidates[constraints[constraint].rows[k]]
                        [constraints[constraint].cols[k]] &= i;
                if (scratch != null) {
                    scratch.candidates[constraints[constraint].rows[k]]
                            [constraints[constraint].cols[k]] |= deletedCandidates;
                }
            }
        }
        return true;
    }

    public final int cellRowInBox(int r, int c) {
        // Row of position c in box r: box 5, position 7 gives 2 * 3 + 1 = 7.
        return (((r % 3) * 3) + (c % 3));
    }

    public final int cellColInBox(int r, int c) {
        // Column of the same position: (5 / 3) * 3 + 7 / 3 = 3 + 2 = 5, so box 5, position 7 is
        // cell (7, 5).
        return (((r / 3) * 3) + (c / 3));
    }

    /**
     * Position of (r, c) inside its box counted down columns first, the k that cellRowInBox and
     * cellColInBox map back: (7, 4) gives 1 + 3 = 4.
     */
    public static final int columnMajorBoxIndex(int r, int c) {
        return (((r % 3)) + ((c % 3) * 3));
    }

    private void undoAssignments(byte[][] grid, CandidateGrid candidates,
                                 int row, int col, CandidateGrid scratch,
                                 boolean[][] assignedCells) {
        // retreat reads grid[i][k] before the cell is zeroed, so the Placement gets the digit
        // being removed.
        for (int i = 0; i < 9; i++) {
            for (int k = 0; k < 9; k++) {
                if (assignedCells[i][k]) {
                    constraints[cellConstraints[i][k]].retreat(grid[i][k]);
                    grid[i][k] = 0;
                }
            }
        }
        // Every logged bit was present before the try and the try only removes bits, so ORing them
        // back restores the masks.
        for (int i = 0; i < 9; i++) {
            for (int k = 0; k < 9; k++) {
                candidates.candidates[i][k] |= scratch.candidates[i][k];
            }
        }
    }

    /**
     * Returns a value from 0 to max - 1. max must be positive, since r % 0 throws
     * ArithmeticException.
     */
    public final static int randomBelow(int max) {
        int r = random.nextInt();
        if (r < 0) {
            // Clearing the sign bit, since Integer.MIN_VALUE * -1 stays negative.
            r = r & 0x7fffffff;
        }
        return r % max;
    }

    public final static int columnMajorBox(int r, int c) {
        // Inverse of cellRowInBox and cellColInBox: (7, 4) gives 2 + 1 * 3 = 5.
        return ((r / 3) + ((c / 3) * 3));
    }

    public final static void clearGrid(byte[][] grid) {
        for (int i = 0; i < 9; i++) {
            for (int k = 0; k < 9; k++) {
                grid[i][k] = 0;
            }
        }
    }

    private void clearFlags(boolean[][] flags) {
        for (int i = 0; i < 9; i++) {
            for (int k = 0; k < 9; k++) {
                flags[i][k] = false;
            }
        }
    }

    /* Iterate through the rows, cols, and boxes of a candidate grid to find
     * numbers that have only one viable hiding place. */
    final int applyHiddenSingles(CandidateGrid candidates,
                                 byte[][] grid,
                                 CandidateGrid scratch,
                                 boolean[][] assignedCells) {
        // soleRows[j], soleCols[j] and soleBox[j] track digit j + 1 in row i, column i and box i:
        // -2 means not seen, 0..8 is the only position seen, and -1 means seen more than once.
        int[] soleRows = new int[9], soleCols = new int[9], soleBox = new int[9];
        int placedCount = 0;

        // Index i serves as row, column and box at once, and cells placed for one i update
        // candidates before the next i is scanned.
        for (int i = 0; i < 9; i++) {
            for (int k = 0; k < 9; k++) {
                soleBox[k] = -2;
                soleCols[k] = -2;
                soleRows[k] = -2;
            }
            for (int k = 0; k < 9; k++) {
                for (int j = 0; j < 9; j++) {
                    if (soleRows[j] != -1) {
                        if (candidates.hasCandidate(i, k, j + 1)) {
                            if (soleRows[j] == -2) {
                                soleRows[j] = k;
                            } else {
                                soleRows[j] = -1;
                            }
                        }
                    }
                    if (soleCols[j] != -1) {
                        if (candidates.hasCandidate(k, i, j + 1)) {
                            if (soleCols[j] == -2) {
                                soleCols[j] = k;
                            } else {
                                soleCols[j] = -1;
                            }
                        }
                    }
                    if (soleBox[j] != -1) {
                        if (candidates.hasCandidate(cellRowInBox(i, k), cellColInBox(i, k), j + 1)) {
                            if (soleBox[j] == -2) {
                                soleBox[j] = k;
                            } else {
                                soleBox[j] = -1;
                            }
                        }
                    }
                }
            }
            // A sole position can name a cell that is already filled, because filled cells keep
            // every candidate except their own digit, so each placement checks grid first. Any
            // failure returns -1 at once, and cells placed before it stay placed.
            for (int j = 0; j < 9; j++) {
                if (soleRows[j] >= 0) {
                    if (grid[i][soleRows[j]] == 0) {
                        placedCount++;
                        if (!assignCell(grid, candidates, i, soleRows[j], j + 1, scratch, assignedCells)) {
                            return -1;
                        }
                    }
                }
                if (soleCols[j] >= 0) {
                    if (grid[soleCols[j]][i] == 0) {
                        if (!assignCell(grid, candidates, soleCols[j], i, j + 1, scratch, assignedCells)) {
                            return -1;
                        }
                        placedCount++;
                    }
                }
                if (soleBox[j] >= 0) {
                    if (grid[cellRowInBox(i, soleBox[j])][cellColInBox(i, soleBox[j])] == 0) {
                        placedCount++;
                        if (!assignCell
                                (grid, candidates, cellRowInBox(i, soleBox[j]), cellColInBox(i, soleBox[j]),
                                        j + 1, scratch, assignedCells)) {
                            return -1;
                        }
                    }
                }
            }

            // Naked singles in row i: an empty cell with one candidate left gets it.
            for (int k = 0; k < 9; k++) {
                if (grid[i][k] != 0) {
                    continue;
                }
                int count = candidates.countCandidates(i, k);
                if (count == 1) {
                    placedCount++;
                    if (!assignCell(grid, candidates, i, k, candidates.randomCandidateAt(i, k), scratch, assignedCells)) {
                        return -1;
                    }
                }
            }
        }
        // Number of cells placed; 0 tells both callers to stop repeating.
        return placedCount;
    }

    private static void addPeerValues(CandidateSet candidates, byte[][] grid, int row, int col) {
        // Removes from the set the labels of up to four orthogonal neighbours; -1 marks an
        // unlabelled cell and is skipped.
        if (row > 0) // Check up
        {
            if (grid[row - 1][col] != -1) {
                candidates.remove(grid[row - 1][col]);
            }
        }
        if (row < 8) // Check down
        {
            if (grid[row + 1][col] != -1) {
                candidates.remove(grid[row + 1][col]);
            }
        }
        if (col > 0) // Check left
        {
            if (grid[row][col - 1] != -1) {
                candidates.remove(grid[row][col - 1]);
            }
        }
        if (col < 8) // Check right
        {
            if (grid[row][col + 1] != -1) {
                candidates.remove(grid[row][col + 1]);
            }
        }
    }

    /* Gives every non-empty group one value that no neighbouring, already
     * labelled cell holds; false if some group has no value left. */
    public final static boolean propagateConstraints(Placement[] boundConstraints, byte[][] solvedGrid) {
        CandidateSet digits = new CandidateSet(9);
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                // -1 marks every cell as unlabelled before any cage is processed.
                solvedGrid[row][col] = -1;
            }
        }

        // Scans constraint slots 0 to 59, so boundConstraints needs at least 60 entries; empty
        // slots are skipped.
        for (int i = 0; i < 60; i++) {
            if (boundConstraints[i].count == 0) {
                continue;
            }
            // Only cells of cages handled earlier carry labels yet, so those are the values
            // excluded.
            digits.fill(true);
            for (int k = 0; k < boundConstraints[i].count; k++) {
                addPeerValues(digits, solvedGrid, boundConstraints[i].rows[k], boundConstraints[i].cols[k]);
            }
            // Greedy with no backtracking: a cage with no label left ends the pass with false and
            // leaves solvedGrid partly labelled.
            if (digits.isEmpty()) {
                return false;
            }
            byte x = digits.randomElement();
            for (int k = 0; k < boundConstraints[i].count; k++) {
                // Every cell of the cage gets the same label.
                solvedGrid[boundConstraints[i].rows[k]][boundConstraints[i].cols[k]] = x;
            }
        }
        return true;    // No contradiction found
    }

}
