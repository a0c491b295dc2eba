/**
 * Holds the cells chosen for one digit: rows[i]/cols[i] for i < count, their summed weight in
 * total, and a depth-first walk over them tracked by depth and partial.
 */
public final class Placement {
	// number of placements in row and col indices
	int count;

	// digit being placed
	int digit;

	// weights of digit in cells, and candidate grid
	byte[] weights[], grid[];

	// array of row and col indices
	int rows[] = new int[9], cols[] = new int[9];

	// total weight
	int total;

	// partial weight
	int partial;

	// current depth in placement tree
	int depth;

	/**
	 * Indexed [placements left][weight left]; -1 means no mask for that pair, and 50 columns cover
	 * sums up to 45.
	 */
	public static short lookupTable[][] = new short[10][50];
	/**
	 * Indexed [placements][placements already walked][weight]; i and j run 2..5 and 1..i, k runs
	 * i..9*i.
	 */
	public static short candidateTable[][][] = new short[6][6][50];

	private int rowCounts[] = new int[9], colCounts[] = new int[9], boxCounts[] = new int[9];

	// offset helper used to build the candidate table bounds

	static final int rangeSum(int N, int K) {
		// Start value is N-K+1; K == 1 returns N-1. Each further step past K == 2 adds 2, 3, ...
		// For example N=4, K=3 gives 2+2 = 4, and N=5, K=4 gives 2+2+3 = 7.
		int sum = N - K + 1;
		if (sum == N) return sum - 1;
		int until = (N - (N - K + 1)) - 1;
		if (until <= 0) return sum;
		for (int i = 0; i < until; ++i)
			sum += 2 + i;
		return sum;
	}

	// offset helper used to build the candidate table bounds, in steps of 9

	static final int rangeOffset(int N, int K) {
		// Start value is (N-K+1)*9; K == 1 returns (N-1)*9. Each further step past K == 2 adds 8,
		// 7, ... For example N=4, K=3 gives 18+8 = 26.
		int sum = (N - K + 1) * 9;
		if (K == 1) return sum - 9;
		int until = (N - (N - K + 1)) - 1;
		if (until <= 0) return sum;
		for (int i = 0; i < until; ++i)
			sum += 9 - (i + 1);
		return sum;
	}

	/** initialize lookup and candidate grid tables */

