/*
 * Base for persistent map nodes that are themselves one-entry maps holding a single key. fold
 * applies the operation once, to this node. get and remove are delegated to EntryDefaults. plus
 * folds the other map into this one, starting from this node.
 */
package persistent.map;

import collections.EntryDefaults;

import folds.IndexedFold;

import functions.FoldFunction;

public abstract class AbstractMapNode implements MapEntry {
    public final MapKey key;

    public AbstractMapNode(MapKey mapKey) {
        this.key = mapKey;
    }

    @Override // persistent.map.PersistentMap
    public final Object fold(Object initial, FoldFunction operation) {
        return operation.invoke(initial, this);
    }

    @Override // persistent.map.PersistentMap
    public MapEntry get(MapKey mapKey) {
        return EntryDefaults.get(this, mapKey);
    }

    @Override // persistent.map.MapEntry
    public final MapKey getKey() {
        return this.key;
    }

    @Override // persistent.map.PersistentMap
    public final PersistentMap plus(PersistentMap map) {
        // Adding the empty map returns this node itself, without folding.
        if (map == EmptyMap.INSTANCE) {
            return this;
        }
        return (PersistentMap) map.fold(this, new IndexedFold(8));
    }

    @Override // persistent.map.PersistentMap
    public PersistentMap remove(MapKey mapKey) {
        return EntryDefaults.remove(this, mapKey);
    }
}
