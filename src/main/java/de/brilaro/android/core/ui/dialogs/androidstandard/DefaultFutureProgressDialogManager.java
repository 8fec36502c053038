/*
 * Ties one DialogProgress to the lifecycle of a Future. prepare wraps the future in a
 * FutureEnvironmentBuilder whose callback configures and shows the dialog in onAttached, forwards
 * Float progress, and dismisses the dialog on success, cancellation or an intercepted error. On an
 * unhandled failure it also logs the error and shows an error dialog in the stored context. Every
 * prepare call on one manager reuses the same dialog.
 */
package de.brilaro.android.core.ui.dialogs.androidstandard;

import android.content.Context;

import de.brilaro.android.core.ui.dialogs.DialogProgress;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.core.concurrent.FutureManager;

import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Optional;

/**
 * Standard implementation for a Future Manager using ProgressDialogs for android.
 */

public  class DefaultFutureProgressDialogManager implements FutureManager {
    private Logger mLogger = LoggerFactory.getLogger(getClass());
    private Context        mContext;
    private DialogProgress mProgressDialog;


    public DefaultFutureProgressDialogManager(Context context, DialogProgress dlg) {
        mContext = context;
        mProgressDialog = dlg;
    }

    @Override
    public <V> FutureEnvironmentBuilder<V> prepare(Future<V> task) {
        return new MyEnvironmentBuilder<V>(task, new FutureManagerCallback<V>() {
            private FutureEnvironmentBuilder mBuilder;

            @Override
            public void onProgress(Object perc) {
                // Only Float progress reaches the dialog, and any other type is dropped. The
                // dialog scales it by 100, so 0.5f shows as 50.
                if (perc instanceof Float)
                    mProgressDialog.setProgress((Float) perc);
            }

            @Override
            public void onSuccess(V value) {
                closeDlg();
            }

            @Override
            public void onFailure(Throwable error) {
                mLogger.warn("got unhandled error", error);
                closeDlg();
                // The progress dialog is dismissed first, and then the error is shown with
                // Optional.none() as the extra argument.
                Dlg.fixShowError(getContext(), error, Optional.none());
            }

            @Override
            public void onAttached(FutureEnvironmentBuilder<V> builder) {
                // The dialog is reset on every attach: a determinate bar only if the task reports
                // progress, and progress 0. A message set by createProgressDialog stays.
                mProgressDialog.setIndeterminate(!builder.hasProgress());
                mProgressDialog.setTaskCancelable(builder.isCancelable());
                mProgressDialog.setProgress(0);
                mProgressDialog.show();
            }

            @Override
            public void onCancelled(V value) {
                closeDlg();
            }

            @Override
            public void onErrorIntercepted(Throwable error) {
                // we just log it as warning, not a fatal error
                mLogger.warn("got intercepted error", error);
                closeDlg();
            }

            private void closeDlg() {
                mProgressDialog.dismiss();
            }
        });
    }


    @Override
    public void dismiss() {
        // Dismisses the dialog directly, whatever state the task is in.
        mProgressDialog.dismiss();
    }

    public Context getContext() {
        return mContext;
    }

    private class MyEnvironmentBuilder<V> extends FutureEnvironmentBuilder<V> {
        protected MyEnvironmentBuilder(Future<V> future, FutureManagerCallback<V> callback) {
            super(future, callback);
        }
    }
}
