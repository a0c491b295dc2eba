/**
 * Sudoku solver and generator. Optionally the cells inside a box carry
 * greater/less relations to their neighbors, taken from a reference grid.
 *
 * Candidates are kept either as {@link CandidateSet} objects per cell or as
 * bit masks in a {@link CandidateGrid}; the bit mask variant also fills in
 * hidden and naked singles during the search.
 */
public final class SudokuSolver2 {
  // lower bounds of the cells of the box processed last by updateBoxBounds
  int lowerBounds[] = new int[9];
  // upper bounds of the cells of the box processed last by updateBoxBounds
  int upperBounds[] = new int[9];
  // the smallest candidate count found
  private int bestCount;
  // row index while scanning the grid
  private int row;
  // column index while scanning the grid
  private int col;
  // scan index for loops
  private int scanIndex;
  // inner index for loops
  private int innerIndex;
  // the grid being solved
  private byte grid[][];
  // our inequalities
  private byte inequalities[][];
  // The candidateSets to guess from
  private CandidateSet candidateSets[][];
  // 0: only cells with a single candidate are filled,
  // 1: stop at the first solution, else stop once two are found
  private int solutionLimit;
  // if positive, searchBitmask gives up after this many calls
  private long nodeLimit = -1;
  // count the number of tested nodes
  private long nodeCount;
  // the bitmasked candidates grid.
  private CandidateGrid candidateGrid = new CandidateGrid();

  // -----------------------------------------------------
  // CONSTRUCTOR
  // -----------------------------------------------------

  public SudokuSolver2() {
    CandidateGrid.init();
  }

  /**
   * This initialize randomly a puzzle. For that it uses the following steps:
   * <ol>
   * <li>Calculate random grid.
   * <li>Remove clues as random as possible until there is only one solution.
   * </ol>
   *
   * @param anWorkingGrid
   *          the internal working grid to use for the search. Its original
   *          data is lost!
   * @param puzzleGrid
   *          the resulting puzzle
   * @param withInequalities
   *           if true, then the inequalities of the solution are used.
   */
  public final void generate(byte[][] anWorkingGrid, byte[][] puzzleGrid, boolean withInequalities) {
    byte[][] boundsGrid = null;
    int solutionCount;

    // creates a grid and fill it with solution
    clearGrid(anWorkingGrid);
    // A failed search undoes its placements, so each try starts again from the empty grid. Digits
    // are tried in random order, giving a different full grid each time.
    do {
      solutionCount = countSolutions(anWorkingGrid, 1, null);
    }
    while (solutionCount == 0);
    // keep the solution as source of the inequalities
    if (withInequalities) {
      // The full solution is kept apart from the puzzle: clue removal changes puzzleGrid, but the
      // inequalities must come from the complete grid.
      boundsGrid = new byte[9][9];
      copyGrid(boundsGrid, anWorkingGrid);
    }
    // remove clues as many as possible
    copyGrid(puzzleGrid, anWorkingGrid);
    if (withInequalities) {
      removeClues(puzzleGrid, boundsGrid);
    } else {
      removeClues(puzzleGrid, null);
    }
    // remove further clues as long as the solution stays unique
    pruneUnique(puzzleGrid, boundsGrid);
  }

  /**
   * This initialize randomly a puzzle. For that it uses the following steps:
   * <ol>
   * <li>Calculate random grid.
   * <li>Remove clues as random as possible until there is only one solution.
   * </ol>
   * The algorithm uses the candidates bit masks.
   * <br>With inequalities, further clues are removed while the solution stays
   * unique, until limit clues have been removed that way.
   *
   * @param anWorkingGrid
   *          the internal working grid to use for the search. Its original
   *          data is lost!
   * @param puzzleGrid
   *          the resulting puzzle
   * @param limit
   *           the number of clues to remove in the second step
   * @param withInequalities
   *           if true, then the inequalities of the solution are used.
   */
  public final void generateLimited(byte[][] anWorkingGrid, byte[][] puzzleGrid, int limit, boolean withInequalities) {
    byte[][] boundsGrid = null;
    int solutionCount;

    // creates a grid and fill it with solution
    clearGrid(anWorkingGrid);
    do {
      solutionCount = countSolutionsFast(anWorkingGrid, 1, null);
    }
    while (solutionCount == 0);
    // keep the solution as source of the inequalities
    if (withInequalities) {
      boundsGrid = new byte[9][9];
      copyGrid(boundsGrid, anWorkingGrid);
    }
    // remove clues as many as possible
    copyGrid(puzzleGrid, anWorkingGrid);
    removeCluesFast(puzzleGrid, boundsGrid);
    // remove further clues as long as the solution stays unique
    if (withInequalities) {
      // Without inequalities the puzzle is what removeCluesFast leaves.
      pruneUniqueUntil(puzzleGrid, boundsGrid, limit);
    }
  }

  /**
   * This initialize randomly a puzzle. For that it uses the following steps:
   * <ol>
   * <li>Calculate random grid.
   * <li>Remove clues as random as possible.
   * </ol>
   * The algorithm uses the candidates bit masks. It stops removing clues once
   * fewer than limit clues are left.
   *
   * @param anWorkingGrid
   *          the internal working grid to use for the search. Its original
   *          data is lost!
   * @param puzzleGrid
   *          the resulting puzzle
   * @param limit
   *           the number of clues at which the removal stops
   * @param withInequalities
   *           if true, then the inequalities of the solution are used.
   */
  public final void generateBounded(byte[][] anWorkingGrid, byte[][] puzzleGrid, int limit, boolean withInequalities) {
    byte[][] boundsGrid = null;
    int solutionCount;

    // creates a grid and fill it with solution
    clearGrid(anWorkingGrid);
    do {
      solutionCount = countSolutionsFast(anWorkingGrid, 1, null);
    }
    while (solutionCount == 0);
    // keep the solution as source of the inequalities
    if (withInequalities) {
      boundsGrid = new byte[9][9];
      copyGrid(boundsGrid, anWorkingGrid);
    }
    // remove clues as many as possible
    copyGrid(puzzleGrid, anWorkingGrid);
    // With limit 30 removal stops at 29 clues, if that many can go.
    removeCluesFastUntil(puzzleGrid, boundsGrid, limit);
  }


  /**
   * Init the candidate sets by the given grid.
   * If the bounds are not null then they restrict the candidates further.
   *
   * @param anWorkingGrid
   * @param candidateSets initialized candidate sets
   * @param bounds if not null it describes the greater-smaller relationship
   */
  public final void initCandidateSets(byte[][] anWorkingGrid, CandidateSet[][] candidateSets, byte[][] bounds) {
    // trace of removed candidates, not needed here
    CandidateSet hiddenTraces = new CandidateSet(1);
    for (int row = 0; row < 9; row++) {
      for (int col = 0; col < 9; col++) {
        candidateSets[row][col] = new CandidateSet(9);
        candidateSets[row][col].fill(true);
      }
    }
    // remove the digits of the clues from the candidates
    for (int row = 0; row < 9; row++) {
      for (int col = 0; col < 9; col++) {
        if (anWorkingGrid[row][col] != 0) {
          placeDigit(anWorkingGrid, candidateSets, row, col, anWorkingGrid[row][col], hiddenTraces, null, null);
        }
      }
    }
    // calculate initial bounds
    if (bounds != null) {
      for (int box = 0; box < 9; box++) {
        updateBoxBounds(anWorkingGrid, bounds, box);
        // restrictBoxCandidates reads the bounds updateBoxBounds just stored for this box, so the
        // two calls must stay paired and in this order.
        restrictBoxCandidates(candidateSets, null, box);
      }
    }
  }

