/*
 * Starts activities for a result and routes intents to listeners, built on the activity's event
 * service. The constructor registers one callback that forwards activity results to the
 * pending-request table and new intents to the listeners. Each start takes a request code, stores
 * the result task under it and starts the activity on the main thread. The task is completed
 * later, when a result with that code arrives.
 */
package de.brilaro.android.core.app2.service;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import std.Err;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;

/**
 * Service of an activity: starts activities for a result (the result comes back as a task) and hands the
 * intents the activity receives (its start intent and every new one) to the registered listeners.
 */
public class ServiceIntentManager {
    private static final int REQUEST_CODE_BASE = 0x6e00;

    private final ServiceActivityEvents<?> mEvents;
    private final Map<Integer, Task.SettableTask<ActivityResult>> mPending = new HashMap<>();
    private final List<IntentListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Cycles through the 256 codes 0x6e00 to 0x6eff. Results with codes outside that range are not
     * in the table and are ignored.
     */
    private int mNextRequestCode = REQUEST_CODE_BASE;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ServiceIntentManager(ServiceActivityEvents<?> events) {
        mEvents = events;
        ((ServiceActivityEvents) events).register(new ServiceActivityEvents.AbsActivityEventCallback() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                ServiceIntentManager.this.onActivityResult(requestCode, resultCode, data);
            }

            @Override
            public void onActivityNewIntent(Activity activity, Intent intent) {
                dispatchIntent(intent);
            }
        });
    }

    public Activity getActivity() {
        return mEvents.getActivity();
    }

    /**
     * Registers a listener; it gets the activity's current intent at once, then every new one.
     */
    public void addIntentListener(IntentListener listener) {
        mListeners.add(listener);
        // The current intent goes only to the new listener, so a listener added after start still
        // sees the start intent.
        Intent current = getActivity().getIntent();
        if (current != null) {
            listener.onIntent(current);
        }
    }

    void dispatchIntent(Intent intent) {
        for (IntentListener l : mListeners) {
            l.onIntent(intent);
        }
    }

    /**
     * Starts the activity of the intent; the task finishes with its result code and data, or with an error
     * if no activity handles the intent.
     */
    public Task<ActivityResult> startActivityForResult(final Intent intent) {
        final Task.SettableTask<ActivityResult> task = Task.SettableTask.create();
        final int code;
        // The task is stored before the activity starts, so a result can never arrive for an
        // unknown code.
        synchronized (mPending) {
            code = mNextRequestCode++;
            if (mNextRequestCode > REQUEST_CODE_BASE + 0xff) {
                mNextRequestCode = REQUEST_CODE_BASE;
            }
            mPending.put(code, task);
        }
        final Task.SettableTask<Boolean> started = Task.SettableTask.create();
        // The start runs on the main thread. If no activity handles the intent, the pending entry
        // is removed so the table does not keep an unfinished task.
        Exec.inMain().submit(() -> {
            try {
                getActivity().startActivityForResult(intent, code);
                started.set(Result.ok(true));
            } catch (ActivityNotFoundException e) {
                synchronized (mPending) {
                    mPending.remove(code);
                }
                started.set(Result.ok(false));
            }
        });
        // Waits for the start attempt. On success the caller gets the task that onActivityResult
        // finishes; otherwise it gets an error task naming the intent.
        return started.whenDoneWithTask(Exec.inMain(), r -> {
            if (r.isOk() && Boolean.TRUE.equals(r.get())) {
                return task;
            }
            return Task.create(Result.err(new Err<>(intent, "no activity for " + intent)));
        });
    }

    private void onActivityResult(int requestCode, int resultCode, Intent data) {
        Task.SettableTask<ActivityResult> task;
        synchronized (mPending) {
            // Removing the entry means each code is answered once; results for unknown codes are
            // dropped.
            task = mPending.remove(requestCode);
        }
        if (task != null) {
            task.set(Result.ok(new ActivityResult(resultCode, data)));
        }
    }

    public interface IntentListener {
        void onIntent(Intent intent);
    }

    public static class ActivityResult {
        private final int mResultCode;
        private final Intent mData;

        public ActivityResult(int resultCode, Intent data) {
            mResultCode = resultCode;
            mData = data;
        }

        public int getResultCode() {
            return mResultCode;
        }

        public Intent getData() {
            return mData;
        }

        public boolean isOk() {
            return mResultCode == Activity.RESULT_OK;
        }
    }
}
