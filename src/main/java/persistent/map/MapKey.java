package persistent.map;

/**
 * The key of an entry.
 */
public interface MapKey {
}
