/*
 * Gives get and remove for an entry acting as a one-entry map, matching keys null-safely through
 * equals.
 */
package collections;

import checks.Checks;

import persistent.map.EmptyMap;
import persistent.map.MapEntry;
import persistent.map.MapKey;
import persistent.map.PersistentMap;

/**
 * An entry seen as a one-entry map.
 */
public final class EntryDefaults {
    private EntryDefaults() {
    }

    public static MapEntry get(MapEntry entry, MapKey key) {
        return Checks.areEqual(entry.getKey(), key) ? entry : null;
    }

    public static PersistentMap remove(MapEntry entry, MapKey key) {
        // A matching key returns the shared empty map, and any other key returns the same entry
        // object.
        return Checks.areEqual(entry.getKey(), key) ? EmptyMap.INSTANCE : entry;
    }
}
