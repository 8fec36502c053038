/*
 * Continues the search once the background job has produced the pool of usable sources. It runs
 * getMissingResources on another background job, with a LinkProgressCallback wired to the progress
 * dialog. It then replaces the progress dialog with the summary dialog, or fails res. The fields
 * hold state shared with createDialogSearch, including the interrupt flag set by the cancel
 * button.
 */
package de.brilaro.android.sourcemanager.dslinker;

import android.content.Context;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogProgress;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.core.concurrent.ExceptionCallback;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.HandlerFactory;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.lang.RefBoolean;

import java.util.HashMap;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

final class LinkCallback extends PostFutureCallback<DataSourcePool> {
    final DialogProgress msg;
    final RefBoolean forwardInterrupt;
    final ContextProvider cp;
    final List dtosToCheck;
    final Context context;
    final List additionalSearchDialogButtons;
    final SettableFuture res;

    LinkCallback(DialogProgress msg, RefBoolean forwardInterrupt, ContextProvider cp, List dtosToCheck, Context context, List additionalSearchDialogButtons, SettableFuture res) {
        this.msg = msg;
        this.forwardInterrupt = forwardInterrupt;
        this.cp = cp;
        this.dtosToCheck = dtosToCheck;
        this.context = context;
        this.additionalSearchDialogButtons = additionalSearchDialogButtons;
        this.res = res;
    }

    @Override
    protected void onCompleted(DataSourcePool pool) {
        ListenableFuture<HashMap<Id, List<DTO>>> blocking = GCD.submit("linking", () -> {

            final ProgressCallback progressCallback = new LinkProgressCallback(LinkCallback.this, msg, forwardInterrupt);
            // Cancelling the dialog also interrupts the callback, in addition to the flag set by
            // the cancel button.
            msg.setListenerOnCanceled(() -> progressCallback.interrupt());
            HashMap<Id, List<DTO>> missing = DSLinkerDialogBuilder.getMissingResources(cp, progressCallback, pool, dtosToCheck);
            // getMissingResources returns null only after an interrupt; throwing turns the cancel
            // into a failure of this job, which reaches res through onFailed below.
            if (missing == null) { // by interrupt
                throw new InterruptedException("by user");
            }
            for (Id a : missing.keySet()) {
                List<DTO> update = missing.get(a);
                if (update.size() > 0) {
                    LoggerFactory.getLogger(getClass()).debug("matched {} -> {}", a, update.get(0));
                } else {
                    LoggerFactory.getLogger(getClass()).debug("not matched {}", a);
                }
            }
            // Fills the bar once all sources are done.
            progressCallback.notifyProgress(1f);
            return missing;
        });

        blocking.addCallback(new ExceptionCallback());
        blocking.addCallback(new PostFutureCallback<HashMap<Id, List<DTO>>>() {
            @Override
            protected void onCompleted(HashMap<Id, List<DTO>> val) {
                msg.dismiss();
                final Dialog dialog = DSLinkerDialogBuilder.createDialogDone(context, dtosToCheck, additionalSearchDialogButtons, val, res);
                dialog.show();
            }

            @Override
            protected void onFailed(Throwable t) {
                // Failures, including the user cancel thrown above, are passed on to res.
                res.setException(t);
                msg.dismiss();
            }
        });

    }

    /**
     * A failure while building the pool is rethrown as a RuntimeException posted to the default
     * handler; res is not completed on this path.
     */
    @Override
    protected void onFailed(Throwable t) {
        HandlerFactory.getInstance().getDefaultHandler().post(() -> {
            throw new RuntimeException(t);
        });

    }
}
