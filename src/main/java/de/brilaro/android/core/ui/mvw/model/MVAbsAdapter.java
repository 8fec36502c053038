/*
 * Base adapter that keeps its own list of DataSetObserver registrations and delivers change,
 * invalidation and added notices to them on the main thread. A notify call made off the main
 * thread is posted to a main-looper Handler; one made on the main thread runs at once.
 * Registration, removal and the change and invalidation dispatches lock the observer list, and
 * every dispatch walks it from the last entry to the first. Subclasses supply getCount and the
 * rest of Adapter, and can switch off change or invalidation notices.
 */
package de.brilaro.android.core.ui.mvw.model;

import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.widget.Adapter;

import java.util.ArrayList;

public abstract class MVAbsAdapter implements Adapter
{
    /**
     * Stores the values to notify.
     */
    private ArrayList<DataSetObserver> mDataSetObservers;
    /**
     * The handler to notify main thread of changes
     */
    private Handler mHandler;

    /**
     * Each notify method checks its flag first; when the flag is false, the call returns without
     * dispatching.
     */
    private boolean mNotifyDataSetChangedEnabled = true;
    private boolean mNotifyDataSetInvalidatedEnabled = true;
    private boolean mNotifyDataSetAddedEnabled = true;

    public MVAbsAdapter()
    {
        // Bound to the main looper, so posted notices run on the UI thread whichever thread
        // created the adapter.
        mHandler = new Handler(Looper.getMainLooper());

        mDataSetObservers = new ArrayList<>();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        // Registering null or registering the same observer twice throws rather than being
        // ignored.
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized (mDataSetObservers) {
            if (mDataSetObservers.contains(observer)) {
                throw new IllegalStateException("Observer " + observer + " is already registered.");
            }
            mDataSetObservers.add(observer);

        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized (mDataSetObservers) {
            // Removing an observer that was never registered throws IllegalStateException.
            int index = mDataSetObservers.indexOf(observer);
            if (index == -1) {
                throw new IllegalStateException("Observer " + observer + " was not registered.");
            }
            if (mDataSetObservers != null) {
                mDataSetObservers.remove(observer);
            }
        }
    }

    @Override
    public boolean isEmpty()
    {
        return getCount() == 0;
    }


    public void notifyDataSetChanged()
    {
        if (!mNotifyDataSetChangedEnabled) {
            return;
        }
        Runnable task = () -> {
            synchronized (mDataSetObservers) {
                dispatchOnChanged();
            }
        };
        // A posted dispatch runs later, after this method has returned, while a call on the main
        // thread reaches observers before returning.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            mHandler.post(task);
        } else {
            synchronized (mDataSetObservers) {
                task.run();
            }
        }
    }

    public void notifyDataSetInvalidated()
    {
        if (!mNotifyDataSetInvalidatedEnabled) {
            return;
        }
        Runnable task = () -> {
            synchronized (mDataSetObservers) {
                dispatchOnInvalidated();
            }
        };
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            mHandler.post(task);
        } else {
            synchronized (mDataSetObservers) {
                task.run();
            }
        }
    }

    public void notifyDataSetAdded()
    {
        if (!mNotifyDataSetAddedEnabled) {
            return;
        }
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            mHandler.post(this::dispatchOnAdded);
        } else {
            dispatchOnAdded();
        }
    }

    /**
     * Observers of type MVDataSetObserver get onAdded; any other observer gets onInvalidated, so
     * plain observers still hear of the addition.
     */
    private void dispatchOnAdded()
    {
        for (int i = mDataSetObservers.size() - 1; i >= 0; i--) {
            DataSetObserver observer = mDataSetObservers.get(i);
            if (observer instanceof MVDataSetObserver)
                ((MVDataSetObserver) observer).onAdded();
            else {
                observer.onInvalidated();
            }
        }
    }

    private void dispatchOnChanged()
    {
        // Walks from the end, as dispatchOnInvalidated does, so an observer that removes itself
        // during its callback does not shift the observers still to be called.
        for (int i = mDataSetObservers.size() - 1; i >= 0; i--) {
            mDataSetObservers.get(i).onChanged();
        }
    }

    private void dispatchOnInvalidated()
    {
        // The list of observers could get modified during this dispatch, so we
        // are iterating from high to low. Hence if an observer removes itself
        // we will skip it and the position of the rest will not change.
        for (int i = mDataSetObservers.size() - 1; i >= 0; i--) {
            mDataSetObservers.get(i).onInvalidated();
        }
    }

    @Override
    public boolean hasStableIds()
    {
        // Ids are declared unstable, so lists cannot use them to keep rows across changes.
        return false;
    }

    /**
     * While disabled, notifyDataSetInvalidated returns without reaching observers; those notices
     * are dropped, not queued.
     */
    protected void setNotifyDataSetInvalidatedEnabled(boolean enabled)
    {
        mNotifyDataSetInvalidatedEnabled = enabled;
    }

    protected void setNotifyDataSetChangedEnabled(boolean enabled)
    {
        mNotifyDataSetChangedEnabled = enabled;
    }
}
