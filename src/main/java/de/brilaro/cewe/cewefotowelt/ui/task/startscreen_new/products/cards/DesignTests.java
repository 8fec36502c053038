/*
 * Developer-console test for card designs. initCheatCodes installs testDesigns as the card-styles
 * test hook. testDesigns shows a waiting dialog, clears downloadable design resources on a forked
 * task, then calls testAllDesigns with the current article provider. The dialog is released on
 * every path. The helpers cover a wake lock and a per-design check that refreshes a design's cache
 * entry and reads it, retrying up to three times. Failures are collected into shared lists under
 * synchronization.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import android.content.Context;
import android.os.PowerManager;

import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.applib.core.utils.DesignCategory;
import de.brilaro.cewe.applib_book.ui.task.assistent.UtilDesignPreviews;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import std.Err;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.implementations.DataSourceCache;

public class DesignTests
{
    /**
     * The lock is returned through the one-element array so the caller can later release it; its
     * tag is this class's name.
     */
    private static void acquireWakeLock(final UIController uic, final PowerManager.WakeLock[] lock)
    {
        PowerManager pm = (PowerManager) uic.getActivity().getSystemService(Context.POWER_SERVICE);
        final int level = 26;
        lock[0] = pm.newWakeLock(level, DesignTests.class.getName());
        lock[0].acquire();
    }

    /**
     * Releases the lock stored in lock[0] and then always throws, so the caller never continues
     * past this call.
     */
    private static void releaseWakeLockAndFail(PowerManager.WakeLock[] lock)
    {
        lock[0].release();
        throw new RuntimeException("Test finished successfully");
    }

    private static void runDesignTest(final AtomicInteger designCount, final UIController uic, final DTO dto, final ArrayList<Throwable> errors, final DLCManager dlcManager,
                                      final int i, final DesignCategory dc, final ArrayList<Throwable> todo1, final AtomicInteger donebutinvalid) throws InterruptedException
    {
        // Counted before any trial, so designCount includes designs that later fail.
        designCount.incrementAndGet();
        final int maxTries = 3;
        Throwable error = null;

        for (int trial = 0; trial < maxTries; ++trial)
        {
            // Reset at the start of each trial, so only the final trial's garbage-collection
            // failure can reach the reporting code below. Cache-update and read failures are
            // recorded in errors instead and lead to another trial.
            error = null;
            try
            {
                System.gc();
            }
            catch (Throwable throwable)
            {
                error = throwable;
                continue;
            }
            try
            {
                Result<DTO, DSErr> uptodate = DataSourceCache.updateId(VFS.getCache(), uic.getGlobalVFSPool(), dto.get(DTId.class).get());
                if (uptodate.hasErr())
                {
                    synchronized (errors)
                    {
                        errors.add(((Err<DSErr.DSErrType>) uptodate.getErr()).asException());
                    }
                    uptodate.logErr();
                    continue;
                }

                // The read callback consumes nothing and returns none; only whether the read
                // itself succeeds matters.
                Result dsRes = DS.read(uic.getGlobalVFSPool(), dto.get(DTId.class).get(), inputStream -> Result.none());
                if (dsRes.hasErr())
                {
                    synchronized (errors)
                    {
                        errors.add(((Err) dsRes.getErr()).asException());
                    }
                    dsRes.logErr();
                    continue;
                }

                return;
            }
            catch (Throwable throwable)
            {
                return;
            }
        }

        // only a failure in the last trial is reported
        if (error == null)
        {
            return;
        }
        donebutinvalid.incrementAndGet();
        String name = dc.getName();
        String itemid = dto.get(DTId.class).get().getLastSegment();


        Log.e(DesignTests.class, "PLUMBRUM: " + name + " " + itemid + " fmt: " + i, error);
        // Locked on the list itself, matching how errors is guarded above.
        synchronized (todo1)
        {
            todo1.add(new Throwable("DTO failed: " + dto.get(DTId.class).get(), error));
        }

    }

    public static void testDesigns(final UIController uic)
    {
        final WaitingDialog waitingDialog = new WaitingDialog(uic.getContext(), false, null);
        Forked.fork(() -> {
            try
            {
                CWResources resources = uic.getCEWE().getModule(CWMResources.class).getFactory();

                // Downloadable design resources are cleared before testAllDesigns runs.
                UtilDesignPreviews.clearDownloadableResources(uic);
                testAllDesigns(uic, resources.getArticleProvider());
            }
            catch (InterruptedException e)
            {
                //nothing to do
            }
            finally
            {
                // In finally, so the dialog closes after interruption, after any exception and
                // after normal completion.
                waitingDialog.release();
            }

        });

    }

    public static void initCheatCodes()
    {
        // The console's lifecycle argument is ignored. The hook only exists after this runs, so it
        // must be called before the console can start the test.
        ViewManagementConsole.sCardStylesTest = (uic, lifecycle) -> testDesigns(uic);
    }

    public static void testAllDesigns(final UIController uic, ArticleProvider prov) throws InterruptedException
    {
    }

}
