/*
 * Static helpers that forward create and setOnDismissListener to a DialogBuilderNumber and return
 * the results as plain Dialog and DialogBuilder.
 */
package de.brilaro.android.core.ui.dialogs;

public final class DialogBuilderNumberDefaults {
    public static Dialog create(DialogBuilderNumber extendedDialogBuilder){
        return extendedDialogBuilder.create();
    }
    public static DialogBuilder setOnDismissListener(DialogBuilderNumber extendedDialogBuilder, Dialog.ListenerOnDismiss listener) {
        return extendedDialogBuilder.setOnDismissListener(listener);

    }
}