	static final void initTables() {
		int i, j;

		for (i = 0; i < 10; ++i)
			for (j = 0; j < 50; ++j)
				lookupTable[i][j] = -1;

		for (i = 1; i <= 9; ++i) {
			// A single placement of weight i can only be bit i.
			lookupTable[1][i] = CandidateGrid.bitMasks[i];
			candidateTable[1][1][i] = CandidateGrid.bitMasks[i];
		}

		lookupTable[2][3] = CandidateGrid.maskOf(12);
		lookupTable[2][4] = CandidateGrid.maskOf(13);
		lookupTable[2][5] = CandidateGrid.lowerMasks[5];
		lookupTable[2][6] = CandidateGrid.maskOf(1245);
		lookupTable[2][7] = CandidateGrid.lowerMasks[7];
		lookupTable[2][8] = CandidateGrid.maskOf(123567);
		lookupTable[2][9] = CandidateGrid.lowerMasks[9];
		lookupTable[2][10] = CandidateGrid.maskOf(12346789);
		lookupTable[2][11] = CandidateGrid.maskOf(23456789);
		lookupTable[2][12] = CandidateGrid.maskOf(345789);
		lookupTable[2][13] = CandidateGrid.maskOf(456789);
		lookupTable[2][14] = CandidateGrid.maskOf(5689);
		lookupTable[2][15] = CandidateGrid.maskOf(6789);
		lookupTable[2][16] = CandidateGrid.maskOf(79);
		lookupTable[2][17] = CandidateGrid.maskOf(89);

		lookupTable[3][6] = CandidateGrid.maskOf(123);
		lookupTable[3][7] = CandidateGrid.maskOf(124);
		lookupTable[3][8] = CandidateGrid.lowerMasks[6];
		lookupTable[3][9] = CandidateGrid.lowerMasks[7];
		lookupTable[3][10] = CandidateGrid.lowerMasks[8];
		lookupTable[3][11] = CandidateGrid.lowerMasks[9];
		lookupTable[3][12] = CandidateGrid.fullMask;
		lookupTable[3][13] = CandidateGrid.fullMask;
		lookupTable[3][14] = CandidateGrid.fullMask;
		lookupTable[3][15] = CandidateGrid.fullMask;
		lookupTable[3][16] = CandidateGrid.fullMask;
		lookupTable[3][17] = CandidateGrid.fullMask;
		lookupTable[3][18] = CandidateGrid.fullMask;
		lookupTable[3][19] = CandidateGrid.upperMasks[1];
		lookupTable[3][20] = CandidateGrid.upperMasks[2];
		lookupTable[3][21] = CandidateGrid.upperMasks[3];
		lookupTable[3][22] = CandidateGrid.upperMasks[4];
		lookupTable[3][23] = CandidateGrid.maskOf(689);
		lookupTable[3][24] = CandidateGrid.maskOf(789);

		lookupTable[4][10] = CandidateGrid.lowerMasks[5];
		lookupTable[4][11] = CandidateGrid.maskOf(1235);
		lookupTable[4][12] = CandidateGrid.lowerMasks[7];
		lookupTable[4][13] = CandidateGrid.lowerMasks[8];
		lookupTable[4][14] = CandidateGrid.lowerMasks[9];
		lookupTable[4][15] = CandidateGrid.fullMask;
		lookupTable[4][16] = CandidateGrid.fullMask;
		lookupTable[4][17] = CandidateGrid.fullMask;
		lookupTable[4][18] = CandidateGrid.fullMask;
		lookupTable[4][19] = CandidateGrid.fullMask;
		lookupTable[4][20] = CandidateGrid.fullMask;
		lookupTable[4][21] = CandidateGrid.fullMask;
		lookupTable[4][22] = CandidateGrid.fullMask;
		lookupTable[4][23] = CandidateGrid.fullMask;
		lookupTable[4][24] = CandidateGrid.fullMask;
		lookupTable[4][25] = CandidateGrid.fullMask;
		lookupTable[4][26] = CandidateGrid.upperMasks[1];
		lookupTable[4][27] = CandidateGrid.upperMasks[2];
		lookupTable[4][28] = CandidateGrid.upperMasks[3];
		lookupTable[4][29] = CandidateGrid.maskOf(5789);
		lookupTable[4][30] = CandidateGrid.upperMasks[5];

		lookupTable[5][15] = CandidateGrid.lowerMasks[6];
		lookupTable[5][16] = CandidateGrid.maskOf(12346);
		lookupTable[5][17] = CandidateGrid.lowerMasks[8];
		lookupTable[5][18] = CandidateGrid.lowerMasks[9];
		lookupTable[5][19] = CandidateGrid.fullMask;
		lookupTable[5][20] = CandidateGrid.fullMask;
		lookupTable[5][21] = CandidateGrid.fullMask;
		lookupTable[5][22] = CandidateGrid.fullMask;
		lookupTable[5][23] = CandidateGrid.fullMask;
		lookupTable[5][24] = CandidateGrid.fullMask;
		lookupTable[5][25] = CandidateGrid.fullMask;
		lookupTable[5][26] = CandidateGrid.fullMask;
		lookupTable[5][27] = CandidateGrid.fullMask;
		lookupTable[5][28] = CandidateGrid.fullMask;
		lookupTable[5][29] = CandidateGrid.fullMask;
		lookupTable[5][30] = CandidateGrid.fullMask;
		lookupTable[5][31] = CandidateGrid.fullMask;
		lookupTable[5][32] = CandidateGrid.upperMasks[1];
		lookupTable[5][33] = CandidateGrid.upperMasks[2];
		lookupTable[5][34] = CandidateGrid.maskOf(46789);
		lookupTable[5][35] = CandidateGrid.upperMasks[4];

		for (i = 21; i <= 39; ++i)
			lookupTable[6][i] = CandidateGrid.fullMask;

		for (i = 28; i <= 42; ++i)
			lookupTable[7][i] = CandidateGrid.fullMask;

		for (i = 36; i <= 44; ++i)
			lookupTable[8][i] = CandidateGrid.fullMask;

		for (i = 45; i <= 45; ++i)
			lookupTable[9][i] = CandidateGrid.fullMask;

		// For j < i the mask comes from two offsets. Example i=2, j=1, k=12: l = 12-9 = 3 gives
		// upperMasks[2], and pad = 12-1 = 11 leaves it unchanged.
		for (i = 2; i <= 5; ++i)
		for (j = 1; j <= i; ++j) {
			int k;
			for (k = i; k <= 9 * i; ++k) {
				if (j == i) {
					candidateTable[i][j][k] = lookupTable[i][k];
				} else {
					int l = k - rangeOffset(i, j);

					// Any l up to 1, negative included, keeps every bit; l from 2 to 10 selects
					// upperMasks[1..9].
					if (l <= +1) {
						l = CandidateGrid.fullMask;
					} else if (l > 10) {
						// -1 marks a weight too large for this row; the pad step is skipped so the
						// marker stays.
						candidateTable[i][j][k] = -1;
						continue;
					} else if (l > 0) {
						l = CandidateGrid.upperMasks[l - 1];
					}

					candidateTable[i][j][k] = (short) l;

					// -2 marks a sum too small for the range. Otherwise pad 1..8 clears the top
					// pad mask, and pad 9 or more leaves the mask whole.
					int pad = k - rangeSum(i, j);
					if (pad < 1) {
						// empty, not legal for range
						candidateTable[i][j][k] = -2;
					} else if (pad < 9) {
						// remove at least pad bits from left
						candidateTable[i][j][k] &= ~CandidateGrid.upperMasks[pad];
					}
				}
			}
		}
	}

