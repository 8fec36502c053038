/*
 * Builds a number-picker dialog by delegating to a DefaultDialogBuilderContent. onCreate must run
 * first, because getContext, the title setters and the anchor setters all go through that inner
 * builder. The range, value, wrap flag and listener are kept locally until create(). create() then
 * builds a NumberPicker, installs it as the dialog content, and returns a wrapper whose methods
 * forward to the content dialog.
 */
package de.brilaro.android.core.ui.dialogs.androidstandard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.NumberPicker;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.ContextContainer;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogBuilderNumber;
import de.brilaro.android.core.ui.dialogs.DialogContent;
import de.brilaro.android.core.ui.dialogs.DialogNumber;
import de.brilaro.android.core.ui.dialogs.LocToAnchor;
import de.brilaro.core.lang.NotYetImplementedException;

public class DefaultDialogBuilderNumber extends AbsDefaultBuilder<DefaultDialogBuilderNumber, DialogNumber> implements DialogBuilderNumber<DefaultDialogBuilderNumber>, ContextContainer {
    /**
     * Owns the real dialog; this builder only adds the picker on top of it.
     */
    private DefaultDialogBuilderContent mBuilderContent;
    private ListenerOnValueChanged mListenerOnValueChanged;
    /**
     * Defaults when no setter is called: range 0 to 1000, starting at 0, with wrapping enabled.
     */
    private int mMinValue = 0;
    private int mMaxValue = 1000;
    private int mValue = 0;
    private boolean mWrapSelectorWheel = true;

    @Override
    public void onCreate(Context context) {
        mBuilderContent = new DefaultDialogBuilderContent();
        mBuilderContent.onCreate(context);
    }

    @Override
    public Context getContext() {
        return mBuilderContent.getContext();
    }

    @Override
    public DefaultDialogBuilderNumber setTitle(TextRes title) {
        mBuilderContent.setTitle(title);
        return this;
    }

    @Override
    public DefaultDialogBuilderNumber setTitle(CharSequence title) {
        mBuilderContent.setTitle(title);
        return this;
    }

    @Override
    public DefaultDialogBuilderNumber setTitle(int title) {
        mBuilderContent.setTitle(title);
        return this;
    }

    @Override
    public DefaultDialogBuilderNumber setAnchor(View anchor) {
        mBuilderContent.setAnchor(anchor);
        return this;
    }

    @Override
    public DefaultDialogBuilderNumber setAnchor(View anchor, LocToAnchor locToAnchor) {
        mBuilderContent.setAnchor(anchor, locToAnchor);
        return this;
    }

    @Override
    public DialogBuilderNumber setMinValue(int minValue) {
        mMinValue = minValue;
        return this;
    }

    @Override
    public DialogBuilderNumber setMaxValue(int maxValue) {
        mMaxValue = maxValue;
        return this;
    }

    @Override
    public DialogBuilderNumber setValue(int value) {
        mValue = value;
        return this;
    }

    @Override
    public DialogBuilderNumber setListenerOnValueChanged(ListenerOnValueChanged l) {
        mListenerOnValueChanged = l;
        return this;
    }

    @Override
    public DialogBuilderNumber setWrapSelectorWheel(boolean flag) {
        mWrapSelectorWheel = flag;
        return this;
    }

    @SuppressLint("NewApi")
    @Override
    public DialogNumber create() {
        return new DialogNumber() {
            // A new picker is made for each create() call, using the inner builder's context.
            NumberPicker mNumberPicker = new NumberPicker(mBuilderContent.getContext());
            DialogContent dialogContent;

            {
                // The range is set before the value, so the value is applied against the
                // configured bounds rather than the picker's defaults.
                mNumberPicker.setMinValue(mMinValue);
                mNumberPicker.setMaxValue(mMaxValue);
                mNumberPicker.setWrapSelectorWheel(mWrapSelectorWheel);
                mNumberPicker.setValue(mValue);
                mNumberPicker.setGravity(Gravity.CENTER);

                if (mListenerOnValueChanged != null) {
                    // The wrapper itself is passed to the listener, so callers receive the
                    // DialogNumber and not the raw picker.
                    final DialogNumber thiz = this;
                    mNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(NumberPicker view, int oldVal, int newVal) {
                            mListenerOnValueChanged.onValueChanged(thiz, oldVal, newVal);
                        }
                    });
                }

                mBuilderContent.setContent(mNumberPicker, Gravity.FILL);
                // Sets a minimum content width of 90 dp, converted to pixels.
                mBuilderContent.setSizeSpec(DialogBuilderContent.SizeSpecDlg.contentMinWidth(UIProperties.dipToPix(90)));
                // The content dialog is built while the wrapper is constructed, after the picker
                // and size spec are installed on the inner builder.
                dialogContent = mBuilderContent.create();

            }


            @Override
            public boolean isShowing() {
                return dialogContent.isShowing();
            }

            @Override
            public DialogNumber show() {
                dialogContent.show();
                return this;
            }

            @Override
            public DialogNumber dismiss() {
                dialogContent.dismiss();
                return this;
            }

            @Override
            public void setOnDismissListener(Dialog.ListenerOnDismiss<DialogNumber> dismiss) {
                final DialogNumber o = this;
                // The listener is given this wrapper instead of the inner content dialog, and the
                // cancel flag is passed through unchanged.
                dialogContent.setOnDismissListener((dialog, canceled) -> dismiss.onDismiss(o, canceled));
            }

            @Override
            public int getValue() {
                // Reads the picker's current value, so it reflects user changes made while the
                // dialog was open.
                return mNumberPicker.getValue();
            }
        };
    }

    @Override
    public DefaultDialogBuilderNumber setCancelable(boolean cancelable) {
        throw new NotYetImplementedException();
    }
}
