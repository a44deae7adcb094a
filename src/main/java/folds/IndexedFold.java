/*
 * Folds one element into an accumulator; every kind except 7 takes the map step, and arguments of
 * the wrong type throw ClassCastException.
 */
package folds;

import functions.FoldFunction;

import persistent.map.ChainedMapNode;
import persistent.map.EmptyMap;
import persistent.map.MapEntry;
import persistent.map.PersistentMap;

// kind 7 joins the entries' own text with ", "; kind 8 adds an entry to a map, replacing its key
public final class IndexedFold implements FoldFunction {
    public final int kind;

    public IndexedFold(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object accumulator, Object element) {
        if (this.kind == 7) {
            String joined = (String) accumulator;
            // An empty accumulator avoids a leading comma: "" then A=1 gives "A=1", then B=2 gives
            // "A=1, B=2".
            return joined.isEmpty() ? element.toString() : joined + ", " + element;
        }
        MapEntry entry = (MapEntry) element;
        PersistentMap rest = ((PersistentMap) accumulator).remove(entry.getKey());
        // An empty rest means the entry is itself the whole map, e.g. folding A=1 into EmptyMap
        // returns A=1 itself.
        return rest == EmptyMap.INSTANCE ? entry : new ChainedMapNode(rest, entry);
    }
}
