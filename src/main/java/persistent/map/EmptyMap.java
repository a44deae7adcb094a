/*
 * Empty PersistentMap whose operations never call anything; their results are initial, null,
 * itself or the given map.
 */
package persistent.map;

import functions.FoldFunction;

/**
 * The map without entries.
 */
public final class EmptyMap implements PersistentMap {
    public static final EmptyMap INSTANCE = new EmptyMap();

    /**
     * Private, so INSTANCE is unique and emptiness can be tested with ==, as IndexedFold does.
     */
    private EmptyMap() {
    }

    @Override
    public final Object fold(Object initial, FoldFunction operation) {
        return initial;
    }

    @Override
    public final MapEntry get(MapKey key) {
        return null;
    }

    @Override
    public final PersistentMap plus(PersistentMap map) {
        return map;
    }

    @Override
    public final PersistentMap remove(MapKey key) {
        return this;
    }
}
