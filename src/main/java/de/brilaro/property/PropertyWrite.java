/*
 * Adds writing and three kinds of hooks: access listeners around reads and writes, interceptors
 * that may replace or reject a value, and observers told after each assignment.
 */
package de.brilaro.property;

/**
 * A property which can be set and observed.
 */
public interface PropertyWrite<T> extends PropertyRead<T> {

    void set(T value) throws OutOfRangeException;

    /**
     * Notifies observers as if the current value was set again.
     */
    void invalidate();

    void addAccessListener(PropertyAccessListener<? super T> listener);

    void removeAccessListener(PropertyAccessListener<? super T> listener);

    void addObserver(PropertyObserver<? super T> observer);

    void removeObserver(PropertyObserver<? super T> observer);

    void addInterceptor(PropertyInterceptor<? super T> interceptor);

    void removeInterceptor(PropertyInterceptor<? super T> interceptor);
}
