/*
 * Groups errors so a burst of failures is reported once: only the enqueue that finds the batch
 * empty hands its runnable to main.run, and later errors just join the batch. doRetry detaches the
 * batch and, via main.run, calls each retry callback in order, telling only the first to show a
 * dialog. clear drops the batch without calling any callback, and all access to mQueue goes
 * through the object lock.
 */
package de.brilaro.android.filepicker;

import de.brilaro.android.core.concurrent.main;

import java.util.ArrayList;
import java.util.List;

public class JoinedErrorQueue {

    private static class Entry {
        Throwable error;
        OnRetry runOnRety;

        public Entry(Throwable error, OnRetry runOnRety) {
            this.error = error;
            this.runOnRety = runOnRety;
        }
    }

    public interface OnRetry {
        void run(Throwable e, boolean showDialog);
    }

    List<Entry> mQueue = new ArrayList<>();


    public synchronized void clear() {
        mQueue = new ArrayList<>();
    }

    public synchronized void enqueue(final Throwable e, final Runnable runnable, OnRetry onRetry) {
        mQueue.add(new Entry(e, onRetry));
        if (mQueue.size() == 1) {
            main.run(() -> runnable.run());
        }

    }

    synchronized void doRetry() {
        // Swapping in a fresh list means errors enqueued while the retries run start a new batch
        // and trigger their runnable again.
        final List<Entry> queue = mQueue;
        mQueue = new ArrayList<>();


        main.run(() -> {
            // only the first entry is told to show its dialog
            boolean showDialog = true;

            for (Entry e : queue) {
                if (e.runOnRety != null) {
                    e.runOnRety.run(e.error, showDialog);
                }
                showDialog = false;
            }


        });
    }
}
