/*
 * Holds one static equality check that tolerates null; the private constructor keeps the class
 * from being instantiated.
 */
package checks;

public final class Checks {
    private Checks() {
    }

    // Null-safe equals: two nulls are equal, a null and a non-null are not.
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
