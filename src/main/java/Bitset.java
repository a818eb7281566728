/**
 * Tracks which slots of a fixed-size list are taken (bits 1) or free (bits 0) and moves a
 * selection index and a scrolling cursor over the free slots. setBit takes ids offset by base,
 * while bits, cursor and index are zero-based positions; values holds each slot's id when built
 * with a base. cycle steps index to the next free slot with wraparound and, when fewer slots are
 * visible than exist, moves cursor so the selection stays in the visible window.
 */
public final class Bitset {

    public int size;

    public int base;
    public byte[] bits;
    public short[] values;
    public int freeCount;
    public int visibleCount; // for rendering

    public int cursor; // first visible position
    public int width;
    public int scrollTop;

    public int index; // current position in bitset

    public Bitset(int size) {
        base = 0;
        init(size);
    }

    private void init(int size) {
        this.size = size;
        visibleCount = this.size;
        freeCount = this.size;
        bits = new byte[this.size];
        values = new short[this.size];
    }

    public Bitset(int list_size, int id_base) {
        base = id_base;
        init(list_size);
        for (int slot = 0; slot < this.size; slot++) {
            values[slot] = (short) (base + slot);
        }
    }

    /**
     * cellNum is an id, so base is subtracted to get the array position.
     */
    public final void setBit(int cellNum, boolean set) {
        // counts free slots
        bits[cellNum - base] = (byte) (set ? 1 : 0);
        freeCount = set ? freeCount - 1 : freeCount + 1;
    }

    // fill: set all to free or full
    public final void fill(boolean empty) {
        for (int i = values.length - 1; i >= 0; i--) {
            setBit(base + i, empty);
        }
    }

    /**
     * Counts free slots in positions 0 to limit - 1; limit 0 gives 0.
     */
    private int countZeros(int limit) {
        int count = 0;
        int i = 0;
        while (i != limit) {
            if (bits[i++] == 0) {
                count++;
            }
        }
        return count;
    }

    // returns the array position, given only a number of 0s to count from the beginning
    private int indexOfNth(int nthZero) {
        // Example: bits 1,0,1,0 and nthZero 2 stop at i = 4, one past the second free slot;
        // nthZero 0 returns 0.
        int nthZerosSoFar = 0;
        int i = 0;
        while (nthZerosSoFar != nthZero) {
            if (bits[i++] == 0) {
                nthZerosSoFar++;
            }
        }
        return i;
    }

    /**
     * Both min and max are inclusive positions.
     */
    public final int countZerosIn(int min, int max) {
        int emptyCount = 0;
        for (int i = min; i < max + 1; i++) {
            if (bits[i] == 0) {
                emptyCount++;
            }
        }
        return emptyCount;
    }

    private int countOnes() {
        // counts number of nonzero entries
        return size - countZerosIn(0, size - 1);
    }

    public final void seekFirstFree(boolean syncIndex) {
        cursor = 0;
        // When no slot is free, cursor stays 0; the check keeps the scan below from running past
        // the end.
        if (countOnes() != size) {
            while (bits[cursor] != 0) {
                cursor++;
            }
        }
        // set selected index to cursor
        if (syncIndex) {
            index = cursor;
        }
    }

    public final void cycle(boolean reverse) {
        if (countOnes() == size) {
            return; // no free items to select
        }
        int direction = 1;
        if (reverse) {
            direction = -1;
        }
        do {
            index += direction;
            if (index >= size) {
                index = 0;
            }
            if (index < 0) {
                index = size - 1;
            }
        } while (bits[index] != 0);
        if (visibleCount != size) {
            // scroll so that the selected free slot stays within the visible window
            int queryCount = countZeros(index);
            int cursorCount = countZeros(cursor);
            int lowerBound = queryCount - 1;
            // Selection moved above the window: it restarts one free slot before the selection,
            // e.g. index 1 with cursor 3 (all free) gives cursorCount 0 and cursor 0.
            if (lowerBound < cursorCount) {
                lowerBound = 0;
                if (queryCount != 0) {
                    lowerBound = queryCount - 1;
                }
                cursorCount = lowerBound;
            }
            // Example with 10 free slots, visibleCount 4, cursor 0 and index moved to 5:
            // queryCount 5 and 0 + 4 < 7, so cursorCount becomes 3 and cursor = indexOfNth(3) = 3,
            // showing positions 3 to 6.
            if (cursorCount + visibleCount < queryCount + 2) {
                cursorCount = queryCount - visibleCount + 2;
                int lastFreeIndex = countZerosIn(0, size - 1); // number of free slots

                // Keeps the window from running past the last free slot.
                if (cursorCount + visibleCount > lastFreeIndex) {
                    cursorCount = lastFreeIndex - visibleCount;
                }
            }
            cursor = indexOfNth(cursorCount);
        }

    }

}