  /**
   * Init the candidate set by the given grid.
   * If the bounds are not null then they restrict the bitmasks further.
   *
   * @param anWorkingGrid
   * @param candidateBitmask initialized candidate set
   * @param bounds if not null it describes the greater-smaller relationship
   */
  public final void initCandidateGrid(byte[][] anWorkingGrid, CandidateGrid candidateBitmask, byte[][] bounds) {
    CandidateGrid hiddenTraces = new CandidateGrid();
    candidateBitmask.clearAll();
    for (int row = 0; row < 9; row++) {
      for (int col = 0; col < 9; col++) {
        candidateBitmask.candidates[row][col] = CandidateGrid.fullMask;
      }
    }
    // remove the digits of the clues from the candidates
    for (int row = 0; row < 9; row++) {
      for (int col = 0; col < 9; col++) {
        if (anWorkingGrid[row][col] != 0) {
          // Here clues also cut their box neighbors by the inequalities before the box bounds are
          // applied; initCandidateSets places clues without them.
          placeDigitBitmask(anWorkingGrid, candidateBitmask, row, col, anWorkingGrid[row][col], hiddenTraces, bounds, null);
        }
      }
    }
    // calculate initial bounds
    if (bounds != null) {
      for (int box = 0; box < 9; box++) {
        updateBoxBounds(anWorkingGrid, bounds, box);
        // Same pairing as in initCandidateSets: bounds first, then restriction.
        restrictBoxBitmask(candidateBitmask, null, box);
      }
    }
  }

  /**
   * Search solutions for the given grid, using its set cells as clues.
   * The found solution is left in anWorkingGrid.
   *
   * @param anWorkingGrid
   *        the grid to solve
   * @param nSolutions
   *        1 stops at the first solution, a greater value once two are found,
   *        0 only fills cells that have a single candidate.
   * @param inequalities
   *        if set, then generalized sudoku is computed.
   * @return
   *       count the solutions found
   */
  public final int countSolutions(byte[][] anWorkingGrid, int nSolutions, byte[][] inequalities) {
    // the candidate sets to use
    this.candidateSets = new CandidateSet[9][9];
    // setup candidates
    initCandidateSets(anWorkingGrid, candidateSets, inequalities);
    // the worker grid
    this.grid = anWorkingGrid;
    // how much solutions?
    this.solutionLimit = nSolutions;
    // the bounds (inequalities)
    this.inequalities = inequalities;
    // searching...
    return searchDigitSets();
  }

  /**
   * Search solutions for the given grid with the bit mask algorithm, using
   * its set cells as clues. The found solution is left in anWorkingGrid.
   *
   * @param anWorkingGrid
   *        the grid to solve
   * @param nSolutions
   *        1 stops at the first solution, a greater value once two are found,
   *        0 only follows cells that have a single candidate.
   * @param inequalities
   *        if set, then generalized sudoku is computed.
   * @return
   *       count the solutions found, -2 if the node limit was exceeded
   */
  public final int countSolutionsFast(byte[][] anWorkingGrid, int nSolutions, byte[][] inequalities) {
    // the candidate sets to use
    this.candidateGrid = new CandidateGrid();
    // init the internal structures
    initCandidateGrid(anWorkingGrid, candidateGrid, inequalities);
    // The grid is used in place; a successful search leaves the solution in it.
    this.grid = anWorkingGrid;
    this.solutionLimit = nSolutions;
    this.inequalities = inequalities;
    // go
    return searchBitmask();
  }

  /**
   * Copy one grid into an other.
   *
   * @param destinationGrid
   * The destination grid
   * @param sourceGrid
   * The source grid
   */
  public final static void copyGrid(byte[][] destinationGrid, byte[][] sourceGrid) {
    for (int row = 0; row < 9; row++) {
      for (int col = 0; col < 9; col++) {
        destinationGrid[row][col] = sourceGrid[row][col];
      }
    }
  }

  /**
   * Removes clues in random order as long as the rest can still be solved
   * by filling cells that have a single candidate.
   *
   * @param problemGrid
   *          the clue grid
   * @param comparisonGrid
   *           the grid giving the inequalities, or null
   * @return
   *          true
   */
  private boolean removeClues(byte[][] problemGrid, byte[][] comparisonGrid) {
    return removeCluesUntil(problemGrid, comparisonGrid, 0);
  }

  /**
   * Removes clues in random order as long as the rest can still be solved
   * by following cells that have a single candidate. Bit mask variant.
   *
   * @param problemGrid
   *          the clue grid
   * @param comparisonGrid
   *           the grid giving the inequalities, or null
   * @return
   *          true
   */
  private boolean removeCluesFast(byte[][] problemGrid, byte[][] comparisonGrid) {
    return removeCluesFastUntil(problemGrid, comparisonGrid, 0);
  }

  /**
   * Removes clues in random order as long as the rest can still be solved
   * by filling cells that have a single candidate.
   *
   * @param problemGrid
   *          the clue grid
   * @param comparisonGrid
   *           the grid giving the inequalities, or null
   * @param limit
   *        stop removing clues, once fewer than limit clues are left.
   * @return
   *          true
   */
  private boolean removeCluesUntil(byte[][] problemGrid, byte[][] comparisonGrid, int limit) {
    // The count starts from a full grid, which is what the generators pass in.
    int clueCount = 81;
    byte[][] testGrid = new byte[9][9];
    // all remaining clues
    CandidateSet clueCandidates = new CandidateSet(81);
    clueCandidates.fill(true);
    while (clueCandidates.getCount() > 0) {
      int cellId = clueCandidates.randomElement();
      clueCandidates.remove(cellId);
      // get the coordinates
      cellId--;
      // Members run 1..81; 42 becomes index 41, which is row 4, column 5.
      int row = cellId / 9;
      int col = cellId % 9;
      // copy the results
      copyGrid(testGrid, problemGrid);
      // The search fills the grid it gets, so it runs on a copy and problemGrid keeps its clues.
      // With limit 0 every step is forced, so a success means the rest is solved by singles alone.
      testGrid[row][col] = 0;
      // let's see whats the result
      if (countSolutions(testGrid, 0, comparisonGrid) > 0) {
        // can be removed
        problemGrid[row][col] = 0;
        clueCount--;
      }
      // we are done, if we have what we need...
      if (clueCount < limit) {
        // With limit 30 this stops at 29 clues; with limit 0 every cell is tried.
        return true;
      }
    }
    return true;
  }