	public final static void init() {
		initTables();
	}

	public Placement(byte[][] cells, byte[][] candidates, int d) {
		// The arrays are shared with the caller, not copied; place() writes the digit into the
		// caller's candidates array.
		weights = cells;
		grid = candidates;
		digit = d;
		count = 0;
		total = 0;
		depth = 0;
		for (int i = 0; i < 9; ++i) {
			rowCounts[i] = colCounts[i] = boxCounts[i];
		}
	}

	/**
	 * Steps one placement deeper in the walk. It fails when the running weight overshoots total,
	 * or when the last placement misses total exactly. partial and depth change even on failure,
	 * so every call needs a matching retreat().
	 */
	final boolean advance(int weight) {
		partial += weight;
		++depth;

		if (partial > total) return false;

		if (depth == count) if (partial != total) return false;

		return true;
	}

	/**
	 * Must be given the same weight as the advance() it undoes, or partial drifts.
	 */
	final void retreat(int weight) {
		partial -= weight;
		--depth;
	}

	/**
	 * Rejects a second placement whose non-zero weight repeats one already present; zero weights
	 * may repeat. It also rejects beyond 9 placements, the array length.
	 */
	final boolean place(int row, int col) {
		// Can't have multiple placements of same non-zero weight

		for (int i = 0; i < count; ++i)
			if (weights[rows[i]][cols[i]] == weights[row][col] && weights[row][col] != 0) return false;

		if (count >= 9) return false;

		rows[count] = row;
		cols[count] = col;
		grid[row][col] = (byte) digit;
		count++;

		total += weights[row][col];

		rowCounts[row]++;

		colCounts[col]++;

		boxCounts[SudokuSolver.columnMajorBox(row, col)]++;

		// A new placement restarts any walk in progress.
		depth = 0;
		partial = 0;

		return true;
	}

	final boolean isPlaced(int row, int col) {
		for (int i = 0; i < count; ++i) {
			if (rows[i] == row && cols[i] == col) return true;
		}
		return false;
	}

	final short lookupBound() {
		// Looks up by placements left and weight left; needs depth <= count and total - partial
		// within 0..49.
		return lookupTable[count - depth][total - partial];
	}

