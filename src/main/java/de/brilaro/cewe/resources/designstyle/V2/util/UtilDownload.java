/*
 * Downloads everything a DesignStyleV2 depends on, namely layout collections, cliparts,
 * passepartouts, fonts and backgrounds, by turning each required id into a Forked.Job and handing
 * all of them, with maxTasks, to Forked.forked. Each job is wrapped by dlcFuture, which records
 * the first DLCManagerException in an AtomicReference shared by all jobs of one call. Once
 * Forked.forked returns, that recorded exception, if any, is thrown to the caller, so a failure
 * surfaces even when the other jobs were allowed to finish.
 */
package de.brilaro.cewe.resources.designstyle.V2.util;

import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class UtilDownload
{
    /**
     * Gates every debug and error log line in the jobs; it is static, so changing it affects all
     * downloads at once.
     */
    protected static boolean sVerbose = true;
    
    /**
     * Body of one download job; unlike Runnable it may throw DLCManagerException and
     * InterruptedException.
     */
    interface DLCJob {
        public void run() throws DLCManager.DLCManagerException, InterruptedException;
    }
    
    /**
     * compareAndSet(null, e) keeps only the first failure across all jobs, so later failures never
     * overwrite it. With abortOnError the failure becomes an InterruptedException thrown out of
     * the job, leaving the stop decision to Forked; without it the job ends normally. Exceptions
     * other than DLCManagerException are not caught here and pass straight through.
     */
    private static Forked.Job dlcFuture(
            final AtomicReference<DLCManager.DLCManagerException> atomicException,
            final boolean abortOnError,
            final DLCJob j
    ) {
        return () -> {
            try {
                j.run();
            }
            catch(DLCManager.DLCManagerException e) {
                atomicException.compareAndSet(null, e);
                if(abortOnError) {
                    throw new InterruptedException();
                }
            }
        };
    }
    
    /**
     * Called for each failed item with its category ("layoutCollection", "clipart",
     * "passepartout", "font" or "background"), its id and the cause, before the failure is
     * rethrown.
     */
    public interface ErrorCallback {
        public void onError(String type, String id, Throwable error);
    }
    
    /**
     * waitForAll false makes every non-font failure throw InterruptedException out of its job;
     * waitForAll true lets all jobs end normally. In both cases the first recorded failure is
     * thrown at the end, and errorCallback may be null.
     */
    public static void downloadStyleDependencies(DLCManager manager, DesignStyleV2 style, int maxTasks, boolean waitForAll, ErrorCallback errorCallback) throws InterruptedException, DLCManager.DLCManagerException {
        List<Forked.Job> jobs = new ArrayList<>(16);
        AtomicReference<DLCManager.DLCManagerException> atomicException = new AtomicReference<>();
    
        // Each loop adds one job per id, so the job count is the sum of the five array lengths;
        // all jobs are built before any runs.
        String[] layoutCollections = style.gatherRequiredLayoutCollections(null);
        for(final String collectionId : layoutCollections) {
            jobs.add(
                    dlcFuture(atomicException, !waitForAll, () -> {
                        try {
                            manager.getLayoutCollection(collectionId);
                            if (sVerbose) Log.d(UtilDownload.class, "Loaded layoutCollection " + collectionId);
                        } catch (Exception e) {
                            if (sVerbose) Log.e(UtilDownload.class, "Failed layoutCollection " + collectionId);
                            if(errorCallback != null) {
                                errorCallback.onError("layoutCollection", collectionId, e);
                            }
                            // Rethrows the original exception: a DLCManagerException is recorded
                            // by dlcFuture, while an unchecked exception passes through
                            // unrecorded.
                            throw e;
                        }
                })
            );
        }
    
        String[] cliparts = style.gatherRequiredCliparts();
        for(final String clipartId : cliparts) {
            jobs.add(
                    dlcFuture(atomicException, !waitForAll, () -> {
                        try {
                            // Catching Throwable and wrapping it in DLCManagerException lets
                            // dlcFuture record every kind of failure, including one raised while
                            // waiting in await().get().
                            manager.getClipart(clipartId).await().get();
                            if (sVerbose) Log.d(UtilDownload.class, "Loaded clipart " + clipartId);
                        } catch (Throwable e) {
                            if (sVerbose) Log.e(UtilDownload.class, "Failed clipart " + clipartId, e);
                            if(errorCallback != null) {
                                errorCallback.onError("clipart", clipartId, e);
                            }
                            throw new DLCManager.DLCManagerException(e);
                        }
                })
            );
        }
    
        String[] passepartouts = style.gatherRequiredPassepartouts();
        for(final String passepartoutId : passepartouts) {
            jobs.add(
                    dlcFuture(atomicException, !waitForAll, () -> {
                        try {
                            // Passepartouts are fetched through getClipart, the same call as
                            // cliparts; only the log text and callback category differ.
                            manager.getClipart(passepartoutId).await().get();
                            if (sVerbose)
                                Log.d(UtilDownload.class, "Loaded passepartout " + passepartoutId);
                        } catch (Throwable e) {
                            if (sVerbose)
                                Log.e(UtilDownload.class, "Failed passepartout " + passepartoutId, e);
                            if(errorCallback != null) {
                                errorCallback.onError("passepartout", passepartoutId, e);
                            }
                            throw new DLCManager.DLCManagerException(e);
                        }
                })
            );
        }
        
        String[] fonts = style.gatherRequiredFonts();
        for(final String fontId : fonts) {
            jobs.add(
                    dlcFuture(atomicException, false, () -> {
                        try {
                            manager.ensureFont(fontId).await().get();
                            if (sVerbose) Log.d(UtilDownload.class, "Loaded font " + fontId);
                        } catch (Throwable e) {
                            if (sVerbose) Log.e(UtilDownload.class, "Failed font " + fontId, e);
                            if(errorCallback != null) {
                                errorCallback.onError("font", fontId, e);
                            }
                            throw new DLCManager.DLCManagerException(e);
                        }
                })
            );
        }
        
        String[] backgrounds = style.gatherRequiredBackgrounds();
        for(final String backgroundId : backgrounds) {
            jobs.add(
                    dlcFuture(atomicException, !waitForAll, () -> {
                        try {
                            manager.getBackground(backgroundId).await().get();
                            if (sVerbose) Log.d(UtilDownload.class, "Loaded background " + backgroundId);
                        } catch (Throwable e) {
                            if (sVerbose) Log.e(UtilDownload.class, "Failed background " + backgroundId, e);
                            if(errorCallback != null) {
                                errorCallback.onError("background", backgroundId, e);
                            }
                            throw new DLCManager.DLCManagerException(e);
                        }
                })
            );
        }

        // Called once, after all jobs are queued; maxTasks is passed through unchanged.
        Forked.forked(jobs, maxTasks);
        // Reached only if forked returns normally; if forked itself throws InterruptedException,
        // the recorded exception is not thrown from here.
        if(atomicException.get() != null) {
            throw atomicException.get();
        }
    }
    
    /**
     * Shorthand with waitForAll false and no callback, so the first non-font failure throws
     * InterruptedException out of its job.
     */
    public static void downloadStyleDependencies(DLCManager manager, DesignStyleV2 style, int maxTasks) throws InterruptedException, DLCManager.DLCManagerException {
        downloadStyleDependencies(manager,style,maxTasks,false,null);
    }
}
