/**
 * Keeps a 9×9 grid of candidate sets, one short bitmask per cell, where bit value−1 stands for
 * digit value, so fullMask 511 covers digits 1 to 9. The static tables are shared by all grids:
 * bitMasks maps a digit to its bit, with digit 0 mapping to no bit. bitCounts, lowerMasks and
 * upperMasks are filled only by initTables, so init must run before they are read. Random picks
 * come from SudokuSolver.randomBelow.
 */
public final class CandidateGrid {

    static short fullMask = 511;
    static short[] bitMasks = {0, 1, 2, 4, 8, 16, 32, 64, 128, 256};
    static short[] bitCounts = new short[fullMask + 1];
    static short[] lowerMasks = new short[10];
    static short[] upperMasks = new short[10];
    short[][] candidates = new short[9][9];

    final void clearAll() {
        for (int row = 0; row < 9; ++row) {
            for (int col = 0; col < 9; ++col) {
                this.candidates[row][col] = 0;
            }
        }
    }

    // Builds a mask from the decimal digits of value.
    static final short maskOf(int value) {
        short mask = 0;
        // Each decimal digit sets its bit, and a digit 0 adds nothing; a value of 0 or below gives
        // 0. For 135, the digits 5, 3 and 1 give 16 | 4 | 1 = 21.
        for (int remaining = value; remaining > 0; remaining /= 10) {
            mask = (short) (mask | bitMasks[remaining % 10]);
        }
        return mask;
    }

    final int countCandidates(int row, int col) {
        // Reads the popcount table, so this returns 0 for every cell until initTables has run.
        return bitCounts[this.candidates[row][col]];
    }

    /**
     * n counts from zero over the cell's digits in ascending order. For digits {2, 5, 7} and n = 1
     * it returns 5; it returns -1 when the cell has n or fewer digits.
     */
    final int nthCandidate(int row, int col, int n) {
        int seen = 0;
        for (short value = 1; value <= 9; ++value) {
            if (hasCandidate(row, col, value)) {
                if (seen == n) {
                    return value;
                }
                ++seen;
            }
        }
        return -1;
    }

    static final void initTables() {
        int i;
        int value;
        for (i = 1; i <= fullMask; ++i) {
            bitCounts[i] = 0;
            for (value = i; value != 0; value >>= 1) {
                if ((value & 1) != 0) {
                    bitCounts[i] = (short) (bitCounts[i] + 1);
                }
            }
        }
        // lowerMasks[i] holds the digits below i (bits 0..i−2) and upperMasks[i] the digits above
        // i (bits i..8). For i = 4 these are 7 and 496; lowerMasks[0], lowerMasks[1] and
        // upperMasks[9] stay 0.
        for (i = 0; i <= 9; ++i) {
            lowerMasks[i] = 0;
            upperMasks[i] = 0;
            for (value = 0; value < i - 1; ++value) {
                lowerMasks[i] |= 1 << value;
            }
            for (value = i; value < 9; ++value) {
                upperMasks[i] |= 1 << value;
            }
        }
    }

    static final void init() {
        initTables();
    }

    final void addCandidate(int row, int col, int value) {
        this.candidates[row][col] = (short) (this.candidates[row][col] | bitMasks[value]);
    }

    final void toggleCandidate(int row, int col, int value) {
        if (hasCandidate(row, col, value)) {
            this.candidates[row][col] = (short) (this.candidates[row][col] & ~bitMasks[value]);
        } else {
            this.candidates[row][col] = (short) (this.candidates[row][col] | bitMasks[value]);
        }
    }

    final boolean hasCandidate(int row, int col, int value) {
        // Digit 0 maps to mask 0, so it always reports false; digits outside 0..9 throw
        // ArrayIndexOutOfBoundsException.
        if ((this.candidates[row][col] & bitMasks[value]) != 0) {
            return true;
        }
        return false;
    }

    static final boolean maskHas(short mask, int value) {
        if ((mask & bitMasks[value]) != 0) {
            return true;
        }
        return false;
    }

    // Scans from a random position, wrapping around, for the first set candidate.
    final int randomCandidateAt(int row, int col) {
        int random = SudokuSolver.randomBelow(9);
        // bitMasks[random + 1] is the bit for digit random+1, so random must be in 0..8. With
        // random 6 and only digit 3 set, digits 7, 8 and 9 fail, then 1, 2 and 3 are tried and 3
        // is returned; an empty cell gives -1.
        int idx = bitMasks[random + 1];
        for (int i = random; i < 9; ++i) {
            if ((this.candidates[row][col] & idx) != 0) {
                return i + 1;
            }
            idx <<= 1;
        }
        idx = 1;
        for (int i = 0; i < random; ++i) {
            if ((this.candidates[row][col] & idx) != 0) {
                return i + 1;
            }
            idx <<= 1;
        }
        return -1;
    }

    final int randomCandidateIn(short mask) {
        int random = SudokuSolver.randomBelow(9);
        // Uses the same scan as randomCandidateAt, but over a caller-supplied mask rather than a
        // grid cell.
        int idx = bitMasks[random + 1];
        for (int i = random; i < 9; ++i) {
            if ((mask & idx) != 0) {
                return i + 1;
            }
            idx <<= 1;
        }
        idx = 1;
        for (int i = 0; i < random; ++i) {
            if ((mask & idx) != 0) {
                return i + 1;
            }
            idx <<= 1;
        }
        return -1;
    }
}