	final int firstRow() {
		// Picks the lowest row and, within that row, the highest column. It returns 100 when count
		// is 0. firstCol() must keep the same rule so that both methods name one cell.
		int fr = 100, fc = -100;

		for (int i = 0; i < count; i++) {
			if (rows[i] < fr) {
				fr = rows[i];
				fc = cols[i];
			}

			if (rows[i] == fr && cols[i] > fc) {
				fr = rows[i];
				fc = cols[i];
			}
		}

		return fr;
	}

	final int firstCol() {
		// Same selection as firstRow(), returning the column; gives -100 when count is 0.
		int fr = 100, fc = -100;

		for (int i = 0; i < count; i++) {
			if (rows[i] < fr) {
				fr = rows[i];
				fc = cols[i];
			}

			if (rows[i] == fr && cols[i] > fc) {
				fr = rows[i];
				fc = cols[i];
			}
		}

		return fc;
	}

	/**
	 * eliminate the digit in the given box qb (column-major index, 0..8) and return the value by which the
	 * known placement value in the box is reduced
	 */

	final int eliminateDigit(int qb, CandidateSet candidates) {
		// outsideOnly is set when a placement lies inside the box. insideEmpty and outsideEmpty
		// stay true while that side has no zero-weight placement.
		boolean insideOnly = true, outsideOnly = false, insideEmpty = true, outsideEmpty = true;
		int outsideTotal = 0, insideTotal = 0;

		if (count <= 0) return 0;

		for (int i = 0; i < count; i++) {
			if (SudokuSolver.columnMajorBox(rows[i], cols[i]) != qb) {
				insideOnly = false;
				if (weights[rows[i]][cols[i]] == 0) outsideEmpty = false;
				outsideTotal += weights[rows[i]][cols[i]];
			} else {
				outsideOnly = true;
				if (weights[rows[i]][cols[i]] == 0) insideEmpty = false;
				insideTotal += weights[rows[i]][cols[i]];
			}
		}

		// If there are no placements inside the given box, nothing to do

		if (!outsideOnly) return 0;

		// If both sides hold zero-weight placements, nothing to do

		if (!insideOnly && !insideEmpty && !outsideEmpty) return 0;

		// "Nudge" out of every cell in the box

		for (int i = 0; i < count; i++)
			if (SudokuSolver.columnMajorBox(rows[i], cols[i]) == qb) candidates.addCell(rows[i], cols[i]);

		if (insideOnly) return total; // all placements are inside

		// total equals insideTotal plus outsideTotal when it matches the placed weights. Example:
		// inside weights 3 and 4, outside 5, total 12, returns 7.
		if (insideEmpty) return insideTotal; // no zero-weight placements inside

		if (outsideEmpty) return total - outsideTotal; // no zero-weight placements outside

		return 0; // must be a mix
	}

	final int eliminateDigits(int[] qboxes, short[] candidateMasks, CandidateSet candidates) {
		boolean insideOnly = true, outsideOnly = false, insideEmpty = true, outsideEmpty = true;
		int outsideTotal = 0, insideTotal = 0;

		if (count <= 0) return 0;

		for (int i = 0; i < count; i++) {
			// A placement counts as inside if its box matches any entry of qboxes.
			boolean inside = false;
			for (int j = 0; j < qboxes.length; ++j)
				if (SudokuSolver.columnMajorBox(rows[i], cols[i]) == qboxes[j]) inside = true;

			if (!inside) {
				insideOnly = false;
				if (weights[rows[i]][cols[i]] == 0) outsideEmpty = false;
				outsideTotal += weights[rows[i]][cols[i]];
			} else {
				outsideOnly = true;
				if (weights[rows[i]][cols[i]] == 0) insideEmpty = false;
				insideTotal += weights[rows[i]][cols[i]];
			}
		}

		// If there are no placements inside the given boxes, nothing to do

		if (!outsideOnly) return 0;

		// If both sides hold zero-weight placements, nothing to do

		if (!insideOnly && !insideEmpty && !outsideEmpty) return 0;

		// "Nudge" out of every cell in the boxes

		for (int i = 0; i < count; i++) {
			boolean nudge = false;
			for (int j = 0; j < qboxes.length; ++j) {
				if (SudokuSolver.columnMajorBox(rows[i], cols[i]) == qboxes[j]) {
					// candidateMasks runs parallel to qboxes; each gets the bit for the cell's
					// column-major position inside that box, plus 1.
					candidateMasks[j] |= CandidateGrid.bitMasks[SudokuSolver.columnMajorBoxIndex(rows[i], cols[i]) + 1];
					nudge = true;
				}
			}
			if (nudge) candidates.addCell(rows[i], cols[i]);
		}

		if (insideOnly) return total; // all placements are inside

		if (insideEmpty) return insideTotal; // no zero-weight placements inside

		if (outsideEmpty) return total - outsideTotal; // no zero-weight placements outside

		return 0; // must be a mix
	}

