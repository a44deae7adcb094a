/*
 * A no-argument computation that returns one untyped result.
 */
package functions;

// Declares no checked exception.
public interface Task {
    Object call();
}
