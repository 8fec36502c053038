package de.brilaro.android.core.ui.dialogs.androidstandard.progress;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogContent;
import de.brilaro.android.core.ui.dialogs.DialogTaskProgress;

/**
 * A content dialog that shows a {@link ViewProgressTaskList}.
 */
public class DefaultDialogTaskProgress implements DialogTaskProgress {
    private final DialogContent mDialog;
    private final ViewProgressTaskList mView;

    public DefaultDialogTaskProgress(DialogContent dialog, ViewProgressTaskList view) {
        mDialog = dialog;
        mView = view;
    }

    @Override
    public ViewProgressTaskList getCurrentView() {
        return mView;
    }

    @Override
    public boolean isShowing() {
        return mDialog.isShowing();
    }

    @Override
    public DialogTaskProgress show() {
        mDialog.show();
        return this;
    }

    @Override
    public DialogTaskProgress dismiss() {
        mDialog.dismiss();
        return this;
    }

    @Override
    public void setOnDismissListener(Dialog.ListenerOnDismiss<DialogTaskProgress> listener) {
        mDialog.setOnDismissListener((dialog, canceled) -> listener.onDismiss(this, canceled));
    }
}
