/*
 * Shared builder contract; setters return DB for chaining, and create produces D.
 */
package de.brilaro.android.core.ui.dialogs;

import android.content.Context;

/**
 * Common part of all dialog builders.
 */
public interface DialogBuilder<DB extends DialogBuilder, D extends Dialog> {
    D create();

    DB setCancelable(boolean cancelable);

    DB setOnDismissListener(Dialog.ListenerOnDismiss<D> listener);

    Context getContext();
}
