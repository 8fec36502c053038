/*
 * Holds one named value owned by a parent object and lets callers hook into reads and writes.
 * Access listeners run before and after reads and writes, interceptors may reject or replace a
 * value being set, and observers are told after assignment. A set call runs before-write
 * listeners, interceptors, the store, observers and after-write listeners in that order, then
 * rethrows the first collected failure with the others attached as suppressed. A flag makes a set
 * call nested inside those callbacks store directly without any notification.
 */
package de.brilaro.property;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The property is a generic property matching against any type of object.
 */
public class ObjectProperty<T> implements PropertyWrite<T>, Property<T> {
    private final Object mParent;

    private final String mName;
    private T mValue;

    /**
     * These three lists stay null until the first add call, which creates them under a lock on
     * this; copy-on-write lists let a callback add or remove listeners while a loop is iterating.
     */
    private List<PropertyAccessListener<? super T>> mAccessListener;
    private List<PropertyObserver<? super T>> mObservers;
    private List<PropertyInterceptor<? super T>> mInterceptors;

    /**
     * True while a set call is running its callbacks, so that nested set calls from them skip the
     * pipeline and avoid endless recursion.
     */
    private boolean mDisableNotifications;


    public ObjectProperty(Object parent, String name, T value) {
        mParent = parent;
        mName = name;
        mValue = value;
    }

    /**
     * Reads the value through get, so the source's read listeners fire; listeners, observers and
     * interceptors of the source are not copied and start as null.
     */
    ObjectProperty(ObjectProperty<T> p) {
        mParent = p.getParent();
        mName = p.getName();
        mValue = p.get();
    }

    @Override
    public void addAccessListener(PropertyAccessListener<? super T> listener) {
        // Checked again inside the lock so that two first callers cannot each create a list and
        // lose one listener.
        if (mAccessListener == null) {
            synchronized (this) {
                if (mAccessListener == null) {
                    mAccessListener = new CopyOnWriteArrayList<>();
                }
            }
        }
        mAccessListener.add(listener);
    }

    @Override
    public void removeAccessListener(PropertyAccessListener<? super T> listener) {
        if (mAccessListener != null) {
            mAccessListener.remove(listener);
        }
    }

    @Override
    public void addObserver(PropertyObserver<? super T> listener) {
        if (mObservers == null) {
            synchronized (this) {
                if (mObservers == null) {
                    mObservers = new CopyOnWriteArrayList<>();
                }
            }
        }
        mObservers.add(listener);
    }

    @Override
    public void removeObserver(PropertyObserver<? super T> listener) {
        if (mObservers != null) {
            mObservers.remove(listener);
        }
    }

    @Override
    public void addInterceptor(PropertyInterceptor<? super T> interceptor) {
        if (mInterceptors == null) {
            synchronized (this) {
                if (mInterceptors == null) {
                    mInterceptors = new CopyOnWriteArrayList<>();
                }
            }
        }
        mInterceptors.add(interceptor);
    }

    @Override
    public void removeInterceptor(PropertyInterceptor<? super T> interceptor) {
        if (mInterceptors != null) {
            mInterceptors.remove(interceptor);
        }
    }

