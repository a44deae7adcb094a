/*
 * getKey supplies the key that lookups compare, null-safely through equals in EntryDefaults.
 */
package persistent.map;

/**
 * An entry, which is also the one-entry map that holds it.
 */
public interface MapEntry extends PersistentMap {
    MapKey getKey();
}
