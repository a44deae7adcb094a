/*
 * Half-open ranges: until(2, 5) spans 2, 3 and 4, and until(2, 2) is empty.
 */
package rangeutil;

import ranges.IntSpan;

public final class Ranges {
    private Ranges() {
    }

    // start..end-1, empty when end <= start
    public static IntSpan until(int start, int end) {
        return new IntSpan(start, end - 1);
    }
}
