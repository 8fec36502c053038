/*
 * Base class for builders: stores the dismiss listener for subclasses to attach when they create
 * the dialog.
 */
package de.brilaro.android.core.ui.dialogs.androidstandard;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilder;

/**
 * Keeps the dismiss listener for the standard builders.
 */
public abstract class AbsDefaultBuilder<DB extends DialogBuilder, D extends Dialog> implements DialogBuilder<DB, D> {
    protected Dialog.ListenerOnDismiss<D> mListenerOnDismiss;

    @SuppressWarnings("unchecked")
    @Override
    public DB setOnDismissListener(Dialog.ListenerOnDismiss<D> listener) {
        mListenerOnDismiss = listener;
        // The unchecked cast holds only when the subclass is itself the DB type.
        return (DB) this;
    }
}
