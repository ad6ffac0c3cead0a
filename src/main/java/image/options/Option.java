package image.options;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

/**
 * An immutable option, identified by its string key.
 *
 * @param <T> The type of the option's value.
 */
public final class Option<T> {
    private final T value;
    private final String key;
    private final Option.KeyUpdater<T> updater;
    /**
     * Encoded on first use. It is volatile so other threads see the written array. Two threads may
     * both encode it, but they produce equal bytes.
     */
    private volatile byte[] keyBytes;

    private Option(String key, T value, Option.KeyUpdater<T> updater) {
        this.key = com.bumptech.glide.util.Preconditions.checkNotEmpty(key);
        this.value = value;
        this.updater = com.bumptech.glide.util.Preconditions.checkNotNull(updater);
    }

    public static <T> Option<T> of(String key, T defaultValue, Option.KeyUpdater<T> updater) {
        return new Option<>(key, defaultValue, updater);
    }

    private static <T> Option.KeyUpdater<T> emptyUpdater() {
        // This unchecked cast is harmless because the shared no-op updater never reads its value.
        return (Option.KeyUpdater<T>) Option.EMPTY_UPDATER;
    }

    private byte[] getKeyBytes() {
        if (keyBytes == null) {
            keyBytes = key.getBytes(Key.CHARSET);
        }

        return keyBytes;
    }

    /**
     * Creates an {@link Option} with the given key, no default value and an updater that does nothing.
     */
    public static <T> Option<T> keyOnly(String key) {
        return new Option<>(key, null, emptyUpdater());
    }

    /**
     * Returns an {@link Option} with the given key and the given value as default.
     */
    public static <T> Option<T> withDefault(String key, T defaultValue) {
        return new Option<>(key, defaultValue, Option.<T>emptyUpdater());
    }

    public T getDefaultValue() {
        return value;
    }

    /**
     * Only the key is compared. Two options with the same key but different defaults or updaters
     * are equal, and hashCode matches this.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Option) {
            Option<?> other = (Option<?>) o;
            return key.equals(other.key);
        }
        return false;
    }

    /**
     * Passes the given value to the updater, not the default. With the empty updater the digest is
     * left unchanged.
     */
    public void update(T value, MessageDigest messageDigest) {
        updater.update(getKeyBytes(), value, messageDigest);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "Option{"
                + "key='"
                + key
                + '\''
                + '}';
    }

    /**
     * Feeds the key bytes and a value of the option into a message digest.
     */
    public interface KeyUpdater<T> {
        void update(byte[] keyBytes, T value, MessageDigest messageDigest);
    }

    private static final Option.KeyUpdater<Object> EMPTY_UPDATER =
            new Option.KeyUpdater<Object>() {
                @Override
                public void update(
                        byte[] keyBytes,
                        Object value,
                        MessageDigest messageDigest) {
                    // Do nothing.
                }
            };
}
