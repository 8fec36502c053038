/*
 * Implementation-independent dialog contract. D is the concrete dialog type, so show and dismiss
 * return it for chaining, and dismiss listeners receive it. The nested helpers turn a dismissal
 * into a positive or negative result, and run a button action before dismissing.
 */
package de.brilaro.android.core.ui.dialogs;

/**
 * A dialog independent of its implementation: it can be shown, dismissed and reports its dismissal.
 */
public interface Dialog<D extends Dialog> {
    boolean isShowing();

    D show();

    D dismiss();

    void setOnDismissListener(ListenerOnDismiss<D> listener);

    interface ListenerOnDismiss<D extends Dialog> {
        /**
         * @param canceled true if the dialog was canceled (back key, touch outside) rather than closed by a button
         */
        void onDismiss(D dialog, boolean canceled);
    }

    /**
     * Told when a dialog is finished: positive if it was closed by a button, not canceled.
     */
    abstract class DialogListener implements ListenerOnDismiss<Dialog> {
        @Override
        public void onDismiss(Dialog dialog, boolean canceled) {
            // A dismissal that is not a cancel counts as a positive click.
            onDialogFinished(dialog, !canceled);
        }

        public abstract void onDialogFinished(Dialog dialog, boolean isPositiveClick);
    }

    /**
     * A button action that runs before the dialog closes; the dialog is dismissed after it.
     */
    abstract class OnValidate implements OnClickListener {
        @Override
        public void onClick(Dialog dialog) {
            // The action runs first; if it throws, the dismiss below is never reached and the
            // dialog stays open.
            onBeforeValidated(dialog);
            dialog.dismiss();
        }

        public abstract void onBeforeValidated(Dialog dialog);
    }
}
