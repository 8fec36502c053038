/*
 * Holds one value with a counter that starts at zero and is guarded by the object's monitor.
 * addRef raises the count, and release lowers it and calls destroyValue outside the lock when the
 * count reaches exactly zero. For example, two addRef calls and then two releases go 2, 1, 0 and
 * destroy on the second release. A release without a matching addRef drops the count below zero
 * and throws.
 */
package de.brilaro.core.concurrent;

/**
 * Provides a reference counted holder.
 */
public abstract class RefCnt<ValueType> {

    ValueType mValue;
    int mRefCount = 0;

    public RefCnt(final ValueType value) {
        mValue = value;
    }

    public final synchronized void addRef() {
        mRefCount++;
    }

    public final void release() {
        int refCount = 0;
        synchronized(this) {
            refCount = --mRefCount;
        }
        if(refCount <= 0) {
            if(refCount == 0) {
                destroyValue(mValue);
            } else {
                throw new IllegalStateException("negative refcount");
            }
        }
    }

    /**
     * Is called on releasing the resource if refcount matches.
     */
    protected abstract void destroyValue(ValueType value);
}
