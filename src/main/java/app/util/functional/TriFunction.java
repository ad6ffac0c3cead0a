/*
 * Declares a generic interface with three type parameters and no methods.
 */
package app.util.functional;

public interface TriFunction<P1, P2, R> {
}
