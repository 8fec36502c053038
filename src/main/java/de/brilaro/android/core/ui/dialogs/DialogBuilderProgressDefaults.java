/*
 * Static helper that returns the given progress builder's create() result as a plain Dialog.
 */
package de.brilaro.android.core.ui.dialogs;

public final class DialogBuilderProgressDefaults {
    public static Dialog create(DialogBuilderProgress extendedDialogBuilder) {
        return extendedDialogBuilder.create();

    }
}
