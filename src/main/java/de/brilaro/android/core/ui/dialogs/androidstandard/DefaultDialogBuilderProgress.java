/*
 * Builds Android ProgressDialog instances from settings collected through chained setters, and
 * wraps each one in a DialogProgress. create() reads the builder fields once, so setter calls made
 * afterwards only affect dialogs created later. The context arrives through onCreate and must be
 * set before create is called. createProgressDialog combines create with a
 * DefaultFutureProgressDialogManager, so that a Future's lifecycle drives the dialog's display,
 * progress and dismissal.
 */
package de.brilaro.android.core.ui.dialogs.androidstandard;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.ContextContainer;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilder;
import de.brilaro.android.core.ui.dialogs.DialogBuilderProgress;
import de.brilaro.android.core.ui.dialogs.DialogProgress;
import de.brilaro.android.core.ui.dialogs.OnClickListener;

import java.util.concurrent.Future;

public class DefaultDialogBuilderProgress extends AbsDefaultBuilder implements DialogBuilderProgress, ContextContainer {
    private Context  mContext;
    /**
     * Defaults to true. At create time it is applied both to back-button cancel and to
     * touch-outside cancel.
     */
    private boolean  mCancelable = true;
    private TextRes  mTitle;
    private TextRes  mMessage;
    private View     mView;
    /**
     * Defaults to true, so a created dialog shows an indeterminate bar unless
     * setIndeterminate(false) was called first.
     */
    private boolean  mIndeterminate = true;
    /**
     * Holds at most one button, because addButton refuses a second.
     */
    private MyButton myButton;

    @Override
    public DialogProgress create() {
        // Each call builds a fresh ProgressDialog in the instance initializer. isCanceled belongs
        // to each returned object and starts false.
        return new DialogProgress() {
            ProgressDialog dialog;
            private boolean isCanceled;

            {
                dialog = new ProgressDialog(mContext);
                // A max of 100 matches setProgress(float), which scales a fraction by 100, so
                // 0.25f becomes 25 of 100.
                dialog.setMax(100);
                dialog.setCancelable(mCancelable);
                dialog.setCanceledOnTouchOutside(mCancelable);
                if (mTitle != null) {
                    dialog.setTitle(mTitle.getText(getContext()));
                }
                if (mMessage != null) {
                    dialog.setMessage(mMessage.getText(getContext()));
                }
                if (mView != null) {
                    dialog.setView(mView);
                }
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setIndeterminate(mIndeterminate);
                // Only the cancel path sets isCanceled, so the dismiss listener can tell a cancel
                // from a plain dismiss. Calling setListenerOnCanceled replaces this listener
                // with one that also sets isCanceled.
                dialog.setOnCancelListener(di -> isCanceled=true);
                if(mListenerOnDismiss != null){
                    DialogProgress o=this;
                    // The inherited dismiss listener receives this wrapper and whether a cancel
                    // came before the dismiss. After a plain dismiss() isCanceled is still false.
                    dialog.setOnDismissListener(di -> mListenerOnDismiss.onDismiss(o,isCanceled));
                }
                if(myButton != null){
                    DialogProgress o=this;
                    // The single button always goes in the negative slot, and its text is resolved
                    // against mContext at creation.
                    dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, myButton.textRes.getText(mContext), (di, which) -> myButton.listener.onClick(o));
                }
            }

            @Override
            public boolean isShowing() {
                return dialog.isShowing();
            }

            @Override
            public DialogProgress show() {
                dialog.show();
                return this;
            }

            @Override
            public void setOnDismissListener(Dialog.ListenerOnDismiss listener) {
                // A null listener is ignored and leaves the current dismiss listener in place.
                if (listener != null) {
                    DialogProgress o = this;
                    dialog.setOnDismissListener(di -> listener.onDismiss(o,isCanceled));
                }
            }

            @Override
            public DialogProgress dismiss() {
                dialog.dismiss();
                return this;
            }

            @Override
            public void setProgress(float percOrDiff) {
                // The cast truncates toward zero, so 0.999f gives 99 rather than 100.
                dialog.setProgress((int) (percOrDiff * 100));
            }

            @Override
            public void setMax(int max) {
                dialog.setMax(max);
            }

            @Override
            public int getMax() {
                return dialog.getMax();
            }

            @Override
            public void setMessage(TextRes res) {
                dialog.setMessage(res == null ? null : res.getText(getContext()));
            }

            @Override
            public void setTitle(TextRes res) {
                dialog.setTitle(res == null ? null : res.getText(getContext()));
            }

            @Override
            public void setIndeterminate(boolean inDeterminate) {
                dialog.setIndeterminate(inDeterminate);
            }

            @Override
            public void setTaskCancelable(boolean mCancelable) {
                // The dialog is cancelable exactly when the task is.
                dialog.setCancelable(mCancelable);
            }

            @Override
            public void setListenerOnCanceled(ListenerOnCanceled cancellationisCancelled) {
                // Null restores the plain flag-setting listener that was installed at creation.
                if (cancellationisCancelled == null) {
                    dialog.setOnCancelListener(di -> isCanceled = true);
                } else {
                    dialog.setOnCancelListener(di -> {
                        isCanceled = true;
                        cancellationisCancelled.onCanceled();
                    });
                }

            }

        };
    }

    @Override
    public DialogBuilderProgress addButton(int fixedTextId, OnClickListener listener) {
        return addButton(TextRes.from(fixedTextId),listener);
    }

    @Override
    public DialogBuilderProgress addButton(CharSequence text, OnClickListener listener) {
        return addButton(TextRes.from(text), listener);
    }

    @Override
    public DialogBuilderProgress addButton(TextRes text, OnClickListener listener) {
        // All three overloads funnel into this one, so a second call through any of them throws
        // IllegalStateException.
        if(myButton!=null){
            throw new IllegalStateException("currently only a single button is supported");
        }
        myButton=new MyButton(text, listener);
        return this;
    }

    private static class MyButton{
        final TextRes textRes;
        final OnClickListener listener;

        public MyButton(TextRes textRes, OnClickListener listener) {
            this.textRes = textRes;
            this.listener = listener;
        }
    }

    @Override
    public DialogBuilder setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return this;
    }

    @Override
    public DefaultDialogBuilderProgress setTitle(TextRes title) {
        mTitle = title;
        return this;
    }

    @Override
    public DefaultDialogBuilderProgress setMessage(TextRes message) {
        mMessage = message;
        return this;
    }

    @Override
    public DefaultDialogBuilderProgress setView(View view) {
        mView = view;
        return this;
    }

    @Override
    public DialogBuilderProgress setIndeterminate(boolean indeterminate) {
        mIndeterminate = indeterminate;
        return this;
    }

    @Override
    public void onCreate(Context context) {
        mContext = context;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public DialogProgress createProgressDialog(TextRes title, TextRes message, Future<?> task) {
        // Title and message are stored on the builder, so they also apply to later create calls.
        // The dialog is shown from the manager's onAttached callback, not here.
        DialogProgress dlg = setTitle(title).setMessage(message).create();
        new DefaultFutureProgressDialogManager(getContext(), dlg).prepare(task).attach();
        return dlg;

    }
}
