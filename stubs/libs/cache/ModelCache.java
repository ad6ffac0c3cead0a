// Replacement for DBFlow 4's ModelCache (DBFlow is not served by any registry), for this build.
package cache;

/** A cache of a table's models; the app only names it. */
public abstract class ModelCache<T> {
}
