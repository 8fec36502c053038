/*
 * Declares what a dialog's content must supply: its view, hooks for creation, destruction, showing
 * and dismissal, handling of a user's request to close, and a getter for its dialog.
 */
package de.brilaro.android.core.fragment;

import android.view.View;

/**
 * The content of a fragment dialog: builds its view and follows the dialog's lifecycle.
 */
public interface IFragmentDialogContent {
    void onCreate(IFragmentDialog dialog);

    void onDestroy(IFragmentDialog dialog);

    View createContentView(IFragmentDialog dialog);

    void onBeforeShow(IFragmentDialog dialog);

    void onBeforeDismiss(IFragmentDialog dialog);

    void onAfterDismiss(IFragmentDialog dialog);

    /**
     * The user asked to close the dialog (back key, touch outside).
     */
    void onDismissRequested(IFragmentDialog dialog);

    IFragmentDialog getDialog();
}
