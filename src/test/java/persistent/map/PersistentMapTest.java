/*
 * Checks PersistentMap through one Entry type keyed by an enum, with abc holding A=1, B=2 and C=3
 * added in that order.
 */
package persistent.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PersistentMapTest {
    /**
     * Enum constants are singletons, so keys match by identity.
     */
    enum Keys implements MapKey { A, B, C, D }

    static final class Entry extends AbstractMapNode {
        final int value;

        Entry(Keys key, int value) {
            super(key);
            this.value = value;
        }

        @Override
        public String toString() {
            // Prints e.g. A=1, using the key kept by AbstractMapNode.
            return key + "=" + value;
        }
    }

    private final Entry a = new Entry(Keys.A, 1);
    private final Entry b = new Entry(Keys.B, 2);
    private final Entry c = new Entry(Keys.C, 3);
    private final PersistentMap abc = a.plus(b).plus(c);

    @Test
    public void getFindsTheEntryOfAKeyOrNull() {
        assertSame(a, abc.get(Keys.A));
        assertSame(c, abc.get(Keys.C));
        assertNull(abc.get(Keys.D));
        // A lone entry knows only its own key.
        assertNull(a.get(Keys.B));
    }

    @Test
    public void plusReplacesTheSameKeyAndKeepsTheMapForEmptyMap() {
        Entry newB = new Entry(Keys.B, 20);
        PersistentMap replaced = abc.plus(newB);
        assertSame(newB, replaced.get(Keys.B));
        // The replacing entry moves to the end, after A and C.
        assertEquals("[A=1, C=3, B=20]", replaced.toString());
        // Adding EmptyMap on either side returns the other map itself, not a copy.
        assertSame(abc, abc.plus(EmptyMap.INSTANCE));
        assertSame(a, a.plus(EmptyMap.INSTANCE));
        assertSame(abc, EmptyMap.INSTANCE.plus(abc));
        // With the same key, the new entry alone replaces the old one.
        assertSame(newB, b.plus(newB));
    }

    @Test
    public void removeShrinksToASingleEntryThenEmptyMapAndKeepsTheMapForAnAbsentKey() {
        assertEquals("[A=1, C=3]", abc.remove(Keys.B).toString());
        // Removing from two entries leaves the other entry itself, not a wrapper around it.
        assertSame(b, a.plus(b).remove(Keys.A));
        assertSame(a, a.plus(b).remove(Keys.B));
        // Removing the last entry gives the shared EmptyMap.
        assertSame(EmptyMap.INSTANCE, a.remove(Keys.A));
        assertSame(abc, abc.remove(Keys.D));
        assertSame(a, a.remove(Keys.D));
    }

    @Test
    public void foldVisitsInnerEntriesFirst() {
        List<Object> visited = new ArrayList<>();
        Object result = abc.fold("start", (accumulator, element) -> {
            visited.add(element);
            return accumulator + "+" + ((Entry) element).value;
        });
        // Inner first means insertion order: a, then b, then c.
        assertEquals(List.of(a, b, c), visited);
        assertEquals("start+1+2+3", result);
        // An empty map never calls the function.
        assertEquals("start", EmptyMap.INSTANCE.fold("start", (accumulator, element) -> "visited"));
    }

    @Test
    public void equalsAndHashCodeIgnoreOrderButNotSize() {
        PersistentMap cba = c.plus(b).plus(a);
        assertEquals(abc, cba);
        assertEquals(abc.hashCode(), cba.hashCode());
        assertNotEquals(abc, a.plus(b));
        // The same size and values, but with key D instead of C.
        assertNotEquals(abc, a.plus(b).plus(new Entry(Keys.D, 3)));
        // Even an equal-looking C=3 that is not the object c makes the maps unequal.
        assertNotEquals(abc, a.plus(b).plus(new Entry(Keys.C, 3)));
    }

    @Test
    public void toStringJoinsTheEntriesInnerFirst() {
        assertEquals("[A=1, B=2, C=3]", abc.toString());
    }
}