	/**
	 * eliminate the digit in the given row and return the value by which the known placement value in the row
	 * is reduced
	 */

	final int eliminateRow(int row, CandidateSet candidates) {
		boolean insideOnly = true, outsideOnly = false, insideEmpty = true, outsideEmpty = true;
		int outsideTotal = 0, insideTotal = 0;

		if (count <= 0) return 0;

		for (int i = 0; i < count; i++) {
			if (rows[i] != row) {
				insideOnly = false;
				if (weights[rows[i]][cols[i]] == 0) outsideEmpty = false;
				outsideTotal += weights[rows[i]][cols[i]];
			} else {
				outsideOnly = true;
				if (weights[rows[i]][cols[i]] == 0) insideEmpty = false;
				insideTotal += weights[rows[i]][cols[i]];
			}
		}

		// If there are no placements inside the given row, nothing to do

		if (!outsideOnly) return 0;

		// If both sides hold zero-weight placements, nothing to do

		if (!insideOnly && !insideEmpty && !outsideEmpty) return 0;

		// "Nudge" out of every cell in the row

		for (int i = 0; i < count; i++)
			if (rows[i] == row) candidates.addCell(rows[i], cols[i]);

		if (insideOnly) return total; // all placements are inside

		if (insideEmpty) return insideTotal; // no zero-weight placements inside

		if (outsideEmpty) return total - outsideTotal; // no zero-weight placements outside

		return 0; // must be a mix
	}

	/**
	 * eliminate the digit in the given column and return the value by which the known placement value in the
	 * column is reduced
	 */

	final int eliminateColumn(int col, CandidateSet candidates) {
		boolean insideOnly = true, outsideOnly = false, insideEmpty = true, outsideEmpty = true;
		int outsideTotal = 0, insideTotal = 0;

		if (count <= 0) return 0;

		for (int i = 0; i < count; i++) {
			if (cols[i] != col) {
				insideOnly = false;
				if (weights[rows[i]][cols[i]] == 0) outsideEmpty = false;
				outsideTotal += weights[rows[i]][cols[i]];
			} else {
				outsideOnly = true;
				if (weights[rows[i]][cols[i]] == 0) insideEmpty = false;
				insideTotal += weights[rows[i]][cols[i]];
			}
		}

		// If there are no placements inside the given column, nothing to do

		if (!outsideOnly) return 0;

		// If both sides hold zero-weight placements, nothing to do

		if (!insideOnly && !insideEmpty && !outsideEmpty) return 0;

		// "Nudge" out of every cell in the col

		for (int i = 0; i < count; i++)
			if (cols[i] == col) candidates.addCell(rows[i], cols[i]);

		if (insideOnly) return total; // all placements are inside

		if (insideEmpty) return insideTotal; // no zero-weight placements inside

		if (outsideEmpty) return total - outsideTotal; // no zero-weight placements outside

		return 0; // must be a mix
	}

	/**
	 * eliminate the digit in the given row range and return the value by which the known placement value in
	 * the range is reduced
	 */