  /**
   * Removes, in random order, every clue whose removal leaves exactly one
   * solution.
   *
   * @param problemGrid
   *          the grid to solve
   * @param comparisonGrid
   *          the grid giving the inequalities, or null
   * @return
   *          true
   */
  private boolean pruneUnique(byte[][] problemGrid, byte[][] comparisonGrid) {
    byte[][] tryGrid = new byte[9][9];
    // all remaining clues
    CandidateSet clueCandidates = new CandidateSet(81);
    clueCandidates.fill(true);
    while (clueCandidates.getCount() > 0) {
      int cellId = clueCandidates.randomElement();
      clueCandidates.remove(cellId);
      // get the coordinates
      cellId--;
      int row = cellId / 9;
      int col = cellId % 9;
      // check if we have it
      if (problemGrid[row][col] == 0) {
        // Cells already emptied are skipped.
        continue;
      }
      // copy the results
      copyGrid(tryGrid, problemGrid);
      // With a limit of 2 the search stops at the second solution; exactly 1 means this clue is
      // not needed for uniqueness.
      tryGrid[row][col] = 0;
      // find solutions but limit this to 2 solutions
      // this will reduce the processing time.
      if (countSolutions(tryGrid, 2, comparisonGrid) == 1) {
        // can be removed
        problemGrid[row][col] = 0;
      }
    }
    return true;
  }

  /**
   * Removes clues in random order as long as the rest can still be solved
   * by following cells that have a single candidate. Bit mask variant.
   *
   * @param problemGrid
   *          the clue grid
   * @param comparisonGrid
   *           the grid giving the inequalities, or null
   * @param limit
   *        stop removing clues, once fewer than limit clues are left.
   * @return
   *          true
   */
  private boolean removeCluesFastUntil(byte[][] problemGrid, byte[][] comparisonGrid, int limit) {
    int clueCount = 81;
    byte[][] testGrid = new byte[9][9];
    // all remaining clues
    CandidateSet clueCandidates = new CandidateSet(81);
    clueCandidates.fill(true);
    while (clueCandidates.getCount() > 0) {
      int cellId = clueCandidates.randomElement();
      clueCandidates.remove(cellId);
      // get the coordinates
      cellId--;
      int row = cellId / 9;
      int col = cellId % 9;
      // copy the results
      copyGrid(testGrid, problemGrid);
      // The fast search also fills hidden singles after each placement, so removals that only
      // hidden singles can resolve are accepted here.
      testGrid[row][col] = 0;
      // let's see whats the result
      if (countSolutionsFast(testGrid, 0, comparisonGrid) > 0) {
        // can be removed
        problemGrid[row][col] = 0;
        clueCount--;
      }
      // we are done, if we have what we need...
      if (clueCount < limit) {
        return true;
      }
    }
    return true;
  }

  /**
   * Removes, in random order, clues whose removal leaves exactly one
   * solution, until limit clues have been removed.
   *
   * @param problemGrid
   *          the grid to solve
   * @param comparisonGrid
   *          the grid giving the inequalities, or null
   * @param limit
   *       can be 0 or less
   * @return
   *          true
   */
  private boolean pruneUniqueUntil(byte[][] problemGrid, byte[][] comparisonGrid, int limit) {
    int removedCount = 0;
    byte[][] tryGrid = new byte[9][9];
    // all remaining clues
    CandidateSet clueCandidates = new CandidateSet(81);
    clueCandidates.fill(true);
    while (clueCandidates.getCount() > 0) {
      int cellId = clueCandidates.randomElement();
      clueCandidates.remove(cellId);
      // get the coordinates
      cellId--;
      int row = cellId / 9;
      int col = cellId % 9;
      // check if we have it
      if (problemGrid[row][col] == 0) {
        continue;
      }
      // copy the results
      copyGrid(tryGrid, problemGrid);
      tryGrid[row][col] = 0;
      // find solutions but limit this to 2 solutions
      // this will reduce the processing time.
      if (countSolutionsFast(tryGrid, 2, comparisonGrid) == 1) {
        // can be removed
        problemGrid[row][col] = 0;
        removedCount++;
        // removedCount is checked only after a removal, so a limit of 0 or less still removes one
        // clue.
        if (removedCount >= limit) {
          return true;
        }
      }
    }
    return true;
  }

  /**
   * Perform a search for the given grid with the candidate sets.
   *
   * @return
   * the count of solutions found -- up to solution limit.
   */
  private int searchDigitSets() {
    int solved = 0;
    CandidateSet boundsTraces[] = null;
    int bestRow = -1;
    int bestCol = -1;
    // find most promising cell
    bestCount = 10;
    // row and col are fields shared with the other methods. This scan ends before placeDigit or
    // the recursive call runs, so their reuse does not disturb it. The class keeps its search
    // state in fields, so one instance serves one search at a time.
    for (row = 0; row < 9; row++) {
      for (col = 0; col < 9; col++) {
        if (grid[row][col] == 0 && candidateSets[row][col].getCount() < bestCount) {
          bestRow = row;
          bestCol = col;
          bestCount = candidateSets[row][col].getCount();
          // contradiction
          if (bestCount == 0) {
            return 0;
          }
        }
      }
    }
    // is this already a solution?
    if (bestCount == 10) {
      // 10 survives only when every cell is set, so this is one solution.
      return 1;
    }
    // the candidates of the most promising cell
    CandidateSet tryDigits = new CandidateSet(candidateSets[bestRow][bestCol]);
    // if there is no solutionLimit and there are severals candidates then return.
    if (solutionLimit == 0 && bestCount > 1) {
      // With solutionLimit 0 only forced cells are filled; any cell with a choice ends the search
      // with 0.
      return 0;
    }
    // values removed from the up, down, left and right neighbor by the inequalities
    if (inequalities != null) {
      // Only slots 0..3 are used, one per direction: 0 up, 1 down, 2 left, 3 right.
      boundsTraces = new CandidateSet[9];
      for (row = 0; row < 9; row++) {
        boundsTraces[row] = new CandidateSet(9);
        boundsTraces[row].fill(false);
      }
    }
    // want to see the resulting trace
    CandidateSet changedDigits = new CandidateSet(81);
    // now try them all for this most promising cell
    while (tryDigits.getCount() > 0) {
      int tryValue = tryDigits.randomElement();
      tryDigits.remove(tryValue);
      changedDigits.fill(false);
      // fill digit into grid
      placeDigit(grid, candidateSets, bestRow, bestCol, tryValue, changedDigits, inequalities, boundsTraces);
      // search the resulting sudoku
      int nRescount;
      if ((nRescount = searchDigitSets()) > 0) {
        // count the solutions and stop once enough were found
        if ((solved += nRescount) > 0 && solutionLimit == 1) {
          return solved;
        }
        if (solved > 1) {
          return solved;
        }
      }
      // restore
      restoreCandidates(grid, candidateSets, bestRow, bestCol, changedDigits);
      // A direction's trace is filled only when that neighbor lies in the same box, so bestRow±1
      // and bestCol±1 stay inside the grid.
      if (boundsTraces != null) {
        // give the neighbors back the values removed by the inequalities
        for (int direction = 0; direction < 4; direction++) {
          while (boundsTraces[direction].getCount() > 0) {
            byte digit = boundsTraces[direction].randomElement();
            boundsTraces[direction].remove(digit);
            if (direction == 0) {
              candidateSets[bestRow - 1][bestCol].add(digit);
            } else if (direction == 1) {
              candidateSets[bestRow + 1][bestCol].add(digit);
            } else if (direction == 2) {
              candidateSets[bestRow][bestCol - 1].add(digit);
            } else if (direction == 3) {
              candidateSets[bestRow][bestCol + 1].add(digit);
            }
          }
        }
      }
    }
    // return the count of incoming solutions.
    return solved;
  }

