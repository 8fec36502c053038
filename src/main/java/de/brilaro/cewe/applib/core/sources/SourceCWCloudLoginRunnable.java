/*
 * Defers a cloud login by capturing the context, future, login creator, register, dialog,
 * follow-up runnable and auth options at construction. When run is called, it hands all seven
 * values to SourceCWCloud.runLogin, so the login can be passed anywhere a Runnable is accepted.
 */
package de.brilaro.cewe.applib.core.sources;

import android.content.Context;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.cewe.applib.core.ui.task.workspace.ViewCmpRegister;
import de.brilaro.core.concurrent.SettableFuture;

public final class SourceCWCloudLoginRunnable implements Runnable {
    private final SourceCWCloud.CmpLoginCreator creator;
    private final SourceCWCloud.AuthOptions options;
    private final Dialog dialog;
    private final Runnable runnable;
    private final Context context;
    private final ViewCmpRegister register;
    private final SettableFuture future;

    public SourceCWCloudLoginRunnable(Context context, SettableFuture settableFuture, SourceCWCloud.CmpLoginCreator cmpLoginCreator, ViewCmpRegister register, Dialog dialog, Runnable runnable, SourceCWCloud.AuthOptions authOptions) {
        this.context = context;
        this.future = settableFuture;
        this.creator = cmpLoginCreator;
        this.register = register;
        this.dialog = dialog;
        this.runnable = runnable;
        this.options = authOptions;
    }

    @Override
    public final void run() {
        // The captured values go out in the same order the constructor took them, and runLogin
        // does all of the login work.
        SourceCWCloud.runLogin(context, future, creator, register, dialog, runnable, options);
    }
}
