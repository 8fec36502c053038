/*
 * Contract for progress dialog builders: the title, message, buttons, indeterminate flag and an
 * optional custom view are set fluently, then create or createProgressDialog yields a
 * DialogProgress.
 */
package de.brilaro.android.core.ui.dialogs;

import android.view.View;

import de.brilaro.android.core.ui.TextRes;

import java.util.concurrent.Future;

public interface DialogBuilderProgress extends DialogBuilder {
    /**
     * Narrows the return type of the raw DialogBuilder parent's create to DialogProgress.
     */
    DialogProgress create();

    DialogBuilderProgress setTitle(TextRes title);

    DialogBuilderProgress setMessage(TextRes message);

    DialogBuilderProgress addButton(TextRes buttonLabel, OnClickListener listener);

    /**
     * The int overload takes the button label as a string resource id.
     */
    DialogBuilderProgress addButton(int buttonLabel, OnClickListener listener);

    DialogBuilderProgress addButton(CharSequence buttonLabel, OnClickListener listener);

    DialogBuilderProgress setIndeterminate(boolean indeterminate);

    /**
     * @param view may be null
     */
    DialogBuilderProgress setView(View view);

    /**
     * @param future may be null
     * @return created dialog, but never null.
     */
    DialogProgress createProgressDialog(TextRes titleRes, TextRes messageRes, Future<?> future);
}
