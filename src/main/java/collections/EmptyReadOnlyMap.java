/*
 * Holds one shared empty Map; any attempt to modify it throws.
 */
package collections;

import java.util.Collections;
import java.util.Map;

public final class EmptyReadOnlyMap {
    public static final Map INSTANCE = Collections.emptyMap();

    private EmptyReadOnlyMap() {
    }
}