	final int eliminateRowRange(int r, int r2, short[] candidateRows, CandidateSet candidates) {
		boolean insideOnly = true, outsideOnly = false, insideEmpty = true, outsideEmpty = true;
		int outsideTotal = 0, insideTotal = 0;

		if (count <= 0) return 0;

		for (int i = 0; i < count; i++) {
			// The range spans rows r to r+r2-1, so r2 is a count of rows; r=3, r2=3 covers rows
			// 3..5.
			if (rows[i] < r || rows[i] > r + r2 - 1) {
				insideOnly = false;
				if (weights[rows[i]][cols[i]] == 0) outsideEmpty = false;
				outsideTotal += weights[rows[i]][cols[i]];
			} else {
				outsideOnly = true;
				if (weights[rows[i]][cols[i]] == 0) insideEmpty = false;
				insideTotal += weights[rows[i]][cols[i]];
			}
		}

		// If there are no placements inside the given range, nothing to do

		if (!outsideOnly) return 0;

		// If both sides hold zero-weight placements, nothing to do

		if (!insideOnly && !insideEmpty && !outsideEmpty) return 0;

		// "Nudge" out of the placed cells, and mark their columns in the row's mask

		for (int i = 0; i < count; i++)
			if (rows[i] >= r && rows[i] <= r + r2 - 1) {
				candidates.addCell(rows[i], cols[i]);
				candidateRows[rows[i] - r] |= CandidateGrid.bitMasks[cols[i] + 1];
			}

		if (insideOnly) return total; // all placements are inside

		if (insideEmpty) return insideTotal; // no zero-weight placements inside

		if (outsideEmpty) return total - outsideTotal; // no zero-weight placements outside

		return 0; // must be a mix
	}

	/**
	 * eliminate the digit in the given column range and return the value by which the known placement value in
	 * the range is reduced
	 */

	final int eliminateColumnRange(int c, int c2, short[] candidateCols, CandidateSet candidates) {
		boolean insideOnly = true, outsideOnly = false, insideEmpty = true, outsideEmpty = true;
		int outsideTotal = 0, insideTotal = 0;

		if (count <= 0) return 0;

		for (int i = 0; i < count; i++) {
			if (cols[i] < c || cols[i] > c + c2 - 1) {
				insideOnly = false;
				if (weights[rows[i]][cols[i]] == 0) outsideEmpty = false;
				outsideTotal += weights[rows[i]][cols[i]];
			} else {
				outsideOnly = true;
				if (weights[rows[i]][cols[i]] == 0) insideEmpty = false;
				insideTotal += weights[rows[i]][cols[i]];
			}
		}

		// If there are no placements inside the given range, nothing to do

		if (!outsideOnly) return 0;

		// If both sides hold zero-weight placements, nothing to do

		if (!insideOnly && !insideEmpty && !outsideEmpty) return 0;

		// "Nudge" out of the placed cells, and mark their rows in the column's mask

		for (int i = 0; i < count; i++)
			if (cols[i] >= c && cols[i] <= c + c2 - 1) {
				candidates.addCell(rows[i], cols[i]);
				candidateCols[cols[i] - c] |= CandidateGrid.bitMasks[rows[i] + 1];
			}

		if (insideOnly) return total; // all placements are inside

		if (insideEmpty) return insideTotal; // no zero-weight placements inside

		if (outsideEmpty) return total - outsideTotal; // no zero-weight placements outside

		return 0; // must be a mix
	}

	final short eliminateBoxOthers(int qb, CandidateSet candidates) {
		// This local shadows the field partial, so the walk state is left untouched.
		short partial = 0;
		boolean inside = false;

		if (count <= 0) return 0;

		for (int i = 0; i < count; i++)
			if (SudokuSolver.columnMajorBox(rows[i], cols[i]) == qb) inside = true;

		if (!inside) return 0;

		for (int i = 0; i < count; i++)
			if (SudokuSolver.columnMajorBox(rows[i], cols[i]) != qb) {
				// Zero-weight placements outside the box become candidates, using the same
				// row*9+col+1 encoding as addCell().
				if (weights[rows[i]][cols[i]] == 0) candidates.add(rows[i] * 9 + cols[i] + 1);
				else
					partial += weights[rows[i]][cols[i]];
			}

		// Returns the weight inside the box. It is 0 both when nothing is inside and when the
		// inside weight is 0.
		return (short) (total - partial);
	}

