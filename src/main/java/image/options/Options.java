package image.options;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

/**
 * A collection of option values, keyed by {@link Option}.
 */
public final class Options implements Key {
    private final androidx.collection.ArrayMap<Option<?>, Object> values = new com.bumptech.glide.util.CachedHashCodeArrayMap<>();

    @SuppressWarnings("unchecked")
    private static <T> void updateOne(Option<T> option, Object value, MessageDigest messageDigest) {
        // This unchecked cast relies on set() only storing values whose type matches their option.
        option.update((T) value, messageDigest);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Feeds each explicitly set option and its value into the digest in storage order.
        // Defaults that were never set add nothing.
        for (int i = 0, size = values.size(); i < size; i++) {
            Option<?> option = values.keyAt(i);
            Object value = values.valueAt(i);
            updateOne(option, value, messageDigest);
        }
    }

    /**
     * Returns the value set for the given {@code option} if it exists, or its default value otherwise.
     */
    public <T> T get(Option<T> option) {
        // containsKey is checked first so that an option explicitly set to null returns null, not
        // its default.
        return values.containsKey(option) ? (T) values.get(option) : option.getDefaultValue();
    }

    /**
     * Copies all values of the given {@code options} into this one.
     */
    public void putAll(Options options) {
        values.putAll((androidx.collection.SimpleArrayMap<Option<?>, Object>) options.values);
    }

    /**
     * Associates the given {@code value} with the given {@code option}, replacing any existing value.
     */
    public <T> Options set(Option<T> option, T value) {
        // A later set with an equal key replaces the earlier value. Returns this so calls can be
        // chained.
        values.put(option, value);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Options) {
            Options other = (Options) o;
            // Only explicitly set values are compared, so an unset option and one set to its
            // default make the objects unequal.
            return values.equals(other.values);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return "Options{" + "values=" + values + '}';
    }
}
