/*
 * Wraps an Android AlertDialog behind the DialogMessage interface. onCreate must run first,
 * because every setter writes into the AlertDialog.Builder it creates. Up to three buttons are
 * mapped onto the negative, neutral and positive slots in the order they are added. Once the
 * dialog is shown, their click handlers are rebound so that a click no longer dismisses the dialog
 * by itself. The wrapper also reports whether a dismissal came from a cancel.
 */
package de.brilaro.android.core.ui.dialogs.androidstandard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import de.brilaro.android.core.R;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.ContextContainer;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.DialogMessage;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.core.lang.NotYetImplementedException;

import java.util.ArrayList;
import java.util.List;

public class DefaultDialogBuilderMessage extends AbsDefaultBuilder<DefaultDialogBuilderMessage, DialogMessage> implements DialogBuilderMessage<DefaultDialogBuilderMessage>, ContextContainer {
    private AlertDialog.Builder mBuilder;
    /**
     * Index i holds the listener of the i-th added button, which the rebinding after show() relies
     * on: 0 is negative, 1 is neutral and 2 is positive.
     */
    private List<OnClickListener> mClickListeners = new ArrayList<>();
    private Context mContext;
    /**
     * Counts added buttons and selects the slot for the next one; it never exceeds 3.
     */
    private int mButtonCount;
    private DialogMessage mCreatedDialog;

    @Override
    public void onCreate(Context context) {
        mContext = context;
        // A new builder per onCreate call, so calling onCreate again discards any title, message
        // or buttons set before.
        mBuilder = new AlertDialog.Builder(mContext);
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public DialogMessage create() {
        if (mCreatedDialog != null) {
            throw new IllegalStateException("this implementation only allows to create once");
        }

        // The builder is turned into an AlertDialog once, when the wrapper is constructed, so
        // builder changes made after create() are not seen.
        mCreatedDialog = new DialogMessage() {
            private AlertDialog dlg;
            private boolean isCanceled;

            {
                dlg = mBuilder.create();
                // A cancel runs this listener before the dismiss listener, so the dismiss callback
                // can tell a cancel apart from a plain dismiss.
                dlg.setOnCancelListener((dialog) -> isCanceled = true);
                // The inherited dismiss listener is captured now, so one set on the builder after
                // create() has no effect.
                if (mListenerOnDismiss != null) {
                    final DialogMessage self = this;
                    dlg.setOnDismissListener((dialog) -> mListenerOnDismiss.onDismiss(self, isCanceled));
                }
            }


            @Override
            public boolean isShowing() {
                return dlg.isShowing();
            }

            @Override
            public DialogMessage show() {
                // The dialog is not shown without a context or while the activity is finishing, so
                // no window is attached to an activity that is going away.
                if (getContext() != null && !UtilsAndroid.contextToActivity(getContext()).isFinishing()) {
                    dlg.show();
                }
                // Must run after show(), because the AlertDialog's buttons only exist once it is
                // shown; before that getButton returns null and nothing is rebound.
                fixBrokenDismissBehavior();
                return this;
            }

            // the default implementations always dismisses this dialog, but we need the dialog wrapper to migrate those errors
            private void fixBrokenDismissBehavior() {
                // Each button is rebound only if it exists and a listener was registered for its
                // slot; clicks then reach the listener with the wrapper and do not dismiss
                // automatically.
                Button negativeButton = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
                Button neutralButton = dlg.getButton(DialogInterface.BUTTON_NEUTRAL);
                Button positiveButton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);

                if (negativeButton != null && mClickListeners.size() >= 1) {
                    // and buttons' onclick can/will be changed to not dismiss this
                    negativeButton.setOnClickListener(v -> mClickListeners.get(0).onClick(mCreatedDialog));
                }

                if (neutralButton != null && mClickListeners.size() >= 2) {
                    neutralButton.setOnClickListener(v -> mClickListeners.get(1).onClick(mCreatedDialog));
                }

                if (positiveButton != null && mClickListeners.size() >= 3) {
                    positiveButton.setOnClickListener(v -> mClickListeners.get(2).onClick(mCreatedDialog));
                }
            }

            @Override
            public DialogMessage dismiss() {
                dlg.dismiss();
                return this;
            }

            @Override
            public DialogMessage setTitle(CharSequence title) {
                dlg.setTitle(title);
                return this;
            }

            @Override
            public DialogMessage setTitle(int title) {
                dlg.setTitle(title);
                return this;
            }

            @Override
            public DialogMessage setMessage(CharSequence message) {
                // TODO this needs to be fixed
                throw new NotYetImplementedException();
            }

            @Override
            public DialogMessage setMessage(int message) {
                // TODO this needs to be fixed
                throw new NotYetImplementedException();
            }

            @Override
            public void setOnDismissListener(Dialog.ListenerOnDismiss dismiss) {
                if (dismiss != null) {
                    // Replaces the listener set in the constructor block, and still reports the
                    // cancel flag.
                    dlg.setOnDismissListener((dialog) -> dismiss.onDismiss(mCreatedDialog, isCanceled));
                }
            }
        };

        return mCreatedDialog;
    }

