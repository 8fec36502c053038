package de.brilaro.android.core.concurrent;

import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.ThreadUtils;

public class ExtendedThreadGroup extends ThreadGroup {

    protected boolean destroyed = false;


    public ExtendedThreadGroup(String name) {
        super(name);
    }


    public ExtendedThreadGroup(ThreadGroup parent, String name) {
        super(parent, name);
    }

    /**
     * Starts the runnable on a new thread that belongs to this group, so interrupting the group
     * also reaches it.
     */
    public Thread fork(Runnable runnable) {
        return Forked.forkInto(this, runnable);
    }

    public Thread switchThread(Thread thread, Runnable runnable) {
        return ThreadUtils.switchThread(this, thread, runnable);
    }

    /**
     * Runs the action on the main thread, unless this group has been destroyed.
     */
    public void main(Runnable runnable) {
        // The destroyed flag is read on the main thread when the action runs, not when it is
        // queued. A group destroyed in between skips the action.
        main.runNow(() -> {
            // if not yet destroyed
            if (!destroyed) {
                // actually perform action
                runnable.run();
            }
        });
    }
}
