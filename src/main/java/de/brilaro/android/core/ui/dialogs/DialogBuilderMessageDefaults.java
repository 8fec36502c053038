/*
 * Static helpers that forward create and setOnDismissListener to a raw DialogBuilderMessage and
 * return the results as plain Dialog and DialogBuilder.
 */
package de.brilaro.android.core.ui.dialogs;

public final class DialogBuilderMessageDefaults {
    public static Dialog create(DialogBuilderMessage extendedDialogBuilder) {
        return extendedDialogBuilder.create();

    }

    public static DialogBuilder setOnDismissListener(DialogBuilderMessage extendedDialogBuilder, Dialog.ListenerOnDismiss listener) {
        return extendedDialogBuilder.setOnDismissListener(listener);

    }
}