  /**
   * Perform a search for the given grid with the candidate bit masks.
   *
   * @return
   * the count of solutions found -- up to solution limit, -2 if the node
   * limit was exceeded.
   */
  private int searchBitmask() {
    int solved = 0;
    int bestRow = -1;
    int bestCol = -1;
    // find most promising cell
    bestCount = 10;
    // a time guard
    if (nodeLimit > 0) {
      // With the default of -1 the guard is off and nodeCount does not change.
      nodeCount++;
      if (nodeCount > nodeLimit) {
        // -2 is passed up through every level at once without restoring, so the grid is left as
        // the search had it at that point.
        return -2;
      }
    }
    for (row = 0; row < 9; row++) {
      for (col = 0; col < 9; col++) {
        if (grid[row][col] == 0 && candidateGrid.countCandidates(row, col) < bestCount) {
          bestRow = row;
          bestCol = col;
          bestCount = candidateGrid.countCandidates(row, col);
          if (bestCount==0)
            return 0;
        }
      }
    }
    // is this already a solution?
    if (bestCount == 10) {
      // 10 is above any possible candidate count, so it survives only when no empty cell was found
      // and the grid is complete.
      return 1;
    }
    // now try all candidates of this most promising cell
    short tryDigits = candidateGrid.candidates[bestRow][bestCol];
    int tryValue;
    // if there is no solutionLimit and there are severals candidates then return.
    if (solutionLimit == 0 && bestCount > 1) {
      // With solutionLimit 0 nothing is guessed. Hidden singles are filled only after a placement,
      // so the top level needs a cell with one candidate, or this returns 0.
      return 0;
    }
    // cells filled in this step
    boolean filledCells[][] = new boolean[9][9];
    // restore candidates from this
    final CandidateGrid restoreCandidates = new CandidateGrid();
    while (tryDigits != 0) {
      tryValue = candidateGrid.randomCandidateIn(tryDigits);
      tryDigits &=  ~CandidateGrid.bitMasks[tryValue];
      // Both records are per try: restoreBitmask gives back exactly what this try removed and
      // clears exactly the cells it filled.
      restoreCandidates.clearAll();
      clearMarks(filledCells);
      // fill digit into grid
      if (placeDigitBitmask(grid, candidateGrid, bestRow, bestCol, tryValue, restoreCandidates, inequalities, filledCells)) {
        // do hidden singles
        while (propagateHiddenSingles(candidateGrid, grid, inequalities, restoreCandidates, filledCells)) {
          // repeat until nothing more is found
        }
        // search the resulting sudoku
        int nRescount;
        if ((nRescount = searchBitmask()) > 0) {
          // count the solutions and stop once enough were found
          if ((solved += nRescount) > 0 && solutionLimit == 1) {
            // On success the grid stays filled and the candidates are not restored;
            // countSolutionsFast builds a new CandidateGrid on every call.
            return solved;
          }
          // Reached only when the limit is not 1: two solutions already show the grid is not
          // unique.
          if (solved > 1) {
            return solved;
          }
        } else if (nRescount == -2) {
          return -2;
        }
      }
      // restore
      restoreBitmask(grid, candidateGrid, bestRow, bestCol, restoreCandidates, filledCells);
    }
    // return the count of incoming solutions.
    return solved;
  }

  /**
   * Reset the marks of the cells filled in the current step.
   *
   * @param filledCells the marks to reset
   */
  private void clearMarks(boolean[][] filledCells) {
    for (int row = 0; row < 9; row++) {
      for (int col = 0; col < 9; col++) {
        filledCells[row][col] = false;
      }
    }
  }

