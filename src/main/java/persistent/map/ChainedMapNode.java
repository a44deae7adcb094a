/*
 * A persistent map built as a chain of nodes, each adding one entry over a parent map; equals
 * expects the innermost parent to be an entry. Lookups walk from the newest entry inward, so a
 * newer entry for a key answers before older ones, while fold visits entries oldest first. remove
 * rebuilds only the nodes in front of the removed entry and reuses unchanged nodes where the key
 * was absent.
 */
package persistent.map;

import checks.Checks;

import folds.IndexedFold;

import functions.FoldFunction;

import java.io.Serializable;

public final class ChainedMapNode implements PersistentMap, Serializable {
    public final MapEntry entry;
    public final PersistentMap parent;

    public ChainedMapNode(PersistentMap parent, MapEntry entry) {
        this.parent = parent;
        this.entry = entry;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean equal;
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ChainedMapNode)) {
            return false;
        }
        ChainedMapNode other = (ChainedMapNode) obj;
        // sizes start at 2: the innermost parent plus the outermost entry
        int thisSize = 2;
        ChainedMapNode otherCursor = other;
        int otherSize = 2;
        // Both chains are counted first, so maps of different lengths fail without any lookups.
        // For example, two chained nodes over an entry give size 3.
        while (true) {
            PersistentMap next = otherCursor.parent;
            otherCursor = next instanceof ChainedMapNode ? (ChainedMapNode) next : null;
            if (otherCursor == null) {
                break;
            }
            otherSize++;
        }
        ChainedMapNode thisCursor = this;
        while (true) {
            PersistentMap next = thisCursor.parent;
            thisCursor = next instanceof ChainedMapNode ? (ChainedMapNode) next : null;
            if (thisCursor == null) {
                break;
            }
            thisSize++;
        }
        if (otherSize != thisSize) {
            return false;
        }
        ChainedMapNode cursor = this;
        while (true) {
            MapEntry mapEntry = cursor.entry;
            // Every entry of this chain, newest first, must be what other.get returns for its key.
            // The first mismatch ends the walk with false.
            if (!Checks.areEqual(other.get(mapEntry.getKey()), mapEntry)) {
                equal = false;
                break;
            }
            PersistentMap next = cursor.parent;
            if (next instanceof ChainedMapNode) {
                cursor = (ChainedMapNode) next;
            } else {
                // The non-chained tail is cast to MapEntry and checked like the other entries. It
                // is the last key compared.
                MapEntry lastEntry = (MapEntry) next;
                equal = Checks.areEqual(other.get(lastEntry.getKey()), lastEntry);
                break;
            }
        }
        return equal;
    }

    @Override // persistent.map.PersistentMap
    public final Object fold(Object initial, FoldFunction operation) {
        // The parent is folded first, so entries are visited from the innermost parent out to this
        // node's entry.
        return operation.invoke(this.parent.fold(initial, operation), this.entry);
    }

    @Override
    public final int hashCode() {
        // A sum of entry and parent hashes, recursing down the chain. Addition makes the result
        // independent of entry order.
        return this.entry.hashCode() + parent.hashCode();
    }

    @Override // persistent.map.PersistentMap
    public final MapEntry get(MapKey mapKey) {
        ChainedMapNode chainedMapNode = this;
        while (true) {
            // The first non-null answer, checked from this node's entry inward, is returned, so
            // newer entries are found before older ones.
            MapEntry mapEntry = chainedMapNode.entry.get(mapKey);
            if (mapEntry != null) {
                return mapEntry;
            }
            PersistentMap persistentMap = chainedMapNode.parent;
            if (!(persistentMap instanceof ChainedMapNode)) {
                // The walk ends at the non-chained parent, which answers the lookup itself.
                return persistentMap.get(mapKey);
            }
            chainedMapNode = (ChainedMapNode) persistentMap;
        }
    }

    @Override // persistent.map.PersistentMap
    public final PersistentMap plus(PersistentMap map) {
        if (map == EmptyMap.INSTANCE) {
            return this;
        }
        // Adding the empty map returns this chain unchanged. Otherwise the other map is folded in,
        // starting from this node.
        return (PersistentMap) map.fold(this, new IndexedFold(8));
    }

    @Override // persistent.map.PersistentMap
    public final PersistentMap remove(MapKey mapKey) {
        MapEntry mapEntry = this.entry;
        if (mapEntry.get(mapKey) != null) {
            // When this node's entry holds the key, the parent is returned directly, with no new
            // node built.
            return parent;
        }
        PersistentMap remaining = parent.remove(mapKey);
        // Identity comparison: a parent returned unchanged means the key was not found there, so
        // this node is reused as is.
        if (remaining == parent) {
            return this;
        }
        // If the parent's removal yields EmptyMap.INSTANCE, this node's entry alone becomes the
        // whole map.
        if (remaining == EmptyMap.INSTANCE) {
            return mapEntry;
        }
        return new ChainedMapNode(remaining, mapEntry);
    }

    @Override
    public final String toString() {
        return "[" + fold("", new IndexedFold(7)) + "]";
    }
}
