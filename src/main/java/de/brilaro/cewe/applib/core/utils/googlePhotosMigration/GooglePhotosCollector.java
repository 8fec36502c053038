package de.brilaro.cewe.applib.core.utils.googlePhotosMigration;

import android.content.Context;

import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.log.Log;

/**
 * All callers share one collection run through these static fields.
 */
public class GooglePhotosCollector {
    static Thread sRunningInstance;
    static SimpleCondition sFinished = new SimpleCondition();
    static Throwable sError = null;

    protected static void collectGooglePhotosData(final Context context, final GooglePhotosMigration migration, boolean waitForCompletion) throws Exception {
        // The logins and the data retrieval run in a background thread. A new run is only
        // started if no run is active and the last one did not finish successfully.

        final SimpleCondition gpPrepared = new SimpleCondition();

        boolean doCollect;
        // sFinished guards the decision to start a run and the reads of sRunningInstance and
        // sError.
        synchronized (sFinished) {
            // Skips when the last run succeeded or a run is still alive. A failed run is retried
            // on the next call.
            if ((sError == null && sFinished.isSignaled())
                    || (sRunningInstance != null && sRunningInstance.isAlive())) {
                doCollect = false;
            } else {
                // Clears the old failure and the old signal so this retry is judged only by its
                // own outcome.
                sFinished = new SimpleCondition();
                sError = null;
                sRunningInstance = new Thread(() -> {
                    try {
                        doCollect(context, migration, gpPrepared);
                    } catch (Exception e) {
                        Log.e(GooglePhotosCollector.class, e);
                        sError = e;
                    } finally {
                        // Signals on success and on failure alike, so waiters always wake.
                        synchronized (sFinished) {
                            sRunningInstance = null;
                            sFinished.signal();
                        }
                    }
                });
                sRunningInstance.start();
                doCollect = true;
            }

            // Without waiting, returns once the logins are done, not the data. If no new run was
            // started, it returns at once.
            if (!waitForCompletion) {
                if (doCollect) {
                    gpPrepared.await();
                }
                return;
            }

            sFinished.await();

            if (sError != null) {
                // A fresh, unsignaled condition makes later callers wait for the retry instead of
                // returning on the old signal.
                sFinished = new SimpleCondition();
                throw new Exception(sError);
            }
        }
    }

    protected static void doCollect(final Context context, final GooglePhotosMigration migration, final SimpleCondition prepared) throws Exception {
        try {
            // prepared is signaled even when the logins throw, so a caller waiting on it is
            // released. prepareGooglePhotos runs only after successful logins.
            GooglePhotosMigrationUI.doLogins(context, migration);
        } finally {
            if (prepared != null) {
                prepared.signal();
            }
        }
        migration.prepareGooglePhotos();
    }
}
