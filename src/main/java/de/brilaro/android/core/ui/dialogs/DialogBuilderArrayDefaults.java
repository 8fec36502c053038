/*
 * Static helper returning the dialog that the given array builder's create() yields.
 */
package de.brilaro.android.core.ui.dialogs;

public final class DialogBuilderArrayDefaults {

    public static Dialog create(DialogBuilderArray extendedDialogBuilder) {
        return extendedDialogBuilder.create();

    }
}
