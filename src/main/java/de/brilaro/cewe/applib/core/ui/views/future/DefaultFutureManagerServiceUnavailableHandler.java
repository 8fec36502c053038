package de.brilaro.cewe.applib.core.ui.views.future;

import android.content.Context;

import de.brilaro.android.core.ui.dialogs.Dialog;

import std.Function;
import std.datasource.DSErr;

/**
 * Holds the arguments captured for showExceptionDialog and hands them, with the DSErr given to
 * apply, to the static helper showServiceUnavailableDialog.
 */
public final class DefaultFutureManagerServiceUnavailableHandler implements Function {
    private final Context context;
    private final Runnable retryTask;
    private final Runnable cancelTask;
    private final Dialog.ListenerOnDismiss dismissListener;
    private final Throwable error;

    public DefaultFutureManagerServiceUnavailableHandler(final Context context, final Runnable retryTask, final Runnable cancelTask, final Dialog.ListenerOnDismiss dismissListener, final Throwable error) {
        this.context = context;
        this.retryTask = retryTask;
        this.cancelTask = cancelTask;
        this.dismissListener = dismissListener;
        this.error = error;
    }

    @Override
    public final Object apply(final Object o) {
        // o must be a DSErr, or the cast throws ClassCastException.
        return DefaultFutureManager.showServiceUnavailableDialog(this.context, this.retryTask, this.cancelTask, this.dismissListener, this.error, (DSErr) o);
    }
}