  /**
   * Puts the value into the cell and removes it from the candidates of the
   * cell's row, column and box; the changed cells are recorded in hiddenTrace.
   * With boundsTraces given, neighbors in the box also lose the values the
   * inequalities forbid.
   */
  private void placeDigit(byte[][] targetGrid, CandidateSet[][] candidateSets, int row, int col, int value,
          CandidateSet hiddenTrace, byte[][] comparisonGrid, CandidateSet[] boundsTraces) {
    // fill digit into grid
    targetGrid[row][col] = (byte) value;
    // -------------------------------------
    // REDUCE THE ROW & COLUMN
    // -------------------------------------
    for (scanIndex = 0; scanIndex < 9; scanIndex++) {
      // Only cells for which remove reports true are recorded, as index row*9+col+1; cell (2,5)
      // gives 24. restoreCandidates adds the digit back to exactly these cells, so a digit that
      // was already gone stays gone. The placed cell itself is reached by the column pass and
      // recorded too.
      if (candidateSets[scanIndex][col].remove(value)) {
        // record
        hiddenTrace.add(scanIndex * 9 + col + 1);
      }
      if (candidateSets[row][scanIndex].remove(value)) {
        // record.
        hiddenTrace.add(row * 9 + scanIndex + 1);
      }
    }
    // -------------------------------------
    // REDUCE THE BOX
    // -------------------------------------
    int box = boxOf(row, col);
    for (scanIndex = 0; scanIndex < 3; scanIndex++) {
      for (innerIndex = 0; innerIndex < 3; innerIndex++) {
        if (candidateSets[box % 3 * 3 + innerIndex][box / 3 * 3 + scanIndex].remove(value)) {
          // record
          hiddenTrace.add(((box % 3) * 3 + innerIndex) * 9 + box / 3 * 3 + scanIndex + 1);
        }
      }
    }
    // -------------------------------------
    // REDUCE THE BOUNDS
    // Remove from the neighbors in the box the values on the wrong side
    // of the placed value.
    // -------------------------------------
    if (boundsTraces != null) {
      // Only neighbors inside the same box carry a relation; row%3 > 0 means the cell above lies
      // in the box. If the reference cell is greater, the neighbor must be smaller and loses
      // value+1..9; otherwise it loses 1..value-1. For example, value 5 with a greater reference
      // cell leaves the neighbor at most 4. The value itself is already removed by the box pass.
      if (row % 3 > 0) {
        if (comparisonGrid[row][col] > comparisonGrid[row - 1][col]) {
          for (scanIndex = value + 1; scanIndex <= 9; scanIndex++) {
            if (candidateSets[row - 1][col].remove(scanIndex)) {
              boundsTraces[0/*up*/].add(scanIndex);
            }
          }
        } else {
          for (scanIndex = 1; scanIndex < value; scanIndex++) {
            if (candidateSets[row - 1][col].remove(scanIndex)) {
              boundsTraces[0].add(scanIndex);
            }
          }
        }
      }
      if (row % 3 < 2) {
        if (comparisonGrid[row][col] > comparisonGrid[row + 1][col]) {
          for (scanIndex = value + 1; scanIndex <= 9; scanIndex++) {
            if (candidateSets[row + 1][col].remove(scanIndex)) {
              boundsTraces[1/*down*/].add(scanIndex);
            }
          }
        } else {
          for (scanIndex = 1; scanIndex < value; scanIndex++) {
            if (candidateSets[row + 1][col].remove(scanIndex)) {
              boundsTraces[1].add(scanIndex);
            }
          }
        }
      }
      if (col % 3 > 0) {
        if (comparisonGrid[row][col] > comparisonGrid[row][col - 1]) {
          for (scanIndex = value + 1; scanIndex <= 9; scanIndex++) {
            if (candidateSets[row][col - 1].remove(scanIndex)) {
              boundsTraces[2/*left*/].add(scanIndex);
            }
          }
        } else {
          for (scanIndex = 1; scanIndex < value; scanIndex++) {
            if (candidateSets[row][col - 1].remove(scanIndex)) {
              boundsTraces[2].add(scanIndex);
            }
          }
        }
      }
      if (col % 3 < 2) {
        if (comparisonGrid[row][col] > comparisonGrid[row][col + 1]) {
          for (scanIndex = value + 1; scanIndex <= 9; scanIndex++) {
            if (candidateSets[row][col + 1].remove(scanIndex)) {
              boundsTraces[3/*right*/].add(scanIndex);
            }
          }
        } else {
          for (scanIndex = 1; scanIndex < value; scanIndex++) {
            if (candidateSets[row][col + 1].remove(scanIndex)) {
              boundsTraces[3].add(scanIndex);
            }
          }
        }
      }
    }
  }

  /**
   * Bit mask variant of placeDigit; removed candidates are recorded in
   * hiddenTrace and the filled cell is marked in filledCells if given.
   */
  private boolean placeDigitBitmask(byte[][] targetGrid, CandidateGrid candidateGrid, int row, int col, int value,
          CandidateGrid hiddenTrace, byte[][] comparisonGrid, boolean[][] filledCells) {
    // fill digit into grid
    targetGrid[row][col] = (byte) value;
    // filledCells marks every cell filled during one try, including those filled as singles, so
    // restoreBitmask can empty them again.
    if (filledCells != null) {
      filledCells[row][col] = true;
    }
    // -------------------------------------
    // REDUCE THE ROW & COLUMN
    // -------------------------------------
    for (scanIndex = 0; scanIndex < 9; scanIndex++) {
      // The trace takes only bits that were set, so restoreBitmask can OR them back without giving
      // a cell candidates it never had.
      if ((candidateGrid.candidates[scanIndex][col] & CandidateGrid.bitMasks[value]) != 0) {
        hiddenTrace.candidates[scanIndex][col] |= CandidateGrid.bitMasks[value];
        candidateGrid.candidates[scanIndex][col] &= ~CandidateGrid.bitMasks[value];
      }
      if ((candidateGrid.candidates[row][scanIndex] & CandidateGrid.bitMasks[value]) != 0) {
        hiddenTrace.candidates[row][scanIndex] |= CandidateGrid.bitMasks[value];
        candidateGrid.candidates[row][scanIndex] &= ~CandidateGrid.bitMasks[value];
      }
    }
    // -------------------------------------
    // REDUCE THE BOX
    // -------------------------------------
    int box = boxOf(row, col);
    for (scanIndex = 0; scanIndex < 9; scanIndex++) {
      int rr = cellRowInBox(box, scanIndex);
      int cc = cellColInBox(box, scanIndex);
      // do not test itself and no twice
      if (rr == row || cc == col) {
        continue;
      }
      if ((candidateGrid.candidates[rr][cc] & CandidateGrid.bitMasks[value]) != 0) {
        hiddenTrace.addCandidate(rr, cc, value);
        candidateGrid.candidates[rr][cc] &= ~CandidateGrid.bitMasks[value];
      }
    }
    // -------------------------------------
    // REDUCE THE BOUNDS
    // Remove from the neighbors in the box the values on the wrong side
    // of the placed value.
    // -------------------------------------
    if (comparisonGrid != null) {
      // Same rule as in placeDigit: a neighbor the reference cell is greater than loses
      // upperMasks[value], any other loses lowerMasks[value]. scanIndex serves as a scratch mask,
      // so the trace receives only the bits actually cleared.
      if (row % 3 > 0) {
        // upper neighbor
        if (comparisonGrid[row][col] > comparisonGrid[row - 1][col]) {
          scanIndex = candidateGrid.candidates[row - 1][col] & CandidateGrid.upperMasks[value];
          candidateGrid.candidates[row - 1][col] &= ~CandidateGrid.upperMasks[value];
          hiddenTrace.candidates[row - 1][col] |= scanIndex;
        } else {
          scanIndex = candidateGrid.candidates[row - 1][col] & CandidateGrid.lowerMasks[value];
          candidateGrid.candidates[row - 1][col] &= ~CandidateGrid.lowerMasks[value];
          hiddenTrace.candidates[row - 1][col] |= scanIndex;
        }
      }
      if (row % 3 < 2) {
        // lower neighbor
        if (comparisonGrid[row][col] > comparisonGrid[row + 1][col]) {
          scanIndex = candidateGrid.candidates[row + 1][col] & CandidateGrid.upperMasks[value];
          candidateGrid.candidates[row + 1][col] &= ~CandidateGrid.upperMasks[value];
          hiddenTrace.candidates[row + 1][col] |= scanIndex;
        } else {
          scanIndex = candidateGrid.candidates[row + 1][col] & CandidateGrid.lowerMasks[value];
          candidateGrid.candidates[row + 1][col] &= ~CandidateGrid.lowerMasks[value];
          hiddenTrace.candidates[row + 1][col] |= scanIndex;
        }
      }
      if (col % 3 > 0) {
        // left neighbor
        if (comparisonGrid[row][col] > comparisonGrid[row][col - 1]) {
          scanIndex = candidateGrid.candidates[row][col - 1] & CandidateGrid.upperMasks[value];
          candidateGrid.candidates[row][col - 1] &= ~CandidateGrid.upperMasks[value];
          hiddenTrace.candidates[row][col - 1] |= scanIndex;
        } else {
          scanIndex = candidateGrid.candidates[row][col - 1] & CandidateGrid.lowerMasks[value];
          candidateGrid.candidates[row][col - 1] &= ~CandidateGrid.lowerMasks[value];
          hiddenTrace.candidates[row][col - 1] |= scanIndex;
        }
      }
      if (col % 3 < 2) {
        // right neighbor
        if (comparisonGrid[row][col] > comparisonGrid[row][col + 1]) {
          scanIndex = candidateGrid.candidates[row][col + 1] & CandidateGrid.upperMasks[value];
          candidateGrid.candidates[row][col + 1] &= ~CandidateGrid.upperMasks[value];
          hiddenTrace.candidates[row][col + 1] |= scanIndex;
        } else {
          scanIndex = candidateGrid.candidates[row][col + 1] & CandidateGrid.lowerMasks[value];
          candidateGrid.candidates[row][col + 1] &= ~CandidateGrid.lowerMasks[value];
          hiddenTrace.candidates[row][col + 1] |= scanIndex;
        }
      }
    }
    return true;
  }

