/*
 * Builder for number-picker dialogs. It takes a title, an optional anchor, min, max and start
 * values, and whether the selector wheel wraps. The value listener gets the dialog with the old
 * and new values.
 */
package de.brilaro.android.core.ui.dialogs;

import android.view.View;

import de.brilaro.android.core.ui.TextRes;

/**
 * Builds a dialog to pick a number from a range.
 */
public interface DialogBuilderNumber<DB extends DialogBuilderNumber> extends DialogBuilder<DB, DialogNumber> {
    DialogNumber create();

    DialogBuilderNumber setTitle(TextRes title);

    DialogBuilderNumber setTitle(CharSequence title);

    DialogBuilderNumber setTitle(int title);

    DialogBuilderNumber setAnchor(View anchor);

    DialogBuilderNumber setAnchor(View anchor, LocToAnchor locToAnchor);

    DialogBuilderNumber setMinValue(int minValue);

    DialogBuilderNumber setMaxValue(int maxValue);

    DialogBuilderNumber setValue(int value);

    DialogBuilderNumber setListenerOnValueChanged(ListenerOnValueChanged listener);

    DialogBuilderNumber setWrapSelectorWheel(boolean flag);

    interface ListenerOnValueChanged {
        void onValueChanged(DialogNumber dialog, int oldValue, int newValue);
    }
}
