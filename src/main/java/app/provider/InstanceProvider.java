package app.provider;

import n4.k_2;

import t3.v_2;

public class InstanceProvider<T> implements v_2<T> {
    protected final T value ;

    public InstanceProvider(T instance){
        value = k_2.d(instance);
    }

    @Override
    public Class<T> c() {
        // This returns the runtime class of the held instance, so a subclass instance reports the
        // subclass.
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
    public final int b() {
        return 1;
    }
}