  /**
   * Remove from the cells of this box the candidates outside of the bounds
   * last computed by updateBoxBounds. If a changedCandidates reference is given,
   * the removed values are recorded there per box position.
   *
   * @param candidateSets The candidate sets of the given solution.
   * @param changedCandidates the changedCandidates set.
   * @param box the box
   */
  private void restrictBoxCandidates(CandidateSet[][] candidateSets, CandidateSet[] changedCandidates, int box) {
    for (scanIndex = 0; scanIndex < 9; scanIndex++) {
      row = cellRowInBox(box, scanIndex);
      col = cellColInBox(box, scanIndex);
      // Removes 1..lower-1 and upper+1..9, so bounds 3..6 leave 3, 4, 5 and 6. changedCandidates
      // is indexed by position in the box.
      for (innerIndex = 1; innerIndex < lowerBounds[scanIndex]; innerIndex++) {
        if (candidateSets[row][col].remove(innerIndex)) {
          if (changedCandidates != null) {
            changedCandidates[scanIndex].add(innerIndex);
          }
        }
      }
      for (innerIndex = upperBounds[scanIndex] + 1; innerIndex <= 9; innerIndex++) {
        if (candidateSets[row][col].remove(innerIndex)) {
          if (changedCandidates != null) {
            changedCandidates[scanIndex].add(innerIndex);
          }
        }
      }
    }
  }

  /**
   * Remove from the cells of this box the candidates outside of the bounds
   * last computed by updateBoxBounds. If a changedGrid reference is given,
   * the removed candidates are recorded there.
   *
   * @param inGrid
   * @param changedGrid
   * @param box
   */
  private void restrictBoxBitmask(CandidateGrid inGrid, CandidateGrid changedGrid, int box) {
    for (scanIndex = 0; scanIndex < 9; scanIndex++) {
      row = cellRowInBox(box, scanIndex);
      col = cellColInBox(box, scanIndex);
        // innerIndex serves as a scratch mask holding the bits actually removed.
        innerIndex = inGrid.candidates[row][col] & CandidateGrid.lowerMasks[lowerBounds[scanIndex]];
        inGrid.candidates[row][col] &= ~CandidateGrid.lowerMasks[lowerBounds[scanIndex]];
        if (changedGrid != null) {
          changedGrid.candidates[row][col] |= innerIndex;
        }
        innerIndex = inGrid.candidates[row][col] & CandidateGrid.upperMasks[upperBounds[scanIndex]];
        inGrid.candidates[row][col] &= ~CandidateGrid.upperMasks[upperBounds[scanIndex]];
        if (changedGrid != null) {
          changedGrid.candidates[row][col] |= innerIndex;
        }
    }
  }

  /**
   * Count the neighbors in the box that have greater values than grid[row][col].
   *
   * @param grid
   *      the reference grid
   * @param row
   *      the row of the cell
   * @param col
   *      the column
   * @return
   *      count of greater neighbors
   */
  final int countLowerNeighbors(byte[][] grid, int row, int col) {
    // Only the up to four neighbors in the same box are compared; the row%3 and col%3 tests keep
    // each index inside the box.
    int count = 0;
    if ((row % 3) > 0 && grid[row][col] < grid[row - 1][col]) {
      count++;
    }
    if ((row % 3) < 2 && grid[row][col] < grid[row + 1][col]) {
      count++;
    }
    if ((col % 3) > 0 && grid[row][col] < grid[row][col - 1]) {
      count++;
    }
    if ((col % 3) < 2 && grid[row][col] < grid[row][col + 1]) {
      count++;
    }
    return count;
  }

  /**
   * Count the neighbors in the box that have lower values than grid[row][col].
   *
   * @param grid
   * @param row
   * @param col
   * @return
   *      count of lower neighbors
   */
  final int countHigherNeighbors(byte[][] grid, int row, int col) {
    int count = 0;
    if ((row % 3) > 0 && grid[row][col] > grid[row - 1][col]) {
      count++;
    }
    if ((row % 3) < 2 && grid[row][col] > grid[row + 1][col]) {
      count++;
    }
    if ((col % 3) > 0 && grid[row][col] > grid[row][col - 1]) {
      count++;
    }
    if ((col % 3) < 2 && grid[row][col] > grid[row][col + 1]) {
      count++;
    }
    return count;
  }

  /**
   * Reduce the bounds of the box for the position row/col and against the position row1/col1.
   * Here are the rules added:
   * 1. If the neighbor is not yet fixed or this cell is already fixed: do nothing.
   * 2. Else move the bounds of this cell according to the inequality.
   * 3. Else check if the bounds are valid.
   *
   * @param grid
   * @param row
   * @param col
   * @param row1
   * @param col1
   * @return
   * -1 = error, 0= unchanged or else changed
   */
  private int propagateBounds(byte[][] grid, int row, int col, int row1, int col1) {
    // box1 and box2 are positions inside the box, the indexes of lowerBounds and upperBounds. Only
    // a fixed neighbor, with lower == upper, can push this cell's bounds; its value is
    // lowerBounds[box2].
    int box1 = cellPosInBox(row, col);
    int box2 = cellPosInBox(row1, col1);
    boolean doPropagate = false;
    // --------------------------------------------
    // CIRCUMSTANCES WHEN A PROPAGATION IS ALLOWED
    // --------------------------------------------
    if (lowerBounds[box2] != upperBounds[box2]) {
      // the neighbor is not yet fixed
      return 0;
    }
    if (lowerBounds[box1] == upperBounds[box1]) {
      // this cell is already fixed
      return 0;
    }
    // --------------------------------------------
    // If a bound of this cell touches the value of
    // the neighbor, it is moved past it according
    // to the inequality.
    // --------------------------------------------
    if (lowerBounds[box1] == lowerBounds[box2]) {
      // The cell cannot take the neighbor's value, so a lower bound equal to it moves up by one.
      // That works only if the reference has this cell greater.
      if (grid[row][col] <= grid[row1][col1]) {
        return -1;
      }
      lowerBounds[box1]++;
      doPropagate = true;
    } else if (upperBounds[box1] == lowerBounds[box2]) {
      if (grid[row][col] >= grid[row1][col1]) {
        return -1;
      }
      upperBounds[box1]--;
      doPropagate = true;
    } else if (upperBounds[box1] > lowerBounds[box2] &&
            lowerBounds[box1] < lowerBounds[box2]) {
      // propagate upper or lower according to correct inequality
      if (grid[row][col] < grid[row1][col1]) {
        // The neighbor's value lies strictly inside this cell's range, so the range is cut at it.
        // Bounds 2..7 against a greater neighbor fixed at 5 become 2..4.
        upperBounds[box1] = lowerBounds[box2] - 1;
        doPropagate = true;
      } else {
        lowerBounds[box1] = lowerBounds[box2] + 1;
        doPropagate = true;
      }
    } else {
      // The neighbor's value lies outside the range; it is an error when it lies on the side the
      // reference forbids.
      if (grid[row][col] < grid[row1][col1]) {
        if (lowerBounds[box1] > lowerBounds[box2]) {
          return -1;
        }
      } else if (grid[row][col] > grid[row1][col1]) {
        if (upperBounds[box1] < lowerBounds[box2]) {
          return -1;
        }
      }
    }
    // check if consistent
    if (lowerBounds[box1] > upperBounds[box1]) {
      return -1;
    }
    if (doPropagate) {
      return 1;
    }
    return 0;
  }

