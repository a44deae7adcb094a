/*
 * Immutable keyed map in which every change returns a map, built up from EmptyMap and single
 * entries.
 */
package persistent.map;

import functions.FoldFunction;

/**
 * An immutable map of entries keyed by their MapKey.
 */
public interface PersistentMap {
    // Visits the entries from the innermost to the outermost, starting from initial.
    Object fold(Object initial, FoldFunction operation);

    /**
     * Gives null when key is absent; EmptyMap always answers null.
     */
    MapEntry get(MapKey key);

    // This map with every entry of map added, each replacing an entry of the same key.
    PersistentMap plus(PersistentMap map);

    // This map without the entry of key; the same map when key is absent.
    PersistentMap remove(MapKey key);
}
