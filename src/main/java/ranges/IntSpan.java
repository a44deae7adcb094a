/*
 * Inclusive int range usable in for-each loops; each iterator() call starts a fresh
 * IntSpanIterator at first.
 */
package ranges;

// The ints first..last, empty when last < first.
public final class IntSpan implements Iterable<Integer> {
    public final int first;
    public final int last;

    public IntSpan(int first, int last) {
        this.first = first;
        this.last = last;
    }

    @Override
    public final IntSpanIterator iterator() {
        return new IntSpanIterator(first, last);
    }
}
