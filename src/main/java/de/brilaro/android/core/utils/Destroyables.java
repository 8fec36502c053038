/*
 * Collects releasable resources (tasks, futures, bitmaps, executors and destroyable objects) and
 * releases them all with one destroy call. Each add method wraps its object in an Entry subclass
 * whose destroyObject runs the matching release call. addEntry then appends the entry after
 * pruning entries whose objects were already collected. destroy swaps the list out for null under
 * the lock, so any later add is ignored. It then destroys the entries outside the lock in reverse
 * registration order; each failure is logged and does not stop the rest.
 */
package de.brilaro.android.core.utils;

import android.graphics.Bitmap;

import com.brilaro.wdg.IDestroyable;

import de.brilaro.core.log.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import std.Destroyable;
import std.concurrent.Task;

public class Destroyables implements Destroyable {
    /**
     * Entries in registration order. The field becomes null once destroy has run, and every add
     * path reads that as "already destroyed".
     */
    ArrayList<Entry> mDestroyables = new ArrayList<Entry>();


    public <T> Task<T> addTask(Task<T> task) {
        // After destroy, a task is interrupted at once so it cannot outlive its owner. The other
        // add methods simply drop the object in that state, through addEntry.
        if (mDestroyables == null) {
            task.interrupt();
            return task;
        }
        addEntry(new TaskDestroyable(task));
        return task;
    }

    public <T extends Destroyable> T addDestroyable(T task) {
        addEntry(new DestroyableEntry(task));
        return task;
    }

    /**
     * Overload chosen by static type. Its entry skips objects that report isDestroyed, so an
     * object destroyed elsewhere is not destroyed twice.
     */
    public <T extends IDestroyable> T addDestroyable(T task) {
        addEntry(new IDestroyableEntry(task));
        return task;
    }

    public <T extends Future> T addFuture(T future) {
        addEntry(new FutureDestroyable(future));
        return future;
    }

    public Bitmap addBitmap(Bitmap bmp) {
        addEntry(new BitmapEntry(bmp));
        return bmp;
    }


    public ExecutorService addExecutorService(ExecutorService srv) {
        addEntry(new ExecutorServiceDestroyable1(srv));
        return srv;
    }

    public std.concurrent.ExecutorService addExecutorService(std.concurrent.ExecutorService srv) {
        addEntry(new ExecutorServiceDestroyable2(srv));
        return srv;
    }

    /**
     * Synchronized so that pruning and appending cannot interleave with the list swap in destroy.
     */
    protected synchronized void addEntry(Entry entry) {
        if (mDestroyables == null) {
            return;
        }

        // prune entries whose referents have already been collected
        for (int i = mDestroyables.size() - 1; i >= 0; i--) {
            // Walking from the end lets remove(i) run without shifting indices that are still to
            // be visited.
            if (!mDestroyables.get(i).valid()) {
                mDestroyables.remove(i);
            }
        }
        // Pruning on each add keeps the list bounded by live objects. For example, with three
        // entries of which one object was collected, adding a fourth leaves three.
        mDestroyables.add(entry);

    }

    /**
     * Idempotent: a second call finds the list already null and returns immediately.
     */
    public void destroy() {
        ArrayList<Entry> copy;
        synchronized (this) {
            if (mDestroyables == null) {
                return;
            }
            copy = mDestroyables;

            // The list is detached before anything is released, so callers on other threads are
            // not blocked while slow release calls run.
            mDestroyables = null;
        }
        // destroy in reverse order of registration
        for (int i = copy.size() - 1; i >= 0; i--) {
            Entry entry = copy.get(i);
            // A failing entry is only logged, so the entries registered before it still get
            // released.
            try {
                entry.destroy();
            } catch (Throwable e) {
                Log.e(getClass(), e);
            }
        }


    }

    /**
     * Holds only a weak reference, so registering an object never keeps it alive. Objects
     * collected before destroy are skipped there and pruned on the next add.
     */
    private static abstract class Entry<T> {
        WeakReference<T> ref;

        Entry(T obj) {
            ref = new WeakReference<T>(obj);
        }

        boolean valid() {
            return ref.get() != null;
        }

        void destroy() {
            T obj = ref.get();
            if (obj != null) {
                destroyObject(obj);
                // Swapping in an empty reference makes a repeated destroy of this entry a no-op,
                // and makes valid() report false.
                ref = new WeakReference<T>(null);
            }
        }


        abstract void destroyObject(T obj);
    }


    protected static class TaskDestroyable extends Entry<Task> {
        public TaskDestroyable(Task obj) {
            super(obj);
        }

        @Override
        void destroyObject(Task obj) {
            obj.interrupt();
        }
    }

    protected static class BitmapEntry extends Entry<Bitmap> {
        public BitmapEntry(Bitmap obj) {
            super(obj);
        }

        @Override
        void destroyObject(Bitmap obj) {
            // Frees the bitmap's pixel memory; the bitmap must not be drawn after this.
            obj.recycle();
        }
    }

    protected static class IDestroyableEntry extends Entry<IDestroyable> {
        public IDestroyableEntry(IDestroyable obj) {
            super(obj);
        }

        @Override
        void destroyObject(IDestroyable obj) {
            if (!obj.isDestroyed()) {
                obj.destroy();
            }
        }
    }

    protected static class DestroyableEntry extends Entry<Destroyable> {
        public DestroyableEntry(Destroyable obj) {
            super(obj);
        }

        @Override
        void destroyObject(Destroyable obj) {
            obj.destroy();
        }
    }

    protected static class FutureDestroyable extends Entry<Future> {

        public FutureDestroyable(Future obj) {
            super(obj);
        }

        @Override
        void destroyObject(Future obj) {
            // Passing true interrupts the worker thread if the task has already started.
            obj.cancel(true);
        }
    }

    protected static class ExecutorServiceDestroyable1 extends Entry<ExecutorService> {

        public ExecutorServiceDestroyable1(ExecutorService obj) {
            super(obj);
        }

        @Override
        void destroyObject(ExecutorService obj) {
            if (obj != null) {
                // shutdownNow interrupts running tasks and discards queued ones, without waiting
                // for them to finish.
                obj.shutdownNow();
            }
        }
    }

    protected static class ExecutorServiceDestroyable2 extends Entry<std.concurrent.ExecutorService> {

        public ExecutorServiceDestroyable2(std.concurrent.ExecutorService obj) {
            super(obj);
        }

        @Override
        void destroyObject(std.concurrent.ExecutorService obj) {
            if (obj != null) {
                obj.shutdownNow();
            }
        }
    }
}
