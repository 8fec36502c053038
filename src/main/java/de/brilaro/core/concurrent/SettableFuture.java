/*
 * Future completed by hand: create one, hand it out, and later call set or setException. Both
 * methods only widen the base class methods to public.
 */
package de.brilaro.core.concurrent;

/**
 * A {@link ListenableFuture} whose result is set from outside.
 */
public final class SettableFuture<V> extends AbstractFuture<V> {

    public static <V> SettableFuture<V> create() {
        return new SettableFuture<V>();
    }

    private SettableFuture() {
    }

    @Override
    public boolean set(V value) {
        return super.set(value);
    }

    @Override
    public boolean setException(Throwable throwable) {
        return super.setException(throwable);
    }
}
