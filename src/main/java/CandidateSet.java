/**
 * Holds a set of elements 1..size as flags indexed element-1, with count kept in step by add and
 * remove so getCount and isEmpty need no scan. The cell methods map row and col to element
 * row*9+col+1, so cell (0,0) is element 1.
 */
public final class CandidateSet {
	private boolean[] flags;
	private byte size;
	private byte count;

	CandidateSet(int n) {
		size = (byte) n;
		flags = new boolean[n];
	}

	CandidateSet(CandidateSet source) {
		size = source.size;
		flags = new boolean[size];
		count = source.count;

		for (byte n = 0; n < size; ++n) flags[n] = source.flags[n];
	}

	/**
	 * Copies only this set's own size flags, so the source needs at least that many.
	 */
	public final void copyFrom(CandidateSet source) {
		count = source.count;
		for (byte i = 0; i < size; i++)
			flags[i] = source.flags[i];
	}

	final void fill(boolean value) {
		for (byte i = 0; i < size; i++)
			flags[i] = value;
		if (value) {
			count = size;
		} else {
			count = 0;
		}
	}

	final byte getCount() {
		return count;
	}

	final boolean isEmpty() {
		if (count == 0) return true;
		return false;
	}

	// returns a set element, scanning from a random start position
	final byte randomElement() {
		int n;
		if (count == 0) return -1;
		n = SudokuSolver.randomBelow(size);
		// Scans from the random start to the end, then wraps from 0; with size 9, start 4 and only
		// flag 1 set, the second loop returns 2.
		for (byte i = (byte) n; i < size; i++)
			if (flags[i]) {
				return (byte) (i + 1);
			}
		for (byte i = 0; i < n; i++)
			if (flags[i]) {
				return (byte) (i + 1);
			}
		return -1;
	}

	final boolean has(int element) {
		if (element - 1 < 0 || element - 1 >= size) return false;

		return flags[element - 1];
	}

	final boolean hasCell(int row, int col) {
		return has((row * 9) + col + 1);
	}

	final boolean remove(int element) {
		if (element <= 0 || element > size) return false;

		// Count changes only when the flag actually flips, so removing an absent element leaves
		// count unchanged.
		if (flags[element - 1]) {
			count--;
			flags[element - 1] = false;
			return true;
		} else {
			return false;
		}
	}

	final boolean removeCell(int row, int col) {
		return remove((row * 9) + col + 1);
	}

	final void addCell(int row, int col) {
		add((row * 9) + col + 1);
	}

	final void add(int element) {
		if (element <= 0 || element > size) return;

		if (!flags[element - 1]) {
			count++;
			flags[element - 1] = true;
		}
	}

}
