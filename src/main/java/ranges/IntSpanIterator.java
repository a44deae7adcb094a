/*
 * Counts from first to last inclusive; next and hasNext are the only state that changes.
 */
package ranges;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntSpanIterator implements Iterator<Integer> {
    public final int last;
    public boolean hasNext;
    public int next;

    public IntSpanIterator(int first, int last) {
        this.last = last;
        // (5, 4) starts with hasNext false, while (3, 5) gives 3, 4 and 5.
        this.hasNext = first <= last;
        this.next = first;
    }

    @Override
    public final boolean hasNext() {
        return hasNext;
    }

    @Override
    public final Integer next() {
        return nextInt();
    }

    public final int nextInt() {
        if (!hasNext) {
            throw new NoSuchElementException();
        }
        int value = next;
        // Stopping on equality rather than stepping past last keeps last = Integer.MAX_VALUE from
        // overflowing.
        if (value == last) {
            hasNext = false;
        } else {
            next = value + 1;
        }
        return value;
    }
}
