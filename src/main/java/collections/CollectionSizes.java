/*
 * Chooses a starting list capacity: a Collection's exact size, or 10 when an Iterable's length is
 * unknown.
 */
package collections;

import java.util.Collection;

public final class CollectionSizes {
    private CollectionSizes() {
    }

    // A Collection's size, else a small default capacity for a list that is about to be filled.
    public static int sizeOrDefault(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
