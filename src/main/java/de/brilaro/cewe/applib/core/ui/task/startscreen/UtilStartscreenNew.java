/*
 * Keeps start-screen state that other screens need in the UIController's transient store: the
 * active tab index, a selection state and one scroll position per screen class. All entries are
 * stored under UtilStartscreenNew.class as the owner. Loads block on the returned Future and fall
 * back to null or 0 when nothing is stored or loading fails. Scroll positions are saved on a GCD
 * background queue. A ticket counter keeps those saves in call order. Each saved class name is
 * recorded so clearSavedStartScreenSelectionState can reset every recorded screen to 0.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen;

import android.content.Context;

import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * (Un)Loads datas of {@link UIStartScreenNew} which needs to be accessible
 * from other uis.
 */
public class UtilStartscreenNew {

    /**
     * Store classnames of visited classes with start screens in order
     * to clear their scroll pos in {@link #clearSavedStartScreenSelectionState(Context)}
     */
    private static List<String> sVisitedStartscreenClasses = new ArrayList<>();

    /**
     * Scroll positions are written asynchronously; each write gets a ticket from sWriteOrder
     * and waits until sCurrentWriter reaches it, so writes are applied in the order they were requested.
     */
    static AtomicInteger sWriteOrder = new AtomicInteger();
    /**
     * Also the monitor that waiting writers block on. It is advanced in a finally block, so a
     * failed save still releases the next ticket.
     */
    static AtomicInteger sCurrentWriter = new AtomicInteger();


    /**
     * Blocks the calling thread until the load finishes. It returns null when nothing is stored,
     * when the wait is interrupted or when loading throws.
     */
    public static Integer loadActiveTab(Context c) {
        final UIController<?> controller = UIController.getInstance(c);

        try {
            Future<?> f = controller.loadDataTransient("savedTab",
                    (Class<? extends AbsUserInterfaceState>) (Class) UtilStartscreenNew.class);
            return (Integer) f.get();
        } catch (InterruptedException | ExecutionException e) {
            return null;
        }
    }

    public static void saveActiveTab(Context context, int activeTabIndex) {
        final UIController<?> controller = UIController.getInstance(context);

        // Uses the same "savedTab" key and owner that loadActiveTab reads, and the index is
        // autoboxed to Integer.
        controller.saveDataTransient("savedTab",
                (Class<? extends AbsUserInterfaceState>) (Class) UtilStartscreenNew.class, activeTabIndex);
    }


    public static void removeSavedActiveTab(Context context) {
        final UIController<?> controller = UIController.getInstance(context);

        controller.removeDataTransient("savedTab",
                (Class<? extends AbsUserInterfaceState>) (Class) UtilStartscreenNew.class);
    }


    /**
     * The selection state is overwritten with null rather than removed. The resets below are only
     * queued, so they may not have been applied when this method returns.
     */
    public static void clearSavedStartScreenSelectionState(Context context) {
        final UIController<?> controller = UIController.getInstance(context);

        controller.saveDataTransient("savedState",
                (Class<? extends AbsUserInterfaceState>) (Class) UtilStartscreenNew.class, null);

        // Clear saved scroll position of all visited tabs
        for (String uisClassname : sVisitedStartscreenClasses) {
            // Goes through the ordered async save path, so each reset lands after any save
            // requested earlier for that screen.
            saveLastStartScreenScrollPos(context, uisClassname, 0);
        }
    }

    public static int loadLastStartScreenScrollPos(Context context, String uisClassname) {
        final UIController<?> controller = UIController.getInstance(context);

        int scrollPos = 0;
        try {
            // The key is the class name with the "lastScrollPos|" prefix, so each start-screen
            // class keeps its own position.
            Future<?> loadedScrollPosF = controller.loadDataTransient("lastScrollPos|" + uisClassname,
                    (Class<? extends AbsUserInterfaceState>) (Class) UtilStartscreenNew.class);
            // An empty entry makes get() return null, and intValue then throws
            // NullPointerException; the catch below turns that into position 0.
            scrollPos = ((Integer) loadedScrollPosF.get()).intValue();
            Log.d(UtilStartscreenNew.class, "Load scroll pos " + uisClassname + "  = " + scrollPos);
        } catch (NullPointerException | InterruptedException | ExecutionException e) {
            // nothing stored or loading failed: fall back to position 0
        }

        return scrollPos;
    }

    public static void saveLastStartScreenScrollPos(final Context context, final String uisClassname, final int scrollPos) {
        // The ticket is taken on the caller's thread, so order follows call order. Example: calls
        // holding tickets 0, 1 and 2 are applied in that order even if the queue runs ticket 2
        // first, because it waits until sCurrentWriter reaches 2.
        final int currentWriterWaitID = sWriteOrder.getAndIncrement();

        GCD.submit("saveScrollPos", new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                InterruptedException ex;
                synchronized (sCurrentWriter) {
                    ex = null;
                    // An interrupt is only recorded and the loop keeps waiting. Leaving early
                    // would let this write skip its turn and break the ordering.
                    while (sCurrentWriter.get() != currentWriterWaitID) {
                        try {
                            sCurrentWriter.wait();
                        } catch (InterruptedException e) {
                            ex = e;
                        }
                    }
                }

                try {
                    if (ex != null) {
                        // The interrupt is rethrown only after this ticket's turn has come, so the
                        // finally block still hands the turn on.
                        throw ex;
                    }
                    Log.d(UtilStartscreenNew.class, "Save scroll pos " + uisClassname + "  = " + scrollPos);
                    final UIController<?> controller = UIController.getInstance(context);
                    controller.saveDataTransient("lastScrollPos|" + uisClassname,
                            (Class<? extends AbsUserInterfaceState>) (Class) UtilStartscreenNew.class,
                            Integer.valueOf(scrollPos));

                    // Recorded only after a successful save, and without duplicates, so
                    // clearSavedStartScreenSelectionState resets each screen once.
                    if (!sVisitedStartscreenClasses.contains(uisClassname)) {
                        sVisitedStartscreenClasses.add(uisClassname);
                    }
                } finally {
                    synchronized (sCurrentWriter) {
                        // Without this increment every later ticket would wait forever. notifyAll
                        // wakes all waiters because only the next ticket's owner may proceed.
                        sCurrentWriter.incrementAndGet();
                        sCurrentWriter.notifyAll();
                    }
                }

                return null;
            }
        });


    }

}