  /**
   * Return the row of the position inside a box.
   *
   * @param box
   * The box to regard
   * @param position
   * The position inside box
   * @return
   * row of the cell box[position]
   */
  public final int cellRowInBox(int box, int position) {
    // Positions run down the columns of the box, like boxOf. Position 4 in box 7 is row 3+1 = 4
    // and column 6+1 = 7, and cellPosInBox(4, 7) gives 4 back.
    return (box % 3) * 3 + position % 3;
  }

  /**
   * Return the column of the position inside a box.
   *
   * @param box
   * The box to regard
   * @param position
   * The position inside box
   * @return
   * column of the cell box[position]
   */
  public final int cellColInBox(int box, int position) {
    return (box / 3) * 3 + position / 3;
  }

  /**
   * Return the position inside a box of the field field[row] [col].
   *
   * @param row
   * The row of the cell to regard
   * @param col
   * The column of the cell to regard
   * @return
   * local position inside box describing the solution position field[row][col]
   */
  public final int cellPosInBox(int row, int col) {
    return (row % 3) + (col % 3) * 3;
  }

  /**
   * Calculates lowerBounds and upperBounds for the cells of the box:
   * a set cell gets its value as both bounds, an empty cell is limited by the
   * number of its greater and lower neighbors. The bounds are then propagated
   * between neighbors until nothing changes.
   *
   * @param grid
   * The grid with the signs according to inequalities
   * @param comparisonGrid
   * the grid whose values give the inequalities
   * @param box [0..8]
   * The box to process
   * @return
   * false on error
   */
  public final boolean updateBoxBounds(byte[][] grid, byte[][] comparisonGrid, int box) {
    // init lower and upper bounds
    for (int position = 0; position < 9; position++) {
      // process bounds for this one
      int row = cellRowInBox(box, position);
      int col = cellColInBox(box, position);
      if (grid[row][col] != 0) {
        // a given value fixes both bounds
        lowerBounds[position] = grid[row][col];
        upperBounds[position] = grid[row][col];
      } else {
        // not a given, adjust by inequalities.
        upperBounds[position] = 9 - countLowerNeighbors(comparisonGrid, row, col);
        lowerBounds[position] = 1 + countHigherNeighbors(comparisonGrid, row, col);
      }
    }
    // Pass thru the bounds and propagate these
    boolean propagated;
    // Repeat until a full pass changes nothing. Every change narrows a range by at least one, and
    // an empty range returns -1, so the loop ends.
    do {
      propagated = false;
      for (int position = 0; position < 9; position++) {
        // process bounds for this one
        int row = cellRowInBox(box, position);
        int col = cellColInBox(box, position);
        // propagate to all neighbors
        int result;
        if ((row % 3) > 0) {
          // try to update this if needed
          if ((result = propagateBounds(comparisonGrid, row, col, row - 1, col)) == -1) {
            // On error the box keeps the bounds reached so far.
            return false;
          } else if (result == 1) {
            propagated = true;
          }
        }
        if ((row % 3) < 2) {
          // try to update this if needed
          if ((result = propagateBounds(comparisonGrid, row, col, row + 1, col)) == -1) {
            return false;
          } else if (result == 1) {
            propagated = true;
          }
        }
        if ((col % 3) > 0) {
          // try to update this if needed
          if ((result = propagateBounds(comparisonGrid, row, col, row, col - 1)) == -1) {
            return false;
          } else if (result == 1) {
            propagated = true;
          }
        }
        if ((col % 3) < 2) {
          // try to update this if needed
          if ((result = propagateBounds(comparisonGrid, row, col, row, col + 1)) == -1) {
            return false;
          } else if (result == 1) {
            propagated = true;
          }
        }
      }
    } while (propagated);
    return true;
  }