	final short eliminateBoxes(int[] qb, CandidateSet candidates) {
		short partial = 0;
		boolean inside = false;

		if (count <= 0) return 0;

		for (int i = 0; i < count; i++)
			for (int j = 0; j < qb.length; ++j) {
				if (SudokuSolver.columnMajorBox(rows[i], cols[i]) == qb[j]) inside = true;
			}

		if (!inside) return 0;

		for (int i = 0; i < count; i++) {
			boolean outside = true;
			for (int j = 0; j < qb.length; ++j) {
				if (SudokuSolver.columnMajorBox(rows[i], cols[i]) == qb[j]) outside = false;
			}
			if (outside) {
				if (weights[rows[i]][cols[i]] == 0) candidates.add(rows[i] * 9 + cols[i] + 1);
				else
					partial += weights[rows[i]][cols[i]];
			}
		}
		return (short) (total - partial);
	}

	final short eliminateRowOthers(int r, CandidateSet candidates) {
		short partial = 0;
		boolean inside = false;

		if (count <= 0) return 0;

		for (int i = 0; i < count; i++)
			if (rows[i] == r) inside = true;

		if (!inside) return 0;

		for (int i = 0; i < count; i++)
			if (rows[i] != r) {
				if (weights[rows[i]][cols[i]] == 0) candidates.add(rows[i] * 9 + cols[i] + 1);
				else
					partial += weights[rows[i]][cols[i]];
			}

		return (short) (total - partial);
	}

	final short eliminateRowRangeOthers(int r, int r2, CandidateSet candidates) {
		short partial = 0;
		boolean inside = false;

		if (count <= 0) return 0;

		for (int i = 0; i < count; i++)
			if (rows[i] >= r && rows[i] <= r + r2 - 1) inside = true;

		if (!inside) return 0;

		for (int i = 0; i < count; i++)
			if (rows[i] < r || rows[i] > r + r2 - 1) {
				if (weights[rows[i]][cols[i]] == 0) candidates.add(rows[i] * 9 + cols[i] + 1);
				else
					partial += weights[rows[i]][cols[i]];
			}

		return (short) (total - partial);
	}

	final short eliminateColumnRangeOthers(int c, int c2, CandidateSet candidates) {
		short partial = 0;
		boolean inside = false;

		if (count <= 0) return 0;

		for (int i = 0; i < count; i++)
			if (cols[i] >= c && cols[i] <= c + c2 - 1) inside = true;

		if (!inside) return 0;

		for (int i = 0; i < count; i++)
			if (cols[i] < c || cols[i] > c + c2 - 1) {
				if (weights[rows[i]][cols[i]] == 0) candidates.add(rows[i] * 9 + cols[i] + 1);
				else
					partial += weights[rows[i]][cols[i]];
			}

		return (short) (total - partial);
	}

	final short eliminateColumnOthers(int c, CandidateSet candidates) {
		short partial = 0;
		boolean inside = false;

		if (count <= 0) return 0;

		for (int i = 0; i < count; i++)
			if (cols[i] == c) inside = true;

		if (!inside) return 0;

		for (int i = 0; i < count; i++)
			if (cols[i] != c) {
				if (weights[rows[i]][cols[i]] == 0) candidates.add(rows[i] * 9 + cols[i] + 1);
				else
					partial += weights[rows[i]][cols[i]];
			}

		return (short) (total - partial);
	}

	/**
	 * Shares weights and grid with src and copies only the first count indices. rowCounts,
	 * colCounts and boxCounts keep this instance's values, and the walk restarts.
	 */
	final void copyFrom(Placement src) {
		weights = src.weights;
		grid = src.grid;
		digit = src.digit;
		count = src.count;
		total = src.total;

		for (int i = 0; i < count; ++i) {
			rows[i] = src.rows[i];
			cols[i] = src.cols[i];
		}

		partial = 0;
		depth = 0;
	}

}
