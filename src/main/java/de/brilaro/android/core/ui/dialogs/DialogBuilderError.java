/*
 * Fluent builder contract for error dialogs, where each setter returns the same builder type so
 * calls chain before creation yields a Dialog.
 */
package de.brilaro.android.core.ui.dialogs;

import de.brilaro.android.core.ui.TextRes;

import std.Err;
import std.Optional;

public interface DialogBuilderError extends DialogBuilder<DialogBuilderError, Dialog> {
    /**
     * Close callback that receives the autoclose flag passed by the dialog implementation.
     */
    interface RunClose{
        void run(boolean autoclose);
    }

    DialogBuilderError setThrowable(Throwable e);
    DialogBuilderError setError(Err<?> error);
    /**
     * Both this setter and the internet error callback take an Optional, so an absent value is
     * passed explicitly rather than as null.
     */
    DialogBuilderError setSourceNameProvider(Optional<ISourceNameProvider> sourceNameProvider);
    DialogBuilderError setInternetErrorCallback(Optional<IInternetErrorCallback> errorCallback);
    DialogBuilderError setRetry(Runnable runnable);
    DialogBuilderError setClose(RunClose runnable);
    DialogBuilderError setEnableCatchAll(boolean enabled);
    DialogBuilderError setFixEnabled(boolean enabled);
    DialogBuilderError setTitle(TextRes title);
    DialogBuilderError setMessage(TextRes message);
}