  /**
   * Check if the value can be placed into the grid.
   *
   * @param grid
   * @param row
   * @param col
   * @param value
   * @param comparisonGrid the grid whose values give the inequalities, or null
   * @return true if no rule is broken
   */
  public final boolean isValidPlacement(byte[][] grid, int row, int col, int value, byte[][] comparisonGrid) {
    int scanIndex;
    // check the row & column and box
    for (scanIndex = 0; scanIndex < 9; scanIndex++) {
      if (scanIndex != col && grid[row][scanIndex] == value) {
        return false;
      }
      if (scanIndex != row && grid[scanIndex][col] == value) {
        return false;
      }
    }
    int box = boxOf(row, col);
    for (int scanIndex0 = 0; scanIndex0 < 3; scanIndex0++) {
      for (int scanIndex1 = 0; scanIndex1 < 3; scanIndex1++) {
        int line = box % 3 * 3 + scanIndex1;
        int column = box / 3 * 3 + scanIndex0;
        if ((line != row || column != col) && grid[line][column] == value) {
          return false;
        }
      }
    }
    if (comparisonGrid != null) {
      // check the inequalities against the set neighbors
      if (row % 3 > 0 && grid[row - 1][col] != 0) {
        // != on two booleans acts as an exclusive or: the placement fails when value and the
        // neighbor's digit are ordered differently from the reference cells. A reference of 3
        // below 8, with value 6 against a digit of 4, fails. Only set neighbors in the same box
        // are checked.
        if (comparisonGrid[row][col] < comparisonGrid[row - 1][col] != value < grid[row - 1][col]) {
          return false;
        }
      }
      if (row % 3 < 2 && grid[row + 1][col] != 0) {
        if (comparisonGrid[row][col] < comparisonGrid[row + 1][col] != value < grid[row + 1][col]) {
          return false;
        }
      }
      if (col % 3 > 0 && grid[row][col - 1] != 0) {
        if (comparisonGrid[row][col] < comparisonGrid[row][col - 1] != value < grid[row][col - 1]) {
          return false;
        }
      }
      if (col % 3 < 2 && grid[row][col + 1] != 0) {
        if (comparisonGrid[row][col] < comparisonGrid[row][col + 1] != value < grid[row][col + 1]) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Undoes placeDigit for one cell: empties the cell and adds its digit back to every cell in the
   * trace, leaving the trace empty. The digit is read before the cell is cleared, because the
   * trace holds cell numbers only.
   */
  private void restoreCandidates(byte[][] grid, CandidateSet candidateSets[][], int row, int col,
          CandidateSet changedCandidates) {
    // restore this
    byte value = grid[row][col];
    grid[row][col] = 0;
    // give the value back to every recorded cell
    while (changedCandidates.getCount() > 0) {
      int member = changedCandidates.randomElement();
      changedCandidates.remove(member);
      // Trace members are 1-based cell numbers.
      member--;
      int rrow = member / 9;
      int rcol = member % 9;
      candidateSets[rrow][rcol].add(value);
    }

  }

  /**
   * Undoes one try of searchBitmask: empties the tried cell and every cell marked in filledCells,
   * then ORs back every recorded candidate bit.
   */
  private void restoreBitmask(byte[][] grid, CandidateGrid candidateGrid, int row, int col,
          CandidateGrid changedMasks, boolean filledCells[][]) {
    // restore this
    grid[row][col] = 0;
    // clear the cells filled in this step and give back the removed candidates
    for (scanIndex = 0; scanIndex < 9; scanIndex++) {
      for (innerIndex = 0; innerIndex < 9; innerIndex++) {
        if (filledCells[scanIndex][innerIndex]) {
          grid[scanIndex][innerIndex] = 0;
        }
        candidateGrid.candidates[scanIndex][innerIndex] |= changedMasks.candidates[scanIndex][innerIndex];
      }
    }
  }

  /**
   * Box index of the cell; boxes are numbered down the columns of boxes:
   *  0  3  6
   *  1  4  7
   *  2  5  8
   *
   * @param row
   * @param col
   * @return the box index
   */
  public final static int boxOf(int row, int col) {
    // Row 4, column 7 is box 1 + 2*3 = 7.
    return row / 3 + (col / 3) * 3;
  }

  private void clearGrid(byte[][] anWorkingGrid) {
    for (int row = 0; row < 9; row++) {
      for (int col = 0; col < 9; col++) {
        anWorkingGrid[row][col] = 0;
      }
    }
  }

  /**
   * Search and set hidden singles. The search algorithm searches
   * for each row, column and box the hidden singles
   * and fills them if not already busy; then it fills cells with a single candidate.
   *
   * @param candidateBitsMask
   * @param grid
   * @param inequalities
   * @param changedCandidates
   * @param filledCells
   * @return true if at least one digit was placed.
   */
  final boolean propagateHiddenSingles(CandidateGrid candidateBitsMask, byte[][] grid, byte[][] inequalities,
          CandidateGrid changedCandidates, boolean[][] filledCells) {
    final int[] soleRows = new int[9];
    final int[] soleCols = new int[9];
    final int[] soleBox = new int[9];
    boolean solved = false;
    // the index is used as row, column and box number
    for (int row = 0; row < 9; row++) {
      // clear sole rows, cols and box for this walk
      for (int value = 0; value < 9; value++) {
        // Marks per digit: -2 means not seen yet, -1 means seen in two or more cells, and 0..8 is
        // its only position.
        soleBox[value] = -2;
        soleCols[value] = -2;
        soleRows[value] = -2;
      }
      // find the digits with a single position: -2 none, -1 several
      for (int col = 0; col < 9; col++) {
        for (int value = 0; value < 9; value++) {
          // look at the row if digit has a sole occurence
          // bit set and no 2 times occurring
          if (soleRows[value] != -1 && candidateBitsMask.hasCandidate(row, col, value + 1)) {
            if (soleRows[value] == -2) {
              soleRows[value] = col;
            } else {
              soleRows[value] = -1;
            }
          }
          // look at the col if digit has a sole occurence
          // bit set and no 2 times occurring
          if (soleCols[value] != -1 && candidateBitsMask.hasCandidate(col, row, value + 1)) {
            // For the column walk the roles swap: candidates are read at (col, row), so col holds
            // the row inside column number row.
            if (soleCols[value] == -2) {
              soleCols[value] = col;
            } else {
              soleCols[value] = -1;
            }
          }
          // look at the box if digit has a sole occurence
          // bit set and no 2 times occurring
          if (soleBox[value] != -1 && candidateBitsMask.hasCandidate(cellRowInBox(row, col), cellColInBox(row, col), value + 1)) {
            // For the box walk, row is the box number and col the position inside it, as
            // cellRowInBox and cellColInBox read them.
            if (soleBox[value] == -2) {
              soleBox[value] = col;
            } else {
              soleBox[value] = -1;
            }
          }
        }
      }
      // place hidden singles...
      // if not already set.
      for (int value = 0; value < 9; value++) {
        // Filled cells keep their other candidate bits, because placeDigitBitmask clears only the
        // placed digit there. A sole position may therefore name a filled cell, and this grid
        // check skips it. The check also keeps a cell set earlier in this pass from being
        // overwritten by a different digit.
        if (soleRows[value] >= 0 && grid[row][soleRows[value]] == 0) {
          solved = true;
          placeDigitBitmask(grid, candidateBitsMask, row, soleRows[value], value+1, changedCandidates, inequalities, filledCells);
        }
        if (soleCols[value] >= 0 && grid[soleCols[value]][row] == 0) {
          solved = true;
          placeDigitBitmask(grid, candidateBitsMask, soleCols[value], row, value+1, changedCandidates, inequalities, filledCells);
        }
        if (soleBox[value] >= 0 && grid[cellRowInBox(row, soleBox[value])][cellColInBox(row, soleBox[value])] == 0) {
          placeDigitBitmask(grid, candidateBitsMask, cellRowInBox(row, soleBox[value]), cellColInBox(row, soleBox[value]), value + 1, changedCandidates, inequalities, filledCells);
          solved = true;
        }
      }
      // look for single
      for (int col = 0; col < 9; col++) {
        // Same check as above: a filled cell can still show a single candidate bit.
        if (grid[row][col] == 0 && candidateBitsMask.countCandidates(row, col) == 1) {
          // do it
          solved = true;
          placeDigitBitmask(grid, candidateBitsMask, row, col, candidateBitsMask.randomCandidateAt(row, col), changedCandidates, inequalities, filledCells);
        }
      }
    }
    // These placements are not checked against each other here. The next searchBitmask scan
    // returns 0 if they leave a cell without candidates.
    return solved;
  }
}
