/*
 * Progress dialog that shows a title and message. It can be indeterminate or show a maximum, and
 * it may report cancellation through a listener.
 */
package de.brilaro.android.core.ui.dialogs;

import de.brilaro.android.core.ui.TextRes;

public interface DialogProgress extends Dialog<DialogProgress> {
    /**
     * @param percOrDiff the progress as a fraction (0..1)
     */
    void setProgress(float percOrDiff);

    void setMax(int max);

    int getMax();

    void setMessage(TextRes res);

    void setTitle(TextRes res);

    void setIndeterminate(boolean indeterminate);

    void setTaskCancelable(boolean cancelable);

    void setListenerOnCanceled(ListenerOnCanceled listener);

    interface ListenerOnCanceled {
        void onCanceled();
    }
}