    @Override
    public DefaultDialogBuilderMessage setCancelable(boolean cancelable) {
        mBuilder.setCancelable(cancelable);
        return this;
    }

    @Override
    public DialogBuilderMessage setTitle(TextRes title) {
        if (title != null) {
            mBuilder.setTitle(title.getText(getContext()));
        }
        return this;
    }

    @Override
    public DialogBuilderMessage setTitle(CharSequence title) {
        return setTitle(TextRes.from(title));
    }

    @Override
    public DialogBuilderMessage setTitle(int title) {
        return setTitle(TextRes.from(title));
    }

    @Override
    public DialogBuilderMessage setMessage(TextRes message) {
        if (message != null) {
            mBuilder.setMessage(message.getText(getContext()));
        }
        return this;
    }

    @Override
    public DialogBuilderMessage setMessage(CharSequence message) {
        return setMessage(TextRes.from(message));
    }

    @Override
    public DialogBuilderMessage setMessage(int message) {
        return setMessage(TextRes.from(message));
    }

    @Override
    public DialogBuilderMessage addButton(TextRes text, OnClickListener listener) {
        // The AlertDialog offers only three button slots, so a fourth button is rejected.
        if (mButtonCount == 3) {
            throw new IllegalArgumentException("This implementation does only supports up to 3 buttons. Use a different implementation if you need more");
        }

        mClickListeners.add(listener);

        // Slots follow the order of the calls. For example, createNoYesDialog adds No first, which
        // goes to the negative slot, and Yes second, which goes to the neutral slot.
        if (mButtonCount == 0) {
            mBuilder.setNegativeButton(text.getText(getContext()), (dialog, which) -> listener.onClick(mCreatedDialog));
        } else if (mButtonCount == 1) {
            mBuilder.setNeutralButton(text.getText(getContext()), (dialog, which) -> listener.onClick(mCreatedDialog));
        } else if (mButtonCount == 2) {
            mBuilder.setPositiveButton(text.getText(getContext()), (dialog, which) -> listener.onClick(mCreatedDialog));
        }

        mButtonCount++;
        return this;
    }

    @Override
    public DialogBuilderMessage addButton(CharSequence text, OnClickListener listener) {
        return addButton(TextRes.from(text), listener);
    }

    @Override
    public DialogBuilderMessage addButton(int text, OnClickListener listener) {
        return addButton(TextRes.from(text), listener);
    }

    @Override
    public DialogBuilderMessage addButtonOk(OnClickListener listener) {
        return addButton(TextRes.from(R.string.button_ok), listener);
    }

    @Override
    public DialogBuilderMessage addButtonCancel(OnClickListener listener) {
        return addButton(TextRes.from(R.string.cancel), listener);
    }

    @Override
    public DialogBuilderMessage addButtonYes(OnClickListener listener) {
        return addButton(TextRes.from(R.string.yes), listener);
    }

    @Override
    public DialogBuilderMessage addButtonNo(OnClickListener listener) {
        return addButton(TextRes.from(R.string.no), listener);
    }

    @Override
    public DialogBuilderMessage addButtonClose(OnClickListener listener) {
        return addButton(TextRes.from(R.string.button_close), listener);
    }

    @Override
    public DialogMessage createMessageDialog(TextRes title, TextRes message) {
        return setTitle(title).setMessage(message)
                .addButton(TextRes.from(R.string.button_ok), dlg -> {
                    // After show() the click handlers are rebound and no longer close the dialog,
                    // so the OK handler dismisses explicitly.
                    dlg.dismiss();
                })
                .create();
    }

    @Override
    public DialogMessage createNoYesDialog(TextRes title, TextRes message, OnClickListener onNo, OnClickListener onYes) {
        // setCancelable is called after the buttons, which works because the builder only applies
        // it when the dialog is created.
        return setTitle(title).setMessage(message).addButton(TextRes.from(R.string.no), onNo).addButton(TextRes.from(R.string.yes), onYes).setCancelable(false).create();
    }


}