    @Override
    public void set(T nV) throws OutOfRangeException {
        // Nested call from a callback: the value is stored directly and the outer call's pending
        // steps keep using their own copy of the new value.
        if (mDisableNotifications) {
            mValue = nV;
            return;
        }
        mDisableNotifications = true;
        try {
            T oldValue = mValue;

            // Failures are collected rather than thrown at once, so every listener still gets its
            // callback.
            Throwable error = null;
            List<Throwable> suppressed = null;
            if(mAccessListener!=null){
                for(PropertyAccessListener<? super T> l : mAccessListener){
                    try{
                        l.onBeforeWrite(this,oldValue,nV);
                    }catch(Throwable e){
                        if (error == null) {
                            error = e;
                        } else {
                            if(suppressed==null){
                                suppressed = new ArrayList<>();
                            }
                            suppressed.add(e);
                        }
                    }
                }
            }

            boolean storeValue = true;
            if (mInterceptors != null) {
                // Each interceptor receives the original nV, not the previous interceptor's
                // result, and the last successful result wins; with clamps to max 10 then min 0,
                // set(15) yields 10 then 15, and 15 is stored.
                Object clonedValue = nV;
                for (PropertyInterceptor<? super T> i : mInterceptors) {
                    try {
                        PropertyInterceptor.InterceptionResult<? super T> rejectedOrMinOrMax = i.onAssign(this, this.mValue, nV);
                        // This exception is caught by the catch below, so a rejection is recorded,
                        // blocks the store and lets later interceptors still run.
                        if (rejectedOrMinOrMax.isRejected()) {
                            throw new OutOfRangeException("set value rejected by " + i);
                        }
                        clonedValue = rejectedOrMinOrMax.getValue();
                    } catch (Throwable e) {
                        // One failing interceptor keeps the old value, but observers and
                        // after-write listeners are still called with the computed nV.
                        storeValue = false;
                        if (error == null) {
                            error = e;
                        } else {
                            if(suppressed==null){
                                suppressed = new ArrayList<>();
                            }
                            suppressed.add(e);
                        }
                    }
                }

                nV = (T) clonedValue;
            }

            if(storeValue){
                mValue = nV;
            }

            // Observer calls are not wrapped, so an observer exception leaves at once, skipping
            // after-write listeners and the collected errors; the finally block still resets the
            // flag.
            if (mObservers != null) {
                for (PropertyObserver<? super T> po : mObservers) {
                    po.onAssigned(this, oldValue, nV);
                }
            }

            if (mAccessListener != null) {
                for (PropertyAccessListener<? super T> l : mAccessListener) {
                    try{
                        l.onAfterWrite(this,oldValue,nV);
                    }catch(Throwable e){
                        if (error == null) {
                            error = e;
                        } else {
                            if(suppressed==null){
                                suppressed = new ArrayList<>();
                            }
                            suppressed.add(e);
                        }
                    }

                }
            }

            // The first failure is thrown with the later ones attached as suppressed exceptions.
            if (error != null) {
                if(suppressed!=null){
                    for(Throwable e:suppressed){
                        error.addSuppressed(e);
                    }
                }
                //retain stack trace
                throwUnchecked(error);
            }
        } finally {
            // Reset even when an exception escapes, so the next set call runs the full pipeline
            // again.
            mDisableNotifications = false;
        }
    }

    // rethrows the given throwable without wrapping, even if it is a checked exception
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void throwUnchecked(Throwable e) throws E {
        // Generic erasure makes this cast unchecked, so checked exceptions pass through set
        // without being wrapped.
        throw (E) e;
    }

    /**
     * Bypasses listeners, interceptors and observers entirely.
     */
    protected void setInternal(T nV) {
        this.mValue = nV;
    }

    /**
     * Runs the full read pipeline and then the full write pipeline with the current value, so
     * observers fire with equal old and new values.
     */
    @Override
    public void invalidate() {
        set(get());
    }

    @Override
    public boolean isPresent() {
        // Goes through get, so read listeners fire on this check as well.
        return get() != null;
    }

    @Override
    public boolean isEmpty() {
        return get() == null;
    }

    @Override
    public Object getParent() {
        return mParent;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public T get() {
        // Failures from read listeners are collected but never thrown; the value is returned
        // regardless.
        if (mAccessListener != null) {
            Throwable error = null;
            List<Throwable> suppressed = null;
            for (PropertyAccessListener<? super T> l : mAccessListener) {
                try {
                    l.onBeforeRead(this, mValue);
                }catch(Throwable e){
                    if (error == null) {
                        error = e;
                    } else {
                        if(suppressed==null){
                            suppressed = new ArrayList<>();
                        }
                        suppressed.add(e);
                    }

                }
            }

            // Read after the before-read listeners, so a value they set is the one returned.
            T v = mValue;
            for (PropertyAccessListener<? super T> l : mAccessListener) {
                try{
                    l.onAfterRead(this,v);
                }catch(Throwable e){
                    if (error == null) {
                        error = e;
                    } else {
                        if(suppressed==null){
                            suppressed = new ArrayList<>();
                        }
                        suppressed.add(e);
                    }

                }
            }

            return v;
        }

        return mValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, so an instance and a subclass instance are never equal; parent and
        // listeners are ignored.
        if (o == null || getClass() != o.getClass()) return false;

        ObjectProperty<?> v = (ObjectProperty<?>) o;

        if (mName != null ? !mName.equals(v.mName) : v.mName != null) return false;
        if (mValue != null ? !mValue.equals(v.mValue) : v.mValue != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, keeping equal properties at equal hash codes.
        int result = (mName != null ? mName.hashCode() : 0);
        result = 31 * result + (mValue != null ? mValue.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Null values print as the text null, and read listeners fire.
        return "" + get();
    }

}
