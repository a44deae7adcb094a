/*
 * One fold step: combines the accumulator and an element into the next accumulator.
 */
package functions;

public interface FoldFunction {
    Object invoke(Object accumulator, Object element);
}
