/*
 * A process-wide registry of running tasks and futures, each paired with an optional description,
 * plus the progress dialogs currently showing them, keyed by context. Callers add entries. On
 * removal, every live dialog's view drops the matching row, and once both lists are empty all
 * registered dialogs are dismissed and forgotten. Registering a dialog dismisses the others, so at
 * most one is held at a time. The public methods synchronize on the singleton.
 */
package de.brilaro.android.core.ui.dialogs.androidstandard.progress;

import android.content.Context;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogTaskProgress;
import de.brilaro.core.lang.Pair;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import org.slf4j.LoggerFactory;

import std.Collections;
import std.Optional;
import std.concurrent.Task;

/**
 * Singleton as Task Listener, to update tasks if Dialog is already open
 */

public class TaskListener {

    private static TaskListener                                      sInstance = new TaskListener();
    /**
     * Copy-on-write lists let the lists returned by getTasks and getFutures be iterated while
     * other threads add or remove entries.
     */
    private final  List<Pair<Optional<String>, Task<?>>>             tasks     = new CopyOnWriteArrayList<>();
    private final  List<Pair<Optional<String>, Future>>              futures   = new CopyOnWriteArrayList<>();
    /**
     * The WeakHashMap drops an entry once its context is no longer strongly reachable elsewhere.
     * The dialog is held weakly too, so get() may return null.
     */
    private        Map<Context, WeakReference<DialogTaskProgress>> dialogInstances = new WeakHashMap<>();


    public static TaskListener getInstance() {
        return sInstance;
    }

    private TaskListener() {
    }

    public synchronized void removeFuture(Pair<Optional<String>, Future> future) {
        // The row is found by its future, since positions shift as entries leave.
        for (WeakReference<DialogTaskProgress> dlg : dialogInstances.values()) {
            DialogTaskProgress dialogTaskProgress = dlg.get();
            if (dialogTaskProgress != null) {
                dialogTaskProgress.getCurrentView().removeTask(future.getSecond());
            } else {
                LoggerFactory.getLogger(TaskListener.class).info("### dlg Instance was null, this should not happpen");
            }
        }
        // Removal matches by equals on the pair, so the caller must pass the same pair or an equal
        // one.
        futures.remove(future);
        // Dialogs are closed only when neither list has any entries left.
        if (tasks.isEmpty() && futures.isEmpty()) {
            clearDialogs();
        }
    }

    public synchronized void removeTask(Pair<Optional<String>, Task<?>> task) {
        for (WeakReference<DialogTaskProgress> dlg : dialogInstances.values()) {
            DialogTaskProgress dialogTaskProgress = dlg.get();
            if (dialogTaskProgress != null) {
                dialogTaskProgress.getCurrentView().removeTask(task.getSecond());
            } else {
                LoggerFactory.getLogger(TaskListener.class).info("### dlg Instance was null, this should not happpen");
            }
        }

        tasks.remove(task);
        if (tasks.isEmpty() && futures.isEmpty()) {
            clearDialogs();
        }
    }

    public synchronized void addTask(Pair<Optional<String>, Task<?>> async) {
        tasks.add(async);

    }

    public synchronized void addFuture(Pair<Optional<String>, Future> async) {
        futures.add(async);
    }

    public synchronized List<Pair<Optional<String>, Task<?>>> getTasks() {
        return Collections.unmodifiableList(tasks);
    }

    public synchronized List<Pair<Optional<String>, Future>> getFutures() {
        return Collections.unmodifiableList(futures);
    }

    public synchronized void addDialogInstance(Context aktivity, DialogTaskProgress dlg) {
        // Any previously registered dialog, under any context, is dismissed before the new one is
        // stored.
        clearDialogs();
        dialogInstances.put(aktivity, new WeakReference<>(dlg));
    }

    /**
     * This method is not synchronized itself. It is only called from synchronized methods, which
     * already hold the lock.
     */
    private void clearDialogs() {
        for (WeakReference<DialogTaskProgress> dlg : dialogInstances.values()) {
            Dialog dlgInst = dlg.get();
            if (dlgInst != null) {
                dlgInst.dismiss();
            } else {
                LoggerFactory.getLogger(TaskListener.class).info("### dlg Instance was null");
            }
        }
        dialogInstances.clear();
    }

    public synchronized DialogTaskProgress getDialogInstance(Context activity) {
        if (dialogInstances.containsKey(activity)) {
            // Returns null if the context was never registered or if the dialog has been
            // garbage-collected.
            return dialogInstances.get(activity).get();
        }
        return null;
    }

}
