// Replacement for DBFlow 4's SparseArrayBasedCache (DBFlow is not served by any registry), for this build.
package cache;

/** The model cache an adapter may create; the app only names it. */
public class ArrayModelCache<T> extends ModelCache<T> {
}
