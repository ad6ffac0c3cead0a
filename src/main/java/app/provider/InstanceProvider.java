/*
 * Wraps one non-null object as a Glide Resource that always returns that same instance, reports
 * its runtime class, counts as size one and does nothing when recycled.
 */
package app.provider;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.engine.Resource;

public class InstanceProvider<T> implements Resource<T> {
    protected final T value ;

    public InstanceProvider(T instance){
        value = Preconditions.checkNotNull(instance);
    }

    @Override
    public Class<T> getResourceClass() {
        return (Class<T>) value.getClass();
    }

    @Override
    public final T get() {
        return value;
    }

    @Override
    public void recycle() {

    }

    @Override
    public final int getSize() {
        // Every wrapped object counts as one unit, whatever its real memory use.
        return 1;
    }
}
